/*
 * Draws another entity of the scene many times as a chain of copies, each placed by applying the
 * per-step translation, rotation and scale once more than the copy before it, plus seeded random
 * jitter per copy. The editable parameters are variables handed out by GetVariables and evaluated
 * at the position passed to glDraw. glDraw looks up the source entity by the ID in
 * modelIDFromScene, flags it as drawn from another entity, then nests the base transform, the
 * chain and each copy's jitter in matched matrix pushes and pops.
 */
package scene;

import gui.MainFrame;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Random;

import javax.media.opengl.GL2;

import model.Project;

import util.newId;

import variables.ModelID;
import variables.MyInteger;
import variables.MyLine;
import variables.MyShaderVariable;
import variables.Toggle;
import variables.Variable;

public class EntityMultiply implements Entity
{	
	
	private static final long serialVersionUID = 1666750955985193290L;
	private String name = "Multiply";
	public Point2D position = new Point2D.Double(100, 100);
	
	
	/**
	 * ID of the scene entity whose drawing is repeated; glDraw compares it against the IDs in
	 * scene.entities.
	 */
	private ModelID modelIDFromScene = new ModelID(1);
	public ModelID getModelIDFromScene() {return modelIDFromScene;}
	
	public MyLine count = new MyLine("Multiplier count", 5, 10);
	public MyLine countstart = new MyLine("Start count at", 0, 10);
	public Toggle toggleHideOriginal = new Toggle("Hide original instance");
	
	public MyLine xBase = new MyLine("X Position", 0, 10);
	public MyLine yBase = new MyLine("Y Position", 0, 10);
	public MyLine zBase = new MyLine("Z Position", 0, 10);
	
	public MyLine xBaseR = new MyLine("X Rotation", 0, 180);
	public MyLine yBaseR = new MyLine("Y Rotation", 0, 180);
	public MyLine zBaseR = new MyLine("Z Rotation", 0, 180);
	
	public MyLine sMult = new MyLine("Scale Multiplier", 1, 5);
	public MyLine xBaseS = new MyLine("X Scale", 1, 10);
	public MyLine yBaseS = new MyLine("Y Scale", 1, 10);
	public MyLine zBaseS = new MyLine("Z Scale", 1, 10);
	
	public MyLine xAdd = new MyLine("X Add", 1, 10);
	public MyLine yAdd = new MyLine("Y Add", 0, 10);
	public MyLine zAdd = new MyLine("Z Add", 0, 10);
	
	public MyLine xAddRand = new MyLine("X Randomness", 0, 10);
	public MyLine yAddRand = new MyLine("Y Randomness", 0, 10);
	public MyLine zAddRand = new MyLine("Z Randomness", 0, 10);
	
	public MyLine xRot = new MyLine("X Rotation", 0, 180);
	public MyLine yRot = new MyLine("Y Rotation", 0, 180);
	public MyLine zRot = new MyLine("Z Rotation", 0, 180);
	
	public MyLine xRotRand = new MyLine("X Randomness", 0, 10);
	public MyLine yRotRand = new MyLine("Y Randomness", 0, 10);
	public MyLine zRotRand = new MyLine("Z Randomness", 0, 10);
	
	public MyLine xScale = new MyLine("X Scale", 1, 10);
	public MyLine yScale = new MyLine("Y Scale", 1, 10);
	public MyLine zScale = new MyLine("Z Scale", 1, 10);
	
	public MyLine xScaleRand = new MyLine("X Randomness", 0, 10);
	public MyLine yScaleRand = new MyLine("Y Randomness", 0, 10);
	public MyLine zScaleRand = new MyLine("Z Randomness", 0, 10);
	
	/**
	 * Re-created with the same seed on every draw, so it holds no state between frames.
	 */
	Random rand;
	
	public Scene scene = null;
	/**
	 * Replaced by the lookup on each draw when scene is set; with no scene, only setModel supplies
	 * it.
	 */
	private Entity model = null;
	/** Set while this entity draws its model, so two entities that draw each other stop there. */
	private transient boolean drawing = false;
	public void setModel(Entity model){this.model = model;}
	
	public MyShaderVariable getShader() {return null;}

	private int id;
	public int getId(){return id;}
	
	/**
	 * Sorts the transform variables under shared group labels; count, countstart, the toggle, the
	 * model ID and render priority get no group here.
	 */
	private void setGroups()
	{
		String groupTranslate = "Translation";
		String groupRotate = "Rotation";
		String groupScale = "Scale";
		
		xAdd.group = groupTranslate;
		yAdd.group = groupTranslate;
		zAdd.group = groupTranslate;
		xAddRand.group = groupTranslate;
		yAddRand.group = groupTranslate;
		zAddRand.group = groupTranslate;
		xRot.group = groupRotate;
		yRot.group = groupRotate;
		zRot.group = groupRotate;
		xRotRand.group = groupRotate;
		yRotRand.group = groupRotate;
		zRotRand.group = groupRotate;
		xScale.group = groupScale;
		yScale.group = groupScale;
		zScale.group = groupScale;
		xScaleRand.group = groupScale;
		yScaleRand.group = groupScale;
		zScaleRand.group = groupScale;
		
		String groupBaseTR = "Base Transform";
		xBase.group = groupBaseTR;
		yBase.group = groupBaseTR;
		zBase.group = groupBaseTR;
		xBaseR.group = groupBaseTR;
		yBaseR.group = groupBaseTR;
		zBaseR.group = groupBaseTR;
		xBaseS.group = groupBaseTR;
		yBaseS.group = groupBaseTR;
		zBaseS.group = groupBaseTR;
		
		sMult.group = groupBaseTR;
	}
	
	/**
	 * Starts with the hide toggle on and no scene, so glDraw skips the lookup and uses whatever
	 * setModel gave.
	 */
	public EntityMultiply()
	{
		toggleHideOriginal.setBool(true);
		setGroups();
		id = newId.getNextId();
	}
	public EntityMultiply(Scene scene)
	{
		setGroups();
		
		this.scene = scene;
		id = newId.getNextId();
	}

	/**
	 * Builds a new list on each call, with render priority and the model ID ahead of the count and
	 * transform variables.
	 */
	public ArrayList<Variable> GetVariables()
	{
		ArrayList<Variable> var = new ArrayList<Variable>();
		var.add(renderPriorityInt);
		var.add(modelIDFromScene);
		
		var.add(toggleHideOriginal);
		var.add(count);
		var.add(countstart);
		
		var.add(xBase);
		var.add(yBase);
		var.add(zBase);
		
		var.add(xBaseR);
		var.add(yBaseR);
		var.add(zBaseR);
		
		var.add(sMult);
		var.add(xBaseS);
		var.add(yBaseS);
		var.add(zBaseS);
		
		var.add(xAdd);
		var.add(yAdd);
		var.add(zAdd);
		
		var.add(xAddRand);
		var.add(yAddRand);
		var.add(zAddRand);
		
		var.add(xRot);
		var.add(yRot);
		var.add(zRot);
		
		var.add(xRotRand);
		var.add(yRotRand);
		var.add(zRotRand);
		
		var.add(xScale);
		var.add(yScale);
		var.add(zScale);
		
		var.add(xScaleRand);
		var.add(yScaleRand);
		var.add(zScaleRand);
		
		return var;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Point2D getPosition() {
		return position;
	}

	public void setPosition(Point2D position) {
		this.position = position;
	}

	/**
	 * Draws nothing; all drawing goes through the overload that takes a position.
	 */
	@Override
	public void glDraw(GL2 gl)
	{
	}
	
	/**
	 * When drawOnlyFromOtherEntity is set, a draw is honoured only after another entity has set
	 * isDrawingFromOtherEntity, which each draw clears again at its end.
	 */
	private boolean drawOnlyFromOtherEntity = false;
	private boolean isDrawingFromOtherEntity = false;
	public void setDrawOnlyFromOtherEntity(boolean value){drawOnlyFromOtherEntity = value;};
	public void setIsDrawingFromOtherEntity(boolean value){isDrawingFromOtherEntity = value;}
	
	@Override
	public void glDraw(GL2 gl, float poz)
	{
		if(drawOnlyFromOtherEntity && isDrawingFromOtherEntity == false) return;
		if(drawing) return;
		
		boolean sel = false;
		if(Project.getInstance().tool == 1) sel = MainFrame.getInstance().panScenes.isEntitySelected(this.id);
		
		// The model is looked up by ID on every draw, so a changed ID or a removed model takes
		// effect; this entity's own ID is skipped so it never picks itself.
		if(scene != null)
		{
			// Cleared first, so an ID that matches no other entity leaves nothing to draw instead
			// of the previous model.
			model = null;
			for(Entity e : scene.entities)
			{
				if(e.getId() == this.id) continue;
				
				if(e.getId() == modelIDFromScene.ID)
				{
					model = e;
					break;
				}
			}
		}
		
		// The negated value is truncated toward zero before use, so 4.7 gives 4 and the loop runs
		// for i = 0 to 3.
		float max = (int)-count.getScaledValue(poz);
		float min = (int)-countstart.getScaledValue(poz);
		
		// Three pushes here and below are matched by the three pops after the loop, so the
		// caller's matrix comes back unchanged.
		gl.glPushMatrix();
		
		double xa = -xAdd.getScaledValue(poz);
		double ya = -yAdd.getScaledValue(poz);
		double za = -zAdd.getScaledValue(poz);
		
		double xr = -xAddRand.getScaledValue(poz);
		double yr = -yAddRand.getScaledValue(poz);
		double zr = -zAddRand.getScaledValue(poz);
		
		double xrot = -xRot.getScaledValue(poz);
		double yrot = -yRot.getScaledValue(poz);
		double zrot = -zRot.getScaledValue(poz);
		
		double xrotR = -xRotRand.getScaledValue(poz);
		double yrotR = -yRotRand.getScaledValue(poz);
		double zrotR = -zRotRand.getScaledValue(poz);
		
		double xscale = -xScale.getScaledValue(poz);
		double yscale = -yScale.getScaledValue(poz);
		double zscale = -zScale.getScaledValue(poz);
		
		double xscaleR = -xScaleRand.getScaledValue(poz);
		double yscaleR = -yScaleRand.getScaledValue(poz);
		double zscaleR = -zScaleRand.getScaledValue(poz);
		
		gl.glPushMatrix();
		// The base transform applies once to the whole chain; its scale is each base scale times
		// scaleMult, so 2 and 3 give 6.
		gl.glTranslated(-xBase.getScaledValue(poz), -yBase.getScaledValue(poz), -zBase.getScaledValue(poz));
		
		gl.glRotated(-xBaseR.getScaledValue(poz), 1, 0, 0);
		gl.glRotated(-yBaseR.getScaledValue(poz), 0, 1, 0);
		gl.glRotated(-zBaseR.getScaledValue(poz), 0, 0, 1);

		float scaleMult = -sMult.getScaledValue(poz);
		gl.glScaled(-xBaseS.getScaledValue(poz) * scaleMult, -yBaseS.getScaledValue(poz) * scaleMult, -zBaseS.getScaledValue(poz) * scaleMult);
		
		gl.glPushMatrix();
		rand = new Random(55);
		// Each pass draws one copy, then moves the matrix one step further, so copy i sits after i
		// accumulated steps.
		if(model != null) for(float i = 0; i < max; i++)
		{
			gl.glPushMatrix();
			
			// A random amount r times u minus r/2 lies in [-r/2, r/2), so r = 10 gives a tilt
			// between -5 and 5 degrees.
			gl.glRotated(xrotR * rand.nextDouble() - xrotR / 2, 1, 0, 0);
			gl.glRotated(yrotR * rand.nextDouble() - yrotR / 2, 0, 1, 0);
			gl.glRotated(zrotR * rand.nextDouble() - zrotR / 2, 0, 0, 1);
	
			// Scale jitter is centred on 1, so a randomness of 0.4 scales each axis by a factor
			// from 0.8 to 1.2.
			gl.glScaled(1 + xscaleR * rand.nextFloat() - xscaleR / 2, 1 + yscaleR * rand.nextFloat() - yscaleR / 2, 1 + zscaleR * rand.nextFloat() - zscaleR / 2);
	
			gl.glTranslated(xr * rand.nextDouble() - xr / 2, yr * rand.nextDouble() - yr / 2, zr * rand.nextDouble() - zr / 2);
			
			// Copies below min are skipped but still use their random numbers and step, so with
			// max 5 and min 2 three copies appear, the first two steps along, with the same jitter
			// as before.
			if(i >= min)
			{
				// Lets a model set to draw only from another entity pass its own check for this
				// call.
				model.setIsDrawingFromOtherEntity(true);
				drawing = true;
				try {
					model.glDraw(gl, poz);
				} finally {
					drawing = false;
				}
			}
			
			// Dropping the jitter here keeps it from building up along the chain.
			gl.glPopMatrix();
			
			// Translating before rotating and scaling means each later step moves along the
			// rotated, scaled axes, so a constant rotation bends the chain into an arc or spiral.
			gl.glTranslated(xa, ya, za);
			
			gl.glRotated(xrot, 1, 0, 0);
			gl.glRotated(yrot, 0, 1, 0);
			gl.glRotated(zrot, 0, 0, 1);
	
			gl.glScaled(xscale, yscale, zscale);
		}
		gl.glPopMatrix();
		gl.glPopMatrix();
		gl.glPopMatrix();
		
		// Cleared after each draw, so the next direct call is refused again when
		// drawOnlyFromOtherEntity is set.
		isDrawingFromOtherEntity = false;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}
	
	@Override
	public void setShader(MyShaderVariable var)
	{
	}
	
	/**
	 * Returns the per-copy step offset at the given position, not the base position.
	 */
	@Override
	public float[] getXYZatPosition(float pos)
	{
		float[] xyz = new float[3];
		
		xyz[0] = -xAdd.getScaledValue(pos);
		xyz[1] = -yAdd.getScaledValue(pos);
		xyz[2] = -zAdd.getScaledValue(pos);
		
		return xyz;
	}
	
	@Override
	public String toString()
	{
		return name;
	}
	
	public boolean getGroup(){return true;}
	
	MyInteger renderPriorityInt = new MyInteger("Render priority", 0, -100, 100);
	public int getRenderPriority(){return renderPriorityInt.getInteger();}
}
