/*
 * Lists the renderer's shader programs on the left and edits one of them on the right. refreshList
 * reloads the list from Renderer and selects the first entry. That selection fires the list
 * listener, which calls show; show copies the program into the editor and remembers it in
 * selected. compileSelected writes the editor back into that same object. The selected field is
 * the state the three share, so it decides which program edits go to.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import model.MyShaderProgram;

import opengl.Renderer;

/**
 * Shaders tab: the user shader slots. A slot's name, enabled state and sources are edited here;
 * Compile hands them back and the renderer compiles the slot on its next frame, writing the info
 * log into the log area.
 */
public class ViewShaders extends JPanel {
	private static final long serialVersionUID = 1L;

	JList<MyShaderProgram> list = new JList<MyShaderProgram>();
	JTextField txtName = new JTextField();
	JCheckBox chkEnabled = new JCheckBox("Enabled");
	JTextArea txtVert = new JTextArea();
	JTextArea txtFrag = new JTextArea();
	JTextArea txtLog = new JTextArea();
	JButton btnCompile = new JButton("Compile");
	/**
	 * Null until show runs, and again after refreshList. compileSelected does nothing while it is
	 * null.
	 */
	private MyShaderProgram selected = null;

	public ViewShaders() {
		super(new BorderLayout());
		txtLog.setEditable(false);

		JPanel top = new JPanel(new BorderLayout());
		top.add(new JLabel("Name: "), BorderLayout.WEST);
		top.add(txtName, BorderLayout.CENTER);
		JPanel topRight = new JPanel();
		topRight.add(chkEnabled);
		topRight.add(btnCompile);
		top.add(topRight, BorderLayout.EAST);

		JPanel sources = new JPanel(new GridLayout(3, 1));
		sources.add(titled("Vertex shader", txtVert));
		sources.add(titled("Fragment shader", txtFrag));
		sources.add(titled("Info log", txtLog));

		JPanel editor = new JPanel(new BorderLayout());
		editor.add(top, BorderLayout.NORTH);
		editor.add(sources, BorderLayout.CENTER);

		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list), editor), BorderLayout.CENTER);

		list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Null is skipped because it comes when the list is emptied or deselected. The
				// program already shown is skipped so a repeated event does not overwrite text
				// typed but not yet compiled.
				if (list.getSelectedValue() != null && list.getSelectedValue() != selected)
					show(list.getSelectedValue());
			}
		});
		btnCompile.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				compileSelected();
			}
		});
	}

	/**
	 * The area goes in its own scroll pane so long sources scroll inside their third of the grid.
	 */
	private static JPanel titled(String title, JTextArea area) {
		JPanel p = new JPanel(new BorderLayout());
		p.add(new JLabel(title), BorderLayout.NORTH);
		p.add(new JScrollPane(area), BorderLayout.CENTER);
		return p;
	}

	private void show(MyShaderProgram sh) {
		selected = sh;
		txtName.setText(sh.getName());
		chkEnabled.setSelected(sh.enabled);
		txtVert.setText(sh.getVertString());
		txtFrag.setText(sh.getFragString());
		txtLog.setText(sh.getInfoLog());
	}

	/**
	 * Writes the edits back into the selected slot and has the renderer compile it.
	 */
	void compileSelected() {
		if (selected == null)
			return;
		selected.setName(txtName.getText());
		selected.setVertString(txtVert.getText());
		selected.setFragString(txtFrag.getText());
		selected.enabled = chkEnabled.isSelected();
		selected.setSendInfoLog(txtLog);
		// Set last, so the program is only marked uncompiled once it holds the edited sources and
		// log target.
		selected.isCompiled = false;
		// Repaints so a renamed slot's cell is redrawn.
		list.repaint();
	}

	public void refreshList() {
		// Clearing selected lets the listener show the first program even when it is the object
		// shown before the reload.
		selected = null;
		list.setListData(Renderer.getInstance().getShaders().toArray(new MyShaderProgram[0]));
		if (list.getModel().getSize() > 0)
			list.setSelectedIndex(0);
	}
}
