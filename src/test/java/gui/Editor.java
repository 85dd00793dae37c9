package gui;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.media.opengl.GL2;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLProfile;
import javax.media.opengl.GLRunnable;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import model.Resource;

import opengl.Renderer;

/**
 * Starts the editor as App.main does, once per test JVM, and runs code in its GL context.
 */
public class Editor {
	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		assumeGL();
		App.main(new String[0]);
		long until = System.currentTimeMillis() + 60000;
		while (!(App.APP_LOADED && Renderer.getInstance().initDone && Renderer.getInstance().getHSVShader() != null)) {
			if (System.currentTimeMillis() > until)
				throw new IllegalStateException("editor did not start");
			Thread.sleep(100);
		}
		frames(5);
		started = true;
	}

	/** Skips the test where JOGL's natives cannot load (arm64). */
	public static void assumeGL() {
		boolean glOk;
		try {
			GLProfile.getDefault();
			glOk = GLProfile.isAvailable(GLProfile.GL2);
		} catch (Throwable t) {
			glOk = false;
		}
		assumeTrue(glOk, "JOGL cannot open GL here");
	}

	/** Waits until the renderer has drawn n more frames. */
	public static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++)
			onGL(new Callable<Object>() {
				public Object call() {
					return null;
				}
			});
		Thread.sleep(50);
		for (int i = 0; i < n; i++)
			drawable().display();
	}

	/** Selects a tab of the main window as a click on it does. */
	public static void tab(final int index) throws Exception {
		edt(new Runnable() {
			public void run() {
				MainFrame.getInstance().tabbedpane.setSelectedIndex(index);
			}
		});
	}

	/** The viewport's GL component, a GLJPanel or a GLCanvas. */
	public static GLAutoDrawable drawable() {
		return App.GLJPANEL != null ? App.GLJPANEL : App.GLCANVAS;
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Runs the call in the GL context after a frame and returns its result. */
	public static <T> T onGL(final Callable<T> call) {
		final AtomicReference<T> result = new AtomicReference<T>();
		final AtomicReference<Exception> error = new AtomicReference<Exception>();
		drawable().invoke(true, new GLRunnable() {
			public boolean run(GLAutoDrawable drawable) {
				try {
					result.set(call.call());
				} catch (Exception e) {
					error.set(e);
				}
				return true;
			}
		});
		if (error.get() != null)
			throw new RuntimeException(error.get());
		return result.get();
	}

	/** Paints the viewport into an image, as the video export does. */
	public static BufferedImage screen() throws Exception {
		frames(3);
		final BufferedImage img = new BufferedImage(App.getGLCanvasSize().width, App.getGLCanvasSize().height,
				BufferedImage.TYPE_INT_RGB);
		edt(new Runnable() {
			public void run() {
				App.GLJPANEL.paint(img.createGraphics());
			}
		});
		return img;
	}

	/** Writes a silent WAV file of the given length into dir. */
	public static File wav(Path dir, int seconds) throws Exception {
		AudioFormat f = new AudioFormat(8000, 8, 1, true, false);
		byte[] data = new byte[8000 * seconds];
		File file = dir.resolve("music.wav").toFile();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), f, data.length), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/** How many pixels differ from the colour at (0,0) of the image. */
	public static int nonBackground(BufferedImage img) {
		int bg = img.getRGB(0, 0), count = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				if (img.getRGB(x, y) != bg)
					count++;
		return count;
	}

	/** Selects the resource in the Resources tab's tree, as a click on it does. */
	public static void select(final Resource r) throws Exception {
		tab(0);
		edt(new Runnable() {
			public void run() {
				javax.swing.JTree tree = MainFrame.getInstance().getPanResources().tree;
				tree.setSelectionPath(null);
				for (int i = 0; i < tree.getRowCount(); i++) {
					TreePath p = tree.getPathForRow(i);
					if (((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject() == r)
						tree.setSelectionPath(p);
				}
			}
		});
		frames(2);
	}

	/** The pixels of a picture, to compare two of them. */
	public static int[] pixels(BufferedImage img) {
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	/**
	 * Clicks the item of the Project menu, picks the file in the file chooser that it opens and
	 * waits until the item's handler has returned.
	 */
	public static void menu(final int item, final String file) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MainFrame.getInstance().getJMenuBar().getMenu(0).getItem(item).doClick();
			}
		});
		long until = System.currentTimeMillis() + 20000;
		JFileChooser chooser = null;
		while (chooser == null) {
			if (System.currentTimeMillis() > until)
				throw new IllegalStateException("no file chooser");
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w.isShowing() && chooser == null)
					chooser = find(w, JFileChooser.class);
		}
		final JFileChooser found = chooser;
		edt(new Runnable() {
			public void run() {
				found.setSelectedFile(new File(file));
				found.approveSelection();
			}
		});
		edt(new Runnable() {
			public void run() {
			}
		});
	}

	/** The first component of the type in c or below it, or null. */
	public static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}
}
