/*
 * Chromatic aberration effect that combines a sharp input and a blurry input. glDraw binds the
 * Renderer's chromatic aberration shader, with the sharp map on texture unit 0 and the blurry map
 * on unit 1. It uploads a centre, a distortion for each colour channel and a clear radius, all
 * read from curves at the rescaled time. Finally it draws a full-screen quad into the output map,
 * with the output step written inline so it can compare the output against both inputs.
 */
package timeline;

import java.util.ArrayList;

import javax.media.opengl.GL2;

import model.MyShaderProgram;

import opengl.Renderer;

import util.Utils;

import variables.MyLine;
import variables.MyTexMap;
import variables.Variable;

public class TimeEntityChrAbb extends TimeEntity {
	private static final long serialVersionUID = -3497322276047398886L;
	private MyLine centerX = new MyLine("X center", 0, 1);
	private MyLine centerY = new MyLine("Y center", .5f, 1.5f);
	private MyLine distortR = new MyLine("Distort Red Channel", .3f, 1.5f);
	private MyLine distortG = new MyLine("Distort Green Channel", .15f, 1.5f);
	private MyLine distortB = new MyLine("Distort Blue Channel", 0f, 1.5f);

	private MyLine radiusMul = new MyLine("Clear Radius", 3f, 10f);
	private MyTexMap outputMap = new MyTexMap();
	private MyTexMap inputSharp = new MyTexMap();
	private MyTexMap inputBlurry = new MyTexMap();

	/**
	 * Transient; it is fetched again from the Renderer on the next draw whenever it is null.
	 */
	transient MyShaderProgram shader = null;

	public TimeEntityChrAbb() {
		name = "Chrom.Abb.";
		String grp = "Chromatic Abberation";
		this.centerX.group = grp;
		this.centerY.group = grp;
		this.distortR.group = grp;
		this.distortG.group = grp;
		this.distortB.group = grp;
		this.radiusMul.group = grp;
		outputMap.setName("Output");
		inputSharp.setName("Input [Sharp]");
		inputBlurry.setName("Input [Blurry]");

		outputMap.tex_type = 5;
		inputSharp.tex_type = 5;
		inputBlurry.tex_type = 5;

		outputMap.group = "Output";
		this.inputSharp.group = "Input [Sharp]";
		this.inputBlurry.group = "Input [Blurry]";
	}

	@Override
	public void glDraw(GL2 gl, float poz) {
		// Rescales the position to 0..500 without clamping: start 2, end 6 and poz 5 give 375.
		poz = (float) (500 * (poz - startTime) / (endTime - startTime));
		gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_BLEND);
		gl.glEnable(GL2.GL_TEXTURE_2D);

		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);
		gl.glColor4f(1, 1, 1, 1);
		if (shader == null) {
			shader = Renderer.getInstance().getChromAbberationShader();
			if (shader == null) {
				Renderer.getInstance().CreateShaders();
				shader = Renderer.getInstance().getChromAbberationShader();
			}
		}
		shader.bind(true);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		inputSharp.bind();
		int uloc = gl.glGetUniformLocation(shader.getProgramID(), "texSharp");
		gl.glUniform1i(uloc, 0);

		// GL_TEXTURE0 + 1 is unit 1, which matches the value given to texBlur.
		gl.glActiveTexture(GL2.GL_TEXTURE0 + 1);
		inputBlurry.bind();
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "texBlur");
		gl.glUniform1i(uloc, 1);

		uloc = gl.glGetUniformLocation(shader.getProgramID(), "tx");
		// Every uniform receives the negated curve value.
		gl.glUniform1f(uloc, -centerX.getScaledValue(poz));
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "ty");
		gl.glUniform1f(uloc, -centerY.getScaledValue(poz));
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "radR");
		gl.glUniform1f(uloc, -distortR.getScaledValue(poz));
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "radG");
		gl.glUniform1f(uloc, -distortG.getScaledValue(poz));
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "radB");
		gl.glUniform1f(uloc, -distortB.getScaledValue(poz));
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "radius");
		gl.glUniform1f(uloc, -radiusMul.getScaledValue(poz));
		
		// Unit 0 is made active again before drawing, so the texture binds in the copy path land
		// on unit 0.
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		

		// The quad goes straight into the output only if the output's tex_type differs from both
		// inputs. If it matches either input, the result goes into the Renderer's tempTexture
		// first and is then copied, so the output is never sampled while it is being written. With
		// tex_type 5 set on all three maps in the constructor, the copy path is taken.
		if (outputMap.tex_type != this.inputSharp.tex_type
				&& outputMap.tex_type != this.inputBlurry.tex_type) {
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			if (outputMap != null)
				outputMap.bindFrameBuffer();
			Utils.ScreenQuad(gl);
			if (outputMap != null)
				outputMap.releaseFrameBuffer();
			gl.glUseProgram(0);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
		} else {
			Renderer.getInstance().tempTexture.bindFrameBuffer();
			Utils.ScreenQuad(gl);
			Renderer.getInstance().tempTexture.releaseFrameBuffer();
			// The program is unbound before the copy, so the second quad only moves tempTexture
			// into the output.
			gl.glUseProgram(0);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			Renderer.getInstance().tempTexture.bind();
			outputMap.bindFrameBuffer();
			Utils.ScreenQuad(gl);
			outputMap.releaseFrameBuffer();
		}
		gl.glUseProgram(0);
		gl.glPopAttrib();

	}

	@Override
	public ArrayList<Variable> getAttributes() {
		ArrayList<Variable> var = new ArrayList<Variable>();
		var.add(centerX);
		var.add(centerY);
		var.add(distortR);
		var.add(distortG);
		var.add(distortB);
		var.add(radiusMul);
		var.add(inputSharp);
		var.add(inputBlurry);
		var.add(outputMap);
		return var;
	}

}
