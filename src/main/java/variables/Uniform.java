/*
 * Describes a shader uniform by its name and type, and keeps the settings of its MyLine (type
 * code, scale, bool and texture-selector flags) matched to that type.
 */
package variables;

import java.io.Serializable;

public class Uniform implements Serializable{
	private static final long serialVersionUID = 8434062233038953750L;
	public String name;
	public enum Type{
		BOOL,
		INT,
		FLOAT,
		SAMPLER2D,
	}


	
	Type type = null;
	public MyLine line = new MyLine("line",0,25);
	
	
	
	public void setType(Type newtype){
		// Scale is reset only when the type changes, so repeating the same type keeps the current
		// scale; float and sampler2d get 20, int 10, bool 2.
		if(type != newtype){
			line.scale = 20;
			line.isTextureSelector = false;
			line.isBool = false;
			if(newtype == Type.INT)
				line.scale = 10;
			if(newtype == Type.BOOL)
				line.scale = 2;
		}
		
		
		type = newtype;
	
		if(type == Type.BOOL){
			line.type = 4;
			line.isBool = true;
			line.isTextureSelector = false;
		}
		if(type == Type.INT){
			line.isBool = false;
			line.type = 4;
			line.isTextureSelector = false;
		}
		
		if(type == Type.SAMPLER2D){
			line.isBool = false;
			line.type = 4;
			line.isTextureSelector = true;
		}
		
		if(type == Type.FLOAT){
			line.type = 0;
			line.isBool = false;
			line.isTextureSelector = false;
		}
		
			
		
		
	}
	
	
	
	/**
	 * Type names are matched ignoring case; an unknown name leaves the type as it was.
	 */
	public void setType(String newtype){
		Type prevType = type;
		
		String t = newtype.toLowerCase();
		
		
		if(t.equals("int")){
			line.type = 4;
			line.isBool = false;
			line.isTextureSelector = false;
			type = Type.INT;
		}
		if(t.equals("bool")){
			line.type = 4;
			line.isBool = true;
			line.isTextureSelector = false;
			type = Type.BOOL;
		}
		
		if(t.equals("sampler2d")){
			line.isBool = false;
			line.type = 4;
			line.isTextureSelector = true;
			type = Type.SAMPLER2D;
		}
		
		if(t.equals("float")){
			line.type = 0;
			line.isBool = false;
			line.isTextureSelector = false;
			type = Type.FLOAT;
		}
		
		// On a fresh uniform, setType("vec3") leaves type null, yet this block still runs, giving
		// scale 20 with both flags false.
		if((prevType == null) || (prevType != type)){
			line.scale = 20;
			line.isTextureSelector = type == Type.SAMPLER2D;
			line.isBool = type == Type.BOOL;
			if(t.equals("int"))
				line.scale = 10;
			if(t.equals("bool"))
				line.scale = 2;
		}
		
		
	}
	
	public Type getType(){
		return type;
	}
	
	public String toString(){
		return "Uniform";
	}
	
}
