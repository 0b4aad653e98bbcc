/*
 * Stand-in for org.jdesktop.jdic.desktop.DesktopException, outside code that can't be had here:
 * thrown when the desktop can't do what was asked.
 */
package org.jdesktop.jdic.desktop;

public class DesktopException extends Exception {

	public DesktopException(String message) {
		super(message);
	}

	public DesktopException(String message, Throwable cause) {
		super(message, cause);
	}
}
