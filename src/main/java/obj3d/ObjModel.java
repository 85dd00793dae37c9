/*
 * Reads Wavefront OBJ text into vertex, texture-coordinate, normal and triangle lists, or hands
 * files ending in amf to an AnimModel, and draws the result with OpenGL. Loading parses each line
 * into the lists and fan-splits faces into triangles that hold 1-based indexes. It then scales all
 * vertices into the range -1 to 1 and, when the file has no normals, computes one flat normal per
 * triangle. glDraw either delegates to the AnimModel or builds a display list once from the lists
 * and replays it. getRandomPointOnSurface samples a point and normal from the same lists, so it
 * needs a loaded OBJ with at least one triangle.
 */
package obj3d;

import interfaces.OpenGLDrawable;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

import javax.media.opengl.GL2;
import javax.swing.JOptionPane;

import model.AnimModel;

import util.Utils;

// CLASA CE INCARCA 3D MODELELE IN FORMAT OBJ
public class ObjModel implements OpenGLDrawable, Serializable {
	private static final long serialVersionUID = -4385683998142701111L;
	
	/**
	 * Set only by the constructor's amf branch and by load, so it stays null when the name ends in
	 * neither extension.
	 */
	private String fileName;
	
	/**
	 * When non-null, glDraw delegates to it, and the OBJ lists below stay empty because the amf
	 * branch returns before load.
	 */
	private AnimModel animModel = null;

	public AnimModel getAnimModel() {
		return animModel;
	}

	/**
	 * Transient, so after deserialization it is 0, which glIsList never reports as a list; glDraw
	 * then compiles a fresh list in the current context.
	 */
	transient int displayList = 0;
	/**
	 * Set by the first vn line; when it is still false after reading, load computes flat normals
	 * instead.
	 */
	boolean hasnormals = false;
	boolean hastexcoords = false;
	/**
	 * Held 0-based while triangle indexes are 1-based, so every lookup subtracts one.
	 */
	ArrayList<Point3D> verts = new ArrayList<Point3D>();
	ArrayList<Point2D> texcoords = new ArrayList<Point2D>();
	ArrayList<Point3D> normals = new ArrayList<Point3D>();
	/**
	 * Read by glDrawSmoothNormals one entry per drawn corner, in triangle order.
	 */
	ArrayList<Point3D> smoothnormals = new ArrayList<Point3D>();
	ArrayList<Triangle> triangles = new ArrayList<Triangle>();
	/**
	 * @return the verts
	 */
	public ArrayList<Point3D> getVerts() {
		return verts;
	}

	/**
	 * Scratch buffers reused by processFaceString for each face's corners; a face with more than
	 * 32 corners throws ArrayIndexOutOfBoundsException.
	 */
	int[] tempVertData = new int[32];
	int[] tempNorData = new int[32];
	int[] tempUVData = new int[32];

	public String getFilename() {
		return fileName;
	}
	
	/**
	 * The extension test is case-insensitive; an amf file skips the OBJ parser, any other name
	 * leaves the model empty, and any exception from loading is shown in a dialog and printed
	 * rather than thrown.
	 */
	public ObjModel(String fileName) {
		try {
			if (fileName.toLowerCase().endsWith("amf")) {
				this.fileName = fileName;
				this.animModel = new AnimModel();
				animModel.load(fileName);
				return;
			}
			
			if (fileName.toLowerCase().endsWith("obj")) {
				load(fileName);
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Error occured during import.", "Load error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	/**
	 * Runs only when the file had no vn lines, so normals starts empty and triangle k's normal
	 * lands at position k, matching the 1-based index k+1 written into all three corners. For
	 * corners (0,0,0), (1,0,0), (1,1,0): A=(1,0,0), B=(0,1,0) and AxB=(0,0,1); the sign follows
	 * the corner winding.
	 */
	private void calcflatnormals() { // calculeaza normalele plate
		int count = 0;
		for (Triangle tri : triangles) { // pentru fiecare triunghi
			Point3D n = new Point3D(0, 0, 0);
			float[] a1 = new float[3];
			float[] a2 = new float[3];
			Point3D v1 = verts.get(tri.vertIndexes[0] - 1);
			Point3D v2 = verts.get(tri.vertIndexes[1] - 1);
			Point3D v3 = verts.get(tri.vertIndexes[2] - 1);
			a1[0] = v2.getX() - v1.getX(); // compoenntele spatiale ale segmentului 2 minus segmentul 1
			a1[1] = v2.getY() - v1.getY();
			a1[2] = v2.getZ() - v1.getZ();
			a2[0] = v3.getX() - v2.getX(); // compoenntele spatiale al segmentului 3 minus segmentul 2
			a2[1] = v3.getY() - v2.getY();
			a2[2] = v3.getZ() - v2.getZ();
			float x = a1[1] * a2[2] - a1[2] * a2[1]; // produsul vectorial (vector normal)
			float y = a1[2] * a2[0] - a1[0] * a2[2]; // N=AxB;
			float z = a1[0] * a2[1] - a1[1] * a2[0]; // N=[((A_Y B_Z)-(A_Z B_Y)),((A_Z B_X)-(A_X B_Z)),((A_X B_Y)-(A_Y B_X))]
			n.setX(x);	// seteaz normalele cu valorile calculate acuma
			n.setY(y);
			n.setZ(z);
			tri.norIndexes[0] = (count + 1);
			tri.norIndexes[1] = (count + 1);
			tri.norIndexes[2] = (count + 1);
			normals.add(Utils.normalizeVector(n));	// pune in lista normalizate
			count++;
		}
	}

	/**
	 * Divides every coordinate by the largest absolute coordinate over all vertices, using one
	 * factor for all axes so proportions are kept. With a largest value of 4, (2,-4,1) becomes
	 * (0.5,-1,0.25).
	 */
	private void normalizeVertexes() { // aducerea obiectului in scala corecta prin impartire la cel mai mare coeficient
		// Any absolute value exceeds this start, so the first vertex always replaces it.
		float max = -999;
		for (Point3D v : verts) {
			float x = Math.abs(v.getX());
			float y = Math.abs(v.getY());
			float z = Math.abs(v.getZ());
			if (x > max) max = x;
			if (y > max) max = y;
			if (z > max) max = z;
		}
		for (Point3D v : verts) {
			v.setX(v.getX() / max);
			v.setY(v.getY() / max);
			v.setZ(v.getZ() / max);
		}
	}

	/**
	 * Deseneaza obiectul din triunghiuri folosind normalele netede.
	 * 
	 * @param gl
	 */
	public void glDrawSmoothNormals(GL2 gl) {
		gl.glBegin(GL2.GL_TRIANGLES);
		// j counts corners emitted so far, so smoothnormals must hold one normal per triangle
		// corner in draw order; the first missing normal or vertex ends the primitive and returns,
		// leaving later triangles undrawn.
		int j = 0;
		for (Triangle tri : triangles) {
			for (int i = 0; i < 3; i++) {
				int a = tri.vertIndexes[i];
				try {
					Point3D nor = smoothnormals.get(j);
					gl.glNormal3f(nor.getX(), nor.getY(), nor.getZ());
				} catch (Exception e) {
					gl.glEnd();
					return;
				}
				try {
					Point3D ap = verts.get(a - 1);
					gl.glVertex3f(ap.getX(), ap.getY(), ap.getZ());
					j++;
				} catch (Exception e) {
					gl.glEnd();
					e.printStackTrace();
					return;
				}
			}
		}
		gl.glEnd();
	}

	/**
	 * Reads slash-separated numbers: a missing second part yields 0, and the array has three
	 * entries only when a third number parses, so "4/2" gives [4,2] and "4/2/9" gives [4,2,9].
	 */
	private int[] getPoint(String str) {
		int a, b;
		Integer d = null;
		StringTokenizer st = new StringTokenizer(str);
		str = st.nextToken("/");
		a = Integer.parseInt(str);
		try {
			str = st.nextToken("/");
			b = Integer.parseInt(str);
		} catch (Exception e) {
			b = 0;
		}
		try {
			str = st.nextToken("/");
			d = Integer.parseInt(str);
		} catch (Exception e) {
		}
		if (d == null) {
			int[] res = new int[2];
			res[0] = a;
			res[1] = b;
			return res;
		} else {
			int[] res = new int[3];
			res[0] = a;
			res[1] = b;
			res[2] = d;
			return res;
		}
	}

    /**
     * An empty field marks an absent index and maps to -1; any other text goes to Integer.parseInt
     * and may throw NumberFormatException.
     */
    protected static int parseInt(String val) {
        if (val.length() == 0)
            return -1;
        return Integer.parseInt(val);
    }
    
    /**
     * Returns one, two or three entries by slash count: "7" gives [7], "7/3" gives [7,3], and
     * "7//5" gives [7,-1,5] because the empty middle passes through parseInt.
     */
    protected static int[] parseIntTriple(String face) {
        int ix = face.indexOf("/");
        if (ix == -1)
            return new int[] {Integer.parseInt(face)};
        int ix2 = face.indexOf("/", ix + 1);
        if (ix2 == -1)
            return new int[] {Integer.parseInt(face.substring(0, ix)), Integer.parseInt(face.substring(ix + 1))};

        return new int[] {
            parseInt(face.substring(0, ix)),
            parseInt(face.substring(ix + 1, ix2)),
            parseInt(face.substring(ix2 + 1)),
        };
    }
	/**
	 * Drops the leading "f " and reads each corner token; with slashes returned as tokens, the
	 * count of slashes seen picks the slot, so "3//5" stores vertex 3 and normal 5 and leaves the
	 * texture slot untouched.
	 */
	private void processFaceString(String line) {
		boolean hasNor = false;
		boolean hasUV = false;
		String data = line.substring(2);
		StringTokenizer st = new StringTokenizer(data);
        int index = 0;
		while (st.hasMoreTokens()) {
            String num = st.nextToken();
            if (num.contains("/")){
                StringTokenizer st2 = new StringTokenizer(num,"/",true);
                int type = 0;
                while (st2.hasMoreTokens()) {
                    String num2 = st2.nextToken();
                    if (num2.equals("/")){
                        type += 1;
                        continue;
                    }
                    
                    int number = Integer.parseInt(num2);
                    if (type==0) tempVertData[index] = number;
                    if (type==1) {tempUVData[index] = number; hasUV = true;}
                    if (type==2) {tempNorData[index] = number; hasNor = true;}
                    
                }
            } else {
            	int number = Integer.parseInt(num);
            	tempVertData[index] = number;
            	tempUVData[index] = -1; // -1 inseamna ca nu exista
            	tempNorData[index] = -1;
            }
            index += 1;
            
        }
        // Fan triangulation: n corners give n-2 triangles that share corner 0, so the quad 1 2 3 4
        // yields (1,2,3) and (1,3,4); fewer than three corners add nothing.
        for (int i=0; i < index-2; i++){
            Triangle tri = new Triangle();
            int a = 0; // ordinea incepe de la zero
            int b = 1+i;
            int c = 2+i;
            tri.vertIndexes[0] = tempVertData[a];
            tri.vertIndexes[1] = tempVertData[b];
            tri.vertIndexes[2] = tempVertData[c];
            // The flags are per face, so a face without texture or normal parts leaves those
            // Triangle indexes at 0 (unless calcflatnormals later sets the normals); glDraw's
            // lookups at -1 then throw and are caught.
            if (hasUV){
                tri.texIndexes[0] = tempUVData[a];
                tri.texIndexes[1] = tempUVData[b];
                tri.texIndexes[2] = tempUVData[c];
            }
            if (hasNor){
                tri.norIndexes[0] = tempNorData[a];
                tri.norIndexes[1] = tempNorData[b];
                tri.norIndexes[2] = tempNorData[c];
            }
            triangles.add(tri);
        }
	}
	
	/**
	 * Expects at least three numbers after the tag; extra values are ignored, and fewer throw
	 * NoSuchElementException.
	 */
	private void processVertexLine(String line) {
		StringTokenizer st = new StringTokenizer(line);
		line = st.nextToken(); // prima parte inutila v(indica vertex)
		line = st.nextToken(); // a doua parte este x
		float x = Float.parseFloat(line);
		line = st.nextToken(); // a treia parte este y
		float y = Float.parseFloat(line);
		line = st.nextToken(); // a patra parte este z
		float z = Float.parseFloat(line);
		Point3D point = new Point3D(x, y, z);
		verts.add(point);
	}
	
	private void processUVCoordsLine(String line) {
		StringTokenizer st = new StringTokenizer(line);
		line = st.nextToken(); // prima parte inutila vt(indica vt)
		line = st.nextToken(); // a doua parte este u
		float u = Float.parseFloat(line);
		line = st.nextToken(); // a treia parte este v
		float v = Float.parseFloat(line);
		// Stores v flipped, so a file value of 0.25 is kept as 0.75.
		Point2D point = new Point2D.Float(u, 1f-v);
		texcoords.add(point);
	}
	
	private void processNormalLine(String line) {
		hasnormals = true;
		StringTokenizer st = new StringTokenizer(line);
		line = st.nextToken(); // prima parte inutila vn(indica vn)
		line = st.nextToken(); // a doua parte este x
		float x = Float.parseFloat(line);
		line = st.nextToken(); // a treia parte este y
		float y = Float.parseFloat(line);
		line = st.nextToken(); // a patra parte este z
		float z = Float.parseFloat(line);
		Point3D point = new Point3D(x, y, z);
		normals.add(Utils.normalizeVector(point)); // scapam de trebuinta asta de calculare
		// a normalelor in caz de exista deja date. de aceea si flag-ul hasnormals
	}
	
	public void load(String filename) throws NumberFormatException, IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Rethrown so the constructor's catch reports the failure.
			throw e;
		}
		this.fileName = filename;
		
		String line = "";
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			// Lines of at most two characters, and comment lines, are skipped.
			if (line.length() > 2) {
				char c = line.charAt(0);
				if (c != '#') { // daca nu e comentariu
					// The trailing space keeps vt and vn lines out of the vertex parser.
					if (line.startsWith("v ")) {
						processVertexLine(line);
					}
					if (line.length() > 2 && line.startsWith("vt")) {
						processUVCoordsLine(line);
					}
					if (line.length() > 2 && line.startsWith("vn")) {
						processNormalLine(line);
					}
					// Any line starting with f is treated as a face.
					if (c == 'f') {
						processFaceString(line);
					}
				}
			}
		}
		reader.close();
		// Scaling runs after all lines so the factor covers every vertex, and before flat normals,
		// which are computed from the scaled positions; uniform scaling does not change their
		// direction.
		normalizeVertexes();
		
		if (!hasnormals) {
			calcflatnormals();
		}
	}
	
	@Override
	public void glDraw(GL2 gl, float poz) {
		// An amf model draws itself with poz; OBJ geometry ignores poz.
		if (animModel != null) {
			animModel.draw(gl, poz);
		} else
			if (!gl.glIsList(displayList)) {
				displayList = gl.glGenLists(1);
				gl.glNewList(displayList, GL2.GL_COMPILE);
				gl.glBegin(GL2.GL_TRIANGLES);
				for (Triangle tri : triangles) {
					for (int i = 0; i < 3; i++) {
						int a = tri.vertIndexes[i];
						int n = tri.norIndexes[i];
						int t = tri.texIndexes[i];
						try {
							// A missing texture coordinate is skipped silently. A missing normal
							// is reported and the corner keeps the previous normal.
							Point2D texc = texcoords.get(t - 1);
							gl.glTexCoord2d(texc.getX(), texc.getY());
						} catch (Exception e) {

						}
						try {
							Point3D nor = normals.get(n - 1);
							gl.glNormal3f(nor.getX(), nor.getY(), nor.getZ());
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A vertex index out of range drops that corner silently.
						try {
							Point3D ap = verts.get(a - 1);
							gl.glVertex3f(ap.getX(), ap.getY(), ap.getZ());
						} catch (Exception e) {
						}
					}
				}
				gl.glEnd();
				gl.glEndList();
			} else {
				gl.glCallList(displayList);
			}
	}

	@Override
	public void glDraw(GL2 gl) {
		// Draws with poz 0.
		glDraw(gl,0f);
	}
	
	/**
	 * Transient and created lazily inside the sampling loop, so a deserialized model gets a new
	 * generator on first use.
	 */
	transient Random random = null;
	
	/**
	 * Returns x, y, z of a random point on a random triangle, followed by that triangle's
	 * first-corner normal. The triangle is picked uniformly by index, not by area, and an empty
	 * triangle list makes nextInt throw IllegalArgumentException.
	 */
	public float[] getRandomPointOnSurface () {
		float rx = 0;
		float ry = 0;
		// Rejection sampling: pairs with rx+ry>1 are redrawn, so the pair stays uniform inside the
		// triangle and both weights are non-negative.
		do {
			if (random == null) {
				random = new Random();
			}
			rx = random.nextFloat();
			ry = random.nextFloat();			
		} while (!(rx+ry<=1));
		
		int i = random.nextInt(triangles.size());
		Triangle tri = triangles.get(i);
		
		int a = tri.vertIndexes[0];
		int b = tri.vertIndexes[1];				
		int c = tri.vertIndexes[2];
		
		Point3D pointa = verts.get(a-1);
		float xa = pointa.getX();
		float ya = pointa.getY();
		float za = pointa.getZ();
		
		Point3D pointb = verts.get(b-1);
		float xb = pointb.getX();
		float yb = pointb.getY();
		float zb = pointb.getZ();
		
		Point3D pointc = verts.get(c-1);
		float xc = pointc.getX();
		float yc = pointc.getY();
		float zc = pointc.getZ();
		
		float ux = xc-xa;
		float uy = yc-ya;
		float uz = zc-za;
		
		float vx = xb-xa;
		float vy = yb-ya;
		float vz = zb-za;
		
		float[] pt = new float[6];
		// Computes a + rx*(c-a) + ry*(b-a); with a=(0,0,0), b=(1,0,0), c=(0,1,0), rx=0.2 and
		// ry=0.3, the point is (0.3,0.2,0).
		pt[0] = xa + (rx*ux)+(ry*vx);
		pt[1] = ya + (rx*uy)+(ry*vy);
		pt[2] = za + (rx*uz)+(ry*vz);
		
		int n = tri.norIndexes[0];
		Point3D nor = normals.get(n-1);
		
		pt[3] = nor.getX();
		pt[4] = nor.getY();
		pt[5] = nor.getZ();
		return pt;
	}
}
