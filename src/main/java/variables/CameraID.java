/*
 * Holds a camera index in the public ID field, which getScaledValue hands out as a float; the name
 * and label are fixed strings.
 */
package variables;

import java.io.Serializable;

public class CameraID implements Variable, Serializable{

	public String group;


	@Override
	public float getScaledValue(float poz) {
		return ID;
	}
	public String toString(){
		return "Cam ID";
	}
	public int ID=0;
	@Override
	public String getName() {
		return "Cam";
	}
	@Override
	public String getGroup() {
		return group;
	}
}
