/*
 * Failure of audio track setup; the message includes the error code, the three config values, the
 * info and a recoverable tag.
 */
package app.audio;

import androidx.media3.common.Format;

public final class AudioTrackInitException extends Exception {
	public final boolean recoverable;

	public final int errorCode;

	public AudioTrackInitException(int errorCode, int configFirst, int configSecond, int configThird, Format info, boolean recoverable, RuntimeException cause) {
		// Code 7 with config (1, 2, 3) gives "AudioTrack init failed 7 Config(1, 2, 3) " plus the
		// info's text, then " (recoverable)" when flagged.
		super(new StringBuilder("AudioTrack init failed ").append(errorCode).append(" Config(").append(configFirst).append(", ").append(configSecond).append(", ").append(configThird).append(") ").append(info).append(recoverable ? " (recoverable)" : "").toString(), cause);
		this.errorCode = errorCode;
		this.recoverable = recoverable;
	}
}
