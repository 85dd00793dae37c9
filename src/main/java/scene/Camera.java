/*
 * Builds an orbiting, keyframed camera: Push samples its MyLine curves at time poz, loads a fresh
 * perspective projection, then sets the modelview so the view orbits a center point at a given
 * distance and rotation, with optional position and rotation shake. Push leaves three matrices
 * pushed, and Pop removes those three, so each Push must be paired with exactly one Pop. The shake
 * offsets computed in Push are kept in fields and added by getXYZatPosition. GetVariables exposes
 * the curves for editing and assigns each one to a display group.
 */
package scene;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Random;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

import opengl.Renderer;

import util.newId;

import variables.MyLine;
import variables.MyShaderVariable;
import variables.Variable;

public class Camera implements Entity {
    private static final long serialVersionUID = -8699890929379297365L;
    
    /**
     * Transient, so it is not serialized and is fetched again from the Renderer when null.
     */
    transient GLU glu = null;
    private String name="Camera";
    public Point2D position = new Point2D.Double(100, 100);
    private int id;
    
    
    private MyLine x = new MyLine("Center X",0,   10 );
    private MyLine y = new MyLine("Center Y",0,   10 );
    private MyLine z = new MyLine("Center Z",0,   10 );
    
    public MyLine dist = new MyLine("Distance from center",  -4,     20 );
    
    public MyLine rotx=new MyLine(  "X Rotation",    30 ,     180 );
    public MyLine roty=new MyLine(  "Y Rotation",    0 ,   180 );
    public MyLine rotz=new MyLine(  "Z Rotation",    0 ,     180 );
    
    /**
     * Negated center offsets from the last Push call.
     */
    private float
        xt = 0   ,
        yt = 0   ,
        zt = 0   ;
    
    /**
     * Position shake offsets written by Push and read by getXYZatPosition, so they reflect the
     * most recent Push rather than any time passed in later.
     */
    private float
        randX = 0,
        randY = 0,
        randZ = 0;
    
    
    private MyLine fov = new MyLine( "Field of View", 45, 120);
    public MyLine camShakePozVal = new MyLine( "Position Amplitude", 0, 1);
    public MyLine camShakePozSpd = new MyLine( "Position Frequency", 0.2f,1);
    public MyLine camShakeRotVal = new MyLine( "Rotational Amplitude", 0, 1);
    public MyLine camShakeRotSpd = new MyLine( "Rotational Frequency", 0.2f, 1);
    
    /**
     * Adds the point (275, 255) to the Y rotation curve and sets its type to 1; the boolean
     * constructor adds (275, 275) instead, and only when asked.
     */
    public Camera() {
        roty.points.add(new  Point2D.Double( 275, 255));
        roty.type = 1;
        id = newId.getNextId();
    }
    
    public Camera(boolean addyrotate){
        if(addyrotate){
            roty.points.add(new  Point2D.Double( 275, 275));
            roty.type = 1;
        }
        id = newId.getNextId();
    }
    
    @Override
    public String toString() {
        return name;
    }

    @Override
    public MyShaderVariable getShader() {
        return null;
    }
    public float getDistanceFromCenter(float poz){
        return dist.getScaledValue(poz);
    }
    private transient  int stack_level = 0;
    /**
     * If no GL handle is passed or available it returns without pushing anything; Pop makes the
     * same check, so a paired Pop also does nothing.
     */
    public void Push(GL2 gl,float poz) {
        if(gl == null) {
            gl = Renderer.getInstance().getGL2();
            if(gl == null) return;
        }
            
        
        // The fixed seed makes every call draw the same sequence of numbers, so the shake depends
        // only on poz: the same time always gives the same offset, and scrubbing the timeline
        // repeats it.
        Random random = new Random ( 5 );
        double randsize = -camShakePozVal.getScaledValue(poz)/2;
        double randspd = -camShakePozSpd.getScaledValue(poz)/2;
        randX = randY = randZ = 0;
        // Sums three sine waves, each with its own random frequency multiplier, phase and weight
        // in [0,1), so each sum stays below 3 in magnitude. Scaled by randsize, half the
        // amplitude, an amplitude of 1 keeps each axis offset under 1.5.
        for(int i=0; i<3; i++){
            randX += Math.sin(randspd * poz * random.nextDouble() + random.nextDouble()*2)* random.nextDouble();
            randY += Math.sin(randspd * poz * random.nextDouble() + random.nextDouble()*3)* random.nextDouble();
            randZ += Math.sin(randspd * poz * random.nextDouble() + random.nextDouble()*4)* random.nextDouble();
        }
        randX = (float) (randX * randsize);
        randY = (float) (randY * randsize);
        randZ = (float) (randZ * randsize);
        
        double randRX = 0,
               randRY = 0,
               randRZ = 0;
        double randRsize = -camShakeRotVal.getScaledValue(poz)/2;
        double randRspd = -camShakeRotSpd.getScaledValue(poz)/2;
        // Draws continue from the same Random stream, so the rotational waves get different
        // frequencies and phases from the positional ones, still fixed by the seed.
        for(int i=0; i<3; i++){
           randRX += Math.sin(randRspd * poz * random.nextDouble() + random.nextDouble()*2)* random.nextDouble();
           randRY += Math.sin(randRspd * poz * random.nextDouble() + random.nextDouble()*3)* random.nextDouble();
           randRZ += Math.sin(randRspd * poz * random.nextDouble() + random.nextDouble()*4)* random.nextDouble();
        }
        randRX *= randRsize;
        randRY *= randRsize;
        randRZ *= randRsize;
        
        if(glu==null){
            glu = Renderer.getInstance().getGlu();
        }
        double
                  cam_dist  = dist.getScaledValue(poz) ;
                  
        double 
                   xrot  = -rotx.getScaledValue(poz) ,
                   yrot  = -roty.getScaledValue(poz) ,
                   zrot  = -rotz.getScaledValue(poz) ;

        xt = -x.getScaledValue(poz);
        yt = -y.getScaledValue(poz);
        zt = -z.getScaledValue(poz);
        
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // Far plane is 500 with a 16:9 aspect; the field-of-view curve value is negated before it
        // is passed on.
        Renderer.getInstance().gluPerspective( -fov.getScaledValue(poz), 16.0f / 9.0f, 0.01f, 500.0f );

        gl.glMatrixMode(GL2.GL_MODELVIEW);
        // Resetting to identity means each Push starts from scratch and does not build on the
        // previous frame's view.
        gl.glLoadIdentity();

        // Move the "drawing cursor" around center of the "scene" (located at 0,0,0)
        
        gl.glPushMatrix();
        // Translating by the distance first and rotating afterwards puts the camera on an orbit
        // around the center. The following translation moves the center, plus the shake offset, to
        // the origin of that orbit.
        gl.glTranslated( 0, 0, -cam_dist );
        
        gl.glRotated(xrot,1,0,0);
        gl.glRotated(yrot,0,1,0);
        gl.glRotated(zrot,0,0,1);
        gl.glTranslated(xt+randX, yt+randY, zt+randZ);
        
        // Rotational shake goes on a separate pushed level after the orbit, so it tilts the view
        // around the camera's own position.
        gl.glPushMatrix();
        gl.glRotated(randRX,1,0,0);
        gl.glRotated(randRY,0,1,0);
        gl.glRotated(randRZ,0,0,1);
        // Third push; Pop pops exactly three levels to match.
        gl.glPushMatrix();
    }
    
    public void Pop(GL2 gl) {
        
        if(gl == null) {
            gl = Renderer.getInstance().getGL2();
            if(gl == null) return;
        }
        
        gl.glPopMatrix();
        gl.glPopMatrix();
        gl.glPopMatrix();
    }
    
    /**
     * Builds a new list on each call and, as a side effect, sets the group of every exposed curve
     * to Position, Rotation or Random shake.
     */
    @Override
    public ArrayList<Variable> GetVariables() {
        ArrayList<Variable> var = new ArrayList<Variable>();
        var.add(x);var.add(y);var.add(z);
        var.add(rotx);var.add(roty);var.add(rotz);
        
        var.add(dist);
        var.add(fov);
        var.add(camShakePozVal);
        var.add(camShakePozSpd);
        var.add(camShakeRotVal);
        var.add(camShakeRotSpd);
        
        String posgroup = "Position";
        x.group = posgroup;y.group = posgroup;z.group = posgroup;dist.group = posgroup;
        String rotategroup   = "Rotation";
        rotx.group = rotategroup;roty.group = rotategroup;rotz.group = rotategroup;
        String shakegroup   = "Random shake";
        camShakePozVal.group = shakegroup;camShakePozSpd.group = shakegroup;
        camShakeRotVal.group = shakegroup;camShakeRotSpd.group = shakegroup;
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
    public int getId() {
        return id;
    }

    @Override
    public void glDraw(GL2 gl) {
        
    }
    
    
    @Override
    public void glDraw(GL2 gl, float poz) {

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
        // The shake part comes from the last Push, not from pos. For example, if x scales to 2 and
        // randX is 0.3, the first element is -2 + 0.3 = -1.7.
        float[] result = new float[3];
        result[0]=-x.getScaledValue(pos)+ randX;
        result[1]=-y.getScaledValue(pos)+ randY;
        result[2]=-z.getScaledValue(pos)+ randZ;
        return result;
    }

    
    /**
     * Returns negated rotation values without any rotational shake.
     */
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
