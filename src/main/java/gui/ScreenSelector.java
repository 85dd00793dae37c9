/*
 * Startup dialog that lists each distinct resolution of the default screen. Start writes the
 * chosen width and height into Player2's static fields and then sets Player2.can_start to 1, which
 * Player2's polling timer waits for; Quit or closing the window exits the process.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class ScreenSelector extends JFrame
{
	ScreenSelector frame = this;
	
	public DisplayMode newMode = null;
	
	private static final long serialVersionUID = 1L;
    private JList listSelect;
    private JButton btnStart = new JButton("Start!");
    private JButton btnCancel = new JButton("Quit");
    private ImageIcon icon;
    public int selected = -1;
    DisplayMode newmode = null;
    Thread toRun = null;
    
    ArrayList<String> screens = new ArrayList<String>();
    ArrayList<Point2D.Float> sizes = new ArrayList<Point2D.Float>();
    public ScreenSelector()
    {
    	 
    	    // Requests the Windows look and feel; where it is unavailable, the stack trace is
    	    // printed and the default look and feel stays.
    	    try {
    	    	 UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (UnsupportedLookAndFeelException e) {
				e.printStackTrace();
			}
    	  
    	   
    	GraphicsDevice dev = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		dev.getDisplayMode();
		
    	// Modes of the same size with different depth or refresh rate collapse into one entry, for
    	// example 1920x1080 at 60 Hz and at 144 Hz become one "1920 x 1080". screens and sizes are
    	// appended together, so a list index is also the matching index into sizes.
    	DisplayMode[] modes = dev.getDisplayModes();
    	for(DisplayMode m : modes)
    	{
    		String newName = m.getWidth() + " x " + m.getHeight();
    		if(!screens.contains(newName))
    		{
    			sizes.add(new Point2D.Float(m.getWidth(), m.getHeight()));
    			screens.add(newName);
    		}
    	}
    	icon = new ImageIcon("logo.png");
    	
    	setSize(266, 500);
    	listSelect = new JList(screens.toArray());
        listSelect.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        listSelect.setVisibleRowCount(-1);
    	JScrollPane splist = new JScrollPane(listSelect);
    	splist.setSize(200, 100);
    	JButton imgbtn = new JButton(icon);
    	imgbtn.setBorder(BorderFactory.createEmptyBorder());
    	imgbtn.setBorderPainted(false);
    	imgbtn.setEnabled(false);
    	JPanel panStuff = new JPanel(new BorderLayout());
    	JPanel panResolution = new JPanel(new BorderLayout());
    	// The first entry is preselected, so Start normally has a selection; with no modes the
    	// index is -1 and Start exits with -1.
    	listSelect.setSelectedIndex(0);
    	
    	panResolution.add(splist, BorderLayout.CENTER);

    	
    	JPanel panDemoDie = new JPanel();
    	JLabel label = new JLabel("eXtrait - lights.off");
    	Font f = new Font("SansSerif",Font.PLAIN,25);
    	label.setFont(f);
    	
    	
    	panDemoDie.add(btnStart, BorderLayout.EAST);
    	panDemoDie.add(btnCancel, BorderLayout.WEST);
    	panStuff.add(panResolution, BorderLayout.CENTER);
    	panStuff.add(imgbtn, BorderLayout.WEST);
    	panStuff.add(panDemoDie, BorderLayout.SOUTH);
    	panStuff.add(label, BorderLayout.NORTH);
    	setTitle("Demo 2015");
    	setResizable(false);
    	setLocationRelativeTo(null);
    	add(panStuff);
    	addWindowListener(new WindowAdapter() 
    	{
            public void windowClosing(WindowEvent ev) {
        		System.exit(0);
            }
        });
    	
    	
    	
    	btnCancel.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
						frame.setVisible(false);
				        selected = -2;
				        System.exit(0);
			}
		});
    	
    	
    	btnStart.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
					frame.setVisible(false);
					if(listSelect.getSelectedIndex() > -1)
					{

						// The Point2D.Float values are cast back to int for Player2's WIDTH and
						// HEIGHT.
						Point2D p = sizes.get(listSelect.getSelectedIndex());
						Player2.WIDTH = (int) p.getX();
						Player2.HEIGHT = (int) p.getY();
						frame.dispose();
						// Set last, after WIDTH and HEIGHT, so Player2's timer never sees stage 1
						// without dimensions.
						Player2.can_start = 1;
					}
					else
						System.exit(-1);
			}
		});
    }
}
