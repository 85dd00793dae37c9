/*
 * Finds the main window's toolbar and presses its buttons on the event thread, checking the App
 * viewport flags and the tooltips they set. A locked viewport must keep drawing the selected scene
 * pixel for pixel while a resource is selected, and switch to that resource after unlocking. A
 * press and drag on the drawable must turn the preview camera and move the scene time, and a wheel
 * turn must change the camera distance.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JButton;
import javax.swing.JToolBar;

import model.Resource;
import model.Resources;

import org.junit.jupiter.api.Test;

import opengl.Renderer;

public class ViewportTest {

	/**
	 * Index 1 of the toolbar is skipped. The buttons come back in the order lock, axis,
	 * trajectory, bounding box, names, tiling. Without a toolbar the test fails.
	 */
	private static JButton[] toolbarButtons() {
		for (Component c : App.frame.getContentPane().getComponents())
			if (c instanceof JToolBar) {
				Component[] items = ((JToolBar) c).getComponents();
				// lock, FPS label, axis, trajectory, bounding box, names, texture tiling
				return new JButton[] { (JButton) items[0], (JButton) items[2], (JButton) items[3], (JButton) items[4],
						(JButton) items[5], (JButton) items[6] };
			}
		throw new AssertionError("no toolbar");
	}

	@Test
	void toolbarButtonsToggleFlagsIconsAndTooltips() throws Exception {
		Editor.start();
		final JButton[] b = toolbarButtons();
		Editor.edt(new Runnable() {
			public void run() {
				// Clicks and checks run in one event-thread block, so each button's listener has
				// finished before its flag is read.
				boolean axis = App.viewportAxisOn;
				b[1].doClick();
				assertEquals(!axis, App.viewportAxisOn);
				assertEquals(App.viewportAxisOn ? "Axis: On" : "Axis: Off", b[1].getToolTipText());

				int[] cycle = new int[3];
				for (int i = 0; i < 3; i++) {
					b[2].doClick();
					cycle[i] = App.viewportTrajectoryType;
				}
				// Three clicks that cycle through 0, 1 and 2 always sum to 3, whatever value the
				// cycle starts from.
				assertEquals(3, cycle[0] + cycle[1] + cycle[2], "trajectory cycles through 0, 1 and 2");
				assertTrue(b[2].getToolTipText().startsWith("Trajectory: "));

				boolean box = App.viewportBoundingBoxOn;
				b[3].doClick();
				// The tooltip names the new state, the opposite of the flag read before the click.
				assertEquals(box ? "Bounding Box: Off" : "Bounding Box: On", b[3].getToolTipText());
				boolean names = App.viewportNamesOn;
				b[4].doClick();
				assertEquals(!names, App.viewportNamesOn);
				boolean tile = App.viewportPreviewTileTexture;
				b[5].doClick();
				assertEquals(tile ? "Preview texture tiling: Off" : "Preview texture tiling: On", b[5].getToolTipText());
			}
		});
	}

	@Test
	void lockHoldsTheDrawnObjectAndItsCameraAcrossASelection() throws Exception {
		Editor.start();
		final MainFrame main = MainFrame.getInstance();
		Editor.edt(new Runnable() {
			public void run() {
				main.panScenes.addScene("Locked");
				main.tabbedpane.setSelectedIndex(2);
			}
		});
		Editor.frames(2);
		assertSame(main.panScenes.selected, Renderer.getInstance().getGLobjectToDraw());
		final JButton lock = toolbarButtons()[0];
		Editor.edt(new Runnable() {
			public void run() {
				lock.doClick();
				assertEquals("Viewport is currently locked ", lock.getToolTipText());
			}
		});
		// A screenshot taken while locked must equal, pixel for pixel, the one taken after
		// selecting resource 0.
		int[] locked = Editor.pixels(Editor.screen());
		Resource cube = Resources.getInstance().getResources().get(0);
		Editor.select(cube);
		assertSame(main.panScenes.selected, Renderer.getInstance().getGLobjectToDraw());
		assertArrayEquals(locked, Editor.pixels(Editor.screen()), "neither the scene nor its camera changes");
		Editor.edt(new Runnable() {
			public void run() {
				lock.doClick();
			}
		});
		// Two frames after unlocking, the renderer has switched to the Resources tab's selection.
		Editor.frames(2);
		assertSame(cube.getModel(), Renderer.getInstance().getGLobjectToDraw(), "unlocking applies the Resources tab's choice");
	}

	@Test
	void dragTurnsThePreviewCameraAndScrubsSceneTimeWheelZooms() throws Exception {
		Editor.start();
		Editor.edt(new Runnable() {
			public void run() {
				MainFrame.getInstance().tabbedpane.setSelectedIndex(2);
				java.awt.Component c = (java.awt.Component) Editor.drawable();
				double roty = Renderer.previewCamera.roty.points.get(0).getY();
				long t = System.currentTimeMillis();
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, 0, 10, 10, 1, false));
				// A drag from x 10 to half the width on the same row must change the first
				// rotation point and leave the scene time at about 250.
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, t, 0, c.getWidth() / 2, 10, 1, false));
				assertNotEquals(roty, Renderer.previewCamera.roty.points.get(0).getY());
				assertEquals(250f, Renderer.getInstance().getSceneTime(), 2f);

				double dist = Renderer.previewCamera.dist.points.get(0).getY();
				// Wheel events with scroll amount 1 and rotation 3 must add exactly 3 to the
				// preview camera's distance.
				c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, t, 0, 10, 10, 0, false,
						MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 3));
				assertEquals(dist + 3, Renderer.previewCamera.dist.points.get(0).getY(), 1e-6);
			}
		});
	}
}
