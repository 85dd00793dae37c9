/*
 * Draws other entities of one scene under a shared animated transform. glDraw pushes the matrix,
 * then translates, rotates in X, Y, Z order and scales by the negated scaled values of its MyLine
 * fields at poz. It looks up each id in entities within the scene named by scene_id and draws that
 * entity at the same poz before popping the matrix. Members are held by id, not by reference, so
 * they are resolved again on every draw.
 */
package scene;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.media.opengl.GL2;

import model.Project;

import util.newId;

import variables.MyInteger;
import variables.MyLine;
import variables.MyShaderVariable;
import variables.Variable;

public class Group implements Entity {

	private static final long serialVersionUID = -2770872486534271173L;
	
	/**
	 * Both start at (100, 100) and are read and replaced only through their getters and setters.
	 */
	Point2D position = new Point2D.Double(100, 100);
	Point2D size = new Point2D.Double(100, 100);
	private String name = "Group";
	private int id;
	
	/**
	 * List order is the draw order in glDraw, and an id listed twice is drawn twice.
	 */
	public ArrayList<Integer> entities = new ArrayList<Integer>(); //ids of entities in the scene scene_id
	public int scene_id = 0;
	
	public MyLine x = new MyLine("X",0,10);
	public MyLine y = new MyLine("Y",0,10);
	public MyLine z = new MyLine("Z",0,10);
	
	public MyLine rotx = new MyLine("rot.X", 0,180);
	public MyLine roty = new MyLine("rot.Y", 0,180);
	public MyLine rotz = new MyLine("rot.Z", 0,180);
	
	public MyLine sx = new MyLine("scale.X", 1,5);
	public MyLine sy = new MyLine("scale.Y", 1,5);
	public MyLine sz = new MyLine("scale.Z", 1,5);
	
	public Group(){

		this.id = newId.getNextId();
	}

	@Override
	public float[] getXYZatPosition(float pos) {
		float[] a = new float[3];
		//TODO implement
		return a;
	}

	@Override
	public void glDraw(GL2 gl) {
		
	}

	/**
	 * Both flags are ignored, so a group draws whenever glDraw is called.
	 */
	@Override public void setDrawOnlyFromOtherEntity(boolean value)   {}
	@Override public void setIsDrawingFromOtherEntity(boolean value)  {}
	
	@Override
	public void glDraw(GL2 gl, float poz) {
		
		float xx = -x.getScaledValue(poz);
		float yy = -y.getScaledValue(poz);
		float zz = -z.getScaledValue(poz);
		
		gl.glPushMatrix();
		
		gl.glTranslatef(xx, yy, zz);
		
		xx = -rotx.getScaledValue(poz);
		yy = -roty.getScaledValue(poz);
		zz = -rotz.getScaledValue(poz);
		
		gl.glRotatef(xx, 1,0,0);
		gl.glRotatef(yy, 0,1,0);
		gl.glRotatef(zz, 0,0,1);
		
		xx = -sx.getScaledValue(poz);
		yy = -sy.getScaledValue(poz);
		zz = -sz.getScaledValue(poz);
		gl.glScalef(xx, yy, zz);
		
		// The scene is fetched again on every draw, so a change to scene_id or entities takes
		// effect on the next frame.
		Scene s = Project.getInstance().getSceneByID(this.scene_id);
		
		
		for(Integer i:this.entities){
			Entity e = s.getEntityByID(i);
			
			// Each member draws inside this group's pushed matrix, so its own transform applies on
			// top of the group's.
			e.glDraw(gl, poz);
			
		}
		
		gl.glPopMatrix();
	}

	
	/**
	 * Returns a fresh list with render priority first, followed by the nine transform lines.
	 */
	@Override
	public ArrayList<Variable> GetVariables() {
		ArrayList<Variable> var = new ArrayList<Variable>();
		
		var.add(renderPriorityInt);
		
		var.add(x);
		var.add(y);
		var.add(z);
		var.add(rotx);
		var.add(roty);
		var.add(rotz);
		var.add(sx);
		var.add(sy);
		var.add(sz);
		
		return var;
	}
	
	@Override
	public Point2D getPosition() {
		return position;
	}
	
	@Override
	public void setPosition(Point2D position) {
		this.position = position;
	}
	
	public Point2D getSize() {
		return size;
	}
	
	public void setSize(Point2D size) {
		this.size = size;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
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
	public MyShaderVariable getShader() {
		return null;
	}
	
	@Override
	public void setShader(MyShaderVariable var) {
	}
	
	@Override 
	public String toString(){
		return this.name;
	}
	
	MyInteger renderPriorityInt = new MyInteger("Render priority", 0,-100,100);
	@Override
	public int getRenderPriority() {
		return renderPriorityInt.getInteger();
	}
	
}
