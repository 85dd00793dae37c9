/*
 * Holds a scene index in the public ID field, returned as a float by getScaledValue; the name and
 * label are fixed strings.
 */
package variables;

import java.io.Serializable;

public class SceneID implements Variable, Serializable{


	@Override
	public float getScaledValue(float poz) {
		return ID;
	}
	public String toString(){
		return "Scene ID";
	}
	public int ID=0;
	@Override
	public String getName() {
		return "Scene";
	}
	
	public String group;
	
	@Override
	public String getGroup() {
		return group;
	}
	
}
