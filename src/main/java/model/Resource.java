package model;

import java.awt.geom.Point2D;
import java.io.Serializable;

import obj3d.ObjModel;

import util.newId;

/**
 * One project resource: a model or a texture (shader programs extend it). The id is never 0,
 * since 0 means "none" to the variables that point at resources.
 */
public class Resource implements Serializable {
	private static final long serialVersionUID = 1L;

	public String filename;
	private ObjModel model;
	private MyTexture texture;
	private String name;
	private int id = newId.getNextId();
	private Point2D position;

	public ObjModel getModel() {
		return model;
	}

	public void setModel(ObjModel model) {
		this.model = model;
	}

	public MyTexture getTexture() {
		return texture;
	}

	public void setTexture(MyTexture texture) {
		this.texture = texture;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Point2D getPosition() {
		return position;
	}

	public void setPosition(Point2D position) {
		this.position = position;
	}

	/**
	 * Loads filename as a model (.obj, .amf) or else as a texture.
	 */
	public void load() {
		String lower = filename.toLowerCase();
		if (lower.endsWith(".obj") || lower.endsWith(".amf")) {
			model = new ObjModel(filename);
		} else {
			texture = new MyTexture(filename);
		}
	}

	public String toString() {
		return name;
	}
}
