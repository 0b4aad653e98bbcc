package uk.co.braleria.cryptosaurus;

/**
 * Thrown when a cryptule's contents can't be read, most often because of a wrong passphrase.
 */
public class CannotReadException extends Exception {

	public CannotReadException(String message, Throwable cause) {
		super(message, cause);
	}
}
