/*
 * Stand-in for org.jdesktop.jdic.filetypes.Action, outside code that can't be had here: a verb
 * such as "open" and the command the desktop runs for it.
 */
package org.jdesktop.jdic.filetypes;

public class Action {
	final String verb;
	final String command;

	public Action(String verb, String command) {
		this.verb = verb;
		this.command = command;
	}

	public String toString() {
		return verb + "=" + command;
	}
}
