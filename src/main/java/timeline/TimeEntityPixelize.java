/*
 * Applies a pixelate pass as a timeline entity. Each draw samples the X and Y curves at a local
 * time between 0 and 500 and uploads them to the renderer's pixelize shader, with the input map on
 * texture unit 0. The inherited screen-quad helper then renders from inputMap to outputMap.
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

public class TimeEntityPixelize extends TimeEntity{
	
	private MyLine 
	scaleX=new MyLine("X pixelize",0.16f, 0.5f), 
	scaleY=new MyLine("Y pixelize",0.9f, 0.5f);
	private MyTexMap outputMap=new MyTexMap(); 
	private MyTexMap inputMap=new MyTexMap();


	public TimeEntityPixelize()   {
		this.name="Pixelize";
		
		inputMap.setName("Input Map");
		outputMap.setName("Output Map");
		inputMap.tex_type=5;
		outputMap.tex_type=5;
		
		String group="Pixelize";
		this.scaleX.group=group;
		this.scaleY.group=group;
		
		outputMap.group="Output Map";
		inputMap.group="Input Map";
	}	
	
	
	
	/**
	 * Transient, so it is null after deserialization and is looked up again on the next draw, with
	 * CreateShaders as the fallback if the renderer has none yet.
	 */
	transient MyShaderProgram shader=null;
	
	@Override
	public void glDraw(GL2 gl, float poz) {

		// startTime maps to 0 and endTime to 500, so poz midway between them gives 250.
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


		if (shader==null)
		{
			shader=Renderer.getInstance().getPixelizeShader();
			if (shader==null)
			{
				Renderer.getInstance().CreateShaders();
				shader=Renderer.getInstance().getPixelizeShader();
			}
		}

		shader.bind(true);

		gl.glActiveTexture(GL2.GL_TEXTURE0);
		this.inputMap.bind();
		int uloc = gl.glGetUniformLocation(shader.getProgramID(), "texture");
		gl.glUniform1i(uloc, 0);


		 // Both scales are uploaded negated, so an X curve value of 0.16 reaches scaleX as -0.16.
		 uloc = gl.glGetUniformLocation(shader.getProgramID(), "scaleX");
		gl.glUniform1f(uloc, -scaleX.getScaledValue(poz));
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "scaleY");
		gl.glUniform1f(uloc, -scaleY.getScaledValue(poz));

		this.renderScreenSpaceQuadToTexture(this.inputMap,this.outputMap,gl);

		gl.glPopAttrib();
	}

	@Override
	public ArrayList<Variable> getAttributes() {
		ArrayList<Variable> var=new ArrayList<Variable>();
		var.add(this.scaleX);
		var.add(this.scaleY);
		var.add(this.inputMap);
		var.add(this.outputMap);
		return var;
	}

}
