/*
 * Exception that keeps the r.p_2 format that was in use, built either around an s.c_2 cause or a
 * plain message.
 */
package app.audio;

public final class CodecException extends Exception {

	public CodecException(s.c_2 codecException, r.p_2 format) {
		super(codecException);
		this.format = format;
	}

	public final r.p_2 format;

	public CodecException(String message, r.p_2 format) {
		super(message);
		this.format = format;
	}
}
