/*
 * Contract for every scene object: drawable through OpenGLDrawable, serializable, identified by an
 * id and a name, holding a 2D editor position, exposing its editable Variables, an optional
 * shader, a position in 3D space at a given time and a render priority.
 */
package scene;

import interfaces.OpenGLDrawable;

import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;

import variables.MyShaderVariable;
import variables.Variable;

public interface Entity extends OpenGLDrawable, Serializable{

    public ArrayList<Variable> GetVariables();
    public int getId();
    public Point2D getPosition();
    public void setPosition(Point2D position);
    public String getName();
    public void setName(String name);
    public void setId(int id);
    public MyShaderVariable getShader();
    public void setShader(MyShaderVariable shader);
    public float[  ] getXYZatPosition(float pos);
    public void setDrawOnlyFromOtherEntity(boolean value);
    public void setIsDrawingFromOtherEntity(boolean value);
    public int getRenderPriority();
}
