/*
 * Performs a screen-space reflection pass over a colour image as one timeline effect. The
 * constructor names and groups five texture maps, four line values and a whole-scene toggle, and
 * getAttributes exposes them. On each draw, glDraw maps the timeline position, fetches the
 * reflection shader on first use and binds the maps plus a renderer-owned texture to units 0 to 4.
 * It then sends the line values and the toggle as uniforms and renders a quad from the colour map
 * into the output map.
 */
package timeline;

import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

import model.MyShaderProgram;

import opengl.Renderer;

import variables.MyLine;
import variables.MyTexMap;
import variables.Toggle;
import variables.Variable;

public class TimeEntityReflect extends TimeEntity {
	
	private MyTexMap depthpacked = new MyTexMap();
	private MyTexMap normalmap = new MyTexMap();
	private MyTexMap colormap = new MyTexMap();
	private MyTexMap outputMap = new MyTexMap();
	private MyTexMap reflectMap = new MyTexMap();
	/**
	 * The shader is cached after the first draw; because the field is transient, it is null again
	 * after deserialization and is re-fetched.
	 */
	transient MyShaderProgram shader = null;
	
	private MyLine amount, blur_range,randomDirection, mixOut;
	/**
	 * The toggle defaults to true, and glDraw sends it as the int uniform reflectWholeScene.
	 */
	private Toggle wholeSceneToggle = new Toggle("Process Whole Scene",true);
	
	public TimeEntityReflect(){
		amount = new MyLine("Amount", 0f, 10);
		blur_range = new MyLine("Ray Range", 10f, 100);
		randomDirection = new MyLine("Randomize Direction", 0f, 2);
		mixOut = new MyLine("Mix output", 1f, 2);
		
		depthpacked.setName("Depth Map");
      normalmap.setName("Normal Map");
      colormap.setName("Color Map");
      outputMap.setName("Output Map");
      reflectMap.setName("Reflection Map");
      
      String group = "Screen Space Reflect";
      // The entity's name and the group of its controls share this string.
      name = group;
      amount.group = group;
      blur_range.group = group;
      randomDirection.group = group;
      mixOut.group = group;
      wholeSceneToggle.group = group;
      
      outputMap.group = "Output Map";
      depthpacked.group = "Depth Map";
      normalmap.group = "Normal Map";
      colormap.group ="Color Map";
      reflectMap.group ="Reflection Map";
      
      colormap.tex_type = 5;
      // The depth, normal and colour maps each get their own tex_type value, and the output and
      // reflection maps share the colour map's value.
      depthpacked.tex_type = 4;
      normalmap.tex_type = 3;
      outputMap.tex_type = 5;
      reflectMap.tex_type = 5;
	}
   
   @Override
   public void glDraw(GL2 gl, float poz)
   {
      // map the position into the 0..500 range of this entity
      poz = (float) (500.0 * (poz - startTime) / (endTime - startTime));
		// This uses the same 0 to 500 mapping as TimeEntityRadialBlur, so equal start and end
		// times divide by zero. Attribute state is pushed here and popped at the end of the
		// method.
		gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS);
      gl.glClear(GL.GL_COLOR_BUFFER_BIT);
      gl.glDisable(GL2.GL_LIGHTING);
      gl.glDisable(GL.GL_BLEND);
      gl.glEnable(GL.GL_TEXTURE_2D);
      gl.glDisable(GL.GL_DEPTH_TEST);
      gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
      gl.glColor4f(1, 1, 1, 1);
      // init shaders if null
		if (shader == null){
			shader = Renderer.getInstance().getSSReflectShader();
			if (shader == null){
				Renderer.getInstance().CreateShaders();
				shader = Renderer.getInstance().getSSReflectShader();
			}
		}
      // bind shader
      shader.bind(true);
      
      Renderer.getInstance().currentTexture.bind();
		gl.glActiveTexture(GL.GL_TEXTURE0);
		this.depthpacked.bind();
		int uloc;
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "depthpacked");
		// Each sampler uniform is given the index of the unit that was activated just before its
		// bind, from 0 through 4.
		gl.glUniform1i(uloc, 0);

		gl.glActiveTexture(GL.GL_TEXTURE0+1);
      normalmap.bind();
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "normalmap");
		gl.glUniform1i(uloc, 1);

		gl.glActiveTexture(GL.GL_TEXTURE0+2);
      colormap.bind();
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "colormap");
		gl.glUniform1i(uloc, 2);
		
		gl.glActiveTexture(GL.GL_TEXTURE0+3);
   	// Unit 3 takes a texture owned by the renderer rather than one of this entity's maps, so that
   	// texture is not listed in getAttributes.
   	Renderer.getInstance().reflectAmountTexture.bind();
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "reflectAmountTexture");
		gl.glUniform1i(uloc, 3);
      
		gl.glActiveTexture(GL.GL_TEXTURE0+4);
   	reflectMap.bind();
		uloc = gl.glGetUniformLocation(shader.getProgramID(), "reflectionTexture");
		gl.glUniform1i(uloc, 4);
		
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "amount");
      // Each line's scaled value at poz is negated before it is sent.
      gl.glUniform1f(uloc, -this.amount.getScaledValue(poz));
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "blur_range");
      gl.glUniform1f(uloc, -this.blur_range.getScaledValue(poz));
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "randomDirection");
      gl.glUniform1f(uloc, -this.randomDirection.getScaledValue(poz));
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "mixOut");
      gl.glUniform1f(uloc, -this.mixOut.getScaledValue(poz));
     
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "reflectWholeScene");
      // The boolean toggle becomes 1 or 0 because the uniform is set with glUniform1i.
      if (wholeSceneToggle.getBool())
      gl.glUniform1i(uloc, 1);
      else
      gl.glUniform1i(uloc, 0);
      
      // render quad to texture
      renderScreenSpaceQuadToTexture(colormap, outputMap, gl);
      gl.glPopAttrib();
   }


	
	@Override
	public ArrayList<Variable> getAttributes() {
		// A new list is built on each call, holding the four lines and the toggle, then the
		// colour, normal, depth, output and reflection maps.
		ArrayList<Variable> attributes = new ArrayList<>();
		
		attributes.add(amount);
		attributes.add(blur_range);
		attributes.add(randomDirection);
		attributes.add(mixOut);
		attributes.add(wholeSceneToggle);
		
		attributes.add(colormap);
		
		attributes.add(normalmap);
		attributes.add(depthpacked);
		attributes.add(outputMap);
		attributes.add(reflectMap);
		
		return attributes;
	}
}
