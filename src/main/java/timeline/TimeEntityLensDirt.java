/*
 * Builds a lens-dirt effect as a timeline entity in three stages. At a sixth of the screen size,
 * the lens dirt shader renders the colour map into the renderer's tempTextureSmall. That result is
 * blurred twice, going through tempTextureSmall2 and back. At full size the mix shader combines
 * the colour map, the user's dirt texture and the blurred small texture into outputMap, with
 * curves sampled at a local time between 0 and 500.
 */
package timeline;

import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

import model.MyShaderProgram;

import opengl.ERenderTexture;
import opengl.Renderer;

import util.Utils;

import variables.MyLine;
import variables.MyTexMap;
import variables.Variable;

public class TimeEntityLensDirt extends TimeEntity{
	private static final long serialVersionUID = 573627085995154457L;
	
	private MyLine bias=new MyLine("Bias",0.7f,1f);
	private MyLine scale=new MyLine("Scale",7,10);
	
	
	private MyTexMap outputMap=new MyTexMap(); 
	private MyTexMap inputColorMap=new MyTexMap();
	private MyTexMap inputLensDirtMap=new MyTexMap();
	
	private MyLine 
		ghostX=new MyLine("X translate",0,1),
		ghostY=new MyLine("Y translate",0,2),
		blurAmount=new MyLine("Blur",1,2),
	mix=new MyLine("Mix output",1,2);
	
	@Override
	public ArrayList<Variable> getAttributes() {
		ArrayList<Variable> var=new ArrayList<Variable>();
	
		var.add(this.bias);
		var.add(this.scale);		
		var.add(this.ghostX);
		var.add(this.ghostY);
		var.add(this.blurAmount);
		var.add(this.mix);

		var.add(this.inputColorMap);
		var.add(this.inputLensDirtMap);
		var.add(this.outputMap);
		
		return var;
	}
	

	public TimeEntityLensDirt() {
		
		this.name="Lens Dirt";
		
		this.inputColorMap.setName("Color Map");
		this.inputLensDirtMap.setName("Lens Dirt Texture");
		this.outputMap.setName("Output Map");
		inputColorMap.tex_type=5;
		outputMap.tex_type=5;
		
		String grpSettings="Properties";
		
		this.bias.group=grpSettings;
		this.scale.group=grpSettings;
		this.ghostX.group=grpSettings;
		this.ghostY.group=grpSettings;
		this.blurAmount.group=grpSettings;
		this.mix.group=grpSettings;
		
		this.inputColorMap.group="Input Map";
		this.inputLensDirtMap.group="Input Map";
		this.outputMap.group="Output Map";
	}
	/**
	 * Both are transient and so null after deserialization; shader gets a CreateShaders fallback,
	 * while shader2 is read from the renderer again on every draw.
	 */
	transient MyShaderProgram shader=null;
	transient MyShaderProgram shader2=null;
	
/**
 * One pass with the renderer's blur shader into whatever framebuffer the caller has bound:
 * texToBlur goes on units 0 and 1 as t1 and t2, angleAdd is the angle uniform, amount is the
 * negated Blur curve and mix is fixed at 1.
 */
private void blur(GL2 gl,float poz,float angleAdd,ERenderTexture texToBlur)
{
	MyShaderProgram blurShader=Renderer.getInstance().getEffect_blur();
	
	blurShader.bind(true);
	gl.glActiveTexture(GL2.GL_TEXTURE0);
	texToBlur.bind();
	int uloc = gl.glGetUniformLocation(blurShader.getProgramID(), "t1");
	gl.glUniform1i(uloc, 0);
	
	gl.glActiveTexture(GL2.GL_TEXTURE0+1);
	texToBlur.bind();
	uloc = gl.glGetUniformLocation(blurShader.getProgramID(), "t2");
	gl.glUniform1i(uloc, 1);
	
	 uloc = gl.glGetUniformLocation(blurShader.getProgramID(), "angle");
	gl.glUniform1f(uloc, angleAdd);
	
	 uloc = gl.glGetUniformLocation(blurShader.getProgramID(), "amount");
	gl.glUniform1f(uloc, -blurAmount.getScaledValue(poz));
	
	
		uloc = gl.glGetUniformLocation(blurShader.getProgramID(), "mix");
		gl.glUniform1f(uloc, 1);
	
	
	Utils.ScreenQuad(gl);
	
	blurShader.bind(false);
	
	
}
	

	
	@Override
	public void glDraw(GL2 gl, float poz) {
		// Maps startTime..endTime onto 0..500; e.g. start 2, end 6 and poz 3 give 500*1/4 = 125.
		float time = (float)(500*(poz-this.startTime)/(this.endTime-this.startTime));
		poz=time;

		gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);

		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL.GL_BLEND);
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glDisable(GL2.GL_DEPTH_TEST);

		gl.glClear(GL.GL_DEPTH_BUFFER_BIT);

		gl.glColor4f(1f,1f,1f,1f);
		
		// The full size is kept so the viewport can be restored before the mix pass; w/6 and h/6
		// use integer division, e.g. 1920x1080 becomes 320x180 and a width of 1000 becomes 166.
		int w=Renderer.getInstance().getWidth();
		int h=Renderer.getInstance().getHeight();

		// dirt map passes run at a sixth of the screen resolution
		Renderer.getInstance().setViewportSize(w/6,h/6);

		if (shader==null)
		{
			shader=Renderer.getInstance().getLensDirtShader();
			if (shader==null)
			{
				Renderer.getInstance().CreateShaders();
				shader=Renderer.getInstance().getLensDirtShader();
			}
		}
		shader2=Renderer.getInstance().getLensDirtMixShader();
		shader.bind(true);

		gl.glActiveTexture(GL2.GL_TEXTURE0);
		this.inputColorMap.bind();
		int uloc = gl.glGetUniformLocation(shader.getProgramID(), "colmap");
		gl.glUniform1i(uloc, 0);

		//parameters
		 uloc = gl.glGetUniformLocation(shader.getProgramID(), "uScale");
			gl.glUniform1f(uloc, -this.scale.getScaledValue(poz));
		

		 // Bias is the one value here uploaded without negation; scale and both ghost offsets go
		 // in negated.
		 uloc = gl.glGetUniformLocation(shader.getProgramID(), "uBias");
			gl.glUniform1f(uloc, this.bias.getScaledValue(poz));
		 
		 uloc = gl.glGetUniformLocation(shader.getProgramID(), "ghostX");
			gl.glUniform1f(uloc, -this.ghostX.getScaledValue(poz));
		 uloc = gl.glGetUniformLocation(shader.getProgramID(), "ghostY");
			gl.glUniform1f(uloc, -this.ghostY.getScaledValue(poz));
		
		// The first pass writes into tempTextureSmall at the reduced size, and the program is
		// unbound before that target is released.
		Renderer.getInstance().tempTextureSmall.bindFrameBufferCustomRes(w/6,h/6);
		Utils.ScreenQuad(gl);
		gl.glUseProgram(0);
		gl.glActiveTexture(gl.GL_TEXTURE0);
		Renderer.getInstance().tempTextureSmall.releaseFrameBuffer();
		
		
		// Source and target alternate because a texture is not read while it is the render target:
		// tempTextureSmall blurs into tempTextureSmall2 with angle 0, then back into
		// tempTextureSmall with angle 2, so the result ends in tempTextureSmall.
		Renderer.getInstance().tempTextureSmall2.bindFrameBufferCustomRes(w/6,h/6);
		blur(gl, poz,0,Renderer.getInstance().tempTextureSmall);
		gl.glActiveTexture(gl.GL_TEXTURE0);
		Renderer.getInstance().tempTextureSmall2.releaseFrameBuffer();
		
		Renderer.getInstance().tempTextureSmall.bindFrameBufferCustomRes(w/6,h/6);
		blur(gl, poz,2,Renderer.getInstance().tempTextureSmall2);
		
		Renderer.getInstance().tempTextureSmall.releaseFrameBuffer();
		
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		
		// Restores the full viewport before the mix pass, which samples the colour map on unit 0,
		// the dirt texture on unit 1 and the blurred small texture on unit 2.
		Renderer.getInstance().setViewportSize(w,h);
		shader2.bind(true);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		this.inputColorMap.bind();
		 uloc = gl.glGetUniformLocation(shader2.getProgramID(), "colmap");
		gl.glUniform1i(uloc, 0);
		
	
		gl.glActiveTexture(GL2.GL_TEXTURE0+1);
		this.inputLensDirtMap.bind();
		 uloc = gl.glGetUniformLocation(shader2.getProgramID(), "dirtimage");
		gl.glUniform1i(uloc, 1);	
		
		gl.glActiveTexture(GL2.GL_TEXTURE0+2);
		Renderer.getInstance().tempTextureSmall.bind();
		 uloc = gl.glGetUniformLocation(shader2.getProgramID(), "dirtmap");
		gl.glUniform1i(uloc, 2);	
		
		
		 uloc = gl.glGetUniformLocation(shader2.getProgramID(), "amount");
		gl.glUniform1f(uloc, -this.mix.getScaledValue(poz));
		
		
		this.renderScreenSpaceQuadToTexture(this.inputColorMap,this.outputMap,gl);
		
		gl.glUseProgram(0);
		gl.glActiveTexture(gl.GL_TEXTURE0);
		
		gl.glPopAttrib();
	}
	

}
