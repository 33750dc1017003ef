/*
 * An IOException that carries a numeric error code parsed from a process start failure message.
 */
package unnamed;

import java.io.IOException;

public final class ProcessStartException extends IOException {
	private final int errorCode;

	private ProcessStartException(final String message, final Throwable cause, final int errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * Parses the text between the last " error=" and the next ", ". For "x error=2, reason", the
	 * code is 2 and the message becomes prefix + " Error=2, reason". A missing part or a
	 * non-numeric code returns null.
	 */
	public static ProcessStartException fromStartFailure(final String prefix, final IOException e) {
      String message;
		if ((message = e.getMessage()) == null) {
			return null;
		}
      int index;
		if ((index = message.lastIndexOf(" error=")) == -1) {
			return null;
		}
      int end;
		if ((end = message.indexOf(", ", index)) == -1) {
			return null;
		}
		int errorCode;
		try {
			errorCode = Integer.parseInt(message.substring(index + 7, end));
		} catch (NumberFormatException t) {
			return null;
		}
		message = prefix + " Error=" + message.substring(index + 7);
		return new ProcessStartException(message, e, errorCode);
	}
}
