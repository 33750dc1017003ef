/*
 * Holds raw output bytes and decodes them with a named charset; an unknown charset name becomes an
 * IllegalStateException.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class OutputBytes {
	public final byte[] bytes;

	public OutputBytes(final byte[] bytes) {
		this.bytes = bytes;
	}

	public final String decode(final String charsetName) {
		try {
			return new String(this.bytes, charsetName);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
