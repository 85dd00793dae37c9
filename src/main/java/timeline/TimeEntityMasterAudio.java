/*
 * Holds the master music file name as an editable variable and forwards playback calls to one
 * static Audio object that every instance shares.
 */
package timeline;

import java.io.File;
import java.util.ArrayList;

import sound.Audio;

import variables.FileNameVariable;
import variables.Variable;

public class TimeEntityMasterAudio extends TimeEntity{
	
	private boolean isPlaying=false;	
	public FileNameVariable filename=new FileNameVariable(1);
	
	
	static Audio audio=new Audio();
	
	//get the static audio
	public static Audio getAudio()
	{
		return audio;
	}
	
	public TimeEntityMasterAudio() {
		this.filename.group="Select Music";
	}
	
	public void playMusic()
	{
		audio.playMasterMusic();
	}
	public void stopMusic()
	{
		audio.stopMasterMusic();
	}
	public float GetTime()
	{
		return audio.getTime();
	}
	
	public boolean isPlaying()
	{
		return audio.isMasterPlaying();
	}

	@Override
	public ArrayList<Variable> getAttributes() {
		ArrayList<Variable> var=new ArrayList<Variable>();
		var.add(this.filename);
		return var;
	}
	/**
	 * Loads the full path when it names an existing file that is not a directory; otherwise only
	 * the last name segment is passed on, e.g. a missing /old/song.ogg loads as song.ogg.
	 */
	public void reloadMusic()
	{
		File f=new File(filename.getFilename());
		
		if (f.exists() && !f.isDirectory()) { 
			audio.loadMasterMusic(filename.getFilename());
		}
		else
			audio.loadMasterMusic(f.getName());
		
	}
}
