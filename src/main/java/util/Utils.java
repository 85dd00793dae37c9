/*
 * Static helpers for the editor and renderer: colours for timeline entities and named channels,
 * the default label font with a cached bold copy, 3-vector normalisation, help text for a few
 * integer variables, and OpenGL drawing aids. project3Dto2D reads the modelview, projection and
 * viewport currently set in the GL context, so it must run while the matrices of the object being
 * labelled are still active; renderSystemText uses it to place viewport labels. Both ScreenQuad
 * methods draw a full-screen textured quad by swapping both matrices for identity and restoring
 * them afterwards.
 */
package util;

import gui.App;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;
import javax.swing.UIManager;

import obj3d.Point3D;

import opengl.Renderer;

import timeline.TimeEntity;

import variables.MyInteger;

public class Utils {

	/**
	 * The colour depends only on the class name's hash, so all entities of one class share a
	 * colour; channels stay in 48..208, 68..188 and 88..168 (128 plus or minus 80, 60 and 40),
	 * always valid for Color.
	 */
	public static Color getColorForTimeEntity(TimeEntity e) {
		double a = e.getClass().getName().hashCode() / 100.0;
		double b = e.getClass().getName().hashCode() / 33.0;

		return new Color(128 + (int) (Math.sin(a) * 80),
				128 + (int) (Math.cos(a) * 60), 128 + (int) (Math.sin(b) * 40));
	}

	public static Font getDefaultFont() {
		return UIManager.getDefaults().getFont("Label.font");
	}

	/**
	 * Built once on first use; later changes to the look-and-feel's Label.font are not picked up.
	 */
	static Font boldFont = null;

	public static Font getDefaultBoldFont() {
		if (boldFont == null) {
			Font font = getDefaultFont();
			boldFont = new Font(font.getFontName(), Font.BOLD, font.getSize());
		}
		return boldFont;
	}

	/**
	 * Normalises in place and returns the same object; a zero-length vector gives 0/0, so every
	 * component becomes NaN.
	 */
	public static Point3D normalizeVector(Point3D vec) {
		float dist = vec.getX() * vec.getX() + vec.getY() * vec.getY()
				+ vec.getZ() * vec.getZ();
		dist = (float) Math.sqrt(dist);
		vec.setX(vec.getX() / dist);
		vec.setY(vec.getY() / dist);
		vec.setZ(vec.getZ() / dist);

		return vec;
	}

	/**
	 * Returns a new array and leaves the input unchanged, reading only the first three elements;
	 * for example {3,0,4} has length 5 and becomes {0.6,0,0.8}.
	 */
	public static float[] normalizeVector(float vec[]) {
		float dist = vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
		dist = (float) Math.sqrt(dist);
		float outVec[] = new float[3];
		outVec[0] = vec[0] / dist;
		outVec[1] = vec[1] / dist;
		outVec[2] = vec[2] / dist;

		return outVec;
	}

	/**
	 * Double-precision twin of the float version, with the same result and zero-length behaviour.
	 */
	public static double[] normalizeVectord(double vec[]) {
		double dist = vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2];
		dist = Math.sqrt(dist);
		double outVec[] = new double[3];
		outVec[0] = vec[0] / dist;
		outVec[1] = vec[1] / dist;
		outVec[2] = vec[2] / dist;

		return outVec;
	}

	/**
	 * The exact axis names x, y and z are tested first, ignoring case, then substrings in the
	 * order red, green, blue, so "blue-red" yields red; any other name yields black.
	 */
	public static Color getColorFromName(String name) {
		Color c = Color.black;
		if (name.toLowerCase().equals("x"))
			c = Color.cyan;
		else if (name.toLowerCase().equals("y"))
			c = Color.magenta;
		else if (name.toLowerCase().equals("z"))
			c = Color.ORANGE;
		else if (name.toLowerCase().contains("red"))
			c = Color.RED;
		else if (name.toLowerCase().contains("green"))
			c = Color.GREEN;
		else if (name.toLowerCase().contains("blue"))
			c = Color.BLUE;
		return c;
	}

	/**
	 * Name and group are trimmed and then compared exactly as written; the trail entries match
	 * only when the group is null, and unmatched variables get an empty string.
	 */
	public static String getIntDescription(MyInteger integer)
	{
		String str = "";
		String name = integer.getName();
		String group = integer.getGroup();
		
		if (name != null)
			name = name.trim();
		if (group != null)
			group = group.trim();
		
		if ("Paricles count".equals(name) && "Emitter".equals(group))
		{
			return "Maximum number of particles that can be alive at a moment.";
		}

		
		if ("Trail length".equals(name) && group ==null)
		{
			return "A trail is made up from segments. This variable controls the number of those segments.";
		}

		if ("Trail count".equals(name) && group ==null)
		{
			return "This variable cotntrols the number of trails that should be simulated and drawn.";
		}
		
		return str;
	}

	/**
	 * gluProject returns window coordinates with the origin at the bottom-left; subtracting the
	 * viewport origin makes them relative to the viewport, and only the first two values in winPos
	 * are read. Returns null without a GL context.
	 */
	public static Point2D project3Dto2D(GL2 gl, float x, float y, float z) {

		if (gl != null) {
			Point2D point = new Point(0, 0);
			GLU glu = Renderer.getInstance().getGlu();
			FloatBuffer model = FloatBuffer.allocate(16);
			gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, model);
			FloatBuffer proj = FloatBuffer.allocate(16);
			gl.glGetFloatv(GL2.GL_PROJECTION_MATRIX, proj);
			IntBuffer view = IntBuffer.allocate(4);
			gl.glGetIntegerv(GL2.GL_VIEWPORT, view);
			FloatBuffer winPos = FloatBuffer.allocate(5);
			glu.gluProject(x, y, z, model, proj, view, winPos);

			point.setLocation(((int) winPos.get(0)) - view.get(0),
					((int) winPos.get(1)) - view.get(1));

			return point;
		}
		return null;
	}

	
	/**
	 * Text is drawn only when a renderer exists, it is not doing a final render, viewport names
	 * are switched on, a GL context is given and the system text renderer is set.
	 */
	public static void renderSystemText(GL2 gl, String text,
			float x, float y, float z, float r, float g, float b) {

		boolean draw = false;
		
		if (Renderer.getInstance() != null)
		if (!Renderer.getInstance().isFinalRender())
		{
		if (App.viewportNamesOn)
		{
			draw = true;
		}		
		}
		
		if (draw)
		if (gl != null) {
			Point2D point = Utils.project3Dto2D(gl, x, y, z);

			if (Renderer.getInstance().systemTextRenderer != null) {

				// This runs before glPushAttrib, so glPopAttrib does not undo what it changes.
				EditorDrawUtilities.disableLightBlend(gl);
				gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);

				// Additive blending with the depth test off keeps the label visible over geometry;
				// the pushed attributes restore both afterwards.
				gl.glEnable(GL2.GL_BLEND);
				gl.glBlendFunc(GL2.GL_ONE, GL2.GL_ONE);
				gl.glBlendEquation(GL2.GL_FUNC_ADD);
				gl.glDisable(GL2.GL_DEPTH_TEST);

				Renderer.getInstance().systemTextRenderer.beginRendering(
						Renderer.getInstance().getWidth(), Renderer
								.getInstance().getHeight(), true);
				Renderer.getInstance().systemTextRenderer.setColor(r, g, b,
						0.8f);
				Renderer.getInstance().systemTextRenderer.draw(text,
						(int) point.getX(), (int) point.getY());
				Renderer.getInstance().systemTextRenderer.flush();
				Renderer.getInstance().systemTextRenderer.endRendering();

				gl.glPopAttrib();
			}

		}
	}

	/**
	 * Exact, case-sensitive match against the installed font family names.
	 */
	public static boolean checkIfFontExists(String fontName) {
		GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fonts = g.getAvailableFontFamilyNames();
		for (int i = 0; i < fonts.length; i++)
			if (fonts[i].equals(fontName))
				return true;
		return false;
	}

	public static String[] getAllFonts() {
		GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fonts = g.getAvailableFontFamilyNames();
		return fonts;
	}

	/**
	 * The quad spans clip space from -1 to 1 with texture coordinates 0 to 1, so a bound texture
	 * fills the whole viewport; the matrix mode is left as MODELVIEW on return.
	 */
	static public void ScreenQuad(GL2 gl) {
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glMatrixMode(GL2.GL_MODELVIEW);

		gl.glPushMatrix();
		gl.glColor4d(1, 1, 1, 1);
		gl.glLoadIdentity();
		gl.glBegin(GL2.GL_QUADS);
		{
			gl.glTexCoord2f(0, 0);
			gl.glVertex3d(-1, -1, 0);
			gl.glTexCoord2f(0, 1);
			gl.glVertex3d(-1, 1, 0);
			gl.glTexCoord2f(1, 1);
			gl.glVertex3d(1, 1, 0);
			gl.glTexCoord2f(1, 0);
			gl.glVertex3d(1, -1, 0);
		}
		gl.glEnd();
		gl.glPopMatrix();

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}

	static public void ScreenQuad(GL2 gl, float z_add) {
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glMatrixMode(GL2.GL_MODELVIEW);

		gl.glPushMatrix();
		gl.glColor4d(1, 1, 1, 1);
		gl.glLoadIdentity();
		// x and y are scaled by 1 + z_add, so 0.1 makes the quad span -1.1..1.1 and the texture
		// extends past the viewport edges.
		gl.glScalef(1f + z_add, 1f + z_add, 1);
		gl.glBegin(GL2.GL_QUADS);
		{
			gl.glTexCoord2f(0, 0);
			gl.glVertex3d(-1, -1, 0);
			gl.glTexCoord2f(0, 1);
			gl.glVertex3d(-1, 1, 0);
			gl.glTexCoord2f(1, 1);
			gl.glVertex3d(1, 1, 0);
			gl.glTexCoord2f(1, 0);
			gl.glVertex3d(1, -1, 0);
		}
		gl.glEnd();
		gl.glPopMatrix();

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}

}
