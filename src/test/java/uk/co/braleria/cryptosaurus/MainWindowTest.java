/*
 * Drives MainWindow through its methods, menu actions and Swing components. Helpers find
 * components by type and wait for a showing window that holds one. They fire an action later on
 * the event thread, so a modal dialog it opens leaves the test thread free, and then answer the
 * file chooser and passphrase prompt. The tests check that extraction stays inside its folder,
 * that loading fills the list and enables save, mail and extract until clear empties it, and that
 * a cancelled passphrase writes or mails nothing.
 */
package uk.co.braleria.cryptosaurus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Needs a display: run under Xvfb.
 */
public class MainWindowTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each getInputStream call starts a fresh stream over the same bytes, so an entry can be read
	 * more than once.
	 */
	private static ByteUnit unit(final String name, final byte[] bytes) {
		return new ByteUnit() {
			public String getName() {
				return name;
			}

			public InputStream getInputStream() {
				return new ByteArrayInputStream(bytes);
			}
		};
	}

	@Test
	public void extractWritesIntoFolderOnly() throws Exception {
		File out = tmp.newFolder("out");
		MainWindow mw = new MainWindow();
		mw.extract(out, unit("a.txt", new byte[] { 7, 8 }));
		assertArrayEquals(new byte[] { 7, 8 }, Files.readAllBytes(new File(out, "a.txt").toPath()));
		try {
			// A name with a parent step must fail with IOException and leave nothing in the folder
			// above out.
			mw.extract(out, unit("../x", new byte[] { 1 }));
			fail();
		} catch (IOException e) {
			assertFalse(new File(tmp.getRoot(), "x").exists());
		}
		mw.dispose();
	}

	/**
	 * Depth first: each child is tested before the search descends into it, and null means no
	 * match anywhere.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void loadedFilesAreListedUntilCleared() throws Exception {
		final File a = tmp.newFile("a.txt");
		final File folder = tmp.newFolder("folder");
		new File(folder, "b.txt").createNewFile();
		new File(folder, "c.txt").createNewFile();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				MainWindow mw = new MainWindow();
				JMenuBar menus = mw.getJMenuBar();
				// Actions are picked by menu and item index, so reordering the menus changes what
				// these tests press.
				Action save = menus.getMenu(0).getItem(1).getAction();
				Action mail = menus.getMenu(0).getItem(2).getAction();
				Action extract = menus.getMenu(1).getItem(1).getAction();
				ListModel list = find(mw.getContentPane(), JList.class).getModel();

				mw.loadFiles(Arrays.asList(a, folder));
				// a.txt plus the folder's two files; getByteUnits sorts the folder's children, so
				// c.txt comes last.
				assertEquals(3, list.getSize());
				assertEquals("c.txt", ((ByteUnit) list.getElementAt(2)).getName());
				assertTrue(save.isEnabled() && mail.isEnabled() && extract.isEnabled());

				// the toolbar's first button is "clear"
				((AbstractButton) find(mw.getContentPane(), JToolBar.class).getComponentAtIndex(0)).doClick();
				assertEquals(0, list.getSize());
				assertFalse(save.isEnabled() || mail.isEnabled() || extract.isEnabled());
				mw.dispose();
			}
		});
	}

	/** The first showing window that is, or holds, a component of the type, looked for on as many tries. */
	private static <T> T showing(Class<T> type, int tries) throws Exception {
		// Each try waits for queued events, scans all windows, then sleeps 100 ms, so 50 tries
		// give a dialog about five seconds to appear.
		for (int i = 0; i < tries; i++) {
			// what the event thread has queued runs first
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
			for (Window w : Window.getWindows()) {
				T found = type.isInstance(w) ? type.cast(w) : find(w, type);
				// Only showing windows count, since a PassphraseDialog hidden for reuse still
				// holds its components.
				if (w.isShowing() && found != null) {
					return found;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	private static void choose(final Action action) {
		// invokeAndWait would block here while the action's modal dialog waits, leaving no thread
		// to answer it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				action.actionPerformed(null);
			}
		});
	}

	private void nameInSaveDialog(final String name) throws Exception {
		final JFileChooser chooser = showing(JFileChooser.class, 50);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(new File(tmp.getRoot(), name));
				chooser.approveSelection();
			}
		});
	}

	/** Types pass into the passphrase prompt, or closes it for null, and returns the message then shown. */
	private static JOptionPane answerPassphrase(final String pass, int tries) throws Exception {
		final PassphraseDialog pd = showing(PassphraseDialog.class, 50);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// A window-closing event hides the dialog with no passphrase; otherwise the
				// field's action event counts as OK.
				if (pass == null) {
					pd.dispatchEvent(new WindowEvent(pd, WindowEvent.WINDOW_CLOSING));
				} else {
					JPasswordField field = find(pd, JPasswordField.class);
					field.setText(pass);
					field.postActionEvent();
				}
			}
		});
		// With one try, null means no message appeared right after the answer.
		return showing(JOptionPane.class, tries);
	}

	@Test
	public void saveNamesItsCryptuleAndCancelSavesOrMailsNothing() throws Exception {
		MainWindow mw = new MainWindow();
		mw.loadFiles(Arrays.asList(tmp.newFile("a.txt")));
		Action save = mw.getJMenuBar().getMenu(0).getItem(1).getAction();
		Action mail = mw.getJMenuBar().getMenu(0).getItem(2).getAction();
		File crpt = new File(tmp.getRoot(), "out.crpt");

		// Naming the file then cancelling the passphrase must show no message and leave no
		// out.crpt.
		choose(save);
		nameInSaveDialog("out");
		assertNull(answerPassphrase(null, 1));
		assertFalse(crpt.exists());

		// no mailer is started with an empty attachment
		choose(mail);
		assertNull(answerPassphrase(null, 1));
		// No child process means no mailer was started.
		assertEquals(0, ProcessHandle.current().children().count());

		choose(save);
		nameInSaveDialog("out");
		// The confirmation names out.crpt, and reopening the file with the same passphrase finds
		// its one entry.
		assertEquals("created out.crpt", answerPassphrase("pw", 50).getMessage());
		assertEquals(1, new Cryptule().getCrptFile(crpt).extractArchive("pw").size());
		mw.dispose();
	}
}
