/*
 * Holds the single list of project resources, each of which may carry a texture and a model, and
 * answers lookups by id, counts, and requests to bind a texture for rendering. Textures are
 * numbered only among resources that have one, so bindNthTexture and getNthTexture agree on the
 * same index. Negative indices in bindNthTexture pick renderer buffers instead.
 */
package model;

import java.io.Serializable;
import java.util.ArrayList;

import javax.media.opengl.GL2;

import opengl.Renderer;

public class Resources implements Serializable {

	private static final long serialVersionUID = 616169280822053251L;

	private static int skipcalls = 3;

	private static Resources instance = null;

	public static Resources getInstance() {
		if (instance == null) {
			instance = new Resources();
		}
		return instance;
	}

	/**
	 * Negative n binds a renderer buffer and returns null. -1 to -5 are fixed buffers; below that,
	 * -n-6 indexes renderTextures, so -6 binds renderTextures[0] and -8 binds renderTextures[2],
	 * and an index out of range is silently ignored. For n of 0 or more, resources without a
	 * texture are skipped: with resources [model only, texture A, texture B], n = 1 binds and
	 * returns B, and an n past the end gives null.
	 */
	public MyTexture bindNthTexture(int n) {

		GL2 gl = Renderer.getInstance().getGL2();

		if (n < 0 ) {
			// from 0.. is used for model textures
			// negative numbers are used for
			// system textures such as colorBuffer and depthBuffer
			// Could become used by any shader
			if (n == -1) Renderer.getInstance().colorBuffer.bind();
			if (n == -2) Renderer.getInstance().depthBuffer.bind();
			if (n == -3) Renderer.getInstance().normalBuffer.bind();
			if (n == -4) Renderer.getInstance().ssaoBuffer.bind();
			if (n == -5) Renderer.getInstance().currentTexture.bind();
			if (n < -5) {
				try {
					Renderer.getInstance().renderTextures[-n-6].bind();
				} catch (Exception e) {}
			}
		}
		
		int i = 0;
		if (n >= 0) {
		for (Resource r : resources) {
			if (r.getTexture() != null) {
				if (i == n) {
					MyTexture tex = r.getTexture();
					tex.bind(gl);
					return tex;
				}
				i++;
			}
		}

		}
		return null;
	}

	// resources are loaded/saved as zip entries,
	// no need to load/save them as whole together
	private transient ArrayList<Resource> resources = new ArrayList<Resource>();

	public ArrayList<Resource> getResources() {
		return resources;
	}

	public void setResources(ArrayList<Resource> resources) {
		this.resources = resources;
	}

	public Resource getByID(int id) {
		for (Resource r : resources ) {
			if (r.getId() == id) {
				return r;
			}
		}
		return null;
	}

	/**
	 * The replacement is appended at the end rather than put in the old place, which can shift the
	 * texture numbering used by getNthTexture and bindNthTexture. Returning right after the remove
	 * keeps the loop from continuing over the changed list.
	 */
	public boolean setByID(int id, Resource newR) {
		for (Resource r : resources) {
			if (r.getId() == id) {
				resources.remove(r);
				resources.add(newR);
				return true;
			}
		}
		return false;
	}

	public int getModelsCount() {
		int count = 0;
		for (Resource r : resources) {
			if (r.getModel() != null) {
				count ++;
			}
		}
		return count;
	}

	public int getTexturesCount() {
		int count = 0;
		for (Resource r : resources) {
			if (r.getTexture() != null) {
				count ++;
			}
		}
		return count;
	}

	/**
	 * Uses the same texture-only numbering as bindNthTexture, but returns the resource without
	 * binding anything.
	 */
	public Resource getNthTexture(int n) {
		int count = 0;
		for (Resource r : resources) {
			if (r.getTexture() != null) {
				if (count == n) {
					return r;
				}
				count++;
			}
		}
		return null;
	}


}
