/*
 * Describes a font by name and size, Arial at 48 by default, and gets a matching text renderer
 * from the renderer singleton on demand.
 */
package variables;

import com.jogamp.opengl.util.awt.TextRenderer;

import java.io.Serializable;

import opengl.Renderer;

public class FontVariable implements Variable, Serializable{

	private String fontName="Arial";

	private int fontSize=48;
	
	public String name;

	@Override
	public float getScaledValue(float poz) {
		return 0;
	}

	@Override
	public String getName() {
		return toString();
	}
	
	public String group;
	
	public String getGroup() {
		return group;
	}
	
	/**
	 * Returns null while no renderer instance exists. Otherwise it asks the renderer on each call,
	 * so a changed name or size takes effect on the next call.
	 */
	public TextRenderer getFontRenderer(){
		
		if(Renderer.getInstance()==null)return null;
		return Renderer.getInstance().getTextRenderer(fontName, fontSize);
		
	}
	
	public String toString(){
		return "Font: " + fontName + " (" + fontSize +")";
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}
}
