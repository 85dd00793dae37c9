/*
 * Enters a name, a fixed vertex shader and a given fragment shader into ViewShaders for slot 3,
 * compiles them and reads back the log. A shader that uses a float uniform k must report ready and
 * record k as its only uniform, and one that uses an undefined identifier must report a fragment
 * shader error.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import model.MyShaderProgram;

import opengl.Renderer;

public class ShadersTest {

	/**
	 * The log is read three frames after compileSelected. It is copied out through a one-element
	 * array, because the anonymous Runnable can only capture final locals.
	 */
	private static String compile(final ViewShaders view, final String frag) throws Exception {
		Editor.edt(new Runnable() {
			public void run() {
				view.txtName.setText("Tinted");
				view.txtVert.setText("void main()\n{\n\tgl_Position = ftransform();\n}\n");
				view.txtFrag.setText(frag);
				view.chkEnabled.setSelected(true);
				view.compileSelected();
			}
		});
		Editor.frames(3);
		final String[] log = new String[1];
		Editor.edt(new Runnable() {
			public void run() {
				log[0] = view.txtLog.getText();
			}
		});
		return log[0];
	}

	@Test
	void compilingASlotReportsReadyOrTheCompilerError() throws Exception {
		Editor.start();
		final ViewShaders view = MainFrame.getInstance().panShaders;
		Editor.edt(new Runnable() {
			public void run() {
				MainFrame.getInstance().tabbedpane.setSelectedIndex(1);
				view.list.setSelectedIndex(3);
			}
		});
		// Selecting list index 3 edits the renderer's shader at index 3, which is the slot checked
		// below.
		MyShaderProgram slot = Renderer.getInstance().getShaders().get(3);
		String log = compile(view, "uniform float k;\nvoid main()\n{\n\tgl_FragColor = vec4(1.0, 0.5, 0.0, 1.0) * k;\n}\n");
		assertTrue(log.contains("Shader is ready for use."), log);
		assertTrue(slot.enabled);
		assertEquals("Tinted", slot.getName());
		assertEquals(1, slot.getUniforms().size());
		assertEquals("k", slot.getUniforms().get(0).name);

		log = compile(view, "void main()\n{\n\tgl_FragColor = vec4(1.0) * undefinedThing;\n}\n");
		assertTrue(log.contains("Error occured in fragment shader"), log);
	}
}
