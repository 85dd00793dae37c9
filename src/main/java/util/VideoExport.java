/*
 * Renders the timeline frame by frame into an AVI file. Static fields hold the settings (format,
 * frame rate, bit depth, quality, file name) and the region to export, and the setters are meant
 * to run before export(). setRegion fills the region from the free range, the master audio span,
 * the span of all entities or a selected entity; export() passes it to exportSelection. For each
 * frame, exportSelection moves the timeline, renderer and master audio to that frame's time,
 * paints the GL canvas into an image and writes it, updating VideoExportGUI's progress bar.
 */
package util;

import ch.randelshofer.media.avi.AVIOutputStream;

import gui.App;
import gui.VideoExportGUI;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.swing.JOptionPane;

import opengl.Renderer;

import timeline.TimeEntity;
import timeline.TimeEntityMasterAudio;
import timeline.TimeLine;

public class VideoExport {
	
	public static enum RegionType {FREE, MUSIC, ALL, SELECTED }
	
	/**
	 * Timeline units; exportSelection divides them by 10 to get seconds, so the default 0..64
	 * lasts 6.4 s.
	 */
	public static double renderRegionStart = 0;
	public static double renderRegionEnd = 64;
	/**
	 * Kept apart from the active region so choosing FREE again restores these values.
	 */
	public static double renderRegionStartFree = 0;
	public static double renderRegionEndFree = 64;
	
	private static AVIOutputStream.VideoFormat format = AVIOutputStream.VideoFormat.JPG;
	private static double fps = 30;
	private static String outputFile = "output.avi";
	private static int bitDepth = 8;
	private static float quality = 1.0f;
	
	public VideoExport()
	{
		
	}
	
	public static void setBitDepth(int bdepth)
	{
		bitDepth = bdepth;
	}
	
	/**
	 * MUSIC leaves the region unchanged when there is no master audio or no audio on it; ALL with
	 * no entities gives 0..0, which export() skips; SELECTED needs a non-null entity.
	 */
	public static void setRegion(RegionType type, TimeEntity selected)
	{
		if (type == RegionType.FREE)
		{
			renderRegionStart = renderRegionStartFree;
			renderRegionEnd = renderRegionEndFree;
		}
		else if (type == RegionType.MUSIC)
		{
			if (TimeLine.getInstance().getMasterAudio() != null)
			if (TimeLine.getInstance().getMasterAudio().getAudio() != null)
			{
				double start = TimeLine.getInstance().getMasterAudio().getStartTime();
				double end = start + TimeLine.getInstance().getMasterAudio().getAudio().getLength();
				renderRegionStart = start;
				renderRegionEnd = end;
			}
		}
		else if (type == RegionType.ALL)
		{
			double startTime = 0, endTime = 0;
			boolean start = true;
			for (TimeEntity te : TimeLine.getInstance().getEntities())
			{
				if (start)
				{
					start = false;
					startTime = te.getStartTime();
					endTime = te.getEndTime();
				}
				else
				{
					if (startTime > te.getStartTime())
						startTime = te.getStartTime();
					if (endTime <te.getEndTime())
							endTime = te.getEndTime();
				}
			}
			renderRegionStart = startTime;
			renderRegionEnd = endTime;
		}
		else if (type == RegionType.SELECTED)
		{
			renderRegionStart = selected.getStartTime();
			renderRegionEnd = selected.getEndTime();
		}
	}
	
	public static void setFPS(int FPS)
	{
		fps = FPS;
	}
	
	public static void setQuality(int q)
	{
		// Percent to a 0..1 factor, for example 75 becomes 0.75.
		quality  = (float) q / 100.0f;
	}
	
	public static void setFormat(AVIOutputStream.VideoFormat FORMAT )
	{
		format = FORMAT;
	}

	public static void setFileName(String file)
	{
		outputFile = file;
	}
	
	public static void exportSelection(TimeEntity sel)
	{
		exportSelection(sel.getStartTime(), sel.getEndTime());
	}

	public static void exportWhereMusicIs()
	{
		if (TimeLine.getInstance().getMasterAudio() != null)
		{
			double start = TimeLine.getInstance().getMasterAudio().getStartTime();
			double end = start + TimeLine.getInstance().getMasterAudio().getAudio().getLength();
			exportSelection(start, end);
		}
	}
	
	/**
	 * Exports from the earliest entity start to the latest entity end; with no entities the range
	 * is 0..0 and no frame is written.
	 */
	public static void exportAll()
	{
		double startTime = 0,endTime = 0;
		boolean start = true;
		for (TimeEntity te : TimeLine.getInstance().getEntities())
		{
			if (start)
			{
				start = false;
				startTime = te.getStartTime();
				endTime = te.getEndTime();
			}
			else
			{
				if (startTime > te.getStartTime())
					startTime = te.getStartTime();
				if (endTime <te.getEndTime())
						endTime = te.getEndTime();
			}
		}
		exportSelection(startTime, endTime);
	}
	
	public static void export()
	{
		if (renderRegionStart < renderRegionEnd)
		exportSelection(renderRegionStart, renderRegionEnd);
	}
	
	/**
	 * With 0..64 at 30 fps: 6.4 s gives 192 frames and step = 64/192 ≈ 0.333 units, so each frame
	 * advances 1/30 s of timeline.
	 */
	public static void exportSelection(double startTime, double endTime)
	{
		double start = startTime / 10.0;
		double end = endTime / 10.0;
		
		// frames count
		double len = end-start;
		double frames = len*fps;
		
		double step = ((endTime - startTime) / frames);
		
		File file = new File(outputFile);
		AVIOutputStream out = null;
		
		String errorText = "";
		
		try {
			// If the stream cannot be opened, out stays null and the message is shown in the
			// dialog below.
			out = new AVIOutputStream(file, format, bitDepth);
		} catch (IOException e) {
			errorText = e.getMessage();
		}
		
		if (out != null)
		{
		out.setVideoCompressionQuality(quality);
		out.setTimeScale(1);
		out.setFrameRate((int)fps);
		
		BufferedImage img = getImageFromDepth(bitDepth);	
		
		// With start 0 this is 0 and is raised to 10, so the app refreshes every 10 frames; it
		// goes above 10 only if the start is more than 1000 times the range.
		int refreshStep = (int)((startTime / (endTime-startTime)) / 100.0);
		
		if (refreshStep < 10) 
			refreshStep = 10;
		int refresh = 0;

		VideoExportGUI.setProgress(0);
		for (double i = startTime; i < endTime; i+=step)
		{
			// Time only advances while the renderer is drawing the timeline; otherwise the frame
			// is still captured at the current state.
			if (Renderer.getInstance().getGLobjectToDraw() == TimeLine.getInstance())
			{
				int progress = (int)(100.0*(i-startTime) / (endTime-startTime));
				VideoExportGUI.setProgress(progress);
				
				if (i < endTime)
				{
					refresh++;
					if (refresh >= refreshStep)
					{
						refresh = 0;
						App.refreshAll();
					}
				}

				TimeLine.getInstance().setCurrentTime(i);
				Renderer.getInstance().setSceneTime((float) i);
				
				App.mainFrame.repaint();
				
			Renderer.getInstance().setSceneTime((float) i);
			TimeLine.getInstance().setCurrentTime(i);
			// set master audio
			if (TimeLine.getInstance().getMasterAudio() != null)
			if (TimeLine.getInstance().getMasterAudio().getAudio() != null)
			{
				// Audio time is relative to where the audio begins on the timeline, so frame 40
				// with audio starting at 30 plays from 10.
				TimeLine.getInstance().getMasterAudio().getAudio().setTime((i-TimeLine.getInstance().getMasterAudio().getStartTime()));
			}
			
			}
			
			// What size do we want our video in pixels?
			//
			Dimension size = App.getGLCanvasSize();

			// Create an image for the video
			//
			img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			// The image takes the canvas size anew for each frame; if both canvas kinds exist,
			// both paint into it.
			Graphics2D  g2 = img.createGraphics();

			if (App.GLCANVAS != null)
				App.GLCANVAS.paint(g2) ;

			if (App.GLJPANEL != null)
				App.GLJPANEL.paint(g2);
			
			if (img != null)
			try {
				// A failed write is printed and the loop goes on with the next frame.
				out.writeFrame(img);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		VideoExportGUI.setProgress(100);
		App.refreshAll();
		
		if (out != null)
		{
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		}
		else
		{
			JOptionPane.showMessageDialog(VideoExportGUI.getInstance(), "Error during export.\n" + errorText, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * A fixed seed gives the same palette on each call; the loops stop one short, so the last
	 * palette entry stays 0 in all three channels. Depths other than 4 and 8 fall back to RGB.
	 */
	private static BufferedImage getImageFromDepth(int depth)
	{
		BufferedImage img = null;
	Random rnd = new Random(0);
			switch (depth) {
			case 4:
				byte[] red = new byte[16];
				byte[] green = new byte[16];
				byte[] blue = new byte[16];
				// The first byte of each array corresponds to color index 0
				// The last byte of each array corresponds to color index 15
				for (int i = 0; i < 16 - 1; i++) {
					red[i] = (byte)rnd.nextInt(16);
					green[i] = (byte)rnd.nextInt(16);
					blue[i] = (byte)rnd.nextInt(16);
				}
				IndexColorModel icm = new IndexColorModel(4, 16, red, green, blue);
				// 4 bits per pixel packed into bytes with the 16-entry palette.
				img = new BufferedImage(320, 160, BufferedImage.TYPE_BYTE_BINARY, icm);
				break;
			case 8:
				red = new byte[256];
				green = new byte[256];
				blue = new byte[256];
				// The first byte of each array corresponds to color index 0
				// The last byte of each array corresponds to color index 255
				for (int i = 0; i < 256 - 1; i++) {
					red[i] = (byte) rnd.nextInt(256);
					green[i] = (byte) rnd.nextInt(256);
					blue[i] = (byte) rnd.nextInt(256);
				}
				icm = new IndexColorModel(8, 256, red, green, blue);
				img = new BufferedImage(320, 160, BufferedImage.TYPE_BYTE_INDEXED, icm);
				break;
				
			default:
				img = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
			}
		return img;
	}
}
