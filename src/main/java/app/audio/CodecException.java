/*
 * Exception that keeps the r.p_2 format that was in use, built either around an s.c_2 cause or a
 * plain message.
 */
package app.audio;

import androidx.media3.common.Format;
import androidx.media3.common.audio.AudioProcessor;

public final class CodecException extends Exception {

	public CodecException(AudioProcessor.UnhandledAudioFormatException codecException, Format format) {
		super(codecException);
		this.format = format;
	}

	public final Format format;

	public CodecException(String message, Format format) {
		super(message);
		this.format = format;
	}
}
