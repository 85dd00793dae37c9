/*
 * Shows a thumbnail of the file picked in a JFileChooser. The constructor subscribes to
 * selected-file changes. propertyChange reads the file with ImageIO and scales it to 150 pixels on
 * its longer side. It keeps null for directories, non-images and read errors. paintComponent
 * centres whatever is stored.
 */
package gui.requester;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * File chooser accessory that shows a thumbnail of the selected image.
 */
public class ImagePreview extends JComponent implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	private static final int SIZE = 150;
	private Image thumbnail = null;

	public ImagePreview(JFileChooser chooser) {
		setPreferredSize(new Dimension(SIZE + 10, SIZE));
		chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, this);
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		thumbnail = null;
		File file = (File) e.getNewValue();
		if (file != null && file.isFile()) {
			try {
				Image img = ImageIO.read(file);
				if (img != null) {
					// The -1 keeps the aspect ratio, so a 300×200 image becomes 150×100, and a
					// 200×300 image becomes 100×150.
					thumbnail = img.getWidth(null) > img.getHeight(null)
							? img.getScaledInstance(SIZE, -1, Image.SCALE_SMOOTH)
							: img.getScaledInstance(-1, SIZE, Image.SCALE_SMOOTH);
				}
			} catch (Exception ex) {
				thumbnail = null;
			}
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (thumbnail != null) {
			int x = (getWidth() - thumbnail.getWidth(null)) / 2;
			int y = (getHeight() - thumbnail.getHeight(null)) / 2;
			// The max keeps a left margin of at least 5 pixels.
			g.drawImage(thumbnail, Math.max(x, 5), Math.max(y, 0), null);
		}
	}
}
