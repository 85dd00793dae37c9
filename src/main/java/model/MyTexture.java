/*
 * Holds an image as an OpenGL texture for preview drawing. The filename constructor reads the file
 * with ImageIO, redraws it into an ARGB BufferedImage, builds a JOGL Texture, and keeps the raw
 * file bytes in the serialized image field, making the player's (tool 0) or the app's context
 * current around this work. The texture and decoded images are transient, so after deserialization
 * getTexture or bind rebuild them from those bytes through initIfNull. glDraw clears the view and
 * draws the texture as one quad or a tiled grid, panned and zoomed by the preview camera.
 */
package model;

import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureData;
import com.jogamp.opengl.util.texture.TextureIO;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

import gui.App;
import gui.Player2;

import interfaces.OpenGLDrawable;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;
import javax.media.opengl.GL2;
import javax.swing.JOptionPane;

import opengl.Renderer;

public class MyTexture implements OpenGLDrawable, Serializable {

	private transient BufferedImage img;
	public BufferedImage getImg() {
		return img;
	}
	public void setImg(BufferedImage img) {
		this.img = img;
	}

	private transient TextureData td = null;
	private transient Texture texture = null;	
	/**
	 * Raw file bytes, the only serialized image data; initIfNull decodes them to rebuild the
	 * texture.
	 */
	private byte[] image = null;
	private float width; //Image width in pixels.
	private float height; //Image height in pixels.
	public transient TextureData texData = null;
	
	private transient Image img2= null;
	public String getFilename() {
		return fileName;
	}

	private String fileName;
	public Texture getTexture(){
		if (texture == null){
		
			try {
				initIfNull();
			} catch (IOException e) {

				e.printStackTrace();
			}
			
		}
		return texture;
	}
	
	/**
	 * Allocates an array sized by file.length() and repeats read, because a single call may return
	 * fewer bytes, until the array is full or the stream ends (-1); a short total throws
	 * IOException.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }
	public MyTexture(String filename)
	{
		super();
		
		
		try {
			
			// Texture creation needs a current GL context: tool 0 uses the player's, any other
			// tool the app's, and finally releases the same one.
			if(Project.getInstance().tool==0)
				Player2.makeContextCurrent();
			else
				App.makeContextCurrent();
			
			img2 = ImageIO.read(new File(filename));
			if (img2 == null)
				throw new IOException("Not a readable image: " + filename);
			
			int w = img2.getWidth(null);
			int h = img2.getHeight(null);
			width = w; height = h;
			
			// Redrawing into TYPE_INT_ARGB gives AWTTextureIO one fixed pixel layout with alpha,
			// whatever format the file decoded to.
			img = new BufferedImage(w, h,
					BufferedImage.TYPE_INT_ARGB); //TYPE_INT_RGB - no alpha
			
			Graphics g = img.getGraphics();
			g.drawImage(img2, 0, 0, null);
			
			TextureData td = AWTTextureIO.newTextureData(Renderer.getInstance().gLAutoDrawable.getGLProfile(), img, true);
			texture = TextureIO.newTexture(td);		

			// image is null in a fresh object, so the file bytes are stored here; an exception
			// earlier in the block leaves it null.
			if(image==null){
				image = getBytesFromFile(new File(filename));
				}
			
			fileName = filename;
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		catch(IllegalArgumentException ex)
		{
			JOptionPane.showMessageDialog(App.mainFrame, "ERROR: "+ex.getMessage());
			
		}
		finally
		{
			if(Project.getInstance().tool==0)
			Player2.releaseContext();
			else
			App.releaseContext();
		}
	}
	
	
	public MyTexture()
	{
		super();
		
		
	}
	
	/**
	 * Rebuilds the texture from the stored bytes when it is absent, first making the renderer's
	 * context current if it is not. It needs image to be set, which a default-constructed texture
	 * lacks.
	 */
	void initIfNull() throws IOException
	{	
		if (texture == null){
			if(  !Renderer.getInstance().getGL2().getContext().isCurrent()  )
			{
				Renderer.getInstance().gLAutoDrawable.getContext().makeCurrent();
			}
			InputStream in = new ByteArrayInputStream(image);
			img2 = ImageIO.read(in);
	    	int w = img2.getWidth(null);
	    	int h = img2.getHeight(null);
	    	img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	    	Graphics g = img.getGraphics();
	    	g.drawImage(img2, 0, 0, null);
	    	texData = AWTTextureIO.newTextureData(Renderer.getInstance().gLAutoDrawable.getGLProfile(), img, true);
	    	texture = TextureIO.newTexture(texData);
		}
		
	}
	
	public void bind(GL2 gl) {
		
		try {
			initIfNull();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		 
		texture.bind(gl);
	}

	
	@Override
	public void glDraw(GL2 gl) 
	{	
		// Clears to white on every draw, so the preview replaces whatever was drawn before.
		gl.glClearColor(1,1,1,1);
		gl.glClear( GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT );
		
		bind(gl); //Enable texture

		gl.glPushAttrib( GL2.GL_ALL_ATTRIB_BITS );
		gl.glEnable( GL2.GL_TEXTURE_2D );
		gl.glPushMatrix();
		gl.glLoadIdentity();
				
		gl.glDisable( GL2.GL_LIGHTING );
		gl.glColor3d(1,1,1);
		///////////////////////////////////////////////
		
		gl.glTranslatef(0,0,-2.8f);
		// Zoom 0 gives scale 1; only x and y are scaled.
		float scale = (1+Renderer.previewTexCamZoom);
		gl.glScalef( scale , scale ,1);

		// The first key of each preview-camera rotation curve pans the image, divided by 300, so a
		// value of 150 moves it 0.5 units; x uses the negated roty value.
		float ypoint = (float)Renderer.previewCamera.rotx.points.get(0).getY()/300;
		float xpoint = -(float)Renderer.previewCamera.roty.points.get(0).getY()/300;
		
		// Aspect ratio keeps the image proportions: a 512x256 image gives h = 0.5, so each quad
		// spans x from -1 to 1 and y from -0.5 to 0.5.
		float h = height / width;
		
		gl.glPushMatrix();

		gl.glTranslatef(xpoint,ypoint,0);
				
		
		// With tiling, x and y run from -8 to 7, drawing 16x16 = 256 quads spaced 2 wide and 2h
		// high so they meet edge to edge, each also moved a further 2.8 back. With dim 0 the loops
		// draw nothing and the single quad below is drawn at the pan position.
		float dim = 8;
		if(!App.viewportPreviewTileTexture){dim = 0;}
		
		for(float x=-dim;x<dim;x+=1)
		for(float y=-dim;y<dim;y+=1)
		{
			gl.glPushMatrix();
			gl.glTranslatef(2*x, 2*y*h, -2.8f);	
			renderQuad(gl, h);
			gl.glPopMatrix();	
		}
		if(dim<=0)	renderQuad(gl, h);
		
		
		gl.glPopMatrix();

		gl.glPopMatrix();
		
		gl.glPopAttrib();
		
		
		
	}
	
	/**
	 * Quad of width 2 and height 2h centred at the origin, with texture t = 0 on the top edge.
	 */
	private void renderQuad(GL2 gl, float h)
	{
		gl.glBegin(GL2.GL_QUADS);
		gl.glTexCoord2f(0.0f, 0.0f);
		gl.glVertex3f(-1.0f,h, 0.0f);
		gl.glTexCoord2f(1.0f, 0.0f);
		gl.glVertex3f(1.0f, h, 0.0f);
		gl.glTexCoord2f(1.0f, 1.0f);
		gl.glVertex3f(1.0f, -h, 0.0f);
		gl.glTexCoord2f(0.0f, 1.0f);
		gl.glVertex3f(-1.0f, -h, 0.0f);
		gl.glEnd();
	}
	/**
	 * The extra argument is ignored.
	 */
	@Override
	public void glDraw(GL2 gl, float poz) {

		glDraw(gl);
	}
	
	
	
}
