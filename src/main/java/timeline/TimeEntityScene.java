package timeline;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.media.opengl.GL2;

import model.MyShaderProgram;
import model.Project;

import opengl.ERenderTexture;
import opengl.Renderer;

import scene.Camera;
import scene.CameraLookat;
import scene.Entity;
import scene.Scene;

import util.Utils;

import variables.CameraID;
import variables.MyLine;
import variables.SceneID;
import variables.Toggle;
import variables.Variable;

/**
 * Properties and controls used to render 3D scenes:
 * each frame a single scene is rendered.
 * Each scene contains entities(camera, lights and geometric elements).
 *
 */
public class TimeEntityScene extends TimeEntity {

	/**
	 * Changing this value stops instances serialized earlier from loading.
	 */
	private static final long serialVersionUID = 6834945167623231315L;

	private SceneID sceneID = new SceneID();
	private CameraID cameraID = new CameraID();

	/*settings / properties*/
	private MyLine cameraTime = new MyLine("Time flow", 0, 1.0f);//to control the time flow in the scene, for camera control

	//set which passes are rendered
	private Toggle depthToggle = new Toggle("Depth pass");
	private Toggle normalToggle = new Toggle("Normal pass");
	private Toggle colorToggle = new Toggle("Color(OGL) pass");
	private Toggle ssaoToggle = new Toggle("SSAO pass");
	private Toggle refelctPassToggle = new Toggle("ReflectMap pass", false);

	//SSAO properties
	private MyLine ao_darken = new MyLine("Darken",1.0f,3.0f);
	private MyLine ao_min_depth = new MyLine("Minimum depth",0.26f,5.0f);
	private MyLine ao_depth_mult = new MyLine("Depth multiplier",62.0f,110.0f);
	private MyLine ao_min_normal = new MyLine("Normal distance limit",0.25f,0.7f);
	private MyLine ao_s = new MyLine("Direction",0.12f,1.0f);
	private MyLine ao_rad = new MyLine("Ray length",0.014f,0.1f);
	private MyLine ao_blur_strength = new MyLine("Blur strength",0.025f,0.1f);
	private MyLine ao_blur_min_normal = new MyLine("Blur normal limit",0.1f,2.0f);

	/**
	 * Transient and set at the start of each glDraw. The draw*Map helpers read it, so they only
	 * work when called from glDraw.
	 */
	private transient GL2 gl = null;

	//converts a timeline position to scene time, applying the camera time flow curve
	public static float getSceneTimeForTimeEntityScene(double currPos, TimeEntityScene te){

		// Positions past endTime are clamped first. The curve result is clamped to a magnitude of
		// 1 and scaled to 0..500, so a curve value of -0.3 gives 150.
		if (currPos > te.endTime)
			currPos = te.endTime;
		float time2 = getSceneTimeForTimeEntity(currPos,te);

		float time = Math.abs(-te.cameraTime.getScaledValue(time2));
		if(time>1) time = 1;

		return time*500.0f;
	}


	//maps a timeline position into the 0..500 scene time range of the entity
	public static float getSceneTimeForTimeEntity(double currPos, TimeEntity te){
		// Linear map of startTime..endTime onto 0..500, clamped. Example: start 10, end 20 and
		// position 12.5 give 125. endTime must differ from startTime; otherwise the division
		// yields infinity or NaN, and NaN passes both clamps unchanged.
		float time2 = (float) (500.0 * (currPos-te.startTime)/(te.endTime-te.startTime));
		if (time2<0)time2 = 0;
		else if (time2>500.0f)time2 = 500.0f;
		return time2;
	}

	/**
	 * Constructor
	 */
	public TimeEntityScene(){

		//display groups - display properties under different groups
		String strPass = "Render passes";
		depthToggle.group = strPass;
		normalToggle.group = strPass;
		colorToggle.group = strPass;
		ssaoToggle.group = strPass;
		refelctPassToggle.group = strPass;

		String strAO = "Ambient Occlusion (SSAO)";
		ao_darken.group = strAO;
		ao_min_depth.group = strAO;
		ao_depth_mult.group = strAO;
		ao_min_normal.group = strAO;
		ao_s.group = strAO;
		ao_rad.group = strAO;
		ao_blur_strength.group = strAO;
		ao_blur_min_normal.group = strAO;

		sceneID.group = "Scene to render";
		String strCam = "Camera";

		cameraID.group = strCam;
		cameraTime.group = strCam;

		name = "Scene";
		// Adds a curve point at scene time 500 and moves the first point to (0, 250); together
		// they form the default time-flow curve.
		cameraTime.points.add(new Point2D.Double(500.0, 0));
		cameraTime.points.get(0).setLocation(0, 250.0);
	}

	/**
	 * Transient and looked up again every frame from sceneID, so a loaded entity only needs the
	 * ID.
	 */
	private transient Scene scene = null;
	private transient MyShaderProgram sceneShader = null;

	/**
	 * Renders the color pass
	 * @param time - scene time used for evaluating variables if needed
	 */
	private void drawColorMap(float time){
		Renderer.getInstance().setAntiAliasing(false);//no antialiasing while rendering the pass

		Renderer.getInstance().colorBuffer.bindFrameBuffer();
		gl.glEnable(GL2.GL_DEPTH_TEST);
		scene.glDraw(gl, time);
		ERenderTexture.releaseFrameBuffer();

	}

	/**
	 * Renders the normal pass, encodes all normals into rgb per pixel
	 * @param time
	 */
	private void drawNormalMap(float time){

		Renderer.getInstance().setAntiAliasing(false);//no antialiasing while rendering the pass

		Renderer.getInstance().currentShader = Renderer.getInstance().getAO_normal();
		Renderer.getInstance().renderLayer = Renderer.RENDER_LAYER.NORMAL;
		sceneShader = Renderer.getInstance().getAO_normal();

		Renderer.getInstance().normalBuffer.bindFrameBuffer();

		gl.glEnable(GL2.GL_DEPTH_TEST);

		sceneShader.bind(true);
		scene.glDraw(gl, time);
		sceneShader.bind(false);

		ERenderTexture.releaseFrameBuffer();

	}

	/**
	 * Renders the depth pass into a render target.
	 * @param time
	 */
	private void drawDepthMap(float time){

		Renderer.getInstance().setAntiAliasing(false);//no antialiasing while rendering the pass

		Renderer.getInstance().currentShader = Renderer.getInstance().getAO_depth();
		Renderer.getInstance().renderLayer = Renderer.RENDER_LAYER.DEPTH;
		sceneShader= Renderer.getInstance().getAO_depth();

		sceneShader.bind(true);

		Renderer.getInstance().depthBuffer.bindFrameBuffer();
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
		scene.glDraw(gl, time);
		ERenderTexture.releaseFrameBuffer();

		sceneShader.bind(false);
	}

	private void drawReflectMap(float time){

		Renderer.getInstance().setAntiAliasing(false);//no antialiasing while rendering the pass

		Renderer.getInstance().currentShader = Renderer.getInstance().getReflectPassShader();
		Renderer.getInstance().renderLayer = Renderer.RENDER_LAYER.REFLECT;
		sceneShader= Renderer.getInstance().getReflectPassShader();

		Renderer.getInstance().reflectAmountTexture.bindFrameBuffer();
		gl.glEnable(GL2.GL_DEPTH_TEST);

		sceneShader.bind(true);
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT);

		scene.glDraw(gl, time);

		sceneShader.bind(false);

		ERenderTexture.releaseFrameBuffer();

	}

	/**
	 * OpenGL render function
	 */
	@Override
	public void glDraw(GL2 gl, float poz) {



		this.gl = gl;
		gl.glEnable(GL2.GL_NORMALIZE);		
		// GL_NORMALIZE is enabled before the attribute push, so it stays enabled after the
		// glPopAttrib at the end. Attribute state changed after this push is restored by that pop.
		gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl.glActiveTexture(GL2.GL_TEXTURE0);


		/*get scene*/
		scene = Project.getInstance().getSceneByID(sceneID.ID);



		/*
		 * Timeline position to scene time
		 */
		float time2 = getSceneTimeForTimeEntity(poz, this);
		float time = 0, time1 = 0;



		// Cleared so that a frame without a scene or camera leaves no camera or shader from an
		// earlier entity on the renderer.
		Renderer.getInstance().setCamera(null);
		Renderer.getInstance().currentShader = null;

		/*
		 * Scene time to relative camera time, this way we can speed
		 * up or slow down the scene time per render
		 */
		time1 = time2;
		// time1 keeps the unwarped scene time and drives the SSAO parameters below. time is warped
		// by the time-flow curve and drives the camera, lights and geometry. For example, a curve
		// value of -0.4 gives 0.4, so time = 200.
		time = Math.abs(-cameraTime.getScaledValue(time2));
		if(time>1) time = 1;
		time*=500.0f;


		gl.glLoadIdentity();//default transform

		// Without a valid scene nothing is drawn this frame. The first project scene, if any, is
		// selected and its ID stored, so the next frame renders it.
		if (scene != null){

			gl.glDepthFunc(GL2.GL_LEQUAL);

			/*reset the draw-only-from-other-entity flag on all entities*/
			for(Entity e :scene.entities){
				// Reset on every entity each frame, before any pass draws the scene.
				e.setDrawOnlyFromOtherEntity(false);
			}
			Entity cam = scene.getEntityByID(cameraID.ID);
			boolean wasCamNull = false;
			// An unknown camera ID falls back to scene camera 0. Its ID is written back so later
			// frames keep the same camera.
			if (cam == null){
				wasCamNull = true;
				cam = scene.getCamera(0);
			}
			if (cam != null){
				if (wasCamNull)
					cameraID.ID = cam.getId();
				Renderer.getInstance().setCamera(cam);
				// Exact class comparison, so a subclass of Camera or CameraLookat gets no Push.
				// The Pop checks below use the same test, which keeps push and pop paired.
				if (cam.getClass() == Camera.class)
					((Camera)cam).Push(gl, time);
				if (cam.getClass() == CameraLookat.class)
					((CameraLookat)cam).Push(gl, time);
			}

			/*
			 * Enable the scene lights used when rendering the objects
			 * (all elements are managed in the scene entities list)
			 */
			scene.enableLights(gl, time);


			/*
			 * Color pass - render objects in color
			 */
			sceneShader = null;
			// Shaders are enabled only for the color pass. The later passes bind their own
			// programs with this switch off.
			Renderer.getInstance().setUseShaders(true);
			Renderer.getInstance().renderLayer = Renderer.RENDER_LAYER.COLOR;

			if (colorToggle.getBool()){
				sceneShader =null;
				drawColorMap(time);
			}

			Renderer.getInstance().setUseShaders(false);

			//disable lighting and blending
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_BLEND);
			gl.glEnable(GL2.GL_TEXTURE_2D);
			scene.disableLights(gl);
			gl.glColor4f(1.0f,1.0f,1.0f,1.0f);


			/*
			 * Renders in one buffer a texture denoting the normal values
			 * encoded in RGB for each pixel
			 */
			if(normalToggle.getBool())
				drawNormalMap(time);


			//disable lighting and blending
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_BLEND);
			gl.glEnable(GL2.GL_TEXTURE_2D);


			Renderer.getInstance().setUseShaders(false);


			/*
			 * Draw object reflection pass if it is toggled on
			 */
			if(refelctPassToggle.getBool())
				drawReflectMap(time);


			//disable lighting and blending
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_BLEND);
			gl.glEnable(GL2.GL_TEXTURE_2D);
			gl.glColor4f(1.0f,1.0f,1.0f,1.0f);
			gl.glActiveTexture(GL2.GL_TEXTURE0);

			/*
			 * Depth pass
			 */
			if(depthToggle.getBool())
				drawDepthMap(time);


			//disable lighting and blending
			gl.glDisable(GL2.GL_LIGHTING);
			gl.glDisable(GL2.GL_BLEND);
			gl.glEnable(GL2.GL_TEXTURE_2D);

			Renderer.getInstance().setAntiAliasing(true);//turn antialiasing back on

			/*
			 * SSAO pass: compute ambient occlusion, blur it and mix it
			 * with the color pass
			 */
			if(ssaoToggle.getBool()){//if ao is not toggled, the plain color pass is drawn below
				// The SSAO shaders sample depthBuffer, normalBuffer and colorBuffer, so the depth,
				// normal and color passes above must run earlier in this frame to give this pass
				// current input.
				Renderer.getInstance().renderLayer = Renderer.RENDER_LAYER.SSAO;
				Renderer.getInstance().currentShader = Renderer.getInstance().getAO_Shader();
				sceneShader= Renderer.getInstance().getAO_Shader();

				if(sceneShader!=null){
					sceneShader.bind(true);

					//set uniforms/params for shader
					int uloc;
					uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "s");
					// SSAO and blur parameters are evaluated at the unwarped time1 and negated
					// before upload, as with every MyLine value in this class.
					gl.glUniform1f(uloc, -ao_s.getScaledValue(time1));

					uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "rad");
					gl.glUniform1f(uloc, -ao_rad.getScaledValue(time1));

					uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "min_normaldist");
					gl.glUniform1f(uloc, -ao_min_normal.getScaledValue(time1));

					uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "min_depthdist");
					gl.glUniform1f(uloc, -ao_min_depth.getScaledValue(time1));

					uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "depth_mult");
					gl.glUniform1f(uloc, -ao_depth_mult.getScaledValue(time1));

					uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "amount");
					gl.glUniform1f(uloc, 1.0f);

					gl.glActiveTexture(GL2.GL_TEXTURE0);
					Renderer.getInstance().depthBuffer.bind();
					uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "depthpacked");
					gl.glUniform1i(uloc,0);

					gl.glActiveTexture(GL2.GL_TEXTURE1);
					Renderer.getInstance().normalBuffer.bind();
					uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "normal");
					gl.glUniform1i(uloc,1);

					//render AO texture into the ssao buffer
					gl.glActiveTexture(GL2.GL_TEXTURE0);
					Renderer.getInstance().ssaoBuffer.bindFrameBuffer();
					// Depth test off so the full-screen quad is drawn regardless of the depth
					// buffer.
					gl.glDisable(GL2.GL_DEPTH_TEST);
					Utils.ScreenQuad(gl);
					sceneShader.bind(false);
					ERenderTexture.releaseFrameBuffer();

					/*
					 * Blur the ao map using the ping-pong method: one direction
					 * from the ssao buffer into the temp texture, then the other
					 * direction from the temp texture back into the ssao buffer.
					 */
					ERenderTexture FBO = null;
					ERenderTexture SSAO_FBO = null;
					// Ping-pong blur. Pass 0 reads ssaoBuffer and writes tempTexture with
					// direction 0. Pass 1 reads tempTexture and writes ssaoBuffer with direction
					// 1. This way no texture is sampled and rendered into in the same pass, and
					// SSAO_FBO ends as ssaoBuffer.
					for(int i=0;i<2;i++){
						ERenderTexture ssaoMap = null;
						if(i==0){
							FBO = Renderer.getInstance().tempTexture;
							ssaoMap = Renderer.getInstance().ssaoBuffer;
						}else{
							ssaoMap = Renderer.getInstance().tempTexture;
							FBO = Renderer.getInstance().ssaoBuffer;
						}

						// Assumes getAO_blur and getAO_mix return shaders; only the AO shader is
						// null-checked above.
						sceneShader = Renderer.getInstance().getAO_blur();
						sceneShader.bind(true);

						//set uniforms/params for shader
						uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "strength");
						gl.glUniform1f(uloc, -ao_blur_strength.getScaledValue(time1));

						uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "blur_min_normal");
						gl.glUniform1f(uloc, -ao_blur_min_normal.getScaledValue(time1));

						uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "direction");
						gl.glUniform1i(uloc, i);

						uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "out_mix");
						gl.glUniform1f(uloc, 1.0f);


						gl.glActiveTexture(GL2.GL_TEXTURE0);
						Renderer.getInstance().depthBuffer.bind();
						uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "depthpacked");
						gl.glUniform1i(uloc,0);


						gl.glActiveTexture(GL2.GL_TEXTURE1);
						Renderer.getInstance().normalBuffer.bind();
						uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "normal");
						gl.glUniform1i(uloc,1);

						gl.glActiveTexture(GL2.GL_TEXTURE2);
						ssaoMap.bind();
						uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "ao_tex");
						gl.glUniform1i(uloc,2);


						//render into the target texture
						gl.glActiveTexture(GL2.GL_TEXTURE0);
						FBO.bindFrameBuffer();
						gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT );
						Utils.ScreenQuad(gl);
						sceneShader.bind(false);
						ERenderTexture.releaseFrameBuffer();
						SSAO_FBO = FBO;
					}

					//mix beauty color pass and ao blurred texture
					sceneShader = Renderer.getInstance().getAO_mix();
					sceneShader.bind(true);

					//uniforms
					uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "amount");
					gl.glUniform1f(uloc, -ao_darken.getScaledValue(time1));

					gl.glActiveTexture(GL2.GL_TEXTURE0);
					SSAO_FBO.bind();
					uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "ssaoMap");
					gl.glUniform1i(uloc,0);

					gl.glActiveTexture(GL2.GL_TEXTURE1);
					Renderer.getInstance().colorBuffer.bind();
					uloc = gl.glGetUniformLocation(sceneShader.getProgramID(), "colorMap");
					gl.glUniform1i(uloc,1);

					// The mixed result goes into currentTexture, the same target the non-SSAO copy
					// below writes.
					Renderer.getInstance().currentTexture.bindFrameBuffer();
					Utils.ScreenQuad(gl);

					ERenderTexture.releaseFrameBuffer();

					sceneShader.bind(false);

				}else{
					Renderer.getInstance().colorBuffer.bind();
				}
				gl.glActiveTexture(GL2.GL_TEXTURE0);
			}

			gl.glUseProgram(0);

			// With SSAO off, only one pass is copied into currentTexture, in priority order
			// normal, then depth, then color. For example, with normal and depth both on, the
			// normal pass is shown. With all four off nothing is drawn here, and this step never
			// shows the reflect pass.
			boolean drawToCurrentTex = false;
			if(!ssaoToggle.getBool() && normalToggle.getBool()){
				Renderer.getInstance().normalBuffer.bind();
				drawToCurrentTex = true;
			}

			if(!ssaoToggle.getBool() && !normalToggle.getBool() && depthToggle.getBool()){
				drawToCurrentTex = true;
				Renderer.getInstance().depthBuffer.bind();
			}
			if(!ssaoToggle.getBool() && !normalToggle.getBool()
					&& !depthToggle.getBool() && colorToggle.getBool()){
				drawToCurrentTex = true;
				Renderer.getInstance().colorBuffer.bind();
			}

			if (drawToCurrentTex){
				Renderer.getInstance().currentTexture.bindFrameBuffer();
				Utils.ScreenQuad(gl);	
				ERenderTexture.releaseFrameBuffer();
			}

			/*
			 * Restore the camera transform
			 */
			if (cam != null){
				// Must mirror the Push above with the same exact-class checks, or the camera
				// transform stays applied.
				if (cam.getClass() == Camera.class)
					((Camera)cam).Pop(gl);
				if (cam.getClass() == CameraLookat.class)
					((CameraLookat)cam).Pop(gl);
			}


		}else if (Project.getInstance().getScenes().size()>0){
			scene = Project.getInstance().getScenes().get(0);
			sceneID.ID = scene.getId();
		}

		// Shaders are switched back on because the passes above leave them off.
		gl.glPopAttrib();
		Renderer.getInstance().setUseShaders(true);
	}


	/**************************
	 * Getters and Setters
	 **************************/


	public SceneID getSceneID() {
		return sceneID;
	}


	public void setSceneID(SceneID sceneID) {
		// The display name follows the new scene ID.
		this.name = "Scene " +sceneID.ID;
		this.sceneID = sceneID;
	}

	public CameraID getCameraID() {
		return cameraID;
	}

	public void setCameraID(CameraID cameraID) {
		this.cameraID = cameraID;
	}

	/**
	 * Returns all the properties for this entity, so that the Variable Panel
	 * may control them (links, animation curves etc...
	 */
	@Override
	public ArrayList<Variable> getAttributes(){
		// A property reaches the Variable Panel only if it is added here.
		ArrayList<Variable> var = new ArrayList<Variable>();

		var.add(sceneID);
		var.add(cameraID);
		var.add(cameraTime);
		var.add(colorToggle);
		var.add(depthToggle);
		var.add(normalToggle);
		var.add(ssaoToggle);
		var.add(refelctPassToggle);


		var.add(ao_darken);
		var.add(ao_min_normal);
		var.add(ao_min_depth);
		var.add(ao_depth_mult);
		var.add(ao_s);
		var.add(ao_rad);
		var.add(ao_blur_min_normal);
		var.add(ao_blur_strength);

		return var;
	}

	/**
	 * Returns the name of this entity
	 */
	@Override
	public String getName(){
		// With no matching scene the result is "Scene: " with nothing after it.
		Scene scene1 = Project.getInstance().getSceneByID(sceneID.ID);
		String sName = "";
		if (scene1!=null)sName = scene1.getName();
		return "Scene: "+sName;
	}


}
