/*
 * Stand-in for org.jdesktop.jdic.filetypes.AssociationService, outside code that can't be had
 * here. It stands for the desktop's file-type registry: the user's associations are kept in
 * java.util.prefs, one node an extension, so a later run reads back what an earlier one
 * registered. No desktop reads them from there.
 */
package org.jdesktop.jdic.filetypes;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class AssociationService {
	private static final String ACTION = "action.";

	private final Preferences registry = Preferences.userRoot().node("org/jdesktop/jdic/filetypes");

	private boolean isRegistered(String ext) {
		try {
			return registry.nodeExists(ext);
		} catch (BackingStoreException e) {
			return false;
		}
	}

	/**
	 * The registered association for the extension, or null.
	 */
	public Association getFileExtensionAssociation(String ext) {
		if (!isRegistered(ext)) {
			return null;
		}
		Preferences node = registry.node(ext);
		Association a = new Association();
		a.addFileExtension(ext);
		a.setDescription(node.get("description", null));
		a.setIconFileName(node.get("icon", null));
		try {
			for (String key : node.keys()) {
				if (key.startsWith(ACTION)) {
					a.addAction(new Action(key.substring(ACTION.length()), node.get(key, null)));
				}
			}
		} catch (BackingStoreException e) {
			return null;
		}
		return a;
	}

	public void registerUserAssociation(Association a) throws AssociationAlreadyRegisteredException,
			RegisterFailedException {
		for (String ext : a.extensions) {
			if (isRegistered(ext)) {
				throw new AssociationAlreadyRegisteredException(ext + " is registered already");
			}
		}
		for (String ext : a.extensions) {
			Preferences node = registry.node(ext);
			if (a.description != null) {
				node.put("description", a.description);
			}
			if (a.iconFileName != null) {
				node.put("icon", a.iconFileName);
			}
			for (Action action : a.actions) {
				node.put(ACTION + action.verb, action.command);
			}
		}
		try {
			registry.flush();
		} catch (BackingStoreException e) {
			throw new RegisterFailedException(e.toString());
		}
	}

	public void unregisterUserAssociation(Association a) throws AssociationNotRegisteredException,
			RegisterFailedException {
		if (a == null) {
			throw new AssociationNotRegisteredException("no association given");
		}
		try {
			for (String ext : a.extensions) {
				if (!isRegistered(ext)) {
					throw new AssociationNotRegisteredException(ext + " is not registered");
				}
				registry.node(ext).removeNode();
			}
			registry.flush();
		} catch (BackingStoreException e) {
			throw new RegisterFailedException(e.toString());
		}
	}
}
