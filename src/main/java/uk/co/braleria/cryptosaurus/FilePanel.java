/*
 * Shows a list of ByteUnit entries in a Swing panel and lets the user add plain files by chooser
 * or drop, decrypt a .crpt cryptule into the list, save or mail the list as a new encrypted
 * cryptule, extract every entry to a directory, and launch or drag out a selected entry. Every
 * operation reads or rewrites the shared listModel, and the Extract, Create and Mail actions
 * listen to it so that they are enabled only while it holds entries. Slow work runs off the event
 * thread through SwingWorker3 or Spin while the WaitPanel overlay is shown, and worker results
 * come back as null on success or as a message string that is shown in an error dialog.
 */
package uk.co.braleria.cryptosaurus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.OverlayLayout;
import javax.swing.border.Border;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.filechooser.FileFilter;

import ns.gui.SwingWorker3;
import ns.gui.TableLayout;
import ns.gui.WaitPanel;

import org.jdesktop.jdic.desktop.Desktop;
import org.jdesktop.jdic.desktop.DesktopException;
import org.jdesktop.jdic.desktop.Message;

import spin.Spin;

public class FilePanel extends JPanel {
	private static final Logger log = Logger.getLogger(FilePanel.class.getName());

	WaitPanel wp;

	private DefaultListModel listModel = new DefaultListModel();

	private Action addFilesAction;

	private Action extractAction;

	private Action createCrptAction;

	private Action openCrptAction;

	private Action clearAction;

	private Frame owner;

	private JLabel titleLabel = new JLabel();

	/**
	 * The constructor needs an owner that is a MainWindow, because extractCryptofile casts it to
	 * that type.
	 */
	public FilePanel(Frame owner) {
		super();
		this.owner = owner;
		OverlayLayout ol = new OverlayLayout(this);
		this.setLayout(ol);
		// wp is added before the list panel, so it has the lower index in the OverlayLayout and
		// paints on top of the list whenever it is made visible.
		wp = new WaitPanel(100, "", true);
		this.add(wp);
		wp.setVisible(false);
		TableLayout tl = new TableLayout(new double[] { 10, TableLayout.FILL }, new double[] { TableLayout.PREFERRED, TableLayout.FILL });
		tl.setVGap(5);
		tl.setHGap(5);
		JPanel jp = new JPanel(tl);
		this.add(jp);

		final JList jl = new JList(listModel);

		addFilesAction = new AddFiles();
		extractAction = new Extract();
		createCrptAction = new Create();
		openCrptAction = new Open();
		clearAction = new ClearAction();

		// The list starts empty, so Extract and Create start disabled; their list listeners enable
		// them once the first entry is added.
		extractAction.setEnabled(false);
		createCrptAction.setEnabled(false);

		JPanel listPan = new JPanel(new BorderLayout());
		Border inner = BorderFactory.createLineBorder(Color.BLACK, 3);
		listPan.setBorder(inner);
		listPan.add(new JScrollPane(jl));

		initList(jl);

		// The title spans both columns of the first row, and the list sits in the second column of
		// the second row, which leaves the 10-unit first column as a left margin.
		jp.add(titleLabel, "0,0,1,0");
		jp.add(listPan, "1,1");
		setTitle(null);
	}

	/**
	 * Wires the list for drops in, drags out, name-and-icon rendering and double-click launching.
	 */
	private void initList(final JList jl) {
		jl.setDropTarget(new DropTarget(jl, new DropTargetListener() {
			public void dragEnter(DropTargetDragEvent evt) {
			}

			public void dragOver(DropTargetDragEvent evt) {
			}

			public void dragExit(DropTargetEvent evt) {
			}

			public void dropActionChanged(DropTargetDragEvent evt) {
			}

			public void drop(DropTargetDropEvent evt) {
				// A drop that carries no file list is neither accepted nor rejected; the handler
				// simply returns.
				if (!evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					return;
				}
				evt.acceptDrop(evt.getDropAction());
				try {
					List files = (List) evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
					// loadFiles decides whether the dropped files are opened as a cryptule or
					// appended as plain entries.
					loadFiles(files);
					evt.dropComplete(true);
				} catch (UnsupportedFlavorException e) {
					log.log(Level.WARNING, "UnsupportedFlavorException", e);
					evt.dropComplete(false);
				} catch (IOException e) {
					log.log(Level.WARNING, "IOException", e);
					evt.dropComplete(false);
				}
			}
		}));

		final DragSource ds = new DragSource();
		DragGestureListener dragGestureListener = new DragGestureListener() {
			@Override
			public void dragGestureRecognized(DragGestureEvent dge) {
				// The list uses single selection, so at most one entry is dragged at a time.
				final Object[] selected = jl.getSelectedValues();
				log.fine(selected.length + " files selected");
				if (selected.length == 0) {
					return;
				}
				// the selected entries are written to temp files only when the drop target asks for them
				Transferable t = new Transferable() {
					// This caches the written temp files, so repeated requests from the drop
					// target return the same list instead of writing the entry again.
					List<File> files;

					@Override
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.javaFileListFlavor };
					}

					@Override
					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return DataFlavor.javaFileListFlavor.equals(flavor);
					}

					@Override
					public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
						if (!isDataFlavorSupported(flavor)) {
							throw new UnsupportedFlavorException(flavor);
						}
						if (files == null) {
							files = new ArrayList<File>(selected.length);
							for (int i = 0; i < selected.length; i++) {
								ByteUnit bu = (ByteUnit) selected[i];
								log.fine("bu=" + bu);
								try {
									File temp = bu.writeTemp();
									log.fine("writing file=" + temp);
									files.add(temp);
								} catch (IOException e) {
									log.log(Level.WARNING, "", e);
									throw e;
								} catch (CannotGetInputStreamException e) {
									log.log(Level.WARNING, "", e);
									// getTransferData may only throw UnsupportedFlavorException or
									// IOException, so a failure to read the entry is rethrown as
									// an IOException.
									throw new IOException("couldn't read entry");
								}
							}
						}
						return files;
					}
				};
				ds.startDrag(dge, DragSource.DefaultMoveDrop, t, new DragSourceListener() {

					@Override
					public void dropActionChanged(DragSourceDragEvent dsde) {
					}

					@Override
					public void dragOver(DragSourceDragEvent dsde) {
					}

					@Override
					public void dragExit(DragSourceEvent dse) {
					}

					@Override
					public void dragEnter(DragSourceDragEvent dsde) {
					}

					@Override
					public void dragDropEnd(DragSourceDropEvent dsde) {
					}
				});
			}
		};
		ds.createDefaultDragGestureRecognizer(jl, DnDConstants.ACTION_COPY, dragGestureListener);
		// The renderer passes the entry's name to the default renderer instead of the ByteUnit
		// itself, so the label shows that name; the icon is loaded once per renderer and set
		// whenever the default renderer left the label without one.
		jl.setCellRenderer(new DefaultListCellRenderer() {
			Icon icon = FilePanel.this.getIcon("icons/16/blockdevice.png");
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				String name = ((ByteUnit) value).getName();
				JLabel label = (JLabel) super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
				if (label.getIcon() == null) {
					label.setIcon(icon);
				}
				return label;
			}
		});
		jl.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					ByteUnit bu = (ByteUnit) jl.getSelectedValue();
					log.fine("doubleclicked bu=" + bu);
					// an empty list has no selection to launch
					if (bu != null) {
						launch(bu);
					}
				}
			}
		});
		jl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jl.setFocusable(false);
	}

	/**
	 * Only a single file whose name ends in ".crpt" is decrypted, and it replaces the list. Any
	 * other input is appended as plain entries, including several .crpt files at once or "A.CRPT",
	 * because the suffix test is case-sensitive. For example, dropping a.crpt alone opens it, but
	 * dropping a.crpt with b.txt adds both files raw.
	 */
	public void loadFiles(List<File> files) {
		if (files.size() == 1) {
			File f = files.get(0);
			if (f.getName().endsWith(".crpt")) {
				log.fine("loadFiles .crpt file! opening..");
				openCryptofile(f);
				return;
			}
		}
		addFiles(null, files);
		setTitle(null);
	}

	/**
	 * Writes the entry to a temp file and opens it with the desktop's default application on a
	 * worker thread. construct returns null on success or a message, and finished then hides the
	 * overlay and shows any message in an error dialog.
	 */
	private void launch(final ByteUnit bu) {
		wp.setText("launching " + bu.getName());
		wp.setVisible(true);
		(new SwingWorker3() {

			@Override
			public Object construct() {
				try {
					File f = bu.writeTemp();
					Desktop.open(f);
					return null;
				} catch (IOException e) {
					log.log(Level.WARNING, "IOException", e);
					return "couldn't launch file (I/O error)";
				} catch (CannotGetInputStreamException e) {
					log.log(Level.WARNING, "CannotGetInputStreamException", e);
					return "couldn't launch file (couldn't find load data from archive)";
				} catch (DesktopException e) {
					log.log(Level.WARNING, "DesktopException", e);
					return "couldn't launch file (problem working with OS)";
				} catch (Throwable e) {
					log.log(Level.WARNING, "Exception", e);
					return "couldn't launch file";
				}
			};

			public void finished() {
				wp.setVisible(false);
				Object ret = get();
				if (ret != null) {
					JOptionPane.showMessageDialog(FilePanel.this, ret.toString(), "launch", JOptionPane.ERROR_MESSAGE);
				}
			};
		}).start();

	}

	private void addFiles(File ancestor, List<File> files) {
		addByteUnits(FileUnit.getByteUnits(ancestor, files), false);
	}

	/**
	 * With replace set, the list is cleared first. Each addElement or clear fires a list event, so
	 * the action enable states follow the new size.
	 */
	private void addByteUnits(List<ByteUnit> byteUnits, boolean replace) {
		if (replace) {
			listModel.removeAllElements();
		}
		for (ByteUnit bu : byteUnits) {
			listModel.addElement(bu);
		}
	}

	public Action getAddFilesAction() {
		return addFilesAction;
	}

	public Action getClearAction() {
		return clearAction;
	}

	public Action getCreateCrptAction() {
		return createCrptAction;
	}

	public Action getExtractAction() {
		return extractAction;
	}

	public Action getOpenCrptAction() {
		return openCrptAction;
	}

	private class AddFiles extends AbstractAction {

		public AddFiles() {
			super("add files...");
			super.putValue(Action.SHORT_DESCRIPTION, "add files to the archive");
			super.putValue(Action.SMALL_ICON, getIcon("icons/32/link.png"));
		}

		/**
		 * The chosen files are appended to whatever is already listed, and the heading drops back
		 * to the generic title even if a cryptule had been opened.
		 */
		public void actionPerformed(ActionEvent e) {
			JFileChooser jfc = getFileChooser();
			jfc.setMultiSelectionEnabled(true);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (JFileChooser.APPROVE_OPTION == jfc.showDialog(FilePanel.this, "select file(s)")) {
				addFiles(null, Arrays.asList(jfc.getSelectedFiles()));
				setTitle(null);
			}
		}
	}

	/**
	 * A new chooser is built on every call, starting in the user's home directory, so a filter
	 * added by one action does not carry over to another.
	 */
	private JFileChooser getFileChooser() {
		return new JFileChooser(System.getProperty("user.home"));
	}

	private class Extract extends AbstractAction {

		public Extract() {
			super("extract files...");
			super.putValue(Action.SHORT_DESCRIPTION, "extract files to your computer");
			super.putValue(Action.SMALL_ICON, getIcon("icons/32/kget.png"));
			// The enabled state is recomputed from the list size on every change: any entry
			// enables the action and an empty list disables it.
			listModel.addListDataListener(new ListDataListener() {
				private void dataChanged(ListDataEvent e) {
					setEnabled(listModel.getSize() > 0);
				}

				public void intervalAdded(ListDataEvent e) {
					dataChanged(e);
				}

				public void intervalRemoved(ListDataEvent e) {
					dataChanged(e);
				}

				public void contentsChanged(ListDataEvent e) {
					dataChanged(e);

				}
			});
		}

		public void actionPerformed(ActionEvent e) {
			JFileChooser jfc = getFileChooser();
			// Only directories can be picked; crptFilter also lets directories through, so it does
			// not hide any valid target.
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			jfc.addChoosableFileFilter(crptFilter);
			if (JFileChooser.APPROVE_OPTION == jfc.showDialog(FilePanel.this, "extract")) {
				File f = jfc.getSelectedFile();
				extractCryptofile(f);
			}
		}
	}

	private class Create extends AbstractAction {

		public Create() {
			super("save cryptule...");
			super.putValue(Action.SHORT_DESCRIPTION, "create a new cryptule (encrypted file)");
			super.putValue(Action.SMALL_ICON, getIcon("icons/32/binary.png"));
			listModel.addListDataListener(new ListDataListener() {
				private void dataChanged(ListDataEvent e) {
					setEnabled(listModel.getSize() > 0);
				}

				public void intervalAdded(ListDataEvent e) {
					dataChanged(e);
				}

				public void intervalRemoved(ListDataEvent e) {
					dataChanged(e);
				}

				public void contentsChanged(ListDataEvent e) {
					dataChanged(e);

				}
			});
		}

		public void actionPerformed(ActionEvent e) {
			JFileChooser jfc = getFileChooser();
			jfc.addChoosableFileFilter(crptFilter);
			// The name typed in the save dialog gets ".crpt" appended when it lacks it. A false
			// result from createCryptofile means an empty list or a cancelled passphrase prompt,
			// and it returns with no dialog.
			if (JFileChooser.APPROVE_OPTION == jfc.showSaveDialog(FilePanel.this)) {
				File f = getNewFileName(jfc.getSelectedFile());
				String mess = null;
				try {
					if (!createCryptofile(f)) {
						return;
					}
				} catch (GeneralSecurityException ex) {
					log.log(Level.WARNING, "GeneralSecurityException", ex);
					mess = ex.toString();
				} catch (IOException ex) {
					log.log(Level.WARNING, "IOException", ex);
					mess = ex.toString();
				} catch (CannotGetInputStreamException ex) {
					// The reader's own message is shown as it stands here, while the other errors
					// show the exception's toString or a generic text.
					mess = ex.getMessage();
				} catch (Exception ex) {
					log.log(Level.SEVERE, "IOException", ex);
					mess = "unexpected error";
				}
				if (mess != null) {
					JOptionPane.showMessageDialog(FilePanel.this, mess, "encrypt", JOptionPane.ERROR_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(FilePanel.this, "created " + f.getName());
				}
			}
		}
	}

	/**
	 * Field initializers run in textual order before the constructor body, and listModel is set
	 * earlier, so Mail can register its listener on it here.
	 */
	private Action mailAction = new Mail();

	/**
	 * This is created on first use by getPd and reused for every passphrase prompt.
	 */
	PassphraseDialog pd;

	public Action getMailAction() {
		return mailAction;
	}

	private class Mail extends AbstractAction {

		public Mail() {
			super("mail cryptule...");
			setEnabled(false);
			super.putValue(Action.SHORT_DESCRIPTION, "mail a new cryptule (encrypted file)");
			super.putValue(Action.SMALL_ICON, getIcon("icons/32/email.png"));
			listModel.addListDataListener(new ListDataListener() {
				private void dataChanged(ListDataEvent e) {
					setEnabled(listModel.getSize() > 0);
				}

				public void intervalAdded(ListDataEvent e) {
					dataChanged(e);
				}

				public void intervalRemoved(ListDataEvent e) {
					dataChanged(e);
				}

				public void contentsChanged(ListDataEvent e) {
					dataChanged(e);

				}
			});
		}

		public void actionPerformed(ActionEvent e) {
			String mess = null;
			try {
				// The cryptule goes to a temp file that is removed when the JVM exits. Its
				// absolute path is the only attachment passed to the desktop mail client, and
				// success shows no dialog.
				File f = File.createTempFile("tmp", ".crpt");
				f.deleteOnExit();
				if (!createCryptofile(f)) {
					return;
				}

				Message message = new Message();
				List attach = new ArrayList(1);
				attach.add(f.getAbsolutePath());
				message.setAttachments(attach);
				Desktop.mail(message);
			} catch (GeneralSecurityException ex) {
				log.log(Level.WARNING, "GeneralSecurityException", ex);
				mess = ex.toString();
			} catch (IOException ex) {
				log.log(Level.WARNING, "IOException", ex);
				mess = ex.toString();
			} catch (CannotGetInputStreamException ex) {
				mess = ex.getMessage();
			} catch (DesktopException ex) {
				log.log(Level.SEVERE, "DesktopException", ex);
				mess = "unexpected error";
			} catch (Throwable ex) {
				log.log(Level.SEVERE, "Exception", ex);
				mess = "unexpected error";
			}
			if (mess != null) {
				JOptionPane.showMessageDialog(FilePanel.this, mess, "encrypt", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * The dialog is created once for the owner frame and then re-centred on this panel at each
	 * call.
	 */
	public PassphraseDialog getPd() {
		if (pd == null) {
			pd = new PassphraseDialog(owner);
		}
		pd.setLocationRelativeTo(this);
		return pd;
	}

	/**
	 * Directories are accepted so the user can browse through them to .crpt files.
	 */
	private FileFilter crptFilter = new FileFilter() {
		public boolean accept(File f) {
			return f.isDirectory() || f.getName().endsWith(".crpt");
		}

		public String getDescription() {
			return "cryptosaurus files";
		}
	};

	private class Open extends AbstractAction {

		public Open() {
			super("open cryptule...");
			super.putValue(Action.SHORT_DESCRIPTION, "open a cryptule (encrypted file)");
			super.putValue(Action.SMALL_ICON, getIcon("icons/32/folder_blue_open.png"));
		}

		/**
		 * A chosen file is decrypted whatever its name, because crptFilter is only one of the
		 * choosable filters.
		 */
		public void actionPerformed(ActionEvent e) {
			JFileChooser jfc = getFileChooser();
			jfc.setMultiSelectionEnabled(false);
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.addChoosableFileFilter(crptFilter);
			if (JFileChooser.APPROVE_OPTION == jfc.showDialog(FilePanel.this, "select file(s)")) {
				File f = jfc.getSelectedFile();
				openCryptofile(f);
			}
		}
	}

	/**
	 * A null file gives the generic heading, and otherwise the heading names the opened cryptule.
	 */
	private void setTitle(File f) {
		if (f == null) {
			titleLabel.setText("<html><h2>cryptule contents:<h2></html>");
		} else {
			titleLabel.setText("<html><h2>" + f.getName() + " contents:<h2></html>");
		}
	}

	private void extractCryptofile(final File f) {
		// The list is copied into an array so the worker iterates over a fixed set of entries.
		final ByteUnit[] byteUnits = new ByteUnit[listModel.getSize()];
		listModel.copyInto(byteUnits);
		if (byteUnits.length == 0) {
			return;
		}
		final List<File> files = new ArrayList<File>(byteUnits.length);

		// This counts targets that already exist. With three entries of which two exist, the
		// prompt reads "overwrite 2 exising files?", and nothing is written unless the answer is
		// Yes.
		int existing = 0;
		for (ByteUnit bu : byteUnits) {
			File target = ((MainWindow) owner).getExtractDestination(f, bu);
			if (target.exists()) {
				existing++;
			}
			files.add(target);
		}
		if (existing > 0) {
			// Only a Yes goes on; No, Cancel and closing the dialog all abort without
			// writing anything.
			if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, "overwrite " + existing + " exising " + getFileWord(existing) + "?", "extract", JOptionPane.YES_NO_CANCEL_OPTION))
				return;
		}
		wp.setText("extracting to " + f);
		wp.setVisible(true);

		(new SwingWorker3() {
			@Override
			public Object construct() {
				try {
					// The loop stops at the first failure, and entries extracted before it stay on
					// disk.
					for (ByteUnit bu : byteUnits) {
						((MainWindow) owner).extract(f, bu);
					}
					return null;
				} catch (FileNotFoundException ex) {
					return "couldn't find file: " + ex.getMessage();
				} catch (IOException ex) {
					log.log(Level.WARNING, "IOException", ex);
					return ex.toString();
				} catch (CannotGetInputStreamException e) {
					return e.getMessage();
				} catch (Exception e) {
					log.log(Level.SEVERE, "IOException", e);
					return "unexpected error";
				}
			};

			public void finished() {
				wp.setVisible(false);
				Object ret = get();
				if (ret != null) {
					JOptionPane.showMessageDialog(FilePanel.this, ret.toString(), "extract", JOptionPane.ERROR_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(FilePanel.this, "extracted " + files.size() + " " + getFileWord(files.size()) + "\nto " + f);
				}
			}
		}).start();
	}

	/**
	 * Only counts above 1 get the plural. Both 1 and 0 give "file", though extraction never gets
	 * here with 0.
	 */
	private String getFileWord(int count) {
		return "file" + (count > 1 ? "s" : "");
	}

	/**
	 * The method returns false without writing anything when the list is empty or the passphrase
	 * prompt returns null, and true once the cryptule is written.
	 */
	private boolean createCryptofile(final File f) throws GeneralSecurityException, IOException, CannotGetInputStreamException {
		final ByteUnit[] byteUnits = new ByteUnit[listModel.getSize()];
		listModel.copyInto(byteUnits);
		if (byteUnits.length == 0) {
			return false;
		}
		// The archive object is created before the passphrase prompt, so a cancelled prompt simply
		// discards it.
		final Cryptule.CrptArchive c = new Cryptule().createCrptArchive();

		final String pass = getPd().showGetPassphrase("enter enryption passphrase");
		if (pass == null) {
			return false;
		}
		wp.setText("encrypting");
		wp.setVisible(true);

		// the encryption runs off the event thread while this call waits for it
		CrptCreator creator = (CrptCreator) Spin.off(new CrptCreator() {
			public File createCrpt() throws GeneralSecurityException, IOException, CannotGetInputStreamException {
				for (int i = 0; i < byteUnits.length; i++) {
					c.addEntry(byteUnits[i]);
				}
				c.generateCrpt(pass, f);
				return f;
			}

		});

		// The finally block hides the overlay even when encryption throws, and the exception then
		// propagates to the calling action.
		try {
			creator.createCrpt();
		} finally {
			wp.setVisible(false);
		}
		return true;
	}

	/**
	 * Spin.off returns an object that is cast to this interface, so the encryption work has to be
	 * reached through an interface type; its checked exceptions pass back to createCryptofile.
	 */
	public interface CrptCreator {
		public File createCrpt() throws GeneralSecurityException, IOException, CannotGetInputStreamException;
	}

	private void openCryptofile(final File f) {
		try {
			// The file is read before the passphrase prompt, so an IOException here shows an error
			// dialog and no prompt appears.
			final Cryptule.CrptFile c = new Cryptule().getCrptFile(f);
			final String pass = getPd().showGetPassphrase("enter decryption passphrase");
			if (pass == null) {
				return;
			}
			wp.setText("decrypting");
			wp.setVisible(true);
			(new SwingWorker3() {
				@Override
				public Object construct() {
					try {
						// On success the worker returns the decrypted entry list. Any failure
						// returns a String instead, and finished uses that type to tell the two
						// apart.
						return c.extractArchive(pass);
					} catch (CannotReadException e) {
						// Only the cause of the CannotReadException is logged. The file is closed
						// here, and the exception's message is shown to the user.
						log.log(Level.WARNING, "CannotReadException, cause:", e.getCause());
						c.close();
						return "couldn't read archive:\n " + e.getMessage();
					} catch (Exception e) {
						log.log(Level.SEVERE, "Exception", e);
						return "unexpected error while trying to read archive";
					}
				};

				public void finished() {
					wp.setVisible(false);
					Object ret = get();
					if (ret instanceof List) {
						// The decrypted entries replace the whole list, and the heading switches
						// to the opened file's name.
						addByteUnits((List) ret, true);
						setTitle(f);
					} else {
						JOptionPane.showMessageDialog(FilePanel.this, ret.toString(), "decrypt", JOptionPane.ERROR_MESSAGE);
					}
				}
			}).start();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, e.toString(), "decrypt", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * A missing ".crpt" suffix is appended while the parent directory is kept: "notes" becomes
	 * "notes.crpt", "a.crpt" is unchanged, and "a.CRPT" becomes "a.CRPT.crpt" because the test is
	 * case-sensitive.
	 */
	private File getNewFileName(File f) {
		String newName = f.getName();
		if(!newName.endsWith(".crpt")){
			newName += ".crpt";
		}
		return new File(f.getParentFile(), newName);
	}

	private class ClearAction extends AbstractAction {

		public ClearAction() {
			super("clear");
			super.putValue(Action.SHORT_DESCRIPTION, "clear view");
			super.putValue(Action.SMALL_ICON, getIcon("icons/32/empty.png"));
		}

		/**
		 * Emptying the list disables Extract, Create and Mail through their listeners.
		 */
		public void actionPerformed(ActionEvent e) {
			listModel.removeAllElements();
			setTitle(null);
		}
	};

	/**
	 * Icons are looked up by resource path through the ImageProvider singleton.
	 */
	private Icon getIcon(String s) {
		return ImageProvider.getInstance().getIcon(s);
	}
}
