/*
 * Opens a Swing file chooser that starts in the directory last used for a given file type, and
 * remembers the directory picked. The directories live in the static lastpaths list as
 * "<name>*<directory>" entries. On its first call, getInstance loads them from a per-OS file in
 * the working directory and registers a shutdown hook that writes them back, so it has to run
 * before open. open reads an entry through getExtensionLastPath and records the new one through
 * setExtensionLastPath.
 */
package gui.requester;

import gui.MainFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import model.Project;

public class MyFileSelector{




/**
 * The lowercased os.name becomes part of the file name, so each operating system keeps its own
 * file.
 */
private static String OSname = System.getProperty("os.name").toLowerCase();
static String fileSelectorPath = "FileSelectorPaths_" + OSname + ".cfg";


// entries are stored as "<extension name>*<last directory>"
static ArrayList<String> lastpaths = new ArrayList<>();

private static MyFileSelector instance=null;
public static MyFileSelector getInstance() {
    // The first call registers a hook that writes lastpaths one entry per line at shutdown; if
    // the file cannot be opened it is silently left unwritten.
    if(instance ==null)
    Runtime.getRuntime().addShutdownHook(new Thread() {
        public void run() {
            try {
                PrintWriter out = new PrintWriter(fileSelectorPath);
                for (String s : lastpaths) {
                    out.println(s);
                }
                out.close();

            } catch (FileNotFoundException e) {
            }
        }
    });


    if(instance ==null) {
        try {
            lastpaths = (ArrayList<String>) Files.readAllLines(Paths.get(fileSelectorPath),Charset.forName("UTF-8"));
        } catch (IOException e) {
            // A missing or unreadable file starts the selector with no remembered directories.
            lastpaths = new ArrayList<>();
        }
        instance = new MyFileSelector();
    }
    return instance;

}




private String getExtensionLastPath(String nameExt){
    for(String s:lastpaths){
        // Matching is by the name and its separator, and the first matching entry wins.
        if(s.startsWith(nameExt+"*")){
            return s.replace(nameExt+"*","");
        }
    }
    // With no entry for the name, the chooser starts at the location the application's classes
    // were loaded from.
    return MainFrame.class.getProtectionDomain().getCodeSource().getLocation().getPath();
}

private void setExtensionLastPath(String nameExt,String path) {
    for (String s : lastpaths) {
        if (s.startsWith(nameExt+"*")) {
            // Returning right after the removal keeps the for-each from continuing over a modified
            // list; the updated entry moves to the end.
            lastpaths.remove(s);
            String entry = nameExt  + "*" + path;
            lastpaths.add(entry);
            return;
        }
    }
    //not added
    String entry = nameExt + "*" + path;
    lastpaths.add(entry);

}

    public String open(String extension,String extensionName){
        // The asterisk is the entry separator, so it is stripped from the name before lookup and
        // storage; "Images (*.png)" becomes "Images (.png)".
        if(extensionName.contains("*")){
            extensionName = extensionName.replace("*","");
        }
       String lastpath= getExtensionLastPath(extensionName);
        if(lastpath!=null){
            lastpath.replace("*","");
        }

        JFileChooser jfc = new JFileChooser(lastpath);
        // The words images and models select fixed extension sets with an image preview; any other
        // value is itself the only allowed extension.
        if (extension.equals("images")) {
            jfc.setFileFilter(new FileNameExtensionFilter(extensionName, "JPG", "PNG", "BMP", "GIF"));
            jfc.setFileView(new ImageFileView());
            jfc.setAccessory(new ImagePreview(jfc));
        }else if (extension.equals("models")) {
            jfc.setFileFilter(new FileNameExtensionFilter(extensionName, "OBJ", "AMF"));
            jfc.setFileView(new ImageFileView());
            jfc.setAccessory(new ImagePreview(jfc));
        }else {
            jfc.setFileFilter(new FileNameExtensionFilter(extensionName, extension));
        }
        Action details = jfc.getActionMap().get("viewTypeDetails");
        details.actionPerformed(null);
        jfc.setPreferredSize(new Dimension(700,500));
        String fileName;

        Component parent=null;
        // The dialog is owned by the main frame only when the project's tool is 1.
        if(Project.getInstance().tool==1)
            parent=MainFrame.getInstance();
        if ( jfc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION)
        {
            String name;
            // The parent directory, not the file, is remembered for this type; a cancelled dialog
            // returns null and stores nothing.
            lastpath = jfc.getSelectedFile().getParent();
            fileName = jfc.getSelectedFile().getAbsolutePath();
            StringTokenizer st = new StringTokenizer(fileName, "\\");
            name = null;
            while (st.hasMoreTokens()) {
                name = st.nextToken();

            }

            setExtensionLastPath(extensionName,lastpath);

            return fileName;

        }
        return null;
    }


}
