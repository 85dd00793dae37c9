/*
 * Named on/off Variable that starts enabled unless the two-argument constructor says otherwise;
 * its state is read through getBool, because getScaledValue always returns 0.
 */
package variables;

import java.io.Serializable;

public class Toggle implements Variable, Serializable{	
	/**
	 * No constructor sets this, so getGroup returns null until it is assigned.
	 */
	public String group;
	String name;
	boolean bool = true;
	
	public Toggle(String name){
		this.name = name;
	}
	
	public Toggle(String name, boolean enabled) {
		this.name = name;
		bool = enabled;
	}

	public float getScaledValue(float poz){
		return 0;
	}
	
	public String getName(){
		return name;
	}
	
	public void setBool(boolean truefalse){
		this.bool = truefalse;
	}
	public boolean getBool(){
		return bool;
	}
	
	public String toString(){
		return name;
	}

	public String getGroup() {		
		return group;
	}

}
