/*
 * Timeline entity that clears the colour buffer, the depth buffer or both, taking the clear colour
 * from three curves. It also provides a static helper that converts a timeline position into an
 * entity's clamped 0..500 scene time.
 */
package timeline;

import java.util.ArrayList;

import javax.media.opengl.GL2;

import variables.MyLine;
import variables.Toggle;
import variables.Variable;

public class TimeEntityClearScreen extends TimeEntity {
    private static final long serialVersionUID = -7014773774259405647L;
	private MyLine red;
    private MyLine green;
    private MyLine blue;
    private Toggle clearColor;
	private Toggle clearDepth;

    public TimeEntityClearScreen() {

        this.red = new MyLine("Red", 0, 1.5f);
        this.green = new MyLine("Green", 0, 1.5f);
        this.blue = new MyLine("Blue", 0, 1.5f);
        this.clearColor = new Toggle("Clear Color Buffer",true);
        this.clearDepth = new Toggle("Clear Depth Buffer",true);
        String strColor = "Color";
		this.red.group = strColor;
        this.green.group = strColor;
        this.blue.group = strColor;
        this.clearColor.group = strColor;
		this.clearDepth.group = "Depth";

        this.name = "Clear";
    }

    /**
     * Same rescale as the effects' glDraw, but clamped: with start 10 and end 20, currPos 25 gives
     * 750, clamped to 500, and currPos 5 gives -500, clamped to 0.
     */
    public static float getSceneTimeForTimeEntity(double currPos, TimeEntity te) {
        float time2 = (float) (500 * (currPos - te.startTime) / (te.endTime - te.startTime));
        if (time2 < 0)
            time2 = 0;
        else if (time2 > 500)
            time2 = 500;
        return time2;
    }

    @Override
    public void glDraw(GL2 gl, float poz) {
        // poz is used as given, without the 0..500 rescale the effect entities apply, and the
        // curve values are negated.
        float r = -this.red.getScaledValue(poz);
        float g = -this.green.getScaledValue(poz);
        float b = -this.blue.getScaledValue(poz);
        int clear = 0;
        if (this.clearColor.getBool()) clear |= GL2.GL_COLOR_BUFFER_BIT;
        // With both toggles off the mask stays 0 and glClear clears nothing.
        if (this.clearDepth.getBool()) clear |= GL2.GL_DEPTH_BUFFER_BIT;

        gl.glClearColor(r, g, b, 1);
        gl.glClear(clear);
        // Resets the clear colour to black so that later clears elsewhere are not tinted.
        gl.glClearColor(0, 0, 0, 1);
    }

    @Override
    public ArrayList<Variable> getAttributes() {
        ArrayList<Variable> var = new ArrayList<Variable>();
        var.add(this.red);
        var.add(this.green);
        var.add(this.blue);
        var.add(this.clearColor);
        var.add(this.clearDepth);

        return var;
    }

}
