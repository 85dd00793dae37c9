/*
 * Stand-in for the BASS sound library's Java binding (stubs/): a stream handle.
 */
package jouvieje.bass.structures;

public class HSTREAM {
	private final int handle;

	public HSTREAM(int handle) {
		this.handle = handle;
	}

	public int asInt() {
		return handle;
	}
}
