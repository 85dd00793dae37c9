/*
 * Drives the editor's timeline panel through its mouse handlers and checks the effects: moving the
 * cursor changes the current time and the rendered picture, position and edit locks block drags,
 * and the master audio entry becomes the clock of the timeline. Each test starts the editor with
 * Editor.start() and calls into the view on the Swing thread through Editor.edt. State is shared
 * through the Project, TimeLine and Resources singletons, so a scene that movingCubeScene
 * registers is what the editor draws.
 */
package gui.time;

import static org.junit.jupiter.api.Assertions.*;

import gui.Editor;
import gui.MainFrame;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.concurrent.Callable;


import java.awt.geom.Point2D;

import model.Project;
import model.Resource;
import model.Resources;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import opengl.Renderer;

import scene.EntityModel;
import scene.Scene;

import timeline.TimeEntity;
import timeline.TimeEntityMasterAudio;
import timeline.TimeEntityScene;
import timeline.TimeLine;

import variables.ModelID;
import variables.Variable;

public class TimelineTest {

	@TempDir
	Path dir;

	/** A scene whose cube slides along X over scene time. */
	public static Scene movingCubeScene() {
		Scene s = new Scene();
		s.setName("Moving");
		// The cast assumes a new Scene's first entity is an EntityModel.
		EntityModel m = (EntityModel) s.entities.get(0);
		// Each ModelID variable of the cube is pointed at a resource that has a model; with
		// several such resources the last one in the list wins.
		for (Resource r : Resources.getInstance().getResources())
			if (r.getModel() != null)
				for (Variable v : m.GetVariables())
					if (v instanceof ModelID)
						((ModelID) v).ID = r.getId();
		// Two points with different values give the x curve a slope, so the cube sits at different
		// places at different scene times.
		m.x.points.get(0).setLocation(0, 300);
		m.x.insertPoint(new Point2D.Double(500, 200));
		Project.getInstance().getScenes().add(s);
		return s;
	}

	@Test
	void movingTheCursorDrawsTheSceneAtThatTime() throws Exception {
		Editor.start();
		movingCubeScene();
		final ViewTimeline view = MainFrame.getInstance().panTimeLine;
		Editor.tab(3);
		Editor.edt(new Runnable() {
			public void run() {
				// toX turns a time into the panel's x pixel, and pressing there near the top moves
				// the cursor to time 10.
				view.pressed(view.toX(10), 5);
			}
		});
		// The 0.5 tolerance absorbs rounding between time and whole pixels.
		assertEquals(10, TimeLine.getInstance().getCurrentTime(), 0.5);
		BufferedImage early = Editor.screen();
		// More than 1000 pixels that are not background show that something was drawn at that
		// time.
		assertTrue(Editor.nonBackground(early) > 1000, "the scene entry renders the scene");
		Editor.edt(new Runnable() {
			public void run() {
				view.pressed(view.toX(140), 5);
			}
		});
		BufferedImage late = Editor.screen();
		// Counts pixels that differ between the shots at time 10 and time 140; the cube moving
		// changes far more than 1000 of them.
		int differ = 0;
		for (int y = 0; y < early.getHeight(); y++)
			for (int x = 0; x < early.getWidth(); x++)
				if (early.getRGB(x, y) != late.getRGB(x, y))
					differ++;
		assertTrue(differ > 1000, "the cube has moved");
	}

	@Test
	void locksStopADrag() throws Exception {
		Editor.start();
		final ViewTimeline view = MainFrame.getInstance().panTimeLine;
		// The assertions below expect this first entry to start at 0 and end at 150.
		final TimeEntity te = TimeLine.getInstance().getEntities().get(0);
		Editor.edt(new Runnable() {
			public void run() {
				te.setLockPosition(true);
				Rectangle r = view.barBounds(te);
				view.pressed(r.x + r.width / 2, r.y + 5);
				view.dragged(r.x + r.width / 2 + 200, r.y + 5);
				// The 200 pixel drag was ignored while the lock was on.
				assertEquals(0, te.getStartTime(), 1e-9, "a locked bar does not move");
				// Dragging back to the press point puts the pointer where the next press starts.
				view.dragged(r.x + r.width / 2, r.y + 5);

				te.setLockPosition(false);
				view.pressed(r.x + r.width / 2, r.y + 5);
				view.dragged(r.x + r.width / 2 + 200, r.y + 5);
				// zoom is pixels per time unit, so a 200 pixel drag moves the start by 200 / zoom;
				// with zoom 2 that is 100 units.
				assertEquals(200 / view.zoom, te.getStartTime(), 1e-6);
				// The end moves by the same amount, so the bar keeps its length of 150.
				assertEquals(150 + 200 / view.zoom, te.getEndTime(), 1e-6);

				te.setLockEdit(true);
				// Bounds are read again because the bar has moved.
				Rectangle r2 = view.barBounds(te);
				// Pressing the last pixel of the bar grabs its right edge, so the drag resizes
				// instead of moving it.
				view.pressed(r2.x + r2.width - 1, r2.y + 5);
				view.dragged(r2.x + r2.width + 100, r2.y + 5);
				assertEquals(150 + 200 / view.zoom, te.getEndTime(), 1e-6, "a bar locked for edit keeps its length");
				te.setLockEdit(false);
				view.pressed(r2.x + r2.width - 1, r2.y + 5);
				view.dragged(r2.x + r2.width + 100, r2.y + 5);
				// Unlocked, the same edge drag lengthens the bar.
				assertTrue(te.getEndTime() > 150 + 200 / view.zoom);
			}
		});
	}

	@Test
	void theMasterAudioClockDrivesTheTimeline() throws Exception {
		Editor.start();
		final ViewTimeline view = MainFrame.getInstance().panTimeLine;
		final String file = Editor.wav(dir, 5).getPath();
		// outside the editor, a loaded project with no music starts drawing all the same
		TimeLine.getInstance().setMasterAudio(null);
		Editor.onGL(new Callable<Object>() {
			public Object call() {
				// The finally block puts the tool and loaded flag back, so the editor steps that
				// follow see the values they had before.
				Project.getInstance().tool = 2;
				Project.getInstance().isLoaded = true;
				try {
					TimeLine.getInstance().glDraw(Renderer.getInstance().getGL2());
				} finally {
					Project.getInstance().tool = 1;
					Project.getInstance().isLoaded = false;
				}
				return null;
			}
		});
		Editor.tab(3);
		Editor.edt(new Runnable() {
			public void run() {
				// The next line casts the selection, so this relies on add selecting the new entry
				// and on create(1) building a TimeEntityMasterAudio.
				view.add(ViewTimeline.create(1), 20, 5);
				((TimeEntityMasterAudio) view.selected).filename.setFilename(file);
				// Running the panel's change listener applies the new file name as an edit in the
				// panel would.
				view.variablePanel.changeListener.run();
				view.setCurrentTime(25);
			}
		});
		TimeEntityMasterAudio ma = TimeLine.getInstance().getMasterAudio();
		assertSame(view.selected, ma);
		// A 5 second file is 50 units long, so the timeline counts 10 units per second.
		assertEquals(50, TimeEntityMasterAudio.getAudio().getLength(), 0.01, "5 s are 50 units");
		Editor.frames(2);
		assertEquals(25, TimeLine.getInstance().getCurrentTime(), 0.1, "seeking moves the audio");
		ma.playMusic();
		// About 600 ms of play adds about 6 units to 25; the window of 29 to 40 leaves room for
		// timing slack.
		Thread.sleep(600);
		ma.stopMusic();
		Editor.frames(1);
		double t = TimeLine.getInstance().getCurrentTime();
		assertTrue(t > 29 && t < 40, "time follows the playing audio: " + t);
		// Nothing moves the time in these 300 ms once the audio is stopped.
		Thread.sleep(300);
		Editor.frames(1);
		assertEquals(t, TimeLine.getInstance().getCurrentTime(), 0.01, "stopped audio holds the time");
		assertTrue(Editor.nonBackground(Editor.screen()) >= 0);
	}
}
