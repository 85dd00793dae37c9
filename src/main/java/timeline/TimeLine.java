/*
 * Holds the ordered list of timed entities as a single shared instance and draws those active at
 * the current time each frame. When a master audio entity exists, the current time comes from its
 * playback position. At most one entity per level is chosen, and levels 0 to 15 are drawn in
 * rising order. Whatever framebuffer ERenderTexture last recorded as bound is then drawn as a
 * full-screen quad. On the first frame after a project loads with a tool other than 1, every scene
 * is drawn once and music playback starts.
 */
package timeline;

import interfaces.OpenGLDrawable;

import java.io.Serializable;
import java.util.ArrayList;

import javax.media.opengl.GL2;

import model.Project;

import opengl.ERenderTexture;
import opengl.Renderer;

import scene.Scene;

import util.Utils;

public class TimeLine implements OpenGLDrawable, Serializable {
	private static final long serialVersionUID = -2066363806844919153L;
	private TimeEntityMasterAudio masterAudio = null;
	private double currentTime = 0.0;

	/**
	 * The default timeline has two back-to-back scenes: 0–150 on level 0 and 150–300 on level 1.
	 */
	public TimeLine() {
		TimeEntityScene te=new TimeEntityScene();
		te.setStartTime(0.0);
		te.setEndTime(150.0);
		te.setLevel(0);
		
		TimeEntityScene te2=new TimeEntityScene();
		te2.setStartTime(150.0);
		te2.setEndTime(300.0);
		te2.setLevel(1);
		entities.add(te);
		entities.add(te2);
	}

	private ArrayList<TimeEntity> entities = new ArrayList<TimeEntity>();
	private static TimeLine instance = null;

	public static TimeLine getInstance() {
		if (instance == null)
			instance = new TimeLine();
		return instance;
	}

	public double getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(double currentTime) {
		this.currentTime = currentTime;
	}
	
	/**
	 * Latches true after the first scene pre-draw, so the scene pass and music start happen once
	 * per instance.
	 */
	private boolean drawAll=false;

	@Override
	public void glDraw(GL2 gl) {
		if(Project.getInstance().isLoaded){
			if(Project.getInstance().tool!=1 && !drawAll)
			{
				drawAll=true;
				for(Scene s :Project.getInstance().getScenes()){
					s.glDraw(gl,0.5f);
				}
				if(drawAll && masterAudio != null)
					TimeLine.getInstance().getMasterAudio().playMusic();
			}
		}
		
		if (masterAudio != null) {
			if(Project.getInstance().isMuteVolume())
				TimeEntityMasterAudio.audio.setVolume(0);
			else
				TimeEntityMasterAudio.audio.setVolume(Project.getInstance().getVolume());
			// Audio position plus the audio entity's start time; audio at 12.5 with a start of 100
			// gives 112.5.
			currentTime = masterAudio.GetTime() + masterAudio.getStartTime();
		}

		// Slots are indexed by level, so a later entity on the same level replaces an earlier one.
		// Levels 16–31 are stored but never drawn, and negative levels or levels of 32 and above
		// are reported by the catch.
		TimeEntity[] list2drawEntities = new TimeEntity[32];

		for (TimeEntity e : entities) {
			// Both bounds are inclusive, so at 150 both default scenes are active on their
			// separate levels.
			if (currentTime >= e.getStartTime() && currentTime <= e.getEndTime()) {
				if(e.getClass()==TimeEntityMasterAudio.class) continue; 
				int n = e.getLevel();
				try {
					list2drawEntities[n] = e;
				} catch (ArrayIndexOutOfBoundsException exc) {
					System.out.println("Element "+e+" on invalid layer: " + e.getLevel());
				}

			}
		}

		for (int n = 0; n < 16; n++) {
			if (list2drawEntities[n] != null && !list2drawEntities[n].getClass().equals(TimeEntityMasterAudio.class)) {
				Renderer.getInstance().setAntiAliasing(true);
				list2drawEntities[n].glDraw(gl, (float) currentTime);
			}
		}
		ERenderTexture lastTex = ERenderTexture.getGLLastFBBound();
		if (lastTex != null) {
			gl.glEnable(GL2.GL_TEXTURE_2D);
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_DEPTH_TEST);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			Renderer.getInstance().setViewportSize(Renderer.getInstance().getWidth(), Renderer.getInstance().getHeight());
			lastTex.bind();
			Utils.ScreenQuad(gl);
			ERenderTexture.releaseFrameBuffer();
		}
	}

	/**
	 * Ignores poz; the timeline always draws at its own current time.
	 */
	@Override
	public void glDraw(GL2 gl, float poz) {
		glDraw(gl);
	}

	public ArrayList<TimeEntity> getEntities() {
		return entities;
	}

	public void setEntities(ArrayList<TimeEntity> entities) {
		this.entities = entities;
	}

	public TimeEntityMasterAudio getMasterAudio() {
		return masterAudio;
	}

	public void setMasterAudio(TimeEntityMasterAudio masterAudio) {
		this.masterAudio = masterAudio;
	}

}
