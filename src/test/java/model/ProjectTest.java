/*
 * Round-trips the project through save, newProject and load, and checks loading a file that is not
 * a project and a project with no scenes. The first test fills the Project, the Renderer's shader
 * list and the TimeLine singletons, saves, clears them with newProject, moves the project file and
 * its music to another folder and loads through Editor.menu. It then compares counts and values
 * with what was saved and ends by checking that selecting different resources changes the
 * viewport.
 */
package model;

import static org.junit.jupiter.api.Assertions.*;

import gui.Editor;
import gui.LoadSaveProgressWindow;
import gui.MainFrame;

import java.awt.Window;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import opengl.Renderer;

import scene.EntityModel;
import scene.EntityText;
import scene.ParticleSystem;
import scene.Scene;

import timeline.TimeEntityHSV;
import timeline.TimeEntityMasterAudio;
import timeline.TimeEntityScene;
import timeline.TimeLine;

public class ProjectTest {

	@TempDir
	Path dir;

	@Test
	void saveNewAndLoadGiveTheProjectBack() throws Exception {
		Editor.start();
		final Project p = Project.getInstance();
		Scene a = new Scene();
		a.setName("First");
		((EntityModel) a.entities.get(0)).x.insertPoint(new java.awt.geom.Point2D.Double(400, 100));
		// A new Scene holds three entities, so this text entity is the fourth, which the check
		// after loading expects at index 3.
		a.entities.add(new EntityText());
		Scene b = new Scene();
		b.setName("Second");
		b.entities.add(new ParticleSystem(b));
		p.getScenes().add(a);
		p.getScenes().add(b);
		final int resources = Resources.getInstance().getResources().size();
		MyShaderProgram slot = Renderer.getInstance().getShaders().get(2);
		slot.setName("Saved shader");
		slot.setFragString("void main()\n{\n\tgl_FragColor = vec4(1.0);\n}\n");
		slot.enabled = true;

		File wav = Editor.wav(dir, 3);
		TimeEntityMasterAudio music = new TimeEntityMasterAudio();
		music.filename.setFilename(wav.getPath());
		music.setEndTime(30);
		TimeEntityHSV hsv = new TimeEntityHSV();
		hsv.setStartTime(10);
		hsv.setEndTime(90);
		hsv.setLevel(3);
		TimeLine.getInstance().getEntities().add(music);
		TimeLine.getInstance().getEntities().add(hsv);
		// Counted after the additions, so it also covers entries already present, such as the
		// scene entry at index 0.
		final int timeEntities = TimeLine.getInstance().getEntities().size();

		final String file = dir.resolve("demo.project").toString();
		// Save problems show up as text that SaveProject prints to System.out, so the output is
		// captured here and restored in finally even if saving throws.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			p.SaveProject(file);
		} finally {
			System.setOut(out);
		}
		assertFalse(log.toString().contains("Cannot save object"), log.toString());

		p.newProject();
		// The slot is changed by hand, so the later checks can only pass if loading restores its
		// saved name, flag and source.
		slot.setName("Blank");
		slot.enabled = false;
		assertEquals(0, p.getScenes().size());
		assertEquals(0, TimeLine.getInstance().getEntities().size());

		// the music moves with the project to another folder
		Path moved = Files.createDirectory(dir.resolve("moved"));
		// The old paths no longer exist, so the music can only be found next to the moved project,
		// which the check on its path expects.
		Files.move(Path.of(file), moved.resolve("demo.project"));
		Files.move(wav.toPath(), moved.resolve(wav.getName()));
		Editor.menu(0, file.replace("demo.project", "moved/demo.project"));

		assertEquals(2, p.getScenes().size());
		Scene a2 = p.getSceneByID(a.getId());
		assertEquals("First", a2.getName());
		assertEquals(4, a2.entities.size());
		assertTrue(a2.entities.get(3) instanceof EntityText);
		assertEquals(2, ((EntityModel) a2.entities.get(0)).x.points.size());
		assertTrue(p.getSceneByID(b.getId()).entities.get(3) instanceof ParticleSystem);
		// Loading must not duplicate resources.
		assertEquals(resources, Resources.getInstance().getResources().size());
		assertEquals("Saved shader", slot.getName());
		assertTrue(slot.enabled);
		assertTrue(slot.getFragString().contains("vec4(1.0)"));
		assertEquals(timeEntities, TimeLine.getInstance().getEntities().size());
		assertTrue(TimeLine.getInstance().getEntities().get(0) instanceof TimeEntityScene);
		TimeEntityMasterAudio music2 = TimeLine.getInstance().getMasterAudio();
		assertNotNull(music2);
		assertEquals(moved.resolve(wav.getName()).toString(), music2.filename.getFilename());
		// The 3 second file gives 30 units at 10 units per second.
		assertEquals(30, TimeEntityMasterAudio.getAudio().getLength(), 0.01, "the moved music is found and loaded");

		// the viewport goes on drawing what is selected
		Resource model = null, texture = null;
		// Takes the first resource with a model and the first one with a texture; because of the
		// else, a resource that has both counts only as a model.
		for (Resource r : Resources.getInstance().getResources())
			if (r.getModel() != null && model == null)
				model = r;
			else if (r.getTexture() != null && texture == null)
				texture = r;
		Editor.select(model);
		int[] modelShot = Editor.pixels(Editor.screen());
		Editor.select(texture);
		// The two selections must give different pictures.
		assertFalse(java.util.Arrays.equals(modelShot, Editor.pixels(Editor.screen())));
	}

	@Test
	void loadingAFileThatIsNoProjectOrAProjectWithoutScenes() throws Exception {
		Editor.start();
		Scene open = new Scene();
		Project.getInstance().getScenes().add(open);
		File bad = dir.resolve("notes.project").toFile();
		Files.writeString(bad.toPath(), "not a project");
		// The file holds plain text, so loading fails.
		Editor.menu(0, bad.getPath());
		for (Window w : Window.getWindows())
			assertFalse(w instanceof LoadSaveProgressWindow && w.isShowing(), "the progress window closes");
		assertTrue(Project.getInstance().getScenes().contains(open), "the open project stays");

		Project.getInstance().newProject();
		String empty = dir.resolve("empty.project").toString();
		// Saved straight after newProject, so the file has no scenes.
		Project.getInstance().SaveProject(empty);
		// A leftover selection, so the load has to clear it for the check below to pass.
		MainFrame.getInstance().panScenes.selected = new Scene();
		Editor.menu(0, empty);
		assertNull(MainFrame.getInstance().panScenes.selected, "no scene is selected");
	}
}
