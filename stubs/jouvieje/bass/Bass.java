/*
 * Stand-in for the BASS sound library and its output device (stubs/). No sound is played: a
 * stream is a file that javax.sound.sampled can read (WAV, AIFF, AU), known by its length in bytes
 * and its bytes per second, and its position advances with the wall clock while it plays.
 */
package jouvieje.bass;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import jouvieje.bass.structures.HSTREAM;

public class Bass {

	private static class Channel {
		long length;
		double bytesPerSecond;
		long position;
		long playStartedAt = -1;
		float volume = 1;

		long currentPosition() {
			if (playStartedAt < 0)
				return position;
			long played = (long) ((System.currentTimeMillis() - playStartedAt) * bytesPerSecond / 1000.0);
			return Math.min(length, position + played);
		}
	}

	private static final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
	private static int nextHandle = 1;

	public static int BASS_GetVersion() {
		return BassInit.VERSION << 16;
	}

	/**
	 * Always reports success without opening an output device, unlike BASS, which fails when it
	 * cannot start the device.
	 */
	public static boolean BASS_Init(int device, int freq, int flags, Object win, Object clsid) {
		return true;
	}

	/**
	 * Returns null when the file can't be read as audio.
	 */
	public static synchronized HSTREAM BASS_StreamCreateFile(boolean mem, String file, long offset, long length, int flags) {
		// The mem, offset, length and flags arguments are ignored, unlike BASS, which honours
		// them.
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(file))) {
			AudioFormat f = in.getFormat();
			Channel c = new Channel();
			c.bytesPerSecond = f.getFrameRate() * f.getFrameSize();
			c.length = in.getFrameLength() * f.getFrameSize();
			channels.put(nextHandle, c);
			return new HSTREAM(nextHandle++);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Plays no sound, unlike BASS; the position only advances with the wall clock.
	 */
	public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
		Channel c = channels.get(handle);
		if (c == null)
			return false;
		if (restart)
			c.position = 0;
		if (c.playStartedAt < 0)
			c.playStartedAt = System.currentTimeMillis();
		return true;
	}

	public static synchronized boolean BASS_ChannelStop(int handle) {
		Channel c = channels.get(handle);
		if (c == null)
			return false;
		c.position = c.currentPosition();
		c.playStartedAt = -1;
		return true;
	}

	public static synchronized boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
		Channel c = channels.get(handle);
		if (c == null)
			return false;
		c.position = Math.max(0, Math.min(c.length, pos));
		if (c.playStartedAt >= 0)
			c.playStartedAt = System.currentTimeMillis();
		return true;
	}

	public static synchronized long BASS_ChannelGetPosition(int handle, int mode) {
		Channel c = channels.get(handle);
		return c == null ? -1 : c.currentPosition();
	}

	public static synchronized long BASS_ChannelGetLength(int handle, int mode) {
		Channel c = channels.get(handle);
		return c == null ? -1 : c.length;
	}

	public static synchronized double BASS_ChannelBytes2Seconds(int handle, long pos) {
		Channel c = channels.get(handle);
		return c == null ? -1 : pos / c.bytesPerSecond;
	}

	public static synchronized boolean BASS_ChannelSetAttribute(int handle, int attribute, float value) {
		Channel c = channels.get(handle);
		if (c == null)
			return false;
		c.volume = value;
		return true;
	}
}
