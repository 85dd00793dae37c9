/*
 * Saves a project holding a cube scene and a master audio track to project.p in the working
 * directory, resets the in-memory project, then starts the standalone Player2 against that file.
 * It checks that the timeline clock follows the music, that arrow keys seek the audio, and that a
 * rendered frame has lit pixels. Player2's static fields are shared state: the test sets WIDTH,
 * HEIGHT and can_start after calling main, then polls until can_start reads 3. The finally block
 * deletes project.p whether or not the checks pass.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLRunnable;

import model.Project;
import model.Resource;
import model.Resources;

import obj3d.ObjModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scene.Scene;

import timeline.TimeEntityMasterAudio;
import timeline.TimeLine;

import variables.ModelID;
import variables.Variable;

public class PlayerTest {

	@TempDir
	Path dir;

	@Test
	void thePlayerPlaysASavedProjectWithTheAudioClock() throws Exception {
		Editor.assumeGL();
		File projectP = new File("project.p");
		// The test skips instead of running, because it writes to this path and deletes it
		// afterwards.
		assumeTrue(!projectP.exists(), "a project.p of the user's is in the way");

		Resource cube = new Resource();
		cube.setModel(new ObjModel("data/primitives/cube.obj"));
		cube.setName("cube");
		Resources.getInstance().getResources().add(cube);
		Scene s = new Scene();
		s.setName("Played");
		// The scene's first entity gets the cube resource's id through its ModelID variable, so
		// the saved scene draws that model.
		for (Variable v : s.entities.get(0).GetVariables())
			if (v instanceof ModelID)
				((ModelID) v).ID = cube.getId();
		((scene.EntityModel) s.entities.get(0)).texturemapping.setBool(false);
		Project.getInstance().getScenes().add(s);
		TimeEntityMasterAudio music = new TimeEntityMasterAudio();
		music.filename.setFilename(Editor.wav(dir, 20).getPath());
		music.setEndTime(200);
		TimeLine.getInstance().getEntities().add(music);
		try {
			Project.getInstance().SaveProject(projectP.getPath());
			// The project is reset after saving, so whatever the player shows must have been read
			// back from project.p.
			Project.getInstance().newProject();

			Player2.main(new String[0]);
			Player2.WIDTH = 640;
			Player2.HEIGHT = 360;
			Player2.can_start = 1;
			long until = System.currentTimeMillis() + 60000;
			// The poll gives up after 60 seconds, and the assertion below then reports the
			// timeout.
			while (Player2.can_start != 3 && System.currentTimeMillis() < until)
				Thread.sleep(100);
			assertEquals(3, Player2.can_start, "the player started");
			assertTrue(Project.getInstance().isLoaded);
			assertEquals(0, Project.getInstance().tool);
			Thread.sleep(1000);
			double t1 = TimeLine.getInstance().getCurrentTime();
			Thread.sleep(1000);
			double t2 = TimeLine.getInstance().getCurrentTime();
			// Two samples taken one second apart must be 7 to 13 units apart: about 10 units per
			// second, with slack for sleep jitter.
			assertTrue(t2 - t1 > 7 && t2 - t1 < 13, "a second of music is 10 timeline units: " + (t2 - t1));
			assertSame(TimeLine.getInstance().getMasterAudio(), TimeLine.getInstance().getEntities().get(2));

			// Left seeks back 10 tenths of a second, Right forward 5, other keys leave the music alone
			float before = TimeEntityMasterAudio.getAudio().getTime();
			// Up is compared with a tolerance of 2, so playback during the dispatch does not count
			// as a seek.
			key(KeyEvent.VK_UP);
			float afterUp = TimeEntityMasterAudio.getAudio().getTime();
			assertEquals(before, afterUp, 2, "Up does not seek");
			key(KeyEvent.VK_LEFT);
			assertEquals(afterUp - 10, TimeEntityMasterAudio.getAudio().getTime(), 2, "Left seeks back");

			final AtomicInteger lit = new AtomicInteger();
			// invoke(true, ...) runs the block on the GL thread and waits for it. It renders one
			// frame, reads it back as RGBA bytes and counts pixels whose red, green and blue add
			// up to more than zero. Masking with 255 makes each signed byte 0..255, and alpha is
			// ignored.
			Player2.GLCANVAS.invoke(true, new GLRunnable() {
				public boolean run(GLAutoDrawable d) {
					opengl.Renderer.getInstance().display(d);
					GL2 gl = d.getGL().getGL2();
					int w = Player2.GLCANVAS.getWidth(), h = Player2.GLCANVAS.getHeight();
					ByteBuffer buf = ByteBuffer.allocate(w * h * 4);
					gl.glReadPixels(0, 0, w, h, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, buf);
					for (int i = 0; i < w * h * 4; i += 4)
						if ((buf.get(i) & 255) + (buf.get(i + 1) & 255) + (buf.get(i + 2) & 255) > 0)
							lit.incrementAndGet();
					return true;
				}
			});
			assertTrue(lit.get() > 1000, "the scene entry is drawn");
		} finally {
			Files.deleteIfExists(projectP.toPath());
		}
	}

	/**
	 * Dispatches a KEY_PRESSED event with no modifiers and no key char straight to the player
	 * canvas, on the event thread through Editor.edt.
	 */
	private static void key(final int code) throws Exception {
		Editor.edt(new Runnable() {
			public void run() {
				Player2.GLCANVAS.dispatchEvent(new KeyEvent(Player2.GLCANVAS, KeyEvent.KEY_PRESSED,
						System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
			}
		});
	}
}
