/*
 * Stand-in for org.jdesktop.jdic.desktop.Desktop, outside code that can't be had here. open hands
 * on to java.awt.Desktop; mail starts Debian's xdg-email with the message's attachments and does
 * not wait for the mailer.
 */
package org.jdesktop.jdic.desktop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Desktop {

	public static void open(File f) throws DesktopException {
		if (!java.awt.Desktop.isDesktopSupported()
				|| !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN)) {
			throw new DesktopException("opening files is not supported here");
		}
		try {
			java.awt.Desktop.getDesktop().open(f);
		} catch (IOException e) {
			throw new DesktopException("no program opens " + f, e);
		}
	}

	public static void mail(Message message) throws DesktopException {
		List<String> command = new ArrayList<String>();
		command.add("xdg-email");
		for (String attachment : message.attachments) {
			command.add("--attach");
			command.add(attachment);
		}
		try {
			new ProcessBuilder(command).inheritIO().start();
		} catch (IOException e) {
			throw new DesktopException("couldn't start the mailer", e);
		}
	}
}
