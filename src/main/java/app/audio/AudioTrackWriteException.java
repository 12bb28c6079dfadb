/*
 * Failure while writing audio, keeping the error code, the r.p_2 info and whether it is
 * recoverable; the message is built by C1.c_2.d from the code and a fixed prefix.
 */
package app.audio;

public final class AudioTrackWriteException extends Exception {
	public final boolean recoverable;
	public final int errorCode;
	public final r.p_2 info;

	public AudioTrackWriteException(int errorCode, r.p_2 info, boolean recoverable) {
		super(C1.c_2.d(errorCode, "AudioTrack write failed: "));
		this.recoverable = recoverable;
		this.errorCode = errorCode;
		this.info = info;
	}
}
