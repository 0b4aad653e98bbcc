/*
 * Stand-in for org.jdesktop.jdic.filetypes.RegisterFailedException, outside code that can't be had here:
 * thrown when the registry can't be written.
 */
package org.jdesktop.jdic.filetypes;

public class RegisterFailedException extends Exception {

	public RegisterFailedException(String message) {
		super(message);
	}
}
