/*
 * Picks a texture by integer ID: IDs of zero or more index the loaded textures in Resources, -1 to
 * -4 pick the renderer's color, ssao, normal and depth buffers, and -10 and below index the
 * renderer's render textures. bindTexture and getTexName read the same ID scheme, and toString
 * shows the name through getTexName.
 */
package variables;

import java.io.Serializable;

import javax.media.opengl.GL2;

import model.Resource;
import model.Resources;

import opengl.Renderer;

public class TextureID implements Variable, Serializable {
	private static final long serialVersionUID = 2843792702821690502L;
	public int ID = 0;
	
	public int rendertexID = 0;
	public String group;

	
	/**
	 * Ignores poz and returns the ID as a float, so the selected texture ID is what callers read.
	 */
	public float getScaledValue(float poz){
		return ID;
	}
	
	public String getName() {
		return "Texture";
	}
	
	public String toString(){
		try{
		return "Texture: " + getTexName(ID);
		}
		catch (Exception e){
			return "Texture: Click to select!";
		}
		
	}

	public String getGroup() {		
		return this.group;
	}
	
	/**
	 * Binds the texture selected by the id; negative ids select renderer buffers
	 * and render textures.
	 * @param gl
	 * @param texid - texture id
	 */
	public static void bindTexture(GL2 gl, TextureID texid){
		if(texid.ID >= 0){
			try{
				Resources.getInstance().bindNthTexture(texid.ID);
			}catch (NullPointerException e){
				gl.glDisable(GL2.GL_TEXTURE_2D);
			}
		}else if(texid.ID == -1){
			Renderer.getInstance().colorBuffer.bind();
			
		}else if(texid.ID == -2){
			Renderer.getInstance().ssaoBuffer.bind();
			
		}else if(texid.ID == -3){
			Renderer.getInstance().normalBuffer.bind();
			
		}else if(texid.ID == -4){
			Renderer.getInstance().depthBuffer.bind();
			
		}else if(texid.ID <= -10){ // render textures
			// Maps -10 to render texture 0 and -12 to index 2; an index out of range is caught
			// below.
			int rtIndex = -texid.ID - 10;
			try{
				Renderer.getInstance().renderTextures[rtIndex].bind();
			}catch (Exception e){
				gl.glDisable(GL2.GL_TEXTURE_2D);
			}
		}
		
	}
	
	public static String getTexName(int id){
		if(id >= 0){
			try{
				Resource r = Resources.getInstance().getNthTexture(id);
				if(r == null)
					return "Texture Not Found";
				else
					return r.getName();
			}catch (Exception e){
				return "Texture Not Found";
			}
		}else if(id == -1){
			return Renderer.getInstance().colorBuffer.getName();
			
		}else if(id == -2){
			return Renderer.getInstance().ssaoBuffer.getName();
			
		}else if(id == -3){
			return Renderer.getInstance().normalBuffer.getName();
			
		}else if(id == -4){
			return Renderer.getInstance().depthBuffer.getName();
						
		}else if(id == -5){
			// -5 has a name here, but bindTexture has no branch for it, so it binds nothing.
			return "Screen (current)";
			
		}else if(id <= -10){ // render textures
			int rtIndex = -id - 10;
			try{
				return Renderer.getInstance().renderTextures[rtIndex].getName();
			}catch (Exception e){
				return "Texture Not Found";
			}
		}else{
			return "Texture Not Found";
		}
	}

	
}
