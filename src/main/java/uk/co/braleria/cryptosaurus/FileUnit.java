package uk.co.braleria.cryptosaurus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A file on disk, named by its own file name.
 */
public class FileUnit extends ByteUnit {

	private final File file;

	private FileUnit(File file) {
		this.file = file;
	}

	/**
	 * One FileUnit per file, in order. A folder adds the files under it, walked with that folder
	 * as the ancestor.
	 */
	public static List<ByteUnit> getByteUnits(File ancestor, List<File> files) {
		List<ByteUnit> result = new ArrayList<ByteUnit>(files.size());
		for (File f : files) {
			if (f.isDirectory()) {
				File[] children = f.listFiles();
				Arrays.sort(children);
				result.addAll(getByteUnits(f, Arrays.asList(children)));
			} else {
				result.add(new FileUnit(f));
			}
		}
		return result;
	}

	public String getName() {
		return file.getName();
	}

	public InputStream getInputStream() throws CannotGetInputStreamException {
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			throw new CannotGetInputStreamException("couldn't read file " + file, e);
		}
	}
}
