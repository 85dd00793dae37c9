/*
 * Builds the editor's main window: a tabbed pane holding the resource, shader, scene and timeline
 * views, plus a Project menu with load, save and new. The menu handlers reset or reload the shared
 * Project, TimeLine and Renderer singletons, then push the resulting scenes and resources back
 * into the views. The tab change listener tells the Renderer what to draw and whether to use final
 * render mode, depending on which view is shown. Built-in models and textures are read from data
 * folders at most once per flag setting; the new-project handler clears that static flag so they
 * are added again.
 */
package gui;

import gui.requester.MyFileSelector;
import gui.time.ViewTimeline;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import model.MyShaderProgram;
import model.MyTexture;
import model.Project;
import model.Resource;
import model.Resources;

import obj3d.ObjModel;

import opengl.Renderer;

import timeline.TimeLine;

public class MainFrame extends JFrame implements ClipboardOwner{

	JFrame view = this;
	
	JTabbedPane tabbedpane = new JTabbedPane();
	Resources resources = Resources.getInstance();
	private ViewResources panResources = new ViewResources(resources);
	public ViewScene panScenes = new ViewScene();
	ViewShaders panShaders;
	public ViewTimeline panTimeLine = new ViewTimeline();
	JList lafList = null;
	
	private static MainFrame instance = null;
	
	
	/**
	 * Returns null whenever Project's tool field is 0, which is the value Player2 sets for
	 * playback, so playback code gets no editor frame; otherwise the single frame is created on
	 * first call and reused after that.
	 */
	public static MainFrame getInstance()
	{
		if(Project.getInstance().tool  == 0) return null;
		if (instance == null)
		{
			instance = new MainFrame();
		}

		return instance;
	}
	
	
	/**
	 * Static and written only by the tab listener: 1 while Scenes is shown, 2 while Timeline is
	 * shown, 0 for Resources or Shaders, and -1 before the first tab change.
	 */
	private static int selectedTab = -1;

	public int getSelectedTab()
	{
		return selectedTab;
	}
	
	public MainFrame()
	{
        panShaders = new ViewShaders();
        //####################
		//MAIN WINDOW
        //####################
        setSize(800, 600);
        
        
        //####################
		//MENU BAR
        //####################
        JMenuBar menubar = new JMenuBar();
        JMenu mnu = new JMenu("Project");
        
        JMenuItem mniLoad = new JMenuItem("Load Project");
        JMenuItem mniSave = new JMenuItem("Save Project");
        JMenuItem mniNew = new JMenuItem("New Project");

        mnu.add(mniLoad);
        mnu.add(mniSave);
        mnu.add(mniNew);
        
        mniNew.addActionListener(new ActionListener() 
        {
        	public void actionPerformed(ActionEvent e) 
        	{
        		int answer = JOptionPane.showConfirmDialog(view, "Any unsaved progress will be lost. Continue?","New project",JOptionPane.YES_NO_OPTION);
  		        // No or closing the dialog leaves the project untouched.
  		        if(answer == JOptionPane.YES_OPTION)
  		        {
  		        	// The null check covers projects without a master audio track; the music is
  		        	// stopped before the reset so the old track does not keep playing.
  		        	if(TimeLine.getInstance().getMasterAudio() != null)
  		        		TimeLine.getInstance().getMasterAudio().stopMusic();
  		        	Project.getInstance().newProject();
  		        	
  		        	// Clears renderer state that refers to the old project: the drawable lock, the
  		        	// current shader and the camera; final render mode is switched off for
  		        	// editing.
  		        	Renderer.getInstance().setLockDrawable(false);
  		        	Renderer.getInstance().currentShader = null ;
  		        	Renderer.getInstance().setCamera(null);
  		        	Renderer.getInstance().setFinalRender(false);
  		        	// The shader slots are reused, not recreated: each one is renamed by its index
  		        	// ("Blank shader #0", "Blank shader #1", ...), reset to the default source,
  		        	// disabled, and its info-log target cleared.
  		        	int i = 0;
	  		        for(MyShaderProgram msp : Renderer.getInstance().getShaders())
	  		        {
	  		        	msp.setName("Blank shader #" + i);
	  		        	msp.ResetToDefaultShader();
	  		        	msp.enabled = false;
	  		        	msp.setSendInfoLog(null);
	  		        	i++;
	  		        }
	                // Selecting Resources (index 0) runs the tab listener, which clears the camera
	                // and the drawn object.
	                tabbedpane.setSelectedIndex(0);
	                panScenes.selected = null;
	                panScenes.setScenes(Project.getInstance().getScenes());
	                panScenes.initTreeOnlyScenes();
	                // get(0) throws on an empty scene list; the empty catch then leaves selected
	                // at the null assigned just above.
	                try
	                {
	                panScenes.selected = Project.getInstance().getScenes().get(0);
	                }
	                catch(Exception ex)
	                {
	                	
	                }
	                panScenes.init();
	                // Clearing the flag makes the next call add primitives and textures again;
	                // while the flag is set, that call does nothing.
	                MainFrame.builtinResourcesLoaded = false;
	                loadBuiltinResources();
	                panResources.Resources2Treeview();
	                
	                App.refreshViewportSettingsButtons();
	                // Draws the first scene, or nothing if the new project has no scenes.
	                Renderer.getInstance().setGLobjectToDraw(panScenes.selected);
  		        	return;
  		        }
        	}
        });
        menubar.add(mnu);
        setJMenuBar(menubar);
        
        mniLoad.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				// Set only after LoadProject returns without an exception, so GL-side
				// initialization never runs on a project that failed to load.
				boolean loaded = false;
				try {
					// The main frame is hidden while the file selector is open, and every exit
					// path below makes it visible again.
					App.frame.setVisible(false);
						String str = MyFileSelector.getInstance().open("project", "eXtrait project");
						if(str != null)
						{
							// The old track is stopped and detached before loading, so it does not
							// play over the new project.
							if(TimeLine.getInstance().getMasterAudio() != null)
							{
								TimeLine.getInstance().getMasterAudio().stopMusic();
								TimeLine.getInstance().setMasterAudio(null);
							}
							// This local view shadows the frame field; the progress window is
							// centered on the resources panel.
							ViewResources view = MainFrame.getInstance().getPanResources();
							LoadSaveProgressWindow progress = new LoadSaveProgressWindow("Loading poject...");
							progress.setLocationRelativeTo(view);
							progress.startProgressBar();
	 						// The handler runs on the event thread, which cannot repaint during
	 						// the blocking load, so the progress window is painted synchronously
	 						// here to make it appear at all.
	 						progress.paintAll(progress.getGraphics());
							try {
								Project.getInstance().LoadProject(str);
							} finally {
								progress.setVisible(false);
							}
							loaded = true;
							App.frame.setVisible(true);
							
		                    tabbedpane.setSelectedIndex(0);
		                    panScenes.setScenes(Project.getInstance().getScenes());
		                    panScenes.initTreeOnlyScenes();
		                    try
		                    {
		                    	// If the loaded project has no scenes, nothing is selected.
		                    	panScenes.selected = Project.getInstance().getScenes().get(0);
		                    }
		                    catch(Exception e)
		                    {
		                    	panScenes.selected = null;
		                    }
		                    panScenes.init();
		                    panResources.Resources2Treeview();
							
				}				
				} catch (ClassNotFoundException e) {
					App.frame.setVisible(true);
					e.printStackTrace();
				} catch (IOException e) {
					App.frame.setVisible(true);
					e.printStackTrace();
				}
				App.frame.setVisible(true);
				// Textures and models are set up in the viewport's GL thread, which owns its context.
				if(loaded)
					Renderer.getInstance().gLAutoDrawable.invoke(false, d -> { Project.getInstance().initAfterLoading(); return true; });
			}

			

		});
        
        mniSave.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {				
				try {
					App.frame.setVisible(false);
					// The same selector call is used to choose the save target. The ".project"
					// suffix is added before the existence check so that the overwrite prompt
					// tests the file that will really be written; for example, "demo" becomes
					// "demo.project".
					String str = MyFileSelector.getInstance().open("project", "eXtrait project");
					// Stays true unless the file exists and the overwrite prompt is answered with
					// anything other than Yes.
					boolean overwrite = true;
					if(str != null)
					{
						if(!str.endsWith(".project"))
							str += ".project";
						boolean exists = (new File(str)).exists();
						if(exists)
						{
				  		        int answer = JOptionPane.showConfirmDialog(view, "File exists. Overwrite?","Save project.",JOptionPane.YES_NO_OPTION);
								if(answer == JOptionPane.YES_OPTION) overwrite = true;	
								else overwrite = false;
						}
						else
							overwrite = true;
						if(overwrite)
						{
							LoadSaveProgressWindow progress = new LoadSaveProgressWindow("Saving poject...");
							progress.setLocationRelativeTo(view);
							progress.startProgressBar();
		 					progress.paintAll(progress.getGraphics());
							try {
								Project.getInstance().SaveProject(str);
							} finally {
								progress.setVisible(false);
							}
						}
					}
					App.frame.setVisible(true);
				} catch (IOException e) {
					App.frame.setVisible(true);
					e.printStackTrace();
				}
			}
		});
        
        
        //####################
        //Tab change control
        //####################
        tabbedpane.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// Reset first so that Resources and Shaders leave 0, and only Scenes and Timeline
				// overwrite it.
				selectedTab = 0;
				Component c = tabbedpane.getSelectedComponent();
				// The exact class comparison means that a subclass of any view matches none of
				// these branches.
				if(c.getClass().equals(ViewTimeline.class))
				{
					Renderer.getInstance().setGLobjectToDraw(TimeLine.getInstance());
					panTimeLine.switchedToThisTab();
					selectedTab = 2;
				}
				if(c.getClass().equals(ViewScene.class))
				{
					panScenes.switchedToScenesTab();
					selectedTab = 1;
				}
				if(c.getClass().equals(ViewShaders.class))
				{
					panShaders.refreshList();
				}
				if(c.getClass().equals(ViewResources.class))
				{
					Renderer.getInstance().setCamera(null);
					Renderer.getInstance().setGLobjectToDraw(null);
				}
				// Final render mode is on only while the Timeline tab is shown.
				if(c.getClass().equals(ViewTimeline.class))
	        		Renderer.getInstance().setFinalRender(true);
	        	else
	        		Renderer.getInstance().setFinalRender(false);
				App.repaintGL();

			}
		});

        
        //####################
        //Build the interface
        //####################
        
        tabbedpane.addTab("Resources", getPanResources());
        tabbedpane.addTab("Shaders", panShaders);
        tabbedpane.addTab("Scenes", panScenes);
        tabbedpane.addTab("Timeline", panTimeLine);
        
        // The change listener is already registered, so selecting Scenes here runs its scene setup
        // and renderer settings before the window is shown.
        tabbedpane.setSelectedIndex(2);

        add(tabbedpane);
        
        panShaders.refreshList();
        
        loadBuiltinResources();
	}
	

	private static boolean builtinResourcesLoaded = false;

	/**
	 * Cuts at the last dot: "cube.obj" gives "cube", "a.b.png" gives "a.b"; a name without a dot
	 * is returned unchanged, and null gives null.
	 */
	static String removeExtension(String str) {
		if (str == null)
			return null;
		int pos = str.lastIndexOf(".");
		if (pos == -1)
			return str;
		return str.substring(0, pos);
	}

	/**
	 * The paths are relative to the working directory. A missing folder makes listFiles return
	 * null, which is treated as an empty folder. A file that fails to load is logged and skipped,
	 * so one bad file does not stop the others from loading.
	 */
	private void loadBuiltinResources() {
		if (!builtinResourcesLoaded) {
			File folder = new File("data/primitives/");
			File[] listOfFiles = folder.listFiles();
			if (listOfFiles == null)
				listOfFiles = new File[0];
			for (int i = 0; i < listOfFiles.length; i++) {
				if (listOfFiles[i].isFile()
						&& (listOfFiles[i].getName().endsWith(".obj") || listOfFiles[i].getName().endsWith(".amf"))) {
					File f = listOfFiles[i];
					System.out.println("Loading primitve '" + f.getPath() + "' ...");
					try {
						Resource r1 = new Resource();
						// Both .obj and .amf files are handed to ObjModel.
						ObjModel mdl = new ObjModel(f.getPath());
						r1.setModel(mdl);
						r1.setName(removeExtension(listOfFiles[i].getName()));
						Resources.getInstance().getResources().add(r1);
					} catch (Exception e) {
						System.out.println("ERROR: Failed to load builtin resource '" + f.getName() + "'");
					}
				}
			}

			File folderTextures = new File("data/textures/");
			File[] listOfTextures = folderTextures.listFiles();
			if (listOfTextures == null)
				listOfTextures = new File[0];
			for (int i = 0; i < listOfTextures.length; i++) {
				if (listOfTextures[i].isFile()
						&& (listOfTextures[i].getName().endsWith(".png") || listOfTextures[i].getName().endsWith(".jpg")
								|| listOfTextures[i].getName().endsWith(".bmp")
								|| listOfTextures[i].getName().endsWith(".gif")
								|| listOfTextures[i].getName().endsWith(".tga"))) {
					File f = listOfTextures[i];
					System.out.println("Loading builting texture '" + f.getPath() + "' ...");
					try {
						Resource r1 = new Resource();
						MyTexture tex = new MyTexture(f.getPath());
						// An image that can't be read leaves the texture without a file name.
						if (tex.getFilename() == null)
							throw new IOException("Not a readable image");
						r1.setTexture(tex);
						r1.setName(removeExtension(f.getName()));
						Resources.getInstance().getResources().add(r1);
					} catch (Exception e) {
						System.out.println("ERROR: Failed to load builtin resource '" + f.getName() + "'\n");
						e.printStackTrace();
					}
				}
			}
			// Set even if both folders were missing or every file failed, so later calls do
			// nothing until the new-project handler clears it.
			builtinResourcesLoaded = true;
		}
	}





	/**
	 * Required by ClipboardOwner; losing the clipboard needs no action here.
	 */
	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		
	}


	public ViewResources getPanResources() {
		return panResources;
	}

    
}
