/*
 * Applies a hue, saturation and brightness adjustment as a timeline entity. Each draw samples
 * three curves at a local time between 0 and 500 and uploads them to the renderer's HSV shader,
 * with the input map on texture unit 0. The inherited screen-quad helper then renders from
 * inputMap to outputMap.
 */
package timeline;

import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

import model.MyShaderProgram;

import opengl.Renderer;

import variables.MyLine;
import variables.MyTexMap;
import variables.Variable;

public class TimeEntityHSV extends TimeEntity{
	private MyLine hue=new MyLine("Hue",0f, 1f);
	private MyLine saturation=new MyLine("Saturation",1,2f);
	private MyLine brightness=new MyLine("Brightness",0f,1f);

	private MyTexMap outputMap=new MyTexMap(); 
	private MyTexMap inputMap=new MyTexMap();


	public TimeEntityHSV()   {
		this.name="HSB";		
		inputMap.setName("Input Map");
		outputMap.setName("Output Map");
		inputMap.tex_type=5;
		outputMap.tex_type=5;

		String grpHSV="HSB";
		this.hue.group=grpHSV;
		this.saturation.group=grpHSV;
		this.brightness.group=grpHSV;

		this.outputMap.group="Output Map";
		this.inputMap.group="Input Map";

	}	

	/**
	 * Transient, so it is null after deserialization and is fetched again on the next draw.
	 */
	transient MyShaderProgram shader=null;

	@Override
	public void glDraw(GL2 gl, float poz) {

		// Maps startTime..endTime onto 0..500 before the curves are sampled; e.g. poz midway
		// between them gives 250.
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


		// Falls back to CreateShaders when the renderer has not built the HSV shader yet.
		if (shader==null)
		{
			shader=Renderer.getInstance().getHSVShader();
			if (shader==null)
			{
				Renderer.getInstance().CreateShaders();
				shader=Renderer.getInstance().getHSVShader();
			}
		}

		shader.bind(true);

		gl.glActiveTexture(GL2.GL_TEXTURE0);
		this.inputMap.bind();
		int uloc = gl.glGetUniformLocation(shader.getProgramID(), "texture");
		gl.glUniform1i(uloc, 0);


		uloc = gl.glGetUniformLocation(shader.getProgramID(), "hsv_h");
		gl.glUniform1f(uloc, -hue.getScaledValue(poz));


		// Saturation goes through Math.abs instead of negation, so hsv_s is never negative; hue
		// and brightness are negated, e.g. a hue of 0.25 arrives as -0.25.
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "hsv_s");
		gl.glUniform1f(uloc, Math.abs(saturation.getScaledValue(poz)));
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "hsv_v");
		gl.glUniform1f(uloc, -brightness.getScaledValue(poz));

		this.renderScreenSpaceQuadToTexture(this.inputMap,this.outputMap,gl);


		gl.glPopAttrib();
	}

	@Override
	public ArrayList<Variable> getAttributes() {
		ArrayList<Variable> var=new ArrayList<Variable>();
		var.add(this.hue);
		var.add(this.saturation);
		var.add(this.brightness);
		var.add(this.inputMap);
		var.add(this.outputMap);

		return var;
	}

}
