/*
 * Runs the Scenes tab: a two-level tree of scenes and their entities, buttons that edit them, and
 * a VariablePanel for the selected entity. The selected scene and entity live in two fields. Each
 * edit changes the model, then Scenes2Treeview rebuilds the tree and selects the matching node
 * again. That selection goes through the tree listener to select, which fills the VariablePanel
 * and sends the scene and camera to the Renderer. The refreshing flag keeps rebuild-time selection
 * events out of select.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import opengl.Renderer;

import scene.Camera;
import scene.CameraLookat;
import scene.Entity;
import scene.EntityModel;
import scene.EntityMultiply;
import scene.EntityText;
import scene.Group;
import scene.Light;
import scene.ParticleSystem;
import scene.ParticleTrails;
import scene.Scene;

import util.MyClipboard;

/**
 * Scenes tab: a tree of the project's scenes and their entities. Selecting a scene draws it in
 * the viewport through its camera; selecting an entity draws it as selected and opens its
 * variables in the Variable Panel.
 */
public class ViewScene extends JPanel {
	private static final long serialVersionUID = 1L;

	public static ImageIcon iconEmptyScene = new ImageIcon("images/scene/empty_scene.png");

	public enum TreeRefreshMode {
		ADD_OBJ, UPDATE
	}

	/**
	 * The index in this array is the kind number that addEntity switches on, so the two must stay
	 * in the same order.
	 */
	static final String[] ENTITY_KINDS = { "Model", "Camera", "Look-at camera", "Light", "Text", "Group",
			"Multiply", "Particle system", "Particle trails" };

	/**
	 * selected is the current scene and selectedEntity the entity within it. Tree selection sets
	 * both of them, and a scene-only selection leaves selectedEntity null.
	 */
	public Scene selected = null;
	Entity selectedEntity = null;
	private ArrayList<Scene> scenes = model.Project.getInstance().getScenes();

	private DefaultMutableTreeNode root = new DefaultMutableTreeNode("Scenes");
	JTree tree = new JTree(root);
	final VariablePanel variablePanel = new VariablePanel();
	final JComboBox<String> cmbKind = new JComboBox<String>(ENTITY_KINDS);
	/**
	 * This stays true while tree nodes are removed and reloaded, so the selection events fired
	 * then do not reach select.
	 */
	private boolean refreshing = false;

	public ViewScene() {
		super(new BorderLayout());
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getTreeCellRendererComponent(JTree t, Object value, boolean sel,
					boolean expanded, boolean leaf, int row, boolean focus) {
				super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, focus);
				// Scene nodes get the scene icon, and entity nodes keep the default icon.
				if (((DefaultMutableTreeNode) value).getUserObject() instanceof Scene)
					setIcon(iconEmptyScene);
				return this;
			}
		});
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				if (!refreshing)
					select(tree.getLastSelectedPathComponent());
			}
		});

		JPanel buttons = new JPanel(new GridLayout(0, 4));
		button(buttons, "New scene", new Runnable() {
			public void run() {
				// The suggested name counts on from the number of scenes, so with 2 scenes it is
				// "Scene 3". Cancel returns null and adds nothing.
				String name = JOptionPane.showInputDialog(ViewScene.this, "Scene name", "Scene " + (scenes.size() + 1));
				if (name != null)
					addScene(name);
			}
		});
		buttons.add(cmbKind);
		button(buttons, "Add entity", new Runnable() {
			public void run() {
				addEntity(cmbKind.getSelectedIndex());
			}
		});
		button(buttons, "Rename", new Runnable() {
			public void run() {
				// An entity takes precedence, and the scene is renamed only when no entity is
				// selected.
				Object item = selectedEntity != null ? selectedEntity : selected;
				if (item == null)
					return;
				String name = JOptionPane.showInputDialog(ViewScene.this, "New name", item.toString());
				if (name == null)
					return;
				if (selectedEntity != null)
					selectedEntity.setName(name);
				else
					selected.setName(name);
				Scenes2Treeview();
			}
		});
		button(buttons, "Delete", new Runnable() {
			public void run() {
				deleteSelected();
			}
		});
		button(buttons, "Copy", new Runnable() {
			public void run() {
				if (selectedEntity != null)
					MyClipboard.copyEntityToClipBoard(selectedEntity, false);
				else if (selected != null)
					MyClipboard.copySceneToClipBoard(selected, false);
			}
		});
		button(buttons, "Paste scene", new Runnable() {
			public void run() {
				MyClipboard.pasteSceneFromClipboard(false);
			}
		});
		button(buttons, "Paste entity", new Runnable() {
			public void run() {
				MyClipboard.pasteEntityFromClipboard(selected, ViewScene.this, false);
			}
		});
		button(buttons, "Duplicate", new Runnable() {
			public void run() {
				duplicateSelected();
			}
		});
		button(buttons, "Copy shader", new Runnable() {
			public void run() {
				if (selectedEntity != null && selectedEntity.getShader() != null)
					MyClipboard.copyShaderToClipBoard(selectedEntity.getShader(), false);
			}
		});
		button(buttons, "Paste shader", new Runnable() {
			public void run() {
				MyClipboard.pasteShaderFromClipboard(ViewScene.this, selectedEntity, false);
			}
		});
		button(buttons, "Use as scene camera", new Runnable() {
			public void run() {
				// This works only for a Camera or CameraLookat entity. The viewport switches to
				// the new camera at once.
				if (selected != null && (selectedEntity instanceof Camera || selectedEntity instanceof CameraLookat)) {
					selected.setSelectedCamera(selectedEntity);
					showSelectedScene();
				}
			}
		});
		button(buttons, "Group members", new Runnable() {
			public void run() {
				if (selectedEntity instanceof Group)
					editGroupMembers((Group) selectedEntity);
			}
		});

		JPanel left = new JPanel(new BorderLayout());
		left.add(buttons, BorderLayout.NORTH);
		left.add(new JScrollPane(tree), BorderLayout.CENTER);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, variablePanel), BorderLayout.CENTER);
	}

	/** Adds a button that runs the action. */
	public static void button(JPanel panel, String text, final Runnable action) {
		JButton b = new JButton(text);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				action.run();
			}
		});
		panel.add(b);
	}

	void addScene(String name) {
		Scene s = new Scene();
		s.setName(name);
		scenes.add(s);
		selected = s;
		selectedEntity = null;
		Scenes2Treeview();
	}

	/**
	 * Adds an entity of the given kind (an index into ENTITY_KINDS) to the selected scene.
	 */
	void addEntity(int kind) {
		if (selected == null)
			return;
		Entity e;
		// The kind follows ENTITY_KINDS order. Index 8, or any other value, gives particle trails,
		// and some constructors take the scene they belong to.
		switch (kind) {
		case 0: e = new EntityModel(); break;
		case 1: e = new Camera(); break;
		case 2: e = new CameraLookat(selected); break;
		case 3: e = new Light(); break;
		case 4: e = new EntityText(); break;
		case 5: e = new Group(); break;
		case 6: e = new EntityMultiply(selected); break;
		case 7: e = new ParticleSystem(selected); break;
		default: e = new ParticleTrails(); break;
		}
		selected.entities.add(e);
		UpdateTreeview(e, TreeRefreshMode.ADD_OBJ);
	}

	void deleteSelected() {
		if (selectedEntity != null) {
			selected.entities.remove(selectedEntity);
			// Integer.valueOf makes this remove the id as an object rather than as a list index,
			// so the deleted entity leaves every group in the scene.
			for (Entity e : selected.entities)
				if (e instanceof Group)
					((Group) e).entities.remove(Integer.valueOf(selectedEntity.getId()));
			// A scene whose chosen camera was deleted falls back to its first camera when it is
			// next shown.
			if (selected.getSelectedCamera() == selectedEntity)
				selected.setSelectedCamera(null);
			selectedEntity = null;
		} else if (selected != null) {
			scenes.remove(selected);
			// Deleting a scene selects the first remaining scene, or nothing when none is left.
			selected = scenes.isEmpty() ? null : scenes.get(0);
		}
		Scenes2Treeview();
	}

	/**
	 * Copies through the clipboard helpers and pastes back at once. The flag passed is true, where
	 * the Copy and Paste buttons pass false.
	 */
	private void duplicateSelected() {
		if (selectedEntity != null) {
			MyClipboard.copyEntityToClipBoard(selectedEntity, true);
			MyClipboard.pasteEntityFromClipboard(selected, this, true);
		} else if (selected != null) {
			MyClipboard.copySceneToClipBoard(selected, true);
			MyClipboard.pasteSceneFromClipboard(true);
		}
	}

	private void editGroupMembers(Group g) {
		JPanel p = new JPanel(new GridLayout(0, 1));
		ArrayList<JCheckBox> boxes = new ArrayList<JCheckBox>();
		ArrayList<Entity> candidates = new ArrayList<Entity>();
		for (Entity e : selected.entities)
			if (e != g) {
				// Every other entity in the scene gets a checkbox, ticked when the group already
				// lists its id.
				JCheckBox c = new JCheckBox(e.getName(), g.entities.contains(e.getId()));
				boxes.add(c);
				candidates.add(e);
				p.add(c);
			}
		// Cancel leaves the group untouched.
		if (JOptionPane.showConfirmDialog(this, p, "Group members", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		// OK replaces the member list in scene order and ties the group to the current scene's id.
		g.entities.clear();
		g.scene_id = selected.getId();
		for (int i = 0; i < boxes.size(); i++)
			if (boxes.get(i).isSelected())
				g.entities.add(candidates.get(i).getId());
	}

	private void select(Object node) {
		if (!(node instanceof DefaultMutableTreeNode))
			return;
		Object o = ((DefaultMutableTreeNode) node).getUserObject();
		if (o instanceof Scene) {
			selected = (Scene) o;
			selectedEntity = null;
			variablePanel.setVariables(null, selected, null);
		} else if (o instanceof Entity) {
			// An entity node's parent holds its Scene, which depends on the tree having exactly
			// two levels.
			selected = (Scene) ((DefaultMutableTreeNode) ((DefaultMutableTreeNode) node).getParent()).getUserObject();
			selectedEntity = (Entity) o;
			// A scene node shows an empty panel, while an entity node shows its variables, and the
			// entity is passed as owner so that it cannot pick itself.
			variablePanel.setVariables(selectedEntity.GetVariables(), selected, selectedEntity);
		}
		showSelectedScene();
	}

	/**
	 * Draws the selected scene through its chosen camera, else its first camera. A locked
	 * viewport keeps its camera.
	 */
	private void showSelectedScene() {
		if (selected == null)
			return;
		// A scene with no chosen camera uses its first camera.
		Object cam = selected.getSelectedCamera();
		if (cam == null)
			cam = selected.getCamera(0);
		if (!Renderer.getInstance().getLockDrawable())
			Renderer.getInstance().setCamera(cam);
		Renderer.getInstance().setGLobjectToDraw(selected);
	}

	public boolean isEntitySelected(int id) {
		return selectedEntity != null && selectedEntity.getId() == id;
	}

	public void setScenes(ArrayList<Scene> scenes) {
		// The tree still shows the old list until Scenes2Treeview runs.
		this.scenes = scenes;
	}

	/** Lists the scenes alone, without their entities. */
	public void initTreeOnlyScenes() {
		// This builds the first level only; init relies on every root child holding a Scene.
		refreshing = true;
		root.removeAllChildren();
		for (Scene s : scenes)
			root.add(new DefaultMutableTreeNode(s));
		((DefaultTreeModel) tree.getModel()).reload();
		refreshing = false;
	}

	/** Adds each scene's entities and selects the selected scene, or entity. */
	public void init() {
		refreshing = true;
		for (int i = 0; i < root.getChildCount(); i++) {
			DefaultMutableTreeNode sn = (DefaultMutableTreeNode) root.getChildAt(i);
			sn.removeAllChildren();
			for (Entity e : ((Scene) sn.getUserObject()).entities)
				sn.add(new DefaultMutableTreeNode(e));
		}
		((DefaultTreeModel) tree.getModel()).reload();
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
		// The flag is cleared before selecting, so setSelectionPath reaches select and reloads the
		// panel and the viewport.
		refreshing = false;
		// The node is found by object identity. The entity is preferred over its scene.
		DefaultMutableTreeNode node = find(selectedEntity != null ? selectedEntity : selected);
		if (node != null) {
			tree.setSelectionPath(new TreePath(node.getPath()));
		} else {
			// When the entity or scene is no longer in the tree, the entity selection and the
			// panel are cleared. selected itself keeps its value.
			selectedEntity = null;
			variablePanel.setVariables(null, null, null);
		}
	}

	/**
	 * This walks every node depth first and returns the first one whose user object is this exact
	 * object.
	 */
	private DefaultMutableTreeNode find(Object o) {
		if (o == null)
			return null;
		java.util.Enumeration<?> en = root.depthFirstEnumeration();
		while (en.hasMoreElements()) {
			DefaultMutableTreeNode n = (DefaultMutableTreeNode) en.nextElement();
			if (n.getUserObject() == o)
				return n;
		}
		return null;
	}

	public void Scenes2Treeview() {
		initTreeOnlyScenes();
		init();
	}

	/**
	 * Refreshes the tree and selects the entity, just added (ADD_OBJ) or changed (UPDATE); the
	 * selection shows its variables again.
	 */
	public void UpdateTreeview(Entity e, TreeRefreshMode mode) {
		// The entity becomes the selection before the rebuild, so init finds it, selects its node
		// and opens its variables. Both modes take this same path.
		selectedEntity = e;
		Scenes2Treeview();
	}

	public void switchedToScenesTab() {
		showSelectedScene();
	}
}
