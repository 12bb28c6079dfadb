/*
 * Failure of audio track setup; the message includes the track state, the three config values, the
 * format and a recoverable tag.
 */
package app.audio;

import androidx.media3.common.Format;

public final class AudioTrackInitException extends Exception {
	public final boolean isRecoverable;

	public final int audioTrackState;

	public AudioTrackInitException(int audioTrackState, int sampleRate, int channelConfig, int bufferSize, Format format, boolean isRecoverable, RuntimeException cause) {
		// Code 7 with config (1, 2, 3) gives "AudioTrack init failed 7 Config(1, 2, 3) " plus the
		// format's text, then " (recoverable)" when flagged.
		super(new StringBuilder("AudioTrack init failed ").append(audioTrackState).append(" Config(").append(sampleRate).append(", ").append(channelConfig).append(", ").append(bufferSize).append(") ").append(format).append(isRecoverable ? " (recoverable)" : "").toString(), cause);
		this.audioTrackState = audioTrackState;
		this.isRecoverable = isRecoverable;
	}
}
