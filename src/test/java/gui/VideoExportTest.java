/*
 * Sets up a moving-cube timeline, drives the export window to write AVI files for timeline 0..30
 * at 10 fps, and parses the files' chunks back. JPG frames are decoded and compared first with
 * last to show that the scene is drawn and moves. RAW exports at 8 and 4 bits and an RLE export
 * must each hold 30 frames.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.randelshofer.media.avi.AVIOutputStream.VideoFormat;

import util.VideoExport;

public class VideoExportTest {

	@TempDir
	Path dir;

	/** The data of the chunks with the id in an AVI file's movi list. */
	static List<byte[]> chunks(File avi, String id) throws Exception {
		byte[] b = Files.readAllBytes(avi.toPath());
		String s = new String(b, "ISO-8859-1");
		List<byte[]> chunks = new ArrayList<byte[]>();
		for (int i = s.indexOf("movi") + 4; i < s.lastIndexOf("idx1");) {
			int size = (b[i + 4] & 255) | (b[i + 5] & 255) << 8 | (b[i + 6] & 255) << 16 | (b[i + 7] & 255) << 24;
			if (s.startsWith(id, i))
				chunks.add(Arrays.copyOfRange(b, i + 8, i + 8 + size));
			i += 8 + size + (size & 1);
		}
		return chunks;
	}

	/** Exports 0..30 of the timeline at 10 fps from the export window. */
	private File export(final VideoFormat format, final int depth) throws Exception {
		// The file name includes format and depth, so each export in a test writes its own file.
		final File out = dir.resolve(format + "" + depth + ".avi").toFile();
		Editor.edt(new Runnable() {
			public void run() {
				VideoExportGUI gui = VideoExportGUI.getInstance();
				gui.cmbRegion.setSelectedItem(VideoExport.RegionType.FREE);
				gui.spnStart.setValue(0.0);
				gui.spnEnd.setValue(30.0);
				gui.spnFps.setValue(10);
				gui.cmbFormat.setSelectedItem(format);
				gui.cmbDepth.setSelectedItem(depth);
				gui.txtFile.setText(out.getPath());
				gui.export();
			}
		});
		return out;
	}

	@Test
	void exportWritesTheRenderedTimelineIntoAnAviInEachFormat() throws Exception {
		Editor.start();
		gui.time.TimelineTest.movingCubeScene();
		Editor.tab(3);
		Editor.frames(3);
		List<BufferedImage> frames = new ArrayList<BufferedImage>();
		// JPG frames are stored as 00dc chunks, each a complete JPEG that ImageIO decodes.
		for (byte[] jpeg : chunks(export(VideoFormat.JPG, 24), "00dc"))
			frames.add(ImageIO.read(new ByteArrayInputStream(jpeg)));
		assertEquals(30, frames.size(), "3 s at 10 fps");
		BufferedImage first = frames.get(0), last = frames.get(29);
		assertTrue(Editor.nonBackground(first) > 1000, "the frame shows the scene");
		int differ = 0;
		for (int y = 0; y < first.getHeight(); y++)
			for (int x = 0; x < first.getWidth(); x++)
				if (Math.abs((first.getRGB(x, y) & 255) - (last.getRGB(x, y) & 255)) > 8)
					differ++;
		assertTrue(differ > 500, "the scene moves between the frames");

		for (int depth : new int[] { 8, 4 }) {
			// RAW frames are 00db chunks. A frame of a single repeated byte would mean an empty
			// picture, so bytes that differ from the frame's first byte are counted.
			List<byte[]> raw = chunks(export(VideoFormat.RAW, depth), "00db");
			assertEquals(30, raw.size(), "RAW at " + depth + " bits");
			int notFirst = 0;
			for (byte pixels : raw.get(29))
				if (pixels != raw.get(29)[0])
					notFirst++;
			assertTrue(notFirst > 500, "the " + depth + " bit frame shows the scene");
		}
		assertEquals(30, chunks(export(VideoFormat.RLE, 8), "00dc").size(), "RLE");
	}
}
