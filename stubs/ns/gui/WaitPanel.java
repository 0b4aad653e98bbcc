/*
 * Stand-in for ns.gui.WaitPanel, outside code that can't be had here: a translucent panel laid
 * over other components while work runs, showing a line of text and taking the mouse clicks meant
 * for what lies under it.
 */
package ns.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class WaitPanel extends JPanel {
	private final JLabel label = new JLabel("", SwingConstants.CENTER);

	/**
	 * @param alpha how opaque the background is, 0 to 255
	 * @param text the text shown
	 * @param blockInput whether clicks on the panel are kept from the components under it
	 */
	public WaitPanel(int alpha, String text, boolean blockInput) {
		super(new BorderLayout());
		setOpaque(false);
		setBackground(new Color(255, 255, 255, alpha));
		add(label);
		setText(text);
		if (blockInput) {
			addMouseListener(new MouseAdapter() {
			});
		}
	}

	public void setText(String text) {
		label.setText(text);
	}

	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		super.paintComponent(g);
	}
}
