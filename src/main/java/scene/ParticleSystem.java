/*
 * Simulates and draws a particle system as a scene entity. Each glDraw(gl, poz) call that is not
 * skipped samples its animated parameters, either at timeline position poz or at a particle's life
 * stage. It then advances live particles, respawns dead ones from the emitter, can sort them back
 * to front, and emits them as points, camera-facing quads or copies of a scene model. Per-particle
 * state lives in parallel transient arrays that are reallocated whenever the particle count
 * changes. Shader setup runs through doShaderStuff and setUniforms before drawing and is undone
 * afterwards. The simulation step runs only while firstDrawnInTick is set, so repeated draws in
 * one tick re-render without moving particles.
 */
package scene;

import gui.MainFrame;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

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
import variables.TextureID;
import variables.Toggle;
import variables.Uniform;
import variables.Variable;

/**
 * Particle system
 *
 */
public class  ParticleSystem implements Entity
{
	private static final long serialVersionUID = 8243984656121185381L;

	private String name = "Paricle System";
	/**
	 * Copied into NUM_PARTS on every draw; any change reallocates all per-particle arrays, which
	 * resets every particle to dead and lets them respawn.
	 */
	public MyInteger numParticled = new MyInteger("Paricles count",5000,0,32768);

	public Point2D position = new Point2D.Double(100,100);

	/**
	 * Sampled at the particle's life stage; divided by 100 for quad and model sizes, and used
	 * unscaled as the GL point size at timeline position poz.
	 */
	public MyLine pSize = new MyLine("Particle size",8,64);
	public Toggle is_pointsprite = new Toggle("Is Point-Sprite");
	/**
	 * Multiplied by dispScaleLife at the particle's life stage to give the per-step weight of the
	 * sine displacement.
	 */
	public MyLine scale = new MyLine("Displace Amount",0.01f,0.1f);

	// emitter
	public MyLine x = new MyLine("X Position",0,10);
	public MyLine y = new MyLine("Y Position",0,10);
	public MyLine z = new MyLine("Z Position",0,10);

	/**
	 * Emitter box size per axis, or scale applied to points taken from the emitter model's
	 * surface.
	 */
	public MyLine xeS = new MyLine("X Scale",1,10);
	public MyLine yeS = new MyLine("Y Scale",1,10);
	public MyLine zeS = new MyLine("Z Scale",1,10);

	// gravity
	public MyLine gravX = new MyLine("X Gravity",0,0.1f);
	/**
	 * Time-based gravity, sampled at poz, negated and added to every live particle on each
	 * simulation step.
	 */
	public MyLine gravY = new MyLine("Y Gravity",0.01f,0.1f);
	public MyLine gravZ = new MyLine("Z Gravity",0,0.1f);

	/**
	 * The Life line is sampled at the particle's life stage and the Time line at poz; their
	 * negated values are summed to weight movement along the particle's spawn normal on each step.
	 */
	public MyLine velNorLife = new MyLine("Velocity (Normal, Life)",0,0.2f);
	public MyLine velNorTime = new MyLine("Velocity (Normal, Time)",0,0.2f);

	/**
	 * Same scheme as the normal velocity, but applied to a per-particle random direction chosen at
	 * spawn.
	 */
	public MyLine velRndLife = new MyLine("Velocity (Random, Life)",0,0.2f);
	public MyLine velRndTime = new MyLine("Velocity (Random, Time)",0,0.2f);

	/**
	 * Life-based gravity: sampled at the particle's life stage, divided by 1000 and subtracted on
	 * each step, on top of the time-based gravity.
	 */
	public MyLine gravX2 = new MyLine("X Gravity",0,10);
	public MyLine gravY2 = new MyLine("Y Gravity",0,10);
	public MyLine gravZ2 = new MyLine("Z Gravity",0,10);


	/**
	 * When on, each particle's rotation is blended between the min and max angles using its fixed
	 * random_num, so particles keep distinct but stable angles.
	 */
	public Toggle pRotationEnabled = new Toggle("Enable Rotation",false);
	public MyLine pRotationMin = new MyLine("Min. Particle Rotation",0,360);
	public MyLine pRotationMax = new MyLine("Max. Particle Rotation",0,360);
	public MyLine pStretch = new MyLine("Stretch factor (non point sprite)",0,1);
	public MyLine pRandomSize = new MyLine("Size Random Factor (non point sprite)",0,1);

	/**
	 * Multiplies the accumulated time to give the sine wave phase mp.
	 */
	public MyLine speed = new MyLine("Wave Speed",1,2);
	/**
	 * Negated to give the maximum lifetime; each respawned particle gets between half and all of
	 * it.
	 */
	public MyLine life = new MyLine("Particle Life",10,50);

	public MyLine waveAmp = new MyLine("Wave Amlpitude",1,10);
	public MyLine waveFreq = new MyLine("Wave Frequency",1,10);

	public MyLine dispScaleLife = new MyLine("Displace amount (life)",1,2);

	
	/**
	 * Starting colour assigned at respawn; the Add lines below are added to the colour on every
	 * simulation step.
	 */
	public MyLine r = new MyLine("Red",0.8f,1);
	public MyLine g = new MyLine("Green",0.8f,1);
	public MyLine b = new MyLine("Blue",0.8f,1);

	public MyLine rAdd = new MyLine("Red add",0,0.1f);
	public MyLine gAdd = new MyLine("Green add",0,0.1f);
	public MyLine bAdd = new MyLine("Blue add",0,0.1f);


	
	// alpha
	public MyLine alpha = new MyLine("Alpha",1);
	/**
	 * Sampled at the particle's life stage and multiplied with alpha to give each particle's
	 * alpha.
	 */
	public MyLine alphaFade = new MyLine("Fade In / Out",1);

	/**
	 * Toggles GL_TEXTURE_2D for the whole draw; textureID is bound first and a bind failure is
	 * ignored.
	 */
	public Toggle textureMapping = new Toggle("Texturemapping");
	public TextureID textureID = new TextureID();
	public BlendType blendType = new BlendType("Blending",BlendType.BLENDTYPE.ADDITIVE);

	public Toggle sinDisplaceEnabled = new Toggle("Sine Displacement",false);

	public Toggle perlinDisplaceEnabled = new Toggle("Perlin Noise Displacement",false);
	/**
	 * Negated and divided by 1000, then used as a common factor for the three per-axis Perlin
	 * amplitudes.
	 */
	public MyLine perlinDisplaceAmount		= new MyLine("Aplitude multiplier",1,2);
	
	/**
	 * Sampled at the particle's life stage without negation and multiplied into each Perlin
	 * offset.
	 */
	public MyLine perlinDisplaceAmountLife	= new MyLine("Aplitude (life)",1,2);

	public MyLine perlinDisplaceAmountX 	= new MyLine("Aplitude X",1,2);
	public MyLine perlinDisplaceAmountY		= new MyLine("Aplitude Y",1,2);
	public MyLine perlinDisplaceAmountZ		= new MyLine("Aplitude Z",1,2);
	
	
	/**
	 * Common factor applied to the three per-axis Perlin frequencies before sampling noise.
	 */
	public MyLine perlinDisplaceFreq 	= new MyLine("Frequency multiplier",1,2);
	public MyLine perlinDisplaceFreqX 	= new MyLine("Frequency X",1,2);
	public MyLine perlinDisplaceFreqY	= new MyLine("Frequency Y",1,2);
	public MyLine perlinDisplaceFreqZ	= new MyLine("Frequency Z",1,2);

	/**
	 * Negated and used as the animation frame both for animated emitter models and for models
	 * drawn per particle.
	 */
	public MyLine frame = new MyLine("AMdl.Frame",0,1);


	// rebirth max

	public MyLine lineRebirth = new MyLine("Max. number of rebirth",20,200);
	
	/**
	 * Offsets added to the noise inputs, so animating them slides the noise field through space.
	 */
	public MyLine perlinDisplaceFreqTX 	= new MyLine("Frequency Translate X",0,10);
	public MyLine perlinDisplaceFreqTY	= new MyLine("Frequency Translate Y",0,10);
	public MyLine perlinDisplaceFreqTZ	= new MyLine("Frequency Translate Z",0,10);

	/**
	 * Read only in the reflect render layer; when off, or when the negated amount is below zero,
	 * the reflect shader gets 0.
	 */
	public Toggle reflectEnabled = new Toggle("Enabled in Reflect Pass",false);
	public MyLine reflectAmount = new MyLine("Reflect Amount",0.9f,1);


	
	public Toggle lighting = new Toggle("Lighting");
	public Toggle depthTest = new Toggle("Depth test");

	public MyShaderVariable shader = new MyShaderVariable();
	/**
	 * Holds the program bound in doShaderStuff so the end of glDraw can unbind it.
	 */
	private MyShaderProgram shaderprogram = null;
	
	/**
	 * In the SSAO depth or normal layers these choose the entity's own shader, with flags set,
	 * over the renderer's AO shaders.
	 */
	public Toggle SSAOdepthFromShader = new Toggle("SSAO depth from shader");
	public Toggle SSAOnormalFromShader = new Toggle("SSAO normal from shader");
	public Toggle toggleSort = new Toggle("Sort Particles");

	/**
	 * Model whose surface acts as the emitter; if it cannot be resolved, particles spawn in a box
	 * around the emitter position instead.
	 */
	private ModelID modelNumId = new ModelID(0);

	/**
	 * Working particle count for the current draw; every per-particle array has exactly this
	 * length.
	 */
	private int NUM_PARTS = 32768;
	/**
	 * Starts at -1 so it differs from any count and the first draw allocates the arrays.
	 */
	private transient int NUM_PARTS_PREV = -1;
	
	/**
	 * Current particle positions, updated in place on each simulation step.
	 */
	private transient float xp[];
	private transient float yp[];
	private transient float zp[];

	/**
	 * Fixed random value in [0,1) drawn at respawn; it drives the rotation blend and the random
	 * quad size.
	 */
	private transient float random_num[];
	private transient float velNorX[];
	private transient float velNorY[];
	private transient float velNorZ[];

	/**
	 * Random direction with components in [-0.5,0.5), chosen at respawn and not normalised.
	 */
	private transient float velRndX[];
	private transient float velRndY[];
	private transient float velRndZ[];

	/**
	 * Distance of each live particle from a camera-facing plane, together with the particle
	 * indices that quickSort reorders alongside it.
	 */
	private transient float particleDistances[];
	private transient int drawOrder[];
	
	/**
	 * Per-particle colour; it starts from r, g, b and drifts by rAdd, gAdd, bAdd on each step.
	 */
	private transient float rcol[];
	private transient float gcol[];
	private transient float bcol[];
	
	// life of particles
	private transient float lifep[];
	/**
	 * Starting life of each particle; comparing it with lifep gives a 0..500 life stage, and
	 * equality marks a particle that has not yet been stepped.
	 */
	private transient float lifep_max[];

	// normals for particles
	private transient float xNormal[];
	/**
	 * Normalised position of the particle, sent as the GL normal; it is zero right after respawn.
	 */
	private transient float yNormal[];
	private transient float zNormal[];

	/**
	 * Wall-clock milliseconds of the current draw; lastMS keeps the previous value so the elapsed
	 * time can be derived.
	 */
	private long ms = 0;
	/**
	 * Accumulated elapsed seconds; it grows by the elapsed time on every draw and feeds the sine
	 * phase.
	 */
	private double time = 0;

	Calendar cal = Calendar.getInstance();
	/**
	 * Initialised from the construction time, so the first draw sees the time elapsed since then.
	 */
	private long lastMS = cal.getTimeInMillis();

	/**
	 * Shared random source for spawn positions, directions, lifetimes and animated-model surface
	 * sampling.
	 */
	Random rand = new Random();

	private int id;
	private int current_vert = 0;

	/**
	 * Respawn cap for one draw, recomputed from lineRebirth and the elapsed time.
	 */
	private int maxRebirth = 100;

	Scene parentScene = null;

	Entity modelParticle = null;

	/**
	 * When nonzero, each particle is drawn as this scene model instead of as a point or quad.
	 */
	private ModelID modelIDFromScene = new ModelID(0);
	
	public ModelID getModelIDFromScene() 
	{
		return modelIDFromScene;
	}

	public void setModelFromScene(EntityModel mdl)
	{
		modelParticle = mdl;
	}

	/**
	 * Records the owning scene, takes an id from newId and assigns editor group labels to the
	 * parameters.
	 */
	public ParticleSystem(Scene scene)
	{
		parentScene = scene;
		
		id = newId.getNextId();

		String funPlife = "Particle life";
		String strEmitter = "Emitter";
		String grav = "Gravity (time)";
		String disp = "Sine Displacement";
		String col = "Color & Material";
		String rot = "Rotation (non point sprite)";
		String grav2 = "Gravity (particle life)";
		String perlin = "Perlin Noise Displacement";
		
		
		// emitter
		x.group = strEmitter;
		y.group = strEmitter;
		z.group = strEmitter;

		xeS.group = strEmitter;
		yeS.group = strEmitter;
		zeS.group = strEmitter;

		gravX.group = grav;
		gravY.group = grav;
		gravZ.group = grav;

		velNorLife.group = grav;
		velNorTime.group = grav;

		velRndLife.group = grav;
		velRndTime.group = grav;


		gravX2.group = grav2;
		gravY2.group = grav2;
		gravZ2.group = grav2;

		// displacement
		sinDisplaceEnabled.group = disp;
		speed.group = disp;
		scale.group = disp;
		waveAmp.group = disp;
		waveFreq.group = disp;
		dispScaleLife.group = disp;

		// perlin
		perlinDisplaceEnabled.group = perlin;
		perlinDisplaceAmount.group = perlin;


		perlinDisplaceAmountX.group = perlin;
		perlinDisplaceAmountY.group = perlin;
		perlinDisplaceAmountZ.group = perlin;
		perlinDisplaceFreq.group = perlin;
		perlinDisplaceFreqX.group = perlin;
		perlinDisplaceFreqY.group = perlin;
		perlinDisplaceFreqZ.group = perlin;

		perlinDisplaceFreqTX.group = perlin;
		perlinDisplaceFreqTY.group = perlin;
		perlinDisplaceFreqTZ.group = perlin;
		
		
		perlinDisplaceAmountLife.group = perlin;
		// is_function_of marks lines that glDraw samples at a particle's 0..500 life stage;
		// dispScaleLife, velRndLife and velNorLife are sampled the same way without the mark.
		perlinDisplaceAmountLife.is_function_of = funPlife;

		// rgb & rgb diff
		r.group = col;
		g.group = col;
		b.group = col;

		rAdd.group = col;
		gAdd.group = col;
		bAdd.group = col;		

		// alpha
		alpha.group = col;
		alphaFade.group = col;

		textureMapping.group = col;
		textureID.group = col;
		blendType.group = col;

		// pSize
		pSize.is_function_of = funPlife;

		pRotationMin.is_function_of = funPlife;
		pRotationMax.is_function_of = funPlife;
		pStretch.is_function_of = funPlife;

		alphaFade.is_function_of = funPlife;

		gravX2.is_function_of = funPlife;
		gravY2.is_function_of = funPlife;
		gravZ2.is_function_of = funPlife;

 
		// rot
		pRotationMin.group = rot;
		pRotationMax.group = rot;
		pRotationEnabled.group = rot;
		pStretch.group = rot;
		pRandomSize.group = rot;
		
		String grpReflect = "Reflect Pass";
		reflectEnabled.group = grpReflect;
		reflectAmount.group = grpReflect;
	}

	/**
	 * Builds a new list of the parameter objects themselves on each call, so changes made through
	 * the list act directly on this particle system.
	 */
	@Override
	public ArrayList<Variable> GetVariables() 
	{
		ArrayList<Variable> var = new ArrayList<Variable>();
		var.add(renderPriorityInt);
		var.add(numParticled);
		var.add(pSize);
		var.add(is_pointsprite);
		var.add(life);
		var.add(lineRebirth);
		var.add(toggleSort);
				
		var.add(x);
		var.add(y);
		var.add(z);

		var.add(xeS); var.add(yeS); var.add(zeS);

		// gravity
		var.add(gravX);
		var.add(gravY);
		var.add(gravZ);

		// velocity
		var.add(velNorLife);
		var.add(velNorTime);

		var.add(velRndLife);
		var.add(velRndTime);

		var.add(gravX2);
		var.add(gravY2);
		var.add(gravZ2);

		var.add(sinDisplaceEnabled);
		var.add(speed);
		var.add(scale);
		var.add(waveAmp);
		var.add(waveFreq);
		var.add(dispScaleLife);

		// perlin
		var.add(perlinDisplaceEnabled);
				
		var.add(perlinDisplaceAmount);
		var.add(perlinDisplaceAmountLife);

		var.add(perlinDisplaceAmountX);
		var.add(perlinDisplaceAmountY);
		var.add(perlinDisplaceAmountZ);
		var.add(perlinDisplaceFreq);
		var.add(perlinDisplaceFreqX);
		var.add(perlinDisplaceFreqY);
		var.add(perlinDisplaceFreqZ);
		var.add(perlinDisplaceFreqTX);
		var.add(perlinDisplaceFreqTY);
		var.add(perlinDisplaceFreqTZ);
		
		var.add(r);
		var.add(g);
		var.add(b);

		var.add(rAdd);
		var.add(gAdd);
		var.add(bAdd);


		var.add(alpha);
		var.add(alphaFade);
		var.add(textureMapping);
		var.add(textureID);
		var.add(blendType);

		var.add(lighting);
		var.add(depthTest);

		var.add(shader);
		var.add(SSAOdepthFromShader);
		var.add(SSAOnormalFromShader);
		var.add(modelNumId);

		var.add(frame);
		
		var.add(pRotationEnabled);
		var.add(pRotationMin);
		var.add(pRotationMax);
		var.add(pStretch);
		var.add(pRandomSize);

		var.add(reflectEnabled);
		var.add(reflectAmount);
		var.add(modelIDFromScene);
		return var;
	}

	@Override
	public MyShaderVariable getShader() 
	{
		return shader;
	}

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
	public void setPosition(Point2D position)
	{
		this.position = position;
	}

	@Override
	public void glDraw(GL2 gl)
	{
	}

	/**
	 * Uploads each shader uniform from its line sampled at poz and negated. Locations are looked
	 * up by trimmed name. Sampler uniforms take their value as a texture index and get successive
	 * texture units starting at 0.
	 */
	private void setUniforms(GL2 gl, float poz, MyShaderProgram shaderprogram)
	{
		int sampler2DNum = 0;
		for(Uniform uni : shader.getUniforms())
		{


			if (uni.getType() == Uniform.Type.FLOAT)
			{
				int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), uni.name.trim());
				// Float and int uniforms use the same negated value; int and bool values are
				// truncated toward zero.
				gl.glUniform1f(uloc, -uni.line.getScaledValue(poz));
			}
			else if (uni.getType() == Uniform.Type.INT)
			{
				int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), uni.name.trim());
				gl.glUniform1i(uloc, (int) (-uni.line.getScaledValue(poz)));
			}
			else if (uni.getType() == Uniform.Type.SAMPLER2D)
			{
				try
				{
					// The sampler's value picks which loaded texture Resources binds to the
					// current unit.
					int uniformvalue = (int) (-uni.line.getScaledValue(poz));
					// Selecting the unit before binding places the texture on that unit; the
					// uniform then receives the unit number, not the texture index.
					gl.glActiveTexture(GL2.GL_TEXTURE0+sampler2DNum);
					Resources.getInstance().bindNthTexture(uniformvalue);

					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_REPEAT);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_REPEAT);

					int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), uni.name.trim());
					gl.glUniform1i(uloc, sampler2DNum);
				}
				catch(Exception e)
				{
				}
				
				// Counted even when the bind throws, so later samplers keep their units; two
				// samplers get units 0 and 1.
				sampler2DNum++;
			}
			else if (uni.getType() == Uniform.Type.BOOL)
			{
				int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), uni.name.trim());
				gl.glUniform1i(uloc, (int) (-uni.line.getScaledValue(poz)));
			}
		}
	}

	/**
	 * Binds shaders for this draw according to the renderer's shader mode and current render
	 * layer. Later binds replace earlier ones, so the order of the blocks decides which program is
	 * active when particles are emitted.
	 */
	private void doShaderStuff(GL2 gl, float poz)
	{
		// With global shaders enabled, the entity's own shader is used in every layer.
		if (shader.getID()!=0 && Renderer.getInstance().isUseShaders())
		{
			shaderprogram = shader.getShaderprogram();
			shaderprogram.bind(true);

			setUniforms(gl, poz, shaderprogram);
		}

		// shaderprogram executed on all models
		if (Renderer.getInstance().isUseShaders()==false)
		{
			// With global shaders disabled, the renderer's current shader is bound first; the
			// blocks below may replace it.
			Renderer.getInstance().currentShader.bind(true);
		}


		// SSAO
		if (shader.getID()!=0 && Renderer.getInstance().isUseShaders()==false && Renderer.getInstance().currentShader!=null)
		{
			// In SSAO depth or normal layers the entity shader replaces the current one and gets
			// the usual uniforms.
			if (Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.DEPTH || Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.NORMAL)
			{
				shaderprogram = shader.getShaderprogram();
				shaderprogram.bind(true);

				setUniforms(gl, poz, shaderprogram);
				
				if (Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.NORMAL)
				{
					// drawOnlyNormal and drawOnlyDepth are set only when the matching toggle is
					// on; otherwise the AO shader bound below replaces this program.
					if (SSAOnormalFromShader.getBool()==true)
					{
						int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), "drawOnlyNormal");
						gl.glUniform1i(uloc, 1);

						uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), "drawOnlyDepth");
						gl.glUniform1i(uloc, 0);
					}
				}

				if (Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.DEPTH)
				{
					if (SSAOdepthFromShader.getBool()==true)
					{
						int uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), "drawOnlyNormal");
						gl.glUniform1i(uloc, 0);

						uloc = gl.glGetUniformLocation(shaderprogram.getProgramID(), "drawOnlyDepth");
						gl.glUniform1i(uloc, 1);
					}
				}
			}
		}

		// Runs whatever happened above, so with the toggle off the renderer's AO shader is always
		// the active program in these layers.
		if (Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.NORMAL)
		{
			if (SSAOnormalFromShader.getBool()!=true)
			{
				Renderer.getInstance().getAO_normal2().bind(true);
			}
		}

		if (Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.DEPTH)
		{
			if (SSAOdepthFromShader.getBool()!=true)
			{
				Renderer.getInstance().getAO_depth2().bind(true);
			}	
		}
		
		
		// The reflect pass uses the renderer's reflect shader; the uniform takes the negated
		// reflectAmount when reflection is enabled.
		if (Renderer.getInstance().isUseShaders()==false && Renderer.getInstance().renderLayer==Renderer.RENDER_LAYER.REFLECT)
		{
			Renderer.getInstance().getReflectPassShader().bind(true);
			
			
			float reflect=0;
			if (reflectEnabled.getBool())
				reflect = -reflectAmount.getScaledValue(poz);

			// Negative amounts are clamped to 0, the same value used when reflection is disabled.
			if (reflect<0)
				reflect = 0;
			
			int uloc = gl.glGetUniformLocation(Renderer.getInstance().getReflectPassShader().getProgramID(), "reflectAmount");
			gl.glUniform1f(uloc, reflect);
		}
		
		
	}

	/**
	 * drawOnlyFromOtherEntity makes glDraw skip unless isDrawingFromOtherEntity was set for that
	 * call; firstDrawnInTick gates the simulation step.
	 */
	private boolean drawOnlyFromOtherEntity = false;
	private boolean isDrawingFromOtherEntity = false;
	private boolean firstDrawnInTick = false;	
	
	/**
	 * Passing false also arms firstDrawnInTick, so the next draw advances the particles.
	 */
	@Override
	public void setDrawOnlyFromOtherEntity(boolean value) 
	{
		drawOnlyFromOtherEntity=value;
		if (!drawOnlyFromOtherEntity)
		{
			firstDrawnInTick = true;
		}
	}	
	
	@Override
	public void setIsDrawingFromOtherEntity(boolean value) 
	{
		isDrawingFromOtherEntity=value;
	}		
	
	/**
	 * Does one frame: sets GL state, advances and respawns particles, optionally sorts them, draws
	 * them and restores GL state. With gl null, only the simulation runs; 80 ms is added to the
	 * elapsed time, and because firstDrawnInTick is cleared only in the GL branch, every such call
	 * advances.
	 */
	@Override
	public void glDraw(GL2 gl, float poz)
	{
		if (drawOnlyFromOtherEntity==true && isDrawingFromOtherEntity==false)
			return;
		
		boolean sel = false;
		
		// Selection highlighting is looked up only while the project tool is 1.
		if (Project.getInstance().tool==1)
			sel = MainFrame.getInstance().panScenes.isEntitySelected(id);

		if (gl!=null)
		{
			// Editor helpers: the emitter's trajectory and an axis marker at the emitter's negated
			// position.
			EditorDrawUtilities.drawTrajectory(gl, x, y, z, poz, sel);
			EditorDrawUtilities.drawAxisAt(gl, Renderer.getInstance().getGlu(), -x.getScaledValue(poz), -y.getScaledValue(poz), -z.getScaledValue(poz));
		}

		ObjModel objModel = null;
		
		// A missing resource surfaces as a NullPointerException and leaves objModel null, which
		// selects the box emitter.
		try { objModel = Resources.getInstance().getByID(modelNumId.ID).getModel();} catch(NullPointerException e) {}
		
		
		boolean using_obj_model = objModel!=null;
		
		if (gl!=null)
		{
			gl.glColorMaterial(GL2.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
			gl.glEnable(GL2.GL_COLOR_MATERIAL);
  		}
		
		// if # of particles has changed reset them
		NUM_PARTS = numParticled.getInteger();

		// Arrays are rebuilt only on a count change; Java zero-fills them, so every particle
		// starts dead and gets respawned.
		if (NUM_PARTS_PREV!=NUM_PARTS)
		{	
			xp = new float[NUM_PARTS];
			yp = new float[NUM_PARTS];
			zp = new float[NUM_PARTS];

			rcol = new float[NUM_PARTS];
			gcol = new float[NUM_PARTS];
			bcol = new float[NUM_PARTS];

			lifep = new float[NUM_PARTS];
			lifep_max = new float[NUM_PARTS];

			random_num = new float[NUM_PARTS];
			
			velNorX = new float[NUM_PARTS];
			velNorY = new float[NUM_PARTS];
			velNorZ = new float[NUM_PARTS];
			
			velRndX = new float[NUM_PARTS];
			velRndY = new float[NUM_PARTS];
			velRndZ = new float[NUM_PARTS];
			
			particleDistances = new float[NUM_PARTS];
			drawOrder = new int[NUM_PARTS];

			
			xNormal = new float[NUM_PARTS];
			yNormal = new float[NUM_PARTS];
			zNormal = new float[NUM_PARTS];
			
		}
		NUM_PARTS_PREV = NUM_PARTS;

		if (gl!=null)
		{
			// A texture bind failure is ignored so drawing continues untextured.
			try { TextureID.bindTexture(gl, textureID); } catch(Exception e) {}
			blendType.blend(gl);
		
			if (lighting.getBool()==true)
				gl.glEnable(GL2.GL_LIGHTING);
			else
				gl.glDisable(GL2.GL_LIGHTING);

			if (depthTest.getBool()==true)
				gl.glEnable(GL2.GL_DEPTH_TEST);
			else
				gl.glDisable(GL2.GL_DEPTH_TEST);
		
			if (textureMapping.getBool()==true)
				gl.glEnable(GL2.GL_TEXTURE_2D);
			else
				gl.glDisable(GL2.GL_TEXTURE_2D);
			
			if (is_pointsprite.getBool())
			{
				gl.glEnable(GL2.GL_POINT_SPRITE);
				gl.glTexEnvi(GL2.GL_POINT_SPRITE, GL2.GL_COORD_REPLACE, GL2.GL_TRUE);
			}

			// Depth and normal layers override the toggles: depth testing is forced on and
			// blending off.
			if (Renderer.getInstance().renderLayer==Renderer.RENDER_LAYER.NORMAL || Renderer.getInstance().renderLayer==Renderer.RENDER_LAYER.DEPTH)
			{
				gl.glEnable(GL2.GL_DEPTH_TEST);
				gl.glDisable(GL2.GL_BLEND);
			}
		
			gl.glColor3f(1, 1, 1);
		}

		// Elapsed time comes from the gap between consecutive calls, so it depends on call
		// frequency rather than on poz.
		ms = Calendar.getInstance().getTimeInMillis();
		
		float m = (float)Math.sin(ms)/5.0f;

		float wf = waveFreq.getScaledValue(poz);
		float wa = waveAmp.getScaledValue(poz);
		// lf is the negated lifetime used for respawn; the other values are sampled once here at
		// poz.
		float lf = -life.getScaledValue(poz);

		// millispassed is the time since the last call. It feeds both the accumulated time used
		// for the wave phase and the respawn cap.
		double millispassed = ms - lastMS;
		lastMS = ms;

		// Without a GL context, a fixed 80 ms is added to the real gap.
		if (gl==null) 
			millispassed+=80;

		// Milliseconds are converted to seconds here, before the speed multiplier builds the sine
		// phase.
		time += millispassed/1000.0;
		
		float gx = -gravX.getScaledValue(poz);
		float gy = -gravY.getScaledValue(poz);
		float gz = -gravZ.getScaledValue(poz);

		float ra = -rAdd.getScaledValue(poz);
		float ga = -gAdd.getScaledValue(poz);
		float ba = -bAdd.getScaledValue(poz);

		float a = -alpha.getScaledValue(poz);

		// The GL point size uses the lifetime-independent size at poz; quads and models use the
		// life-stage size instead.
		float size = -pSize.getScaledValue(poz);
		if (gl!=null)
		{
			// Shaders are bound before the matrix push, and glPointSize applies to the whole
			// batch.
			doShaderStuff(gl, poz);

			gl.glPushMatrix();
			gl.glPointSize(size);
		}

		float scaleValue = -scale.getScaledValue(poz);

		Object currentCam = Renderer.getInstance().getCamera();
		float cam_rot_x=0, cam_rot_y=0, cam_rot_z=0;
		float cam_pos_x=0, cam_pos_y=0, cam_pos_z=0;
		
		
		float cam_dist=0;
		// Rotation comes from either camera type, but position and distance are read through the
		// Camera type.
		if (currentCam!=null)
		{
			float[] cTemp = null;

			if (currentCam instanceof Camera)
			{
				cTemp = ((Camera)currentCam).getCameraRotation(poz);
			}
			
			else if (currentCam instanceof CameraLookat)
			{
				cTemp = ((CameraLookat)currentCam).getCameraRotation(poz);	
			}
					
			
			cam_rot_x = cTemp[0];
			cam_rot_y = cTemp[1];			
			cam_rot_z = cTemp[2];

			cTemp = ((Camera)currentCam).getXYZatPosition(poz);
		
			cam_pos_x = cTemp[0];
			cam_pos_y = cTemp[1];
			cam_pos_z = cTemp[2];
			
			cam_dist = ((Camera)currentCam).getDistanceFromCenter(poz);		
		}
		
		// Phase of the sine displacement: accumulated seconds times speed.
		float mp = (float)(time * speed.getScaledValue(poz));

		float xv[] = {0,1,1,0};
		float yv[] = {0,0,1,1};
		float zv[] = {0.5f,0.5f,0.5f,0.5f};

		float xvI[] = {0,1,1,0};
		float yvI[] = {0,0,1,1};
		float zvI[] = {0.5f,0.5f,0.5f,0.5f};
		
		
		// Converts unit-square corners to a square centred on the origin: xv becomes
		// {0.5,-0.5,-0.5,0.5}, yv {0.5,0.5,-0.5,-0.5}, and zv 0.
		for (int i=0;i<4;i++)
		{
			xv[i] = 0.5f-xv[i];
			yv[i] = 0.5f-yv[i];
			zv[i] = 0.5f-zv[i];

			xvI[i] = 0.5f-xvI[i];
			yvI[i] = 0.5f-yvI[i];
			zvI[i] = 0.5f-zvI[i];
		}
		// Rotates the centred corners by the camera angles, X then Y then Z, so quads face the
		// camera; xvI keeps the unrotated copy for per-particle rotation.
		for (int ii=0;ii<4;ii++)
		{
			float[] res = EditorDrawUtilities.rotateAroundX(-cam_rot_x, xv[ii], yv[ii], zv[ii]);
			xv[ii] = res[0]; yv[ii] = res[1]; zv[ii] = res[2];
			float[] res2 = EditorDrawUtilities.rotateAroundY(cam_rot_y, res[0], res[1], res[2]);
			xv[ii] = res2[0]; yv[ii] = res2[1]; zv[ii] = res2[2];
			float[] res3 = EditorDrawUtilities.rotateAroundZ(-cam_rot_z, res2[0],res2[1],res2[2]);
			xv[ii] = res3[0]; yv[ii] = res3[1]; zv[ii] = res3[2];
 		}
		
		float p_rotate_z1 = 0;
		float p_rotate_z2 = 0;
		float rotate=0;
		float stretch=0;
		float randomSize=0;
		
		float res[] = {0,0,0};
		
		boolean sinDisplace = sinDisplaceEnabled.getBool();
		boolean perlinDisplace = perlinDisplaceEnabled.getBool();
		
		
		// Perlin amplitude per axis is its own line times the shared multiplier divided by 1000;
		// for example 2 × 1.5 / 1000 gives 0.003.
		float perlinAmount = -perlinDisplaceAmount.getScaledValue(poz)/1000.0f;
		float perlinAX = -perlinDisplaceAmountX.getScaledValue(poz);
		float perlinAY = -perlinDisplaceAmountY.getScaledValue(poz);
		float perlinAZ = -perlinDisplaceAmountZ.getScaledValue(poz);		

		perlinAX *= perlinAmount;		
		perlinAY *= perlinAmount;		
		perlinAZ *= perlinAmount;		

		// Per-axis frequency times the shared frequency multiplier, both negated.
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
		
		int rebirth = 0;

		boolean isPointSprite = is_pointsprite.getBool();
		boolean rotationEnabled = pRotationEnabled.getBool();
		
		// The respawn cap scales with elapsed time: a rebirth value of 100 over 100 ms allows 100
		// × 100 / 50 = 200 respawns this call.
		maxRebirth = (int)(-lineRebirth.getScaledValue(poz) * Math.abs(millispassed) / 50.0);		
		
		
		float[] emitterPos = new float[3];
		float[] emitterScale = new float[3];
		
		// Emitter position and scale are sampled once at poz and reused for every respawn.
		emitterPos[0] = -x.getScaledValue(poz);
		emitterPos[1] = -y.getScaledValue(poz);
		emitterPos[2] = -z.getScaledValue(poz);
		
		emitterScale[0] = -xeS.getScaledValue(poz);
		emitterScale[1] = -yeS.getScaledValue(poz);
		emitterScale[2] = -zeS.getScaledValue(poz);

		float velRndIntensity = -velRndTime.getScaledValue(poz);
		float velNorIntensity = -velNorTime.getScaledValue(poz);
		float velIntensityLife = 0;
		
		// pRandomSize is read without negation; a value of 0.25 leaves quads between 0 and 0.75 of
		// full size.
		float rndSize = 1 - pRandomSize.getScaledValue(poz);
		
		boolean isSortEnabled = toggleSort.getBool();

		Point3D tmpPoint = new Point3D(0,0,0);
				
		float perlinAmountLife = 0;
		for (int i=0;i<NUM_PARTS;i++)
		{			
			// Live particles are stepped; dead ones are respawned until the cap for this call is
			// reached, and the rest stay dead.
			if (lifep[i] > 0)
			{
				// Life stage from 0 at birth to 500 at death: with lifep_max 40 and lifep 10 it is
				// 500 − 10 × 500 / 40 = 375.
				float cur_life = 500-lifep[i]*500/lifep_max[i];
				
				// Position, colour and life change only on the first draw of a tick; other draws
				// reuse the stored state.
				if (firstDrawnInTick)
				{
					float xs, ys, zs;
					// Each axis sine uses that axis's own coordinate, and each coordinate then
					// moves by the sum of the other two axes' sines.
					if (sinDisplace==true)
					{
						xs = (float)Math.sin((xp[i] * wf) + mp) * wa;
						ys = (float)Math.sin((yp[i] * wf) + mp) * wa;
						zs = (float)Math.sin((zp[i] * wf) + mp) * wa;
					}
					else
					{
						xs = 0;
						ys = 0;
						zs = 0;
					}
	
					// The life-stage scale multiplies the poz-sampled displacement weight.
					float lifeScalesDisp = -dispScaleLife.getScaledValue(cur_life);
					
					float scalelife = scaleValue*lifeScalesDisp;
	
					// Displacements are added to the stored position, so they build up over
					// successive steps instead of being applied as a fixed offset.
					float xpn = xp[i] + (ys + zs) * scalelife;
					float ypn = yp[i] + (xs + zs) * scalelife;
					float zpn = zp[i] + (xs + ys) * scalelife;
	
					// Time gravity is added and life gravity is subtracted after dividing it by
					// 1000.
					xpn += gx - gravX2.getScaledValue(cur_life)/1000.0f;
					ypn += gy - gravY2.getScaledValue(cur_life)/1000.0f;
					zpn += gz - gravZ2.getScaledValue(cur_life)/1000.0f;
					
					if (perlinDisplace==true)
					{
						
						// Each axis is moved by noise sampled from the other two coordinates, with
						// that axis's frequency and the offsets for those coordinates.
						perlinAmountLife = perlinDisplaceAmountLife.getScaledValue(cur_life); 
						
						xpn += noise(zp[i] * (perlinFX) + perlinFTZ, yp[i] * (perlinFX) + perlinFTY, 3) * perlinAX * perlinAmountLife;
						ypn += noise(xp[i] * (perlinFY) + perlinFTX, zp[i] * (perlinFY) + perlinFTZ, 3) * perlinAY * perlinAmountLife;
						zpn += noise(yp[i] * (perlinFZ) + perlinFTY, xp[i] * (perlinFZ) + perlinFTX, 3) * perlinAZ * perlinAmountLife;
					}					
					// The same velIntensityLife variable is reused: first for the random
					// direction, then for the normal direction.
					velIntensityLife = -velRndLife.getScaledValue(cur_life);					
					xpn += velRndX[i] * (velRndIntensity + velIntensityLife);
					ypn += velRndY[i] * (velRndIntensity + velIntensityLife);
					zpn += velRndZ[i] * (velRndIntensity + velIntensityLife);
					
					velIntensityLife = -velNorLife.getScaledValue(cur_life);
					
					xpn += velNorX[i] * (velNorIntensity + velIntensityLife);
					ypn += velNorY[i] * (velNorIntensity + velIntensityLife);
					zpn += velNorZ[i] * (velNorIntensity + velIntensityLife);
					
					// The normal is the new position normalised as a vector from the origin, not
					// from the emitter.
					tmpPoint.setX(xpn);
					tmpPoint.setY(ypn);
					tmpPoint.setZ(zpn);
					
					tmpPoint = Utils.normalizeVector(tmpPoint);
					
					xNormal[i] = tmpPoint.getX();
					yNormal[i] = tmpPoint.getY();
					zNormal[i] = tmpPoint.getZ();
	
					// aplikuj zmianê RGB
					rcol[i] += ra;
					gcol[i] += ga;
					bcol[i] += ba;
					
					// przypisz nowe wspólrzêdne
					xp[i] = xpn;
					yp[i] = ypn;
					zp[i] = zpn;
				}


				if (firstDrawnInTick)
				{
					// At 0.05 per step, a particle given 20 life units lasts 400 advancing draws.
					lifep[i]-=0.05;
				}
			}
			else
			if (rebirth<maxRebirth)
			{
					// Counts respawns against maxRebirth; once the cap is reached, dead particles
					// wait for a later draw.
					rebirth++;

					// The model emitter's surface sample returns position in elements 0–2 and a
					// direction in elements 3–5, which becomes the normal velocity.
					if (using_obj_model==true)
					{
						// Static models are sampled directly; animated models are sampled at the
						// frame line, negated, with a fresh random seed.
						if (objModel.getAnimModel()==null)
						{
							float[] f = objModel.getRandomPointOnSurface();

							xp[i] = (f[0]*emitterScale[0]) + emitterPos[0];
							yp[i] = (f[1]*emitterScale[1]) + emitterPos[1];
							zp[i] = (f[2]*emitterScale[2]) + emitterPos[2];	
							
							velNorX[i] = f[3];
							velNorY[i] = f[4];
							velNorZ[i] = f[5];
						}							
						else
						{
							AnimModel mdl = objModel.getAnimModel();
							float[] f = mdl.getRandomPointOnSurface(-frame.getScaledValue(poz), rand.nextInt());
	
							xp[i] = (f[0]*emitterScale[0]) + emitterPos[0];
							yp[i] = (f[1]*emitterScale[1]) + emitterPos[1];
							zp[i] = (f[2]*emitterScale[2]) + emitterPos[2];
							
							
							velNorX[i] = f[3];
							velNorY[i] = f[4];
							velNorZ[i] = f[5];
						}
					}
					else
					{
						// Box emitter: a uniform point in a box of size emitterScale centred on
						// the origin.
						xp[i] = (float)((rand.nextFloat()-0.5) * emitterScale[0]);						
						yp[i] = (float)((rand.nextFloat()-0.5) * emitterScale[1]);						
						zp[i] = (float)((rand.nextFloat()-0.5) * emitterScale[2]);

						// Normal direction is taken before the emitter offset is added, so it
						// points away from the emitter centre.
						Point3D pt = Utils.normalizeVector(new Point3D(xp[i], yp[i], zp[i]));

						velNorX[i] = pt.getX();
						velNorY[i] = pt.getY();
						velNorZ[i] = pt.getZ();

						xp[i] += emitterPos[0];
						yp[i] += emitterPos[1];
						zp[i] += emitterPos[2];						
					}
					
					// Normals are cleared until the first step computes them.
					xNormal[i] = 0;
					yNormal[i] = 0;
					zNormal[i] = 0;					

					// Each random velocity component lies in [-0.5,0.5).
					velRndX[i] = rand.nextFloat()-0.5f;
					velRndY[i] = rand.nextFloat()-0.5f;
					velRndZ[i] = rand.nextFloat()-0.5f;									
					
					// tworzenie cz¹steczki
					lifep[i] = lf*(rand.nextFloat()/2+0.5f);
					random_num[i] = rand.nextFloat();
					// New life lies between half of lf and lf. Storing the same value in lifep_max
					// puts cur_life at 0 and stops the particle from being drawn until it has been
					// stepped.
					lifep_max[i] = lifep[i];
					// Colour is reset to the negated base colour at poz; the Add lines then move
					// it on each step.
					rcol[i] = -r.getScaledValue(poz);
					gcol[i] = -g.getScaledValue(poz);
					bcol[i] = -b.getScaledValue(poz);

			}	
		}
		// sortuj
		
		if (firstDrawnInTick)
		{
			// Sorting runs only on advancing draws; other draws reuse the last drawOrder.
			if (isSortEnabled)
			{
				float xIN = 0;
				float yIN = 0;
				float zIN = 1;
	
				// Rotates (0,0,1) by the same camera angles as the quad corners to get the viewing
				// direction; rot2 is its normalised copy.
				float[] rot1 = EditorDrawUtilities.rotateAroundX(-cam_rot_x, xIN, yIN, zIN);				
				float[] rot2 = EditorDrawUtilities.rotateAroundY(cam_rot_y, rot1[0], rot1[1], rot1[2]);			
				rot1 = EditorDrawUtilities.rotateAroundZ(-cam_rot_z, rot2[0], rot2[1], rot2[2]);	
						
				rot2 = Utils.normalizeVector(rot1);
				
				float[] rot3 = EditorDrawUtilities.rotateAroundX(cam_rot_x, cam_pos_x, cam_pos_y, cam_pos_z);				
				rot3 = EditorDrawUtilities.rotateAroundY(-cam_rot_y, rot3[0], rot3[1], rot3[2]);			
				rot3 = EditorDrawUtilities.rotateAroundZ(cam_rot_z, rot3[0], rot3[1], rot3[2]);	
				
				
				// rot1 becomes a point ten units along that direction, and the plane passes
				// through it.
				rot1[0] *= 10.0f;
				rot1[1] *= 10.0f;
				rot1[2] *= 10.0f;
				
				float v[] = new float[3];
				float w[] = new float[3];
							
				v[0] = rot2[0];
				v[1] = rot2[1];
				v[2] = rot2[2];
				
				// divider is the length of an already normalised vector, so it is about 1.
				float divider = (float)Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
				// dd completes the plane equation v·p + dd = 0 through the scaled point.
				float dd = -(v[0] * rot1[0] + v[1] * rot1[1] + v[2] * rot1[2]);

				// Only live particles get fresh distances; dead ones keep their old values, but
				// their drawOrder entries are set to -1 below.
				for(int i=0;i<NUM_PARTS;i++)
				{	 		
					if (lifep[i] > 0)
					{
						// odleg³oœæ cz¹stki od p³aszczyzny
						float d = Math.abs(xp[i] * v[0] + yp[i] * v[1] + zp[i] * v[2] + dd) / divider;							
						particleDistances[i] = d;			
					}				
				}
				
				// Initialises drawOrder as the identity for live particles and as -1 for dead ones
				// before sorting reorders it.
				for(int i=0;i<NUM_PARTS;i++)
				{
					if (lifep[i] > 0)
						drawOrder[i] = i;
					else
						drawOrder[i] = -1;
				}
				
				// Sorts the distances in ascending order and permutes drawOrder with them.
				quickSort(particleDistances, 0, NUM_PARTS-1);
			}
		
		}
		
		// Points and quads share one glBegin/glEnd batch. The model path needs matrix calls, which
		// OpenGL does not allow inside glBegin/glEnd, so it opens no batch.
		if (gl!=null)
		{
			// draw particles
			if (modelIDFromScene.ID==0) 
			{
				if (is_pointsprite.getBool()==true)
					gl.glBegin(GL2.GL_POINTS);
				else
					gl.glBegin(GL2.GL_QUADS);
			}
			
			int i;
			// When sorting is on, drawOrder is read from its end, so larger distances are drawn
			// first.
			for(int w=0;w<NUM_PARTS;w++)
			{
				// end to start
				if (isSortEnabled)
				{
					i = drawOrder[NUM_PARTS-w-1];
				}
				else
				{
					i = w;
				}
				
				// Entries of -1 mark particles that were dead at sort time.
				if (i<0)
					continue;

				if (lifep[i]>0)				
				{
					// Skips particles respawned in this call that have not yet been stepped.
					if (lifep_max[i]!=lifep[i])
					{						
						float cur_life = 500-lifep[i]*500/lifep_max[i];
				
						if (modelIDFromScene.ID!=0)
						{
							gl.glPushMatrix();
							
							// Alpha is the poz-sampled alpha times the life-stage fade, both
							// negated.
							float alpha = a * -alphaFade.getScaledValue(cur_life);							
							gl.glColor4f(rcol[i],gcol[i],bcol[i], alpha);

							
							gl.glTranslatef(xp[i], yp[i], zp[i]);
							float size2 = -pSize.getScaledValue(cur_life)/100.0f;
	
							if (rotationEnabled==true)
							{
								p_rotate_z1 = -pRotationMin.getScaledValue(cur_life);
								p_rotate_z2 = -pRotationMax.getScaledValue(cur_life);	
								
								// Blends the two angles by the particle's random value; with
								// random_num 0.25, min 10 and max 90 this gives 0.25 × 10 + 0.75 ×
								// 90 = 70.
								rotate = (random_num[i] * p_rotate_z1) + ((1.0f - random_num[i]) * p_rotate_z2);
								
								// Model instances rotate about X by the min angle, about Y by the
								// max angle and about Z by the blend.
								gl.glRotatef(p_rotate_z1, 1, 0, 0);
								gl.glRotatef(p_rotate_z2, 0, 1, 0);								
								gl.glRotatef(rotate, 0, 0, 1);								
							}							
							
							// Scale is the life-stage size divided by 100, applied equally on all
							// axes.
							gl.glScalef(size2, size2, size2);
							
							try {
								// A model that cannot be resolved raises a NullPointerException,
								// which is ignored, so that particle draws nothing.
								Resources.getInstance().getByID(modelIDFromScene.ID).getModel().glDraw(gl, -frame.getScaledValue(poz));
							}
							catch(NullPointerException e) {}
							
							gl.glPopMatrix();
						}
						else
						{
							float alpha = a * -alphaFade.getScaledValue(cur_life);							
							gl.glColor4f(rcol[i],gcol[i],bcol[i], alpha);										
							
							// Quads with rotation get their corners rebuilt per particle;
							// otherwise the shared camera-facing corners computed before the loop
							// are used.
							if (rotationEnabled==true && isPointSprite==false)
							{
								p_rotate_z1 = -pRotationMin.getScaledValue(cur_life);
								p_rotate_z2 = -pRotationMax.getScaledValue(cur_life);								
								rotate = (random_num[i] * p_rotate_z1) + ((1.0f - random_num[i]) * p_rotate_z2);
								stretch = pStretch.getScaledValue(cur_life);
								// Per-particle size lies in [0, rndSize) and is fixed for the
								// particle's lifetime by random_num.
								randomSize = rndSize*random_num[i];
								for (int ii=0;ii<4;ii++)
								{
									// Stretch widens X and narrows Y: with stretch 0.5 the quad is
									// 1.5 wide and 0.5 high before random sizing.
									xv[ii] = xvI[ii] * (1+stretch) * randomSize;
									yv[ii] = yvI[ii] * (1-stretch) * randomSize;
									zv[ii] = zvI[ii];
									
									// The in-plane rotation is applied first and the camera
									// rotations after it, so the quad spins in the view plane.
									res = EditorDrawUtilities.rotateAroundZ(rotate, xv[ii], yv[ii], zv[ii]);
									xv[ii] = res[0]; yv[ii] = res[1]; zv[ii] = res[2];
									
									res = EditorDrawUtilities.rotateAroundX(-cam_rot_x, xv[ii], yv[ii], zv[ii]);
									xv[ii] = res[0]; yv[ii] = res[1]; zv[ii] = res[2];
									
									res = EditorDrawUtilities.rotateAroundY(cam_rot_y, xv[ii], yv[ii], zv[ii]);
									xv[ii] = res[0]; yv[ii] = res[1]; zv[ii] = res[2];
									
									res = EditorDrawUtilities.rotateAroundZ(-cam_rot_z, xv[ii], yv[ii], zv[ii]);
									xv[ii] = res[0]; yv[ii] = res[1]; zv[ii] = res[2];								
								}								
							}
						
							
							// Point sprites send one vertex; texture coordinates come from
							// GL_COORD_REPLACE enabled earlier.
							if (isPointSprite)
							{
								gl.glNormal3f(xNormal[i], yNormal[i], zNormal[i]);							
								gl.glVertex3f(xp[i], yp[i], zp[i]);
							}
							else
							{
								gl.glNormal3f(xNormal[i], yNormal[i], zNormal[i]);

								// Quad corners are offsets from the particle centre scaled by the
								// life-stage size over 100, with fixed texture coordinates.
								float size2 = -pSize.getScaledValue(cur_life)/100.0f;
								gl.glTexCoord2d(0,0); gl.glVertex3f(xp[i] + (xv[0] * size2) , yp[i] + (yv[0] * size2), zp[i] + (zv[0] * size2));
								gl.glTexCoord2d(1,0); gl.glVertex3f(xp[i] + (xv[1] * size2) , yp[i] + (yv[1] * size2), zp[i] + (zv[1] * size2));
								gl.glTexCoord2d(1,1); gl.glVertex3f(xp[i] + (xv[2] * size2) , yp[i] + (yv[2] * size2), zp[i] + (zv[2] * size2));								
								gl.glTexCoord2d(0,1); gl.glVertex3f(xp[i] + (xv[3] * size2) , yp[i] + (yv[3] * size2), zp[i] + (zv[3] * size2));								
							}
						}
					}
				}
			}
	
			// Closes the batch opened above only when one was opened.
			if (modelIDFromScene.ID==0) 
			{
				gl.glEnd();
			}
	
			// display name
			float xps = emitterPos[0];
			float yps = emitterPos[1];
			float zps = emitterPos[2];
	
	
			// The entity name is drawn at the emitter position, brighter when the entity is
			// selected.
			if (sel)
			{
				Utils.renderSystemText(gl, name, xps, yps, zps, 1,0.5f,1);
			}
			else
			{
				Utils.renderSystemText(gl, name, xps, yps, zps, 0.5f, 0.25f, 0.5f);
			}
	
			gl.glPopMatrix();
	
			// Undoes the point-sprite state set before drawing so later entities are unaffected.
			if (isPointSprite)
			{
				gl.glTexEnvi(GL2.GL_POINT_SPRITE, GL2.GL_COORD_REPLACE, GL2.GL_FALSE);
				gl.glDisable(GL2.GL_POINT_SPRITE);		
			}
			
			// Unbinding mirrors the bind paths in doShaderStuff, and the renderer's current shader
			// is restored for later entities when global shaders are off.
			if (shader.getID()!=0 && Renderer.getInstance().isUseShaders()==true)
			{
				shaderprogram.bind(false);
			}
	
			if (Renderer.getInstance().renderLayer==Renderer.RENDER_LAYER.REFLECT)
				Renderer.getInstance().getReflectPassShader().bind(false);		
			
			if (shader.getID()!=0 && Renderer.getInstance().isUseShaders()==false)
			{
				if (Renderer.getInstance().currentShader!=null)
				{
					// uzyj shader programu
					Renderer.getInstance().currentShader.bind(true);
				}			
			}

			// Clearing this makes further draws in the same tick render without advancing.
			if (firstDrawnInTick)
				firstDrawnInTick=false;
			
			// Each draw triggered by another entity must set the flag again before calling.
			isDrawingFromOtherEntity = false;
		}
		
	}

	/**
	 * Sorts prio[low..high] ascending around a middle pivot using a two-pointer partition,
	 * applying every swap to drawOrder too so indices stay matched with their distances.
	 */
	public void quickSort(float[] prio, int low, int high)
	{ 
		int middle;
		    
		// Ranges of zero or one element return at once; NUM_PARTS 0 calls with high -1 and ends
		// here.
		if(low >= high)
				return;
		    
		// Middle index computed this way avoids overflowing low + high.
		middle = low + (high - low) / 2;
		float temp;
		float pivot = prio[middle];
		    
		// make left < pivot and right > pivot
		int i = low, j = high;
		while(i <= j) 
		{
			while(prio[i] < pivot)
				i++;
			while(prio[j] > pivot)
				j--;
			// A swap happens only while the pointers have not crossed and neither value equals -1
			// exactly.
			if(i <= j && prio[j]!=-1 && prio[i]!=-1)
			{
		    	temp = prio[i];
		    	prio[i] = prio[j];
		    	prio[j] = temp;
		    	
		    	int tmpNum = drawOrder[i];
		    	drawOrder[i] = drawOrder[j];
		    	drawOrder[j] = tmpNum;
		    	
		    	i++;
		    	j--;		    	
			}
		  }		    

		// recursively sort two sub parts
		if(low < j)
			quickSort(prio, low, j);
		// After partitioning, j is left of i; each side is recursed into only when it still has
		// more than one element.
		if(high > i)
			quickSort(prio, i, high);
	}
	
	private void checkDrawOrder()
	{
		for(int i=0;i<NUM_PARTS;i++)		
		{		
			int a = drawOrder[i];		
			if (i < NUM_PARTS-1)
			{
				int i1 = a + 1;
			}
			
		}
	}
	
	/**
	 * Emitter position at a timeline position, using the same negation as glDraw.
	 */
	@Override
	public float[] getXYZatPosition(float pos)
	{
		float[] a = new float[3];

		a[0] = -x.getScaledValue(pos);
		a[1] = -y.getScaledValue(pos);
		a[2] = -z.getScaledValue(pos);		

		return a;
	}

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public void setId(int id) {
		this.id=id;
	}

	@Override
	public void setShader(MyShaderVariable var)
	{
		shader = var;
	}

	@Override
	public String toString()
	{
		return name;
	}
	
	/**
	 * Defaults to 9 and is exposed first in GetVariables.
	 */
	MyInteger renderPriorityInt = new MyInteger("Render priority", 9);
	@Override
	public int getRenderPriority() {
		return renderPriorityInt.getInteger();
	}
	
	/**
	 * Extremes of every noise output seen since class load, shared by all instances; noise uses
	 * them to recentre its result.
	 */
	private static  int max = -999;	
	private static  int min = 999;	
	
	/**
	 * Integer lattice noise. Coordinates are turned into 8.8 fixed point; each octave hashes the
	 * four surrounding cells into gradients and offsets and blends them bilinearly. The results
	 * are summed with weights and then recentred using the running min and max, so the same input
	 * can return different values as the history changes.
	 */
	public static double noise(double x, double y, int nbOctave)
	{
		int result = 0;
		final int frequence256 = 256;

		// Scaling by 256 keeps eight fractional bits: x = 1.3 gives sx = 332, cell 1, fraction 76.
		int sx = (int)((x) * frequence256);
		int sy = (int)((y) * frequence256);		
		
		int octave = nbOctave;
		// Octaves run from nbOctave down to 1; the first is the coarsest and gets the largest
		// weight (×8, ×4, ×2 for 3 octaves).
		while (octave != 0)
		{
			// Low byte is the position inside the cell; the arithmetic shift gives the cell index,
			// including negative cells.
			int bX = sx&0xff;
			int bY = sy&0xff;

			final int sxp = (sx>>8) ;
			final int syp = (sy>>8);

			// Cell coordinates are combined into one int per corner; Java int overflow wraps, and
			// the hash relies on that.
			final int Y1376312589_00 = (syp*1376312589);
			final int Y1376312589_01 = Y1376312589_00+1376312589;
			
			// Noise classique sans random
			
			final int XY1376312589_00 = sxp + Y1376312589_00;
			final int XY1376312589_10 = XY1376312589_00 + 1;
			final int XY1376312589_01 = sxp + Y1376312589_01;
			final int XY1376312589_11 = XY1376312589_01 + 1;

			// Shift-xor and polynomial mixing turn each corner key into pseudo-random bits.
			final int XYBASE_00 = ((XY1376312589_00<<13)^XY1376312589_00);
			final int XYBASE_10 = ((XY1376312589_10<<13)^XY1376312589_10);
			final int XYBASE_01 = ((XY1376312589_01<<13)^XY1376312589_01);
			final int XYBASE_11 = ((XY1376312589_11<<13)^XY1376312589_11);

			int alt1 = XYBASE_00*(XYBASE_00*XYBASE_00*15731+789221)+1376312589;
			int alt2 = XYBASE_10*(XYBASE_10*XYBASE_10*15731+789221)+1376312589;
			int alt3 = XYBASE_01*(XYBASE_01*XYBASE_01*15731+789221)+1376312589;
			int alt4 = XYBASE_11*(XYBASE_11*XYBASE_11*15731+789221)+1376312589;
			
			// Bytes 0 and 1 of each hash become gradient components in [-128,127].
			final int grad1X = (alt1&0xff)-128;
			final int grad1Y = ((alt1>>8)&0xff)-128;

			final int grad2X = (alt2&0xff)-128;
			final int grad2Y = ((alt2>>8)&0xff)-128;

			final int grad3X = (alt3&0xff)-128;
			final int grad3Y = ((alt3>>8)&0xff)-128;

			final int grad4X = (alt4&0xff)-128;
			final int grad4Y = ((alt4>>8)&0xff)-128;
			
			// Halved fractional offsets (0..127) from each corner, mirrored as 128 minus the
			// offset for the far corners.
			final int sX1=bX>>1;
			final int sY1=bY>>1;
			
			final int sX2=128-sX1;
			final int sY2=sY1;
			
			final int sX3=sX1;
			final int sY3=128-sY1;
			
			final int sX4=128-sX1;
			final int sY4=128-sY1;

			// Gradient dot offset, plus a bias of 16384 and a per-corner constant taken from hash
			// byte 2.
			alt1 = (grad1X*sX1) + (grad1Y*sY1) + 16384 + ((alt1&0x00ff0000)>>9);
			alt2 = (grad2X*sX2) + (grad2Y*sY2) + 16384 + ((alt2&0x00ff0000)>>9);
			alt3 = (grad3X*sX3) + (grad3Y*sY3) + 16384 + ((alt3&0x00ff0000)>>9);
			alt4 = (grad4X*sX4) + (grad4Y*sY4) + 16384 + ((alt4&0x00ff0000)>>9);

			// Bilinear weights summing to 256: with bX 128 and bY 64 they are f24 32, f23 96, f14
			// 32 and f13 96.
			final int f24 = (bX*bY)>>8;
			final int f23 = bX-f24;
			final int f14 = bY-f24;
			final int f13 = 256-f14-f23-f24;
			// Weighted corner sum, still scaled by 256.
			final int val = (alt1*f13+alt2*f23+alt3*f14+alt4*f24);
			
			// Shifting by the octave counter weights coarser octaves more heavily.
			result += val<<octave;
			
			octave--;
			
			// Doubling the coordinates halves the cell size for the next octave.
			sx = sx<<1;
			sy = sy<<1;
		}

		// Unsigned shift drops the fixed-point scale and the octave weights; for 3 octaves it is
		// 20 bits.
		int d = (result >>> ((2*8)+nbOctave+1));
			
		// Updates the shared running extremes used for recentring.
		if (max<d)
			max = d;
		
		if (min>d)
			min = d;
		
		// Recentres on the middle of the range seen so far: with min 10, max 30 and d 25 this
		// returns 25 − 10 − 10 = 5.
		if (min!=max)
		{
			return (double)d-min-((max-min)/2);
		}
		else
			return d;			
	}
	
}
