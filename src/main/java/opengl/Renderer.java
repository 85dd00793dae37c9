/*
 * Draws one current object per frame into an OpenGL context, with an optional camera and a scene
 * time, and owns a fixed set of built-in post-effect shader programs plus a pool of blank user
 * shader slots. Callers stage the next object and camera through setters, and display() swaps them
 * in at the start of a frame, before any GL work. A lock mode sends object and final-render writes
 * to side fields until it is released, and backup/restore keep one snapshot of the drawing state.
 * init() must run first, because it sets gl and creates the shaders. Each reshape() fits a
 * centered 16:9 viewport and reallocates every render texture to that size.
 */
package opengl;

import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.awt.TextRenderer;

import gui.App;
import gui.Player2;

import interfaces.OpenGLDrawable;

import java.awt.Font;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.glu.GLU;

import model.MyShaderProgram;
import model.MyTexture;
import model.Project;

import obj3d.ObjModel;

import scene.Camera;
import scene.CameraLookat;
import scene.EntityModel;
import scene.Scene;

import timeline.TimeLine;

public class Renderer implements GLEventListener {

    private static final long serialVersionUID = -5758961917933149901L;

    /**
     * Raw drawable bounds from the last reshape; drawLoading uses width/height to keep its ring
     * round.
     */
    int x, y, width, height;

    public enum RENDER_LAYER {
        DEPTH, NORMAL, COLOR, SSAO, REFLECT
    };

    /**
     * Number of blank user shader slots that CreateShaders builds; a new value has no effect until
     * CreateShaders runs again.
     */
    public int MAX_SHADERS = 24;

    /**
     * Holds either a Camera or a CameraLookat, or null for no camera transform. It changes only
     * through the staged nextSelectedCamera in display() or through restore().
     */
    private Object camera = null;

    /**
     * Time value passed to the camera's Push, to Scene lights and to the drawable's glDraw.
     */
    float scenetime;
    public GLAutoDrawable gLAutoDrawable;

    private GLU glu = new GLU();

    /**
     * Null until init() succeeds; display() and clear() check for null, but setViewportSize does
     * not.
     */
    private GL2 gl;
    FPSAnimator animator;

// <editor-fold defaultstate="collapsed" desc="Shader variables">
    private boolean useShaders = true;
    /**
     * Counts frames when tool is 1. The title is refreshed when the count is above 20 and then
     * reset, so the first refresh comes on frame 22 and the next ones every 21 frames.
     */
    private int setTitleTicker = 0;

    public int MAX_RENDER_TEXTURES = 5;
    /**
     * Pool of render textures sized to the fitted viewport in reshape(); init() nulls every entry
     * so the next reshape builds new ones.
     */
    public ERenderTexture renderTextures[] = new ERenderTexture[MAX_RENDER_TEXTURES];
    public ERenderTexture normalBuffer = null;
    public ERenderTexture depthBuffer = null;
    public ERenderTexture colorBuffer = null;
    public ERenderTexture ssaoBuffer = null;
    public ERenderTexture currentTexture = null;
    public ERenderTexture tempTexture = null;
    /**
     * The two small temporaries get one sixth of the viewport per axis, e.g. 320x180 for a
     * 1920x1080 viewport.
     */
    public ERenderTexture tempTextureSmall = null;
    public ERenderTexture tempTextureSmall2 = null;
    public ERenderTexture reflectAmountTexture = null;

    /**
     * User shader slots; display() compiles any slot whose isCompiled is false, and setShaders can
     * swap the whole list.
     */
    private ArrayList<MyShaderProgram> shaders = new ArrayList<MyShaderProgram>();
// <editor-fold defaultstate="collapsed" desc="Builtin shaders">
    private MyShaderProgram AO_Shader;
    private MyShaderProgram AO_blur;
    private MyShaderProgram AO_normal;
    private MyShaderProgram AO_depth;
    private MyShaderProgram AO_mix;
    private MyShaderProgram AO_normal2;
    private MyShaderProgram AO_depth2;
    private MyShaderProgram DOF_blur;
    private MyShaderProgram DOF_shader_2;
    private MyShaderProgram FOG_shader;
    private MyShaderProgram HSV_shader;
    private MyShaderProgram BrightnessContrast_shader;
    private MyShaderProgram Pixelize_shader;
    private MyShaderProgram SSReflectShader;
    private MyShaderProgram ReflectPassShader;
    private MyShaderProgram LENSdirt_shader;
    private MyShaderProgram LENSdirtMix_shader;
    private MyShaderProgram ChromAbb_shader;
// </editor-fold>
    private boolean useSSAO = true;
    /**
     * While the drawable lock is held, setFinalRender writes to tempFinalRender instead, and
     * unlocking copies that value back here.
     */
    private boolean finalRender = false;
    private boolean tempFinalRender = false;

    /**
     * Shared by every Renderer; each no-arg constructor removes one point from its roty track.
     */
    public static Camera previewCamera = new Camera(false);
    private OpenGLDrawable backup_drawable = null;
    private Object backup_camera = null;
    private float backup_scenetime = 0f;
    private boolean backup_useSSAO;
    private boolean backup_finalRender;
    private boolean backup_useShaders;

    /**
     * Incremented at the top of display() when tool is 1, even on frames where gl is still null.
     */
    public int framesDrawn = 0;

// </editor-fold>
    private float viewportWidth = 0;
    private float viewportHeight = 0;

    /**
     * Offset of the centered viewport; setViewportSize(w, h) reuses it.
     */
    int viewportX = 0, viewportY = 0;

    /**
     * When set, the next display() compiles every user shader once and then clears the flag.
     */
    public boolean shouldRecompileShaders = false;

    public static float previewTexCamZoom = 1f;

    /**
     * Keeps one snapshot, so a second backup overwrites the first. Staged values in
     * nextObjectToDraw and nextSelectedCamera are not saved.
     */
    public void backup() {
        backup_drawable = GLobjectToDraw;
        backup_camera = camera;
        backup_scenetime = scenetime;
        backup_useShaders = useShaders;
        backup_useSSAO = useSSAO;
        backup_finalRender = finalRender;
    }

    /**
     * Writes the fields directly, past the staging slots and the lock. A drawable staged before
     * the call still replaces the restored one at the next display(). Manual camera mode is always
     * switched off.
     */
    public void restore() {
        GLobjectToDraw = backup_drawable;
        camera = backup_camera;
        scenetime = backup_scenetime;
        useShaders = backup_useShaders;
        useSSAO = backup_useSSAO;
        finalRender = backup_finalRender;
        useManualCamera=false;
    }

    private boolean useManualCamera = false;
    
    public void setManualCamera(boolean use) {
        useManualCamera = use;
    }

    public boolean isFinalRender() {
        return finalRender;
    }

    /**
     * Respects the drawable lock: while locked, the value waits in tempFinalRender until
     * setLockDrawable(false).
     */
    public void setFinalRender(boolean isFinalRender) {
        if (isDrawableLocked == false) {
            this.finalRender = isFinalRender;
        } else {
            this.tempFinalRender = isFinalRender;
        }
    }

    /**
     * Registers itself as the shared instance, replacing any earlier one, so getInstance returns
     * this renderer from then on.
     */
    public Renderer(boolean use) {
        useSSAO = use;
        Renderer.instance = this;
    }

    public boolean isUsingSSAO() {
        return useSSAO;
    }

    /**
     * Removes the first point of the static preview camera's roty track; this constructor does not
     * register itself as the instance, and getInstance does that after calling it.
     */
    public Renderer() {
        previewCamera.roty.points.remove(0);
    }

    /**
     * GLU multiplies the current matrix by a perspective projection, so the caller must select and
     * reset the intended matrix first.
     */
    public void gluPerspective(float fov, float ratio, float near, float far) {
        if (glu != null) {
            glu.gluPerspective(fov, ratio, near, far);
        }
    }

    public MyShaderProgram getDOF_blur() {
        return DOF_blur;
    }

    public MyShaderProgram currentShader = null;
    private MyShaderProgram Effect_blur = null;
    private MyShaderProgram Effect_radialblur = null;

    public MyShaderProgram getEffect_blur() {
        return Effect_blur;
    }

    public MyShaderProgram getEffect_radialblur() {
        return Effect_radialblur;
    }

// <editor-fold defaultstate="collapsed" desc="SSAO shader getters">
    
    public MyShaderProgram getAO_Shader() {
        return AO_Shader;
    }

    public MyShaderProgram getAO_blur() {
        return AO_blur;
    }

    public MyShaderProgram getAO_normal() {
        return AO_normal;
    }

    public MyShaderProgram getAO_depth() {
        return AO_depth;
    }

    public MyShaderProgram getAO_normal2() {
        return AO_normal2;
    }

    public MyShaderProgram getAO_depth2() {
        return AO_depth2;
    }

    public MyShaderProgram getAO_mix() {
        return AO_mix;
    }

// </editor-fold>
    public MyShaderProgram getReflectPassShader() {
        return ReflectPassShader;
    }

    public RENDER_LAYER renderLayer;

    public boolean isUseShaders() {
        return useShaders;
    }

    public void setUseShaders(boolean useShaders) {
        this.useShaders = useShaders;
    }

    public MyShaderProgram getHSVShader() {
        return HSV_shader;
    }

    public MyShaderProgram getLensDirtShader() {
        return LENSdirt_shader;
    }

    public MyShaderProgram getPixelizeShader() {
        return Pixelize_shader;
    }

    public MyShaderProgram getSSReflectShader() {
        return SSReflectShader;
    }

    public MyShaderProgram getLensDirtMixShader() {
        return LENSdirtMix_shader;
    }

    public MyShaderProgram getChromAbberationShader() {
        return ChromAbb_shader;
    }

    public MyShaderProgram getDOF_shader_2() {
        return DOF_shader_2;
    }

    public MyShaderProgram getFOGshader() {
        return FOG_shader;
    }

    public MyShaderProgram getBrightnessContrastShader() {
        return BrightnessContrast_shader;
    }

// <editor-fold defaultstate="collapsed" desc="Create shaders">
    public void CompileBuiltinShaders() {
        if (useSSAO) {
            AO_Shader.compile();
            AO_blur.compile();
        }
        AO_normal.compile();
        AO_depth.compile();
        AO_normal2.compile();
        AO_depth2.compile();
        AO_mix.compile();
        Effect_blur.compile();
        DOF_blur.compile();
        DOF_shader_2.compile();
        FOG_shader.compile();
        HSV_shader.compile();
        Pixelize_shader.compile();
        SSReflectShader.compile();
        BrightnessContrast_shader.compile();
        ReflectPassShader.compile();
        LENSdirt_shader.compile();
        LENSdirtMix_shader.compile();
        ChromAbb_shader.compile();
        Effect_radialblur.compile();
    }

    /**
     * User slots are compiled directly, while built-ins go through ReloadStrings; the SSAO pair is
     * skipped unless useSSAO is set.
     */
    public void RecompileShaders() {
        if (useSSAO) {
            AO_Shader.ReloadStrings();
            AO_blur.ReloadStrings();
        }
        for (MyShaderProgram sh : shaders) {
            sh.compile();
        }
        AO_normal2.ReloadStrings();
        AO_normal.ReloadStrings();
        AO_depth.ReloadStrings();
        AO_depth2.ReloadStrings();
        AO_mix.ReloadStrings();
        DOF_blur.ReloadStrings();
        Effect_blur.ReloadStrings();
        Effect_radialblur.ReloadStrings();
        DOF_shader_2.ReloadStrings();
        FOG_shader.ReloadStrings();
        HSV_shader.ReloadStrings();
        BrightnessContrast_shader.ReloadStrings();
        Pixelize_shader.ReloadStrings();
        SSReflectShader.ReloadStrings();
        ReflectPassShader.ReloadStrings();
        LENSdirt_shader.ReloadStrings();
        LENSdirtMix_shader.ReloadStrings();
        ChromAbb_shader.ReloadStrings();
    }

    /**
     * Rebuilds the user slot list from scratch: MAX_SHADERS blank programs named by index and
     * stacked 40 units apart at x=200, e.g. slot 3 sits at (200, 120). It then constructs the
     * built-ins and compiles them. init() calls this once per context.
     */
    public void CreateShaders() {
        shaders.clear();

        for (int i = 0; i < MAX_SHADERS; i++) {
            MyShaderProgram msp = new MyShaderProgram();
            msp.setName("Blank shader #" + i);
            msp.setPosition(new Point2D.Double(200, i * 40));

            // Blank slots are compiled here only when tool is 1; in other cases display() compiles
            // them on the first frame because isCompiled is still false.
            if (Project.getInstance().tool == 1) {
                msp.compile();
            }
            shaders.add(msp);
        }
        if (useSSAO) {
            AO_Shader = new MyShaderProgram("shaders/ao.vert", "shaders/ao.frag");
            AO_blur = new MyShaderProgram("shaders/ao_blur.vert", "shaders/ao_blur_v2.frag");
        }
        // Several built-ins share a vertex program and differ only in the fragment program.
        AO_normal2 = new MyShaderProgram("shaders/ao_normal_v2.vert", "shaders/ao_normal_v3.frag");
        AO_depth2 = new MyShaderProgram("shaders/ao_depth_v2.vert", "shaders/ao_depth_v3.frag");
        AO_normal = new MyShaderProgram("shaders/ao_normal.vert", "shaders/ao_normal.frag");
        AO_depth = new MyShaderProgram("shaders/ao_depth.vert", "shaders/ao_depth.frag");
        AO_mix = new MyShaderProgram("shaders/ao_mix.vert", "shaders/ao_mix.frag");
        DOF_blur = new MyShaderProgram("shaders/blur.vert", "shaders/dofBlur.frag");

        Effect_blur = new MyShaderProgram("shaders/blur.vert", "shaders/blur.frag");
        Effect_radialblur = new MyShaderProgram("shaders/blur.vert", "shaders/radial_blur.frag");

        DOF_shader_2 = new MyShaderProgram("shaders/blur.vert", "shaders/dofBlur2.frag");

        FOG_shader = new MyShaderProgram("shaders/ao_blur.vert", "shaders/fog2.frag");

        HSV_shader = new MyShaderProgram("shaders/ao_blur.vert", "shaders/hsv.frag");
        BrightnessContrast_shader = new MyShaderProgram("shaders/ao_blur.vert", "shaders/brighnessContrast.frag");
        Pixelize_shader = new MyShaderProgram("shaders/ao_blur.vert", "shaders/pixelize.frag");
        SSReflectShader = new MyShaderProgram("shaders/ao_blur.vert", "shaders/ssReflect.frag");

        ReflectPassShader = new MyShaderProgram("shaders/blur.vert", "shaders/ReflectIndex.frag");

        LENSdirt_shader = new MyShaderProgram("shaders/blur.vert", "shaders/lensdirt.frag");
        LENSdirtMix_shader = new MyShaderProgram("shaders/blur.vert", "shaders/lensdirtMix.frag");

        ChromAbb_shader = new MyShaderProgram("shaders/blur.vert", "shaders/chromaticAbberation.frag");

        // Runs last so that every built-in object exists before any compile call.
        CompileBuiltinShaders();
    }
    // </editor-fold>

    public ArrayList<MyShaderProgram> getShaders() {
        return shaders;
    }

    /**
     * display() iterates getInstance().getShaders(), so only the list held by the shared instance
     * gets compiled.
     */
    public void setShaders(ArrayList<MyShaderProgram> shaders) {
        this.shaders = shaders;
    }

    public GLU getGlu() {
        return glu;
    }

    public GL2 getGL2() {
        return gl;
    }
    private static Renderer instance = null;

    /**
     * Creates a default renderer on first use if neither constructor has registered one yet.
     */
    public static final Renderer getInstance() {

        if (Renderer.instance == null) {
            Renderer.instance = new Renderer();
        }
        return Renderer.instance;
    }

    public void initAfterLoading() {
        Project.getInstance().initAfterLoading();
    }

    public OpenGLDrawable getGLobjectToDraw() {
        return GLobjectToDraw;
    }
    /**
     * The object display() draws; it changes through the staged nextObjectToDraw, the lock
     * release, restore(), or, when tool is 0 and the project is loaded, is forced to the TimeLine.
     */
    private OpenGLDrawable GLobjectToDraw;

    private boolean isDrawableLocked = false;
    private OpenGLDrawable duringLockDrawable;

    /**
     * Locking copies the current drawable and final-render flag into side fields, and setters then
     * write only to those fields. Unlocking assigns both back immediately, without waiting for the
     * next frame. E.g. lock, setGLobjectToDraw(X), unlock leaves GLobjectToDraw == X at once.
     * Unlocking with no prior lock assigns duringLockDrawable, which starts as null.
     */
    public void setLockDrawable(boolean dolock) {
        isDrawableLocked = dolock;
        if (dolock == false) {
            GLobjectToDraw = duringLockDrawable;
            finalRender = tempFinalRender;
        } else {
            duringLockDrawable = GLobjectToDraw;
            tempFinalRender = finalRender;
        }
    }

    public boolean getLockDrawable() {
        return isDrawableLocked;
    }
    /**
     * Staged drawable, moved into GLobjectToDraw at the start of the next display().
     */
    private transient OpenGLDrawable nextObjectToDraw = null;

    public void setGLobjectToDraw(OpenGLDrawable gLobjectToDraw) {
        if (isDrawableLocked == false) {
            this.nextObjectToDraw = gLobjectToDraw;
        } else {
            this.duringLockDrawable = gLobjectToDraw;
        }
    }

    /**
     * Picks the window title and viewport settings panel (0 model, 2 texture, 1 scene, 3 timeline)
     * by runtime type; for example a MyTexture with filename a.png gives "[Texture]: a.png". Any
     * other type, or null, gets "Viewport" and leaves the settings panel unchanged.
     */
    void setViewportTitle(OpenGLDrawable obj) {
        String title = "Viewport";
        if (obj instanceof ObjModel) {
            ObjModel mdl = (ObjModel) obj;
            title = "[Model]: " + mdl.getFilename();
            App.showHideViewportSettings(0);
        } else if (obj instanceof MyTexture) {
            MyTexture tex = (MyTexture) obj;
            title = "[Texture]: " + tex.getFilename();
            App.showHideViewportSettings(2);
        } else if (obj instanceof Scene) {
            Scene scene = (Scene) obj;
            title = "[Scene]: " + scene.getName();
            App.showHideViewportSettings(1);
        } else if (obj instanceof TimeLine) {
            title = "[Timeline]";
            App.showHideViewportSettings(3);
        }
        App.frame.setTitle(title);
    }

    /**
     * Clears color and depth and resets the current matrix; does nothing before init().
     */
    public void clear() {
        if (gl != null) {
            gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
            gl.glLoadIdentity();
        }
    }

    private String loadProjectName = "";
    private boolean doLoadProject = false;

    public void setLoadProject(String name) {
        this.loadProjectName = name;
        doLoadProject = true;
    }
    private float addToLoading = 0;

    /**
     * Draws a spinning ring of 25 quads, each 9 degrees wide, so the arc covers 225 degrees and
     * fades from white to black along its length. Segment 5, for example, shades from 0.8 to 0.76.
     */
    private void drawLoading(GL2 gl) {
        // Negative angle in radians that moves 5 radians per second and wraps every 100 seconds;
        // e.g. 1000 ms past the wrap gives -5.
        this.addToLoading = -((System.currentTimeMillis() % 100000) / 200f);
        gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
        float maxi = 25f;
        gl.glLoadIdentity();
        // Scaling y by width/height makes one unit span the same number of pixels on both axes, so
        // the ring stays circular instead of stretching with the window.
        gl.glScalef(1f, (float) width / (float) height, 1f);
        gl.glScalef(0.08f, 0.08f, 1);
        gl.glBegin(GL2.GL_QUADS);
        for (float i = 0; i < maxi; i++) {
            float i1 = (float) (i * 9f * Math.PI / 180.0) + addToLoading;
            float i2 = (float) ((i + 1) * 9f * Math.PI / 180.0 + addToLoading);
            float inner = 0.7f;
            float outer = 1f;
            float c1 = 1f - (i / maxi);
            float c2 = 1f - ((i + 1) / maxi);
            float x1 = (float) (Math.sin(i1) * outer);
            float y1 = (float) (Math.cos(i1) * outer);
            float x2 = (float) (Math.sin(i1) * inner);
            float y2 = (float) (Math.cos(i1) * inner);
            float x3 = (float) (Math.sin(i2) * inner);
            float y3 = (float) (Math.cos(i2) * inner);
            float x4 = (float) (Math.sin(i2) * outer);
            float y4 = (float) (Math.cos(i2) * outer);

            gl.glColor3f(c1, c1, c1);
            gl.glVertex2f(x1, y1);
            gl.glVertex2f(x2, y2);
            gl.glColor3f(c2, c2, c2);
            gl.glVertex2f(x3, y3);
            gl.glVertex2f(x4, y4);
        }
        gl.glEnd();
    }

    @Override
    public void display(GLAutoDrawable gLDrawable) {
        // When tool is 0 nothing happens until the project is loaded, including the staged
        // drawable and camera swaps.
        if (Project.getInstance().tool == 0) {
            if (Project.getInstance().isLoaded == false) {
                return;
            }
        }
        if (Project.getInstance().tool == 1) {
            framesDrawn++;
        }

        // Staged changes are applied only here, at frame start, so a drawable or camera never
        // changes partway through a frame.
        if (nextObjectToDraw != null) {
            GLobjectToDraw = nextObjectToDraw;
            nextObjectToDraw = null;
        }

        if (this.nextSelectedCamera != null) {
            this.camera = this.nextSelectedCamera;
            this.nextSelectedCamera = null;
        }

        // No GL work happens until init() has set gl; only the staging swaps above take effect.
        if (gl != null) {
            if (Project.getInstance().tool == 0) {
                // Whichever context is made current here is released by the matching branch at the
                // end of this block.
                Player2.makeContextCurrent();
            } else {
                App.makeContextCurrent();
            }

            // The forced recompile does not set isCompiled; the normal path compiles only slots
            // not yet compiled and then marks them.
            if (shouldRecompileShaders == true) {
                shouldRecompileShaders = false;
                for (MyShaderProgram sh : Renderer.getInstance().getShaders()) {
                    sh.compile();
                }
            } else {
                for (MyShaderProgram sh : Renderer.getInstance().getShaders()) {
                    if (sh.isCompiled == false) {
                        sh.compile();
                        sh.isCompiled = true;
                    }
                }
            }

            if (Project.getInstance().tool == 1) {
                if (setTitleTicker > 20) {
                    if (App.frame != null) {
                        setViewportTitle(GLobjectToDraw);
                    }
                    setTitleTicker = 0;
                }
                setTitleTicker++;
            }

// <editor-fold defaultstate="collapsed" desc="Default inits & clears of framebuffer">
            gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS | GL2.GL_COLOR_BUFFER_BIT);

            // Sets repeat wrapping on whatever 2D texture is bound at this point.
            gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_REPEAT);
            gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_REPEAT);

            gl.glClearColor(0.0f, 0.0f, 0.0f, 0f);
            gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
            gl.glLoadIdentity();

            gl.glColor4f(1, 1, 1, 1);

// </editor-fold>
            if (Project.getInstance().tool == 0) {
                if (Project.getInstance().isLoaded) {
                    GLobjectToDraw = TimeLine.getInstance();
                }
            }

            // Lighting stays enabled only for an object whose class is exactly EntityModel;
            // subclasses get it disabled.
            if (GLobjectToDraw != null)
                if (GLobjectToDraw.getClass() != EntityModel.class) {
                    gl.glDisable(GL2.GL_LIGHTING);
                }

            // Push applies the camera transform for scenetime and is undone by the Pop after
            // drawing, so lights and geometry below are placed in camera space.
            if (camera != null) {
                if (camera instanceof Camera) {
                    ((Camera) camera).Push(gl, scenetime);
                }
                if (camera instanceof CameraLookat) {
                    ((CameraLookat) camera).Push(gl, scenetime);
                }
            }

            // Scene lights are enabled only for the exact Scene class, after the camera push, and
            // disabled again after the camera pop.
            if (GLobjectToDraw != null)
                if (GLobjectToDraw.getClass().equals(Scene.class)) {
                    ((Scene) GLobjectToDraw).enableLights(gl, scenetime);
                }


            if (GLobjectToDraw != null) {
// <editor-fold defaultstate="collapsed" desc="Draw models">
                if (GLobjectToDraw instanceof ObjModel) {
                    gl.glPushAttrib(GL2.GL_ALL_ATTRIB_BITS | GL2.GL_COLOR_BUFFER_BIT);
                    float lightX = 5f;
                    float lightY = -8f;
                    float lightZ = 1f;
                    gl.glDisable(GL2.GL_TEXTURE_2D);
                    gl.glEnable(GL2.GL_LIGHTING);

                    gl.glEnable(GL2.GL_LIGHT0);

                    float lightpos[] = {lightX, lightY, lightZ, 1};

                    gl.glLightfv(GL2.GL_LIGHT0, GL2.GL_POSITION, lightpos, 1);

                    int light = GL2.GL_LIGHT0;

                    gl.glEnable(light);
                    // A warm key light at (5,-8,1) and a cool fill light at (-15,-2,-6), computed
                    // as (-5-10, 8-10, -1-5), share a dim ambient term.
                    float[] lightColor = {1f, 0.9f, 0.72f, 1};
                    float[] lightColor2 = {0.45f, 0.64f, 0.76f, 1};
                    float[] lightColorAmb = {0.05f, 0.05f, 0.05f, 1};
                    float[] lightPos = {lightX, lightY, lightZ, 1};
                    float[] spec = {1, 1, 1, 1};
                    gl.glLightModeli(GL2.GL_LIGHT_MODEL_LOCAL_VIEWER, 0);
                    gl.glLightfv(light, GL2.GL_DIFFUSE, lightColor, 0);
                    gl.glLightfv(light, GL2.GL_AMBIENT, lightColorAmb, 0);
                    gl.glLightfv(light, GL2.GL_POSITION, lightPos, 0);
                    gl.glLightfv(light, GL2.GL_SPECULAR, spec, 0);

                    light = GL2.GL_LIGHT1;
                    gl.glEnable(light);
                    float lightPos2[] = {-lightX - 10, -lightY - 10, -lightZ - 5, 1};

                    gl.glLightModeli(GL2.GL_LIGHT_MODEL_LOCAL_VIEWER, 0);
                    gl.glLightfv(light, GL2.GL_DIFFUSE, lightColor2, 0);
                    gl.glLightfv(light, GL2.GL_AMBIENT, lightColorAmb, 0);
                    gl.glLightfv(light, GL2.GL_POSITION, lightPos2, 0);
                    gl.glLightfv(light, GL2.GL_SPECULAR, spec, 0);

                    // Attenuation on the fill light is 1/(0.005+0.005d+0.005d²); at distance 10
                    // that is 1/0.555, about 1.8.
                    gl.glLightf(light, GL2.GL_CONSTANT_ATTENUATION, 0.005f);
                    gl.glLightf(light, GL2.GL_LINEAR_ATTENUATION, 0.005f);
                    gl.glLightf(light, GL2.GL_QUADRATIC_ATTENUATION, 0.005f);
                    gl.glMaterialfv(GL2.GL_FRONT, GL2.GL_SPECULAR, spec, 0);
                    gl.glMaterialf(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, 64f);
                    gl.glColorMaterial(GL2.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE);
                    gl.glColor4f(1, 1, 1, 1);
                    gl.glEnable(GL2.GL_DEPTH_TEST);
                } else if (GLobjectToDraw instanceof MyTexture) {
                    gl.glClearColor(0.3f, 0.3f, 0.3f, 0f);
                    gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
                    gl.glEnable(GL2.GL_LIGHTING);
                    gl.glEnable(GL2.GL_DEPTH_TEST);
                    gl.glEnable(GL2.GL_TEXTURE_2D);
                }
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="GLobjectToDraw.glDraw()">
                if (GLobjectToDraw != null) {
                    GLobjectToDraw.glDraw(gl, scenetime);
                }
// </editor-fold>

                if (GLobjectToDraw instanceof ObjModel) {
                    gl.glPopAttrib();
                }
            }

            if (camera != null) {
                if (camera.getClass().equals(Camera.class)) {
                    ((Camera) camera).Pop(gl);
                }
                if (camera.getClass().equals(CameraLookat.class)) {
                    ((CameraLookat) camera).Pop(gl);
                }
            }

            if (GLobjectToDraw != null)
                if (GLobjectToDraw.getClass().equals(Scene.class)) {
                    ((Scene) GLobjectToDraw).disableLights(gl);
                }

            // Matches the push at frame start and undoes all attribute changes made during this
            // frame.
            gl.glPopAttrib();
            gl.glFlush();

            if (Project.getInstance().tool == 0) {
                Player2.releaseContext();
            } else {
                App.releaseContext();
            }
        }

    }

    public void displayChanged(GLAutoDrawable gLDrawable, boolean modeChanged, boolean deviceChanged) {
    }

    public boolean initDone = false;

    /**
     * JOGL calls this with the context current. If no GL2 is available it returns with initDone
     * still false and no shaders created.
     */
    @Override
    public void init(GLAutoDrawable gLDrawable) {

        this.gl = gLDrawable.getGL().getGL2();
        if (gl == null) {
            return;
        }
        CreateShaders();
        // Nulling the pool means the next reshape builds new textures instead of calling free on
        // the old entries.
        for (int i = 0; i < renderTextures.length; i++) {
            renderTextures[i] = null;
        }
        // <editor-fold defaultstate="collapsed" desc="Init OpenGL">
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0f);
        gl.glEnable(GL2.GL_LINE_SMOOTH);
        gl.glEnable(GL2.GL_POINT_SMOOTH);

        gl.glHint(GL2.GL_POINT_SMOOTH_HINT, GL2.GL_NICEST);
        gl.glHint(GL2.GL_LINE_SMOOTH_HINT, GL2.GL_NICEST);
        gl.glHint(GL2.GL_POLYGON_SMOOTH_HINT, GL2.GL_NICEST);
        // </editor-fold>

        gLAutoDrawable = gLDrawable;
        initDone = true;

    }

    @Override
    public void reshape(GLAutoDrawable gLDrawable, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        gLAutoDrawable = gLDrawable;
// <editor-fold defaultstate="collapsed" desc="Reshape stuff">
        if (height <= 0) {
            height = 1;
        }
        // Fit a 16:9 viewport centered inside the drawable
        int w = width;
        int h = height;

        // Uses integer math. 2560x1080: 1080*16/9=1920 < 2560, so the result is 1920x1080 at x
        // offset 320. 1920x1200: 2133 is not below 1920, so h=1920*9/16=1080 at y offset 60.
        if (width > height * 16 / 9) {
            w = h * 16 / 9;
        } else {
            h = w * 9 / 16;
        }
        viewportWidth = w;
        viewportHeight = h;
        int xx = (width - w) / 2;
        int yy = (height - h) / 2;
        System.out.println("REALLOCATE");
        // Pool entries are freed and then reused; only null entries get a new object.
        for (int i = 0; i < MAX_RENDER_TEXTURES; i++) {
            if (renderTextures[i] != null) {
                renderTextures[i].free();
            }
            if (renderTextures[i] == null) {
                renderTextures[i] = new ERenderTexture("Render Texture " + i, true);
            }
            renderTextures[i].allocate(xx, yy, w, h);
        }

        // The named buffers are freed and replaced with new objects on every reshape.
        if (normalBuffer != null) {
            normalBuffer.free();
        }
        normalBuffer = new ERenderTexture("Normal Bffer", true);
        normalBuffer.allocate(xx, yy, w, h);
        if (depthBuffer != null) {
            depthBuffer.free();
        }
        depthBuffer = new ERenderTexture("Depth Buffer", true);
        depthBuffer.allocate(xx, yy, w, h);
        if (colorBuffer != null) {
            colorBuffer.free();
        }
        colorBuffer = new ERenderTexture("Color Buffer", true);
        colorBuffer.allocate(xx, yy, w, h);
        if (ssaoBuffer != null) {
            ssaoBuffer.free();
        }
        ssaoBuffer = new ERenderTexture("SSAO Buffer", true);
        ssaoBuffer.allocate(xx, yy, w, h);
        if (currentTexture != null) {
            currentTexture.free();
        }
        currentTexture = new ERenderTexture("Current Texture", true);
        currentTexture.allocate(xx, yy, w, h);
        if (tempTexture != null) {
            tempTexture.free();
        }
        tempTexture = new ERenderTexture("Temporary Texture", true);
        tempTexture.allocate(xx, yy, w, h);

        if (reflectAmountTexture != null) {
            reflectAmountTexture.free();
        }
        reflectAmountTexture = new ERenderTexture("Reflect Amount Buffer", true);
        reflectAmountTexture.allocate(xx, yy, w, h);

        if (tempTextureSmall != null) {
            tempTextureSmall.free();
        }
        tempTextureSmall = new ERenderTexture("Temporary Texture (Quarter)", true);
        tempTextureSmall.allocate(xx, yy, w / 6, h / 6);

        if (tempTextureSmall2 != null) {
            tempTextureSmall2.free();
        }
        tempTextureSmall2 = new ERenderTexture("Temporary Texture 2 (Quarter)", true);
        tempTextureSmall2.allocate(xx, yy, w / 6, h / 6);

        viewportX = xx;
        viewportY = yy;

        // GL drawing is confined to the centered rectangle, leaving bars at the sides or at top
        // and bottom.
        gl.glViewport(xx, yy, w, h);
        // </editor-fold>
    }

    /**
     * Keeps the centered offset and changes only the size; needs gl from init().
     */
    public void setViewportSize(int w, int h) {
        gl.glViewport(viewportX, viewportY, w, h);
    }

    public void setViewportSize(int x, int y, int w, int h) {
        gl.glViewport(x, y, w, h);
    }

    @Override
    public void dispose(GLAutoDrawable gLdrawable) {
    }

    public void setSceneTime(float scenetime) {
        this.scenetime = scenetime;
    }

    public float getSceneTime() {
        return scenetime;
    }

    private transient Object nextSelectedCamera = null;

    /**
     * Takes effect at the next display(); getCamera still returns the old camera until then.
     */
    public void setCamera(Object selectedCamera) {
        this.nextSelectedCamera = selectedCamera;
    }

    /**
     * Returns the active camera, not a staged one.
     */
    public Object getCamera() {
        if (camera == null) {
            return null;
        }
        return camera;
    }

    /**
     * Size of the fitted viewport, which can be smaller than the drawable.
     */
    public int getWidth() {
        return (int) viewportWidth;
    }

    public int getHeight() {
        return (int) viewportHeight;
    }

    public final TextRenderer systemTextRenderer = new TextRenderer(new Font("Courier New", Font.PLAIN, 24));

    public final TextRenderer text3Drenderer = new TextRenderer(new Font("Arial", Font.PLAIN, 8));

    /**
     * Cache of renderers made on demand, one per font name and size.
     */
    public transient ArrayList<TextRenderer> textRenderers = new ArrayList<TextRenderer>();

    /**
     * Searches the cache by size and by font name ignoring case, so ("arial", 12) after ("Arial",
     * 12) returns the same renderer. A miss creates a plain-style font and caches it.
     */
    public TextRenderer getTextRenderer(String name, int size) {
        for (TextRenderer tr : textRenderers) {
            if (tr.getFont().getSize() == size && tr.getFont().getName().toLowerCase().equals(name.toLowerCase())) {
                return tr;
            }
        }
        TextRenderer ret = new TextRenderer(new Font(name, Font.PLAIN, size));
        textRenderers.add(ret);
        return ret;
    }

    int makeScreenshot = -1;

    /**
     * Moves the flag from its idle value of -1 to 1.
     */
    public void scheduleScreenshot() {
        makeScreenshot = 1;
    }

    /**
     * Only edits the shared capabilities object, asking for 8 samples when on and 0 when off;
     * nothing is done to the current GL context, and null capabilities make it a no-op.
     */
    public void setAntiAliasing(boolean onoff) {
        GLCapabilities cp = null;
        if (Project.getInstance().tool == 1) {
            cp = App._CAPABILITIES;
        } else {
            cp = App._CAPABILITIES;
        }
        if (cp != null) {
            cp.setSampleBuffers(onoff);
            if (onoff) {
                cp.setNumSamples(8);
            } else {
                cp.setNumSamples(0);
            }
        }
    }
}
