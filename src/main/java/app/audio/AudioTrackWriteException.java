/*
 * Failure while writing audio, keeping the error code, the Format and whether it is
 * recoverable; the message is a fixed prefix followed by the code.
 */
package app.audio;

import androidx.media3.common.Format;

public final class AudioTrackWriteException extends Exception {
	public final boolean isRecoverable;
	public final int errorCode;
	public final Format format;

	public AudioTrackWriteException(int errorCode, Format format, boolean isRecoverable) {
		super("AudioTrack write failed: " + errorCode);
		this.isRecoverable = isRecoverable;
		this.errorCode = errorCode;
		this.format = format;
	}
}
