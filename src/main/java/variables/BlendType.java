/*
 * Stores a named OpenGL blend mode and applies it to a GL2 context on request. The mode starts as
 * OFF unless the constructor is given one, and blend() turns it into glBlendEquation and
 * glBlendFunc calls. getScaledValue always returns 0, so this variable carries no numeric value.
 */
package variables;

import java.io.Serializable;

import javax.media.opengl.GL2;

public class BlendType implements Variable, Serializable{
	
	public static enum BLENDTYPE{OFF, ADDITIVE, SUBTRACTIVE, NORMAL, MAX};
	String name;
	private BLENDTYPE blend_type;
	
	public void setBlendtype(BLENDTYPE blendtype) {
		this.blend_type = blendtype;
	}
	
	public BLENDTYPE getBlendtype() {
		return blend_type;
	}
	
	public BlendType(String name) {
		this.blend_type = BLENDTYPE.OFF;
		this.name = name;
	}
	
	public BlendType(String name, BLENDTYPE blend_type) {
		this.blend_type = blend_type;
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public float getScaledValue(float poz) {
		return 0;
	}
	
	public String toString(){
		return name;
	}
	
	/**
	 * Does nothing when gl is null, because that check guards the whole else-if chain. OFF only
	 * disables GL_BLEND and leaves the equation and factors as they were. SUBTRACTIVE uses reverse
	 * subtract, so the result is the destination minus the source scaled by source alpha.
	 */
	public void blend(GL2 gl){
		if(gl!=null)
		if(blend_type==BLENDTYPE.OFF){
			gl.glDisable(GL2.GL_BLEND);
		}else
		if(blend_type==BLENDTYPE.ADDITIVE){
			gl.glBlendEquation(GL2.GL_FUNC_ADD);
			gl.glEnable(GL2.GL_BLEND);
			gl.glBlendFunc (GL2.GL_SRC_ALPHA, GL2.GL_ONE);
		}else
		
		if(blend_type==BLENDTYPE.SUBTRACTIVE){
			gl.glBlendEquation(GL2.GL_FUNC_REVERSE_SUBTRACT);
			gl.glEnable(GL2.GL_BLEND);
			gl.glBlendFunc (GL2.GL_SRC_ALPHA, GL2.GL_ONE);
		}else
	
		if(blend_type==BLENDTYPE.NORMAL){
			gl.glBlendEquation(GL2.GL_FUNC_ADD);
			gl.glEnable(GL2.GL_BLEND);
			gl.glBlendFunc (GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
		}else
		
		if(blend_type==BLENDTYPE.MAX){
			gl.glBlendEquation(GL2.GL_FUNC_ADD);
			gl.glEnable(GL2.GL_BLEND);
			gl.glBlendFunc (GL2.GL_SRC_COLOR, GL2.GL_ONE_MINUS_SRC_ALPHA);
		}
	}
	

	public String group;

	@Override
	public String getGroup() {
		return group;
	}
	
}
