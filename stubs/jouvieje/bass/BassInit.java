/*
 * Stand-in for the BASS sound library's Java binding (stubs/). There is no native library to
 * load; the versions agree so that sound.Audio initialises.
 */
package jouvieje.bass;

import jouvieje.bass.exceptions.BassException;

public class BassInit {
	static final int VERSION = 0x0204;

	public static void loadLibraries() throws BassException {
	}

	public static int NATIVEBASS_LIBRARY_VERSION() {
		return VERSION;
	}

	public static int NATIVEBASS_JAR_VERSION() {
		return VERSION;
	}

	public static int BASSVERSION() {
		return VERSION;
	}
}
