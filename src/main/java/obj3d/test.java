/*
 * Loads one OBJ file from a fixed path through ObjModel's constructor.
 */
package obj3d;

public class test {
	public test() {}
	public static void main(String[] args) {
		new ObjModel("g:/spheretest.obj");
	}
}
