/*
 * Holds a deflector's position and size as six MyLine tracks, putting them in the groups Position
 * and Size when it is constructed. getXYZatPosition evaluates the position tracks at a timeline
 * point and negates them, like the other entities do.
 */
package scene;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.media.opengl.GL2;

import util.newId;

import variables.MyLine;
import variables.MyShaderVariable;
import variables.Variable;

public class ParticleDeflector implements Entity {

	private static final long serialVersionUID = -9060231092792822601L;
	private int id;
	@Override
	public int getId(){
		return id;
	}

	private String name = "PArticle Deflector";

	public MyLine x = new MyLine("X",0,10);
	public MyLine y = new MyLine("Y",0,10);
	public MyLine z = new MyLine("Z",0,10);
	public MyLine sx = new MyLine("X Size",1,5);
	public MyLine sy = new MyLine("Y Size",1,5);
	public MyLine sz = new MyLine("Z Size",1,5);

	/**
	 * Unlike Light, the group names are assigned once here, and each new instance takes the next
	 * id from newId.
	 */
	public ParticleDeflector(){
		x.group = "Position";
		y.group = "Position";
		z.group = "Position";
		sx.group = "Size";
		sy.group = "Size";
		sz.group = "Size";
		id = newId.getNextId();
	}
	@Override
	public void glDraw(GL2 gl) {
	}

	@Override
	public void glDraw(GL2 gl, float time) {
		
	}

	@Override
	public ArrayList<Variable> GetVariables() {
		return null;
	}

	@Override
	public Point2D getPosition() {
		return null;
	}

	@Override
	public void setPosition(Point2D position) {
		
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
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public MyShaderVariable getShader() {
		return null;
	}

	@Override
	public void setShader(MyShaderVariable var) {
		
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
		// Priority 0 places the deflector among the default entities in the scene's sorted draw
		// order.
		return 0;
	}

	@Override
	public void setDrawOnlyFromOtherEntity(boolean value){}

	@Override
	public void setIsDrawingFromOtherEntity(boolean value){}

	@Override
	public String toString() {
		return name;
	}
	
}
