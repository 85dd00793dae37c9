/*
 * Brightness and contrast adjustment. glDraw binds the Renderer's brightness/contrast shader and
 * samples the input map on unit 0. It uploads the two curves sampled at the rescaled time and
 * renders into the output map through the base class helper, restoring GL state afterwards.
 */
package timeline;

import java.util.ArrayList;

import javax.media.opengl.GL2;

import model.MyShaderProgram;

import opengl.Renderer;

import variables.MyLine;
import variables.MyTexMap;
import variables.Variable;

public class TimeEntityBrightnessContrast extends TimeEntity {

	private static final long serialVersionUID = -7050598578436336741L;
	private MyLine brightness = new MyLine("Brightness",  0, 1);
	private MyLine contrast = new MyLine("Contrast",  1, 2);
	private MyTexMap outputMap = new MyTexMap();
	private MyTexMap inputMap = new MyTexMap();
	/**
	 * Transient and fetched lazily in glDraw; if the first lookup returns null, the Renderer's
	 * shaders are created and the lookup is repeated.
	 */
	transient MyShaderProgram shader = null;
	
	public TimeEntityBrightnessContrast() {
		name = "Brightness/Conrtast";
		inputMap.setName("Input Map");
		outputMap.setName("Output Map");
		inputMap.tex_type = 5;
		outputMap.tex_type = 5;
		String grp = "Brightness / Contrast";
		this.brightness.group = grp;
		this.contrast.group = grp;
		outputMap.group = "Output Map";
		inputMap.group = "Input Map";
	}
	@Override
	public void glDraw(GL2 gl, float poz) {
		// Applies the same unclamped 0..500 rescale as the other effects: start 0, end 4 and poz 1
		// read the curves at 125.
		poz = (float) (500 *(poz - startTime) / (endTime -startTime));
		gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_BLEND);
		gl.glEnable(GL2.GL_TEXTURE_2D);

		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glClear(GL2.GL_DEPTH_BUFFER_BIT);
		gl.glColor4f(1, 1, 1, 1);
		if (shader == null ) {
			shader = Renderer.getInstance().getBrightnessContrastShader();
			if (shader == null) {
				Renderer.getInstance().CreateShaders();
				shader = Renderer.getInstance().getBrightnessContrastShader();
			}
		}
		shader.bind(true);				
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		inputMap.bind();
		int uloc = gl.glGetUniformLocation( shader.getProgramID(), "texture");
		gl.glUniform1i( uloc, 0);

		uloc = gl.glGetUniformLocation( shader.getProgramID(), "brightness");
		// Both values are negated before they reach the shader.
		gl.glUniform1f(uloc,-brightness.getScaledValue(poz));
		uloc = gl.glGetUniformLocation( shader.getProgramID(), "contrast");
		gl.glUniform1f(uloc,-contrast.getScaledValue(poz));
		renderScreenSpaceQuadToTexture(inputMap, outputMap, gl);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glUseProgram(0);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glPopAttrib();
	}
	@Override
	public ArrayList<Variable> getAttributes() {
		ArrayList<Variable> var = new ArrayList<Variable>();
    	var.add(brightness);
    	var.add(contrast);
    	var.add(inputMap);
    	var.add(outputMap);
		return var;
	}

	

}
