package gui;

import gui.requester.MyFileSelector;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import model.Resource;
import model.Resources;

import opengl.Renderer;

/**
 * Resources tab: a tree of the project's models and textures. Selecting one previews it in the
 * viewport; the buttons add a model or a texture from a file.
 */
public class ViewResources extends JPanel {
	private static final long serialVersionUID = 1L;

	private Resources resources;
	private DefaultMutableTreeNode root = new DefaultMutableTreeNode("Resources");
	private DefaultMutableTreeNode models = new DefaultMutableTreeNode("Models");
	private DefaultMutableTreeNode textures = new DefaultMutableTreeNode("Textures");
	JTree tree = new JTree(root);
	JButton btnAddModel = new JButton("Add model");
	JButton btnAddTexture = new JButton("Add texture");

	public ViewResources(Resources resources) {
		super(new BorderLayout());
		this.resources = resources;
		root.add(models);
		root.add(textures);
		add(new JScrollPane(tree), BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(btnAddModel);
		buttons.add(btnAddTexture);
		add(buttons, BorderLayout.NORTH);

		tree.addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
				if (node == null || !(node.getUserObject() instanceof Resource))
					return;
				Resource r = (Resource) node.getUserObject();
				// The texture preview keeps the preview camera's projection and pans with its
				// rotation. A locked viewport keeps its camera.
				if (!Renderer.getInstance().getLockDrawable())
					Renderer.getInstance().setCamera(Renderer.previewCamera);
				if (r.getModel() != null)
					Renderer.getInstance().setGLobjectToDraw(r.getModel());
				else if (r.getTexture() != null)
					Renderer.getInstance().setGLobjectToDraw(r.getTexture());
			}
		});
		btnAddModel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addResource(MyFileSelector.getInstance().open("models", "Models"));
			}
		});
		btnAddTexture.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addResource(MyFileSelector.getInstance().open("images", "Images"));
			}
		});
	}

	/**
	 * Loads the file as a new resource named after it; null (cancel) or a file that the loader
	 * rejects adds nothing.
	 */
	void addResource(String file) {
		if (file == null)
			return;
		Resource r = new Resource();
		r.filename = file;
		r.load();
		boolean loaded = r.getModel() != null
				? r.getModel().getAnimModel() != null || !r.getModel().getVerts().isEmpty()
				: r.getTexture().getFilename() != null;
		if (!loaded)
			return;
		r.setName(MainFrame.removeExtension(new File(file).getName()));
		resources.getResources().add(r);
		Resources2Treeview();
	}

	public void Resources2Treeview() {
		models.removeAllChildren();
		textures.removeAllChildren();
		for (Resource r : resources.getResources()) {
			if (r.getModel() != null)
				models.add(new DefaultMutableTreeNode(r));
			else if (r.getTexture() != null)
				textures.add(new DefaultMutableTreeNode(r));
		}
		((DefaultTreeModel) tree.getModel()).reload();
		for (int i = 0; i < tree.getRowCount(); i++)
			tree.expandRow(i);
	}
}
