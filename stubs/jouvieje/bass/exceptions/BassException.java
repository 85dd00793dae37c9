/*
 * Stand-in for the BASS sound library's Java binding (stubs/). Thrown when the native library
 * cannot load; the stand-in never throws it.
 */
package jouvieje.bass.exceptions;

public class BassException extends Exception {
	private static final long serialVersionUID = 1L;

	public BassException(String message) {
		super(message);
	}
}
