package uk.co.braleria.cryptosaurus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * One named entry of a cryptule: a file to be packed, or an entry read from an archive.
 */
public abstract class ByteUnit {

	public abstract String getName();

	public abstract InputStream getInputStream() throws CannotGetInputStreamException;

	/**
	 * Writes the bytes to a temp file that keeps the entry's name, in a fresh temp folder, so the
	 * desktop picks the right program and a drop target gets the right name. Both are removed when
	 * the program exits.
	 */
	public File writeTemp() throws IOException, CannotGetInputStreamException {
		File dir = Files.createTempDirectory("crpt").toFile();
		dir.deleteOnExit();
		File f = new File(dir, new File(getName()).getName());
		f.deleteOnExit();
		InputStream is = getInputStream();
		try {
			Files.copy(is, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			is.close();
		}
		return f;
	}
}
