/*
 * Wraps the BASS native audio library around a single music track. The constructor loads the
 * native libraries, checks their versions and opens the output device. After that, loadMasterMusic
 * creates the stream that play, stop, seek, volume and time queries act on. The stream handle is
 * static, so every Audio object and the static setVolume share it, while getInstance lazily makes
 * one object. Stopping records the byte position in pos and playing seeks back to it, which gives
 * pause and resume; times are exchanged in tenths of a second.
 */
package sound;

import java.nio.ByteBuffer;

import jouvieje.bass.Bass;
import jouvieje.bass.BassInit;
import jouvieje.bass.exceptions.BassException;
import jouvieje.bass.structures.HSTREAM;

public class Audio {
	/**
	 * Returns its argument unchanged; the constructor passes the device index and the frequency
	 * through these two methods.
	 */
	public static int forceNoSoundDevice(int device) {
		return device;
	}
	public static int forceFrequency(int freq) {
		return freq;
	}

	
	static HSTREAM masterStream = null;
	public long pos = 0;
	private long currentTime = 0;
	private long prevTime = 0;
	public static HSTREAM getMasterStream() {
		return masterStream;
	}
	ByteBuffer bbMusicBuffer;
	
	/**
	 * Each failed step prints a message and returns early, so the object still exists but the
	 * output device is left uninitialised.
	 */
	public Audio() {
		try {
			BassInit.loadLibraries();
		} catch (BassException ex) {
			System.out.println("Bass Error: " + ex.getMessage());
			return;
		}
		
		if (BassInit.NATIVEBASS_LIBRARY_VERSION() != BassInit.NATIVEBASS_JAR_VERSION()) {
			System.out.println("Error!  NativeBass library version (" + BassInit.NATIVEBASS_LIBRARY_VERSION() + ") is different to jar version (" + BassInit.NATIVEBASS_JAR_VERSION() + ")");
			return;
		}
		// The high 16 bits of the loaded library's version must equal the version the binding
		// expects.
		if (((Bass.BASS_GetVersion() & 0xffff0000) >> 16) != BassInit.BASSVERSION()) {
			System.out.println("An incorrect version of BASS.DLL was loaded");
			return;
		}
		// Initialize default output device
		if (!Bass.BASS_Init(forceNoSoundDevice(-1), forceFrequency(44100), 0, null, null)) {
			System.out.println("Can't initialize device");
		}

	}
	private static Audio instance = null;
	/**
	 * The first call builds the object, which loads the libraries and opens the device; later
	 * calls return that same object.
	 */
	public static Audio getInstance() {
		if (instance == null) instance = new Audio();
		return instance;
	}
	public void loadMasterMusic(String filename) {
		System.out.println("Loading music: " + filename);
    	// The previous stream is stopped before its handle is replaced, and pos is reset so the
    	// next play starts from the beginning.
    	if (masterStream != null) {
    		Bass.BASS_ChannelStop(masterStream.asInt());
    	}
        masterStream = Bass.BASS_StreamCreateFile(false, filename, 0, 0, 131072);
        pos = 0;
    }
	public void playMasterMusic() {

		if (masterStream != null) {
            // reposition stream
            Bass.BASS_ChannelSetPosition(masterStream.asInt(), pos,
                    0);
        	if (!Bass.BASS_ChannelPlay(masterStream.asInt(), false)) {
    			System.out.println("Can't play stream");
    		}
		}
	}
	public void stopMasterMusic() {

		if (masterStream != null) {
			// Positions are byte offsets, as the BASS_ChannelBytes2Seconds conversions elsewhere
			// show; saving one here lets playMasterMusic resume from this point.
			pos = Bass.BASS_ChannelGetPosition(masterStream.asInt(), 0);
			Bass.BASS_ChannelStop(masterStream.asInt());
			
		}
	}
	public float getTime() {
		if (masterStream != null) {

			double position = Bass.BASS_ChannelGetPosition(masterStream.asInt(), 0);
			double len = Bass.BASS_ChannelGetLength(masterStream.asInt(), 0);
			double time = Bass.BASS_ChannelBytes2Seconds(masterStream.asInt(), (long) len);
			prevTime = currentTime;
			// position/len*seconds gives elapsed seconds, and *1000/100 turns that into tenths:
			// halfway through a 180 s track gives 0.5*180*1000/100 = 900.
			currentTime = (long) ((position / len * time * 1000) / 100);
			return (float) ((position / len * time * 1000) / 100);
		} 
		return 0;
	}

	public float getMasterFreq() {
        return 0;
	}
	public static void setVolume(int vol) {
		if (masterStream != null) {
			// vol is a percentage, so 50 becomes 0.5.
			float volume = vol / 100f;
			Bass.BASS_ChannelSetAttribute(masterStream.asInt(), 2, volume);
		}
	}
	public void setTime(double currentTime) {
		if (masterStream != null) {
			long len = Bass.BASS_ChannelGetLength(masterStream.asInt(), 0);
			double time = Bass.BASS_ChannelBytes2Seconds(masterStream.asInt(), len);
			// Inverse of getTime: the argument is in tenths of a second, so 900 on a 180 s track
			// gives p = 90000*len/180000 = len/2. The parameter shadows the field, so the field is
			// left unchanged.
			double m= currentTime*100;
			double p = m*len/(time*1000);
			Bass.BASS_ChannelSetPosition(masterStream.asInt(), (long) p,
                  0);
			pos = (long)p;
		} 
	}

	public boolean isMasterPlaying() {
		return true;
	}
	public float getLength() {
		if (masterStream != null) {
			long len = Bass.BASS_ChannelGetLength(masterStream.asInt(), 0);
			double time = Bass.BASS_ChannelBytes2Seconds(masterStream.asInt(), len);
			// Length in tenths of a second, to match getTime: a 180 s track gives 1800.
			return (float) (time * 10);
		} 
		return 0;
	}

}
