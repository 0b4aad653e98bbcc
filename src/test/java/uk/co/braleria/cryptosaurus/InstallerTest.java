/*
 * Runs Installer.install twice under two CRPT_HOME values. It checks that the .crpt association
 * read back afterwards opens files with the second home's jar.
 */
package uk.co.braleria.cryptosaurus;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.jdesktop.jdic.filetypes.AssociationService;
import org.junit.Test;

public class InstallerTest {

	@Test
	public void installRegistersCrptToOpenWithTheJar() {
		String old = System.getProperty("CRPT_HOME");
		try {
			System.setProperty("CRPT_HOME", "/opt/first");
			new Installer().install();
			// a later start replaces the association with its own home
			System.setProperty("CRPT_HOME", "/opt/crpt");
			new Installer().install();
		} finally {
			// System.setProperty rejects a null value, so an unset property is cleared instead.
			if (old == null) {
				System.clearProperty("CRPT_HOME");
			} else {
				System.setProperty("CRPT_HOME", old);
			}
		}
		String jar = new File("/opt/crpt", "cryptosaurus14.jar").getAbsolutePath();
		String association = new AssociationService().getFileExtensionAssociation(".crpt").toString();
		assertTrue(association, association.contains(" -jar \"" + jar + "\" $1"));
	}
}
