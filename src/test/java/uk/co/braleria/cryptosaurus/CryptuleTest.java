/*
 * Round-trips files through a passphrase-protected cryptule. Helpers write bytes into JUnit's
 * temporary folder and pack those files into a Cryptule.CrptArchive under a passphrase, and each
 * test reads the result back. The tests check three things: names and bytes return in their packed
 * order, a wrong passphrase raises CannotReadException, and packing a file that does not exist
 * raises CannotGetInputStreamException naming its path.
 */
package uk.co.braleria.cryptosaurus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptuleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(String name, byte[] bytes) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), bytes);
		return f;
	}

	private File write(String passphrase, File... files) throws Exception {
		Cryptule.CrptArchive archive = new Cryptule().createCrptArchive();
		// getByteUnits only hands the ancestor on when it recurses into a folder, so null is fine
		// for these plain files.
		for (ByteUnit bu : FileUnit.getByteUnits(null, Arrays.asList(files))) {
			archive.addEntry(bu);
		}
		File crpt = new File(tmp.getRoot(), "t.crpt");
		archive.generateCrpt(passphrase, crpt);
		return crpt;
	}

	@Test
	public void archiveGivesBackNamesAndBytes() throws Exception {
		// the first entry is long, so the second starts past what the zip stream skips at once
		byte[] big = new byte[5000];
		new Random(1).nextBytes(big);
		byte[] small = "hello cryptule".getBytes("UTF-8");
		File crpt = write("secret", file("big.bin", big), file("small.txt", small));

		// The ArrayList copy lets entries be read by index, whatever collection extractArchive
		// returns.
		List<ByteUnit> units = new ArrayList<ByteUnit>(new Cryptule().getCrptFile(crpt).extractArchive("secret"));
		assertEquals(2, units.size());
		assertEquals("big.bin", units.get(0).getName());
		assertEquals("small.txt", units.get(1).getName());
		try (InputStream is = units.get(0).getInputStream()) {
			assertArrayEquals(big, is.readAllBytes());
		}
		// opening an entry or dragging it out goes through a temp file that keeps its name
		File temp = units.get(1).writeTemp();
		assertEquals("small.txt", temp.getName());
		assertArrayEquals(small, Files.readAllBytes(temp.toPath()));
	}

	@Test(expected = CannotReadException.class)
	public void wrongPassphraseCannotRead() throws Exception {
		File crpt = write("secret", file("a.txt", new byte[] { 1, 2, 3 }));
		// Only the passphrase differs from the writing call, so the failure is the wrong
		// passphrase's doing.
		new Cryptule().getCrptFile(crpt).extractArchive("wrong");
	}

	@Test
	public void missingFileIsNamedWhenSaving() throws Exception {
		File gone = new File(tmp.getRoot(), "gone.txt");
		try {
			write("secret", gone);
			fail();
		} catch (CannotGetInputStreamException e) {
			// The message is the assertion text, so a failing run shows what was said instead of
			// the path.
			assertTrue(e.getMessage(), e.getMessage().contains(gone.getPath()));
		}
	}
}
