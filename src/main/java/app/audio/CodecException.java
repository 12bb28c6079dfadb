/*
 * Exception that keeps the Format in use, built either around an UnhandledAudioFormatException cause or a
 * plain message.
 */
package app.audio;

import androidx.media3.common.Format;
import androidx.media3.common.audio.AudioProcessor;

public final class CodecException extends Exception {

	public CodecException(AudioProcessor.UnhandledAudioFormatException cause, Format format) {
		super(cause);
		this.format = format;
	}

	public final Format format;

	public CodecException(String message, Format format) {
		super(message);
		this.format = format;
	}
}
