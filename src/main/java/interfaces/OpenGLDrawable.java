package interfaces;

import javax.media.opengl.GL2;

/**
 * Anything the Renderer can draw: models, textures, scenes, entities and the timeline. The second
 * form draws at a given scene or timeline time.
 */
public interface OpenGLDrawable {
	public void glDraw(GL2 gl);

	public void glDraw(GL2 gl, float poz);
}
