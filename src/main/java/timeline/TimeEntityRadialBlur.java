/*
 * Applies a radial blur to a texture as one timeline effect pass. The constructor names the two
 * texture maps and sorts the twelve line values into a "Blur Properties" group and an "Output
 * color" group, and getAttributes exposes all of them. On each draw, glDraw maps the timeline
 * position into the entity's own range and fetches the renderer's radial blur shader on first use.
 * It then sends each line's value at that position as a uniform and renders a screen-space quad
 * from the input map into the output map, all inside a pushed attribute block.
 */
package timeline;

import java.util.ArrayList;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

import model.MyShaderProgram;

import opengl.Renderer;

import variables.MyLine;
import variables.MyTexMap;
import variables.Variable;

public class TimeEntityRadialBlur extends TimeEntity
{
   private static final long serialVersionUID = 1263928503084848332L;
   /**
    * Each line is read with getScaledValue at the mapped position in glDraw, and its negated
    * result is sent as the uniform named there.
    */
   private MyLine centerX = new MyLine("X center", 0f, 1.5f);
   private MyLine centerY = new MyLine("Y center", 0f, 1.5f);
   private MyLine scaleX = new MyLine("X scale", .5f, 2f);
   private MyLine scaleY = new MyLine("Y scale", .5f, 2f);
   private MyLine oldPercent = new MyLine("Original percent", 1f, 1.5f);
   private MyLine newPercent = new MyLine("Blur percent", 1f, 1.5f);
   private MyLine r = new MyLine("Red", 1f, 1.5f);
   private MyLine g = new MyLine("Green", 1f, 1.5f);
   private MyLine b = new MyLine("Blue", 1f, 1.5f);
   private MyLine a = new MyLine("Alpha", .5f, 1.5f);
   private MyLine radius = new MyLine("Radius Multiplier", 0.5f, 2.5f);
   private MyLine samples = new MyLine("Max interations", 20f, 25f);
   
   private MyTexMap outputMap = new MyTexMap();
   private MyTexMap inputMap = new MyTexMap();
	/**
	 * The shader is cached after the first draw; because the field is transient, it comes back
	 * null after deserialization and is fetched again.
	 */
	transient MyShaderProgram shader = null;
   
   @Override
   public void glDraw(GL2 gl, float poz)
   {
      // map the position into the 0..500 range of this entity
      poz = (float) (500.0 * (poz - startTime) / (endTime - startTime));
      // With startTime 10, endTime 20 and an incoming poz of 15, the mapping above gives 500 * 5 /
      // 10 = 250; equal start and end times divide by zero and give an infinite or NaN position.
      // GL state changed below is saved here and restored by the glPopAttrib at the end, so the
      // disabled lighting, blend and depth test do not outlast this call.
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
			shader = Renderer.getInstance().getEffect_radialblur();
			// If the renderer has not built its shaders yet, CreateShaders is called and the
			// getter is asked again.
			if (shader == null){
				Renderer.getInstance().CreateShaders();
				shader = Renderer.getInstance().getEffect_radialblur();
			}
		}
      // bind shader
      shader.bind(true);
      // bind input map
      gl.glActiveTexture(GL.GL_TEXTURE0);
      inputMap.bind();
      int uloc;
      // The sampler t1 is set to 0 to match texture unit 0, which is selected just above.
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "t1");
      gl.glUniform1i(uloc, 0);
      // rgba
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "r");
      gl.glUniform1f(uloc, -this.r.getScaledValue(poz));
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "g");
      gl.glUniform1f(uloc, -this.g.getScaledValue(poz));
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "b");
      gl.glUniform1f(uloc, -this.b.getScaledValue(poz));
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "a");
      gl.glUniform1f(uloc, -this.a.getScaledValue(poz));
      // location properties
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "xCenter");
      gl.glUniform1f(uloc, -this.centerX.getScaledValue(poz));
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "yCenter");
      gl.glUniform1f(uloc, -this.centerY.getScaledValue(poz));
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "xScale");
      gl.glUniform1f(uloc, -this.scaleX.getScaledValue(poz));
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "yScale");
      gl.glUniform1f(uloc, -this.scaleY.getScaledValue(poz));
      // mix values
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "radius");
      gl.glUniform1f(uloc, -this.radius.getScaledValue(poz));
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "origPercent");
      gl.glUniform1f(uloc, -this.oldPercent.getScaledValue(poz));
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "newAddPercent");
      gl.glUniform1f(uloc, -this.newPercent.getScaledValue(poz));
      uloc = gl.glGetUniformLocation(shader.getProgramID(), "samples");
      // The sample count is sent as an int, and the cast truncates toward zero, so a negated value
      // of 20.9 becomes 20.
      gl.glUniform1i(uloc, (int) -samples.getScaledValue(poz));
      // render quad to texture
      gl.glActiveTexture(GL.GL_TEXTURE0);
      // The inherited quad pass takes inputMap as its source and outputMap as its target, after
      // all uniforms above have been set.
      renderScreenSpaceQuadToTexture(inputMap, outputMap, gl);
		gl.glPopAttrib();
   }

   public TimeEntityRadialBlur()
   {
      name = "Radial Blur";
      // map names
      inputMap.setName("Input Map");
      outputMap.setName("Output Map");
      // Both maps use the same tex_type value.
      inputMap.tex_type = 5;
      outputMap.tex_type = 5;
      // groups
      String group = "Blur Properties";
      centerX.group = group;
      centerY.group = group;
      scaleX.group = group;
      scaleY.group = group;
      radius.group = group;
      samples.group = group;
      String outcol = "Output color";
      r.group = outcol;
      g.group = outcol;
      b.group = outcol;
      a.group = outcol;
      oldPercent.group = outcol;
      newPercent.group = outcol;
      outputMap.group = "Output Map";
      inputMap.group = "Input Map";
   }

	
	@Override
	public ArrayList<Variable> getAttributes() {
		// A new list is built on each call and holds the same variable objects in a fixed order:
		// blur properties, then colour and mix values, then the input and output maps.
		ArrayList<Variable> attributes = new ArrayList<>();
		attributes.add(centerX);
		attributes.add(centerY);
		attributes.add(scaleX);
		attributes.add(scaleY);
		attributes.add(radius);
		attributes.add(samples);
		
		attributes.add(r);
		attributes.add(g);
		attributes.add(b);
		attributes.add(a);
		
		attributes.add(oldPercent);
		attributes.add(newPercent);
		
		attributes.add(inputMap);
		attributes.add(outputMap);
		return attributes;
	}
   
   
}
