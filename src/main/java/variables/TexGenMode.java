/*
 * Chooses one of eight OpenGL texture coordinate generation modes by index. It applies the mode
 * together with a texture-matrix transform taken from four curves at position poz. push saves the
 * texture matrix and must be paired with pop, which restores it; both leave the matrix mode at
 * MODELVIEW.
 */
package variables;

import java.io.Serializable;

import javax.media.opengl.GL2;

public class TexGenMode implements Variable, Serializable {

	private static final long serialVersionUID = 7955223056547841407L;
	public String group;
	/**
	 * Shared labels for getName, refilled by every constructor call.
	 */
	public static String[] names = new String[8];

	public int mode = 0;

	public TexGenMode() {
		names[0] = "UV map";
		names[1] = "Sphere map";
		names[2] = "Reflection map";
		names[3] = "Normal map";
		names[4] = "Linear XY";
		names[5] = "Linear YZ";
		names[6] = "Linear XZ";
		names[7] = "Eye XY";
	}

	@Override
	public float getScaledValue(float poz) {
		return mode;
	}

	public void push(GL2 gl, MyLine translateX, MyLine translateY,
			MyLine scaleX, MyLine scaleY, float poz) {
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();

		float tx = 0;
		float ty = 0;

		// The scales are negated. From mode 2 on they are halved and shifted by 0.5, which maps
		// [-1, 1] onto [0, 1]: a scaleX value of -1 gives sx 0.5 with tx 0.5.
		float sx = -scaleX.getScaledValue(poz);
		float sy = -scaleY.getScaledValue(poz);

		if (mode >= 2) {
			sx = sx * 0.5f;
			sy = sy * 0.5f;

			tx = 0.5f;
			ty = 0.5f;

		}

		gl.glTranslated(tx - translateX.getScaledValue(poz),
				ty - translateY.getScaledValue(poz), 0);
		gl.glScaled(sx, sy, 0);

		gl.glMatrixMode(GL2.GL_MODELVIEW);

		// Mode 0 keeps the mesh's own coordinates. Every other mode enables S and T generation;
		// modes 8 and above enable it without setting a generation mode.
		if (mode == 0) {
			gl.glDisable(GL2.GL_TEXTURE_GEN_S);
			gl.glDisable(GL2.GL_TEXTURE_GEN_T);
		} else {
			gl.glEnable(GL2.GL_TEXTURE_GEN_S);
			gl.glEnable(GL2.GL_TEXTURE_GEN_T);
		}

		// sphere
		if (mode == 1) {
			gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_SPHERE_MAP);
			gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_SPHERE_MAP);
		}
		// reflection
		if (mode == 2) {
			gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE,
					GL2.GL_REFLECTION_MAP);
			gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE,
					GL2.GL_REFLECTION_MAP);
		}
		// normal
		if (mode == 3) {
			gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE,
					GL2.GL_NORMAL_MAP);
			gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE,
					GL2.GL_NORMAL_MAP);
		}

		// object linear
		if (mode == 4) {
			gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_OBJECT_LINEAR);
			gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_OBJECT_LINEAR);
		}
		// object linear, texture matrix rotated about Z
		if (mode == 5) {
			// The rotation is multiplied onto the texture matrix after the translate and scale, so
			// it turns the generated coordinates before they are scaled.
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glRotatef(90, 0, 0, 1);
			gl.glMatrixMode(GL2.GL_MODELVIEW);

			gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_OBJECT_LINEAR);
			gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_OBJECT_LINEAR);
		}
		// object linear, texture matrix rotated about X
		if (mode == 6) {
			gl.glMatrixMode(GL2.GL_TEXTURE);
			gl.glRotatef(90, 1, 0, 0);
			gl.glMatrixMode(GL2.GL_MODELVIEW);

			gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_OBJECT_LINEAR);
			gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_OBJECT_LINEAR);
		}
		// eye linear
		if (mode == 7) {
			gl.glTexGeni(GL2.GL_S, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
			gl.glTexGeni(GL2.GL_T, GL2.GL_TEXTURE_GEN_MODE, GL2.GL_EYE_LINEAR);
		}

	}

	/**
	 * Only the texture matrix is restored; the texgen enables set by push stay on.
	 */
	public void pop(GL2 gl) {
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
	}

	@Override
	public String getName() {

		String name = "";

		if (mode < names.length)
			name = "Mode: " + names[mode];
		else
			name = "Mode: /";

		return name;
	}

	@Override
	public String toString() {
		return "TexGen Mode";
	}

	@Override
	public String getGroup() {
		return group;
	}
}
