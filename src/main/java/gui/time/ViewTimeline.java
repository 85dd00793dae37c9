/*
 * Draws every entity of the TimeLine singleton onto a canvas and edits the selected one. A mouse
 * press picks the bar and a dragMode, and each drag event then changes the entity's times or
 * level. After each change, readFields copies the entity into the form, with updating blocking the
 * echo back. writeFields copies form edits into the entity. select feeds the Variable Panel. The
 * constructor stores itself in a static field, so setTimelineTimeFromScene can steer the current
 * time. A 50 ms Swing timer keeps repainting the canvas.
 */
package gui.time;

import gui.VariablePanel;
import gui.ViewScene;
import gui.VideoExportGUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import model.Project;

import opengl.Renderer;

import timeline.*;

import util.MyClipboard;
import util.Utils;

/**
 * Timeline tab: the time entities as bars, x being time (10 units a second) and y the level. A
 * click on the ruler sets the current time; a bar is selected by a click, moved by a drag and
 * resized by dragging an end, unless its locks forbid it. The selected entity is edited in the
 * Variable Panel.
 */
public class ViewTimeline extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * The order must match the switch in create. Index 17 reaches create's default case.
	 */
	static final String[] KINDS = { "Scene", "MasterAudio", "EndAnim", "BokehDOF", "BrightnessContrast", "ChrAbb",
			"ClearScreen", "Copy2Texture", "DOF2", "Fog", "HSV", "LensDirt", "Pixelize", "RadialBlur", "Reflect",
			"ShaderBlur", "ShaderEffect", "SurfaceBlur" };
	/**
	 * RULER and LEVEL_HEIGHT are heights in pixels. LEVELS is the number of rows drawn and
	 * reachable by dragging. EDGE is how many pixels at each end of a bar start a resize instead
	 * of a move.
	 */
	static final int RULER = 20, LEVEL_HEIGHT = 20, LEVELS = 16, EDGE = 4;

	/**
	 * Set by the constructor, so the last view built is the one driven by the static method. It is
	 * null before any exists.
	 */
	private static ViewTimeline instance = null;

	public TimeEntity selected = null;
	/**
	 * Follows sldZoom, in the range 1..40. At 4, one second (10 units) is 40 pixels.
	 */
	double zoom = 4; // pixels per time unit

	final JComboBox<String> cmbKind = new JComboBox<String>(KINDS);
	final JSpinner spnAddLevel = new JSpinner(new SpinnerNumberModel(0, 0, LEVELS - 1, 1));
	final JSlider sldVolume = new JSlider(0, 100, Project.getInstance().getVolume());
	final JCheckBox chkMute = new JCheckBox("Mute", Project.getInstance().isMuteVolume());
	final JSlider sldZoom = new JSlider(1, 40, 4);
	final VariablePanel variablePanel = new VariablePanel();

	final JTextField txtName = new JTextField();
	final JSpinner spnStart = new JSpinner(new SpinnerNumberModel(0.0, -1e9, 1e9, 1.0));
	final JSpinner spnEnd = new JSpinner(new SpinnerNumberModel(0.0, -1e9, 1e9, 1.0));
	final JSpinner spnLevel = new JSpinner(new SpinnerNumberModel(0, 0, 31, 1));
	final JCheckBox chkLockPosition = new JCheckBox("Lock position");
	final JCheckBox chkLockEdit = new JCheckBox("Lock edit");
	/**
	 * True while readFields fills the form. The spinners then fire change events, and this flag
	 * keeps writeFields from writing half-updated values back.
	 */
	private boolean updating = false;

	/** 0 none, 1 move, 2 resize the start, 3 resize the end. */
	private int dragMode = 0;
	/**
	 * Time between the pressed point and the bar's start, so a move keeps the grabbed point under
	 * the cursor. Pressing at 130 on a bar starting at 100 gives 30, and a drag to 200 puts the
	 * start at 170.
	 */
	private double dragOffset = 0;

	final JPanel canvas = new JPanel() {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.setColor(Color.darkGray);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.lightGray);
			g.fillRect(0, 0, getWidth(), RULER);
			g.setColor(Color.black);
			// Ticks come every 10 units, one second each. Every 50 units there is a longer tick
			// labelled in seconds, t/10.
			for (int t = 0; t * zoom < getWidth(); t += 10) {
				int x = toX(t);
				g.drawLine(x, RULER - (t % 50 == 0 ? 10 : 5), x, RULER);
				if (t % 50 == 0)
					g.drawString((t / 10) + "s", x + 2, 10);
			}
			// Bars are painted in list order, so later entities cover earlier ones. pressed
			// likewise picks the last hit.
			for (TimeEntity e : TimeLine.getInstance().getEntities()) {
				Rectangle r = barBounds(e);
				g.setColor(Utils.getColorForTimeEntity(e));
				g.fillRect(r.x, r.y, r.width, r.height);
				g.setColor(e == selected ? Color.white : Color.black);
				g.drawRect(r.x, r.y, r.width, r.height);
				g.drawString(label(e), r.x + 3, r.y + LEVEL_HEIGHT - 6);
			}
			// Drawn last so the current-time line stays above the bars.
			g.setColor(Color.red);
			int cx = toX(TimeLine.getInstance().getCurrentTime());
			g.drawLine(cx, 0, cx, getHeight());
		}
	};
	final JScrollPane scroll = new JScrollPane(canvas);

	public ViewTimeline() {
		super(new BorderLayout());
		instance = this;

		JPanel tools = new JPanel();
		tools.add(cmbKind);
		tools.add(new JLabel("Level"));
		tools.add(spnAddLevel);
		ViewScene.button(tools, "Add", new Runnable() {
			public void run() {
				// The new entity is placed at the current time on the level picked in the spinner.
				add(create(cmbKind.getSelectedIndex()), TimeLine.getInstance().getCurrentTime(), (Integer) spnAddLevel.getValue());
			}
		});
		ViewScene.button(tools, "Delete", new Runnable() {
			public void run() {
				if (selected != null) {
					TimeLine.getInstance().getEntities().remove(selected);
					// Deleting the master audio also stops its music and clears the timeline's
					// reference to it.
					if (TimeLine.getInstance().getMasterAudio() == selected) {
						TimeLine.getInstance().getMasterAudio().stopMusic();
						TimeLine.getInstance().setMasterAudio(null);
					}
					select(null);
				}
			}
		});
		ViewScene.button(tools, "Copy", new Runnable() {
			public void run() {
				if (selected != null)
					MyClipboard.copyTimeEntityToClipBoard(selected, false);
			}
		});
		ViewScene.button(tools, "Paste", new Runnable() {
			public void run() {
				TimeEntity te = MyClipboard.pasteTimeEntityFromClipboard(false);
				// A pasted entity keeps its own level but moves to the current time.
				if (te != null)
					add(te, TimeLine.getInstance().getCurrentTime(), te.getLevel());
			}
		});
		ViewScene.button(tools, "Play", new Runnable() {
			public void run() {
				if (TimeLine.getInstance().getMasterAudio() != null)
					TimeLine.getInstance().getMasterAudio().playMusic();
			}
		});
		ViewScene.button(tools, "Stop", new Runnable() {
			public void run() {
				if (TimeLine.getInstance().getMasterAudio() != null)
					TimeLine.getInstance().getMasterAudio().stopMusic();
			}
		});
		tools.add(new JLabel("Volume"));
		sldVolume.setPreferredSize(new Dimension(100, 20));
		tools.add(sldVolume);
		tools.add(chkMute);
		tools.add(new JLabel("Zoom"));
		sldZoom.setPreferredSize(new Dimension(100, 20));
		tools.add(sldZoom);
		ViewScene.button(tools, "Export video", new Runnable() {
			public void run() {
				VideoExportGUI.getInstance().setVisible(true);
			}
		});

		sldVolume.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Project.getInstance().setVolume(sldVolume.getValue());
			}
		});
		chkMute.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Project.getInstance().toggleMuteVolume();
			}
		});
		sldZoom.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				zoom = sldZoom.getValue();
				// The canvas width depends on zoom.
				resizeCanvas();
			}
		});

		JPanel fields = new JPanel(new GridLayout(0, 2));
		fields.add(new JLabel("Name"));
		fields.add(txtName);
		fields.add(new JLabel("Start"));
		fields.add(spnStart);
		fields.add(new JLabel("End"));
		fields.add(spnEnd);
		fields.add(new JLabel("Level"));
		fields.add(spnLevel);
		fields.add(chkLockPosition);
		fields.add(chkLockEdit);
		// Spinners fire on every value change, including those made by readFields.
		ChangeListener fieldChange = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				writeFields();
			}
		};
		spnStart.addChangeListener(fieldChange);
		spnEnd.addChangeListener(fieldChange);
		spnLevel.addChangeListener(fieldChange);
		ActionListener fieldAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				writeFields();
			}
		};
		// The text field and check boxes write back through action events, so a name is only
		// stored on Enter.
		txtName.addActionListener(fieldAction);
		chkLockPosition.addActionListener(fieldAction);
		chkLockEdit.addActionListener(fieldAction);

		// After the panel edits a master audio, its music is reloaded and it becomes the
		// timeline's master audio. Play, Stop and seeking then use it.
		variablePanel.changeListener = new Runnable() {
			public void run() {
				if (selected instanceof TimeEntityMasterAudio) {
					TimeEntityMasterAudio ma = (TimeEntityMasterAudio) selected;
					ma.reloadMusic();
					TimeLine.getInstance().setMasterAudio(ma);
				}
			}
		};
		JPanel editor = new JPanel(new BorderLayout());
		editor.add(fields, BorderLayout.NORTH);
		editor.add(variablePanel, BorderLayout.CENTER);

		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				pressed(e.getX(), e.getY());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				dragged(e.getX(), e.getY());
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Releasing the mouse ends any drag, so further motion is ignored until the next
				// press.
				dragMode = 0;
			}
		};
		canvas.addMouseListener(mouse);
		canvas.addMouseMotionListener(mouse);
		resizeCanvas();

		add(tools, BorderLayout.NORTH);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scroll, editor);
		// Shows the ruler and all levels, plus 20 pixels.
		split.setDividerLocation(RULER + LEVELS * LEVEL_HEIGHT + 20);
		add(split, BorderLayout.CENTER);

		// Redraws about 20 times a second so changes made outside this view's handlers appear. It
		// does nothing while the tab is hidden.
		new Timer(50, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isShowing())
					canvas.repaint();
			}
		}).start();
	}

	/**
	 * Any index not in 0..16, including -1 when nothing is chosen, yields SurfaceBlur.
	 */
	static TimeEntity create(int kind) {
		switch (kind) {
		case 0: return new TimeEntityScene();
		case 1: return new TimeEntityMasterAudio();
		case 2: return new TimeEntityEndAnim();
		case 3: return new TimeEntityBokehDOF();
		case 4: return new TimeEntityBrightnessContrast();
		case 5: return new TimeEntityChrAbb();
		case 6: return new TimeEntityClearScreen();
		case 7: return new TimeEntityCopy2Texture();
		case 8: return new TimeEntityDOF2();
		case 9: return new TimeEntityFog();
		case 10: return new TimeEntityHSV();
		case 11: return new TimeEntityLensDirt();
		case 12: return new TimeEntityPixelize();
		case 13: return new TimeEntityRadialBlur();
		case 14: return new TimeEntityReflect();
		case 15: return new TimeEntityShaderBlur();
		case 16: return new TimeEntityShaderEffect();
		default: return new TimeEntitySurfaceBlur();
		}
	}

	/**
	 * Adds the entity at the given time and level, keeping its length (100 units when it has
	 * none), and selects it.
	 */
	void add(TimeEntity te, double time, int level) {
		// The length is kept, so a pasted 50..80 entity added at 200 becomes 200..230. A zero or
		// negative length becomes 100 units, which is 10 seconds.
		double length = te.getEndTime() - te.getStartTime();
		if (length <= 0)
			length = 100;
		// An unnamed entity is named after its class without the prefix, so TimeEntityFog becomes
		// "Fog".
		if (te.getName() == null || te.getName().isEmpty())
			te.setName(te.getClass().getSimpleName().replace("TimeEntity", ""));
		te.setStartTime(time);
		te.setEndTime(time + length);
		te.setLevel(level);
		TimeLine.getInstance().getEntities().add(te);
		select(te);
		// The canvas may need to grow for the new end time.
		resizeCanvas();
	}

	private static String label(TimeEntity e) {
		return e.getName() == null || e.getName().isEmpty() ? e.getClass().getSimpleName().replace("TimeEntity", "") : e.getName();
	}

	/**
	 * Truncates, so a round trip loses a fraction. At zoom 4, time 12.3 becomes x 49, which maps
	 * back to 12.25.
	 */
	int toX(double time) {
		return (int) (time * zoom);
	}

	double toTime(int x) {
		return x / zoom;
	}

	Rectangle barBounds(TimeEntity e) {
		// The width is at least 1 pixel, so a bar of zero or negative length can still be seen and
		// clicked. The height is one less than the row, leaving a gap between levels.
		return new Rectangle(toX(e.getStartTime()), RULER + e.getLevel() * LEVEL_HEIGHT,
				Math.max(1, toX(e.getEndTime()) - toX(e.getStartTime())), LEVEL_HEIGHT - 1);
	}

	private void resizeCanvas() {
		// The canvas is at least 600 units wide and 100 units past the latest end. With a latest
		// end of 900 at zoom 4, that is 4000 pixels.
		double end = 600;
		for (TimeEntity e : TimeLine.getInstance().getEntities())
			end = Math.max(end, e.getEndTime() + 100);
		canvas.setPreferredSize(new Dimension(toX(end), RULER + LEVELS * LEVEL_HEIGHT));
		canvas.revalidate();
		canvas.repaint();
	}

	void pressed(int x, int y) {
		// A press on the ruler only moves the current time and leaves the selection alone.
		if (y < RULER) {
			setCurrentTime(toTime(x));
			return;
		}
		TimeEntity hit = null;
		for (TimeEntity e : TimeLine.getInstance().getEntities())
			if (barBounds(e).contains(x, y))
				hit = e;
		// A press on empty space deselects.
		select(hit);
		if (hit == null)
			return;
		Rectangle r = barBounds(hit);
		// For a bar at x 100 and 50 wide, x up to 104 resizes the start, x from 146 resizes the
		// end, and anything between moves the bar. On bars narrower than twice EDGE, the start
		// check comes first and wins.
		if (x <= r.x + EDGE)
			dragMode = 2;
		else if (x >= r.x + r.width - EDGE)
			dragMode = 3;
		else
			dragMode = 1;
		dragOffset = toTime(x) - hit.getStartTime();
	}

	void dragged(int x, int y) {
		if (selected == null || dragMode == 0)
			return;
		double t = toTime(x);
		// Locks are checked on every drag event. A locked entity stays put, but the form is still
		// refreshed.
		if (dragMode == 1 && !selected.isLockPosition()) {
			double length = selected.getEndTime() - selected.getStartTime();
			selected.setStartTime(t - dragOffset);
			selected.setEndTime(t - dragOffset + length);
			// The row under the cursor, clamped to the drawn levels. A y of 75 gives (75-20)/20 =
			// 2.
			selected.setLevel(Math.max(0, Math.min(LEVELS - 1, (y - RULER) / LEVEL_HEIGHT)));
		} else if (dragMode == 2 && !selected.isLockEdit() && t < selected.getEndTime()) {
			selected.setStartTime(t);
		} else if (dragMode == 3 && !selected.isLockEdit() && t > selected.getStartTime()) {
			selected.setEndTime(t);
		}
		// The form follows the drag.
		readFields();
		resizeCanvas();
	}

	void select(TimeEntity te) {
		selected = te;
		// Null clears the Variable Panel.
		variablePanel.setVariables(te == null ? null : te.getAttributes(), null, null);
		readFields();
		canvas.repaint();
	}

	private void readFields() {
		updating = true;
		boolean on = selected != null;
		// The form is disabled when nothing is selected.
		for (java.awt.Component c : new java.awt.Component[] { txtName, spnStart, spnEnd, spnLevel, chkLockPosition, chkLockEdit })
			c.setEnabled(on);
		if (on) {
			txtName.setText(selected.getName());
			spnStart.setValue(selected.getStartTime());
			spnEnd.setValue(selected.getEndTime());
			spnLevel.setValue(selected.getLevel());
			chkLockPosition.setSelected(selected.isLockPosition());
			chkLockEdit.setSelected(selected.isLockEdit());
		}
		updating = false;
	}

	private void writeFields() {
		if (updating || selected == null)
			return;
		selected.setName(txtName.getText());
		// The casts hold because these spinners use number models created with Double and Integer
		// values.
		selected.setStartTime((Double) spnStart.getValue());
		selected.setEndTime((Double) spnEnd.getValue());
		selected.setLevel((Integer) spnLevel.getValue());
		selected.setLockPosition(chkLockPosition.isSelected());
		selected.setLockEdit(chkLockEdit.isSelected());
		resizeCanvas();
	}

	/**
	 * Sets the timeline's and the renderer's time and seeks the master audio to it.
	 */
	public void setCurrentTime(double time) {
		TimeLine.getInstance().setCurrentTime(time);
		Renderer.getInstance().setSceneTime((float) time);
		TimeEntityMasterAudio ma = TimeLine.getInstance().getMasterAudio();
		if (ma != null)
			TimeEntityMasterAudio.getAudio().setTime(time - ma.getStartTime());
		canvas.repaint();
	}

	/**
	 * Maps the viewport drag (0..500) onto the visible part of the timeline.
	 */
	public static void setTimelineTimeFromScene(float scTime) {
		// Does nothing until a view has been built.
		if (instance == null)
			return;
		Rectangle visible = instance.scroll.getViewport().getViewRect();
		// Maps scTime in 0..500 linearly over the visible time range. A view at x 400, 800 wide,
		// at zoom 4 shows 100..300, so scTime 250 gives 200.
		double start = instance.toTime(visible.x);
		double span = instance.toTime(visible.width);
		instance.setCurrentTime(start + scTime / 500.0 * span);
	}

	public void switchedToThisTab() {
		// Keeps the selection only if the entity is still in the timeline, and clears it
		// otherwise.
		select(TimeLine.getInstance().getEntities().contains(selected) ? selected : null);
		resizeCanvas();
	}
}
