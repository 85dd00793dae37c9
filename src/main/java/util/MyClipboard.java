/*
 * Copies editor objects (scenes, entities, shaders, curves and timeline entities) by
 * Java-serializing them to fixed files in the system temp directory, one file per kind. Each copy
 * method resolves its kind's file and writes through classToFile. The matching paste method reads
 * it back through an ObjectInputStream limited by Project.PROJECT_CLASSES, casts it to the
 * expected type, and either inserts it into the project or returns it. Every kind except curves
 * has a second file, chosen by the duplicate flag, so a duplicate and a normal copy never
 * overwrite each other. Read failures are reported in dialogs.
 */
package util;

import gui.MainFrame;
import gui.ViewScene;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JOptionPane;

import model.Project;

import scene.Entity;
import scene.Group;
import scene.Scene;

import timeline.TimeEntity;

import variables.MyLine;
import variables.MyShaderVariable;

public class MyClipboard
{

	private static String errorCast = "Clipboard is probalbly damaged";
	private static String errorIO = "Cannot open clipboard file";
	
	/**
	 * Serializes obj to filename, replacing any earlier content; obj and everything it references
	 * must be Serializable. Failures are printed and not rethrown, so the method returns normally
	 * either way.
	 */
	private static void classToFile(String filename, Object obj)
	{
		try
		{
			FileOutputStream fout= new FileOutputStream (filename);
			ObjectOutputStream oos = new ObjectOutputStream(fout);
			oos.writeObject(obj);
			oos.close();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
// ======================= SCENE getSceneClipboardFile ====================================	
	
	public static File getSceneClipboardFile(boolean duplicate)
	{
		// The name is fixed, so each copy replaces the previous one and every paste reads the
		// latest copy. The file stays after pasting, so pasting again adds another copy.
		String tmpDir = System.getProperty("java.io.tmpdir");
		File dir = new File(tmpDir);
		String filename = "_raise_clip" + ".scene";
		
		if(duplicate == true) filename += ".duplicate";
		
		File file = new File(dir, filename);
		return file;
	}

	/**
	 * Any object is accepted here; its type is only checked on paste, where a mismatch shows
	 * errorCast.
	 */
	public static void copySceneToClipBoard(Object obj, boolean duplicate)
	{
		String filename = getSceneClipboardFile(duplicate).getPath();
		classToFile(filename, obj);
	}

	/**
	 * Reads the scene file, appends the scene to the project and rebuilds the scenes tree. A
	 * missing file or unknown class shows error1, and a read error shows errorIO; a class rejected
	 * by the filter also shows errorIO, since it arrives as InvalidClassException, an IOException.
	 * An object of another type shows errorCast.
	 */
	public static void pasteSceneFromClipboard(boolean duplicate)
	{
		String error1 = "No scene found on clipboard";
		try
		{
			String filename = getSceneClipboardFile(duplicate).getPath();
			FileInputStream fin = new FileInputStream(filename);
			ObjectInputStream oin = new ObjectInputStream(fin);
			oin.setObjectInputFilter(Project.PROJECT_CLASSES);
			Object obj = oin.readObject();
			oin.close();
			Scene pastedScene = (Scene)obj;
			if(pastedScene != null)
			{
				// Each Group entity inside the pasted scene has scene_id pointed at the new id, so
				// it refers to the copy rather than the source scene.
				pastedScene.setId(newId.getNextId()); // paste as new ID
				for(Entity e : pastedScene.entities)
					if(e instanceof Group) ((Group)e).scene_id = pastedScene.getId();
				
				// Appends " Copy" until a full pass over the project's scenes finds no equal name.
				// A rename mid-pass is checked at once against the remaining scenes: with existing
				// "Intro" then "Intro Copy", pasting "Intro" becomes "Intro Copy Copy" in one
				// pass.
				while(true){
					boolean end = true;
					for(Scene existing : Project.getInstance().getScenes() )
					{
						if(pastedScene.getName().equals(existing.getName()) )
						{
							pastedScene.setName(pastedScene.getName() + " Copy");
							end = false;
						}
					}
					if(end) break;
				}
				
				Project.getInstance().getScenes().add(pastedScene);
				MainFrame.getInstance().panScenes.Scenes2Treeview();
				MainFrame.getInstance().panScenes.updateUI();
			}
		} catch (FileNotFoundException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), error1);
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), errorIO);
		}
		catch (ClassNotFoundException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), error1);
		}
		catch (ClassCastException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), errorCast);
		}			
	}
	
// ======================= ENTITY ====================================	
	
	public static File getEntityClipboardFile(boolean duplicate)
	{
		String tmpDir = System.getProperty("java.io.tmpdir");
		File dir = new File(tmpDir);
		String filename = "_raise_clip" + ".entity";
		if(duplicate == true) filename += ".duplicate";
		File file = new File(dir, filename);
		return file;
	}

	public static void copyEntityToClipBoard(Object obj, boolean duplicate)
	{
		String filename = getEntityClipboardFile(duplicate).getPath();
		classToFile(filename, obj);
	}

	/**
	 * Adds the clipboard entity to the selected scene with a fresh id and a name unique within
	 * that scene's entities, using the same " Copy" loop as scenes, then updates the tree view.
	 * Nothing is read when no scene is selected.
	 */
	public static void pasteEntityFromClipboard(Scene selected, ViewScene view, boolean duplicate)
	{
		if(selected == null) return;
		
		String error1 = "No entity found on clipboard";
		try
		{
			String filename = getEntityClipboardFile(duplicate).getPath();
			FileInputStream fin = new FileInputStream(filename);
			ObjectInputStream oin = new ObjectInputStream(fin);
			oin.setObjectInputFilter(Project.PROJECT_CLASSES);
			Object obj = oin.readObject();
			oin.close();
			Entity e = (Entity)obj;
			if(e != null)
			{
				// paste as new ID
				e.setId(newId.getNextId());
				
				// check and change name
				while(true){
					boolean end = true;
					for(Entity entity : selected.entities)
					{
						if(e.getName().equals(entity.getName()) )
						{
							e.setName(e.getName() + " Copy");
							end = false;
						}
					}
					if(end) break;
				}
				
				//add to scene
				selected.entities.add(e);
				view.UpdateTreeview(e, ViewScene.TreeRefreshMode.ADD_OBJ);
				view.updateUI();
			}
		} catch (FileNotFoundException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), error1);
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), errorIO);
		}
		catch (ClassNotFoundException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), error1);
		}
		catch (ClassCastException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), errorCast);
		}			
	}
	
	
// ======================= SHADER getShaderClipboardFile ====================================	
	
	public static File getShaderClipboardFile(boolean duplicate)
	{
		String tmpDir = System.getProperty("java.io.tmpdir");
		File dir = new File(tmpDir);
		String filename = "_raise_clip" + ".shader";
		if(duplicate == true) filename += ".duplicate";
		File file = new File(dir, filename);
		return file;
	}

	public static void copyShaderToClipBoard(Object obj, boolean duplicate)
	{
		String filename = getShaderClipboardFile(duplicate).getPath();
		classToFile(filename, obj);
	}

	/**
	 * Replaces the entity's shader with the one on the clipboard. The entity must already have a
	 * shader, otherwise the call returns without reading the file; the pasted shader keeps its
	 * serialized contents, with no id or name change.
	 */
	public static void pasteShaderFromClipboard(ViewScene view, Entity entity, boolean duplicate)
	{
		if(entity == null) return;
		if(entity.getShader() == null) return;
		
		String error1 = "No shader found on clipboard";
		try
		{
			String filename = getShaderClipboardFile(duplicate).getPath();
			FileInputStream fin = new FileInputStream(filename);
			ObjectInputStream oin = new ObjectInputStream(fin);
			oin.setObjectInputFilter(Project.PROJECT_CLASSES);
			Object obj = oin.readObject();
			oin.close();
			if(entity != null)
			{
				MyShaderVariable variable = (MyShaderVariable)obj;
				entity.setShader(variable);
				view.UpdateTreeview(entity, ViewScene.TreeRefreshMode.UPDATE);
				view.updateUI();
			}
		} catch (FileNotFoundException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), error1);
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), errorIO);
		}
		catch (ClassNotFoundException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), error1);
		}
		catch (ClassCastException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), errorCast);
		}			
	}

	
// ======================= MY LINE ====================================	
	
	public static File getMyLineClipboardFile()
	{
		String tmpDir = System.getProperty("java.io.tmpdir");
		File dir = new File(tmpDir);
		String filename = "_raise_clip" + ".line";
		File file = new File(dir, filename);
		return file;
	}

	public static void copyMyLineToClipBoard(Object obj)
	{
		String filename = getMyLineClipboardFile().getPath();
		classToFile(filename, obj);
	}

	/**
	 * Returns the curve read from the clipboard file, or null after an error dialog. Curves have a
	 * single clipboard file with no duplicate variant.
	 */
	public static MyLine pasteMyLineFromClipboard()
	{
		String error1 = "No line found on clipboard";
		try
		{
			String filename = getMyLineClipboardFile().getPath();
			FileInputStream fin = new FileInputStream(filename);
			ObjectInputStream oin = new ObjectInputStream(fin);
			oin.setObjectInputFilter(Project.PROJECT_CLASSES);
			Object obj = oin.readObject();
			oin.close();
			MyLine line = (MyLine)obj;
			return line;
		} catch (FileNotFoundException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), error1);
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), errorIO);
		}
		catch (ClassNotFoundException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), error1);
		}
		catch (ClassCastException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), errorCast);
		}	
		
		return null;
	}
	
	// ======================= TIMELINE-ENTITY ====================================	
	
	public static File getTimeEntityClipboardFile(boolean duplicate)
	{
		String tmpDir = System.getProperty("java.io.tmpdir");
		File dir = new File(tmpDir);
		String filename = "_raise_clip" + ".time";
		if(duplicate == true) filename += ".duplicate";
		File file = new File(dir, filename);
		return file;
	}

	public static void copyTimeEntityToClipBoard(Object obj, boolean duplicate)
	{
		String filename = getTimeEntityClipboardFile(duplicate).getPath();
		classToFile(filename, obj);
	}

	/**
	 * Returns the timeline entity from the chosen clipboard file, or null after an error dialog;
	 * inserting it is left to the caller.
	 */
	public static TimeEntity pasteTimeEntityFromClipboard(boolean duplicate)
	{
		String error1 = "No timeline-entity found on clipboard";
		try
		{
			String filename = getTimeEntityClipboardFile(duplicate).getPath();
			FileInputStream fin = new FileInputStream(filename);
			ObjectInputStream oin = new ObjectInputStream(fin);
			oin.setObjectInputFilter(Project.PROJECT_CLASSES);
			Object obj = oin.readObject();
			oin.close();
			TimeEntity te = (TimeEntity)obj;
			return te;
		} catch (FileNotFoundException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), error1);
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), errorIO);
		}
		catch (ClassNotFoundException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), error1);
		}
		catch (ClassCastException e)
		{
			JOptionPane.showMessageDialog(MainFrame.getInstance(), errorCast);
		}	
		
		return null;
	}	
}
