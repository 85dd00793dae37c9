/*
 * Standalone player with a staged startup driven by static state. main shows ScreenSelector and
 * starts a 25 ms Swing timer that polls can_start. When ScreenSelector has stored WIDTH and HEIGHT
 * and set can_start to 1, the timer shows the splash, calls setup to build the GL canvas, Renderer
 * and 60 fps animator, and moves to 2. Once the Renderer reports initDone, start loads the
 * project, shader recompilation is re-enabled, the splash is hidden, can_start becomes 3 and the
 * timer stops.
 */
package gui;

import com.jogamp.opengl.util.FPSAnimator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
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
import javax.swing.JPanel;
import javax.swing.Timer;

import model.Project;

import opengl.Renderer;

import timeline.TimeLine;

public class Player2 {

	/**
	 * Overwritten with "project.p" in start before loading, so this initial value is never the
	 * file that gets loaded.
	 */
	static String inProject = "001.project";
	private static FPSAnimator animator;
	public static JFrame frame;
	private static final boolean useGLJpanel = false;
	
	public static FPSAnimator getAnimator()
	{
		return animator;
	}
	
	public static GLCanvas GLCANVAS = null;
    public static GLJPanel GLJPANEL = null;	
	
	 /**
	  * Repaints whichever GL surface exists.
	  */
	 public static void repaintGL() {
	        if (GLCANVAS != null)
	            GLCANVAS.repaint();
	        if (GLJPANEL != null)
	            GLJPANEL.repaint();
	    }

	 public static GLContext getContext() {
	        if (GLCANVAS != null)
	            return GLCANVAS.getContext();
	        if (GLJPANEL != null)
	            return GLJPANEL.getContext();
	        return null;
	    }
	 
	 /**
	  * Returns the GLJPanel size if both surfaces exist, and null if neither does.
	  */
	 public static Dimension getGLCanvasSize() {
	        Dimension size = null;
	        if (GLCANVAS != null)
	            size = GLCANVAS.getSize();
	        if (GLJPANEL != null)
	            size = GLJPANEL.getSize();
	        return size;
	    }
	
	private static GLProfile profile;
	public static GLCapabilities _CAPABILITIES;
	
	private static void setup()
	{
		//InitOpenGL
        Properties props = System.getProperties();
        // These properties are set before the GL profile and canvas are created, because they are
        // read at initialization.
        props.setProperty("jogl.gljpanel.noglsl", "1");
        props.setProperty("sun.java2d.noddraw", "true");
        props.setProperty("sun.java2d.opengl", "true");
        
		profile = GLProfile.get(GLProfile.GL2);
		
		_CAPABILITIES = new GLCapabilities(profile);
		GLCANVAS = new GLCanvas(_CAPABILITIES);
		GLCANVAS.addKeyListener(new KeyListener() {
			
			@Override
			public void keyTyped(KeyEvent key) {
				
			}
			
			@Override
			public void keyReleased(KeyEvent key) {
				
			}
			
			@Override
			public void keyPressed(KeyEvent key) 
			{
				// Escape quits; Left seeks the master audio back 10 seconds and Right forward 5
				// seconds.
				if(key.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					System.exit(0);
				}
    			if(key.getKeyCode() == KeyEvent.VK_LEFT)
    			{
    				float time = TimeLine.getInstance().getMasterAudio().getAudio().getTime();
    				TimeLine.getInstance().getMasterAudio().getAudio().setTime(time-10.0);
    			}
    			if(key.getKeyCode() == KeyEvent.VK_RIGHT)
    			{
    				float time = TimeLine.getInstance().getMasterAudio().getAudio().getTime();
    				TimeLine.getInstance().getMasterAudio().getAudio().setTime(time+5.0);
    			}

			}
		});
		
		// Constructed only for its side effect; the lines below reach this renderer through
		// Renderer.getInstance(). Shader recompilation stays off until the timer re-enables it
		// after the project loads.
		new Renderer(true);
		Renderer.getInstance().shouldRecompileShaders = false;
		if(GLCANVAS != null)
		{
			GLCANVAS.addGLEventListener(Renderer.getInstance());
			GLCANVAS.setSize(300,300);
		}
		if(GLJPANEL != null)
		{
			GLJPANEL.addGLEventListener(Renderer.getInstance());
			GLJPANEL.setSize(300, 300);
		}
		frame = new JFrame("Viewport");
        frame.setLayout(new BorderLayout());
        frame.setUndecorated(true);
        
        final JPanel panCanvas = new JPanel(new BorderLayout());
        if(GLCANVAS != null)
        	panCanvas.add(GLCANVAS, BorderLayout.CENTER);
        if(GLJPANEL != null)
        	panCanvas.add(GLJPANEL, BorderLayout.CENTER);

        frame.add(panCanvas, BorderLayout.CENTER);
        
        if(GLCANVAS != null)
        	animator = new FPSAnimator(GLCANVAS, 60);
        if(GLJPANEL != null)
        	animator = new FPSAnimator(GLJPANEL, 60);

        frame.setState(JFrame.NORMAL);

        animator.setPrintExceptions(true);
		// Tool 0 marks playback mode, in which MainFrame.getInstance returns null.
		Project.getInstance().tool = 0;
		Renderer.getInstance().setFinalRender(true);
		frame.setVisible(true);
		
		// WIDTH and HEIGHT were stored by ScreenSelector before can_start reached 1.
		frame.setSize(WIDTH, HEIGHT);
        animator.start();
	}
	
	
	
	/**
	 * Both helpers act on whatever context is current on the calling thread, not on the canvas
	 * context returned by getContext.
	 */
	public static void makeContextCurrent()
	{
		GLContext.getCurrent().makeCurrent();
	}
	
	public static void releaseContext()
	{
		GLContext.getCurrent().release();
	}
	
	
    public static void start() {
    	
    	try
    	{
    		inProject = "project.p";
			Project.getInstance().LoadProject(inProject);
	        // Reached only when LoadProject did not throw, so isLoaded stays unset after a load
	        // error.
	        Project.getInstance().isLoaded = true;
    	}
    	catch(ClassNotFoundException e1)
        {
        	e1.printStackTrace();
        }
        catch (IOException e1) 
        {
			e1.printStackTrace();
        }
    	

        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent ev) {
                System.exit(0);
            }
        });



    }
    
    /**
     * Startup stage: 0 waits for the selector, 1 means a resolution was chosen, 2 means GL is set
     * up and waiting for Renderer.initDone, and 3 means playback has started.
     */
    public static int can_start = 0;
    public static int WIDTH = 0;
    public static int HEIGHT = 0;
    
    public static Timer loadingChecker = null;
    
    static Image icon = null;
    static JFrame frmSplash = new JFrame();
    private static void showSplash()
    {
    	frmSplash.setSize(800, 600);
    	frmSplash.setLocationRelativeTo(null);
    	frmSplash.setAlwaysOnTop(true);
    	ImageIcon icon = new ImageIcon("loading.jpg");
    	final JButton btn = new JButton(icon);
    	btn.setBackground(new Color(0,0,0));
    	btn.setForeground(new Color(0,0,0));
    	frmSplash.add(btn);
    	frmSplash.setIconImage(Toolkit.getDefaultToolkit().getImage("icon.PNG"));
    	// The splash is resized to the image's own dimensions after the first placeholder size.
    	frmSplash.setSize(icon.getIconWidth(),icon.getIconHeight());
    	frmSplash.setUndecorated(true);
    	frmSplash.show(true);
    }
    
    
    
    public static void main(String[] args) {
    	ScreenSelector screenSelect = new ScreenSelector();
    	
    	URL url = ClassLoader.getSystemResource("resources/ToolIcon2_32.png");
    		
        Toolkit kit = Toolkit.getDefaultToolkit();
        icon = kit.createImage(url);
        
        screenSelect.setIconImage(icon);
    	screenSelect.setVisible(true);
    	
    	ActionListener LoadingCheckerAction = new ActionListener()
    	{

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				if(frame != null) 
				{
				    frame.paintAll(frame.getGraphics());
				}
				// Checked before the stage-1 branch, so start runs on a later tick than setup,
				// once the renderer has initialized.
				if(can_start == 2 && Renderer.getInstance().initDone)
				{
					start();
					Renderer.getInstance().shouldRecompileShaders = true;
					can_start = 3;
			    	frmSplash.setVisible(false);
					loadingChecker.stop();
				}
				
				if(can_start == 1)
				{
					showSplash();
					can_start = 2;
					setup();
					frame.setIconImage(icon);
				}
			}
    		
    	};
    	 // A Swing Timer fires on the event thread, so every startup stage and the start call run
    	 // there.
    	 loadingChecker = new Timer(25, LoadingCheckerAction);
    	 loadingChecker.start();

    }
    

}
