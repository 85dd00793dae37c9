/*
 * Writes a one-face model with two frames in AMF text to a temporary file, loads it and checks the
 * points sampled from it: whole-frame samples land on a corner of the triangle, and a surface
 * sample carries a normal of unit length.
 */
package model;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AnimModelTest {

	@TempDir
	Path dir;

	/**
	 * Length of the three-component vector starting at index from.
	 */
	private static float length(float[] v, int from) {
		return (float) Math.sqrt(v[from] * v[from] + v[from + 1] * v[from + 1] + v[from + 2] * v[from + 2]);
	}

	@Test
	void pointsOnAOneFaceModelAtAWholeFrameLieOnItsCorners() throws Exception {
		Path amf = dir.resolve("tri.amf");
		// Each F line opens a frame of three V vertices; the single f line names the face by
		// vertex indices 0, 1 and 2.
		Files.writeString(amf, "F\nV -1 -1 0\nV 1 -1 0\nV 0 1 0\nF\nV -1 -1 0\nV 1 -1 0\nV 0 0.5 0\nf 0 1 2\n");
		AnimModel m = new AnimModel();
		m.load(amf.toString());
		// p = 0 falls on frame 1 exactly
		assertTrue(length(m.getPseudoRandomPoint(0, 0), 0) > 0.4f, "a corner, not the origin");
		assertTrue(length(m.getRandomPoint(0), 0) > 0.4f, "a corner, not the origin");
		float[] onSurface = m.getRandomPointOnSurface(0, 7);
		// The sample keeps its position in indices 0 to 2 and its normal from index 3.
		assertEquals(1, length(onSurface, 3), 1e-4, "the face's normal");
	}
}
