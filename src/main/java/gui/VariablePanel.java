/*
 * A Swing panel that builds one control for each variable of an entity and writes the user's
 * changes straight back into those variable objects. setVariables stores the list, the scene and
 * the owning entity, then rebuild groups the variables under titled borders and asks control for
 * one widget each. control chooses the widget by the first instanceof test that matches. Pickers
 * are built by the choice helper, which calls changeListener after each selection. MyLine
 * variables and shader uniforms open in the shared LineEditor that sits below the list in a split
 * pane.
 */
package gui;

import gui.requester.MyFileSelector;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import model.MyShaderProgram;
import model.Project;
import model.Resource;
import model.Resources;

import opengl.Renderer;

import scene.Camera;
import scene.CameraLookat;
import scene.Entity;
import scene.Scene;

import util.Utils;

import variables.BlendType;
import variables.CameraID;
import variables.FileNameVariable;
import variables.FontVariable;
import variables.ModelID;
import variables.MyInteger;
import variables.MyLine;
import variables.MyShaderVariable;
import variables.MyTexMap;
import variables.SceneID;
import variables.TexGenMode;
import variables.TextureID;
import variables.Toggle;
import variables.Uniform;
import variables.Variable;

/**
 * The Variable Panel: lists a scene entity's or a time entity's variables grouped by their group
 * and gives each type its control. Curves open in the line editor below the list.
 */
public class VariablePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JPanel rows = new JPanel();
	final LineEditor lineEditor = new LineEditor();
	/**
	 * The list is used as given, not copied, so controls write into the caller's own variables.
	 * cameraChoice scans it for a SceneID.
	 */
	private List<Variable> variables = new ArrayList<Variable>();
	private Scene scene = null;
	private Entity owner = null;
	/** Run after a control changed a variable. */
	public Runnable changeListener = null;

	public VariablePanel() {
		super(new BorderLayout());
		rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
		JPanel top = new JPanel(new BorderLayout());
		top.add(rows, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(top);
		scroll.setPreferredSize(new java.awt.Dimension(400, 400));
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scroll, lineEditor);
		split.setResizeWeight(0.6);
		add(split, BorderLayout.CENTER);
	}

	/**
	 * Shows the variables; scene is the scene they belong to (for model, entity and camera
	 * pickers) and owner the entity that holds them, or null.
	 */
	public void setVariables(List<Variable> vars, Scene scene, Entity owner) {
		// A null list shows as an empty panel.
		this.variables = vars == null ? new ArrayList<Variable>() : vars;
		this.scene = scene;
		this.owner = owner;
		// The editor is cleared so that it does not keep editing a curve from the previously shown
		// entity.
		lineEditor.setLine(null);
		rebuild();
	}

	/**
	 * Each control is built again from the variables' current values. The SceneID and shader
	 * pickers call this so that controls which depend on them, such as the camera list and the
	 * uniform buttons, are refreshed.
	 */
	void rebuild() {
		rows.removeAll();
		// Groups keep the order in which they first appear in the list. A variable with a null
		// group joins the unnamed group, which has no title border.
		Map<String, JPanel> groups = new LinkedHashMap<String, JPanel>();
		for (Variable v : variables) {
			if (v == null)
				continue;
			String g = v.getGroup() == null ? "" : v.getGroup();
			JPanel group = groups.get(g);
			if (group == null) {
				group = new JPanel(new GridLayout(0, 1));
				if (!g.isEmpty())
					group.setBorder(BorderFactory.createTitledBorder(g));
				groups.put(g, group);
				rows.add(group);
			}
			group.add(control(v));
		}
		// The glue takes up any spare height so that the groups stay packed at the top.
		rows.add(Box.createVerticalGlue());
		rows.revalidate();
		rows.repaint();
	}

	private void changed() {
		if (changeListener != null)
			changeListener.run();
	}

	private static JPanel row(String label, JComponent c) {
		JPanel p = new JPanel(new BorderLayout());
		p.add(new JLabel(label + "  "), BorderLayout.WEST);
		p.add(c, BorderLayout.CENTER);
		return p;
	}

	/** A combo box of labels; select receives the chosen index. */
	private JComboBox<String> choice(List<String> labels, int selected, final IndexListener select) {
		// The initial selection is set before the listener is added, so building the box never
		// fires select.
		final JComboBox<String> box = new JComboBox<String>(labels.toArray(new String[0]));
		// An index past the end shows no selection. Callers pass -1 when the current value is not
		// in the list.
		box.setSelectedIndex(selected < labels.size() ? selected : -1);
		box.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only a real selection is reported, and changeListener runs after select has
				// updated the variable.
				if (box.getSelectedIndex() >= 0) {
					select.selected(box.getSelectedIndex());
					changed();
				}
			}
		});
		return box;
	}

	interface IndexListener {
		void selected(int index);
	}

	/**
	 * Returns the widget for one variable. The tests run in order, the first matching type wins,
	 * and an unknown type falls through to a plain name label.
	 */
	JComponent control(final Variable v) {
		if (v instanceof MyLine) {
			JButton b = new JButton(v.getName());
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					lineEditor.setLine((MyLine) v);
				}
			});
			return b;
		}
		if (v instanceof Toggle) {
			final JCheckBox c = new JCheckBox(v.getName(), ((Toggle) v).getBool());
			c.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					((Toggle) v).setBool(c.isSelected());
					changed();
				}
			});
			return c;
		}
		if (v instanceof MyInteger) {
			final MyInteger mi = (MyInteger) v;
			// A bound that is switched off becomes the full int range, so the spinner is unbounded
			// on that side.
			int min = mi.isMinON() ? mi.getMIN() : Integer.MIN_VALUE;
			int max = mi.isMaxON() ? mi.getMAX() : Integer.MAX_VALUE;
			// The current value is clamped into the bounds first, because SpinnerNumberModel
			// rejects a value outside min..max; a value of 15 with max 10 starts at 10.
			final JSpinner s = new JSpinner(new SpinnerNumberModel(Math.max(min, Math.min(max, mi.getInteger())), min, max, 1));
			s.setToolTipText(Utils.getIntDescription(mi));
			s.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					mi.setInteger((Integer) s.getValue());
					changed();
				}
			});
			return row(mi.getName(), s);
		}
		if (v instanceof ModelID)
			return modelChoice((ModelID) v);
		if (v instanceof TextureID)
			return textureChoice((TextureID) v);
		if (v instanceof MyTexMap)
			return texMapChoice((MyTexMap) v);
		if (v instanceof SceneID) {
			final ArrayList<Scene> scenes = Project.getInstance().getScenes();
			List<String> labels = new ArrayList<String>();
			int sel = -1;
			for (Scene s : scenes) {
				// The entry whose id matches the variable's current ID becomes the selection; with
				// no match the box starts empty.
				if (s.getId() == ((SceneID) v).ID)
					sel = labels.size();
				labels.add(s.getName());
			}
			return row(v.getName(), choice(labels, sel, new IndexListener() {
				public void selected(int i) {
					((SceneID) v).ID = scenes.get(i).getId();
					// The panel is rebuilt because cameraChoice takes its camera list from the
					// scene that this SceneID names.
					rebuild();
				}
			}));
		}
		if (v instanceof CameraID)
			return cameraChoice((CameraID) v);
		if (v instanceof FontVariable) {
			final FontVariable f = (FontVariable) v;
			final String[] fonts = Utils.getAllFonts();
			List<String> labels = java.util.Arrays.asList(fonts);
			JPanel p = new JPanel(new BorderLayout());
			// indexOf gives -1 for a font that is not in the list, so the box starts empty in that
			// case.
			p.add(choice(labels, labels.indexOf(f.getFontName()), new IndexListener() {
				public void selected(int i) {
					f.setFontName(fonts[i]);
				}
			}), BorderLayout.CENTER);
			final JSpinner size = new JSpinner(new SpinnerNumberModel(f.getFontSize(), 1, 512, 1));
			size.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					f.setFontSize((Integer) size.getValue());
					changed();
				}
			});
			p.add(size, BorderLayout.EAST);
			return row("Font", p);
		}
		if (v instanceof BlendType) {
			final BlendType b = (BlendType) v;
			List<String> labels = new ArrayList<String>();
			// The labels follow the enum's ordinal order, so index i maps back to
			// BLENDTYPE.values()[i], and the current value is selected by its ordinal.
			for (BlendType.BLENDTYPE t : BlendType.BLENDTYPE.values())
				labels.add(t.name());
			return row(v.getName(), choice(labels, b.getBlendtype().ordinal(), new IndexListener() {
				public void selected(int i) {
					b.setBlendtype(BlendType.BLENDTYPE.values()[i]);
				}
			}));
		}
		if (v instanceof TexGenMode) {
			final TexGenMode t = (TexGenMode) v;
			// The list index is stored directly as the mode number.
			return row(v.toString(), choice(java.util.Arrays.asList(TexGenMode.names), t.mode, new IndexListener() {
				public void selected(int i) {
					t.mode = i;
				}
			}));
		}
		if (v instanceof MyShaderVariable)
			return shaderChoice((MyShaderVariable) v);
		if (v instanceof FileNameVariable) {
			final FileNameVariable f = (FileNameVariable) v;
			final JButton b = new JButton(f.getGroup() != null ? f.getGroup() : f.toString());
			b.setToolTipText(f.getFilename());
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// A null result leaves the variable and the tooltip as they are.
					String file = MyFileSelector.getInstance().open("wav", "Audio");
					if (file != null) {
						f.setFilename(file);
						b.setToolTipText(file);
						changed();
					}
				}
			});
			return b;
		}
		return new JLabel(v.getName());
	}

	private JComponent modelChoice(final ModelID m) {
		final List<Object> values = new ArrayList<Object>();
		List<String> labels = new ArrayList<String>();
		int sel = -1;
		// Mode 0 lists resources that hold a model and stores a resource id. Any other mode lists
		// the scene's entities except the owner, so an entity cannot point at itself, and it lists
		// nothing when no scene is set.
		if (m.mode == 0) {
			for (Resource r : Resources.getInstance().getResources())
				if (r.getModel() != null) {
					if (r.getId() == m.ID)
						sel = labels.size();
					values.add(r);
					labels.add(r.getName());
				}
		} else if (scene != null) {
			for (Entity e : scene.entities)
				if (e != owner) {
					if (e.getId() == m.ID)
						sel = labels.size();
					values.add(e);
					labels.add(e.getName());
				}
		}
		return row(m.getName(), choice(labels, sel, new IndexListener() {
			public void selected(int i) {
				Object o = values.get(i);
				if (o instanceof Resource) {
					m.ID = ((Resource) o).getId();
				} else {
					m.ID = ((Entity) o).getId();
					// For an entity, the variable's name is also set to the entity's name.
					m.setName(((Entity) o).getName());
				}
			}
		}));
	}

	private JComponent textureChoice(final TextureID t) {
		final List<Integer> ids = new ArrayList<Integer>();
		// The ids run as texture indices first, then -1..-4, then -10 downward for each render
		// texture. With 3 textures and 2 render textures that gives 0, 1, 2, -1, -2, -3, -4, -10,
		// -11.
		for (int n = 0; n < Resources.getInstance().getTexturesCount(); n++)
			ids.add(n);
		for (int id : new int[] { -1, -2, -3, -4 })
			ids.add(id);
		for (int i = 0; i < Renderer.getInstance().MAX_RENDER_TEXTURES; i++)
			ids.add(-10 - i);
		List<String> labels = new ArrayList<String>();
		for (int id : ids)
			labels.add(TextureID.getTexName(id));
		return row(t.getName(), choice(labels, ids.indexOf(t.ID), new IndexListener() {
			public void selected(int i) {
				t.ID = ids.get(i);
			}
		}));
	}

	private JComponent texMapChoice(final MyTexMap t) {
		final List<int[]> values = new ArrayList<int[]>();
		List<String> labels = new ArrayList<String>();
		if (!t.onlyRenderTextures)
			for (int n = 0; n < Resources.getInstance().getTexturesCount(); n++) {
				// Each entry is a {type, number} pair: type 0 with a texture index, types 1..5 for
				// the listed buffers with number 0, and type 6 with a render texture index.
				// Textures are left out when only render textures are allowed.
				values.add(new int[] { 0, n });
				labels.add(TextureID.getTexName(n));
			}
		String[] buffers = { "Color Buffer", "SSAO Buffer", "Normal Buffer", "Depth Buffer", "Current Texture" };
		for (int type = 1; type <= 5; type++) {
			values.add(new int[] { type, 0 });
			labels.add(buffers[type - 1]);
		}
		for (int i = 0; i < Renderer.getInstance().MAX_RENDER_TEXTURES; i++) {
			values.add(new int[] { 6, i });
			labels.add("Render Texture " + i);
		}
		int sel = -1;
		// For types 1..5 the number is ignored, because type % 6 is nonzero. Types 0 and 6 need
		// the number to match as well, so tex_type 3 with tex_num 7 selects "Normal Buffer". The
		// last match wins.
		for (int i = 0; i < values.size(); i++)
			if (values.get(i)[0] == t.tex_type && (values.get(i)[1] == t.tex_num || t.tex_type % 6 != 0))
				sel = i;
		return row(t.getName(), choice(labels, sel, new IndexListener() {
			public void selected(int i) {
				t.tex_type = values.get(i)[0];
				t.tex_num = values.get(i)[1];
			}
		}));
	}

	private JComponent cameraChoice(final CameraID c) {
		Scene camScene = null;
		// The camera list comes from the scene named by the last SceneID variable in the list. The
		// panel's own scene is used when there is none or the lookup gives null.
		for (Variable v : variables)
			if (v instanceof SceneID)
				camScene = Project.getInstance().getSceneByID(((SceneID) v).ID);
		if (camScene == null)
			camScene = scene;
		final List<Entity> cams = new ArrayList<Entity>();
		List<String> labels = new ArrayList<String>();
		int sel = -1;
		if (camScene != null)
			for (Entity e : camScene.entities)
				if (e instanceof Camera || e instanceof CameraLookat) {
					if (e.getId() == c.ID)
						sel = labels.size();
					cams.add(e);
					labels.add(e.getName());
				}
		return row(c.getName(), choice(labels, sel, new IndexListener() {
			public void selected(int i) {
				c.ID = cams.get(i).getId();
			}
		}));
	}

	private JComponent shaderChoice(final MyShaderVariable sv) {
		final ArrayList<MyShaderProgram> shaders = Renderer.getInstance().getShaders();
		List<String> labels = new ArrayList<String>();
		labels.add("None");
		// Index 0 is "None", so an ID that matches no shader also shows as None.
		int sel = 0;
		for (MyShaderProgram sp : shaders) {
			if (sp.getId() == sv.getID())
				sel = labels.size();
			labels.add(sp.getName());
		}
		JPanel p = new JPanel(new GridLayout(0, 1));
		p.add(row(sv.getName(), choice(labels, sel, new IndexListener() {
			public void selected(int i) {
				// Shader i is at position i-1 because of the "None" entry. Choosing a shader links
				// its uniforms, and the rebuild then shows the buttons for those uniforms.
				if (i == 0) {
					sv.setID(0);
				} else {
					sv.setID(shaders.get(i - 1).getId());
					sv.linkUniforms(shaders.get(i - 1));
				}
				rebuild();
			}
		})));
		// Uniform buttons appear only when a shader is set. Each one opens the uniform's line in
		// the editor.
		if (sv.getID() != 0)
			for (final Uniform u : sv.getUniforms()) {
				JButton b = new JButton("Uniform " + u.name);
				b.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						lineEditor.setLine(u.line);
					}
				});
				p.add(b);
			}
		return p;
	}
}
