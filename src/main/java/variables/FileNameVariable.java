package variables;

import java.io.Serializable;

/**
 * A file path picked by the user, e.g. the master audio's music file. The group names the picker's
 * label.
 */
public class FileNameVariable implements Variable, Serializable {
	private static final long serialVersionUID = 1L;
	public String group;
	public int type;
	private String filename = "";

	public FileNameVariable(int type) {
		this.type = type;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	@Override
	public float getScaledValue(float poz) {
		return 0;
	}

	@Override
	public String getName() {
		return "File";
	}

	@Override
	public String getGroup() {
		return group;
	}

	public String toString() {
		return "File: " + filename;
	}
}
