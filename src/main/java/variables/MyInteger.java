/*
 * Wraps a named int with optional lower and upper bounds, each switched on by its own flag.
 * setInteger stores the value as given; the bounds and flags are only stored and exposed through
 * their getters and setters.
 */
package variables;

import java.io.Serializable;

public class MyInteger implements Variable, Serializable{

	private int integer;

	public String group;
	
	public int getMAX() {
		return MAX;
	}
	
	
	private String name="Integer";
	

	public MyInteger(String name, int value) {
		this.integer = value;
		this.name = name;
		this.maxON=false;
		this.minON=false;
	}
	
	private int MAX;
	private boolean maxON;

	/**
	 * isMin decides which bound min_max fills; the other bound stays 0 with its flag off. For
	 * example, ("n", 5, 10, true) gives MIN 10, minON true and maxON false.
	 */
	public MyInteger(String name, int value, int min_max, boolean isMin) {
		this.integer = value;
		this.name = name;
		if(isMin){
			this.maxON=false;
			this.minON=true;
			this.MIN=min_max;
		}
		else{
		this.maxON=true;
		this.minON=false;
		this.MAX=min_max;
		}
	}

	
	private int MIN;
	private boolean minON;

	public MyInteger(String name, int value,int min,  int max) {
		this.integer = value;
		this.name = name;
		this.maxON=true;
		this.minON=true;
		this.MAX=max;
		this.MIN=min;
	}

	public int getInteger() {
		return integer;
	}

	public void setInteger(int integer) {
		this.integer = integer;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}

	@Override
	public float getScaledValue(float poz) {

		return integer;
	}
	
	/**
	 * A null name yields plain "Integer"; otherwise the text has the form "speed : 5 [int]".
	 */
	public String toString(){
		if(name==null) return "Integer";
		return name + " : " + integer + " [int]";
	}

	@Override
	public String getGroup() {
		return group;
	}


	public void setMAX(int max) {
		MAX = max;
	}


	public boolean isMaxON() {
		return maxON;
	}


	public void setMaxON(boolean maxON) {
		this.maxON = maxON;
	}


	public int getMIN() {
		return MIN;
	}


	public void setMIN(int min) {
		MIN = min;
	}


	public boolean isMinON() {
		return minON;
	}


	public void setMinON(boolean minON) {
		this.minON = minON;
	}
	
}
