/*
 * Draws one scene entity: a loaded OBJ model under fixed-function OpenGL state, with optional GLSL
 * shaders, where nearly every property is an editable variable read at a timeline position poz.
 * The two-argument glDraw stores the GL context in a field and calls the three-argument glDraw.
 * That method draws editor helpers, saves GL attributes and matrices, applies the transform and
 * state toggles, and lets doShaderStuff choose the shader for the renderer's current layer. It
 * then binds the texture, draws the model and restores state. GetVariables hands the same variable
 * objects to the editor, so edits there change what is drawn.
 */
package scene;

import gui.MainFrame;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

import model.MyShaderProgram;
import model.Project;
import model.Resources;

import obj3d.ObjModel;

import opengl.Renderer;
import opengl.Renderer.RENDER_LAYER;

import util.EditorDrawUtilities;
import util.Utils;
import util.newId;

import variables.BlendType;
import variables.ModelID;
import variables.MyInteger;
import variables.MyLine;
import variables.MyShaderVariable;
import variables.TexGenMode;
import variables.TextureID;
import variables.Toggle;
import variables.Uniform;
import variables.Uniform.Type;
import variables.Variable;

public class EntityModel implements Entity {

	private static final long serialVersionUID = -9060231092792822603L;
	private int id;
	@Override
	public int getId(){return id;}
	/**
	 * Selects the Resources entry whose model is drawn; glDraw looks the model up again when this
	 * ID differs from prev_model_id or nothing is cached.
	 */
	private ModelID modelNumId = new ModelID(0);
	private String name = "Entity";
	public Point2D position = new Point2D.Double(100, 100);
	
	/**
	 * Animation frame; its value is negated and passed to the model's own glDraw.
	 */
	public MyLine frame = new MyLine("Frame", 0f, 1f);
	public MyLine x = new MyLine("X", 0f, 10f);
	public MyLine y = new MyLine("Y", 0f, 10f);
	public MyLine z = new MyLine("Z", 0f, 10f);
	public MyLine rotx = new MyLine("X Rotation", 0f, 180f);
	public MyLine roty = new MyLine("Y Rotation", 0f, 180f);
	public MyLine rotz = new MyLine("Z Rotation", 0f, 180f);
	
	/**
	 * Multiplies all three axis scales: if the negated sx and sMult are 2 and 1.5, the X scale
	 * passed to glScaled is 3.
	 */
	public MyLine sMult = new MyLine("Scale Multiplier",1f, 5f);
	
	public MyLine sx = new MyLine("X Scale",1f, 5f);
	public MyLine sy = new MyLine("Y Scale",1f, 5f);
	public MyLine sz = new MyLine("Z Scale",1f, 5f);
	
	public MyLine colR = new MyLine("Red", 1.0);
	public MyLine colG = new MyLine("Green", 1.0);
	public MyLine colB = new MyLine("Blue", 1.0);
	public MyLine colA = new MyLine("Alpha", 1.0);
	
	public MyLine specular = new MyLine("Specular",1.0);
	public MyLine shine = new MyLine("Shininess", 55f, 128f);
	
	public BlendType blendType = new BlendType("Blending");
	public Toggle depthTest = new Toggle("Depth test");
	public Toggle cullface = new Toggle("Cull face");
	public Toggle lighting = new Toggle("Lighting");
	public Toggle texturemapping = new Toggle("Texturemapping");
	public Toggle smoothshading = new Toggle("Smooth");
	public TextureID textureID = new TextureID();
	public TexGenMode texGenMode = new TexGenMode();
	
	public MyLine textureTX = new MyLine("Tex. X Translate", 0.f, 1.f);
	public MyLine textureTY = new MyLine("Tex. Y Translate", 0f, 1f);
	public MyLine textureSX = new MyLine("Tex. X Scale", 1.0);
	public MyLine textureSY = new MyLine("Tex. Y Scale", 1.0);
	
	public MyShaderVariable shader = new MyShaderVariable();
	public Toggle SSAOdepthFromShader = new Toggle("SSAO Depth from shader");
	public Toggle SSAOnormalFromShader = new Toggle("SSAO Normal from shader");
	public Toggle ReflectStrengthFromShader = new Toggle("Reflection strength from shader");
	
	public Toggle reflectEnabled = new Toggle("Enabled in Reflect Pass", false);
	public MyLine reflectAmount = new MyLine("Reflect Amount", .9f, 1f);
	
	private transient MyShaderProgram shaderprogram = null;
	/**
	 * Assigns group labels to the variables and takes a fresh id from newId.getNextId, so each new
	 * instance gets the next id unless setId replaces it later.
	 */
	public EntityModel(){
		x.group = "Position";
		y.group = "Position";
		z.group = "Position";
		rotx.group = "Rotation";
		roty.group = "Rotation";
		rotz.group = "Rotation";
		sx.group = "Scale";
		sy.group = "Scale";
		sz.group = "Scale";
		sMult.group = "Scale";
		
		String col_group = "Color & Material";
		colR.group = col_group;
		colG.group = col_group;
		colB.group = col_group;
		colA.group = col_group;
		specular.group = col_group;
		shine.group = col_group;	
		blendType.group = col_group;
		lighting.group = col_group;
		smoothshading.group = col_group;
			
		String tex_group = "Texture & Shader";
		texturemapping.group = tex_group;
		textureID.group = tex_group;
		texGenMode.group = tex_group;
		textureTX.group = tex_group;
		textureTY.group = tex_group;
		textureSX.group = tex_group;
		textureSY.group = tex_group;
	
		shader.group = tex_group;
		SSAOdepthFromShader.group = tex_group;
		SSAOnormalFromShader.group = tex_group;
		
		
		// Depth test and face culling are left with no group, unlike every other variable set
		// here.
		this.depthTest.group = null;
		this.cullface.group = null;
	
		String grpReflect = "Reflect Pass";
		reflectEnabled.group = grpReflect;
		reflectAmount.group = grpReflect;
		ReflectStrengthFromShader.group = grpReflect;
		
		id = newId.getNextId();	
	}
	public int modelID = 0;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Point2D getPosition() {
		return position;
	}

	@Override
	public void setPosition(Point2D position) {
		this.position = position;
	}

	/**
	 * Walks the shader variable's uniforms in list order and sets each one by its type. Float
	 * values are set as they are. Int and bool values are truncated to int. Each sampler2D takes
	 * the next texture unit starting at 0, so the first sampler gets unit 0 and the second gets
	 * unit 1, and its value picks which resource texture bindNthTexture puts on that unit.
	 */
	private void setUniforms(GL2 gl, float poz,MyShaderProgram shaderprogram){
		int sampler2DNum = 0;
		for (Uniform uni:shader.getUniforms()){
			if (uni.getType() == Type.FLOAT){
				this.setUniformf(uni.name.trim(), -uni.line.getScaledValue(poz));
			}else
			if (uni.getType() == Type.INT){
				this.setUniformi(uni.name.trim(), (int)-uni.line.getScaledValue(poz));
			}else
			if (uni.getType() == Type.SAMPLER2D){
				
				try {
					int uniformvalue = (int)-uni.line.getScaledValue(poz);
					
					// These wrap modes act on whatever texture is bound to the active unit at this
					// moment, before the unit is switched below.
					gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
					gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
					int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), uni.name.trim());
					gl.glUniform1i(uloc, sampler2DNum);
					
					gl.glActiveTexture(GL.GL_TEXTURE0+sampler2DNum);
					Resources.getInstance().bindNthTexture(uniformvalue);
			
				} catch (Exception e) {
					
				}
				
				// The unit counter advances even when the block above throws, so a failed sampler
				// still uses up a unit number.
				sampler2DNum++;
			}else
			if (uni.getType() == Type.BOOL){
				this.setUniformi(uni.name.trim(), (int)-uni.line.getScaledValue(poz));
			}
		}
	
	}

	/**
	 * When drawOnlyFromOtherEntity is set, glDraw returns at once unless isDrawingFromOtherEntity
	 * was set true first. A full draw resets that flag, so a caller must set it again before each
	 * draw.
	 */
	private boolean drawOnlyFromOtherEntity = false;
	private boolean isDrawingFromOtherEntity = false;
	
	@Override
	public void setDrawOnlyFromOtherEntity(boolean value){
		drawOnlyFromOtherEntity = value;
	}
	
	@Override
	public void setIsDrawingFromOtherEntity(boolean value){
		isDrawingFromOtherEntity = value;
	}
	
	/**
	 * Both helpers use the gl field stored by the two-argument glDraw and the program of
	 * this.shader, not a context or program passed in. They must run after that field is set.
	 */
	private void setUniformf(String name, float value){
		MyShaderProgram shaderprogram = this.shader.getShaderprogram();
		int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), name);
		gl.glUniform1f(uloc, value);
	}
	private void setUniformi(String name, int value){
		MyShaderProgram shaderprogram = this.shader.getShaderprogram();
		int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), name);
		gl.glUniform1i(uloc, value);
	}
	
	
	/**
	 * Picks the shader program for this draw. In shader mode, an entity with its own shader binds
	 * it and sets its uniforms. Otherwise the renderer's currentShader is bound first. For the
	 * DEPTH, NORMAL and REFLECT layers, the entity's own shader is bound again when its toggle
	 * says it supplies that output, and otherwise currentShader is bound back.
	 */
	private void doShaderStuff(GL2 gl, float poz){
		if (this.shader.getID() != 0 &&
				Renderer.getInstance().isUseShaders()){
			shaderprogram = this.shader.getShaderprogram();
			shaderprogram.bind(true);
			setUniforms(gl, poz, shaderprogram);
		}
		if (! Renderer.getInstance().isUseShaders() && Renderer.getInstance().currentShader != null){
			Renderer.getInstance().currentShader.bind(true);
		}
		
		// Set true only when the entity's shader writes the reflection strength itself; the
		// reflect-pass shader block below is then skipped.
		boolean dontUseReflectShader = false;
		
		if (this.shader.getID() != 0 &&
			! Renderer.getInstance().isUseShaders() && Renderer.getInstance().currentShader != null &&
			(  Renderer.getInstance().renderLayer == RENDER_LAYER.DEPTH || 
			   Renderer.getInstance().renderLayer == RENDER_LAYER.NORMAL || 
			   Renderer.getInstance().renderLayer == RENDER_LAYER.REFLECT
			)
			 ){
				shaderprogram = this.shader.getShaderprogram();
				shaderprogram.bind(true);
				
				setUniforms(gl, poz, shaderprogram);
				// The three drawOnly uniforms are one-hot, with exactly one set to 1, which tells
				// the entity's shader which pass output to write.
				if (Renderer.getInstance().renderLayer == RENDER_LAYER.NORMAL &&
					this.SSAOnormalFromShader.getBool()){
					this.setUniformi("drawOnlyNormal", 1);
					this.setUniformi("drawOnlyDepth", 0);
					this.setUniformi("drawOnlyReflect", 0);
				}
				if (Renderer.getInstance().renderLayer == RENDER_LAYER.NORMAL &&
					this.SSAOnormalFromShader.getBool() == false){
					Renderer.getInstance().currentShader.bind(true);
				}
				if (Renderer.getInstance().renderLayer == RENDER_LAYER.DEPTH && 
					this.SSAOdepthFromShader.getBool()){
					this.setUniformi("drawOnlyNormal", 0);
					this.setUniformi("drawOnlyDepth", 1);
					this.setUniformi("drawOnlyReflect", 0);
				}
				if (Renderer.getInstance().renderLayer == RENDER_LAYER.DEPTH && 
						this.SSAOdepthFromShader.getBool() == false &&
						Renderer.getInstance().currentShader != null){
						Renderer.getInstance().currentShader.bind(true);
				}
				
				if (this.ReflectStrengthFromShader != null &&
					Renderer.getInstance().renderLayer == RENDER_LAYER.REFLECT &&
					this.ReflectStrengthFromShader.getBool()
					){
					this.setUniformi("drawOnlyNormal", 0);
					this.setUniformi("drawOnlyDepth", 0);
					this.setUniformi("drawOnlyReflect", 1);
					this.setUniformf("reflectAmount", -reflectAmount.getScaledValue(poz));
					dontUseReflectShader = true;
				}
				if (Renderer.getInstance().renderLayer == RENDER_LAYER.REFLECT &&
					(this.ReflectStrengthFromShader == null || this.ReflectStrengthFromShader.getBool() == false)
					&& Renderer.getInstance().currentShader != null){
					Renderer.getInstance().currentShader.bind(true);
				}
		
		}
		
		// Binds the reflect-pass shader only when renderer shaders are off, the layer is REFLECT
		// and the entity's own shader does not give the reflection strength.
		if (! Renderer.getInstance().isUseShaders() &&
			 dontUseReflectShader == false &&
		     Renderer.getInstance().renderLayer == RENDER_LAYER.REFLECT &&
		     (this.ReflectStrengthFromShader == null || !dontUseReflectShader)
			){
			Renderer.getInstance().getReflectPassShader().bind(true);
			// The reflection amount is 0 when reflectEnabled is off. A negative result is clamped
			// to 0, so a negated value of -0.2 is sent as 0.
			float reflect = 0f;
			if (this.reflectEnabled.getBool())
				reflect = -reflectAmount.getScaledValue(poz);
			if (reflect < 0f) reflect = 0f;
			int uloc = gl.glGetUniformLocation(Renderer.getInstance().getReflectPassShader().getProgramID(), "reflectAmount");
			gl.glUniform1f(uloc, reflect);
		}
		
	}
	
	/**
	 * Transient, so the cached model, the last model id and the GL context are not serialized with
	 * the entity.
	 */
	private transient int prev_model_id = -1;
	private transient ObjModel model2draw = null;
	private transient GL2 gl;
	@Override
	public void glDraw(GL2 gl, final float poz){
		this.gl = gl;
		glDraw(gl,poz, false);
	}
	
	/**
	 * With skipShaderStuff true, no shader is chosen here and the caller's bound program stays in
	 * effect.
	 */
	public void glDraw(GL2 gl, float poz, boolean skipShaderStuff)  {
		if (drawOnlyFromOtherEntity && isDrawingFromOtherEntity == false)
			return;
	
			boolean sel = false;
			// Selection is only queried when the project tool is 1; otherwise sel stays false and
			// no axis or selected styling is drawn.
			if (Project.getInstance().tool == 1){
				sel = MainFrame.getInstance().panScenes.isEntitySelected(id);
			}
			
			EditorDrawUtilities.drawTrajectory(gl, x, y, z, poz, sel);
	
			// Saves all attribute bits so the toggles and material changes below are undone by
			// glPopAttrib at the end.
			gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
			gl.glColorMaterial(GL.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
			gl.glEnable(GL2.GL_COLOR_MATERIAL);
			// The same negated specular value fills all four specular components.
			float s = -specular.getScaledValue(poz);
			float white_specular_material[]={s,s,s,s};
			gl.glMaterialfv(GL.GL_FRONT, GL2.GL_SPECULAR, white_specular_material,0);
			gl.glMaterialf(GL.GL_FRONT_AND_BACK, GL2.GL_SHININESS, -shine.getScaledValue(poz));
			
			// Translates, then rotates about X, Y and Z, then scales. A vertex is therefore scaled
			// first, then rotated Z, Y, X, then moved, and the local axis is drawn at the position
			// before any rotation.
			gl.glPushMatrix();
				double alpha = 0.;
				double xp = -x.getScaledValue(poz), yp = -y.getScaledValue(poz), zp = -z.getScaledValue(poz);
				gl.glTranslated(xp, yp , zp);
				
				if (sel)
					EditorDrawUtilities.drawLocalAxis(gl, Renderer.getInstance().getGlu());

				 xp = -rotx.getScaledValue(poz); yp = -roty.getScaledValue(poz); zp = -rotz.getScaledValue(poz);
				gl.glRotated(xp, 1, 0, 0);gl.glRotated(yp, 0, 1, 0);gl.glRotated(zp, 0, 0, 1);
				xp = -sx.getScaledValue(poz); yp = -sy.getScaledValue(poz); zp = -sz.getScaledValue(poz);
				float scaleMult =-sMult.getScaledValue(poz);
				xp *=scaleMult;
				yp *=scaleMult;
				zp *=scaleMult;
				gl.glScaled(xp, yp, zp);
				EditorDrawUtilities.drawBoundingBox(gl, sel);
				// With GL_COLOR_MATERIAL tracking diffuse, this color, set later by glColor4d,
				// also becomes the diffuse material.
				double r = -colR.getScaledValue(poz), g = -colG.getScaledValue(poz), b = -colB.getScaledValue(poz);
				alpha = -colA.getScaledValue(poz);
				// Blending is applied only when the renderer uses shaders.
				if (Renderer.getInstance().isUseShaders())
					blendType.blend(gl);
				if (this.depthTest.getBool()) gl.glEnable(GL.GL_DEPTH_TEST); else gl.glDisable(GL.GL_DEPTH_TEST);
				if (this.cullface.getBool()) gl.glEnable(GL.GL_CULL_FACE); else gl.glDisable(GL.GL_CULL_FACE); 
				if (this.texturemapping.getBool()) gl.glEnable(GL.GL_TEXTURE_2D); else gl.glDisable(GL.GL_TEXTURE_2D); 
				if (this.lighting.getBool()) gl.glEnable(GL2.GL_LIGHTING); else gl.glDisable(GL2.GL_LIGHTING); 
				if (smoothshading.getBool()) gl.glShadeModel(GL2.GL_SMOOTH);else gl.glShadeModel(GL2.GL_FLAT);
				
				if (!skipShaderStuff)
					doShaderStuff(gl,poz);
				// The entity's own texture is bound only when it has no shader. A
				// NullPointerException while binding disables 2D texturing for this draw.
				try{
					if (this.shader == null || this.shader.getID() == 0)
						TextureID.bindTexture(gl, textureID);
					gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
					gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
				}catch(NullPointerException e){gl.glDisable(GL2.GL_TEXTURE_2D);}
				// Applies texture translation and scale at poz; texGenMode.pop after glPopAttrib
				// undoes it.
				texGenMode.push(gl,textureTX,textureTY,textureSX,textureSY,poz);
				gl.glPushMatrix();	
					try{
						gl.glColor4d(r, g, b, alpha);
						if (this.prev_model_id != this.modelNumId.ID || this.model2draw == null){
							this.model2draw = Resources.getInstance().getByID(modelNumId.ID).getModel();
						}
						if (this.model2draw != null)
							this.model2draw.glDraw(gl, -frame.getScaledValue(poz));
					} catch (NullPointerException e) {
							
				}
				// After drawing, shader mode unbinds the entity's program, and the REFLECT layer
				// unbinds the reflect-pass shader. An entity with its own shader in non-shader
				// mode binds currentShader again for whatever is drawn next.
				if (this.shader.getID() != 0 &&
						Renderer.getInstance().isUseShaders()){
					shaderprogram.bind(false);
				}
				
				if (Renderer.getInstance().renderLayer == RENDER_LAYER.REFLECT)
				Renderer.getInstance().getReflectPassShader().bind(false);
				
				if (this.shader.getID() != 0 &&
						! Renderer.getInstance().isUseShaders() &&
						Renderer.getInstance().currentShader != null){
						Renderer.getInstance().currentShader.bind(true);
				}
				
				// The name label is drawn with last three arguments of 1 when selected and .3
				// otherwise.
				if (sel)
					Utils.renderSystemText(gl, this.name, 0,0,0,1, 1, 1);
				else
					Utils.renderSystemText(gl, this.name, 0,0,0,.3f,.3f,.3f);
				gl.glPopMatrix();
			gl.glPopMatrix();
			
			gl.glPopAttrib();
			
			
			
			texGenMode.pop(gl);
		
			// Resets the flag so a later draw by another entity has to set it again.
			this.isDrawingFromOtherEntity = false;
	}

	/**
	 * The context-only overload draws nothing.
	 */
	@Override
	public void glDraw(GL2 gl){

	}

	@Override
	public ArrayList<Variable> GetVariables() {
		ArrayList<Variable> var = new ArrayList<Variable>();
		var.add(this.renderPriorityInt);
		var.add(modelNumId);
		var.add(frame);
		var.add(x);
		var.add(y);
		var.add(z);
		var.add(rotx);
		var.add(roty);
		var.add(rotz);
		var.add(sMult);
		var.add(sx);
		var.add(sy);
		var.add(sz);
		
		var.add(colR);
		var.add(colG);
		var.add(colB);
		var.add(colA);
		var.add(specular);
		var.add(shine);
		var.add(blendType);
		var.add(depthTest);
		var.add(cullface);
		var.add(lighting);
		var.add(texturemapping);
		var.add(textureID);
		var.add(texGenMode);
		var.add(textureTX);
		var.add(textureTY);
		var.add(textureSX);
		var.add(textureSY);
		var.add(smoothshading);
		var.add(shader);
		var.add(SSAOdepthFromShader);
		var.add(SSAOnormalFromShader);
		var.add(this.reflectEnabled);
		var.add(this.reflectAmount);
		var.add(this.ReflectStrengthFromShader);
		
		return var;
	}

	@Override
	public MyShaderVariable getShader() {
		return this.shader;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}
	@Override
	public void setShader(MyShaderVariable var) {
		if (var != null)
			this.shader = var;
	}
	@Override
	public float[] getXYZatPosition(float pos) {
		float xyz[] = new float[3];
		xyz[0] = -x.getScaledValue(pos);
		xyz[1] = -y.getScaledValue(pos);
		xyz[2] = -z.getScaledValue(pos);
		return xyz;
	}
	@Override
	public String toString() {
		return name;
	}
	/**
	 * Read by getRenderPriority through getInteger.
	 */
	MyInteger renderPriorityInt = new MyInteger("Render priority",0, -100, 100);
	@Override
	public int getRenderPriority() {
		return renderPriorityInt.getInteger();
	}

	

}
