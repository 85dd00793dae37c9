/*
 * Base class for timeline items, holding a start and end time, a level, a name and two lock flags;
 * it is serializable so these survive saving. Its draw methods do nothing and getAttributes
 * returns null, and effect subclasses override them. Subclasses bind their shader and input
 * textures first, then call renderScreenSpaceQuadToTexture to write the result.
 */
package timeline;

import interfaces.OpenGLDrawable;

import java.io.Serializable;
import java.util.ArrayList;

import javax.media.opengl.GL2;

import opengl.ERenderTexture;
import opengl.Renderer;

import util.Utils;

import variables.MyTexMap;
import variables.Variable;

public class TimeEntity implements OpenGLDrawable, Serializable {

    private static final long serialVersionUID = 188415495448097442L;
    protected double startTime, endTime;
    protected int level;
    protected boolean lockPosition = false;
    protected boolean lockEdit = false;
    protected String name = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public double getStartTime() {
        return startTime;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    public void setEndTime(double endTime) {
        this.endTime = endTime;
    }
    

	public boolean isLockPosition() {
		return lockPosition;
	}

	public void setLockPosition(boolean lockPosition) {
		this.lockPosition = lockPosition;
	}

	public boolean isLockEdit() {
		return lockEdit;
	}

	public void setLockEdit(boolean lockEdit) {
		this.lockEdit = lockEdit;
	}

    @Override
    public void glDraw(GL2 gl) {

    }

    @Override
    public void glDraw(GL2 gl, float poz) {

    }

    public ArrayList<Variable> getAttributes() {
        return null;
    }

    /**
     * Draws a full-screen quad with the currently bound program into output. When input and output
     * share a tex_type, the quad first goes into the Renderer's tempTexture and is then copied to
     * output, because sampling a texture while rendering into it is undefined in OpenGL.
     */
    public void renderScreenSpaceQuadToTexture(MyTexMap input, MyTexMap output, GL2 gl) {
		if (output.tex_type != input.tex_type) {
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			if (output != null) output.bindFrameBuffer();
			Utils.ScreenQuad(gl);
			if (output != null) output.releaseFrameBuffer();
			gl.glUseProgram(0);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
		} else {
			Renderer.getInstance().tempTexture.bindFrameBuffer();
			Utils.ScreenQuad(gl);
			Renderer.getInstance().tempTexture.releaseFrameBuffer();
			// The program is unbound before the copy, so the second quad only transfers
			// tempTexture and does not apply the effect again.
			gl.glUseProgram(0);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			Renderer.getInstance().tempTexture.bind();
			output.bindFrameBuffer();
			Utils.ScreenQuad(gl);
			output.releaseFrameBuffer();
		}
    }
	/**
	 * Uses the same two paths, but compares input and output by identity; a null output draws into
	 * whichever framebuffer is already bound.
	 */
	public void renderScreenSpaceQuadToTexture(ERenderTexture input, ERenderTexture output, GL2 gl) {
		if (output != input) {
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			if (output != null) output.bindFrameBuffer();
			Utils.ScreenQuad(gl);
			if (output != null) output.releaseFrameBuffer();
			gl.glUseProgram(0);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
		} else {
			Renderer.getInstance().tempTexture.bindFrameBuffer();
			Utils.ScreenQuad(gl);
			Renderer.getInstance().tempTexture.releaseFrameBuffer();
			gl.glUseProgram(0);
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			Renderer.getInstance().tempTexture.bind();
			output.bindFrameBuffer();
			Utils.ScreenQuad(gl);
			output.releaseFrameBuffer();
		}
		
	}
}
