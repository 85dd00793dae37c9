/*
 * Holds the ordered entity list of one scene and draws it with OpenGL. glDraw saves the GL state,
 * then glDrawNoShadow draws every entity except cameras and group members, sorted by render
 * priority. Before drawing, checkWhichItemsAreMultiplied updates which entity is only drawn
 * through an EntityMultiply. enableLights and disableLights map Light entities onto the eight
 * fixed-function light slots. The GLU handle and the sort caches are transient, so they are
 * rebuilt after deserialization.
 */
package scene;

import interfaces.OpenGLDrawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

import opengl.Renderer;

import util.newId;

public class Scene implements OpenGLDrawable, Serializable {

	private static final long serialVersionUID = -1886502741530317686L;
	private String name;
	
	public ArrayList<Entity> entities = new ArrayList<Entity>();
	private Entity selectedCamera = null;
	/**
	 * Transient, so it is null after deserialization; glDraw fetches it again from the Renderer
	 * when it is null.
	 */
	transient GLU glu = null;
	private int numberLight = 0;
	
	private int id;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	@Override
	public String toString() {
		return name;
	}
	
	public Entity getSelectedCamera() {
		return selectedCamera;
	}
	
	public void setSelectedCamera(Entity selectedCamera) {
		this.selectedCamera = selectedCamera;
	}

	/**
	 * A new scene starts with a model, a camera and a light in that list order, plus a fresh id.
	 */
	public Scene(){
		id = newId.getNextId();
		EntityModel em = new EntityModel();
		Camera cam = new Camera();
		Light light = new Light();
		entities.add(em);
		entities.add(cam);
		entities.add(light);
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Counts only entities whose class is exactly Light, in list order; returns null when there
	 * are i or fewer of them.
	 */
	public Light getLight(int i) {
		int count=0;
		for(Entity e : entities){
			if(e.getClass().equals(Light.class)){
				if(i == count) return (Light)e;
				count++;
			}
		}
		return null;
	}
	
	@Override
	public void glDraw(GL2 gl, float poz) {
		if(glu == null) glu = Renderer.getInstance().getGlu();
		// Enabled before the attribute push, so GL_NORMALIZE stays on after glPopAttrib restores
		// everything else.
		gl.glEnable(GL2.GL_NORMALIZE);
		gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl.glActiveTexture(GL2.GL_TEXTURE0);  
		glDrawNoShadow(gl, poz);
		gl.glPopAttrib();
	}

	public void enableLights(GL2 gl, float poz){
		// Slots are handed out by the order of lights in the list, and the loop stops once eight
		// slots are used; with ten lights, the last two are never enabled.
		numberLight = 0;
		for(Entity entity : entities){
			if(entity.getClass().equals(Light.class)){
				((Light)entity).glLight(gl, poz, numberLight);
				numberLight++;
			}
			if(numberLight>7) break;
		}
	}
	/**
	 * Turns off all eight slots whether or not a light was assigned to them.
	 */
	public void disableLights(GL2 gl){
		for(int i=0; i<8; i++){
			int light = 0;
			switch (i) {
				case 0:{ light = GL2.GL_LIGHT0; break; }
				case 1:{ light = GL2.GL_LIGHT1; break; }
				case 2:{ light = GL2.GL_LIGHT2; break; }
				case 3:{ light = GL2.GL_LIGHT3; break; }
				case 4:{ light = GL2.GL_LIGHT4; break; }
				case 5:{ light = GL2.GL_LIGHT5; break; }
				case 6:{ light = GL2.GL_LIGHT6; break; }
				case 7:{ light = GL2.GL_LIGHT7; break; }
				
				default: break;
			}
			gl.glDisable(light);
		}
	}
	/**
	 * Sorts prio ascending in place over the range low..high, inclusive, and swaps obj in step, so
	 * obj[k] still names the entity whose priority is prio[k].
	 */
	public static void quickSort(int[] obj, double[] prio, int low, int high) {
		if(low >= high) return;
		int middle = low + (high - low) / 2;
		double pivot = prio[middle];
		int i = low, j = high;
		while(i <= j) {
			while(prio[i] < pivot) i++;
			while(prio[j] > pivot) j--;
			if (i <= j) {
				double temp = prio[i];
				prio[i] = prio[j];
				prio[j] = temp;
				int tempint = obj[i];
				obj[i] = obj[j];
				obj[j] = tempint;
				i++;
				j--;
			}
		}
		if (low < j) quickSort(obj,prio, low, j);
		if (high > i) quickSort(obj, prio,i, high);
	}

	/**
	 * Caches of the draw order: objects holds entity indices sorted by priority, kept until the
	 * list size changes or the order check fails.
	 */
	private transient int entitiesSize = 0;
	private transient int[] objects;
	private transient double[] priority;

	public void glDrawNoShadow(GL2 gl, float poz) {
		checkWhichItemsAreMultiplied();

		ArrayList<Integer> notdraw = new ArrayList<Integer>();
		// Entities listed by a Group are collected here so they are not drawn a second time at the
		// top level.
		for(Entity entity : entities) {
			if(entity.getClass().equals(Group.class)){
				for(Integer i : ((Group)entity).entities) notdraw.add(i);
			}
		}

		boolean needSort=false;
		// A change in list size reallocates the arrays and forces a sort, because the old indices
		// may no longer be valid.
		if(entitiesSize != entities.size()) {
			entitiesSize = entities.size();
			objects = new int[entitiesSize+1];
			priority = new double[entitiesSize+1];
			needSort = true;
		}
		// re-sort only when the draw order is no longer ascending by render priority
		double pprev = entities.isEmpty() ? 0 : entities.get(objects[0]).getRenderPriority();
		for(int i=1;i<entities.size();i++) {
			Entity e = entities.get(objects[i]);
			if(e.getRenderPriority() < pprev) { needSort = true; break; }
			pprev = e.getRenderPriority();
		}
		if(needSort) {
			for(int i=0;i<entities.size();i++) {
				// Adding i/100000 keeps equal priorities in list order: two priority-0 entities at
				// indices 0 and 2 sort as 0.0 and 0.00002.
				double iadd = i/100000.0;
				objects[i] = i;
				priority[i] = entities.get(i).getRenderPriority() + iadd;
			}
			quickSort(objects,priority,0,entities.size()-1);
		}
		gl.glPushMatrix();
		for(int i=0;i<entities.size();i++) {
			int index = objects[i];
			Entity entity = entities.get(index);
			// Cameras are never drawn, and each drawn entity runs between an attribute push and
			// pop so GL state changes do not leak to the next entity.
			if(!entity.getClass().equals(Camera.class) && !notdraw.contains(entity.getId())){
				gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
				entity.glDraw(gl, poz);
				gl.glPopAttrib();
			}
		}
		gl.glPopMatrix();
	}

	/**
	 * Matches only the exact Camera class and returns the i-th one in list order, or null.
	 */
	public Camera getCamera(int i) {
		int count=0;
		for(Entity e : entities){
			if(e.getClass().equals(Camera.class)){
				if(count == i) return (Camera)e;
				count++;
			}
		}
		return null;
	}
	@Override
	public void glDraw(GL2 gl) {
	}

	public Entity getEntityByID(int id) {
		for(Entity e : entities){
			if(e.getId()==id) return e;
		}
		return null;
	}

	public void checkWhichItemsAreMultiplied() {
		// Outside the final render every flag is cleared first, so a multiply that stops hiding
		// its original releases it on the next draw.
		if(!Renderer.getInstance().isFinalRender()) {
			for(Entity e : entities) e.setDrawOnlyFromOtherEntity(false);
		}

		for(Entity e : entities) {
			// The referenced id is looked up in the multiply's own scene field, and the loop stops
			// after the first entity found and marked.
			if(e instanceof EntityMultiply) {
				if(((EntityMultiply)e).toggleHideOriginal.getBool()) {
					int id = ((EntityMultiply)e).getModelIDFromScene().ID;
					Entity mul = ((EntityMultiply)e).scene.getEntityByID(id);
					if(mul != null) {
						mul.setDrawOnlyFromOtherEntity(true);
						break;
					}
				}
			}
		}
	}

}
