package gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.VideoExport;

public class VideoExportTest {

	@TempDir
	Path dir;

	/** The JPEG frames of an AVI file: its "00dc" chunks. */
	static List<BufferedImage> frames(File avi) throws Exception {
		byte[] b = Files.readAllBytes(avi.toPath());
		List<BufferedImage> frames = new ArrayList<BufferedImage>();
		for (int i = 0; i + 10 < b.length; i++)
			if (b[i] == '0' && b[i + 1] == '0' && b[i + 2] == 'd' && b[i + 3] == 'c' && (b[i + 8] & 255) == 0xFF
					&& (b[i + 9] & 255) == 0xD8) {
				int size = (b[i + 4] & 255) | (b[i + 5] & 255) << 8 | (b[i + 6] & 255) << 16 | (b[i + 7] & 255) << 24;
				frames.add(ImageIO.read(new ByteArrayInputStream(b, i + 8, size)));
				i += 8 + size - 1;
			}
		return frames;
	}

	@Test
	void exportWritesTheRenderedTimelineIntoAnAvi() throws Exception {
		Editor.start();
		gui.time.TimelineTest.movingCubeScene();
		Editor.tab(3);
		Editor.frames(3);
		final File out = dir.resolve("out.avi").toFile();
		Editor.edt(new Runnable() {
			public void run() {
				VideoExportGUI gui = VideoExportGUI.getInstance();
				gui.cmbRegion.setSelectedItem(VideoExport.RegionType.FREE);
				gui.spnStart.setValue(0.0);
				gui.spnEnd.setValue(30.0);
				gui.spnFps.setValue(10);
				gui.txtFile.setText(out.getPath());
				gui.export();
			}
		});
		List<BufferedImage> frames = frames(out);
		assertEquals(30, frames.size(), "3 s at 10 fps");
		BufferedImage first = frames.get(0), last = frames.get(29);
		assertTrue(Editor.nonBackground(first) > 1000, "the frame shows the scene");
		int differ = 0;
		for (int y = 0; y < first.getHeight(); y++)
			for (int x = 0; x < first.getWidth(); x++)
				if (Math.abs((first.getRGB(x, y) & 255) - (last.getRGB(x, y) & 255)) > 8)
					differ++;
		assertTrue(differ > 500, "the scene moves between the frames");
	}
}
