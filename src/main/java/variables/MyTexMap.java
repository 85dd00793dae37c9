/*
 * Selects a texture source by tex_type and tex_num and either binds it or, for render targets,
 * hands out its ERenderTexture so callers can render into it. Every method reaches the renderer
 * singleton at call time. getScaledValue always returns 1.
 */
package variables;

import java.io.Serializable;

import javax.media.opengl.GL2;

import model.Resources;

import opengl.ERenderTexture;
import opengl.Renderer;

public class MyTexMap implements Variable, Serializable {

	public String group;
	public int tex_type = 0;
	public int tex_num = 0;
	private String name = "MyTexMap";
	public boolean onlyRenderTextures = false;

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public float getScaledValue(float poz) {
		return 1;
	}

	/**
	 * tex_type picks the source: 0 the nth resource texture, 1 to 4 renderer buffers, 5 the
	 * current texture, 6 renderTextures[tex_num]. Any other value binds nothing.
	 */
	public void bind() {

		GL2 gl = Renderer.getInstance().getGL2();

		// When the resource texture can't be bound, 2D texturing is turned off instead.
		if (tex_type == 0) {
			try {
				Resources.getInstance().bindNthTexture(tex_num);
			} catch (Exception e) {
				gl.glDisable(GL2.GL_TEXTURE_2D);
			}
		}
		if (tex_type == 1) {
			Renderer.getInstance().colorBuffer.bind();
		}
		if (tex_type == 2) {
			Renderer.getInstance().ssaoBuffer.bind();
		}
		if (tex_type == 3) {
			Renderer.getInstance().normalBuffer.bind();
		}
		if (tex_type == 4) {
			Renderer.getInstance().depthBuffer.bind();
		}
		if (tex_type==5){
			Renderer.getInstance().currentTexture.bind();
		}
		// For type 6, an out-of-range tex_num is swallowed and nothing is bound.
		try{
		if (tex_type==6){
			Renderer.getInstance().renderTextures[tex_num].bind();
		}
		}catch(Exception e){

		}
	}

	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Returns null for tex_type 0, for unknown types, and for a type 6 index outside
	 * renderTextures.
	 */
	public ERenderTexture getRenderTexture(){
		if (tex_type == 1) {
			return Renderer.getInstance().colorBuffer;
		}
		if (tex_type == 2) {
			return Renderer.getInstance().ssaoBuffer;
		}
		if (tex_type == 3) {
			return Renderer.getInstance().normalBuffer;
		}
		if (tex_type == 4) {
			return Renderer.getInstance().depthBuffer;
		}
		if (tex_type==5){
			return Renderer.getInstance().currentTexture;
		}
		try{
		if (tex_type==6){
			return Renderer.getInstance().renderTextures[tex_num];
		}
		}catch(Exception e){
			return null;
		}
		return null;
	}
	
	/**
	 * A null render texture raises a NullPointerException that the catch absorbs, so this call
	 * does nothing for types that have no render texture.
	 */
	public void renderToTexture_Deprecated(){
		try{
		getRenderTexture().renderToTexture_DEPRECATED();
		}catch(Exception e){
			
		}
	}
	
	public void bindFrameBuffer(){
		try{
		getRenderTexture().bindFrameBuffer();
		}
		catch(Exception e){
			
		}
	}
	

	/**
	 * A static release that doesn't depend on tex_type.
	 */
	public void releaseFrameBuffer(){
		ERenderTexture.releaseFrameBuffer();
	}

	
	public String toString(){
		return name;
	}

	@Override
	public String getGroup() {
		return group;
	}
}
