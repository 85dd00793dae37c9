/*
 * Renders a red moving cube on the timeline at time 50 and compares screenshots taken with and
 * without each effect. Every effect is added at level 2 over 0..150 and removed in a finally
 * block, so a later render goes without it. The pixel-counting helpers measure brightness,
 * redness, edges, differences and repeated rows. The scene is built once and kept static, while
 * each test resets the tab and current time.
 */
package gui.time;

import static org.junit.jupiter.api.Assertions.*;

import gui.Editor;
import gui.MainFrame;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import scene.EntityModel;
import scene.Scene;

import timeline.TimeEntity;
import timeline.TimeLine;

import variables.MyLine;
import variables.Variable;

public class EffectsTest {

	/**
	 * Static, so the cube scene is built and added to the shared timeline only once across the
	 * test methods.
	 */
	static Scene scene;

	@BeforeEach
	void redCubeOnTheTimeline() throws Exception {
		Editor.start();
		if (scene == null) {
			scene = TimelineTest.movingCubeScene();
			EntityModel m = (EntityModel) scene.entities.get(0);
			set(m.colG, 0);
			set(m.colB, 0);
		}
		Editor.tab(3);
		Editor.edt(new Runnable() {
			public void run() {
				MainFrame.getInstance().panTimeLine.setCurrentTime(50);
			}
		});
	}

	/** Makes the curve read value v (the effects send the curve's value negated). */
	static void set(MyLine line, float v) {
		line.points.clear();
		line.points.add(new java.awt.geom.Point2D.Double(250, 250 - v * 250 / line.scale));
	}

	/**
	 * Finds an attribute curve by name; a missing name fails with that name.
	 */
	static MyLine line(TimeEntity te, String name) {
		for (Variable v : te.getAttributes())
			if (v instanceof MyLine && v.getName().equals(name))
				return (MyLine) v;
		throw new AssertionError(name);
	}

	/** Renders the timeline with the effect of the given kind over the scene entry. */
	static BufferedImage withEffect(TimeEntity te) throws Exception {
		// The span 0..150 covers the current time 50, and level 2 places the effect on the
		// timeline over the scene entry.
		te.setStartTime(0);
		te.setEndTime(150);
		te.setLevel(2);
		TimeLine.getInstance().getEntities().add(te);
		try {
			return Editor.screen();
		} finally {
			TimeLine.getInstance().getEntities().remove(te);
		}
	}

	/**
	 * Creates an effect from its index in ViewTimeline.KINDS; an unknown kind fails with that
	 * kind.
	 */
	static TimeEntity effect(String kind) {
		for (int i = 0; i < ViewTimeline.KINDS.length; i++)
			if (ViewTimeline.KINDS[i].equals(kind))
				return ViewTimeline.create(i);
		throw new AssertionError(kind);
	}

	static double meanBrightness(BufferedImage img) {
		double sum = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				Color c = new Color(img.getRGB(x, y));
				sum += c.getRed() + c.getGreen() + c.getBlue();
			}
		// The mean of all channel values on the 0..255 scale.
		return sum / (3.0 * img.getWidth() * img.getHeight());
	}

	static int reddish(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				Color c = new Color(img.getRGB(x, y));
				// A pixel is reddish when red exceeds green by more than 10.
				if (c.getRed() > c.getGreen() + 10)
					n++;
			}
		return n;
	}

	/**
	 * Counts horizontally adjacent pixel pairs of different colour.
	 */
	static int edges(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 1; x < img.getWidth(); x++)
				if (img.getRGB(x, y) != img.getRGB(x - 1, y))
					n++;
		return n;
	}

	static int differing(BufferedImage a, BufferedImage b) {
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					n++;
		return n;
	}

	/**
	 * Counts rows identical to the row above; pixelize blocks repeat rows, so the count rises.
	 */
	static int rowsLikeThePrevious(BufferedImage img) {
		int n = 0;
		for (int y = 1; y < img.getHeight(); y++) {
			boolean same = true;
			for (int x = 0; x < img.getWidth() && same; x++)
				same = img.getRGB(x, y) == img.getRGB(x, y - 1);
			if (same)
				n++;
		}
		return n;
	}

	@Test
	void colourEffectsFollowTheirRules() throws Exception {
		BufferedImage base = Editor.screen();
		assertTrue(reddish(base) > 1000, "the red cube shows");

		TimeEntity hsv = effect("HSV");
		// Each effect's defaults must leave every pixel unchanged.
		assertEquals(0, differing(base, withEffect(hsv)), "HSV defaults leave the picture");
		set(line(hsv, "Saturation"), 0);
		assertEquals(0, reddish(withEffect(hsv)), "saturation 0 gives grey");

		TimeEntity bc = effect("BrightnessContrast");
		assertEquals(0, differing(base, withEffect(bc)), "brightness/contrast defaults leave the picture");
		set(line(bc, "Brightness"), 0.3f);
		assertTrue(meanBrightness(withEffect(bc)) > meanBrightness(base) + 50, "brightness up lightens");

		BufferedImage pix = withEffect(effect("Pixelize"));
		assertTrue(rowsLikeThePrevious(pix) > rowsLikeThePrevious(base) + 100, "pixelize shows blocks");
	}

	@Test
	void depthAndBlurEffectsChangeThePicture() throws Exception {
		BufferedImage base = Editor.screen();
		BufferedImage fog = withEffect(effect("Fog"));
		// Samples 20 pixels from the right edge at mid height. Fog there must be light grey, with
		// red equal to blue and above 180.
		Color far = new Color(fog.getRGB(fog.getWidth() - 20, fog.getHeight() / 2));
		assertTrue(far.getRed() > 180 && far.getRed() == far.getBlue(), "fog greys the far background: " + far);
		assertTrue(reddish(fog) > 1000, "the near cube stays clear");

		for (String kind : new String[] { "BokehDOF", "DOF2", "RadialBlur", "ChrAbb", "ShaderBlur", "SurfaceBlur" })
			assertTrue(differing(base, withEffect(effect(kind))) > 1000, kind + " changes the picture");
		// These three must change fewer than 100 pixels with their defaults.
		for (String kind : new String[] { "Reflect", "Copy2Texture", "ClearScreen" })
			assertTrue(differing(base, withEffect(effect(kind))) < 100, kind + " keeps the picture by default");
	}
}
