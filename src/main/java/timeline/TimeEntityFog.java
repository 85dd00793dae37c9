/*
 * Applies a depth-based fog pass as a timeline entity. Each draw maps the timeline position onto a
 * local range of 0 to 500 and samples four range curves and three colour curves there. It uploads
 * them, negated, to the renderer's fog shader, with the input map on texture unit 0 as t1 and the
 * renderer's depth buffer on unit 1 as depthpacked. The inherited screen-quad helper then renders
 * from inputMap to outputMap.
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

public class TimeEntityFog extends TimeEntity{
	
	private MyLine 
		start=new MyLine("Fog Start",0f, 100f),
	fadein=new MyLine("Clear Fade In Range",0f,100),
	clear=new MyLine("Clear Range",2f,100f),
	fadeout=new MyLine("Fade Out Range",50f,100f),
	fogr=new MyLine("Red",0.8f,1f),
	fogg=new MyLine("Green",0.8f,1),
	fogb=new MyLine("Blue",0.8f,1);
	
	private MyTexMap outputMap=new MyTexMap(); 
	private MyTexMap inputMap=new MyTexMap(); 

	
	
	public TimeEntityFog() {
		this.name="Fog";
		
		inputMap.setName("Input Map");
		outputMap.setName("Output Map");
		inputMap.tex_type=5;
		outputMap.tex_type=5;
		
		String grpField="Field properties";
		
		this.start.group=grpField;
		this.fadein.group=grpField;
		this.clear.group=grpField;
		this.fadeout.group=grpField;
		
		String grpCol="Fog Color";
		this.fogr.group=grpCol;
		this.fogg.group=grpCol;
		this.fogb.group=grpCol;
		
		
		outputMap.group="Output Map";
		inputMap.group="Input Map";
		
	}	
	
	
	/**
	 * Transient, so it is null after deserialization and glDraw fetches the fog shader again.
	 */
	transient MyShaderProgram shader=null;
	
	@Override
	public void glDraw(GL2 gl, float poz) {

		// startTime maps to 0 and endTime to 500; with start 0, end 4 and poz 1, time is 125.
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


		// If the renderer has no fog shader yet, CreateShaders builds the shaders and the getter
		// is retried.
		if (shader==null)
		{
			shader=Renderer.getInstance().getFOGshader();
			if (shader==null)
			{
				Renderer.getInstance().CreateShaders();
				shader=Renderer.getInstance().getFOGshader();
			}
		}

		shader.bind(true);

		gl.glActiveTexture(GL2.GL_TEXTURE0);
		this.inputMap.bind();
		int uloc = gl.glGetUniformLocation(shader.getProgramID(), "t1");
		gl.glUniform1i(uloc, 0);
		
		
		gl.glActiveTexture(GL2.GL_TEXTURE1);
		Renderer.getInstance().depthBuffer.bind();
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "depthpacked");
		gl.glUniform1i(uloc, 1);
		
		// The start curve feeds the uniform named beforeFadein. All seven values go in negated, so
		// a Red value of 0.8 reaches fogR as -0.8.
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "beforeFadein");
		gl.glUniform1f(uloc, -start.getScaledValue(poz));
		

		uloc = gl.glGetUniformLocation(shader.getProgramID(), "fadein");
		gl.glUniform1f(uloc, -fadein.getScaledValue(poz));
		
		 uloc = gl.glGetUniformLocation(shader.getProgramID(), "clear");
		gl.glUniform1f(uloc, -clear.getScaledValue(poz));
		
		 uloc = gl.glGetUniformLocation(shader.getProgramID(), "fadeout");
		gl.glUniform1f(uloc, -fadeout.getScaledValue(poz));

		 
		 
		 uloc = gl.glGetUniformLocation(shader.getProgramID(), "fogR");
			gl.glUniform1f(uloc, -fogr.getScaledValue(poz));
			 uloc = gl.glGetUniformLocation(shader.getProgramID(), "fogG");
				gl.glUniform1f(uloc, -fogg.getScaledValue(poz));	
				 uloc = gl.glGetUniformLocation(shader.getProgramID(), "fogB");
					gl.glUniform1f(uloc, -fogb.getScaledValue(poz));

		this.renderScreenSpaceQuadToTexture(this.inputMap,this.outputMap,gl);

		// Unbinds the program before the attribute pop, which restores the state changed at the
		// top of the method.
		gl.glUseProgram(0);

		gl.glPopAttrib();
	}

	@Override
	public ArrayList<Variable> getAttributes() {
		ArrayList<Variable> var=new ArrayList<Variable>();
		var.add(this.start);
		var.add(this.fadein);
		var.add(this.clear);
		var.add(this.fadeout);
		var.add(this.fogr);
		var.add(this.fogg);
		var.add(this.fogb);
		var.add(this.inputMap);
		var.add(this.outputMap);
		
		return var;
	}

}
