/*
 * Keeps the single open project: its scenes, scene thumbnails, playback volume settings and the
 * shaders, and saves or loads them together with the shared Resources and TimeLine singletons as
 * one zip file of serialized objects. Saving writes one entry per resource, shader, scene and
 * timeline entity. Loading clears the open project and reads entries back by their name prefix. It
 * copies shaders into the renderer's existing list, repoints the master audio, and prints counts.
 * The static shader list is filled by getInstance or by a shader copy, so one of these must run
 * before saving or counting uses it.
 */
package model;

import gui.App;
import gui.Player2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.media.opengl.GLContext;

import opengl.Renderer;

import scene.Entity;
import scene.Scene;

import timeline.TimeEntity;
import timeline.TimeEntityMasterAudio;
import timeline.TimeLine;

import variables.Variable;

public class Project {

    public int tool = 1;

    private static Project instance = null;

    /** The classes that project files and the clipboard files hold; any other class is refused. */
    public static final ObjectInputFilter PROJECT_CLASSES = ObjectInputFilter.Config.createFilter(
            "model.*;scene.*;timeline.*;variables.*;obj3d.*;java.lang.Object;java.lang.String;java.lang.Enum;"
            + "java.lang.Number;java.lang.Integer;java.lang.Float;java.lang.Double;java.lang.Boolean;java.util.ArrayList;"
            + "java.util.Random;java.util.Calendar;java.util.GregorianCalendar;java.util.TimeZone;java.util.SimpleTimeZone;"
            + "sun.util.calendar.ZoneInfo;java.awt.geom.Point2D$Double;java.awt.geom.Point2D$Float;!*");

    public boolean isLoaded = false;
    private boolean muteVolume = false;
    /**
     * Starts at 70; the value is stored as given, with no range check here.
     */
    private int volume = 70;
    
    
	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public void toggleMuteVolume() {
		muteVolume = !muteVolume ;
	}

	public boolean isMuteVolume() {
		return muteVolume;
	}

	public void setMuteVolume(boolean muteVolume) {
		this.muteVolume = muteVolume;
	}

	/**
	 * Keyed and valued by strings; newProject and LoadProject clear it, and SaveProject does not
	 * write it into the zip.
	 */
	Map<String, String> sceneThumbnails = new HashMap<String, String>();

    /**
     * Static, and taken from the renderer the first time getInstance creates the instance;
     * SaveProject and calcUsedEntities iterate it directly.
     */
    static ArrayList<MyShaderProgram> shaders;

    public static Project getInstance() {
    	if (instance == null) {
    		instance = new Project();
    		shaders = Renderer.getInstance().getShaders();
    	}
    	return instance;
    }

    public Map getSceneThumbnails() {
        return sceneThumbnails;
    }

    ArrayList<Scene> scenes = new ArrayList<Scene>();

    /**
     * Linear search that returns the first scene with a matching id, or null when none matches.
     */
    public Scene getSceneByID(int id) {
        for (Scene s : scenes ) {
            if (s.getId() == id) {
                return s;
            }
        }
        return null;
    }

    public ArrayList<Scene> getScenes() {
        return scenes;
    }

    /**
     * Index of the next renderer shader to receive loaded data; LoadProject resets it to 0 and
     * each SH_ entry advances it by one.
     */
    private int C_SHADER_NUM = 0;


    /**
     * Copies each field of a loaded shader into an existing renderer shader and marks it
     * uncompiled, so it needs compiling again before its new sources take effect.
     */
    private void transferShaderToProject(MyShaderProgram dest, MyShaderProgram src) {

        dest.enabled = src.enabled;
        dest.filename = src.filename;
        dest.gl = src.gl;


        dest.setFragString(src.getFragString());
        dest.setVertString(src.getVertString());
        dest.setId(src.getId());
        dest.setModel(src.getModel());
        dest.setName(src.getName());
        dest.setPosition(src.getPosition());
        dest.setTexture(src.getTexture());
        dest.setUniforms(src.getUniforms());
        dest.isCompiled = false;
    }

    /**
     * Fills renderer shaders in the order the SH_ entries come out of the zip: the first loaded
     * shader goes into slot 0, the second into slot 1, and so on. More SH_ entries than renderer
     * shaders makes shaders.get throw IndexOutOfBoundsException.
     */
    private void transferShaderToProject(MyShaderProgram sh) {

        if (shaders == null) {
            shaders = Renderer.getInstance().getShaders();
        }

		// TODO C_SHADER_NUM should point to shader which was saved.
		// Currently it just go through the list of shaders from the beginning
		MyShaderProgram s = shaders.get(C_SHADER_NUM);

		transferShaderToProject(s, sh);
        C_SHADER_NUM++;
    }

    // Recompile shaders.
    // Currently just all shaders available are recompiles
    public void RecompileShaders() {
        for (MyShaderProgram sh : Renderer.getInstance().getShaders()) {
            sh.compile();
        }
    }

    /**
     * Empties the timeline, scenes, thumbnails and resources, and drops the master audio last.
     * Because resources are already cleared, initAfterLoading has nothing to set up here. Shaders
     * are left as they are.
     */
    public void newProject() {
    	TimeLine.getInstance().getEntities().clear();
        Project.getInstance().scenes.clear();
        Project.getInstance().sceneThumbnails.clear();
        Resources.getInstance().getResources().clear();
        Project.getInstance().initAfterLoading();
        TimeLine.getInstance().setMasterAudio(null);

    }

    public void LoadProject(String filename) throws IOException, ClassNotFoundException {
		// A file that is not a project fails here, before the open project is cleared.
		ZipFile zipFile= new ZipFile(filename);
		TimeLine.getInstance().getEntities().clear();
		TimeLine.getInstance().setMasterAudio(null);
		Project.getInstance().scenes.clear();
		Project.getInstance().sceneThumbnails.clear();

		// Shader slots are filled from the start again for this file.
		C_SHADER_NUM = 0;

		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		Resources.getInstance().getResources().clear();
		 
		while(entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();

			InputStream stream = zipFile.getInputStream(entry);

			// Each entry is its own serialization stream, so a fresh ObjectInputStream is made per
			// entry, and the filter is set before any readObject.
			ObjectInputStream in = new ObjectInputStream(stream);
			in.setObjectInputFilter(PROJECT_CLASSES);

			// Entry names pick the type. Res_, SH_, SC_ and TE_ entries hold one object each,
			// while Scenes and Timeline hold whole lists that replace the current ones. The
			// Resources count entry written by SaveProject matches none of these, because Res_
			// needs the underscore. The Audio entry matches, but nothing is read from it.
			if (entry.getName().startsWith("Res_")) {
				Resource r = (Resource) in.readObject();
				Resources.getInstance().getResources().add(r);
			}

			if (entry.getName().startsWith("SH_")) {
				MyShaderProgram sh = (MyShaderProgram) in.readObject();
				transferShaderToProject(sh);
			}

			if (entry.getName().equals("Scenes")) {
				this.scenes = (ArrayList<Scene>) in.readObject();
			}

			if (entry.getName().equals("Timeline")) {
				ArrayList<TimeEntity> te = (ArrayList<TimeEntity>) in.readObject();
				TimeLine.getInstance().setEntities(te);
			}

			if (entry.getName().startsWith("SC_")) {
				Scene sc = (Scene) in.readObject();
				scenes.add(sc);
			}

			if (entry.getName().startsWith("TE_")) {
				TimeEntity te = (TimeEntity) in.readObject();
				TimeLine.getInstance().getEntities().add(te);
			}
			
			if (entry.getName().equals("Audio")) {
			}
		}
		zipFile.close();
		
			// The master audio is found among the loaded timeline entities rather than in the
			// Audio entry; if there are several, the last one stays master.
			for (TimeEntity tt : TimeLine.getInstance().getEntities()) {		
				if (tt.getClass().equals(TimeEntityMasterAudio.class)) {
					TimeEntityMasterAudio ma = (TimeEntityMasterAudio) tt;
					ma.reloadMusic();
					TimeLine.getInstance().setMasterAudio(ma);
					String str = null;
					try {
				        File f = new File(ma.filename.getFilename());
				        // When the saved path no longer exists, only its last name part is kept
				        // and looked up in the project file's folder. For example, music/track.ogg
				        // loaded from projects/demo.zip becomes projects/track.ogg. With no parent
				        // folder, the bare name is used, relative to the working directory.
				        if (!f.exists()) {
				        	// look for the audio file next to the project file
				        	StringTokenizer st = new StringTokenizer(ma.filename.getFilename(), "\\/");
				        	while (st.hasMoreTokens()) {
				        		str = st.nextToken();
				        	}
				        	String parent = new File(filename).getParent();				        
				        	if (parent != null) {
					        	str = parent + File.separator + str;						
				        	}

				        	ma.filename.setFilename(str);
				        }
						ma.reloadMusic();
						
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

		// Only prints counts to standard output; nothing is stored.
		calcUsedEntities();
		isLoaded = true;
	}
    
    /**
     * Counts non-null resources, textures, models, scenes, scene entities, the variables of
     * entities, timeline entities and enabled shaders. Timeline entities without attributes are
     * neither counted nor printed.
     */
    void calcUsedEntities() {
    	int resCount = 0;
    	int texCount = 0, mdlCount = 0;
    	int sceneCount = 0, sceneComponCount = 0;
    	int teCount = 0;
    	int varCount = 0;
    	int shaderCount = 0;
    	
		for (Resource r : Resources.getInstance().getResources()) {
			if (r != null) {
				if (r.getTexture() != null) texCount ++;
				if (r.getModel() != null) mdlCount ++; 
				resCount ++;
			}
		}
		
		for (Scene s : scenes) {
			if (s != null) {
				sceneCount ++;
				for (Entity e : s.entities) {
					sceneComponCount ++;
					for (Variable v : e.GetVariables()) {
						if (v != null) varCount ++;
					}
				}
			}
		}
		
		for (TimeEntity te : TimeLine.getInstance().getEntities()) {
			if (te != null && te.getAttributes() != null) {
				System.out.println(te);
				for (Variable v : te.getAttributes()) {
					if (v != null) varCount ++;
				}
				teCount ++;
			}
		}
		
		for (MyShaderProgram sh : shaders) {
			if (sh.enabled) shaderCount ++;
		}
		
		
		System.out.println("Total numbber of resources: " + resCount);
		System.out.println("Total numbber of textures: " + texCount);
		System.out.println("Total numbber of models: " + mdlCount);
		System.out.println("Total numbber of scenes: " + sceneCount);
		System.out.println("Total numbber of scene components: " + sceneComponCount);
		System.out.println("Total numbber of entities on timeline: " + teCount);
		System.out.println("Total numbber of variables: " + varCount);
		System.out.println("Total numbber of shaders: " + shaderCount);
    }

	private void WriteObjectToZip(String entryName, Object obj, ZipOutputStream zos ) throws IOException {

        // Serializing into memory first means a NotSerializableException is caught before the
        // entry is opened, so no partial object bytes reach the zip. The object is reported and
        // saving goes on, while other IOExceptions still propagate.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
        try {
			out.writeObject(obj);
			byte[] objInBytes = bos.toByteArray();

	        zos.putNextEntry(new ZipEntry(entryName));
	        zos.write(objInBytes);
        } catch (java.io.NotSerializableException e) {
        	System.out.println("java.io.NotSerializableException : Cannot save object " + obj);
        }
	    zos.closeEntry();
    }

    /**
     * Writes the Resources count, then one entry per resource (Res_ plus id), shader (SH_ plus
     * id), scene (SC_ plus id) and timeline entity (TE_ plus hash code), then the master audio as
     * Audio. Entry names must keep these prefixes for LoadProject to read them back.
     */
    public void SaveProject(String filename) throws IOException {

    	FileOutputStream fos = new FileOutputStream(filename);
    	ZipOutputStream zos = new ZipOutputStream(fos);
       	
    	WriteObjectToZip("Resources", Resources.getInstance().getResources().size(), zos);

    	for (Resource r : Resources.getInstance().getResources()) {
    		WriteObjectToZip("Res_" + r.getId(), r, zos);
    	}

    	for (MyShaderProgram sh : shaders ) {
    		// The info log is cleared before writing so that it is not stored with the shader.
    		sh.clearInfoLog();
    		WriteObjectToZip("SH_" + sh.getId(), sh, zos);
    	}

    	for (Scene s: Project.getInstance().scenes) {
    		WriteObjectToZip("SC_" + s.getId(), s, zos);
    	}

    	for (TimeEntity te: TimeLine.getInstance().getEntities()) {
    		WriteObjectToZip("TE_" + te.hashCode(), te, zos);
    	}

    	WriteObjectToZip("Audio", TimeLine.getInstance().getMasterAudio(), zos);
    	    	
        zos.close();
        fos.close();
    }

	/**
	 * With no editor frame, the context comes from the player instead of the app.
	 */
	public static GLContext getContext() {
		if (App.frame == null) {
			return Player2.getContext();
		} else {
			return App.getContext();
		}
	}

	/**
	 * Prepares loaded resources for the renderer. Textures are initialized when still empty, and
	 * each model is drawn once with the renderer's GL2. A texture that fails is reported by name
	 * and the loop goes on.
	 */
	public void initAfterLoading() {
		for (Resource r : Resources.getInstance().getResources()) {
			if (r.getTexture() != null) {
				try {
					r.getTexture().initIfNull();
				} catch (IOException e) {
					System.out.println("Error initializing resource " + r.getName());
				}
			}
			
			if (r.getModel() != null) {
				r.getModel().glDraw((javax.media.opengl.GL2) Renderer.getInstance().gLAutoDrawable.getGL());
			}
		}
	}

}
