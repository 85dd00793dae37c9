/*
 * Models one scene light whose position, ambient colour, diffuse colour and attenuation are MyLine
 * tracks evaluated at a timeline point poz. Every value read from a track is negated before use.
 * glDraw(gl, poz) draws the editor view of the light: its trajectory, axes when selected, a bulb
 * and a name label. glLight copies the same values into one fixed-function OpenGL light slot from
 * 0 to 7, and glLightDisable turns that slot off again. GetVariables hands the tracks to the
 * editor and sets their group names.
 */
package scene;

import gui.MainFrame;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.media.opengl.GL2;

import model.Project;

import opengl.Renderer;

import util.EditorDrawUtilities;
import util.Utils;
import util.newId;

import variables.MyLine;
import variables.MyShaderVariable;
import variables.Variable;

public class Light implements Entity {

	private static final long serialVersionUID = 8466610302779345663L;
	public Point2D position = new Point2D.Double(100,100);
	private String name = "light";
	/**
	 * Assigned from newId in the constructor; the scene editor's selection check and groups use it
	 * to identify this light.
	 */
	private int id;
	public MyLine x = new MyLine("X",0,50);
	public MyLine y = new MyLine("Y",3,50);
	public MyLine z = new MyLine("Z",0,50);

	public MyLine ambR = new MyLine("Red", 0.2f, 1);
	public MyLine ambG = new MyLine("Green", 0.2f, 1);
	public MyLine ambB = new MyLine("Blue", 0.2f, 1);

	public MyLine diffR = new MyLine("Red",0.8f,1);
	public MyLine diffG = new MyLine("Green",0.8f,1);
	public MyLine diffB = new MyLine("Blue",0.8f,1);

	@Override
	public MyShaderVariable getShader(){ return null; }

	/**
	 * Each new light takes the next id from newId, so two lights built in a row get distinct ids.
	 */
	public Light() {
		id = newId.getNextId();
	}
	@Override
	public void glDraw(GL2 gl) {
	}
	@Override
	public void glDraw(GL2 gl,float poz) {
		// w = 1 so the array has the same homogeneous layout that glLight uses.
		float[] lightPos = new float[4];
		lightPos[0] = -x.getScaledValue(poz);
		lightPos[1] = -y.getScaledValue(poz);
		lightPos[2] = -z.getScaledValue(poz);
		lightPos[3] = 1;
		// Stays false unless the project's current tool is 1, so the axes and the bright label
		// only appear while that tool is active.
		boolean sel = false;
		// tool 1 is the selection tool
		if(Project.getInstance().tool == 1) sel = MainFrame.getInstance().panScenes.isEntitySelected(id);
		EditorDrawUtilities.drawTrajectory(gl, x, y, z, poz,sel);
		if(sel) EditorDrawUtilities.drawAxisAt(gl, Renderer.getInstance().getGlu(), lightPos[0], lightPos[1], lightPos[2]);
		// Only three channels are filled here because drawLightbulb takes RGB; glLight builds
		// four-channel arrays for OpenGL itself.
		float [] lightColor = new float[3];
		float [] lightColorAmb = new float[3];
		lightColor[0] = -diffR.getScaledValue(poz);
		lightColor[1] = -diffG.getScaledValue(poz);
		lightColor[2] = -diffB.getScaledValue(poz);
		lightColorAmb[0] = -ambR.getScaledValue(poz);
		lightColorAmb[1] = -ambG.getScaledValue(poz);
		lightColorAmb[2] = -ambB.getScaledValue(poz);
		EditorDrawUtilities.drawLightbulb(gl, Renderer.getInstance().getGlu(), lightPos[0], lightPos[1], lightPos[2],lightColor,lightColorAmb);

		// A selected light's label uses the full diffuse colour; otherwise each channel is divided
		// by 3, so a diffuse channel of 0.6 gives a label channel of 0.2.
		if(sel) Utils.renderSystemText(gl, name, lightPos[0], lightPos[1], lightPos[2], lightColor[0], lightColor[1], lightColor[2]);
		else Utils.renderSystemText(gl, name, lightPos[0], lightPos[1], lightPos[2], lightColor[0]/3, lightColor[1]/3, lightColor[2]/3);
	}

	@Override
	public ArrayList<Variable> GetVariables() {
		// A new list is built on every call, in a fixed order: position, ambient, diffuse, then
		// the three attenuation tracks.
		ArrayList<Variable> var = new ArrayList<Variable>();

		var.add(x);
		var.add(y);
		var.add(z);

		var.add(ambR);
		var.add(ambG);
		var.add(ambB);

		var.add(diffR);
		var.add(diffG);
		var.add(diffB);

		var.add(lightConstAtt);
		var.add(lightLinAtt);
		var.add(lightQuadAtt);

		// Group names are set each time the list is requested rather than in the constructor; the
		// attenuation tracks are given no group here.
		String posgroup = "Position";
		x.group = posgroup;
		y.group = posgroup;
		z.group = posgroup;

		String ambGroup = "Ambient Color";
		ambR.group = ambGroup;
		ambG.group = ambGroup;
		ambB.group = ambGroup;

		String diffGroup = "Diffuse Color";
		diffR.group = diffGroup;
		diffG.group = diffGroup;
		diffB.group = diffGroup;


		return var;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Point2D getPosition() {
		return position;
	}

	@Override
	public void setPosition(Point2D position) {
		this.position = position;
	}

	public MyLine lightConstAtt = new MyLine("Const attenuation",0.5f,10);
	public MyLine lightLinAtt = new MyLine("Linear attenuation",0.5f,10);
	public MyLine lightQuadAtt = new MyLine("Quadratic attenuation",0.3f,10);

	/**
	 * Maps numberLight to GL_LIGHT0 through GL_LIGHT7, evaluates the tracks at poz and sets
	 * diffuse, ambient, position, a fixed white specular and attenuation on that slot.
	 */
	public void glLight(GL2 gl,float poz,int numberLight) {

		int light = 0;
		switch (numberLight) {
			case 0:{ light = GL2.GL_LIGHT0; break; }
			case 1:{ light = GL2.GL_LIGHT1; break; }
			case 2:{ light = GL2.GL_LIGHT2; break; }
			case 3:{ light = GL2.GL_LIGHT3; break; }
			case 4:{ light = GL2.GL_LIGHT4; break; }
			case 5:{ light = GL2.GL_LIGHT5; break; }
			case 6:{ light = GL2.GL_LIGHT6; break; }
			case 7:{ light = GL2.GL_LIGHT7; break; }

			default: break;
		}
		float [] lightColor = new float[4];
		float [] lightColorAmb = new float[4];
		float [] lightPos = new float[4];
        float[] spec = { 1.0f,1.0f,1.0f, 1.0f };

		lightColor[0] = -diffR.getScaledValue(poz);
		lightColor[1] = -diffG.getScaledValue(poz);
		lightColor[2] = -diffB.getScaledValue(poz);
		lightColor[3] = 1;
		lightColorAmb[0] = -ambR.getScaledValue(poz);
		lightColorAmb[1] = -ambG.getScaledValue(poz);
		lightColorAmb[2] = -ambB.getScaledValue(poz);
		lightColorAmb[3] = 1;
		lightPos[0] = -x.getScaledValue(poz);
		lightPos[1] = -y.getScaledValue(poz);
		lightPos[2] = -z.getScaledValue(poz);
		// With w = 1 OpenGL treats the light as positional, so the attenuation factors below
		// apply; the position is transformed by the modelview matrix current at this call.
		lightPos[3] = 1;
	    gl.glEnable(light);
		// The local-viewer setting belongs to the light model, not to this slot, so every call
		// sets it for all lights.
		gl.glLightModeli(GL2.GL_LIGHT_MODEL_LOCAL_VIEWER, GL2.GL_TRUE);
	    gl.glLightfv(light, GL2.GL_DIFFUSE, lightColor, 0);
	    gl.glLightfv(light, GL2.GL_AMBIENT, lightColorAmb, 0);
		gl.glLightfv(light, GL2.GL_POSITION, lightPos,0);
		gl.glLightfv(light, GL2.GL_SPECULAR, spec, 0);
		// OpenGL scales the light by 1 / (constant + linear * d + quadratic * d * d) for distance
		// d; these factors are negated like every other track value.
		gl.glLightf(light, GL2.GL_CONSTANT_ATTENUATION, -lightConstAtt.getScaledValue(poz));
		gl.glLightf(light, GL2.GL_LINEAR_ATTENUATION, -lightLinAtt.getScaledValue(poz));
		gl.glLightf(light, GL2.GL_QUADRATIC_ATTENUATION,-lightQuadAtt.getScaledValue(poz));
	}

	/**
	 * Uses the same index-to-slot mapping as glLight, so passing the index used there turns that
	 * light off.
	 */
	public void glLightDisable(GL2 gl,int numberLight) {
		int light = 0;
		switch (numberLight) {
			case 0:{ light = GL2.GL_LIGHT0; break; }
			case 1:{ light = GL2.GL_LIGHT1; break; }
			case 2:{ light = GL2.GL_LIGHT2; break; }
			case 3:{ light = GL2.GL_LIGHT3; break; }
			case 4:{ light = GL2.GL_LIGHT4; break; }
			case 5:{ light = GL2.GL_LIGHT5; break; }
			case 6:{ light = GL2.GL_LIGHT6; break; }
			case 7:{ light = GL2.GL_LIGHT7; break; }

			default: break;
		}
		gl.glDisable(light);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public void setShader(MyShaderVariable var) { }

	@Override
	public String toString() {
		return name;
	}

	@Override
	public float[] getXYZatPosition(float pos) {
		float[] xyz = new float[3];
		xyz[0]=-x.getScaledValue(pos);
		xyz[1]=-y.getScaledValue(pos);
		xyz[2]=-z.getScaledValue(pos);
		return xyz;
	}

	@Override
	public int getRenderPriority() {
		return 0;
	}

	@Override
	public void setDrawOnlyFromOtherEntity(boolean value){}

	@Override
	public void setIsDrawingFromOtherEntity(boolean value){}
}
