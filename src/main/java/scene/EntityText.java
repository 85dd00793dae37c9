/*
 * Renders the entity's name as 3D text, one character at a time, with each character animated by
 * an appear effect whose progress is staggered along the string. glDraw saves attribute and matrix
 * state and applies the entity's animated translation, rotation and scale. It then sets blending,
 * depth and culling, picks a shader from the entity's own variable or the Renderer's current one,
 * draws each glyph through the font's TextRenderer, and restores all state. Every animated value
 * is read as the negation of a MyLine's getScaledValue at the timeline position poz, and
 * GetVariables exposes those same instances for editing.
 */
package scene;

import com.jogamp.opengl.util.awt.TextRenderer;

import gui.MainFrame;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Random;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

import model.MyShaderProgram;
import model.Project;
import model.Resources;

import opengl.Renderer;

import util.EditorDrawUtilities;
import util.Utils;
import util.newId;

import variables.BlendType;
import variables.FontVariable;
import variables.MyInteger;
import variables.MyLine;
import variables.MyShaderVariable;
import variables.Toggle;
import variables.Uniform;
import variables.Variable;

public class EntityText implements Entity {
	
	private static final long serialVersionUID = -9060231092292822603L;
	private int id;
	@Override public int getId(){return id;}
	/**
	 * Reseeded with hashCode() before every text pass in glDraw, so each character gets the same
	 * random offsets on every frame instead of new ones.
	 */
	private Random rnd = new Random(hashCode());
	private String name="Text3D";
	
	public FontVariable font = new FontVariable();
	public Toggle boolFilter = new Toggle("Texture Filtering");//enable system filtering
	public Toggle boolCenter = new Toggle("Center Text"); //center on x
	
	public MyLine x = new MyLine("X", 0,10);
	public MyLine y = new MyLine("Y", 0,10);
	public MyLine z = new MyLine("Z", 0,10);
	
	public MyLine ax       = new MyLine("Translate X ",0,10);
	public MyLine ay       = new MyLine("Translate Y",0,10);
	public MyLine az       = new MyLine("Translate Z",0,10);
	public MyLine aSx = new MyLine("Scale X",1,10);
	public MyLine aSy = new MyLine("Scale Y",1,10);
	public MyLine aRndX = new MyLine("Random X",0,10);
	public MyLine aRndY = new MyLine("Random Y",0,10);
	public MyLine aRndZ = new MyLine("Random Z",0,10);
	public MyLine aRx = new MyLine("Rotate X", 0,180);
	public MyLine aRy = new MyLine("Rotate Y", 0,180);
	public MyLine aRz = new MyLine("Rotate Z", 0,180);
	public MyLine atime = new MyLine("Appear Progress", 0,1);
	public MyLine aCharDelay = new MyLine("Delay Per Character", 15,100);
	
	
	
	public MyLine rotx = new MyLine("X Rotation", 0,180);
	public MyLine roty = new MyLine("Y Rotation", 0,180);
	public MyLine rotz = new MyLine("Z Rotation", 0,180);
	public MyLine sx = new MyLine("X Scale", 1,5);
	public MyLine sy = new MyLine("Y Scale", 1,5);
	public MyLine sz = new MyLine("Z Scale", 1,5);
	public MyLine colR = new MyLine("Red",1);
	public MyLine colG = new MyLine("Green",1);
	public MyLine colB = new MyLine("Blue",1);
	public MyLine colA = new MyLine("Alpha",1);
	
	public BlendType blendType = new BlendType("Blending");
	public Toggle depthTest = new Toggle("Depth test");
	public Toggle cullface = new Toggle("Cull face");
	
	
	public MyShaderVariable shader = new MyShaderVariable();
	public Toggle SSAOdepthFromShader = new Toggle("SSAO Depth from shader");
	public Toggle SSAOnormalFromShader = new Toggle("SSAO Normal from shader");
	
	
	public EntityText(){
		boolFilter.setBool(true);
		String grpFont = "Font";
		font.group = grpFont;
		boolFilter.group = grpFont;
		boolCenter.group = grpFont;
		
		String grpAppear  = "Appear / Disappear effect";
		ax.group = grpAppear;
		ay.group = grpAppear;
		az.group = grpAppear;
		aSx.group = grpAppear;
		aSy.group = grpAppear;
		aRndX.group = grpAppear;
		aRndY.group = grpAppear;
		aRndZ.group = grpAppear;
		aRx.group = grpAppear;
		aRy.group = grpAppear;
		aRz.group = grpAppear;
		atime.group = grpAppear;
		aCharDelay.group = grpAppear;

		x.group = "Position";
		y.group = "Position";
		z.group = "Position";
		rotx.group = "Rotation";
		roty.group = "Rotation";
		rotz.group = "Rotation";
		
		// Replaces the first control point of the appear-progress curve with two points, at
		// (0,250) and (500,0); glDraw multiplies this curve's value by 500 to get the position at
		// which every appear-effect line is sampled.
		atime.points.remove(0);
		atime.points.add(new Point2D.Double(0,250));
		atime.points.add(new Point2D.Double(500,0));	
		
		String scale = "Scale";
		sx.group = scale;
		sy.group = scale;
		sz.group = scale;
		
		String col_group = "Color & Blending";
		colR.group = col_group;
		colG.group = col_group;
		colB.group = col_group;
		colA.group = col_group;
		blendType.group = col_group;
		
		String tex_group = "Shader";
		shader.group = tex_group;
		SSAOdepthFromShader.group = tex_group;
		SSAOnormalFromShader.group = tex_group;
		
		
		
		// Unlike the other variables set up here, these two toggles get no group name.
		depthTest.group = null;
		cullface.group = null;
		
		
		// Takes a fresh id from newId; setId can replace it later.
		id = newId.getNextId();
	}
	
	/**
	 * Sends every uniform declared by the entity's shader variable to the given program, reading
	 * each value as the negated scaled value of its line at poz. FLOAT goes through glUniform1f,
	 * while INT and BOOL are truncated to int. Locations are looked up by trimmed name on every
	 * call.
	 */
	private void setUniforms(GL2 gl, float poz, MyShaderProgram shaderprogram) {
		int sampler2DNum = 0;
		
		for(Uniform uni : this.shader.getUniforms()){
			if(uni.getType()==Uniform.Type.FLOAT){
				int uloc = gl.glGetUniformLocation( shaderprogram.getProgramID(), uni.name.trim() );
				gl.glUniform1f(uloc, -uni.line.getScaledValue(poz));
			}
			else if(uni.getType()==Uniform.Type.INT){
				int uloc = gl.glGetUniformLocation( shaderprogram.getProgramID(), uni.name.trim() );
				gl.glUniform1i(uloc, (int) -uni.line.getScaledValue(poz));
			}else if(uni.getType()==Uniform.Type.SAMPLER2D){
				try{
					int uniformvalue = (int) -uni.line.getScaledValue(poz);
					gl.glActiveTexture(GL2.GL_TEXTURE0+sampler2DNum);
					Resources.getInstance().bindNthTexture(uniformvalue);
					gl.glTexParameteri( GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT );
					gl.glTexParameteri( GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT );
					int uloc = gl.glGetUniformLocation( shaderprogram.getProgramID(), uni.name.trim() );
					gl.glUniform1i(uloc, sampler2DNum);
				}catch(Exception e){}
				
				// Incremented outside the try, so a sampler whose binding throws still uses up its
				// unit and later samplers keep distinct units.
				sampler2DNum++;
			}
			else if(uni.getType()==Uniform.Type.BOOL){
				int uloc = gl.glGetUniformLocation( shaderprogram.getProgramID(), uni.name.trim() );
				gl.glUniform1i(uloc, (int) -uni.line.getScaledValue(poz));
			}
		}
	}
	
	/**
	 * When drawOnlyFromOtherEntity is set, glDraw returns at once unless isDrawingFromOtherEntity
	 * was set just before the call; glDraw clears the latter at its end, so it must be set again
	 * before each such draw.
	 */
	private boolean drawOnlyFromOtherEntity=false;
	private boolean isDrawingFromOtherEntity=false;
	@Override public void setDrawOnlyFromOtherEntity(boolean value)   {drawOnlyFromOtherEntity=value;   }
	@Override public void setIsDrawingFromOtherEntity(boolean value)  {isDrawingFromOtherEntity=value;    }
	
	@Override
	public void glDraw(GL2 gl, float poz) {
		
		if(drawOnlyFromOtherEntity && !isDrawingFromOtherEntity)return;
		
		//trajectory
				boolean sel=false;
				// In tool mode 1 the selection state is read and the trajectory of the x, y, z
				// lines is drawn before any transform; otherwise sel stays false, which also makes
				// the name label below grey.
				if(Project.getInstance().tool==1){
					sel = MainFrame.getInstance().panScenes.isEntitySelected(id);	
					EditorDrawUtilities.drawTrajectory(gl, this.x, this.y, this.z, poz, sel);
				}
				
				// Saves all attribute state so the blend, depth, cull, texture and lighting
				// changes below are undone by glPopAttrib at the end; the matrix pushed next is
				// popped by the second glPopMatrix there.
				gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		gl.glColorMaterial(GL2.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
		gl.glPushMatrix();

		double alpha=0;
		
		float xpoz = -x.getScaledValue(poz);
		float ypoz = -y.getScaledValue(poz);
		float zpoz = -z.getScaledValue(poz);
		
		// Uses the same negated values as getXYZatPosition, so that method reports the point this
		// translation moves the origin to.
		gl.glTranslated(xpoz, ypoz, zpoz);
		
		if(Project.getInstance().tool==1 && sel)EditorDrawUtilities.drawLocalAxis(gl, Renderer.getInstance().getGlu());
		
		
		double xp = -rotx.getScaledValue(poz);
		double yp = -roty.getScaledValue(poz);
		double zp = -rotz.getScaledValue(poz);
		
		// Rotations apply in X, Y, Z order and the scale follows, so the scale acts in the rotated
		// frame.
		gl.glRotated(xp,1,0,0);
		gl.glRotated(yp,0,1,0);
		gl.glRotated(zp,0,0,1);
		
		xp = -sx.getScaledValue(poz);
		yp = -sy.getScaledValue(poz);
		zp = -sz.getScaledValue(poz);
		gl.glScaled(xp,yp,zp);
		
		blendType.blend(gl);
		
		if(depthTest.getBool())
			gl.glEnable(GL.GL_DEPTH_TEST);
		else
			gl.glDisable(GL.GL_DEPTH_TEST);
		if(cullface.getBool())
			gl.glEnable(GL.GL_CULL_FACE);
		else
			gl.glDisable(GL.GL_CULL_FACE);

		gl.glEnable(GL2.GL_TEXTURE_2D);
		
		gl.glDisable(GL2.GL_LIGHTING);
		
		
		
		MyShaderProgram shaderprogram=null;
		
		// The entity's own shader is used only when one is assigned (id not 0) and the renderer
		// has shaders enabled; with shaders disabled, the renderer's current shader is bound
		// instead if it exists.
		if (shader.getID()!=0 && Renderer.getInstance().isUseShaders()){
			shaderprogram = shader.getShaderprogram();
			//bind shader
			shaderprogram.bind(true);
			//bindUniforms
			setUniforms(gl, poz, shaderprogram);
			
		}else{
			//fall back to the renderer's current shader
			if(!Renderer.getInstance().isUseShaders() && Renderer.getInstance().currentShader!=null){
				Renderer.getInstance().currentShader.bind(true);
			}
		}
		
		// With shaders disabled globally, an entity that has a shader still uses it in the DEPTH
		// and NORMAL layers when the matching SSAO toggle is on, telling the program which output
		// to produce through drawOnlyNormal and drawOnlyDepth; when the toggle is off, the
		// renderer's current shader is bound again.
		if(shader.getID()!=0 && !Renderer.getInstance().isUseShaders() && Renderer.getInstance().currentShader!=null && (Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.DEPTH || Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.NORMAL)){
			shaderprogram = shader.getShaderprogram();
			shaderprogram.bind(true);
			setUniforms(gl, poz, shaderprogram);
			
			
			//Depth and normal come either from this entity's shader or from the renderer's current shader.
			if(Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.NORMAL && SSAOnormalFromShader.getBool()){
				int uloc = gl.glGetUniformLocation( shaderprogram.getProgramID(), "drawOnlyNormal" );
				gl.glUniform1i(uloc,1);
				uloc = gl.glGetUniformLocation( shaderprogram.getProgramID(), "drawOnlyDepth" );
				gl.glUniform1i(uloc,0);
			}
			if(Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.NORMAL && !SSAOnormalFromShader.getBool()) Renderer.getInstance().currentShader.bind(true); 
			
			if(Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.DEPTH  && SSAOdepthFromShader.getBool() ){
				int uloc = gl.glGetUniformLocation( shaderprogram.getProgramID(), "drawOnlyNormal" );
				gl.glUniform1i(uloc,0);
				uloc = gl.glGetUniformLocation( shaderprogram.getProgramID(), "drawOnlyDepth" );
				gl.glUniform1i(uloc,1);
			}
			if(Renderer.getInstance().renderLayer == Renderer.RENDER_LAYER.DEPTH  && !SSAOdepthFromShader.getBool() && Renderer.getInstance().currentShader!=null ){
				Renderer.getInstance().currentShader.bind(true); 
			}
		}
		
		//for each char of this text
		rnd.setSeed(this.hashCode());
		gl.glPushMatrix();
		try{
		String string2Draw = this.name;
		
		boolean center = this.boolCenter.getBool();
		float centeredAdd=0;
		
		
		//set 3d text
		TextRenderer renderer = this.font.getFontRenderer();
		// The bounds of the whole name, in font units; they are used only for centering.
		Rectangle2D bounds = renderer.getBounds(name);
		if (renderer!=null){

			renderer.setSmoothing(this.boolFilter.getBool());
			// f converts font units to scene units: with a 48-point font f is about 0.0208, and
			// both draw3D and the width advance below are scaled by it.
			float f = 1f/renderer.getFont().getSize();
			
			
			float xTarget = 0;
			
			float strlen = string2Draw.length();
			
			float maxTimeDelay = -this.aCharDelay.getScaledValue(poz);
			
			// Centering shifts every character left by half the whole string's scaled width: for a
			// width of 200 font units and f of 0.01, each glyph moves 1 unit left.
			if(center){
				centeredAdd += f * bounds.getWidth()/2d;
			}

			for(int i = 0; i < string2Draw.length(); i++) {
				char c = string2Draw.charAt(i);
				
				// Each character's appear time is offset by its fraction of the string times the
				// per-character delay: for the six-character default name with a delay of 20 at
				// poz 100, character 3 gets 0.5*20+100 = 110.
				float charPoz = i/strlen;
				float textTime = charPoz*maxTimeDelay + poz;
				
				
				
				// Clamping to 0..499 keeps the lookup into the appear-progress curve in that range
				// when the offset pushes it past either end.
				if(textTime > 499) textTime = 499;
				if(textTime < 0) textTime = 0;
				
				// The curve output times 500 becomes the position at which all appear-effect and
				// color lines below are sampled, in place of poz.
				float at = -this.atime.getScaledValue(textTime)*500;
				
				float xt       = -this.ax.getScaledValue(at);
				float yt       = -this.ay.getScaledValue(at);
				float zt       = -this.az.getScaledValue(at);
				float scalex   = -this.aSx.getScaledValue(at);
				float scaley   = -this.aSy.getScaledValue(at);
				float x_arot   = -this.aRx.getScaledValue(at);
				float y_arot   = -this.aRy.getScaledValue(at);
				float z_arot   = -this.aRz.getScaledValue(at);
				// The x and y offsets use a factor in [-0.5, 0.5) and z uses [0, 0.5); three
				// nextFloat calls per character in fixed order keep the seeded sequence aligned
				// across frames.
				float x_rnd =    -this.aRndX.getScaledValue(at) * (rnd.nextFloat() - 0.5f);
				float y_rnd =    -this.aRndY.getScaledValue(at) * (rnd.nextFloat() - 0.5f);
				float z_rnd =    -this.aRndZ.getScaledValue(at) * (rnd.nextFloat() * 0.5f); //move only to z positive
				float w = (float) renderer.getBounds(c+"").getCenterX();
				
				// Each glyph gets its own matrix, so its appear offset, scale and rotation do not
				// carry into the next character.
				gl.glPushMatrix();
				// xTarget places each character after the widths of the earlier ones; the entity's
				// position is already applied above.
				gl.glTranslated(xTarget + xt+x_rnd - centeredAdd, yt + y_rnd, zt + z_rnd);
				
				// Scale and rotation come after the translation, so they act around the glyph's
				// own origin.
				gl.glScalef(scalex, scaley,1f);
				
				gl.glRotated(x_arot, 1, 0, 0);
				gl.glRotated(y_arot, 0, 1, 0);
				gl.glRotated(z_arot, 0, 0, 1);
				
				renderer.begin3DRendering();
				// set the color
				double r=-this.colR.getScaledValue(at);
				// Color, including alpha, is sampled at the appear position at rather than poz, so
				// it animates with the appear effect; it is set both on GL and on the
				// TextRenderer.
				double g=-this.colG.getScaledValue(at);
				double b=-this.colB.getScaledValue(at);
				alpha=-this.colA.getScaledValue(at);
				gl.glColor4d(r, g, b, alpha);
				renderer.setColor((float)r, (float)g, (float)b, (float)alpha);
				
				// draw3D scales by f; xTarget then advances by the character's width in the same
				// scaled units, and flush sends the glyph before end3DRendering.
				renderer.draw3D(c+"", 0, 0, 0, f);
				xTarget += renderer.getCharWidth(c) * f;
				renderer.flush();
				renderer.end3DRendering();
				
				gl.glPopMatrix();
				}
			}
		}catch(NullPointerException e){}
		
		
		
		//passivate shader
		if(shader.getID()!=0 && Renderer.getInstance().isUseShaders()){
			// Releases the entity's shader only on the path where the first block bound it; on the
			// other path with an assigned shader, the renderer's current shader is bound again.
			shaderprogram.bind(false);
		}else{
			if(shader.getID()!=0 && !Renderer.getInstance().isUseShaders() && Renderer.getInstance().currentShader!=null)
				//fall back to the renderer's current shader
				Renderer.getInstance().currentShader.bind(true);
		}
		
		
		// The name label is drawn at the entity's transformed origin, white when selected and grey
		// otherwise.
		if(sel)
			Utils.renderSystemText(gl, name, 0f,0f,0f, 1f,1f,1f);
		else Utils.renderSystemText(gl, name, 0f,0f,0f, 0.3f,0.3f,0.3f);
		
		// These two pops match the pushes made after the attribute push and before the character
		// loop; the per-glyph pushes are popped inside the loop.
		gl.glPopMatrix();
		gl.glPopMatrix();
		gl.glPopAttrib();
		
		isDrawingFromOtherEntity = false;
	}
	
	/**
	 * The overload without a position draws nothing; all rendering goes through glDraw(gl, poz).
	 */
	@Override
	public void glDraw(GL2 gl) {		
	}
	
	@Override
	public ArrayList<Variable> GetVariables() {
		// Builds a new list on every call holding the same variable instances glDraw reads, so
		// edits to them show on the next draw; render priority comes first.
		ArrayList<Variable> var = new ArrayList<Variable>();
		
		var.add(renderPriorityInt);
		var.add(font);
		var.add(boolCenter);
		var.add(boolFilter);
		
		var.add(ax);
		var.add(ay);
		var.add(az);
		var.add(atime);
		var.add(aCharDelay);
		var.add(aSx);
		var.add(aSy);
		var.add(aRx);
		var.add(aRy);
		var.add(aRz);
		var.add(aRndX);
		var.add(aRndY);
		var.add(aRndZ);
		
		var.add(x);
		var.add(y);
		var.add(z);
		var.add(rotx);
		var.add(roty);
		var.add(rotz);
		var.add(sx);
		var.add(sy);
		var.add(sz);
		var.add(colR);
		var.add(colG);
		var.add(colB);
		var.add(colA);
		var.add(blendType);
		var.add(depthTest);
		var.add(cullface);
		var.add(shader);
		var.add(SSAOdepthFromShader);
		var.add(SSAOnormalFromShader);
		
		return var;
	}
	
	
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Point2D getPosition() {
		return null;
	}

	@Override
	public void setPosition(Point2D position) {
		
	}

	@Override
	public MyShaderVariable getShader() {
		return shader;
	}
	
	@Override
	public void setId(int id) {
		this.id = id;
	}
	
	@Override
	public void setShader(MyShaderVariable var) {
		// A null argument is ignored, so the current shader variable stays.
		if(var!=null){
			this.shader = var;
		}
	}

	@Override
	public float[] getXYZatPosition(float pos) {
		float[] xyz = new float[3];
		// Same negated x, y, z values glDraw uses for its translation.
		xyz[0] = -x.getScaledValue(pos);
		xyz[1] = -y.getScaledValue(pos);
		xyz[2] = -z.getScaledValue(pos);
		return xyz;
	}
	
	@Override 
	public String toString(){
		return this.name;
	}
	
	/**
	 * Listed first by GetVariables; getRenderPriority reads its current integer.
	 */
	MyInteger renderPriorityInt = new MyInteger("Render priority",0,-100,100);
	@Override public int getRenderPriority(){
		return renderPriorityInt.getInteger();
	}
}
