/*
 * Stand-in for org.jdesktop.jdic.filetypes.Association, outside code that can't be had here: the
 * file extensions of a file type, its description, icon and actions.
 */
package org.jdesktop.jdic.filetypes;

import java.util.ArrayList;
import java.util.List;

public class Association {
	final List<String> extensions = new ArrayList<String>();
	final List<Action> actions = new ArrayList<Action>();
	String description;
	String iconFileName;

	public void addFileExtension(String ext) {
		extensions.add(ext);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addAction(Action action) {
		actions.add(action);
	}

	public void setIconFileName(String iconFileName) {
		this.iconFileName = iconFileName;
	}

	public String toString() {
		return "extensions=" + extensions + " description=" + description + " actions=" + actions
				+ " icon=" + iconFileName;
	}
}
