/*
 * Simulates and draws a set of particle trails as OpenGL line strips. It is driven by editor
 * variables that are sampled at the timeline position poz on every draw. Each trail is LEN points
 * kept in flat arrays at index trail + age * NUM. Each simulation step moves every point one age
 * slot older while transforming it, and sets a new head on the emitter: a unit box, or random
 * points on a loaded model's surface. Buffers are rebuilt when the length, count or model id
 * changes, and per-age colour, gravity and displacement tables are refilled on each draw. glDraw
 * then picks the shader for the current render pass, emits the strips and restores the renderer's
 * shader binding.
 */
package scene;

import gui.MainFrame;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

import model.AnimModel;
import model.MyShaderProgram;
import model.Project;
import model.Resources;

import obj3d.ObjModel;
import obj3d.Point3D;

import opengl.Renderer;

import util.EditorDrawUtilities;
import util.Utils;
import util.newId;

import variables.BlendType;
import variables.ModelID;
import variables.MyInteger;
import variables.MyLine;
import variables.MyShaderVariable;
import variables.Toggle;
import variables.Uniform;
import variables.Variable;

public class ParticleTrails implements Entity {
	private static final long serialVersionUID = 8241234656121185381L;
	private String name = "Paricle Trails";
	
	public Point2D position = new Point2D.Double(100, 100);
    public MyInteger pLength = new MyInteger("Trail length", 100);
    public MyInteger pNum = new MyInteger("Trails count", 500);
    /**
     * The drawn width is the negated sampled value cast to int; strips are emitted only when that
     * result is above zero.
     */
    public MyLine lineWidth = new MyLine("Line width", 1, 16.0f);
    public MyLine x = new MyLine("X Position",0, 10);
    public MyLine y = new MyLine("Y Position",0, 10);
    public MyLine z = new MyLine("Z Position",0, 10);
    public MyLine xeS = new MyLine("X Size", 1, 10);
    public MyLine yeS = new MyLine("Y Size", 1, 10);
    public MyLine zeS = new MyLine("Z Size", 1, 10);
    
    public MyLine gravX = new MyLine("X Gravity",0, 0.1f);
    public MyLine gravY = new MyLine("Y Gravity",0.01f, 0.1f);
    public MyLine gravZ = new MyLine("Z Gravity",0, 0.1f);
    
    public MyLine gravX2 = new MyLine("X Gravity",0, 0.1f);
    public MyLine gravY2 = new MyLine("Y Gravity",0, 0.1f);
    public MyLine gravZ2 = new MyLine("Z Gravity",0, 0.1f);
    
    public MyLine velNorLife = new MyLine("Velocity (Normal, Life)",0, 0.2f);
    public MyLine velNorTime = new MyLine("Velocity (Normal, Time)",0, 0.2f);
    
    public MyLine waveAmpLife = new MyLine("Wave Aplitude (life)",1, 2.0f);    
    
    public MyLine waveAmp = new MyLine("Wave Amplitude (time)",1, 10);		// TODO: po novem je v vrednosti 10/3 !!
    public MyLine waveFreq = new MyLine("Wave Frequency",1, 10);	// TODO: po novem je v vrednosti 10 !!     
    public MyLine timeSpeed = new MyLine("Wave Time Speed",1, 5);
    public MyLine posInherit = new MyLine("Prev.Position Inherit",1, 1.5f);
    public MyLine posAddNew = new MyLine("Next.Position Multiplier",1, 2);
    
    public MyLine r = new MyLine("Red",1, 1.2f);
    public MyLine g = new MyLine("Green",1, 1.2f);
    public MyLine b = new MyLine("Blue",1, 1.2f);
    public MyLine alpha = new MyLine("Alpha",0.8f, 1.2f);
    
    public Toggle sinDisplaceEnabled = new Toggle("Sine Displacement", false);
    public Toggle perlinDisplaceEnabled = new Toggle("Perlin Noise Displacement", false);
    
    public MyLine perlinDisplaceAmount = new MyLine("Aplitude multiplier",1, 2.0f);
    public MyLine perlinDisplaceAmountLife = new MyLine("Aplitude (life)",1, 2.0f);
    public MyLine perlinDisplaceAmountX = new MyLine("Aplitude X",1, 2.0f);
    public MyLine perlinDisplaceAmountY = new MyLine("Aplitude Y",1, 2.0f);
    public MyLine perlinDisplaceAmountZ = new MyLine("Aplitude Z",1, 2.0f);
    
    public MyLine perlinDisplaceFreq = new MyLine("Frequency multiplier",1, 2.0f);
    public MyLine perlinDisplaceFreqX = new MyLine("Frequency X",1, 2.0f);
    public MyLine perlinDisplaceFreqY = new MyLine("Frequency Y",1, 2.0f);
    public MyLine perlinDisplaceFreqZ = new MyLine("Frequency Z",1, 2.0f);
    
    public MyLine perlinDisplaceFreqTX = new MyLine("Frequency Translate X",0, 10.0f);
    public MyLine perlinDisplaceFreqTY = new MyLine("Frequency Translate Y",0, 10.0f);
    public MyLine perlinDisplaceFreqTZ = new MyLine("Frequency Translate Z",0, 10.0f);
    
    public BlendType blendType = new BlendType("Blending", BlendType.BLENDTYPE.ADDITIVE);
    public Toggle lighting = new Toggle("Lighting");
    public Toggle depthTest = new Toggle("Depth test");
    /**
     * Id of the Resources entry whose model is used as the emitter; a change of this id triggers a
     * full buffer rebuild in glDraw.
     */
    private ModelID modelNumId = new ModelID(0);
    public MyShaderVariable shader = new MyShaderVariable();
    /**
     * Program last fetched from the shader variable in doShaderStuff; glDraw uses it to unbind the
     * program after drawing when renderer shaders are on.
     */
    private MyShaderProgram shaderprogram = null;
    public Toggle SSAOdepthFromShader = new Toggle("SSAO depth from shader");
    public Toggle SSAOnormalFromShader = new Toggle("SSAO normal from shader");
    /**
     * Sampled, negated and passed as the frame argument when points are picked on an animated
     * model's surface.
     */
    public MyLine frame = new MyLine("AMdl.Frame", 0, 1);
    public Toggle reflectEnabled = new Toggle("Enabled in Reflect Pass", false);
    public MyLine reflectAmount = new MyLine("Reflect Amount", 0.9f, 1);
    
    public Toggle rainEffectEnabled = new Toggle("Rain Effect");
    public MyLine rainEffectProgress = new MyLine("Rain Effect Progress", 0.0f, 1.0f);
    
    public MyLine rainEffectTimeRandomDelay = new MyLine("Time Delay Randomness", 0.0f, 1.0f);
    
    public MyLine rainDirX = new MyLine("X Direction", 0.0f, 1.0f);
    public MyLine rainDirY = new MyLine("Y Direction", 2.5f, 5f);
    public MyLine rainDirZ = new MyLine("Z Direction", 0.0f, 1.0f);
    
    // Variables initialized in constructor
    public Toggle smoothEnabled = null;
    public MyLine smoothStrength = null;
    
    /**
     * Called from the constructor and again at the start of every glDraw, so both smooth variables
     * are non-null before they are read, even for an instance whose fields arrived null.
     */
    public void	checkInitVars() {
    	if ( smoothEnabled == null ) {
    		smoothEnabled = new Toggle("Enabled");
    	}
    	if ( smoothStrength == null ) {
    		smoothStrength = new MyLine("Strength f(t)",1.0f, 2.0f);
    	}
    }
    
    /**
     * Trail length and count for the current buffers; the *_PREV fields hold the values the arrays
     * were sized for, and modelid_prev holds the model id they were seeded from.
     */
    private int LEN = 100;
    private int LEN_PREV = 0;
    private int modelid_prev = -99;
    private int NUM = 500;
    /**
     * Transient, so after deserialization this is 0 and the size check in glDraw rebuilds the
     * transient arrays unless the count is also 0.
     */
    transient private  int NUM_PREV = 0;
    
    /**
     * Trail positions: element i + j * NUM is point j (0 = newest, at the emitter) of trail i, so
     * each age forms a block of NUM values.
     */
    transient private float xp[];
    transient private float yp[];
    transient private float zp[];
    
    /**
     * Counts up by one per draw and wraps back to 0 once it exceeds LEN; it is also reset on each
     * rebuild.
     */
    private int current_p = 0;
    Calendar cal=Calendar.getInstance();
    /**
     * Wall-clock millis of the previous draw, used to advance the wave time by real elapsed time
     * rather than by frame count.
     */
    private long lastMS = cal.getTimeInMillis();
    Random rand = new Random();
    private int id;
    /**
     * Sine-wave phase accumulated across draws; it grows by elapsed milliseconds / 100 times the
     * time-speed value.
     */
    private double time = 0;
    
    /**
     * Per-trail emitter offsets: unit-box coordinates in [-0.5, 0.5), or model surface points
     * already scaled and offset by calcRandom.
     */
    transient private float random_x[];
    transient private float random_y[];
    transient private float random_z[];
    /**
     * One uniform value in [0, 1) per trail, used to spread out the rain-effect timing between
     * trails.
     */
    transient private float random_helper[];
    
    /**
     * Per-age colour tables, indexed by j; glDraw fills them once per draw from the colour curves
     * sampled along particle life.
     */
    transient private float colr[];
    transient private float colg[];
    transient private float colb[];
    transient private float cola[];
    
    /**
     * Per-age gravity offsets from the particle-life gravity curves, added to each point as it
     * ages.
     */
    transient private float gravLifeX[];
    transient private float gravLifeY[];
    transient private float gravLifeZ[];
    
    transient private float perlinLifeStrength[];
    /**
     * Sized LEN + 1, but the per-age loop in glDraw writes only indices 0 to LEN - 1.
     */
    transient private float sinDisplaceWaveAmp[];
    
    /**
     * Per-trail emission direction: the surface normal from the model, or the normalized offset
     * from the box centre.
     */
    transient private float velocityNormalX[];
    transient private float velocityNormalY[];
    transient private float velocityNormalZ[];
    
    /**
     * Per-age speed along the emission direction: the life curve plus the time-based velocity
     * value.
     */
    transient private float velocityMultLife[];
    
    /**
     * Draws since the last rebuild; it limits how many points of each strip are drawn and how far
     * smoothing reaches, so young trails show no unfilled zero points.
     */
    transient private int new_count = 0;
    
    /**
     * Pushes every user-defined uniform of the shader variable into the bound program, looking
     * each one up by its trimmed name. All values come from the uniform's curve at poz, negated.
     * Each SAMPLER2D gets its own texture unit, numbered from 0 in list order.
     */
    private void	setUniforms(GL2 gl, float poz, MyShaderProgram shaderprogram) {
    	int sampler2DNum = 0;
        for ( Uniform uni : this.shader.getUniforms() ) {
        	if ( uni.getType() == Uniform.Type.FLOAT ) {
        		int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), uni.name.trim());
                gl.glUniform1f(uloc, -uni.line.getScaledValue(poz));	
        	}
        	else if ( uni.getType() == Uniform.Type.INT ) {
        		int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), uni.name.trim());
                gl.glUniform1i(uloc, (int)-uni.line.getScaledValue(poz));	
        	}
        	else if ( uni.getType() == Uniform.Type.SAMPLER2D) {
        		try {
	        		// The negated curve value selects which Resources texture is bound to this
	        		// unit; wrapping is set to repeat on both axes for that texture.
	        		int uniformvalue = (int)-uni.line.getScaledValue(poz);
	        		gl.glActiveTexture(GL.GL_TEXTURE0 + sampler2DNum);
	        		Resources.getInstance().bindNthTexture(uniformvalue);
	        		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
	        		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
	        		int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), uni.name.trim());
	                gl.glUniform1i(uloc, sampler2DNum);
        		}
        		catch (Exception e) {
        			// ne bi blo dobro, ne vem zakaj pride semkaj... recimo da dela
        		}
        		
                // Incremented even when binding failed, so later samplers keep the unit numbers
                // that their position in the list implies.
                sampler2DNum++;
        	}	
        	else if ( uni.getType() == Uniform.Type.BOOL ) {
        		int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), uni.name.trim());
                gl.glUniform1i(uloc, (int)-uni.line.getScaledValue(poz));
        	}
        }
    }
    
    /**
     * Chooses the program for this draw. With renderer shaders on, the entity's own shader (when
     * set) is bound with its uniforms. With them off, the renderer's current shader is bound
     * first. In the DEPTH and NORMAL layers the entity's shader may take over and output only
     * depth or only normals, depending on the SSAO toggles. In the REFLECT layer the reflect-pass
     * shader is bound with this entity's reflect amount.
     */
    private void	doShaderStuff(GL2 gl, float poz) {
    	if ( shader.getID() != 0 && Renderer.getInstance().isUseShaders() ) {
        	shaderprogram = this.shader.getShaderprogram();
        	shaderprogram.bind(true);
        	setUniforms(gl, poz, shaderprogram);
        }
		
        if ( !Renderer.getInstance().isUseShaders() ) {
    		Renderer.getInstance().currentShader.bind(true);
        }
        
        // Only the DEPTH and NORMAL layers are handled here; other layers keep the current shader
        // bound just above.
        if ( shader.getID() != 0 && !Renderer.getInstance().isUseShaders() && Renderer.getInstance().currentShader != null ) {
    		if ( Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.DEPTH || Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.NORMAL ) {
    			shaderprogram = this.shader.getShaderprogram();
            	shaderprogram.bind(true);
            	setUniforms(gl, poz, shaderprogram);		// TODO: verjetno se da narest to bolje, ampak tole trenutno dela v noralni in depth passu
    			
            	// The shader flags select normal-only output; without the toggle, the renderer's
            	// normal-pass shader is rebound instead, so the entity's shader is left bound only
            	// when the toggle asks for it.
            	if ( Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.NORMAL && SSAOnormalFromShader.getBool() ) {
            		int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), "drawOnlyNormal");
                    gl.glUniform1i(uloc, 1);
                    uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), "drawOnlyDepth");
                    gl.glUniform1i(uloc, 0);
            	}
            	
            	if ( Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.NORMAL && !SSAOnormalFromShader.getBool() ) {
                    Renderer.getInstance().currentShader.bind(true);
                }
        		
            	if ( Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.DEPTH && SSAOdepthFromShader.getBool() ) {
            		int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), "drawOnlyNormal");
                    gl.glUniform1i(uloc, 0);
                    uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), "drawOnlyDepth");
                    gl.glUniform1i(uloc, 1);
            	}
            	
            	if ( Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.DEPTH && !SSAOdepthFromShader.getBool() ) {
                    Renderer.getInstance().currentShader.bind(true);
                }
    		}
        }
        
        // Runs after the branches above, so in the reflect layer the reflect-pass shader ends up
        // bound, whatever was bound before.
        if ( !Renderer.getInstance().isUseShaders() && Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.REFLECT ) {
        	Renderer.getInstance().getReflectPassShader().bind(true);
        	
        	float reflect = 0;
        	if ( reflectEnabled.getBool() ) {
        		reflect = -reflectAmount.getScaledValue(poz);
        	}
        	// Negative results are clamped to 0; a disabled toggle also gives 0, so the uniform is
        	// never below zero.
        	if ( reflect < 0 ) { reflect = 0; }
        	int uloc = gl.glGetUniformLocation(Renderer.getInstance().getReflectPassShader().getProgramID(), "reflectAmount");
    		gl.glUniform1f(uloc, reflect);
        }
    }
    
    /**
     * Fills the per-trail emitter offsets, normals and random_helper for all NUM trails at poz.
     * With fromDraw false it first allocates those arrays at the new NUM; with true it reuses
     * them, which needs an earlier call at the same NUM. The source is a static model, an animated
     * model or, when no model is loaded, the unit box.
     */
    private void calcRandom( float poz, boolean fromDraw ) {
    	if ( fromDraw == false ) {
	    	random_x = new float[NUM]; random_y = new float[NUM]; random_z = new float[NUM];
	    	random_helper = new float[NUM];
	    	
	    	velocityNormalX = new float[NUM];
	    	velocityNormalY = new float[NUM];
	    	velocityNormalZ = new float[NUM];
    	}
    	
    	// objModel is set by glDraw just before this runs, and it is null when the lookup failed.
    	boolean using_obj_model = objModel != null;
    	int current_vert = 0;
    	for ( int i = 0; i < NUM; i++ ) {
    		random_helper[i] = rand.nextFloat();
    		if ( using_obj_model ) {
    			if ( current_vert >= objModel.getVerts().size() ) {
    				current_vert = 0;
    			}
    			    			
    			if ( objModel.getAnimModel() == null ) {
	    			// f holds a surface position in 0..2 and its normal in 3..5; the position is
	    			// scaled and offset by the emitter variables here, at seeding time.
	    			float f[] = objModel.getRandomPointOnSurface();
	    			
	    			random_x[i] = f[0] * xeS.getScaledValue(poz) - x.getScaledValue(poz);
	    			random_y[i] = f[1] * yeS.getScaledValue(poz) - y.getScaledValue(poz);
	    			random_z[i] = f[2] * zeS.getScaledValue(poz) - z.getScaledValue(poz);
	    			
	    			velocityNormalX[i] = f[3];
			    	velocityNormalY[i] = f[4];
			    	velocityNormalZ[i] = f[5];
		    		
		    		current_vert = rand.nextInt(objModel.getVerts().size());
    			}
    			else {
    				AnimModel mdl = objModel.getAnimModel();
    				// The second argument is the trail index plus this object's hash code, passed
    				// with the negated frame value so each trail asks for its own sample.
    				float[] f = mdl.getRandomPointOnSurface(-frame.getScaledValue(poz), i+this.hashCode());	// + i, da bo random glede na particle...
    				
	    			// The paired minus signs cancel, so this is the position times the emitter
	    			// size minus the emitter offset, the same form as the static case.
	    			random_x[i] = -f[0] * -xeS.getScaledValue(poz) - x.getScaledValue(poz);
	    			random_y[i] = -f[1] * -yeS.getScaledValue(poz) - y.getScaledValue(poz);
	    			random_z[i] = -f[2] * -zeS.getScaledValue(poz) - z.getScaledValue(poz);
	    			
	    			velocityNormalX[i] = f[3];
			    	velocityNormalY[i] = f[4];
			    	velocityNormalZ[i] = f[5];
    			}
    		}
    		else {		// emitter box
	    		// Each axis is uniform in [-0.5, 0.5); glDraw later multiplies it by the emitter
	    		// size and adds the negated emitter position.
	    		random_x[i] = rand.nextFloat() - 0.5f;
		    	random_y[i] = rand.nextFloat() - 0.5f;
		    	random_z[i] = rand.nextFloat() - 0.5f;
		    	
		    	// The normal points from the box centre through the sample; e.g. offset (0.3, 0,
		    	// -0.4) gives direction (0.6, 0, -0.8).
		    	Point3D n = Utils.normalizeVector(new Point3D(random_x[i], random_y[i], random_z[i]));
		    	velocityNormalX[i] = n.getX();
		    	velocityNormalY[i] = n.getY();
		    	velocityNormalZ[i] = n.getZ();
    		}
    	}
    }
    
	/**
	 * Puts the variables into named display groups and marks the ones sampled along particle life
	 * with is_function_of; a new id is taken last from newId.
	 */
	public ParticleTrails() {
		checkInitVars();
		
		final String funPlife = "Particle life";
		
		// Display groups
		final String groupEmitter = "Emitter";x.group = groupEmitter;y.group = groupEmitter;z.group = groupEmitter;xeS.group = groupEmitter;yeS.group = groupEmitter;zeS.group = groupEmitter;
		// Marking velNorLife as a function of particle life matches how glDraw samples it: by age,
		// 0..500, not by poz.
		final String groupGrav = "Gravity";gravX.group = groupGrav; gravY.group = groupGrav;gravZ.group = groupGrav;velNorLife.group = groupGrav;velNorTime.group = groupGrav;velNorLife.is_function_of = funPlife;
		final String groupDisp = "Displacement";sinDisplaceEnabled.group = groupDisp;waveAmp.group = groupDisp; waveFreq.group = groupDisp; timeSpeed.group = groupDisp;posInherit.group = groupDisp;posAddNew.group = groupDisp;waveAmpLife.group = groupDisp;
		final String groupColor = "Color"; r.group = groupColor; g.group = groupColor; b.group = groupColor; alpha.group = groupColor;
		final String grav2 = "Gravity (particle life)"; gravX2.group = grav2; gravY2.group = grav2; gravZ2.group = grav2;
		final String perlin = "Perlin Noise Displacement"; perlinDisplaceEnabled.group = perlin; perlinDisplaceAmount.group = perlin; 
		perlinDisplaceAmountX.group = perlin; perlinDisplaceAmountY.group = perlin; perlinDisplaceAmountZ.group = perlin; perlinDisplaceAmountLife.group = perlin;
		perlinDisplaceFreq.group = perlin; perlinDisplaceFreqX.group = perlin; perlinDisplaceFreqY.group = perlin; perlinDisplaceFreqZ.group = perlin;
		perlinDisplaceFreqTX.group = perlin; perlinDisplaceFreqTY.group = perlin; perlinDisplaceFreqTZ.group = perlin;
		
		// Variables that are functions of particle life
		alpha.is_function_of = funPlife; r.is_function_of=funPlife; g.is_function_of=funPlife; b.is_function_of=funPlife;
		waveAmpLife.is_function_of=funPlife;
		gravX2.is_function_of=funPlife; gravY2.is_function_of=funPlife; gravZ2.is_function_of=funPlife;
		perlinDisplaceAmountLife.is_function_of=funPlife;
		
		final String grpReflect = "Reflect Pass";
		this.reflectEnabled.group = grpReflect;
		reflectAmount.group = grpReflect;
		
		final String grpRain = "Rain effect";
		if ( rainEffectEnabled != null ) {
			this.rainEffectEnabled.group = grpRain; this.rainEffectProgress.group = grpRain; this.rainEffectTimeRandomDelay.group = grpRain;
			this.rainDirX.group = grpRain; this.rainDirY.group = grpRain; this.rainDirZ.group = grpRain;
		}
		
		if ( smoothEnabled != null ) {
			String grp = "Smooth";
			smoothEnabled.group = grp; smoothStrength.group = grp;
		}
		
		this.id = newId.getNextId();
	}
	
	/**
	 * Does nothing; all simulation and drawing happen in the overload that takes poz.
	 */
	@Override
	public void glDraw(GL2 gl) {
		// just needed implementation for Entity
	}
	
	/**
	 * With drawOnlyFromOtherEntity set, glDraw returns early unless isDrawingFromOtherEntity was
	 * set for that call. firstDrawnInTick gates the simulation step so that it runs only once
	 * after each setDrawOnlyFromOtherEntity(false).
	 */
	private boolean drawOnlyFromOtherEntity = false;
	private boolean isDrawingFromOtherEntity = false;
	private boolean firstDrawnInTick = false;
	
	/**
	 * Clearing the flag also arms firstDrawnInTick, which is the only way the trail-advancing step
	 * in glDraw is enabled; since it starts false, trails stay put until this is called with
	 * false.
	 */
	@Override
	public void setDrawOnlyFromOtherEntity(boolean value) {
		this.drawOnlyFromOtherEntity = value;
		if ( this.drawOnlyFromOtherEntity == false ) { firstDrawnInTick = true; }
	}
	
	/**
	 * Valid for one draw only: glDraw clears it on its last line.
	 */
	@Override
	public void setIsDrawingFromOtherEntity(boolean value) {
		this.isDrawingFromOtherEntity = value;
	}
	
	/**
	 * Transient and looked up again on every draw; it is null whenever no model is found for
	 * modelNumId.
	 */
	transient private ObjModel objModel = null;
	/**
	 * Advances and draws the trails for timeline position poz. The order matters: resize or reseed
	 * buffers, sample all curves, move the points (at most once per armed tick), smooth, refill
	 * the per-age tables, then draw and restore shaders. gl may be null; the simulation still runs
	 * and only the GL calls are skipped. Because the per-age tables are filled after the move
	 * step, each step uses the previous draw's tables, which are all zero right after a rebuild.
	 */
	@Override
    public void glDraw(GL2 gl, float poz) {
    	if ( this.drawOnlyFromOtherEntity == true && this.isDrawingFromOtherEntity == false ) {
    		return;
    	}
    	// A missing Resources entry or model shows up as a NullPointerException, which falls back
    	// to the emitter box.
    	try {
    		objModel = Resources.getInstance().getByID(modelNumId.ID).getModel();
    	}
    	catch ( NullPointerException npe ) {
    		objModel = null;
    	}
    	
    	
    	boolean sel = false;
    	// With editor tool 1, draws the emitter's path and an axis marker at its negated position,
    	// with selection taken from the scene panel.
    	if ( Project.getInstance().tool == 1 && gl != null ) {
    		sel = MainFrame.getInstance().panScenes.isEntitySelected(id);
    		
	        // draw trajectory X-Y movement
    		EditorDrawUtilities.drawTrajectory(gl, x, y, z, poz, sel);
    		EditorDrawUtilities.drawAxisAt(gl, Renderer.getInstance().getGlu(), -x.getScaledValue(poz) , -y.getScaledValue(poz), -z.getScaledValue(poz) );
        }
    	
    	checkInitVars();
    	LEN = pLength.getInteger();		// Scale not used
    	NUM = pNum.getInteger();		// Scale not used
    	
    	// Any change of length, count or model reallocates every buffer and restarts new_count, so
    	// trails regrow from empty.
    	if ( LEN != LEN_PREV || NUM != NUM_PREV || modelid_prev != modelNumId.ID ) {
    		calcRandom( poz, false );		// will calculate NUM random values (and another NUM of other quantizes)
    		
        	xp = new float[LEN * NUM];
        	yp = new float[LEN * NUM];
        	zp = new float[LEN * NUM];
        	colr = new float[LEN];
        	colg = new float[LEN];
        	colb = new float[LEN];
        	cola = new float[LEN];
        	
        	gravLifeX = new float[LEN];
        	gravLifeY = new float[LEN];
        	gravLifeZ = new float[LEN];
        	
        	perlinLifeStrength = new float[LEN];
        	sinDisplaceWaveAmp = new float[LEN+1];
        	
        	velocityMultLife = new float[LEN];
        	
        	current_p = 0;
        	new_count = 0;
    	}
    	else {		// animated model: emitter points follow the current frame
    		// An animated model reseeds its emitter points every draw so that heads follow the
    		// current frame; static models and the box keep their first seeding.
    		if ( objModel != null ) {
    			if ( objModel.getAnimModel() != null ) {
    				calcRandom( poz, true );
    			}
    		}
    	}
    	// Updated on every draw so the next draw sees only new changes.
    	NUM_PREV = NUM;
    	LEN_PREV = LEN;
    	modelid_prev = modelNumId.ID;	
    	
    	if ( gl != null ) {
	    	blendType.blend(gl);
	    	
	    	if ( lighting.getBool() ) { gl.glEnable(GL2.GL_LIGHTING); }
	    	else { gl.glDisable(GL2.GL_LIGHTING); }
	    	
	    	if ( depthTest.getBool() ) { gl.glEnable(GL2.GL_DEPTH_TEST); }
	    	else { gl.glDisable(GL2.GL_DEPTH_TEST); }
			
	    	gl.glDisable(GL.GL_TEXTURE_2D);
    	}
    	
    	float gx = -gravX.getScaledValue(poz);
    	float gy = -gravY.getScaledValue(poz);
    	float gz = -gravZ.getScaledValue(poz);
    	
    	// Wave amplitude is taken at one third and frequency at ten times the sampled values; e.g.
    	// samples 3 and 1 give amplitude 1 and frequency 10.
    	float wave_amp = waveAmp.getScaledValue(poz) / 3;
    	float wave_freq = waveFreq.getScaledValue(poz) * 10;
    	
    	long ms = Calendar.getInstance().getTimeInMillis();
        // lastMS - ms is minus the elapsed time, so the subtraction below adds time; e.g. 50 ms
        // elapsed at speed 1 gives -50 and time rises by 0.5.
        double millispassed = lastMS - ms;
        lastMS = ms;
    	
        time -= (millispassed / 100.0) * timeSpeed.getScaledValue(poz);
        
    	float inherit = -posInherit.getScaledValue(poz);
    	float posAdd = -posAddNew.getScaledValue(poz);
    	
    	boolean sinDisplace = sinDisplaceEnabled.getBool();
    	boolean perlinDisplace = perlinDisplaceEnabled.getBool();
    	
    	// The overall noise amplitude is divided by 1000 and then multiplies each per-axis
    	// amplitude; e.g. -1000 sampled gives 1, so each axis amplitude stays at its negated
    	// sample.
    	float perlinAmount = -perlinDisplaceAmount.getScaledValue(poz) / 1000;
    	float perlinAX = -perlinDisplaceAmountX.getScaledValue(poz);
    	float perlinAY = -perlinDisplaceAmountY.getScaledValue(poz);
    	float perlinAZ = -perlinDisplaceAmountZ.getScaledValue(poz);
    	perlinAX *= perlinAmount;
    	perlinAY *= perlinAmount;
    	perlinAZ *= perlinAmount;
    	
    	float perlinFreq = -perlinDisplaceFreq.getScaledValue(poz);
    	float perlinFX = -perlinDisplaceFreqX.getScaledValue(poz);
    	float perlinFY = -perlinDisplaceFreqY.getScaledValue(poz);
    	float perlinFZ = -perlinDisplaceFreqZ.getScaledValue(poz);
    	perlinFX *= perlinFreq;
    	perlinFY *= perlinFreq;
    	perlinFZ *= perlinFreq;
    	
    	float perlinFTX = -perlinDisplaceFreqTX.getScaledValue(poz);
    	float perlinFTY = -perlinDisplaceFreqTY.getScaledValue(poz); 
    	float perlinFTZ = -perlinDisplaceFreqTZ.getScaledValue(poz);
    	
    	float xEmitterScale = this.xeS.getScaledValue(poz); 
    	float yEmitterScale = this.yeS.getScaledValue(poz);
    	float zEmitterScale = this.zeS.getScaledValue(poz);
    	float xEmitterPos = this.x.getScaledValue(poz); 
    	float yEmitterPos = this.y.getScaledValue(poz);
    	float zEmitterPos = this.z.getScaledValue(poz);
    	
    	// A life curve with more than one point is sampled per age below; otherwise one constant,
    	// taken at 0.5 and not negated, is used for every age.
    	boolean perlinLifeDispEnabled = perlinDisplaceAmountLife.points.size() > 1;
    	float perlinLifeDispVal = perlinDisplaceAmountLife.getScaledValue(0.5f);
    	boolean sineLifeDispEnabled = waveAmpLife.points.size() > 1;
    	float sineLifeDispVal = waveAmpLife.getScaledValue(0.5f);
    	
    	boolean rain_enabled = this.rainEffectEnabled.getBool();
    	float rain_dir_x = this.rainDirX.getScaledValue(poz);
    	float rain_dir_y = this.rainDirY.getScaledValue(poz);
    	float rain_dir_z = this.rainDirZ.getScaledValue(poz);
    			
    	// Progress as a fraction of the variable's scale, made positive by abs.
    	float rain_percent = Math.abs(this.rainEffectProgress.getScaledValue(poz) / rainEffectProgress.scale);
    	float randomness = 0.0f;
    	if ( this.rainEffectTimeRandomDelay != null ) {
    		randomness = this.rainEffectTimeRandomDelay.getScaledValue(poz);
    	}
    	
    	// calc new p row
    	int iip = 0;
    	// j runs from oldest to newest so that each point reads its younger neighbour j - 1 before
    	// that neighbour is overwritten in this pass. This shifts every trail one slot older. E.g.
    	// with NUM = 500, trail 3 at age 2 is index 1003 and reads index 503.
    	if ( firstDrawnInTick ) {
	    	for ( int i = 0; i < NUM; i++ ) {
	    		for ( int j = LEN - 1; j >= 0; j-- ) {
	    			int ii = (i + j * NUM);
	    			int iim = (i + (j-1) * NUM);
		    		iip = (i + (j+1) * NUM);
		    		if ( iip >= LEN ) { iip = LEN-1; }		// TODO check if this is good
		    		// Age 0 is the new head, placed at the emitter position plus this trail's
		    		// scaled offset.
		    		if ( j == 0 ) {
		    			if ( rain_enabled ) {
		    				xp[ii] = -xEmitterPos + random_x[i] * xEmitterScale; 
				    		yp[ii] = -yEmitterPos + random_y[i] * yEmitterScale; 
				    		zp[ii] = -zEmitterPos + random_z[i] * zEmitterScale;
				    		
				    		// Each trail's progress is delayed by its random_helper times the
				    		// randomness value, so trails do not land together.
				    		float percent = rain_percent + this.random_helper[i] * randomness;
				    		float rain_percent_to_surface = percent * 2;
				    		float rain_percent_from_surface = rain_percent_to_surface -1;
				    		
				    		// Up to 0.5, the head moves from one rain-direction length away down
				    		// to the surface; e.g. percent 0.25 gives to_surface 0.5, so the head
				    		// is offset by half the direction. Past 0.5 it moves out along the
				    		// normal and back against the direction quadratically; e.g. 0.75 gives
				    		// from_surface 0.5, so the offset is normal*0.5 - direction*0.25.
				    		if ( percent <= 0.5f ) {
					    		xp[ii] += (1 - rain_percent_to_surface) * rain_dir_x;
					    		yp[ii] += (1 - rain_percent_to_surface)  * rain_dir_y;
					    		zp[ii] += (1 - rain_percent_to_surface) * rain_dir_z;
					    	}
				    		else {
				    			xp[ii] += velocityNormalX[i] * rain_percent_from_surface + rain_percent_from_surface * rain_percent_from_surface * -rain_dir_x;
					    		yp[ii] += velocityNormalY[i] * rain_percent_from_surface + rain_percent_from_surface * rain_percent_from_surface * -rain_dir_y;
					    		zp[ii] += velocityNormalZ[i] * rain_percent_from_surface + rain_percent_from_surface * rain_percent_from_surface * -rain_dir_z;
				    		}
		    			}
		    			else {
		    				xp[ii] = -xEmitterPos + random_x[i] * xEmitterScale; 
				    		yp[ii] = -yEmitterPos + random_y[i] * yEmitterScale; 
				    		zp[ii] = -zEmitterPos + random_z[i] * zEmitterScale;
		    			}
		    		}
		    		else {
		    			float xs = 0;
		    			float ys = 0;
		    			float zs = 0;
		    			// The sine terms use the previous point's coordinates plus time, so the
		    			// wave travels along the trail; each axis is then pushed by the sum of the
		    			// other two axes' terms.
		    			if (sinDisplace) {
		    				xs=(float)Math.sin(xp[iim] * wave_freq + time) * wave_amp * sinDisplaceWaveAmp[j]; 
			    			ys=(float)Math.sin(yp[iim] * wave_freq + time) * wave_amp * sinDisplaceWaveAmp[j]; 
			    			zs=(float)Math.sin(zp[iim] * wave_freq + time) * wave_amp * sinDisplaceWaveAmp[j];
		    			}
		    			
		    			float scaleValue = 0.01f;
		    			float xpn = (ys + zs) * scaleValue + velocityNormalX[i] * velocityMultLife[j];
	    				float ypn = (xs + zs) * scaleValue + velocityNormalY[i] * velocityMultLife[j];
	    				float zpn = (xs + ys) * scaleValue + velocityNormalZ[i] * velocityMultLife[j];
		    			
		    			// Each axis takes noise from the other two coordinates of the previous
		    			// point, scaled by frequency plus translation, times that axis's amplitude
		    			// and the age strength.
		    			if ( perlinDisplace ) {
		    				xpn += ParticleSystem.noise(zp[iim]*perlinFX + perlinFTZ, yp[iim]*perlinFX + perlinFTY, 3) * perlinAX * perlinLifeStrength[j];
		    				ypn += ParticleSystem.noise(xp[iim]*perlinFY + perlinFTX, zp[iim]*perlinFY + perlinFTZ, 3) * perlinAY * perlinLifeStrength[j];
		    				zpn += ParticleSystem.noise(yp[iim]*perlinFZ + perlinFTY, xp[iim]*perlinFZ + perlinFTX, 3) * perlinAZ * perlinLifeStrength[j];
		    			}
		    			
		    			xpn += gx;
		    			ypn += gy;
		    			zpn += gz;
		    			
		    			// The new point is the younger point times the inherit factor, plus the
		    			// summed step times the add factor, plus this age's gravity offset.
		    			xp[ii] = xp[iim] * inherit + xpn * posAdd + gravLifeX[j]; 
		    			yp[ii] = yp[iim] * inherit + ypn * posAdd + gravLifeY[j];
		    			zp[ii] = zp[iim] * inherit + zpn * posAdd + gravLifeZ[j];
		    		}
	    		}
	    	}
    	}
    	
    	// smooth
    	if ( this.smoothEnabled != null ) {
    		// Averages each point with its two neighbours, in place and from young to old, so a
    		// point sees its younger neighbour already smoothed. The whole pass stops at the first
    		// age that is not yet filled, i.e. j >= new_count - 1. Points whose neighbour has an x
    		// of exactly 0 are left as they are.
    		if ( this.smoothEnabled.getBool() ) {
    			// avg of (prev, curr, next)
    			
    			boolean skip_smooth = false;
    			int jp = 0;
    			int jm = 0;
    			for ( int i = 0; i < NUM; i++ ) {
    	    		for ( int j = 1; j < LEN-1; j++ ) {
    	    			if ( j == 0 || j == LEN-1 ) {
    	    			}
    	    			else {
    	    				if ( j >= new_count -1 ) { skip_smooth = true; break; }
    	    				jp = j+1;
    	    				jm = j-1;
    	    				if ( jm == -1 ) { jm = 0; }
    	    				if ( jp > LEN -1 ) { jp = LEN -1; }
    	    				int ii = (i + j * NUM);
    		    			int iim = (i + jp * NUM);
    			    		iip = (i + jm * NUM);
			    			if ( (xp[iim] == 0 && xp[iim] == 0) || (xp[iip] == 0 && xp[iip] == 0) ) {
			    				continue;
			    			}
    	    				xp[ii] = (xp[ii] + xp[iim] + xp[iip])/3; 
    	    				yp[ii] = (yp[ii] + yp[iim] + yp[iip])/3; 
    	    				zp[ii] = (zp[ii] + zp[iim] + zp[iip])/3;
    	    			}
    	    			if ( skip_smooth ) { break; }
    	    		}
    				if ( skip_smooth ) { break; }
    			}
    		}
    	}
		
		// The counter wraps after LEN + 1 draws, since the check is greater than LEN.
		current_p++; 
    	if ( current_p > LEN ) {
    		current_p = 0;
    	}
    	
    	float velocityMult = -velNorTime.getScaledValue(poz);

    	// per-life values (color, gravity, displacement strength, velocity)
    	for ( int j = 0; j < LEN; j++ ) {
    		// col is the life fraction j / LEN, mapped onto 0..500 for the life curves; e.g. LEN =
    		// 100 and j = 50 sample at 250.
    		float col = (float)j / (float)LEN;
    		colr[j] = -r.getScaledValue(col * 500);
    		colg[j] = -g.getScaledValue(col * 500);
    		colb[j] = -b.getScaledValue(col * 500);
    		cola[j] = -alpha.getScaledValue(col * 500);
    		
    		gravLifeX[j] = -gravX2.getScaledValue(col * 500);
    		gravLifeY[j] = -gravY2.getScaledValue(col * 500);
    		gravLifeZ[j] = -gravZ2.getScaledValue(col * 500);
    		
    		if ( perlinLifeDispEnabled ) {
    			perlinLifeStrength[j] = -perlinDisplaceAmountLife.getScaledValue(col * 500);
    		}
    		else perlinLifeStrength[j] = perlinLifeDispVal;
    		
    		if ( sineLifeDispEnabled ) {
    			sinDisplaceWaveAmp[j] = -waveAmpLife.getScaledValue(col * 500);
    		}
    		else sinDisplaceWaveAmp[j] = sineLifeDispVal;
    		
    		// The speed is the life curve at this age plus the time-based value; both are negated.
    		velocityMultLife[j] = -velNorLife.getScaledValue(col * 500) + velocityMult;
    	}
    	
    	// Shaders are chosen only when there is something to draw and a GL context.
    	int linewidth = (int)-lineWidth.getScaledValue(poz);
    	if ( linewidth > 0 && gl != null ) {
    		doShaderStuff(gl, poz);

	    	gl.glLineWidth(linewidth);
	    	// Each trail is one strip from age 1 onward, with colours by age. It stops after age
	    	// new_count, so only points written since the last rebuild are drawn.
	    	for ( int i = 0; i < NUM; i++ ) {
	    		gl.glBegin(GL.GL_LINE_STRIP);
	    			for ( int j = 1; j < LEN; j++ ) {
	    				int ii = (i + j * NUM);
	    				if ( ii >= (NUM * LEN) ) {
	    					ii = (i + (j-LEN) * NUM);
	    				}
	    				
	    				// The normal is the step from the previous age's point of the same trail.
	    				if ( ii > NUM ) {
	    					gl.glNormal3f(xp[ii]-xp[ii-NUM], yp[ii]-yp[ii-NUM], zp[ii]-zp[ii-NUM]);
	    				}
	    				
	    				gl.glColor4f(colr[j], colg[j], colb[j], cola[j]);
	    				gl.glVertex3f(xp[ii], yp[ii], zp[ii]);
	    				
	    				if ( j >= new_count ) {
	    					break;
	    				}
	    			}
	    		
	    		gl.glEnd();
	    	}
    	}
    	
    	// Grows on every draw, even without GL, so strip length and the smoothing limit track
    	// draws since the last rebuild.
    	new_count++;
    	
    	
    	// Unbinds the entity's own program when renderer shaders are on; otherwise rebinds the
    	// renderer's current shader, undoing any program switch made in doShaderStuff.
    	if ( shader.getID() != 0 && Renderer.getInstance().isUseShaders() && shaderprogram != null ) {
    		shaderprogram.bind(false);
        }
    	if ( shader.getID() != 0 && !Renderer.getInstance().isUseShaders() && Renderer.getInstance().currentShader != null ) {
    		Renderer.getInstance().currentShader.bind(true);
        }
    	
    	// Clears the gate so further draws reuse the same positions until the next
    	// setDrawOnlyFromOtherEntity(false).
    	if ( this.firstDrawnInTick ) {
    		firstDrawnInTick = false;
    	}
    	
    	this.isDrawingFromOtherEntity = false;
    }
    
	/**
	 * Returns a new list of every editable variable, including render priority, the smooth pair
	 * and the rain delay; the constructor sets their display groups.
	 */
	@Override
	public ArrayList<Variable> GetVariables() {
		ArrayList<Variable> var = new ArrayList<Variable>();
		var.add(renderPriorityInt);
		var.add(pLength);
		var.add(pNum);
		var.add(lineWidth);
		var.add(x);var.add(y);var.add(z);
		var.add(xeS);
		var.add(yeS);
		var.add(zeS);
		var.add(gravX);var.add(gravY);var.add(gravZ); var.add(velNorLife); var.add(velNorTime);
		var.add(gravX2);var.add(gravY2);var.add(gravZ2);
		var.add(perlinDisplaceEnabled); var.add(perlinDisplaceAmount); var.add(perlinDisplaceAmountLife);
		var.add(perlinDisplaceAmountX); var.add(perlinDisplaceAmountY); var.add(perlinDisplaceAmountZ);
		var.add(perlinDisplaceFreq); var.add(perlinDisplaceFreqX); var.add(perlinDisplaceFreqY); var.add(perlinDisplaceFreqZ);
		var.add(perlinDisplaceFreqTX); var.add(perlinDisplaceFreqTY); var.add(perlinDisplaceFreqTZ);
		var.add(sinDisplaceEnabled);var.add(waveAmp);var.add(waveAmpLife);var.add(waveFreq);var.add(timeSpeed); 
		var.add(posInherit);var.add(posAddNew);
		var.add(r);var.add(g);var.add(b);	var.add(alpha);
		var.add(blendType); var.add(lighting); var.add(depthTest);
		var.add(modelNumId);
		var.add(frame);
		var.add(shader);
		var.add(SSAOdepthFromShader);
		var.add(SSAOnormalFromShader);
		var.add(reflectEnabled); var.add(reflectAmount);
		var.add(rainEffectEnabled);var.add(rainEffectProgress); var.add(rainDirX);var.add(rainDirY);var.add(rainDirZ);
		var.add(rainEffectTimeRandomDelay);
		
		var.add(smoothEnabled); var.add(smoothStrength);
		return var;
	}
	
	@Override
	public Point2D getPosition() {return position;}
	
	@Override
	public void setPosition(Point2D position) { this.position = position; }
	
	@Override
	public String getName() {return name;}
	
	@Override
	public void setName(String name) { this.name = name; }
	
	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public void setId(int id) {
		this.id = id;
	}
	
	@Override
	public void setShader(MyShaderVariable var) {
		this.shader = var;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * Returns the emitter position at pos, negated like everywhere else the emitter is placed.
	 */
	@Override
	public float[] getXYZatPosition( float pos ) {
		float a[] = new float[3];
		a[0] = -x.getScaledValue(pos);
		a[1] = -y.getScaledValue(pos);
		a[2] = -z.getScaledValue(pos);
		return a;
	}
	
	@Override
	public MyShaderVariable getShader() {
		return shader;
	}
	
	/**
	 * Read on every getRenderPriority call and exposed first in GetVariables.
	 */
	MyInteger renderPriorityInt = new MyInteger("Render priority",0, -100, 100);
	@Override
	public int getRenderPriority() {
		return renderPriorityInt.getInteger();
	}

	
}
