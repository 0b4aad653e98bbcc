/*
 * Stand-in for ns.MacApp, outside code that can't be had here. It hands the application menu's
 * About, Preferences, open file and quit to the JDK's java.awt.Desktop handlers where the platform
 * supports them.
 */
package ns;

import java.awt.Desktop;
import java.io.File;

public class MacApp {

	public interface MacImplementation {
		boolean hasPrefsDialog();

		void about();

		void preferences();

		void openFile(File f);

		boolean quit();

		void printFile(File f);

		void reOpenApplication();

		void openApplication();
	}

	/**
	 * True only on Mac OS X, read from os.name.
	 */
	public static boolean isMac() {
		return System.getProperty("os.name").toLowerCase().startsWith("mac os x");
	}

	public MacApp(final MacImplementation impl) {
		if (!Desktop.isDesktopSupported()) {
			return;
		}
		Desktop d = Desktop.getDesktop();
		if (d.isSupported(Desktop.Action.APP_ABOUT)) {
			d.setAboutHandler(e -> impl.about());
		}
		if (impl.hasPrefsDialog() && d.isSupported(Desktop.Action.APP_PREFERENCES)) {
			d.setPreferencesHandler(e -> impl.preferences());
		}
		if (d.isSupported(Desktop.Action.APP_OPEN_FILE)) {
			d.setOpenFileHandler(e -> {
				for (File f : e.getFiles()) {
					impl.openFile(f);
				}
			});
		}
		if (d.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			d.setQuitHandler((e, response) -> {
				if (impl.quit()) {
					response.performQuit();
				} else {
					response.cancelQuit();
				}
			});
		}
	}
}
