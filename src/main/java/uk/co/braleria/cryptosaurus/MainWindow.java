/*
 * Builds the main Swing frame around a FilePanel, offering the panel's actions in New and Open
 * menus and in a toolbar. On Mac the about, open-file and quit events go to MacApp callbacks;
 * elsewhere a Help menu opens the about dialog. main registers the file association first, then on
 * the event thread creates the window and hands the command-line paths to the panel. The frame
 * also offers an extract helper that copies a ByteUnit's stream into a file under a parent folder.
 * It rejects any entry name whose canonical path falls outside that folder.
 */
package uk.co.braleria.cryptosaurus;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

import ns.MacApp;

/**
 * The MainWindow.
 */
public class MainWindow extends JFrame {
	private static final Logger log = Logger.getLogger(MainWindow.class.getName());
	private AboutDialog aboutDialog;
    private FilePanel fp;

    /**
     * Resolves the destination from the entry name, checks containment, and only then opens any
     * streams.
     */
    public void extract(File parent, ByteUnit unit) throws IOException, CannotGetInputStreamException{

        File f = getExtractDestination(parent, unit);
        // Example: parent /tmp/out with name ../etc/x resolves to /tmp/etc/x. That path does not
        // start with /tmp/out/, so an IOException is thrown before any file is created.
        if(!isWithin(parent, f)) {
            throw new IOException("Entry name leads outside the extraction folder: " + unit.getName());
        }
        // Try-with-resources closes both streams, including when a read or write fails.
        try (InputStream is = unit.getInputStream();
                OutputStream os = new BufferedOutputStream(new FileOutputStream(f))) {
            int i;
            // Copies one byte at a time; the buffered stream batches the writes to disk.
            while((i=is.read())!= - 1) {
                os.write(i);
            }
        }
    }

    public File getExtractDestination(File parent, ByteUnit unit) {
         return new File(parent, unit.getName());
    }

    /**
     * A null parent means the current directory, since new File("") resolves to it canonically.
     * Canonical paths resolve .. segments so they cannot escape.
     */
    private static boolean isWithin(File parent, File f) throws IOException {
        File base = parent != null ? parent : new File("");
        String basePath = base.getCanonicalPath();
        // The trailing separator stops /tmp/out from matching a sibling such as /tmp/outside/f. It
        // also means a name that resolves to the folder itself is rejected.
        if(!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return f.getCanonicalPath().startsWith(basePath);
    }

	private static final boolean mac = System.getProperty(
        "os.name").toLowerCase().startsWith("mac os x");

	/**
	 * Shared cache filled by getImage on first use.
	 */
	static Image image;
    /**
     * Creates the main window with its menus and toolbar.
     */
    public MainWindow() throws HeadlessException {
        super("Cryptosaurus");
        super.setIconImage(ImageProvider.getInstance().getImage("icons/16/java_jar.png"));
        super.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        
        JPanel guiP = new JPanel(new BorderLayout());
        getContentPane().add(guiP);
        guiP.setFocusCycleRoot(true);
        guiP.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        fp = new FilePanel(this);
        fp.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        guiP.add(fp);

        JMenuBar menubar = new JMenuBar();
        super.setJMenuBar(menubar);
        JMenu fileMenu = new JMenu("New");
        menubar.add(fileMenu);

        fileMenu.add(fp.getAddFilesAction());
        fileMenu.add(fp.getCreateCrptAction());
        fileMenu.add(fp.getMailAction());
        JMenu openMenu = new JMenu("Open");
        menubar.add(openMenu);
        openMenu.add(fp.getOpenCrptAction());
        openMenu.add(fp.getExtractAction());

        // Only non-Mac systems get a Help menu; on Mac the about() callback opens the same dialog.
        if(!MacApp.isMac()) {
            JMenu helpMenu = new JMenu("Help");
            menubar.add(helpMenu);
            helpMenu.add(new AbstractAction("about..."){
                public void actionPerformed(ActionEvent e) {
                    showHelpDialog();

                }
            });
        }
        if(MacApp.isMac()) {
            log.info("is mac! registering application");
            new MacApp(new MacApp.MacImplementation(){
                public boolean hasPrefsDialog() {
                    return false;
                }

                public void about() {
                    showHelpDialog();
                }

                public void preferences() {

                }

                public void openFile(File f) {
                    // A file handed over by the system is passed to the panel as a one-element
                    // list.
                    fp.loadFiles(Arrays.asList(new File[]{f}));
                }

                public boolean quit() {
                    // Quitting goes ahead only when the user answers Yes.
                    int option = JOptionPane.showConfirmDialog(MainWindow.this,"Are you sure you want to quit?", "Quit?", JOptionPane.YES_NO_OPTION);
                    return option == JOptionPane.YES_OPTION;
                }

                public void printFile(File f) {

                }
                public void reOpenApplication() {

                }

                public void openApplication() {

                }
            });
        }

        JToolBar jtb = new JToolBar();
        guiP.add(jtb, BorderLayout.PAGE_START);
        jtb.add(fp.getClearAction());
        jtb.addSeparator();
        jtb.add(fp.getOpenCrptAction());
        jtb.add(fp.getExtractAction());
        jtb.addSeparator();
        jtb.add(fp.getAddFilesAction());
        jtb.add(fp.getCreateCrptAction());
        jtb.add(fp.getMailAction());

        // Dimensions for the MainWindow
		setSize(650, 400);
    }

    /**
     * Registers the .crpt file type, then opens the window with the files named on the command
     * line: one .crpt file opens that archive.
     */
    public static void main(final String[] args) {
        // Registration runs on the calling thread before any Swing work; its errors are printed,
        // not thrown.
        new Installer().install();
        // The window is built and shown on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                MainWindow mw = new MainWindow();
                mw.setVisible(true);
                List<File> files = new ArrayList<File>();
                for (String arg : args) {
                    files.add(new File(arg));
                }
                mw.loadFiles(files);
            }
        });
    }

    /**
     * Null or empty lists are ignored, so the panel is called only with at least one file, for
     * example when main has no arguments.
     */
    public void loadFiles(List<File> files) {
        if(files != null && files.size() > 0)
        fp.loadFiles(files);
    }


	/**
	 * Modal dialog that hides instead of disposing when closed, so showHelpDialog can reuse one
	 * instance.
	 */
	class AboutDialog extends JDialog {
		public AboutDialog(Frame owner) throws HeadlessException {
			super(owner, "About Cryptosaurus", true);
			super.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			final JPanel mainPan = new JPanel(new BorderLayout());
			getContentPane().add(mainPan);
			mainPan.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
			try {
				// Loads about.html from the system classpath; if reading it throws IOException, a
				// plain text area is shown instead.
				URL url = ClassLoader.getSystemResource("about.html");
				System.out.println("url="+url);
				JEditorPane jep = new JEditorPane(url);
				jep.setEditable(false);
				mainPan.add(jep);
			} catch (IOException e) {
				log.log(Level.WARNING, "couldn't load about.html", e);
				JTextArea jta = new JTextArea("Cryptosaurus\n(c) 2005 Nimbus Works");
				jta.setEditable(false);
				mainPan.add(jta);
			}

			setSize(450,280);
			setLocationRelativeTo(owner);
		}
	}

	/**
	 * Creates the dialog on first use only and re-centres it on each call; setVisible blocks until
	 * it closes because the dialog is modal.
	 */
	private void showHelpDialog() {
		if(aboutDialog==null) {
			aboutDialog = new AboutDialog(this);
		}
		aboutDialog.setLocationRelativeTo(this);
		aboutDialog.setVisible(true);
	}

	/**
	 * Reads the resource byte by byte into a 2000-byte array, then trims it to the bytes actually
	 * read. Example: a 1500-byte resource reaches end of stream at index 1500 and is copied into a
	 * 1500-byte array. Anything past 2000 bytes is never read. The result is cached in the static
	 * image field.
	 */
	private Image getImage() {
		if(image==null) {
			try {
				InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream("/cryptosaurus.GIF");
				byte[] bytes = new byte[2000]; // reads at most 2000 bytes
				for(int i=0;i<bytes.length;i++) {
					int l = is.read();
					if(l==-1) {
						byte[] tmp = new byte[i];
						System.arraycopy(bytes,0,tmp,0,tmp.length);
						bytes = tmp;
						break;
					}else {
						bytes[i] = (byte)l;
					}
				}
				ImageIcon ii = new ImageIcon(bytes);
				image=ii.getImage();
			} catch (IOException e) {
				log.log(Level.WARNING, "couldn't get imageicon", e);
			}
		}
		return image;
	}

	/**
	 * Returns a new File created from the given file. If crpting then the new file
	 * will have extension .crpt added. If decrpting then the .crpt file will have the
	 * extension stripped of if present, else .decrpt will be added to the original filename.
	 * @param en Should the file be encrypted.
	 * @param f the original file.
	 */
	private File getNewFileName(boolean en, File f) {
		// handle extension;
		String newName;
		if(en) {
			newName = f.getName() + ".crpt";
		}else {
			String name = f.getName();
			// indexOf finds the first .crpt anywhere in the name, and everything from there on is
			// dropped. a.txt.crpt becomes a.txt, x.crpt.bak becomes x, and notes.txt becomes
			// notes.txt.decrpt.
			int index = name.indexOf(".crpt");
			if(index == -1) {
				newName = name+".decrpt";
			}else {
				newName =  name.substring(0,index);
			}

		}

		// The new file is always placed in the same directory as the original.
		return new File(f.getParentFile(),newName);
	}
}
