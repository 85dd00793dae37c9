package gui;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * Small window shown while a project is loaded or saved: the message and a running bar.
 */
public class LoadSaveProgressWindow extends JFrame {
	private static final long serialVersionUID = 1L;
	private JProgressBar bar = new JProgressBar();

	public LoadSaveProgressWindow(String message) {
		super(message);
		setLayout(new BorderLayout());
		add(new JLabel(message, SwingConstants.CENTER), BorderLayout.CENTER);
		add(bar, BorderLayout.SOUTH);
		setSize(300, 90);
		setAlwaysOnTop(true);
		setVisible(true);
	}

	public void startProgressBar() {
		bar.setIndeterminate(true);
	}
}
