/*
 * Copies whatever was last rendered into one of the Renderer's render textures. The target is
 * chosen by the 1-based tex_num of the target map, which the constructor sets to the first render
 * texture.
 */
package timeline;

import java.util.ArrayList;

import javax.media.opengl.GL2;

import opengl.ERenderTexture;
import opengl.Renderer;

import util.Utils;

import variables.MyTexMap;
import variables.Variable;

public class TimeEntityCopy2Texture extends TimeEntity {

	private static final long serialVersionUID = -1469004508393641897L;
	private MyTexMap outMap = new MyTexMap();
	
	public TimeEntityCopy2Texture() {
		outMap.onlyRenderTextures = true;
		outMap.tex_type = 5;
		outMap.tex_num = 1;
		outMap.setName("Target texture");
		outMap.group = "Target texture";
		name = "Screen to Texture";
	}

	@Override
	public void glDraw(GL2 gl) {
		glDraw(gl, 0);
	}

	@Override
	public void glDraw(GL2 gl, float poz) {
		poz = (float) (500 *(poz - startTime) / (endTime -startTime));
		int tex = outMap.tex_num;
		// tex_num is 1-based; a value of 0 becomes -1, which means no target, and nothing is
		// drawn.
		tex--;
		// An index past the end of renderTextures throws inside this try and is ignored, so the
		// call draws nothing.
		try {
		if (tex != -1) {

			ERenderTexture rTex = ERenderTexture.getGLLastFBBound();
			// If another render texture's framebuffer was bound last, its texture is drawn as a
			// full-screen quad into the target. Otherwise, when nothing is reported or the target
			// itself was bound last, renderToTexture_DEPRECATED does the copy.
			if (rTex != null && rTex != Renderer.getInstance().renderTextures[tex]) {
				Renderer.getInstance().renderTextures[tex].bindFrameBuffer();
				gl.glDisable(GL2.GL_LIGHTING);
				gl.glDisable(GL2.GL_DEPTH_TEST);
				gl.glEnable(GL2.GL_TEXTURE_2D);
				rTex.bind();
				Utils.ScreenQuad(gl);
				Renderer.getInstance().renderTextures[tex].releaseFrameBuffer();
			} else {
				Renderer.getInstance().renderTextures[tex].renderToTexture_DEPRECATED();
			}
		}
		} catch(ArrayIndexOutOfBoundsException e) {}
	}

	@Override
	public ArrayList<Variable> getAttributes() {
		ArrayList<Variable> var = new ArrayList<Variable>();
		var.add(outMap);
		return var;
	}

}
