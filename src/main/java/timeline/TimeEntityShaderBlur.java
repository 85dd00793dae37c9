/*
 * Renders a two-pass blur of a texture map on the GPU and writes the result into a chosen output
 * map. glDraw maps the timeline position to 0..500 scene time and evaluates the curves at it. It
 * then runs the Renderer's blur shader twice: first from the input map into a Renderer scratch
 * target, then from that target, together with the mix map, into the output map. The downsample
 * toggle picks the scratch target, either the full-size temp texture or a small one drawn at one
 * sixth of the screen size. The shader is fetched lazily, and getAttributes exposes the settings
 * to the variable panel.
 */
package timeline;

import java.util.ArrayList;

import javax.media.opengl.GL2;

import model.MyShaderProgram;

import opengl.ERenderTexture;
import opengl.Renderer;

import util.Utils;

import variables.MyLine;
import variables.MyTexMap;
import variables.Toggle;
import variables.Variable;

/**
 * Contains settings for a box-blur effect
 *
 */
public class TimeEntityShaderBlur extends TimeEntity {

	//settings
	private MyLine angle  = new MyLine("Box-blur angle",0,1f);
	private MyLine amount  = new MyLine("Blur Strength",0.5f,1.5f);
	private MyLine mix  = new MyLine("Mix output",1.0f,2.0f);
	private MyLine addOut =new MyLine("Brighten (add)",0.0f,1.0f);

	private MyTexMap outputMap = new MyTexMap();
	private MyTexMap inputMap = new MyTexMap();
	private MyTexMap mixMap = new MyTexMap();
	/**
	 * The toggle is labelled Downsample and defaults on, so by default the first pass renders at
	 * reduced size; glDraw reads its inverse as isFullRes.
	 */
	private Toggle fullResToggle = new Toggle("Downsample",true);
	
	/**
	 * Not serialized, so it is null after creation or loading until glDraw fetches it from the
	 * Renderer.
	 */
	transient MyShaderProgram shader = null;//the actual effect

	public TimeEntityShaderBlur(){

		//naming
		this.name = "Blur [shader]";
		inputMap.setName("Input Map");
		outputMap.setName("Output Map");
		mixMap.setName("Mix Map");
		
		//texture types allowed
		inputMap.tex_type = 5;
		outputMap.tex_type = 5;
		mixMap.tex_type = 5;
		
		//display
		String grpBlur = "Blur properties";
		angle.group = grpBlur;
		amount.group = grpBlur;
		mix.group = grpBlur;
		fullResToggle.group = grpBlur;
		addOut.group = grpBlur;
		outputMap.group = "Output";
		inputMap.group = "Input";
		mixMap.group = "Mix Output with";
	}

	@Override
	public void glDraw(GL2 gl, float poz) {
		boolean isFullRes = !fullResToggle.getBool();

		// Rescales the timeline position to the 0..500 scene time the curves are sampled at, with
		// no clamping: with startTime 10 and endTime 20, poz 15 becomes 250 and poz 25 becomes
		// 750.
		poz = (float) (500.0 * (poz-startTime)/(endTime-startTime));
		
		gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_BLEND);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
		/*
		 * Fetch the blur shader, creating the shaders if they don't exist yet
		 */
		if (shader == null){
			shader = Renderer.getInstance().getEffect_blur();
			// If the Renderer has not built its shaders yet, CreateShaders is called and the
			// lookup is repeated.
			if (shader == null){
				Renderer.getInstance().CreateShaders();
				shader = Renderer.getInstance().getEffect_blur();
			}
		}

		int uloc = 0;

		shader.bind(true);

		Renderer.getInstance().currentTexture.bind();

		
		//set uniform values for the effect shader
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		
		inputMap.bind();
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "t1");
		gl.glUniform1i(uloc,0);

		gl.glActiveTexture(GL2.GL_TEXTURE1);
		mixMap.bind();
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "t2");
		gl.glUniform1i(uloc,1);
		
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "angle");
		// First pass: the negated curve value is offset by 0.1, while the second pass offsets the
		// same value by 2.0, so the two passes receive angles 1.9 apart.
		gl.glUniform1f(uloc,-this.angle.getScaledValue(poz) + 0.1f);

		uloc = gl.glGetUniformLocation(shader.getProgramID(), "amount");
		gl.glUniform1f(uloc,-this.amount.getScaledValue(poz));

		uloc = gl.glGetUniformLocation(shader.getProgramID(), "mix");
		gl.glUniform1f(uloc,1.0f);//note - mixed in another step			

		uloc = gl.glGetUniformLocation(shader.getProgramID(), "addOut");
		gl.glUniform1f(uloc,-this.addOut.getScaledValue(poz));
		
		int w = Renderer.getInstance().getWidth();
		int h = Renderer.getInstance().getHeight();
		
		
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			if(isFullRes){
				Renderer.getInstance().tempTexture.bindFrameBuffer();
				
				Utils.ScreenQuad(gl);
				
				ERenderTexture.releaseFrameBuffer();
			}else{
				// Downsampled path: a 1920x1080 screen renders into a 320x180 area (integer
				// division), so the viewport is reset to w by h afterwards or later draws would
				// keep the reduced size.
				Renderer.getInstance().tempTextureSmall.bindFrameBufferCustomRes(w/6, h/6);
				
				Utils.ScreenQuad(gl);
				
				ERenderTexture.releaseFrameBuffer();
				Renderer.getInstance().setViewportSize(w, h);
			}


			

		/*
		 * bind mix map and mix
		 */

		gl.glActiveTexture(GL2.GL_TEXTURE0);
		// The second pass reads the scratch target written above, so this choice must match the
		// one made for the first pass.
		if(isFullRes){
			Renderer.getInstance().tempTexture.bind();
		}else{
			Renderer.getInstance().tempTextureSmall.bind();
		}
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "t1");
		gl.glUniform1i(uloc,0);

		gl.glActiveTexture(GL2.GL_TEXTURE1);
		mixMap.bind();
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "t2");
		gl.glUniform1i(uloc,1);

		uloc = gl.glGetUniformLocation(shader.getProgramID(), "angle");
		gl.glUniform1f(uloc,-this.angle.getScaledValue(poz) + 2.0f);

		uloc = gl.glGetUniformLocation(shader.getProgramID(), "amount");
		gl.glUniform1f(uloc,-this.amount.getScaledValue(poz));

		uloc = gl.glGetUniformLocation(shader.getProgramID(), "mix");
		// Only this pass applies the mix curve; the first pass forces mix to 1.0.
		gl.glUniform1f(uloc,-this.mix.getScaledValue(poz));

		uloc = gl.glGetUniformLocation(shader.getProgramID(), "addOut");
		gl.glUniform1f(uloc,-this.addOut.getScaledValue(poz));

		//draw the final result into the output map
		if(isFullRes){
			renderScreenSpaceQuadToTexture(Renderer.getInstance().tempTexture,outputMap.getRenderTexture(),gl);
		}else{
			renderScreenSpaceQuadToTexture(Renderer.getInstance().tempTextureSmall,outputMap.getRenderTexture(),gl);
		}

		gl.glUseProgram(0);
		gl.glActiveTexture(GL2.GL_TEXTURE0);

		// Restores the GL state pushed at the start, undoing the disabled depth test, lighting and
		// blending.
		gl.glPopAttrib();
	}

	@Override
	public ArrayList<Variable> getAttributes(){
		ArrayList<Variable> var = new ArrayList<Variable>();
		var.add(angle);
		var.add(amount);
		var.add(addOut);

		var.add(inputMap);
		var.add(outputMap);
		var.add(mixMap);
		var.add(mix);
		var.add(fullResToggle);

		return var;
	}

	
}
