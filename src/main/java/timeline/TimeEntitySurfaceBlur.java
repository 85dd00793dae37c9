/*
 * Applies a depth- and normal-aware blur to an input texture and writes the result to an output
 * texture. Each pass runs the renderer's shared blur shader, which reads the depth buffer, the
 * normal buffer and a source texture. Two toggles pick the passes: horizontal uses direction 0 and
 * vertical uses direction 1. With both set, the horizontal pass writes tempTexture and the
 * vertical pass reads it to fill the output. With one set, that pass writes tempTexture and is
 * then copied to the output. With neither, nothing is drawn and the output keeps its old contents.
 * Strength, minimum normal distance and output mix are lines evaluated at the current position and
 * negated.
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

public class TimeEntitySurfaceBlur extends TimeEntity {

	private MyTexMap outputMap;
	private MyTexMap inputMap;
	private Toggle passHoriz;
	private Toggle passVert;
	private MyLine strength;
	private MyLine min_dist;
	private MyLine mixOut;

	public TimeEntitySurfaceBlur() {
		outputMap=new MyTexMap();
		inputMap=new MyTexMap();
		passHoriz = new Toggle("Horizontal pass");
		passVert = new Toggle("Vertical pass");
		strength = new MyLine("Strength", 0.1f, 0.5f);
		min_dist = new MyLine("Min. Normal distnace", 0.1f, 0.8f);
		mixOut = new MyLine("Mix Output", 1.0f, 1.2f);
		
		inputMap.setName("Input Map");
		outputMap.setName("Output Map");
		inputMap.tex_type=5;

		outputMap.tex_type=5;
		String grpInout = "Input";
		
		outputMap.group="Output";
		inputMap.group=grpInout;
		String grpBlur = "Blur";
		passHoriz.group = grpBlur;
		passVert.group = grpBlur;
		strength.group = grpBlur;
		min_dist.group = grpBlur;
		mixOut.group = grpBlur;
		name = "Surface Blur";
	}

	@Override
	public void glDraw(GL2 gl, float poz) {
		gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_BLEND);

		gl.glEnable(GL2.GL_TEXTURE_2D);
		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		// aici e rendetarea

		ERenderTexture prevOut=null;
		// The two passes chain through tempTexture, so the vertical pass must run second to read
		// the horizontal result.
		if(this.passHoriz.getBool() && this.passVert.getBool()){
			doBlurPass(gl, poz, 0, this.inputMap.getRenderTexture(),-mixOut.getScaledValue(poz),Renderer.getInstance().tempTexture);
			doBlurPass(gl, poz, 1, Renderer.getInstance().tempTexture,-mixOut.getScaledValue(poz),this.outputMap.getRenderTexture());
		}
		// A copy is needed only in the single-pass cases, because those leave their result in
		// tempTexture rather than in the output.
		boolean needCopy=false;
		if(!this.passHoriz.getBool() && this.passVert.getBool()){
			needCopy=true;
			doBlurPass(gl, poz, 1, this.inputMap.getRenderTexture(),-mixOut.getScaledValue(poz),Renderer.getInstance().tempTexture);
		}
		if(this.passHoriz.getBool() && !this.passVert.getBool()){
			needCopy=true;
			doBlurPass(gl, poz, 0, this.inputMap.getRenderTexture(),-mixOut.getScaledValue(poz),Renderer.getInstance().tempTexture);
		}

		// doBlurPass has already unbound the shader, so this draws tempTexture as a plain textured
		// quad into the output framebuffer.
		if(needCopy){
			outputMap.getRenderTexture().bindFrameBuffer();
			Renderer.getInstance().tempTexture.bind();
			Utils.ScreenQuad(gl);
			outputMap.getRenderTexture().releaseFrameBuffer();
		}
		gl.glPopAttrib();

	}

	/**
	 * Binds the blur program and uploads strength, blur_min_normal, direction and out_mix. It
	 * binds depth to unit 0, normals to unit 1 and the source to unit 2, matching the sampler
	 * values given to each uniform. It then draws one quad into outmap and unbinds the program;
	 * mix_out arrives already evaluated and negated by the caller.
	 */
	private void doBlurPass(GL2 gl, float poz, int direction, ERenderTexture cust_inputmap,float mix_out,ERenderTexture outmap) {
		MyShaderProgram shader = Renderer.getInstance().getAO_blur();
		shader.bind(true);
		int uloc = gl.glGetUniformLocation(shader.getProgramID(), "strength");
		gl.glUniform1f(uloc, -strength.getScaledValue(poz));
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "blur_min_normal");
		gl.glUniform1f(uloc, -min_dist.getScaledValue(poz));
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "direction");
		gl.glUniform1i(uloc, direction);
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "out_mix");
		gl.glUniform1f(uloc, mix_out);
		
		// Select the active texture unit
		gl.glActiveTexture(GL2.GL_TEXTURE0); 
		Renderer.getInstance().depthBuffer.bind();
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "depthpacked");
		gl.glUniform1i(uloc, 0);

		gl.glActiveTexture(GL2.GL_TEXTURE1); 
		Renderer.getInstance().normalBuffer.bind();
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "normal");
		gl.glUniform1i(uloc, 1);
		
		gl.glActiveTexture(GL2.GL_TEXTURE2); 
		cust_inputmap.bind();
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "ao_tex");
		gl.glUniform1i(uloc, 2);

		// Unit 0 is reselected so that later plain texture binds, such as tempTexture in the copy
		// step, go to unit 0.
		gl.glActiveTexture(GL2.GL_TEXTURE0); 
		outmap.bindFrameBuffer();
		Utils.ScreenQuad(gl);
		ERenderTexture.releaseFrameBuffer();
		shader.bind(false);	
		
		
	}

	/**
	 * Returns all seven editable parameters: the blur lines, both toggles and both maps.
	 */
	@Override
	public ArrayList<Variable> getAttributes() {
		ArrayList<Variable> var = new ArrayList<Variable>();
		var.add(strength);
		var.add(passHoriz);
		var.add(passVert);
		var.add(inputMap);
		var.add(outputMap);
		var.add(min_dist);
		var.add(mixOut);
		return var;
	}

}
