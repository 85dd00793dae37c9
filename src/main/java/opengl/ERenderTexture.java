/*
 * Wraps an OpenGL framebuffer object whose color output lands in a 2D RGBA texture, optionally
 * with a 16-bit depth renderbuffer, so a scene can be drawn off-screen and then sampled as a
 * texture. A caller constructs it, calls allocate to create the GL objects at a size, calls
 * bindFrameBuffer before drawing and releaseFrameBuffer afterwards, then bind to use the result as
 * a texture, and free to delete the GL objects. The GL2 handle and the last-bound instance are
 * static, so every instance shares them.
 */
package opengl;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

public class ERenderTexture {
    /**
     * Static and shared: each constructor overwrites it with the renderer's current GL2, and the
     * other methods use whichever handle was stored last.
     */
    private static transient GL2 gl;
    int texid=0,width,height,x,y;
    private boolean HasDepth=false;
    ByteBuffer data=null;
    private String name=null;
    private IntBuffer ibFrameBufferName=null;
    private IntBuffer ibFrameBufferDepth=null;
    private IntBuffer ibTexture=null;
    /**
     * Set by bindFrameBuffer and bindFrameBufferCustomRes and reset to null by allocate;
     * releaseFrameBuffer leaves it unchanged, so it can still name a target after release.
     */
    private static transient ERenderTexture lastTextureBound;
    
    public int getGLFrameBufferID(){
        return ibFrameBufferName.get(0);
    }
    
    public String getName(){
        return name;
    }

    public ERenderTexture(String name, boolean hasDepth) {
        this.name=name;
        this.HasDepth=hasDepth;
        gl=Renderer.getInstance().getGL2();
    }
    
    /**
     * Unbinds the framebuffer and renderbuffer first, then deletes only the GL objects whose ids
     * are nonzero, and resets the Java-side buffers. If no GL handle can be found it prints a
     * message and returns without deleting anything.
     */
    public void free(){
        if(gl == null){
            gl = Renderer.getInstance().getGL2();
            if(gl == null){
               System.out.println("Free: Failed for texture "+name);
               return;
            }
        }
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, 0);
        gl.glBindRenderbuffer(GL.GL_RENDERBUFFER, 0);
        
        if(ibFrameBufferName!=null && ibFrameBufferName.get(0) != 0 ) gl.glDeleteFramebuffers( 1, ibFrameBufferName );
        if(ibFrameBufferDepth!=null && ibFrameBufferDepth.get(0) != 0 ) gl.glDeleteRenderbuffers( 1, ibFrameBufferDepth );
        if(ibFrameBufferDepth!=null) gl.glDeleteTextures(1, ibTexture);
        
        if(ibFrameBufferDepth!=null) ibFrameBufferDepth.clear();
        if(ibFrameBufferName!=null) ibFrameBufferName.clear();
        if(data!=null) data.clear();
    }
    
    public void allocate(int x,int y,int width, int height){
        // Allocating rebuilds GL objects, so the recorded last-bound target is dropped.
        ERenderTexture.lastTextureBound = null;
        this.width=width;this.height=height;
        this.x=x;this.y=y;

        if(data!=null) data.clear();
        if(gl==null) gl=Renderer.getInstance().getGL2();
        
//############# create framebuffer  ############
        if(ibFrameBufferName==null) ibFrameBufferName=IntBuffer.allocate(1);
        // New ids are written into the same one-element buffers, so calling allocate again
        // replaces the stored ids without deleting the earlier objects.
        gl.glGenFramebuffers(1, ibFrameBufferName );

//############# create depth buffer ############
        if(ibFrameBufferDepth==null) ibFrameBufferDepth=IntBuffer.allocate(1);
        if (HasDepth) gl.glGenRenderbuffers( 1, ibFrameBufferDepth );
        
//#############create texture ###################
        data=ByteBuffer.allocate(width*height*4);
        data.limit(data.capacity());
        
        if(ibTexture==null) ibTexture=IntBuffer.allocate(1);
        gl.glGenTextures(1, ibTexture);
            
        texid=ibTexture.get(0);
        gl.glBindTexture(GL.GL_TEXTURE_2D, texid);
        gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, 4, width, height, 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, data);
        
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);  // Linear Filtering
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);  // Linear Filtering

        int frameBuffer = ibFrameBufferName.get(0);
        gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, frameBuffer);
        // The texture becomes color attachment 0, so fragment output written while this
        // framebuffer is bound goes into texid.
        gl.glFramebufferTexture2D( GL.GL_FRAMEBUFFER, GL.GL_COLOR_ATTACHMENT0,GL.GL_TEXTURE_2D, texid, 0);
        
        gl.glClearDepth(1000d);
        
        // Depth storage matches the texture size; it is attached only when depth was requested in
        // the constructor.
        if (HasDepth){
            gl.glBindRenderbuffer( GL.GL_RENDERBUFFER, ibFrameBufferDepth.get(0) );
            gl.glRenderbufferStorage(GL.GL_RENDERBUFFER, GL.GL_DEPTH_COMPONENT16, width,height);
            gl.glFramebufferRenderbuffer( GL.GL_FRAMEBUFFER, GL.GL_DEPTH_ATTACHMENT,GL.GL_RENDERBUFFER, ibFrameBufferDepth.get(0));
        }
        
        gl.glCheckFramebufferStatus(GL.GL_FRAMEBUFFER);
        
        // Restores the default framebuffer so drawing after allocate is not redirected into this
        // texture.
        gl.glBindFramebuffer( GL.GL_FRAMEBUFFER, 0 ); 
        if(HasDepth) gl.glBindRenderbuffer( GL.GL_RENDERBUFFER, 0 ); 
    }
    
    public static ERenderTexture getGLLastFBBound(){
        return lastTextureBound;
    }
    
    /**
     * Records this as the last-bound target, directs drawing into the texture with a viewport
     * covering all width x height pixels, then clears color to opaque black along with depth.
     */
    public void bindFrameBuffer(){
        ERenderTexture.lastTextureBound = this;
        
        gl.glBindFramebuffer( GL.GL_FRAMEBUFFER, getGLFrameBufferID() );
        gl.glViewport(0,0,width,height);
        gl.glClearColor(0.0f,0.0f,0.0f,1f);
        gl.glClearDepth(10000d);
        gl.glClear( GL.GL_COLOR_BUFFER_BIT| GL.GL_DEPTH_BUFFER_BIT );
    }
    
    /**
     * Same as bindFrameBuffer except the viewport is W x H; a size smaller than the texture draws
     * into its lower-left corner only.
     */
    public void bindFrameBufferCustomRes(int W,int H){
        ERenderTexture.lastTextureBound = this;
        
        gl.glBindFramebuffer( GL.GL_FRAMEBUFFER, getGLFrameBufferID() );
        gl.glViewport(0,0,W,H);
        gl.glClearColor(0.0f,0.0f,0.0f,1f);
        gl.glClearDepth(10000d);
        gl.glClear( GL.GL_COLOR_BUFFER_BIT| GL.GL_DEPTH_BUFFER_BIT );
    }
    
    /**
     * Static, so it uses the shared GL handle and affects whatever framebuffer is currently bound,
     * whichever instance bound it.
     */
    public static void releaseFrameBuffer(){
        gl.glBindFramebuffer( GL.GL_FRAMEBUFFER, 0 );//render default mode
    }
    
    /**
     * Copies width x height pixels starting at (x, y) of the current read buffer into the texture.
     * It does nothing when no GL handle has been stored.
     */
    public void renderToTexture_DEPRECATED(){
        if(gl==null) return;
        gl.glBindTexture(GL.GL_TEXTURE_2D,texid);
        gl.glCopyTexSubImage2D(GL.GL_TEXTURE_2D, 0 ,0, 0, x, y, width, height);
    }
    
    public void bind(){
        gl.glBindTexture(GL.GL_TEXTURE_2D,texid);
    }
}
