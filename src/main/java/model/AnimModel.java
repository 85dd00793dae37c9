/*
 * Loads a vertex-animated triangle mesh from a line-based text file, keeping one set of vertex
 * positions per frame, and draws or samples it at a time blended between two frames. load runs
 * countThings to size everything, allocate to create arrays and a shuffled vertex order, a second
 * pass to fill them, and calcNormals for per-frame face and vertex normals. draw and the three
 * samplers need a completed load. The static rnd is shared by allocate and the samplers.
 */
package model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;
import java.util.StringTokenizer;

import javax.media.opengl.GL2;

public class AnimModel implements Serializable {

	private int frames = 0;
	private int verts = 0;
	private int uvs = 0;
	private int normals = 0;
	private int faces = 0;
	private float vert_x[][];
	private float vert_y[][];
	private float vert_z[][];
	private int random_verts[];
	private float f_nor_x[][];
	private float f_nor_y[][];
	private float f_nor_z[][];
	private float v_nor_x[][];
	private float v_nor_y[][];
	private float v_nor_z[][];
	private int face[][];
	private float uv[][];

	String filename = "";

	private static float[] CrossProduct(float a[], float b[]) {
		float c[] = new float[3];
		c[0] = a[1] * b[2] - a[2] * b[1];
		c[1] = a[2] * b[0] - a[0] * b[2];
		c[2] = a[0] * b[1] - a[1] * b[0];
		return c;
	}

	/**
	 * Returns the unit normal of the triangle as (p2 - p0) x (p1 - p0), negated. For p0=(0,0,0),
	 * p1=(1,0,0), p2=(0,1,0) it gives (0,0,1); a zero-area triangle divides by zero length and
	 * yields NaN.
	 */
	private static float[] getNormal(float x0, float y0, float z0, float x1,
			float y1, float z1, float x2, float y2, float z2) {
		float v[] = new float[3];
		float v2[] = new float[3];
		float v0[] = new float[] { x0, y0, z0 };
		float v1[] = new float[] { x1, y1, z1 };
		float v3[] = new float[] { x2, y2, z2 };
		v[0] = v3[0] - v0[0];
		v[1] = v3[1] - v0[1];
		v[2] = v3[2] - v0[2];
		v2[0] = v1[0] - v0[0];
		v2[1] = v1[1] - v0[1];
		v2[2] = v1[2] - v0[2];
		float result[] = CrossProduct(v, v2);
		float len = (float) Math.sqrt(result[0] * result[0] + result[1]
				* result[1] + result[2] * result[2]);
		for (int i = 0; i < 3; i++) {
			result[i] /= len;
			result[i] = -result[i];
		}
		return result;
	}

	private static Random rnd = new Random();

	/**
	 * index modulo verts picks a slot in the shuffled random_verts table, so a given index always
	 * names the same vertex, which is then blended for time p.
	 */
	public float[] getPseudoRandomPoint(float p, int index) {
		if (p < 0)
			p = 0;
		if (p > frames)
			p = frames;
		// Maps p to a fractional frame wrapped by frames: with frames=4 and p=0.6, poz = 3.4,
		// frame1 = 3, frame2 = 4 wraps to 0, giving 60% of frame 3 plus 40% of frame 0.
		float poz = p * frames + 1;
		poz = poz % (frames);
		int frame1 = (int) Math.floor(poz);
		int frame2 = (int) Math.ceil(poz);
		float percent1 = 1 - (poz - frame1);
		float percent2 = poz - frame1;
		frame1 %= frames;
		frame2 %= frames;

		int slot = index;
		slot %= verts;
		int vertex = random_verts[slot];
		float x = percent1 * vert_x[frame1][vertex] + percent2
				* vert_x[frame2][vertex];
		float y = percent1 * vert_y[frame1][vertex] + percent2
				* vert_y[frame2][vertex];
		float z = percent1 * vert_z[frame1][vertex] + percent2
				* vert_z[frame2][vertex];

		float[] ret = { x, y, z };

		return ret;

	}

	/**
	 * Picks a random face and one of its first three corners, so the result is an existing vertex;
	 * vertices shared by many faces come up more often.
	 */
	public float[] getRandomPoint(float p) {
		if (p < 0)
			p = 0;
		if (p > frames)
			p = frames;
		float poz = p * frames + 1;
		poz = poz % (frames);
		int frame1 = (int) Math.floor(poz);
		int frame2 = (int) Math.ceil(poz);
		float percent1 = 1 - (poz - frame1);
		float percent2 = poz - frame1;

		frame1 %= frames;
		frame2 %= frames;

		int j = rnd.nextInt(3);
		int i = rnd.nextInt(faces);
		int a = face[i][j];
		float x = percent1 * vert_x[frame1][a] + percent2 * vert_x[frame2][a];
		float y = percent1 * vert_y[frame1][a] + percent2 * vert_y[frame2][a];
		float z = percent1 * vert_z[frame1][a] + percent2 * vert_z[frame2][a];
		float[] ret = { x, y, z };

		return ret;
	}

	public void draw(GL2 gl, float p) {
		if (p < 0)
			p = 0;
		if (p > frames)
			p = frames;

		// Fixed to true, so per-vertex normals are sent and the face-normal branch does not run.
		boolean smoothShading = true;

		float poz = p * frames + 1;
		poz = poz % (frames);

		gl.glBegin(GL2.GL_TRIANGLES);

		int frame1 = (int) Math.floor(poz);
		int frame2 = (int) Math.ceil(poz);

		float percent1 = frame2 - poz;
		float percent2 = poz - frame1;

		frame1 %= frames;
		frame2 %= frames;

		boolean hasUV = true;

		// For a whole poz such as 3.0, floor and ceil agree and frame2 - poz is 0, so without this
		// both weights would be 0.
		if (frame1 == frame2) {
			percent1 = 1;
			percent2 = 0;
		}

		for (int i = 0; i < faces; i++) {

			// Texture coordinates need six values per face (u,v for each corner); the first face
			// without them turns texturing off for itself and all later faces.
			if (hasUV) {
				if (uv[i] != null) {
					if (uv[i].length < 6) {
						hasUV = false;
					}
				} else {
					hasUV = false;
				}
			}

			if (!smoothShading) {
				float nx = percent1 * f_nor_x[frame1][i] + percent2
						* f_nor_x[frame2][i];
				float ny = percent1 * f_nor_y[frame1][i] + percent2
						* f_nor_y[frame2][i];
				float nz = percent1 * f_nor_z[frame1][i] + percent2
						* f_nor_z[frame2][i];
				gl.glNormal3f(nx, ny, nz);
			}
			for (int j = 0; j < 3; j++) {
				// Face entries index the vertex arrays directly, so they must be zero-based and
				// below verts.
				int a = face[i][j];
				float x = percent1 * vert_x[frame1][a] + percent2
						* vert_x[frame2][a];
				float y = percent1 * vert_y[frame1][a] + percent2
						* vert_y[frame2][a];
				float z = percent1 * vert_z[frame1][a] + percent2
						* vert_z[frame2][a];

				if (smoothShading) {
					float nx = percent1 * v_nor_x[frame1][a] + percent2
							* v_nor_x[frame2][a];
					float ny = percent1 * v_nor_y[frame1][a] + percent2
							* v_nor_y[frame2][a];
					float nz = percent1 * v_nor_z[frame1][a] + percent2
							* v_nor_z[frame2][a];
					gl.glNormal3f(nx, ny, nz);
				}

				if (hasUV) {

					float xt = uv[i][j * 2];
					float yt = uv[i][j * 2 + 1];

					gl.glTexCoord2f(xt, yt);
				}
				gl.glVertex3f(x, y, z);
			}
		}
		gl.glEnd();
	}

	/**
	 * Lines are matched by their first character: F starts a new frame and resets the vertex
	 * counter, V stores a position (zeros unless exactly three numbers follow), u stores a face's
	 * UV list, f a face's vertex indices. An F line must precede the first V line, since cur_frame
	 * starts at -1.
	 */
	public void load(String fname) {

		filename = fname;

		countThings(filename);
		allocate();

		int cur_face = 0;
		int cur_faceUV = 0;
		int uv_count = 0;

		int cur_frame = -1;
		int cur_vert = 0;

		String line;

		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(new File(filename)));
			try {
				while ((line = br.readLine()) != null) {

					if (line != null) {
						String lineTrim = line.trim();
						if (lineTrim != null) {
							if (lineTrim.startsWith("F")) {
								cur_frame++;
								cur_vert = 0;
							}
							if (lineTrim.startsWith("V")) {
								if (lineTrim.length() > 2) {

									String str = lineTrim.substring(2);
									StringTokenizer st = new StringTokenizer(
											str);
									if (st.countTokens() == 3) {
										vert_x[cur_frame][cur_vert] = Float
												.parseFloat(st.nextToken());
										vert_y[cur_frame][cur_vert] = Float
												.parseFloat(st.nextToken());
										vert_z[cur_frame][cur_vert] = Float
												.parseFloat(st.nextToken());
									} else {
										vert_x[cur_frame][cur_vert] = 0;
										vert_y[cur_frame][cur_vert] = 0;
										vert_z[cur_frame][cur_vert] = 0;
									}
									cur_vert++;
								}
							}
							if (lineTrim
									.startsWith("u")) {
								String str = lineTrim.substring(2);
								StringTokenizer st = new StringTokenizer(str);
								int f_num = st.countTokens();
								uv[cur_faceUV] = new float[f_num];
								for (int i = 0; i < f_num; i++) {
									uv[cur_faceUV][i] = Float.parseFloat(st
											.nextToken());
								}
								cur_faceUV++;
							}

							if (lineTrim.startsWith("f")) {
								String str = lineTrim.substring(2);
								StringTokenizer st = new StringTokenizer(str);
								int f_num = st.countTokens();
								face[cur_face] = new int[f_num];
								for (int i = 0; i < f_num; i++) {
									face[cur_face][i] = Integer.parseInt(st
											.nextToken());
								}
								cur_face++;
							}

						}
					}

				}
				br.close();
				calcNormals(this);

			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Face normals use the first three indices of each face, once per frame.
	 */
	private static void calcNormals(AnimModel mdl) {

		mdl.f_nor_x = new float[mdl.frames][mdl.faces];
		mdl.f_nor_y = new float[mdl.frames][mdl.faces];
		mdl.f_nor_z = new float[mdl.frames][mdl.faces];

		mdl.v_nor_x = new float[mdl.frames][mdl.verts];
		mdl.v_nor_y = new float[mdl.frames][mdl.verts];
		mdl.v_nor_z = new float[mdl.frames][mdl.verts];

		for (int i = 0; i < mdl.frames; i++) {

			for (int j = 0; j < mdl.faces; j++) {

				int a = mdl.face[j][0];
				int b = mdl.face[j][1];
				int c = mdl.face[j][2];

				float x0 = mdl.vert_x[i][a];
				float y0 = mdl.vert_y[i][a];
				float z0 = mdl.vert_z[i][a];

				float x1 = mdl.vert_x[i][b];
				float y1 = mdl.vert_y[i][b];
				float z1 = mdl.vert_z[i][b];

				float x2 = mdl.vert_x[i][c];
				float y2 = mdl.vert_y[i][c];
				float z2 = mdl.vert_z[i][c];

				float normal[] = getNormal(x0, y0, z0, x1, y1, z1, x2, y2, z2);

				mdl.f_nor_x[i][j] = normal[0];
				mdl.f_nor_y[i][j] = normal[1];
				mdl.f_nor_z[i][j] = normal[2];
			}
		}

		// vertex normals are the average of the normals of all faces using the vertex
		for (int i = 0; i < mdl.verts; i++) {

			int count = 0;
			// The faces using vertex i are gathered once and reused for every frame; a face
			// listing i twice is counted twice.
			ArrayList<Integer> list = new ArrayList<>();

			for (int x = 0; x < mdl.faces; x++) {
				for (int y = 0; y < mdl.face[x].length; y++) {
					if (mdl.face[x][y] == i) {
						list.add(x);
					}
				}
			}

			for (int fr = 0; fr < mdl.frames; fr++) {

				float norX = 0f;
				float norY = 0f;
				float norZ = 0f;

				for (int u = 0; u < list.size(); u++) {
					int aa = list.get(u);
					norX += mdl.f_nor_x[fr][aa];
					norY += mdl.f_nor_y[fr][aa];
					norZ += mdl.f_nor_z[fr][aa];
				}

				// The average is not renormalised, so its length can be below 1; a vertex no face
				// uses divides by zero and gets NaN.
				norX /= list.size();
				norY /= list.size();
				norZ /= list.size();

				mdl.v_nor_x[fr][i] = norX;
				mdl.v_nor_y[fr][i] = norY;
				mdl.v_nor_z[fr][i] = norZ;

			}

		}
	}

	private void allocate() {

		// Starts as the identity and gets verts/2 random swaps, skipping equal draws;
		// nextInt(verts - 1) never picks the last slot and requires verts of at least 2.
		random_verts = new int[verts];
		for (int i = 0; i < verts; i++) {
			random_verts[i] = i;
		}

		for (int i = 0; i < verts / 2; i++) {
			int a = rnd.nextInt(verts - 1);
			int b = rnd.nextInt(verts - 1);
			if (a == b)
				continue;
			int aa = random_verts[a];
			int bb = random_verts[b];
			random_verts[a] = bb;
			random_verts[b] = aa;
		}

		vert_x = new float[frames][verts];
		vert_y = new float[frames][verts];
		vert_z = new float[frames][verts];
		face = new int[faces][];
		uv = new float[faces][];

	}

	/**
	 * F and f lines are counted across the whole file, V and N lines only while exactly one F line
	 * has been seen, so every frame is taken to have as many vertices as the first.
	 */
	private void countThings(String filename) {

		frames = 0;
		verts = uvs = normals = faces = 0;

		String line;
		BufferedReader br;
		try {
			br = new BufferedReader(new FileReader(new File(filename)));
			try {
				while ((line = br.readLine()) != null) {
					if (line != null) {
						String lineTrim = line.trim();
						if (lineTrim != null) {

							if (lineTrim.startsWith("U")) {
								uvs++;
							}
							if (lineTrim.startsWith("F")) {
								frames++;
							}
							if (lineTrim.startsWith("f")) {
								faces++;
							}
							if (frames == 1) {
								if (lineTrim
										.startsWith("N")) {
									normals++;
								}
								if (lineTrim.startsWith("V")) {
									verts++;
								}
							}

						}
					}

				}
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	transient Random pseudoRandom1 = new Random();

	/**
	 * Returns six floats: a point on a face chosen through seed and blended for time p, then the
	 * blended normal of that face's first corner.
	 */
	public float[] getRandomPointOnSurface(float p, int seed) {
		if (p < 0)
			p = 0;
		if (p > frames)
			p = frames;
		float poz = p * frames + 1;
		poz = poz % (frames);
		int frame1 = (int) Math.floor(poz);
		int frame2 = (int) Math.ceil(poz);
		float percent1 = 1 - (poz - frame1);
		float percent2 = poz - frame1;

		frame1 %= frames;
		frame2 %= frames;

		float rx = 0;
		float ry = 0;
		// pick barycentric offsets that stay inside the triangle
		rnd.setSeed(seed);
		// Retrying until rx + ry <= 1 keeps the point in the triangle; seeding rnd first makes a
		// seed repeat its face and offsets, and also resets the sequence getRandomPoint draws
		// from.
		do {
			rx = rnd.nextFloat();
			ry = rnd.nextFloat();
		} while (rx + ry > 1);

		int i = rnd.nextInt(faces);
		int a = face[i][0];
		int b = face[i][1];
		int c = face[i][2];
		float xa = vert_x[frame1][a] * percent1 + vert_x[frame2][a] * percent2;
		float ya = vert_y[frame1][a] * percent1 + vert_y[frame2][a] * percent2;
		float za = vert_z[frame1][a] * percent1 + vert_z[frame2][a] * percent2;
		float xb = vert_x[frame1][b] * percent1 + vert_x[frame2][b] * percent2;
		float yb = vert_y[frame1][b] * percent1 + vert_y[frame2][b] * percent2;
		float zb = vert_z[frame1][b] * percent1 + vert_z[frame2][b] * percent2;
		float xc = vert_x[frame1][c] * percent1 + vert_x[frame2][c] * percent2;
		float yc = vert_y[frame1][c] * percent1 + vert_y[frame2][c] * percent2;
		float zc = vert_z[frame1][c] * percent1 + vert_z[frame2][c] * percent2;
		float ux = xc - xa;
		float uy = yc - ya;
		float uz = zc - za;
		float vx = xb - xa;
		float vy = yb - ya;
		float vz = zb - za;

		float pt[] = new float[6];

		// The point is a + rx*(c - a) + ry*(b - a); rx=0.25 and ry=0.5 move a quarter of the way
		// toward c and half toward b.
		pt[0] = xa + rx * ux + ry * vx;
		pt[1] = ya + rx * uy + ry * vy;
		pt[2] = za + rx * uz + ry * vz;
		pt[3] = percent1 * v_nor_x[frame1][a] + percent2 * v_nor_x[frame2][a];
		pt[4] = percent1 * v_nor_y[frame1][a] + percent2 * v_nor_y[frame2][a];
		pt[5] = percent1 * v_nor_z[frame1][a] + percent2 * v_nor_z[frame2][a];

		return pt;
	}

}
