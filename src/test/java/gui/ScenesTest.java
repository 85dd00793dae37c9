/*
 * Three tests on scenes, all working through shared singletons (Project, Resources, Renderer,
 * MainFrame), so objects are found relative to what those already hold. The first builds a scene
 * in the Scenes tab, points its model at a cube resource, adds one entity of every kind, and
 * deletes a grouped entity. The second draws two EntityMultiply entities that refer to each other,
 * checks camera shake on the GL thread, then draws the scene empty. The third copies a scene that
 * contains a group and pastes it, checking the copy's name, id and group target.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.media.opengl.GL2;

import model.Project;
import model.Resource;
import model.Resources;

import org.junit.jupiter.api.Test;

import scene.Camera;
import scene.Entity;
import scene.EntityModel;
import scene.EntityMultiply;
import scene.Group;
import scene.Scene;

import util.MyClipboard;

import variables.ModelID;
import variables.MyLine;
import variables.Variable;

import opengl.Renderer;

public class ScenesTest {

	@Test
	void aSceneBuiltInTheTabDrawsItsModelAndEveryEntityKind() throws Exception {
		Editor.start();
		final ViewScene view = MainFrame.getInstance().panScenes;
		Editor.edt(new Runnable() {
			public void run() {
				MainFrame.getInstance().tabbedpane.setSelectedIndex(2);
				view.addScene("Cube scene");
			}
		});
		Scene s = view.selected;
		assertTrue(Project.getInstance().getScenes().contains(s));
		assertEquals(3, s.entities.size(), "a new scene comes with a model, a camera and a light");
		int cube = 0;
		// Keeps the id of the last resource that has a model; the id stays 0 if there is none.
		for (Resource r : Resources.getInstance().getResources())
			if (r.getModel() != null)
				cube = r.getId();
		modelId(s.entities.get(0)).ID = cube;
		// Waiting two frames lets the renderer take up the new scene before the checks against it.
		Editor.frames(2);
		assertSame(s, Renderer.getInstance().getGLobjectToDraw());
		assertSame(s.getCamera(0), Renderer.getInstance().getCamera());
		assertTrue(Editor.nonBackground(Editor.screen()) > 1000, "the cube is drawn");

		Editor.edt(new Runnable() {
			public void run() {
				for (int kind = 0; kind < ViewScene.ENTITY_KINDS.length; kind++)
					view.addEntity(kind);
			}
		});
		// Every kind adds exactly one entity after the three default ones, and the newest entity
		// becomes the selection.
		assertEquals(3 + ViewScene.ENTITY_KINDS.length, s.entities.size());
		Entity last = s.entities.get(s.entities.size() - 1);
		assertTrue(view.isEntitySelected(last.getId()));
		assertFalse(view.isEntitySelected(s.entities.get(0).getId()));
		Editor.screen();

		// a deleted member leaves its group
		final Group group = (Group) s.entities.get(3 + 5);
		final Entity text = s.entities.get(3 + 4);
		group.scene_id = s.getId();
		group.entities.add(text.getId());
		Editor.edt(new Runnable() {
			public void run() {
				// Refreshing the tree for the member makes it the selection, so deleteSelected
				// removes it. The assertions then require the group's id list to drop it as well.
				view.UpdateTreeview(text, ViewScene.TreeRefreshMode.UPDATE);
				view.deleteSelected();
			}
		});
		assertFalse(s.entities.contains(text));
		assertTrue(group.entities.isEmpty());
		assertTrue(Editor.nonBackground(Editor.screen()) > 1000, "the scene is still drawn");
	}

	/**
	 * Returns the entity's first ModelID variable, or null if it has none.
	 */
	private static ModelID modelId(Entity e) {
		for (Variable v : e.GetVariables())
			if (v instanceof ModelID)
				return (ModelID) v;
		return null;
	}

	@Test
	void multipliesOfEachOtherAnEmptySceneAndCameraShakeDraw() throws Exception {
		Editor.start();
		final Scene s = new Scene();
		EntityMultiply a = new EntityMultiply(s), b = new EntityMultiply(s);
		s.entities.add(a);
		s.entities.add(b);
		// a and b reference each other by id, a cycle. Drawing must still return, and any
		// Throwable is passed back in slot 2 so that the test thread can report it.
		modelId(a).ID = b.getId();
		modelId(b).ID = a.getId();
		final Camera cam = s.getCamera(0);
		// Replaces the position-amplitude curve so the shake is non-zero.
		cam.camShakePozVal = new MyLine("Position Amplitude", 0.5f, 1);
		Object[] result = Editor.onGL(new Callable<Object[]>() {
			public Object[] call() {
				GL2 gl = Renderer.getInstance().getGL2();
				try {
					s.glDrawNoShadow(gl, 100);
					// Two Push/Pop rounds at the same time 100 must give the same non-zero
					// position, so the shake depends on time only.
					cam.Push(gl, 100);
					float[] first = cam.getXYZatPosition(100);
					cam.Pop(gl);
					cam.Push(gl, 100);
					float[] second = cam.getXYZatPosition(100);
					cam.Pop(gl);
					// Clearing the entities checks that an empty scene draws too.
					s.entities.clear();
					s.glDrawNoShadow(gl, 100);
					return new Object[] { first, second, null };
				} catch (Throwable t) {
					return new Object[] { null, null, t };
				}
			}
		});
		assertNull(result[2]);
		assertFalse(Arrays.equals(new float[3], (float[]) result[0]), "the camera shakes");
		assertArrayEquals((float[]) result[0], (float[]) result[1], "the shake depends on the time alone");
	}

	@Test
	void pastedSceneGetsANewIdAndACopyName() throws Exception {
		Editor.start();
		final ViewScene view = MainFrame.getInstance().panScenes;
		Editor.edt(new Runnable() {
			public void run() {
				view.addScene("Original");
				view.addEntity(5);
				((Group) view.selected.entities.get(3)).scene_id = view.selected.getId();
				MyClipboard.copySceneToClipBoard(view.selected, false);
				MyClipboard.pasteSceneFromClipboard(false);
			}
		});
		Scene original = view.selected;
		Scene pasted = Project.getInstance().getScenes().get(Project.getInstance().getScenes().size() - 1);
		assertEquals("Original Copy", pasted.getName());
		assertNotEquals(original.getId(), pasted.getId());
		assertNotSame(original, pasted);
		assertTrue(pasted.entities.get(0) instanceof EntityModel);
		assertEquals(pasted.getId(), ((Group) pasted.entities.get(3)).scene_id, "the pasted group draws the pasted scene");
	}
}
