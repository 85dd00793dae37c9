/*
 * Draws editor-only helpers in legacy OpenGL immediate mode: a wireframe bounding box, axis
 * arrows, animation trajectories and a light-bulb marker. It also offers degree-based point
 * rotations about each axis and cached model thumbnails. Each draw routine first asks the shared
 * Renderer whether a final render is in progress and draws nothing if so. This keeps the helpers
 * out of final output and out of the thumbnails, which getModelImage captures with final-render
 * mode switched on. Most routines wrap their state changes in glPushAttrib/glPopAttrib and matrix
 * push/pop, and the quadrics and thumbnail list are static, created lazily and shared by all
 * callers.
 */
package util;

import gui.App;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;
import javax.media.opengl.GL2ES1;
import javax.media.opengl.fixedfunc.GLLightingFunc;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUquadric;
import javax.swing.ImageIcon;

import model.Resource;
import model.Resources;

import opengl.Renderer;

import scene.Camera;
import scene.Scene;

import variables.MyLine;

public class EditorDrawUtilities
{
	/**
	 * Turns off blending, lighting and 2D texturing without saving the previous state. Callers
	 * that need that state back wrap the call in glPushAttrib, as drawAxisAt and drawTrajectory
	 * do.
	 */
	public static void disableLightBlend(GL2 gl)
	{
		gl.glDisable(GL.GL_BLEND);
		gl.glDisable(GLLightingFunc.GL_LIGHTING);
		gl.glDisable(GL2ES1.GL_TEXTURE_2D);
	}
	
	/**
	 * Outlines the cube from -1 to +1 on every axis in the current model transform, only when not
	 * final rendering and App.viewportBoundingBoxOn is set. Selected objects get an almost opaque
	 * colour and others a faint one with alpha 0.14.
	 */
	public static void drawBoundingBox(GL2 gl, boolean selected)
	{
		boolean draw = false;
		if((Renderer.getInstance().isFinalRender() == false) && (App.viewportBoundingBoxOn))
		{
			draw = true;
		}
		
		if(draw == true)
		{
			// Blend, lighting, light and depth-test changes made below are all undone by the
			// glPopAttrib at the end.
			gl.glPushAttrib ( GL2.GL_ALL_ATTRIB_BITS ) ; // Save state
			gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
			gl.glBlendEquation(GL2.GL_FUNC_ADD);
			if(selected)
			{
				gl.glEnable(GL.GL_BLEND);
				gl.glColor4d(0.2, 1.0, 0.31, 0.9);
			}
			else
			{
				gl.glEnable(GL.GL_BLEND);
				gl.glColor4d(1.0, 1.0, 1.0, 0.14);
			}
			gl.glDisable(GL2ES1.GL_TEXTURE_2D);
			gl.glDisable(GLLightingFunc.GL_LIGHTING);
			gl.glDisable(GL2ES1.GL_LIGHT0);
			gl.glDisable(GL2ES1.GL_LIGHT1);
			gl.glDisable(GL2ES1.GL_LIGHT2);
			gl.glDisable(GL2ES1.GL_LIGHT3);
			gl.glDisable(GL2ES1.GL_LIGHT4);
			gl.glEnable(GL.GL_DEPTH_TEST);
	
		    // Five loops (faces z=+1, x=+1, x=-1, y=+1, y=-1) together trace all twelve cube
		    // edges. The back face z=-1 needs no loop of its own because its four edges already
		    // lie on the side, top and bottom loops.
		    gl.glBegin(GL2.GL_LINE_LOOP);
		    gl.glVertex3d(+1.0f, -1.0f, 1.0f);
	        gl.glVertex3d(+1.0f, +1.0f, +1.0f);
	        gl.glVertex3d(-1.0f, +1.0f, +1.0f);
	        gl.glVertex3d(-1.0f, -1.0f, +1.0f);
		    gl.glEnd();
		    
		    gl.glBegin(GL2.GL_LINE_LOOP);
		    gl.glVertex3d(+1.0f, -1.0f, -1.0f);
	        gl.glVertex3d(+1.0f, +1.0f, -1.0f);
	        gl.glVertex3d(+1.0f, +1.0f, +1.0f);
	        gl.glVertex3d(+1.0f, -1.0f, +1.0f);
		    gl.glEnd();
		    
		    gl.glBegin(GL2.GL_LINE_LOOP);
		    gl.glVertex3d(-1.0f, -1.0f, +1.0f);
	        gl.glVertex3d(-1.0f, +1.0f, +1.0f);
	        gl.glVertex3d(-1.0f, +1.0f, -1.0f);
	        gl.glVertex3d(-1.0f, -1.0f, -1.0f);
		    gl.glEnd();
		    
		    gl.glBegin(GL2.GL_LINE_LOOP);
			gl.glVertex3d(+1.0f, +1.0f, +1.0f);
	        gl.glVertex3d(+1.0f, +1.0f, -1.0f);
	        gl.glVertex3d(-1.0f, +1.0f, -1.0f);
	        gl.glVertex3d(-1.0f, +1.0f, +1.0f);
	        gl.glEnd();
	        
		    gl.glBegin(GL2.GL_LINE_LOOP);
			gl.glVertex3d(+1.0f, -1.0f, -1.0f);
	        gl.glVertex3d(+1.0f, -1.0f, +1.0f);
	        gl.glVertex3d(-1.0f, -1.0f, +1.0f);
	        gl.glVertex3d(-1.0f, -1.0f, -1.0f);
			gl.glEnd();
		    
			gl.glPopAttrib();
		}
	}

	/**
	 * Draws one arrow along +Z in the current transform: a segment from the origin to z=1, then a
	 * five-sided cone starting at z=0.85 with base radius 0.05 and height 0.15, so its tip lands
	 * exactly at z=1. A GL_LINE_LOOP with two vertices yields that single segment.
	 */
	private static void arrow3D(GL2 gl, GLU glu)
	{
		if(Renderer.getInstance().isFinalRender() == false)
		{
			if(qCone == null) qCone = glu.gluNewQuadric();
			gl.glPushMatrix();
	        gl.glBegin(GL2.GL_LINE_LOOP);
	        gl.glVertex3d(0.0, 0.0, 0.0);
	        gl.glVertex3d(0.0, 0.0, 1.0);
	        gl.glEnd();
	        gl.glPushMatrix();
		        gl.glTranslated(0.0, 0.0, 0.85);
		        glu.gluCylinder(qCone, 0.05, 0.0, 0.15, 5, 2);
	        gl.glPopMatrix();
	        gl.glPopMatrix();
		}
    }

	/**
	 * Quadric shared by arrow3D and drawLocalAxis, created on first use from the GLU passed in.
	 */
	private static GLUquadric qCone = null;
	/**
	 * Draws three axis arrows at the current origin when not final rendering and
	 * App.viewportAxisOn is set. Lighting and blending are switched off and left off; drawAxisAt
	 * wraps the call so they are restored.
	 */
	public static void drawLocalAxis(GL2 gl, GLU glu)
	{
		boolean draw = false;
		if((Renderer.getInstance().isFinalRender() == false) && (App.viewportAxisOn))
		{
			draw = true;
		}
		
		if(draw == true)
		{
			disableLightBlend(gl);
			
			if(qCone == null) qCone = glu.gluNewQuadric();
			
			// blue = Z: arrow3D draws along Z
			gl.glColor4d(0.0, 0.0, 1.0, 0.9);
			arrow3D(gl, glu);
			
			// red = X
			gl.glPushMatrix();
				// Rotating +90 degrees about Y turns the arrow's +Z direction into +X.
				gl.glRotated(90.0, 0.0, 1.0, 0.0);
				gl.glColor4d(1.0, 0.0, 0.0, 0.9);
				arrow3D(gl, glu);
			gl.glPopMatrix();
			
			// green = Y
			gl.glPushMatrix();
				// Rotating -90 degrees about X turns +Z into +Y: with y' = y·cos − z·sin, the
				// point (0,0,1) gives y' = −sin(−90°) = 1.
				gl.glRotated(-90.0, 1.0, 0.0, 0.0);
				gl.glColor4d(0.0, 1.0, 0.0, 0.9);
				arrow3D(gl, glu);
			gl.glPopMatrix();
		}
	}
	
	/**
	 * Moves to (x, y, z) and draws the local axis there, pushing both stacks so neither the
	 * translation nor the lighting that drawLocalAxis disables leaks to the caller.
	 */
	public static void drawAxisAt(GL2 gl, GLU glu, double x, double y, double z)
	{
		gl.glPushMatrix();
			gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS ) ; // Save state
				EditorDrawUtilities.disableLightBlend(gl);
				gl.glTranslated(x, y, z);
				EditorDrawUtilities.drawLocalAxis(gl, glu);
			gl.glPopAttrib();
		gl.glPopMatrix();
	}

	/**
	 * Draws an object's motion path from three curves that give its x, y and z over positions 0 to
	 * 500, fading with distance from currentPos. App.viewportTrajectoryType 1 draws only the
	 * selected object's path and 2 draws every object's path; any other value draws nothing.
	 */
	public static void drawTrajectory(GL2 gl, MyLine xline, MyLine yline, MyLine zline, double currentPos, boolean selected)
	{
		boolean draw = false;
		if(Renderer.getInstance().isFinalRender() == false)
		{
			if((App.viewportTrajectoryType == 1) && selected)
			{
				draw = true;
			}
			else if(App.viewportTrajectoryType == 2)
			{
				draw = true;
			}
		}
		
		if(draw)
		{
			gl.glPushMatrix();
			gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS ); // Save state
				EditorDrawUtilities.disableLightBlend(gl);
				gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
				gl.glBlendEquation(GL2.GL_FUNC_ADD);
				gl.glEnable(GL.GL_BLEND);
		
				// poz runs 0, 5, …, 495, giving 100 strip vertices; position 500 itself is not
				// sampled.
				float step = 5;
				gl.glBegin(GL2.GL_LINE_STRIP);
				double dist = 0.0;
				double r = 0.5;
				double g = 0.5;
				double b = 0.5;
				if(selected)
				{
					r = 0.1;
					g = 0.5;
					b = 1.0;
				}
				
				for(float poz = 0; poz<500; poz+=step)
				{
					// Alpha falls linearly with distance from the current position. With
					// currentPos 100, poz 325 gives 1 − 225/450 = 0.5, and points more than 450
					// away get a negative alpha.
					dist = 1.0 -  Math.abs(poz-currentPos)/450.0;
					// Each vertex coordinate is the negated scaled value of its curve at this
					// position.
					double x = -xline.getScaledValue(poz);
					double y = -yline.getScaledValue(poz);
					double z = -zline.getScaledValue(poz);
					
					gl.glColor4d(r, g, b, dist);
					gl.glVertex3d(x, y, z);
				}
				
				gl.glEnd();
				
				// draw knots - only for sellected line
				if(selected)
				{
					// Key points come from each curve's own points list, using only the point's X
					// as the position. They are then placed on the full 3D path, so every knot
					// sits on the drawn line.
					gl.glPointSize(10.0f);
					gl.glBegin(GL2.GL_POINTS);
					
					// line X
					Color c = Utils.getColorFromName(xline.name);
					// Knots take the colour Utils.getColorFromName gives for the curve's name,
					// converted from 0–255 channels to 0–1.
					for(Point2D p : xline.points)
					{
						float poz = (float)p.getX();
						// Knots fade over 500 instead of 450, and their alpha is doubled below.
						// For example, poz 350 with currentPos 100 gives 1 − 250/500 = 0.5, drawn
						// at alpha 1.0.
						dist = 1.0 -  Math.abs(poz-currentPos)/500.0;
						double x = -xline.getScaledValue(poz);
						double y = -yline.getScaledValue(poz);
						double z = -zline.getScaledValue(poz);
						
						gl.glColor4d(c.getRed()/255.0, c.getGreen()/255.0, c.getBlue()/255.0, dist*2.0);
						gl.glVertex3d(x, y, z);
					}
					
					// line Y
					c = Utils.getColorFromName(yline.name);
					for(Point2D p : yline.points)
					{
						float poz = (float)p.getX();
						dist = 1.0 -  Math.abs(poz-currentPos)/500.0;
						double x = -xline.getScaledValue(poz);
						double y = -yline.getScaledValue(poz);
						double z = -zline.getScaledValue(poz);
						
						gl.glColor4d(c.getRed()/255.0, c.getGreen()/255.0, c.getBlue()/255.0, dist*2.0);
						gl.glVertex3d(x, y, z);
					}
					
					// line Z
					c = Utils.getColorFromName(zline.name);
					for(Point2D p : zline.points)
					{
						float poz = (float)p.getX();
						dist = 1.0 -  Math.abs(poz-currentPos)/500.0;
						double x = -xline.getScaledValue(poz);
						double y = -yline.getScaledValue(poz);
						double z = -zline.getScaledValue(poz);
						
						gl.glColor4d(c.getRed()/255.0, c.getGreen()/255.0, c.getBlue()/255.0, dist*2.0);
						gl.glVertex3d(x, y, z);
					}
					
					gl.glEnd();
				}
			gl.glPopAttrib();
			gl.glPopMatrix();
		}
	}
	
	/**
	 * Quadrics for the light-bulb marker, created on the first drawLightbulb call and reused
	 * afterwards.
	 */
	private static GLUquadric cylinder = null;
	private static GLUquadric sphere = null;
	/**
	 * Outside final renders, draws a light marker at (x, y, z) at half size: an outer sphere in
	 * the light's diffuse colour, an inner sphere in its ambient colour and a grey base. Only the
	 * first three entries of amb and diffuse are read, so each must hold at least three values.
	 */
	public static void drawLightbulb(GL2 gl, GLU glu, float x, float y, float z, float[] amb, float[] diffuse)
	{
		if(Renderer.getInstance().isFinalRender() == false)
		{
			// The GL context is made current before drawing and released after the attribute pop.
			// Any exception inside the try is caught and ignored.
			App.makeContextCurrent();
			try{
				if(sphere == null) sphere = glu.gluNewQuadric();
				if(cylinder == null) cylinder = glu.gluNewQuadric();
				
				gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
					gl.glPushMatrix();
						gl.glTranslated(x, y, z);
						gl.glScaled(0.5, 0.5, 0.5);

						gl.glEnable(GL.GL_CULL_FACE);
						disableLightBlend(gl);
						gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
						gl.glBlendEquation(GL2.GL_FUNC_ADD);
						gl.glEnable(GL.GL_BLEND);
						gl.glEnable(GL.GL_DEPTH_TEST);

						gl.glColor4d(diffuse[0], diffuse[1], diffuse[2], 1.0);
						glu.gluSphere(sphere, -0.2, 10, 10);
						
						gl.glColor4d(amb[0], amb[1], amb[2], 1.0);
						glu.gluSphere(sphere, 0.15, 10, 10);

						// Rotating +90 degrees about X points the quadric's +Z along −Y, so the
						// base hangs below the spheres: a cylinder from 0.1 to 0.31 in scaled
						// units, then a 0.001-high cone that closes its end.
						gl.glRotated(90.0, 1.0, 0.0, 0.0);
						gl.glColor4d(0.3, 0.3, 0.3, 1.0);
						gl.glTranslated(0.0, 0.0, 0.1);
						glu.gluCylinder(cylinder, 0.08, 0.08, 0.21, 10, 1);
						gl.glTranslated(0.0, 0.0, 0.21);
						glu.gluCylinder(cylinder, 0.08, 0.0, 0.001, 10, 1);
					gl.glPopMatrix();
				gl.glPopAttrib();
				gl.getContext().release();
						
			}catch(Exception e)
			{
					
			}
		}
	}
	
	
    /**
     * Degrees-to-radians factor used by all six rotate methods.
     */
    private static transient double PiPer180 = (Math.PI/180.0);
	/**
	 * Rotates a point about the X axis by angle degrees and returns a new {x, y, z} with X
	 * unchanged. The float variants compute in float and the d variants in double. Example: 90
	 * degrees maps (0,1,0) to (0,0,1), up to rounding of cos 90°.
	 */
	public static float[] rotateAroundX(float angle, float src_x, float src_y, float src_z)
	{
		float radians = (float)( angle  * PiPer180 );
		float xc = src_x;
		float yc = (float)Math.cos( radians );
		float ys = (float)Math.sin( radians );
		
		float[] result = new float[3];
		
		result[0] = xc;
		result[1] = src_y * yc - src_z * ys;
		result[2] = src_y * ys + src_z * yc;
		
		return result;
	}
	
	/**
	 * Same formulas as rotateAroundX, computed in double.
	 */
	public static double[] rotateAroundXd(double angle, double src_x, double src_y, double src_z)
	{
		double radians = angle  * PiPer180;
		double xc = src_x;
		double yc = Math.cos( radians );
		double ys = Math.sin( radians );
		
		double[] result = new double[3];
		
		result[0] = xc;
		result[1] = src_y * yc - src_z * ys;
		result[2] = src_y * ys + src_z * yc;
		
		return result;
	}
	
	/**
	 * Rotates about Y with x' = x·cos − z·sin and z' = x·sin + z·cos, leaving Y as is. Example: 90
	 * degrees maps (1,0,0) to (0,0,1).
	 */
	public static float[] rotateAroundY(float angle,  float src_x, float src_y, float src_z)
	{
		float radians = (float)(angle * PiPer180);
		float xc = (float)Math.cos( radians );
		float ys = (float)Math.sin( radians );
		
		float[] result = new float[3];

		result[0] = src_x * xc - src_z * ys;
		result[1] = src_y;
		result[2] = src_x * ys + src_z * xc;
		
		return result;
	}
	
	public static double[] rotateAroundYd(double angle,  double src_x, double src_y, double src_z)
	{
		double radians = angle * PiPer180;
		double xc = Math.cos( radians );
		double ys = Math.sin( radians );
		
		double[] result = new double[3];

		result[0] = src_x * xc - src_z * ys;
		result[1] = src_y;
		result[2] = src_x * ys + src_z * xc;
		
		return result;
	}
	
	/**
	 * Rotates about Z with x' = x·cos − y·sin and y' = x·sin + y·cos, leaving Z as is. Example: 90
	 * degrees maps (1,0,0) to (0,1,0).
	 */
	public static float[] rotateAroundZ(float angle,  float src_x, float src_y, float src_z)
	{
		float radians = (float)(angle * PiPer180 );
		float xc = (float)Math.cos( radians );
		float ys = (float)Math.sin( radians );
		
		float[] result = new float[3];

		result[0] = src_x * xc - src_y * ys;
		result[1] = src_x * ys + src_y * xc;
		result[2] = src_z;
		
		return result;
	}
	
	public static double[] rotateAroundZd(double angle,  double src_x, double src_y, double src_z)
	{
		double radians = angle * PiPer180;
		double xc = Math.cos( radians );
		double ys = Math.sin( radians );
		
		double[] result = new double[3];

		result[0] = src_x * xc - src_y * ys;
		result[1] = src_x * ys + src_y * xc;
		result[2] = src_z;
		
		return result;
	}
	
	/**
	 * Thumbnail cache holding one image per resource that has a model, in the order
	 * Resources.getResources() returns them; modelsCount records how many were rendered into it.
	 */
	private static ArrayList<ImageIcon> modelImagesList = new ArrayList<>();
	private static int IMAGE_RESIZE_W = 64;
	private static int IMAGE_RESIZE_H = 48;
	/**
	 * Camera set on the renderer only while thumbnails are captured.
	 */
	private static Camera camera = new Camera();
	private static int modelsCount = 0;
	
	/**
	 * Returns a 64x48 thumbnail of res's model, building every thumbnail at once when the cache is
	 * empty. Returns null when the drawable is locked, in safe mode, for a null resource or one
	 * without a model, or when no resource with a matching id is found.
	 */
	public static ImageIcon getModelImage(Resource res)
	{
		if(Renderer.getInstance().getLockDrawable() == true) return null;
		if(App.isSafeMode()) return null;
		
		// clear when adding new models
		if(Resources.getInstance().getModelsCount() != modelsCount) modelImagesList.clear();
		
		// create list of images
		if(modelImagesList.size() <= 0)
		{
			// Renderer state is backed up, then switched to the thumbnail camera and to
			// final-render mode so the helpers in this class skip themselves; restore brings it
			// back after the loop. With zero models the list stays empty, so this rebuild runs
			// again on every call.
			Renderer.getInstance().backup();
			Renderer.getInstance().setCamera(camera);
			Renderer.getInstance().setFinalRender(true);
			
			Scene s = new Scene();
			GL2 gl = Renderer.getInstance().getGL2();
			int count = 0;
			for(Resource r : Resources.getInstance().getResources())
			{
				if(r.getModel() != null)
				{
					gl.glEnable(GLLightingFunc.GL_LIGHTING);
					// Each model is drawn alone with scene lights enabled. The animator is stopped
					// around the repaint, then the screenshot is scaled with SCALE_FAST.
					Renderer.getInstance().setGLobjectToDraw(r.getModel());
					s.enableLights(Renderer.getInstance().getGL2(), 0.0f);
					App.getAnimator().stop();
					App.repaintGL();
					App.getAnimator().start();
					Image img = App.getScreenShot();
					Image imgData = img.getScaledInstance(IMAGE_RESIZE_W, IMAGE_RESIZE_H, Image.SCALE_FAST);
					ImageIcon imgicon = new ImageIcon(imgData);
					modelImagesList.add(imgicon);
					count++;
				}
			}	
			modelsCount = count;
			
			Renderer.getInstance().restore();
		}
		
		if(res == null) return null;
		if(res.getModel() == null) return null;
		
		// get image
 		int i = 0;
 		// The lookup counts only model-bearing resources, the same walk used to fill the cache, so
 		// index i matches that resource's image while the resource order is unchanged. Example:
 		// resources [A(model), B(no model), C(model)] give images [A, C], and C is found at i = 1.
 		for(Resource r : Resources.getInstance().getResources())
 		{
 			if(r.getModel() != null)
 			{
 				if(r.getId() == res.getId())
 				{
 					return modelImagesList.get(i);
 				}
 				i++;
 			}
 		}
		
 		return null;
	}
	
}
