/*
 * Holds a model index plus a mode flag. In mode 0 getName reports the fixed "Model"; in any other
 * mode it reports the editable name, which toString always returns.
 */
package variables;

import java.io.Serializable;

public class ModelID implements Variable, Serializable{

	public int ID=0;
	public int mode=0;
	public String group;
	
	private String name="Model: Click to select!";
	
	public ModelID(int mode){
		this.mode=mode;
	}

	@Override
	public float getScaledValue(float poz) {
		return ID;
	}
	
	public void setName(String newname){
		name=newname;
	}

	@Override
	public String getName() {
		if(mode==0)
		return "Model";
		else 
			return name;
	}
	
	public String toString(){
		return name;
	}

	@Override
	public String getGroup() {
		return group;
	}
	
}
