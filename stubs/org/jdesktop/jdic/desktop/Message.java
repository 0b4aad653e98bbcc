/*
 * Stand-in for org.jdesktop.jdic.desktop.Message, outside code that can't be had here: a mail
 * message to be handed to the desktop's mailer, holding the paths of its attachments.
 */
package org.jdesktop.jdic.desktop;

import java.util.List;

public class Message {
	List<String> attachments;

	public void setAttachments(List<String> attachments) {
		this.attachments = attachments;
	}
}
