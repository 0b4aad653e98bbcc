package uk.co.braleria.cryptosaurus;

/**
 * Thrown when the bytes of a ByteUnit can't be opened.
 */
public class CannotGetInputStreamException extends Exception {

	public CannotGetInputStreamException(String message) {
		super(message);
	}

	public CannotGetInputStreamException(String message, Throwable cause) {
		super(message, cause);
	}
}
