/*
 * Builds a viewport window around one OpenGL drawable rendered by the shared Renderer, then opens
 * the main editor frame. main creates either a GLJPanel or a GLCanvas, registers the Renderer as
 * its GL listener, starts a 60 fps animator and two Swing timers (one for progress, one for FPS),
 * and attaches mouse handlers. Those handlers orbit and zoom the preview camera and scrub scene or
 * timeline time by the horizontal drag position. Toolbar buttons flip public static flags and then
 * call refreshViewportSettingsButtons to resync icons and tooltips. The static helpers below test
 * both GLCANVAS and GLJPANEL because only one of them is ever non-null.
 */
package gui;

import com.jogamp.opengl.util.FPSAnimator;

import gui.time.ViewTimeline;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Properties;

import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLProfile;
import javax.media.opengl.awt.GLCanvas;
import javax.media.opengl.awt.GLJPanel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import model.Project;

import opengl.Renderer;

import scene.Scene;

import timeline.TimeLine;

public class App
{
    /**
     * Last pointer position in screen coordinates; -1 after a release means no drag is in
     * progress, so the next drag event only records a position instead of rotating the camera.
     */
    private static int mouseMoveX = 0;
    private static int mouseMoveY = 0;

    /**
     * Assigned in main, so getAnimator returns null until main has run.
     */
    private static FPSAnimator animator;

    public static FPSAnimator getAnimator() {
        return animator;
    }

    public static JFrame frame;

    /**
     * Chooses which drawable main builds: true creates GLJPANEL and leaves GLCANVAS null, false
     * does the reverse.
     */
    private static final boolean  useGLJpanel = true;
    public static GLCanvas GLCANVAS = null;
    public static GLJPanel GLJPANEL = null;

    public static MainFrame mainFrame = null;

    public static boolean lineEditorAllowMoveLineX = false;
    public static boolean lineEditorAllowMoveLineY = false;

    private static ImageIcon iconAxisOn = new ImageIcon("images/scene/axis_on.png");
    private static ImageIcon iconAxisOff = new ImageIcon("images/scene/axis_off.png");
    private static ImageIcon iconTrajectoryOff = new ImageIcon("images/scene/tr_off.png");
    private static ImageIcon iconTrajectoryAll = new ImageIcon("images/scene/tr_all.png");
    private static ImageIcon iconTrajectorySel = new ImageIcon("images/scene/tr_sel.png");
    private static ImageIcon iconBoxOn = new ImageIcon("images/scene/box_on.png");
    private static ImageIcon iconBoxOff = new ImageIcon("images/scene/box_off.png");
    private static ImageIcon iconTileOn = new ImageIcon("images/scene/tile_on.png");
    private static ImageIcon iconTileOff = new ImageIcon("images/scene/tile_off.png");
    private static ImageIcon iconNamesOn = new ImageIcon("images/scene/names_on.png");
    private static ImageIcon iconNamesOff = new ImageIcon("images/scene/names_off.png");
    private static ImageIcon iconLockOn = new ImageIcon("images/scene/lock_on.png");
    private static ImageIcon iconLockOff = new ImageIcon("images/scene/lock_off.png");

    public static ImageIcon iconModel = new ImageIcon("images/mod_32.png");


    private static JButton btnAxis = new JButton();
    private static JButton btnTrajectory = new JButton();
    private static JButton btnBoundingBox = new JButton();
    private static JButton btnTextureTile = new JButton();
    private static JButton btnNames = new JButton();
    private static JToolBar tbSettings = new JToolBar();
    private static JLabel lblFPS = new JLabel();
    private static JButton btnLock = new JButton();

    /**
     * Set in main when os.name contains "Linux"; it only chooses the look and feel.
     */
    public static boolean isLinux = false;

    /**
     * Viewport display flags flipped by the toolbar buttons; refreshViewportSettingsButtons picks
     * each button's icon from these values.
     */
    public static boolean viewportAxisOn = true;
    public static boolean viewportNamesOn = true;

    /*
     * 0: disable
     * 1: show for selected object
     * 2: show for all objects
     */
    public static int viewportTrajectoryType = 1;
    public static boolean viewportBoundingBoxOn = true;

    //preview texture tiling
    public static boolean viewportPreviewTileTexture = false;

	/**
	 * Wires each button to flip its flag (for the lock, the Renderer's lock state) and then
	 * refresh, so icons always follow state. It adds the lock and FPS label first, then the
	 * display toggles, and docks the bar on the frame's west edge. The static frame must already
	 * exist, because the method ends with frame.add.
	 */
	private static void createViewportSettingsPanel() {
        Font f = new Font("Ties New Roman", Font.BOLD, 10);
        lblFPS.setFont(f);
        tbSettings.setPreferredSize(new Dimension(64,48));

        btnLock.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                boolean x = Renderer.getInstance().getLockDrawable();
                Renderer.getInstance().setLockDrawable(!x);
                refreshViewportSettingsButtons();
            }
        });

        btnAxis.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                viewportAxisOn = !viewportAxisOn;
                refreshViewportSettingsButtons();
            }
        });
        btnNames.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                viewportNamesOn = !viewportNamesOn;
                refreshViewportSettingsButtons();
            }
        });
        btnBoundingBox.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                viewportBoundingBoxOn = !viewportBoundingBoxOn;
                refreshViewportSettingsButtons();
            }
        });
        btnTrajectory.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                // Cycles 0 to 1 to 2 and back to 0: from 2 the increment gives 3, which the check
                // resets to 0.
                viewportTrajectoryType ++;
                if(viewportTrajectoryType > 2) viewportTrajectoryType = 0;
                refreshViewportSettingsButtons();
            }
        });
        btnTextureTile.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                viewportPreviewTileTexture = !viewportPreviewTileTexture;
                refreshViewportSettingsButtons();
            }
        });

        // Sets the initial icons and tooltips so the buttons are not blank when first shown.
        refreshViewportSettingsButtons();

        tbSettings.add(btnLock);
        tbSettings.add(lblFPS);

        tbSettings.add(btnAxis);
        tbSettings.add(btnTrajectory);
        tbSettings.add(btnBoundingBox);
        tbSettings.add(btnNames);
        tbSettings.add(btnTextureTile);


        tbSettings.setFloatable(false);
        tbSettings.setOrientation(SwingConstants.VERTICAL);
        // Replaces the 64x48 preferred size set above; a height of 1 lets BorderLayout stretch the
        // vertical bar to the frame height while the width stays at 50.
        tbSettings.setPreferredSize(new Dimension(50, 1));

        frame.add(tbSettings, BorderLayout.WEST);
    }


    /**
     * Reads the Renderer lock state and the static flags, then sets each button's icon and
     * tooltip. A trajectory value outside 0 to 2 keeps the previous icon and leaves the tooltip as
     * just "Trajectory: ".
     */
    public static void refreshViewportSettingsButtons()
    {
        if(Renderer.getInstance().getLockDrawable()) {
            btnLock.setIcon(iconLockOn);
            btnLock.setToolTipText("Viewport is currently locked ");
        }
        else{
            btnLock.setIcon(iconLockOff);
            btnLock.setToolTipText("Viewport is currently unlocked");
        }

        if(viewportAxisOn){
            btnAxis.setIcon(iconAxisOn);
            btnAxis.setToolTipText("Axis: On");
        }
        else {
            btnAxis.setIcon(iconAxisOff);
            btnAxis.setToolTipText("Axis: Off");
        }

        if(viewportBoundingBoxOn){
            btnBoundingBox.setIcon(iconBoxOn);
            btnBoundingBox.setToolTipText("Bounding Box: On");
        }
        else {
            btnBoundingBox.setIcon(iconBoxOff);
            btnBoundingBox.setToolTipText("Bounding Box: Off");
        }
        if(viewportNamesOn){
            btnNames.setIcon(iconNamesOn);
            btnNames.setToolTipText("Object names: On");
        }
        else {
            btnNames.setIcon(iconNamesOff);
            btnNames.setToolTipText("Object names: Off");
        }

        if(viewportPreviewTileTexture){
            btnTextureTile.setIcon(iconTileOn);
            btnTextureTile.setToolTipText("Preview texture tiling: On");
        }
        else {
            btnTextureTile.setIcon(iconTileOff);
            btnTextureTile.setToolTipText("Preview texture tiling: Off");
        }

        String trToolType = "Trajectory: ";
        switch(viewportTrajectoryType){
            case 0:
                btnTrajectory.setIcon(iconTrajectoryOff);
                trToolType += "Off";
                break;
            case 1:
                btnTrajectory.setIcon(iconTrajectorySel);
                trToolType += "Only for selected";
                break;
            case 2:
                btnTrajectory.setIcon(iconTrajectoryAll);
                trToolType += "Show for all";
                break;
            default: break;
        }

        btnTrajectory.setToolTipText(trToolType);
    }

	/**
	 * States 0 and 3 hide every toolbar component except the FPS label and the lock button, and
	 * differ only in whether the progress bar is enabled. The 20 ms timer in main only writes the
	 * bar while it is enabled. State 1 shows the scene toggles and hides the tiling toggle, and
	 * state 2 does the reverse. Any other value changes nothing. Visibility set by one state stays
	 * until a later call changes it.
	 */
	public static void showHideViewportSettings(int state) {
        //0-> do not show toolbar
        //1-> maximize
        //2->texture buttons only
        //3-> progress only

        if(state == 0) {
            for (Component c : tbSettings.getComponents()) {
                if (c != lblFPS && c != btnLock) c.setVisible(false);
            }
            progressIndicator.setEnabled(false);
        }
        else if(state == 1) {
            progressIndicator.setVisible(true);
            tbSettings.setVisible(true);
            btnAxis.setVisible(true);
            btnTrajectory.setVisible(true);
            btnBoundingBox.setVisible(true);
            btnNames.setVisible(true);

            btnTextureTile.setVisible(false);
        }
        else if(state == 2){
            progressIndicator.setEnabled(false);
            tbSettings.setVisible(true);
            btnNames.setVisible(false);
            btnAxis.setVisible(false);
            btnTrajectory.setVisible(false);
            btnBoundingBox.setVisible(false);

            btnTextureTile.setVisible(true);

        }
        else if(state == 3){
            //render progress
            for (Component c : tbSettings.getComponents()) {
                if (c != lblFPS && c != btnLock) c.setVisible(false);
            }
            progressIndicator.setEnabled(true);
        }



    }


	/**
	 * Requests a repaint of whichever drawable exists; does nothing when neither has been created.
	 */
	public static void repaintGL() {
		if (GLCANVAS != null) {
            GLCANVAS.repaint();
        }
        if (GLJPANEL != null) {
            GLJPANEL.repaint();
        }
	}


	/**
	 * Returns early in safe mode. Otherwise, when the Renderer is drawing a Scene, it captures a
	 * scaled image of the drawable and stores it in the project's thumbnail map. The key is the
	 * scene id as a string, so a later capture of the same scene replaces the earlier one.
	 */
	public static void screenShot() {

        if(App.isSafeMode()) {
            System.out.println("Safe mode: not using thumbnails");
            return;
        }
        if(Renderer.getInstance().getGLobjectToDraw() instanceof Scene) {
            Scene s = (Scene) Renderer.getInstance().getGLobjectToDraw();
            Image screenShot = getScreenShot();
            String key = String.valueOf(s.getId());
            Project.getInstance().getSceneThumbnails().put(key, screenShot);
        }
	}


    /**
     * main sets the range to 0 to 5000 and the timer writes scene time times 10, so scene time 0
     * to 500 fills the bar; for example, time 250 gives 2500, half full.
     */
    public static JProgressBar progressIndicator = new JProgressBar();

    /**
     * Set to true just before the main frame is shown.
     */
    public static boolean APP_LOADED = false;

    /**
     * Created in main with the GL2 profile and 4-sample multisampling, and used for whichever
     * drawable is built.
     */
    public static GLCapabilities _CAPABILITIES;

	/**
	 * Order matters: the drawable is created first, the Renderer is constructed before any
	 * getInstance call, and the viewport frame exists before its toolbar is built. Timers and
	 * listeners are attached, the viewport is sized and shown, and only then is the main frame
	 * configured and shown.
	 */
	public static void main(String[] args) {


        String os = System.getProperty("os.name");
        if (os.contains("Linux")) isLinux = true;

        URL splashURL = ClassLoader.getSystemResource("resources/ToolIcon2_64.png");

        Toolkit kit = Toolkit.getDefaultToolkit();
        Image icon = kit.createImage(splashURL);

        splashURL = ClassLoader.getSystemResource("resources/Icon_viewport_64.png");
        Image iconVP = kit.createImage(splashURL);


        new SplashScreen();

        Properties props = System.getProperties();
        // Set as a system property before the GLJPanel is constructed below.
        props.setProperty("jogl.gljpanel.noglsl", "1");

        GLProfile profile;
        //die Standard-GLCapabilities sind alles was wir brauchen
        //Standard Zeichenpuffer,
        //Doublebuffer,
        //OpenGL Version 2
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        profile = GLProfile.get(GLProfile.GL2);
        _CAPABILITIES = new GLCapabilities(profile);
        _CAPABILITIES.setSampleBuffers(true); /* use sampling anti-aliasing */
        _CAPABILITIES.setNumSamples(4); /* 4x super-sampling is probably enough */

        if (useGLJpanel) {
            GLJPANEL = new GLJPanel(_CAPABILITIES);
        }
        else {
            GLCANVAS = new GLCanvas(_CAPABILITIES);
        }

        // Constructed here, before the getInstance calls that register it and that the timers and
        // listeners use.
        new Renderer(true);
        
        if(GLCANVAS != null) {
        	GLCANVAS.addGLEventListener(Renderer.getInstance());
        	GLCANVAS.setSize(300, 300);
        }
        if(GLJPANEL != null) {
        	GLJPANEL.addGLEventListener(Renderer.getInstance());
        	GLJPANEL.setSize(300, 300);
        }

        frame = new JFrame("Viewport");

        frame.setLayout(new BorderLayout());
        createViewportSettingsPanel();
        frame.setAlwaysOnTop(true);

        JPanel panCanvas = new JPanel(new BorderLayout());
        if(GLCANVAS != null) panCanvas.add(GLCANVAS, BorderLayout.CENTER);
        if(GLJPANEL != null) panCanvas.add(GLJPANEL, BorderLayout.CENTER);

        panCanvas.add(progressIndicator, BorderLayout.SOUTH);

        frame.add(panCanvas, BorderLayout.CENTER);
        progressIndicator.setMinimum(0);
        progressIndicator.setMaximum(5000);
        Renderer.getInstance().setFinalRender(false);

        //Animator für den 3D Raum erstellen und Canvas hinzufügen
        //dadurch wird jedes Frame via OpenGL gerendert
        if(GLCANVAS != null) animator = new FPSAnimator(GLCANVAS, 60);
        // The animator is bound to whichever drawable exists and calls its display at up to 60
        // frames per second.
        if(GLJPANEL != null) animator = new FPSAnimator(GLJPANEL, 60);

        animator.start();

        ActionListener taskPerformer = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Every 20 ms, copies scene time times 10 into the progress bar, but only while
                // showHideViewportSettings has left the bar enabled.
                int val = (int) (Renderer.getInstance().getSceneTime() * 10);
                if(progressIndicator.isEnabled())
                    progressIndicator.setValue(val);

            }
        };
        javax.swing.Timer timer = new javax.swing.Timer(20, taskPerformer);
        timer.start();

        final int FPSinterval = 150;

        ActionListener taskFPS = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {

                // framesDrawn is counted over a 150 ms window and then reset, so multiplying by
                // 1000/150 gives a per-second rate; for example, 9 frames gives 60 FPS. The int
                // cast truncates.
                double fps = Renderer.getInstance().framesDrawn * (1000.0/FPSinterval);
                Renderer.getInstance().framesDrawn = 0;
                lblFPS.setText("FPS: " + (int)fps);
            }
        };

        javax.swing.Timer timerFPS = new javax.swing.Timer(FPSinterval, taskFPS);
        timerFPS.start();

        frame.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent ev)
                {
                    // Closing the viewport ends the whole JVM, including the main frame.
                    System.exit(0);
                }
         });


        MouseMotionListener glMouseMotionListener = new MouseMotionListener()
        {
			@Override
			public void mouseMoved(MouseEvent event) {
                 mouseMoveX = event.getXOnScreen();
                 mouseMoveY = event.getYOnScreen();
			}

			@Override
			public void mouseDragged(MouseEvent event) {

                // Each drag step moves by the screen delta divided by 4. For example, dragging 40
                // pixels left gives movedx = 10, added to the y value of the first roty point, and
                // vertical motion adjusts rotx the same way.
                if(mouseMoveX != -1) {
                    double movedx = (mouseMoveX - event.getXOnScreen()) / 4.0;
                    double movedy = (mouseMoveY - event.getYOnScreen()) / 4.0;

                    double xpoint = Renderer.previewCamera.roty.points.get(0).getX();
                    double ypoint = Renderer.previewCamera.roty.points.get(0).getY();
                    ypoint += movedx;
                    Renderer.previewCamera.roty.points.get(0).setLocation(xpoint, ypoint);
                    Renderer.previewCamera.roty.playtimes = 0;

                    xpoint = Renderer.previewCamera.rotx.points.get(0).getX();
                    ypoint = Renderer.previewCamera.rotx.points.get(0).getY();
                    ypoint += movedy;
                    Renderer.previewCamera.rotx.points.get(0).setLocation(xpoint, ypoint);
                }
                mouseMoveX = event.getXOnScreen();
                mouseMoveY = event.getYOnScreen();

                // Maps the pointer x across the drawable width onto scene time 0 to 500. With w =
                // 640 and x = 320, the time is 500*320/640.5, about 249.8. The +0.5 keeps the
                // divisor non-zero for a zero-width drawable.
                double x = event.getX();

                double w = 0.0;
                int y = -event.getY();

                if(GLCANVAS != null) {
                    w = GLCANVAS.getWidth();
                    y += GLCANVAS.getHeight();
                }
                if(GLJPANEL != null) {
                    w = GLJPANEL.getWidth();
                    y += GLJPANEL.getHeight();
                }

                float scTime = (float) (1.0 * 500.0*x/ (w + 0.5));
                // Dragging past either edge clamps the time to just under 500 or to 0.
                if(scTime > 500f) scTime = 499.9999f;
                else if(scTime < 0f) scTime = 0f;

                // Time goes to the timeline view when the main frame's selected tab is index 2, or
                // when the viewport is locked on a TimeLine. Otherwise it is set directly on the
                // Renderer.
                boolean isTimelineActive = (MainFrame.getInstance().getSelectedTab() == 2);
                if(Renderer.getInstance().getLockDrawable() &&
                    Renderer.getInstance().getGLobjectToDraw() instanceof TimeLine) isTimelineActive = true;

                if(isTimelineActive){
                    ViewTimeline.setTimelineTimeFromScene(scTime);
                }
                else {
                    Renderer.getInstance().setSceneTime(scTime);
                }
			}
        };

        MouseListener glMouseListener = new MouseListener() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Marks that no drag is in progress, so the next drag event only records its
                // position.
                mouseMoveX = -1;
                mouseMoveY = -1;
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Records the press point so the first drag delta is measured from where the
                // button went down.
                mouseMoveX = e.getXOnScreen();
                mouseMoveY = e.getYOnScreen();
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                mouseMoveX = e.getX();
                mouseMoveY = e.getY();
            }
        };

        MouseWheelListener glMouseWheelListener = new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // One wheel step of +1 adds 1 to the camera distance point's y value and lowers
                // the texture preview zoom by 1/15, about 0.067. The opposite direction does the
                // reverse.
                double value = e.getPreciseWheelRotation();

                double xpoint = Renderer.previewCamera.dist.points.get(0).getX();
                double ypoint = Renderer.previewCamera.dist.points.get(0).getY();
                ypoint += value;

                Renderer.previewTexCamZoom += (-value / 15);

                Renderer.previewCamera.dist.points.get(0).setLocation(xpoint, ypoint);
            }
        };

        if(GLCANVAS != null) {
            GLCANVAS.addMouseMotionListener(glMouseMotionListener);
            GLCANVAS.addMouseListener(glMouseListener);
            GLCANVAS.addMouseWheelListener(glMouseWheelListener);
        }
        if(GLJPANEL != null) {
            GLJPANEL.addMouseMotionListener(glMouseMotionListener);
            GLJPANEL.addMouseListener(glMouseListener);
            GLJPANEL.addMouseWheelListener(glMouseWheelListener);
        }

        frame.setSize(frame.getContentPane().getPreferredSize());
        // On narrow screens the width is 90% of half the screen, with a 16:9 height; for example,
        // a 1200-pixel screen gives half 600, w = 540 and height 303. Otherwise the size is
        // 640x360.
        if(toolkit.getScreenSize().getWidth() / 2.0 < 640) {
            int w = (int) (toolkit.getScreenSize().getWidth() / 2.0 * 0.9);
            frame.setSize(w, w*9/16);
        }
        else {
            frame.setSize(640, 360);
        }

        // Places the viewport at the bottom-left corner of the screen.
        frame.setLocation(0, (int) (toolkit.getScreenSize().getHeight() - frame.getSize().getHeight()));

        System.out.println("Running on: " + System.getProperty("os.name"));
        // Failures to load the look and feel are only printed, and startup continues.
        try {
            if(isLinux)
                UIManager.setLookAndFeel("com.jtattoo.plaf.graphite.GraphiteLookAndFeel");
            else
                UIManager.setLookAndFeel("com.jtattoo.plaf.fast.FastLookAndFeel");
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }


        // The viewport starts with the toolbar reduced to the lock and FPS label, and the progress
        // bar disabled.
        showHideViewportSettings(0);
		frame.setIconImage(iconVP);
        frame.setVisible(true);

        // Forces an immediate paint of the whole frame before the main frame is built.
        frame.paintAll(frame.getGraphics());

        mainFrame = MainFrame.getInstance();
        mainFrame.setIconImage(icon);

        mainFrame.setState(JFrame.NORMAL);
        mainFrame.setTitle("Realtime Animation Environment           (2013-2015) by Sam Carter");
        mainFrame.setSize((int) toolkit.getScreenSize().getWidth(), (int) toolkit.getScreenSize().getHeight() - 128);

        // Set before the main frame becomes visible.
        APP_LOADED = true;
        mainFrame.setVisible(true);

		mainFrame.getPanResources().Resources2Treeview();
  }

	/**
	 * Returns null in safe mode. Otherwise it paints the active drawable into an RGB image of the
	 * same size and scales it, with SCALE_FAST, to the width and height of ViewScene's empty-scene
	 * icon, so thumbnails match that icon's dimensions.
	 */
	public static Image getScreenShot ()
	{
		if(App.isSafeMode()){
            System.out.println("Safe mode: not using screenshots");
            return null;
        }
        Image imgResize = null;

		Dimension size = null;
        if(GLCANVAS != null) size = GLCANVAS.getSize();
        if(GLJPANEL != null) size = GLJPANEL.getSize();

        BufferedImage image = new BufferedImage (size.width, size.height, BufferedImage.TYPE_INT_RGB);

         Graphics2D g2 = image.createGraphics ();

         if(GLCANVAS != null) GLCANVAS.paint(g2);
         if(GLJPANEL != null) GLJPANEL.paint(g2);

         if(image != null) {
            imgResize = image.getScaledInstance(ViewScene.iconEmptyScene.getIconWidth(),
            		ViewScene.iconEmptyScene.getIconHeight(), Image.SCALE_FAST);

            return imgResize;
         }
         else return imgResize;
	}

	/**
	 * Prefers the canvas and returns null when neither drawable exists.
	 */
	public static GLContext getContext() {
		if(GLCANVAS != null) return GLCANVAS.getContext();
		else if(GLJPANEL != null)return GLJPANEL.getContext();
		else return null;
	}

	/**
	 * Returns null when neither drawable exists.
	 */
	public static Dimension getGLCanvasSize() {
		Dimension size = null;
		if(GLCANVAS != null) size = GLCANVAS.getSize();
        if(GLJPANEL != null) size = GLJPANEL.getSize();

        return size;
	}

	/**
	 * Binds the drawable's context to the calling thread until releaseContext is called.
	 */
	public static void makeContextCurrent() {
		getContext().makeCurrent();
	}

	public static void releaseContext() {
        getContext().release();
	}

	/**
	 * Synchronously repaints each Frame returned by VideoExportGUI.getFrames, using that frame's
	 * own Graphics.
	 */
	public static void refreshAll() {
		for(Frame f : VideoExportGUI.getFrames())
		{
			f.update(f.getGraphics());
		}
	}

    /**
     * Always returns true, so screenShot and getScreenShot return right after their safe-mode
     * check.
     */
    public static boolean isSafeMode() {
        return true;
    }
}
