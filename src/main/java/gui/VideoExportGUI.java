/*
 * A single video export window whose fields are copied into VideoExport's static settings when
 * Export is pressed. getInstance creates the window the first time it is needed, and setProgress
 * is the static entry point that updates its progress bar. export stores every setting first and
 * then checks that the chosen region is usable. It needs a timeline selection for the selected
 * region and master audio for the music region.
 */
package gui;

import ch.randelshofer.media.avi.AVIOutputStream;

import gui.time.ViewTimeline;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import timeline.TimeLine;

import util.VideoExport;

/**
 * Video export window: region, frame rate, quality, format, bit depth and output file, then
 * Export renders the timeline into an AVI file.
 */
public class VideoExportGUI extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * This is created the first time getInstance or setProgress runs and is reused afterwards.
	 */
	private static VideoExportGUI instance = null;

	final JComboBox<VideoExport.RegionType> cmbRegion = new JComboBox<VideoExport.RegionType>(VideoExport.RegionType.values());
	/**
	 * Both spinners start from VideoExport's free-region values as they are when the window is
	 * first built.
	 */
	final JSpinner spnStart = new JSpinner(new SpinnerNumberModel(VideoExport.renderRegionStartFree, -1e9, 1e9, 1.0));
	final JSpinner spnEnd = new JSpinner(new SpinnerNumberModel(VideoExport.renderRegionEndFree, -1e9, 1e9, 1.0));
	final JSpinner spnFps = new JSpinner(new SpinnerNumberModel(30, 1, 240, 1));
	final JSpinner spnQuality = new JSpinner(new SpinnerNumberModel(100, 0, 100, 1));
	final JComboBox<AVIOutputStream.VideoFormat> cmbFormat = new JComboBox<AVIOutputStream.VideoFormat>(AVIOutputStream.VideoFormat.values());
	final JComboBox<Integer> cmbDepth = new JComboBox<Integer>(new Integer[] { 4, 8, 24 });
	final JTextField txtFile = new JTextField("output.avi");
	final JButton btnExport = new JButton("Export");
	private final JProgressBar progress = new JProgressBar(0, 100);

	public static VideoExportGUI getInstance() {
		if (instance == null)
			instance = new VideoExportGUI();
		return instance;
	}

	public static void setProgress(int value) {
		getInstance().progress.setValue(value);
		// paintImmediately paints the bar at once instead of queueing a repaint, so progress shows
		// even while the caller keeps the event thread busy.
		getInstance().progress.paintImmediately(getInstance().progress.getVisibleRect());
	}

	private VideoExportGUI() {
		super("Video export");
		// The defaults are the JPG format at 24-bit depth.
		cmbFormat.setSelectedItem(AVIOutputStream.VideoFormat.JPG);
		cmbDepth.setSelectedItem(24);
		JPanel fields = new JPanel(new GridLayout(0, 2));
		fields.add(new JLabel("Region"));
		fields.add(cmbRegion);
		fields.add(new JLabel("Start (free region)"));
		fields.add(spnStart);
		fields.add(new JLabel("End (free region)"));
		fields.add(spnEnd);
		fields.add(new JLabel("Frames per second"));
		fields.add(spnFps);
		fields.add(new JLabel("Quality"));
		fields.add(spnQuality);
		fields.add(new JLabel("Format"));
		fields.add(cmbFormat);
		fields.add(new JLabel("Bit depth"));
		fields.add(cmbDepth);
		JButton btnFile = new JButton("File...");
		fields.add(btnFile);
		fields.add(txtFile);
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(progress, BorderLayout.CENTER);
		bottom.add(btnExport, BorderLayout.EAST);
		add(fields, BorderLayout.CENTER);
		add(bottom, BorderLayout.SOUTH);
		pack();

		btnFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jfc = new JFileChooser();
				if (jfc.showSaveDialog(VideoExportGUI.this) == JFileChooser.APPROVE_OPTION)
					txtFile.setText(jfc.getSelectedFile().getAbsolutePath());
			}
		});
		btnExport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				export();
			}
		});
	}

	void export() {
		// The settings are stored before the region checks, so a rejected export still leaves them
		// in VideoExport.
		VideoExport.renderRegionStartFree = ((Number) spnStart.getValue()).doubleValue();
		VideoExport.renderRegionEndFree = ((Number) spnEnd.getValue()).doubleValue();
		VideoExport.setFPS((Integer) spnFps.getValue());
		VideoExport.setQuality((Integer) spnQuality.getValue());
		VideoExport.setFormat((AVIOutputStream.VideoFormat) cmbFormat.getSelectedItem());
		VideoExport.setBitDepth((Integer) cmbDepth.getSelectedItem());
		VideoExport.setFileName(txtFile.getText());
		VideoExport.RegionType region = (VideoExport.RegionType) cmbRegion.getSelectedItem();
		// An export of the selected region with nothing selected on the timeline, or of the music
		// region without master audio, returns without exporting or giving a message.
		if (region == VideoExport.RegionType.SELECTED && MainFrame.getInstance().panTimeLine.selected == null)
			return;
		if (region == VideoExport.RegionType.MUSIC && TimeLine.getInstance().getMasterAudio() == null)
			return;
		// The current timeline selection is passed along whatever the region is.
		VideoExport.setRegion(region, MainFrame.getInstance().panTimeLine.selected);
		VideoExport.export();
	}
}
