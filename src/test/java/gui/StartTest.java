/*
 * Starts the editor once, then checks the single main window, its four tabs, the built-in
 * resources and their tree rows. It then compiles every built-in post-processing shader and shader
 * slot 0 on the GL thread and expects each log to say it is ready.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import javax.swing.JTabbedPane;

import model.MyShaderProgram;
import model.Resource;
import model.Resources;

import org.junit.jupiter.api.Test;

import opengl.Renderer;

public class StartTest {

	@Test
	void editorStartsWithTabsBuiltinResourcesAndShaders() throws Exception {
		Editor.start();
		MainFrame main = MainFrame.getInstance();
		assertSame(App.mainFrame, main, "one main window");
		assertTrue(main.isVisible());
		JTabbedPane tabs = main.tabbedpane;
		assertEquals(4, tabs.getTabCount());
		assertEquals("Resources", tabs.getTitleAt(0));
		assertEquals("Timeline", tabs.getTitleAt(3));
		int models = 0, textures = 0;
		for (Resource r : Resources.getInstance().getResources()) {
			if (r.getModel() != null) models++;
			if (r.getTexture() != null) textures++;
		}
		assertTrue(models >= 1 && textures >= 1);
		// The tree shows one row per model and per texture, plus three more rows.
		assertEquals(models + textures + 3, main.getPanResources().tree.getRowCount());

		// Runs on the GL thread and recompiles each shader there. The result joins the name and
		// log of every shader that is not ready, so an empty string means all of them compiled.
		String failed = Editor.onGL(new Callable<String>() {
			public String call() {
				Renderer r = Renderer.getInstance();
				MyShaderProgram[] builtins = { r.getAO_Shader(), r.getAO_blur(), r.getAO_normal(), r.getAO_depth(),
						r.getAO_normal2(), r.getAO_depth2(), r.getAO_mix(), r.getDOF_blur(), r.getEffect_blur(),
						r.getEffect_radialblur(), r.getDOF_shader_2(), r.getFOGshader(), r.getHSVShader(),
						r.getBrightnessContrastShader(), r.getPixelizeShader(), r.getSSReflectShader(),
						r.getReflectPassShader(), r.getLensDirtShader(), r.getLensDirtMixShader(),
						r.getChromAbberationShader(), r.getShaders().get(0) };
				String bad = "";
				for (MyShaderProgram sh : builtins) {
					sh.compile();
					if (!sh.getInfoLog().contains("Shader is ready for use."))
						bad += sh.getName() + ": " + sh.getInfoLog();
				}
				return bad;
			}
		});
		assertEquals("", failed);
	}
}
