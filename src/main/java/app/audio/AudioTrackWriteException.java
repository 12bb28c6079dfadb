/*
 * Failure while writing audio, keeping the error code, the r.p_2 info and whether it is
 * recoverable; the message is built by C1.c_2.d from the code and a fixed prefix.
 */
package app.audio;

import androidx.media3.common.Format;

public final class AudioTrackWriteException extends Exception {
	public final boolean recoverable;
	public final int errorCode;
	public final Format info;

	public AudioTrackWriteException(int errorCode, Format info, boolean recoverable) {
		super("AudioTrack write failed: " + errorCode);
		this.recoverable = recoverable;
		this.errorCode = errorCode;
		this.info = info;
	}
}
