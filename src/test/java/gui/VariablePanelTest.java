/*
 * Tests two property editors without starting the editor. LineEditor turns mouse presses on a
 * 500x500 curve into MyLine points, and the values read from the curve must match the clicked
 * positions. VariablePanel builds a combo box for a look-at camera's ModelID in mode 1 that lists
 * the scene's other entities and writes the choice back.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

import scene.CameraLookat;
import scene.Scene;

import variables.ModelID;
import variables.MyLine;
import variables.Variable;

public class VariablePanelTest {

	@Test
	void aClickInTheLineEditorAddsAPointThatTheCurveReads() {
		LineEditor editor = new LineEditor();
		// The curve gets an explicit 500x500 size because press coordinates are read against it. A
		// point at height 250 reads 0, and with scale 10, 250 pixels span 10 units, so y 100 reads
		// 10*(100-250)/250 = -6.
		editor.curve.setSize(500, 500);
		MyLine line = new MyLine("X", 0f, 10f);
		editor.setLine(line);
		assertEquals(0f, line.getScaledValue(450), 1e-6);

		editor.curve.dispatchEvent(new MouseEvent(editor.curve, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
				400, 100, 1, false, MouseEvent.BUTTON1));
		assertEquals(2, line.points.size());
		assertEquals(400, line.points.get(1).getX(), 1e-6);
		// Past the last point at x 400 the value holds at -6. At x 325, halfway from 250, the
		// linear curve reads y 175, which is -3.
		assertEquals(10f * (100 - 250) / 250, line.getScaledValue(450), 1e-4, "held after the last point");
		assertEquals(10f * (175 - 250) / 250, line.getScaledValue(325), 1e-4, "linear between the points");
		line.type = 5;
		// With only two points, type 5 gives the same midpoint value as the linear curve.
		assertEquals(10f * (175 - 250) / 250, line.getScaledValue(325), 1e-4, "Catmull-Rom through two points");
		// A third point at (450, 50) must read exactly 10*(50-250)/250 = -8 at its own x. It is
		// removed again before the right click.
		line.insertPoint(new java.awt.geom.Point2D.Double(450, 50));
		assertEquals(10f * (50 - 250) / 250, line.getScaledValue(450), 1e-4, "Catmull-Rom at its last point");
		line.points.remove(2);

		editor.curve.dispatchEvent(new MouseEvent(editor.curve, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK,
				400, 100, 1, false, MouseEvent.BUTTON3));
		// A right press on the existing point at (400, 100) deletes it, leaving only the first
		// point.
		assertEquals(1, line.points.size(), "a right click deletes the point");
	}

	@Test
	void modelIdInMode1OffersTheOtherEntitiesOfTheScene() {
		Scene scene = new Scene();
		CameraLookat lookat = new CameraLookat(scene);
		scene.entities.add(lookat);
		VariablePanel panel = new VariablePanel();
		panel.setVariables(lookat.GetVariables(), scene, lookat);
		ModelID target = null;
		for (Variable v : lookat.GetVariables())
			if (v instanceof ModelID)
				target = (ModelID) v;
		// The panel's control for mode 1 lists three entries: the new scene's three default
		// entities, without the look-at camera itself. Choosing index 0 copies that entity's id
		// and name into the variable.
		assertEquals(1, target.mode);
		JComponent control = panel.control(target);
		JComboBox<?> box = Editor.find(control, JComboBox.class);
		assertEquals(3, box.getItemCount(), "the model, camera and light, not the look-at camera itself");
		box.setSelectedIndex(0);
		assertEquals(scene.entities.get(0).getId(), target.ID);
		assertEquals(scene.entities.get(0).getName(), target.getName());
	}
}
