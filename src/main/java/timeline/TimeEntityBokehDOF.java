/*
 * Depth-of-field blur effect for the timeline. glDraw samples the input map on texture unit 0 and
 * the Renderer's depth buffer on unit 1. It then passes four time-varying curves to the DOF shader
 * as uniforms and renders the result into the output map. All GL state it changes is saved by
 * glPushAttrib and restored at the end.
 */
package timeline;

import java.util.ArrayList;

import javax.media.opengl.GL2;

import model.MyShaderProgram;

import opengl.Renderer;

import variables.MyLine;
import variables.MyTexMap;
import variables.Variable;

public class TimeEntityBokehDOF extends TimeEntity {

	private static final long serialVersionUID = 511933195082961339L;
	private MyLine amount = new MyLine("Strength",2,5);
	private MyLine dofFadein = new MyLine("DOF fade in",10,200);
	private MyLine dofClear = new MyLine("DOF clear",40,200);
	private MyLine dofFadeout = new MyLine("DOF fade out",80,200);
	private MyTexMap outputMap = new MyTexMap();
	private MyTexMap inputMap = new MyTexMap();
	/**
	 * Transient, so it is not saved; glDraw fetches it again from the Renderer whenever it is
	 * null, for example after deserialization.
	 */
	transient MyShaderProgram shader = null;
	
	public TimeEntityBokehDOF() {
		name = "Bokeh DOF";
		inputMap.setName("Input Map");
		outputMap.setName("Output Map");
		inputMap.tex_type = 5;
		outputMap.tex_type = 5;

		
		amount.group = "Blur";
		String strDof = "DOF Range";
		this.dofFadein.group = strDof;
		this.dofClear.group = strDof;
		this.dofFadeout.group = strDof;
		outputMap.group = "Output texture";
		inputMap.group = "Input texture";
	}
	@Override
	public void glDraw(GL2 gl, float poz) {
		// Maps the timeline position onto the 0..500 range the curves are sampled on: start 10,
		// end 20 and poz 15 give 250. The value is not clamped, so positions outside the entity's
		// span fall outside 0..500.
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
					shader = Renderer.getInstance().getDOF_blur();
					if (shader == null) {
						// If the Renderer has not built its shaders yet, they are created here and
						// the lookup is repeated.
						Renderer.getInstance().CreateShaders();
						shader = Renderer.getInstance().getDOF_blur();
					}
				}
				shader.bind(true);				
				gl.glActiveTexture(GL2.GL_TEXTURE0);
				inputMap.bind();
				int uloc = gl.glGetUniformLocation( shader.getProgramID(), "t1");
				gl.glUniform1i( uloc, 0);

				gl.glActiveTexture(GL2.GL_TEXTURE1);
				Renderer.getInstance().depthBuffer.bind();
				uloc = gl.glGetUniformLocation( shader.getProgramID(), "depthpacked");
				gl.glUniform1i( uloc, 1);
				// 4 variables
				uloc = gl.glGetUniformLocation( shader.getProgramID(), "amount");
				// Each curve value is negated before it is uploaded.
				gl.glUniform1f(uloc,-amount.getScaledValue(poz));
				uloc = gl.glGetUniformLocation( shader.getProgramID(), "fadein");
				gl.glUniform1f(uloc,-dofFadein.getScaledValue(poz));
				uloc = gl.glGetUniformLocation( shader.getProgramID(), "clear");
				gl.glUniform1f(uloc,-dofClear.getScaledValue(poz));
				uloc = gl.glGetUniformLocation( shader.getProgramID(), "fadeout");
				gl.glUniform1f(uloc,-dofFadeout.getScaledValue(poz));
				renderScreenSpaceQuadToTexture(inputMap, outputMap, gl);
				gl.glPopAttrib();
	}
	@Override
	public ArrayList<Variable> getAttributes() {
		ArrayList<Variable> var = new ArrayList<Variable>();
    	var.add(amount);
    	var.add(inputMap);
    	var.add(outputMap);
    	var.add(dofFadein);
    	var.add(dofClear);
    	var.add(dofFadeout);
		return var;
	}

	

}
