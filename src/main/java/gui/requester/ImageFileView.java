package gui.requester;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

import gui.App;

/**
 * Gives image and model files the model icon in the file chooser; other files keep the default.
 */
public class ImageFileView extends FileView {

	@Override
	public Icon getIcon(File f) {
		String name = f.getName().toLowerCase();
		if (f.isFile() && name.matches(".*\\.(png|jpg|jpeg|bmp|gif|obj|amf)"))
			return App.iconModel;
		return null;
	}
}
