/*
 * Drives the Resources tab's ViewResources.addResource on the event thread with an OBJ file, an
 * AMF file, a text file named .png, a real PNG and a null path. After each add it checks the
 * shared Resources list and the tree, then selects the newest resource and inspects a screenshot
 * of the viewport. Counts are taken relative to the sizes found first, because the Resources
 * singleton keeps entries from earlier tests.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import model.Resource;
import model.Resources;

import obj3d.ObjModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import opengl.Renderer;

public class ResourcesTest {

	@TempDir
	Path dir;

	/**
	 * Selects whichever resource was added last, so each call previews the entry that the
	 * preceding addResource created.
	 */
	private static void selectLast() throws Exception {
		Editor.select(Resources.getInstance().getResources().get(Resources.getInstance().getResources().size() - 1));
	}

	@Test
	void addedModelAndTextureAreListedAndPreviewed() throws Exception {
		Editor.start();
		final ViewResources view = MainFrame.getInstance().getPanResources();
		Editor.edt(new Runnable() {
			public void run() {
				MainFrame.getInstance().tabbedpane.setSelectedIndex(0);
			}
		});
		final File obj = dir.resolve("tri.obj").toFile();
		// A single triangle. The resource is named after the file name without its extension, as
		// the "tri" check below expects.
		Files.writeString(obj.toPath(), "v -1 -1 0\nv 1 -1 0\nv 0 1 0\nf 1 2 3\n");
		final int before = Resources.getInstance().getResources().size();
		final int rows = view.tree.getRowCount();
		Editor.edt(new Runnable() {
			public void run() {
				view.addResource(obj.getPath());
			}
		});
		assertEquals(before + 1, Resources.getInstance().getResources().size());
		assertEquals("tri", Resources.getInstance().getResources().get(before).getName());
		assertEquals(rows + 1, view.tree.getRowCount());
		selectLast();
		assertTrue(Renderer.getInstance().getGLobjectToDraw() instanceof ObjModel);
		// More than 100 non-background pixels means the triangle reached the screen.
		assertTrue(Editor.nonBackground(Editor.screen()) > 100, "the model is drawn");

		final File amf = dir.resolve("tri.amf").toFile();
		// The model loaded from this file must carry an animated model, which is checked after
		// selecting it.
		Files.writeString(amf.toPath(), "F\nV -1 -1 0\nV 1 -1 0\nV 0 1 0\nF\nV -1 -1 0\nV 1 -1 0\nV 0 0.5 0\nf 0 1 2\n");
		Editor.edt(new Runnable() {
			public void run() {
				view.addResource(amf.getPath());
			}
		});
		selectLast();
		assertNotNull(((ObjModel) Renderer.getInstance().getGLobjectToDraw()).getAnimModel());
		assertTrue(Editor.nonBackground(Editor.screen()) > 100, "the animated model is drawn");

		File png = dir.resolve("red.png").toFile();
		BufferedImage red = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				red.setRGB(x, y, Color.red.getRGB());
		ImageIO.write(red, "png", png);
		final String path = png.getPath();
		final File fake = dir.resolve("fake.png").toFile();
		// Of the three adds below, only the real PNG should create a resource: the text file and
		// the null path add nothing. The count is therefore before + 3 (OBJ, AMF, PNG).
		Files.writeString(fake.toPath(), "not an image");
		Editor.edt(new Runnable() {
			public void run() {
				view.addResource(fake.getPath());
				view.addResource(path);
				view.addResource(null);
			}
		});
		assertEquals(before + 3, Resources.getInstance().getResources().size(), "a file that is not an image and cancel add nothing");
		selectLast();
		BufferedImage shot = Editor.screen();
		int redPixels = 0;
		for (int y = 0; y < shot.getHeight(); y++)
			for (int x = 0; x < shot.getWidth(); x++) {
				Color c = new Color(shot.getRGB(x, y));
				// A pixel counts as red when red is above 200 and green is below 60, which leaves
				// room for filtering and shading of the 16x16 texture.
				if (c.getRed() > 200 && c.getGreen() < 60)
					redPixels++;
			}
		assertTrue(redPixels > 100, "the texture is drawn");
	}
}
