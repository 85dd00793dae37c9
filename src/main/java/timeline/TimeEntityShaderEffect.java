/*
 * Renders a user-chosen shader program as a timeline effect: each frame it draws a full-screen
 * quad with that shader into the renderer's shared temporary texture, then copies that texture
 * into its own output map. glDraw remaps the timeline position into the entity's own range and
 * saves the GL state. It then binds the program, uploads each uniform's value at that position
 * through setUniforms, and draws the two quads in order. Uniform values come from each uniform's
 * line and are negated before upload.
 */
package timeline;

import java.util.ArrayList;

import javax.media.opengl.GL2;

import model.MyShaderProgram;
import model.Resources;

import opengl.ERenderTexture;
import opengl.Renderer;

import util.Utils;

import variables.MyShaderVariable;
import variables.MyTexMap;
import variables.Uniform;
import variables.Variable;

public class TimeEntityShaderEffect extends TimeEntity {

	public MyShaderVariable shader;
	private MyTexMap outputMap;

	public TimeEntityShaderEffect() {
		shader = new MyShaderVariable();
		outputMap=new MyTexMap();
		name = "Shader Eff.";
		outputMap.setName("Output Map");
		outputMap.group="Effect output";
		outputMap.tex_type=5;
		shader.group="Shader";
	}

	/**
	 * Walks the shader's uniforms in list order, looking up each location by its trimmed name on
	 * every call. Sampler units are handed out one after another from unit 0. The counter advances
	 * even when binding throws, so a failed sampler still uses up its unit; types other than the
	 * four handled are skipped.
	 */
	private void setUniforms(GL2 gl, float poz, MyShaderProgram shaderprogram) {
		int sampler2DNum = 0;
		for (Uniform uni : shader.getUniforms()) {
			if (uni.getType() == Uniform.Type.FLOAT) {
				int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), uni.name.trim());

				gl.glUniform1f(uloc, -uni.line.getScaledValue(poz));
			} else if (uni.getType() == Uniform.Type.INT) {
				int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), uni.name.trim());
				gl.glUniform1i(uloc, (int) -uni.line.getScaledValue(poz));
			} else if (uni.getType() == Uniform.Type.SAMPLER2D) {
				try {
					// The negated line value, truncated to int, picks which resource texture
					// bindNthTexture binds; a scaled value of -2.0 selects 2.
					int uniformvalue = (int) -uni.line.getScaledValue(poz);

					// Select the active texture unit
					gl.glActiveTexture(GL2.GL_TEXTURE0 + sampler2DNum);


					Resources.getInstance().bindNthTexture(uniformvalue);

					// Set texture parameters
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_REPEAT);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_REPEAT);

					// Get the location of the uniform sampler in the fragment shader
					int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), uni.name.trim());
					gl.glUniform1i(uloc, sampler2DNum);

				} catch (Exception exc) {
				}
				sampler2DNum++;

			} else if (uni.getType() == Uniform.Type.BOOL) {
				int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), uni.name.trim());
				gl.glUniform1i(uloc, (int) -uni.line.getScaledValue(poz));
			}
		}

	}

	@Override
	public void glDraw(GL2 gl, float poz) {
		if (shader != null && shader.getShaderprogram() != null) {
			// Map the entity's time span onto 0..500. With startTime 100, endTime 200 and poz 150,
			// this gives 250. If endTime equals startTime, the result is Infinity or NaN.
			poz = (float) (500.0 * (poz - startTime) / (endTime - startTime));
			gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
			gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_BLEND);

			gl.glEnable(GL2.GL_TEXTURE_2D);
			gl.glDisable(GL2.GL_DEPTH_TEST);
			gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);

			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			// aici e rendetarea
			shader.getShaderprogram().bind(true);
			// Uniforms must be set after the program is bound, because glUniform writes to the
			// program currently in use.
			setUniforms(gl, poz, shader.getShaderprogram());


			Renderer.getInstance().tempTexture.bindFrameBuffer();

			Utils.ScreenQuad(gl);
			ERenderTexture.releaseFrameBuffer();
			// The program is released before the copy, so the second quad samples tempTexture with
			// fixed-function texturing into outputMap.
			gl.glUseProgram(0);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			Renderer.getInstance().tempTexture.bind();
			outputMap.bindFrameBuffer();
			Utils.ScreenQuad(gl);
			outputMap.releaseFrameBuffer();

			// Restores the attributes saved by the push at the top, undoing the lighting, blend
			// and depth changes.
			gl.glPopAttrib();
		}
	}

	/**
	 * Exposes the shader and the output map, in that order.
	 */
	@Override
	public ArrayList<Variable> getAttributes() {
		ArrayList<Variable> var = new ArrayList<Variable>();
		var.add(shader);
		var.add(outputMap);
		return var;
	}

}
