/*
 * Applies a depth-of-field pass as a timeline entity. Each draw maps the timeline position onto a
 * local range of 0 to 500 and samples six MyLine curves at that point. It uploads them, negated,
 * as uniforms of the shader from getDOF_shader_2. That shader reads the input map on texture unit
 * 0 and the renderer's shared depth buffer on unit 1. The inherited screen-quad helper then
 * renders from inputMap to outputMap, and getAttributes exposes the curves and both maps for
 * editing.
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

public class TimeEntityDOF2 extends TimeEntity{
	
	private MyLine amount=new MyLine("DOF Strength",0.8f, 4);
	private MyLine dofFadein=new MyLine("DOF Fade In",2f,50);
	private MyLine dofClear=new MyLine("DOF Clear Range",20f,160);
	private MyLine dofFadeout=new MyLine("DOF Fade Out",5f,100);
	private MyLine dofBrighten=new MyLine("Brighten",1.25f,5);
	private MyLine dofYAmount=new MyLine("DOF Y amount",0,3);

	private MyTexMap outputMap=new MyTexMap(); 
	private MyTexMap inputMap=new MyTexMap(); 

	
	
	public TimeEntityDOF2() {
		this.name="Depth Of Field";
		inputMap.setName("Input Map");
		outputMap.setName("Output Map");
		inputMap.tex_type=5;
		outputMap.tex_type=5;
		
		String grpDof="Depth of field";
		String grpField="Field properties";
		
		this.amount.group=grpDof;
		this.dofFadein.group=grpField;
		this.dofClear.group=grpField;
		this.dofFadeout.group=grpField;
		this.dofBrighten.group=grpDof;
		this.dofYAmount.group=grpDof;
		
		String grpInout="Input / Output";
		this.outputMap.group=grpInout;
		this.inputMap.group=grpInout;
	}	
	
	
	/**
	 * Transient, so Java serialization skips it and a loaded entity starts with null here; glDraw
	 * then looks the shader up again.
	 */
	transient MyShaderProgram shader=null;
	
	@Override
	public void glDraw(GL2 gl, float poz) {

		// Rescales poz so that startTime maps to 0 and endTime to 500; e.g. start 10, end 20 and
		// poz 15 give 500*5/10 = 250, and every curve below is sampled at that local value.
		float time = (float)(500*(poz-this.startTime)/(this.endTime-this.startTime));
		poz=time;

		// Saves all attribute state so that glPopAttrib at the end undoes the lighting, blend,
		// texture and depth-test changes and the current colour set below.
		gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);

		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL.GL_BLEND);
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glDisable(GL2.GL_DEPTH_TEST);
		
		
		gl.glClear(GL.GL_DEPTH_BUFFER_BIT);

		gl.glColor4f(1f,1f,1f,1f);


		// Lazy lookup: if the renderer has no DOF shader yet, CreateShaders is called and the
		// getter is retried.
		if (shader==null)
		{
			shader=Renderer.getInstance().getDOF_shader_2();
			if (shader==null)
			{
				Renderer.getInstance().CreateShaders();
				shader=Renderer.getInstance().getDOF_shader_2();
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
		
		// Each curve value is uploaded negated, so the shader receives the opposite sign of what
		// getScaledValue returns.
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "amount");
		gl.glUniform1f(uloc, -amount.getScaledValue(poz));
		
		
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "fadein");
		gl.glUniform1f(uloc, -dofFadein.getScaledValue(poz));
		
		 uloc = gl.glGetUniformLocation(shader.getProgramID(), "clear");
		gl.glUniform1f(uloc, -dofClear.getScaledValue(poz));
		
		 uloc = gl.glGetUniformLocation(shader.getProgramID(), "fadeout");
		gl.glUniform1f(uloc, -dofFadeout.getScaledValue(poz));

		uloc = gl.glGetUniformLocation(shader.getProgramID(), "yAmount");
		gl.glUniform1f(uloc, -dofYAmount.getScaledValue(poz));
		
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "brighten");
		gl.glUniform1f(uloc, -dofBrighten.getScaledValue(poz));

		this.renderScreenSpaceQuadToTexture(this.inputMap,this.outputMap,gl);

		gl.glActiveTexture(gl.GL_TEXTURE0);
		gl.glUseProgram(0);

		gl.glActiveTexture(gl.GL_TEXTURE0);
		gl.glPopAttrib();
	}

	@Override
	public ArrayList<Variable> getAttributes() {
		ArrayList<Variable> var=new ArrayList<Variable>();
		var.add(this.amount);
		var.add(this.dofYAmount);
		var.add(this.dofBrighten);
		var.add(this.inputMap);
		var.add(this.outputMap);
		var.add(this.dofFadein);
		var.add(this.dofClear);
		var.add(this.dofFadeout);
		
		
		return var;
	}

}
