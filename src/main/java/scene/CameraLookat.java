/*
 * Builds a camera that uses gluLookAt from a keyframed eye position toward either a model entity
 * chosen by id from the scene or the origin. Push searches the scene for the model, sets a
 * perspective projection and the look-at view, and pushes one matrix; Pop pops that one matrix, so
 * the two calls must be paired. The curves named rotx, roty and rotz are used as the up vector,
 * not as rotations.
 */
package scene;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

import util.newId;

import variables.ModelID;
import variables.MyLine;
import variables.MyShaderVariable;
import variables.Variable;

public class CameraLookat implements Entity {

    private static final long serialVersionUID = -2602404789167319287L;

    transient GLU glu = null;
    private int id;
    private String name="Camera-Lookat";
    /**
     * Id of the scene entity to aim at, starting at 1; it is matched against Entity.getId in Push.
     */
    private ModelID modelIDFromScene = new ModelID(1);
    
    private MyLine x = new MyLine("X",0,   10 );
    private MyLine y = new MyLine("Y",0,   10 );
    private MyLine z = new MyLine("Z", -5,   10 );
    
    /**
     * These three values are negated and passed to gluLookAt as the up vector components, which is
     * why the constructor groups them under "Up vector".
     */
    private MyLine rotx=new MyLine(  "X", 0,    1 );
    private MyLine roty=new MyLine(  "Y", 1,    1 );
    private MyLine rotz=new MyLine(  "Z", 0,    1 );
    private MyLine fov=new MyLine(  "Field of view", 45,    120 );
    
    public Point2D position = new Point2D.Double(100, 100);
    
    
    /**
     * When scene is null the lookup in Push is skipped, so model keeps its previous value, which
     * starts as null and makes the camera aim at the origin.
     */
    private Scene scene = null;
    private EntityModel model = null;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public MyShaderVariable getShader() {
        return null;
    }
    
    public CameraLookat(Scene scene) {
        id = newId.getNextId();
        String groupPos = "Position";
        String groupUP = "Up vector";
        rotx.group=groupUP;roty.group=groupUP;rotz.group=groupUP;
        x.group=groupPos;y.group=groupPos;z.group=groupPos;
        this.scene = scene;
    }

    @Override
    public String toString() {
        return name;
    }
    
    @Override
    public ArrayList<Variable> GetVariables() {
        ArrayList<Variable> var = new ArrayList<Variable>();
        var.add(modelIDFromScene);
        var.add(x);var.add(y);var.add(z);
        var.add(rotx);var.add(roty);var.add(rotz);
        var.add(fov);
        return var;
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
    public void setPosition(Point2D position) {
        this.position = position;
    }

    @Override
    public void glDraw(GL2 gl) {
        
    }

    @Override
    public void glDraw(GL2 gl, float poz) {
        
    }

    /**
     * Push samples every curve at time poz. The look target comes from the matched model's x, y
     * and z curves, negated the same way as the eye position.
     */
    public void Push(GL2 gl, float poz) {
        
        // The lookup runs on every call, so a changed id or a removed model takes effect. Only
        // the exact EntityModel class matches, not subclasses.
        if(scene !=  null){
            model = null;
            for(Entity entity : scene.entities){
                if(    entity.getClass().equals(EntityModel.class) 
                    && entity.getId() == modelIDFromScene.ID) {
                    model = (EntityModel) entity;
                    break;
                }
            }
        }
        
        if(glu==null){
            // The GLU instance is created from the first GL handle passed in and reused
            // afterwards, since the field is only refilled when null.
            glu = GLU.createGLU(gl);
        }
        double 
                  xrot  = -rotx.getScaledValue(poz) ,
                  yrot  = -roty.getScaledValue(poz) ,
                  zrot  = -rotz.getScaledValue(poz) ;
        
        double 
                  xt  = -x.getScaledValue(poz) ,
                  yt  = -y.getScaledValue(poz) ,
                  zt  = -z.getScaledValue(poz);
        
        // Far plane is 1000 with a 16:9 aspect; the projection is reset on every call.
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        glu.gluPerspective( -fov.getScaledValue(poz), 16.0f / 9.0f, 0.01f, 1000.0f );


        // gluLookAt multiplies onto the current modelview matrix, and no identity is loaded here
        // first.
        gl.glMatrixMode(GL2.GL_MODELVIEW);

        if(model != null){
            glu.gluLookAt( xt, yt, zt,
                      -model.x.getScaledValue(poz),-model.y.getScaledValue(poz),-model.z.getScaledValue(poz),
                      xrot, yrot, zrot    );
        }else{
            glu.gluLookAt( xt, yt, zt,
                      0,0,0,
                      xrot, yrot, zrot    );
        }

        // A single push, matched by the single pop in Pop.
        gl.glPushMatrix();
    }

    public void Pop(GL2 gl) {
        gl.glPopMatrix();
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void setShader(MyShaderVariable shader) {
        
    }

    /**
     * Returns float[3] - x,y,z position at current time
     * can be used to get position of any entity
     * @return x, y, z position
     */
    @Override
    public float[] getXYZatPosition(float pos) {
        // Returns the negated eye position; this camera has no shake term.
        float[] result = new float[3];
        result[0]=-x.getScaledValue(pos);
        result[1]=-y.getScaledValue(pos);
        result[2]=-z.getScaledValue(pos);
        return result;
    }


    public float[] getCameraRotation(float pos) {
        float[] result = new float[3];
        result[0]=-rotx.getScaledValue(pos);
        result[1]=-roty.getScaledValue(pos);
        result[2]=-rotz.getScaledValue(pos);
        return result;
    }
    
    @Override
    public void setDrawOnlyFromOtherEntity(boolean value) {
        
    }
    
    @Override
    public void setIsDrawingFromOtherEntity(boolean value) {
        
    }
    
    @Override
    public int getRenderPriority() {
        return 0;
    }

}
