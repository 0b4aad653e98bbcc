/*
 * Stand-in for org.jdesktop.jdic.filetypes.AssociationAlreadyRegisteredException, outside code that can't be had here:
 * thrown when the extension has an association already.
 */
package org.jdesktop.jdic.filetypes;

public class AssociationAlreadyRegisteredException extends Exception {

	public AssociationAlreadyRegisteredException(String message) {
		super(message);
	}
}
