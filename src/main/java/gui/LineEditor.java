/*
 * A graph editor for one MyLine curve. The upper strip edits the line's type, scale and play
 * count, has copy and paste buttons, and sets the two App move-line flags. The lower curve panel
 * draws the curve and maps mouse events onto the line's points. Positions convert between screen
 * pixels and a fixed 0..500 line space, so both the drawing and the mouse handlers depend on the
 * panel's current size. setLine chooses the line that is edited and fills the controls, with the
 * updating flag raised so that those controls do not write back into the line.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import util.MyClipboard;

import variables.MyLine;

/**
 * Edits one MyLine: the curve box spans x 0..500 (time) and y 0..500, y=250 reading zero. A click
 * adds a point, a drag moves the nearest point (or the whole line, along the axes allowed by
 * App.lineEditorAllowMoveLineX / Y), a right click deletes the nearest point.
 */
public class LineEditor extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * The position in this array is the value stored in line.type, so the combo box index and the
	 * type number are the same value, and setLine clamps out-of-range types to fit it.
	 */
	static final String[] TYPES = { "Linear", "Lagrange", "Cosine", "Step", "Step (rounded)", "Catmull-Rom" };

	MyLine line = null;
	/**
	 * This is the point being dragged. It is the same object as the one in line.points, so moving
	 * it moves the point in the line.
	 */
	private Point2D dragged = null;
	/**
	 * This is the line-space position of the last mouse event while the whole line is dragged. It
	 * is updated on each drag event, so each step shifts the line by the distance since the
	 * previous event only.
	 */
	private Point2D dragFrom = null;
	final JLabel lblName = new JLabel(" ");
	final JComboBox<String> cmbType = new JComboBox<String>(TYPES);
	final JSpinner spnScale = new JSpinner(new SpinnerNumberModel(1.0, -100000.0, 100000.0, 0.1));
	final JSpinner spnPlaytimes = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 1000.0, 1.0));
	final JCheckBox chkMoveX = new JCheckBox("Move line X");
	final JCheckBox chkMoveY = new JCheckBox("Move line Y");
	final JButton btnCopy = new JButton("Copy");
	final JButton btnPaste = new JButton("Paste");
	/**
	 * This stays true while setLine fills the controls. Those calls fire the combo and spinner
	 * listeners, and without this flag the spinner listener would write the old line's play count
	 * into the new line.
	 */
	private boolean updating = false;

	final JPanel curve = new JPanel() {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			g.setColor(Color.darkGray);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.gray);
			// This gray line marks line-space y 250, which is where a curve value of zero is
			// drawn.
			g.drawLine(0, toScreenY(250), getWidth(), toScreenY(250));
			if (line == null)
				return;
			g.setColor(Color.yellow);
			int prev = 0;
			// The curve is sampled once per pixel column. Column px maps to time px*500/width, so
			// on a 250-pixel-wide panel column 100 samples time 200.
			for (int px = 0; px < getWidth(); px++) {
				float v = line.getScaledValue(px * 500f / getWidth());
				// The scaled value is divided back by the scale around y 250, so a value equal to
				// line.scale lands on line-space y 500, the bottom edge.
				int y = toScreenY(250 + v * 250 / line.scale);
				if (px > 0)
					g.drawLine(px - 1, prev, px, y);
				prev = y;
			}
			g.setColor(Color.white);
			for (Point2D p : line.points)
				g.fillRect(toScreenX(p.getX()) - 3, toScreenY(p.getY()) - 3, 7, 7);
		}
	};

	public LineEditor() {
		super(new BorderLayout());
		curve.setPreferredSize(new Dimension(500, 200));
		JPanel settings = new JPanel(new GridLayout(2, 0));
		settings.add(lblName);
		settings.add(cmbType);
		settings.add(new JLabel("Scale"));
		settings.add(spnScale);
		settings.add(new JLabel("Play times"));
		settings.add(spnPlaytimes);
		settings.add(chkMoveX);
		settings.add(chkMoveY);
		settings.add(btnCopy);
		settings.add(btnPaste);
		add(settings, BorderLayout.NORTH);
		add(curve, BorderLayout.CENTER);

		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (line == null)
					return;
				Point2D near = nearest(e.getX(), e.getY());
				// A right click removes the point under the cursor, but never the last remaining
				// one. It removes nothing when no point is within reach.
				if (SwingUtilities.isRightMouseButton(e)) {
					if (near != null && line.points.size() > 1)
						line.points.remove(near);
				} else if (App.lineEditorAllowMoveLineX || App.lineEditorAllowMoveLineY) {
					dragFrom = new Point2D.Double(toLineX(e.getX()), toLineY(e.getY()));
				} else if (near != null) {
					dragged = near;
				} else {
					// A press on empty space inserts a new point at the cursor's line-space
					// position.
					line.insertPoint(new Point2D.Double(toLineX(e.getX()), toLineY(e.getY())));
				}
				curve.repaint();
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (line == null)
					return;
				double x = toLineX(e.getX()), y = toLineY(e.getY());
				if (dragged != null) {
					// The point is moved in place, and line.sort() runs after each move while the
					// point keeps its identity.
					dragged.setLocation(x, y);
					line.sort();
				} else if (dragFrom != null) {
					// An axis that is not allowed contributes no shift, so with only X allowed
					// every point keeps its y.
					double dx = App.lineEditorAllowMoveLineX ? x - dragFrom.getX() : 0;
					double dy = App.lineEditorAllowMoveLineY ? y - dragFrom.getY() : 0;
					for (Point2D p : line.points)
						p.setLocation(p.getX() + dx, p.getY() + dy);
					dragFrom.setLocation(x, y);
				}
				curve.repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				dragged = null;
				dragFrom = null;
			}
		};
		curve.addMouseListener(mouse);
		curve.addMouseMotionListener(mouse);

		cmbType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The type is written only for user changes; during setLine the updating flag
				// blocks it.
				if (line != null && !updating)
					line.type = cmbType.getSelectedIndex();
				curve.repaint();
			}
		});
		ChangeListener spinners = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (line != null && !updating) {
					// Either spinner writes both values, which is why setLine has to suppress this
					// listener while it loads a line.
					line.scale = ((Number) spnScale.getValue()).floatValue();
					line.playtimes = ((Number) spnPlaytimes.getValue()).floatValue();
				}
				curve.repaint();
			}
		};
		spnScale.addChangeListener(spinners);
		spnPlaytimes.addChangeListener(spinners);
		ActionListener moveFlags = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Both flags are set from the checkboxes on each click, and mousePressed reads
				// them on the next press.
				App.lineEditorAllowMoveLineX = chkMoveX.isSelected();
				App.lineEditorAllowMoveLineY = chkMoveY.isSelected();
			}
		};
		chkMoveX.addActionListener(moveFlags);
		chkMoveY.addActionListener(moveFlags);
		btnCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (line != null)
					MyClipboard.copyMyLineToClipBoard(line);
			}
		});
		btnPaste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MyLine pasted = MyClipboard.pasteMyLineFromClipboard();
				if (line != null && pasted != null) {
					// The pasted values are copied into the current MyLine object rather than
					// replacing it, so whoever holds that line sees the change. setLine then
					// reloads the controls.
					line.points = pasted.points;
					line.type = pasted.type;
					line.scale = pasted.scale;
					line.playtimes = pasted.playtimes;
					setLine(line);
				}
			}
		});
	}

	public void setLine(MyLine line) {
		this.line = line;
		updating = true;
		if (line != null) {
			lblName.setText(line.getName());
			// An out-of-range type is clamped into the combo box, so type 9 shows as index 5 and
			// -1 shows as index 0.
			cmbType.setSelectedIndex(Math.max(0, Math.min(TYPES.length - 1, line.type)));
			spnScale.setValue((double) line.scale);
			spnPlaytimes.setValue((double) line.playtimes);
		}
		updating = false;
		curve.repaint();
	}

	/**
	 * Returns the first point in list order whose screen position lies within 5 pixels on both
	 * axes, or null if none does.
	 */
	private Point2D nearest(int sx, int sy) {
		for (Point2D p : line.points)
			if (Math.abs(toScreenX(p.getX()) - sx) <= 5 && Math.abs(toScreenY(p.getY()) - sy) <= 5)
				return p;
		return null;
	}

	int toScreenX(double x) {
		// The cast truncates, so on a 250-pixel-wide panel x 3 maps to pixel 1.
		return (int) (x * curve.getWidth() / 500.0);
	}

	int toScreenY(double y) {
		return (int) (y * curve.getHeight() / 500.0);
	}

	double toLineX(int sx) {
		// The width is taken as at least 1, so the division stays defined before the panel has
		// been laid out.
		return sx * 500.0 / Math.max(1, curve.getWidth());
	}

	double toLineY(int sy) {
		return sy * 500.0 / Math.max(1, curve.getHeight());
	}
}
