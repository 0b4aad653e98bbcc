/*
 * Stand-in for org.jdesktop.jdic.filetypes.AssociationNotRegisteredException, outside code that can't be had here:
 * thrown when the extension has no association.
 */
package org.jdesktop.jdic.filetypes;

public class AssociationNotRegisteredException extends Exception {

	public AssociationNotRegisteredException(String message) {
		super(message);
	}
}
