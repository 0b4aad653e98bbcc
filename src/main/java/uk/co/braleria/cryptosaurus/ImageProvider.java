/*
 * Hands out images and icons loaded by name from the class path through one shared instance;
 * getImage unwraps the ImageIcon that getIcon builds.
 */
package uk.co.braleria.cryptosaurus;

import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads the program's images from the class path.
 */
public class ImageProvider {
	private static final ImageProvider instance = new ImageProvider();

	public static ImageProvider getInstance() {
		return instance;
	}

	public Image getImage(String name) {
		return ((ImageIcon) getIcon(name)).getImage();
	}

	public Icon getIcon(String name) {
		return new ImageIcon(ImageProvider.class.getClassLoader().getResource(name));
	}
}
