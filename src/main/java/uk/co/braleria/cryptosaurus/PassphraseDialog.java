package uk.co.braleria.cryptosaurus;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

/**
 * Asks for a passphrase. The same dialog is shown again for each request.
 */
public class PassphraseDialog extends JDialog {
	private JLabel promptLabel = new JLabel(" ");
	private JPasswordField passField = new JPasswordField(20);
	private String passphrase;

	public PassphraseDialog(Frame owner) {
		super(owner, "passphrase", true);
		// Closing the window hides it with no passphrase, as Cancel does.
		super.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		AbstractAction ok = new AbstractAction("OK") {
			public void actionPerformed(ActionEvent e) {
				passphrase = new String(passField.getPassword());
				setVisible(false);
			}
		};
		// Enter in the field counts as OK.
		passField.addActionListener(ok);

		JPanel mainPan = new JPanel(new BorderLayout(5, 5));
		mainPan.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPan.add(promptLabel, BorderLayout.NORTH);
		mainPan.add(passField);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(new JButton(ok));
		buttons.add(new JButton(new AbstractAction("Cancel") {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		}));
		mainPan.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(mainPan);
		pack();
	}

	/**
	 * Returns the typed passphrase on OK or Enter, null on Cancel or when the dialog is closed.
	 * Each call starts with an empty field.
	 */
	public String showGetPassphrase(String prompt) {
		promptLabel.setText(prompt);
		passField.setText("");
		passphrase = null;
		setVisible(true);
		return passphrase;
	}
}
