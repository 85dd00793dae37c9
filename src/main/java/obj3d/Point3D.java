/*
 * A mutable, serializable point of three float coordinates. The constructor sets all three, and
 * each has its own getter and setter.
 */
package obj3d;

import java.io.Serializable;

public class Point3D implements Serializable {
	private static final long serialVersionUID = 1L;
	private float x, y, z;

	public Point3D(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getZ() {
		return z;
	}

	public void setZ(float z) {
		this.z = z;
	}
}
