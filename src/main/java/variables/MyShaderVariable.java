/*
 * Refers to a shader program by ID and keeps a list of Uniform entries. The program reference is
 * transient and is looked up again by ID in the renderer's shader list by getShaderprogram and by
 * a non-zero setID.
 */
package variables;

import java.io.Serializable;
import java.util.ArrayList;

import model.MyShaderProgram;

import opengl.Renderer;

public class MyShaderVariable implements Variable, Serializable {
	
	public String group;
	private int ID = 0;

	private transient MyShaderProgram shaderprogram = null;

	private ArrayList<Uniform> uniforms = new ArrayList<Uniform>();

	/**
	 * Matches uniforms by position. Existing entries take the program's names and types but keep
	 * their lines, new entries get a default MyLine, and entries past the program's count stay in
	 * the list.
	 */
	public void linkUniforms(MyShaderProgram shaderprogram) {

		if (shaderprogram == null)
			return;
		if (shaderprogram.getUniforms() == null)
			return;

		int i = 0;

		for (Uniform u : shaderprogram.getUniforms()) {

			if (i < uniforms.size()) {
				Uniform current = uniforms.get(i);
				current.name = u.name;
				current.setType(u.getType());
			} else {
				Uniform current = new Uniform();
				current.name = u.name;
				current.line = new MyLine();
				current.setType(u.getType());
				uniforms.add(current);
			}
			i++;

		}

	}

	public ArrayList<Uniform> getUniforms() {
		return uniforms;
	}

	public void setUniforms(ArrayList<Uniform> uniforms) {
		this.uniforms = uniforms;
	}

	public MyShaderProgram getShaderprogram() {
		
		getShaderProgramByID();
		
		return shaderprogram;
	}

	/**
	 * Searches only when nothing is cached or when the cached id differs from ID. If no program
	 * matches, the cached reference stays as it was.
	 */
	private void getShaderProgramByID(){
		if (shaderprogram == null) {

			for (MyShaderProgram sp : Renderer.getInstance().getShaders()) {
				if (ID == sp.getId()) {
					shaderprogram = sp;
					break;
				}
			}

		} else if (shaderprogram != null && ID != shaderprogram.getId()) {
			for (MyShaderProgram sp : Renderer.getInstance().getShaders()) {
				if (ID == sp.getId()) {
					shaderprogram = sp;
					break;
				}
			}
		}
	}
	
	public int getID() {
		return ID;
	}

	public void setID(int id) {
		ID = id;
		if (ID == 0){
			uniforms.clear();
		}
		else{
			getShaderProgramByID();
		}
	}

	@Override
	public float getScaledValue(float poz) {
		return ID;
	}

	@Override
	public String getName() {
		return "Shader";
	}

	/**
	 * The null check comes first, so ID 0 with nothing cached still shows the select prompt.
	 */
	public String toString() {
		if (shaderprogram == null)
			return "Shader: Click to select";
		else if (ID == 0)
			return "Shader: None";
		else
			return "Shader: " + shaderprogram.getName() + "  (...)";
	}
	
	@Override
	public String getGroup() {
		return group;
	}
}
