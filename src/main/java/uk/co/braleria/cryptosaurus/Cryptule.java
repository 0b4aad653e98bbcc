/*
 * Writes and reads passphrase-encrypted zip archives. A CrptArchive collects ByteUnit entries and
 * writes a zip holding a plain "manifest" properties entry, followed by the "data" and "metadata"
 * entries that a DataCoder produces. A CrptFile opens such a zip, reads the manifest and passes
 * the open ZipFile to a DataCoder to list the stored units. The returned units read from that same
 * ZipFile when their streams are opened, so CrptFile.close() belongs after the caller is done with
 * them. main opens an archive with a passphrase and prints each unit.
 */
package uk.co.braleria.cryptosaurus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Cryptule {

	/**
	 * Written into every new manifest as the "version" property and parsed back by CrptFile.
	 */
	private static final int VERSION1 = 0;
	private static final int CURRENT_VERSION = VERSION1;
	
	private static Logger log = Logger.getLogger(Cryptule.class.getName());

	public CrptFile getCrptFile(File f) throws IOException {
		return new CrptFile(f);
	}
	
	public CrptArchive createCrptArchive() {
		return new CrptArchive();
	}
	
	/**
	 * Keeps the zip open for its whole lifetime, holding the manifest values read at construction.
	 */
	public class CrptFile {
		private ZipFile crpt;
		private String secretKeyFactoryName;
		private int version;

		public CrptFile(File f) throws IOException {
			crpt = new ZipFile(f, ZipFile.OPEN_READ);
			try {
				Properties props = new Properties();
				// If the manifest entry is absent, getEntry returns null and getInputStream throws
				// a runtime exception, which the catch below handles.
				InputStream is = crpt.getInputStream(crpt.getEntry("manifest"));
				props.load(is);
				is.close();
				secretKeyFactoryName = props.getProperty("secretKeyFactoryName");
				String versionString = props.getProperty("version");
				// A missing "version" property makes parseInt throw NumberFormatException, a
				// RuntimeException, so the zip is still closed before rethrowing.
				version = Integer.parseInt(versionString);
			} catch (IOException | RuntimeException e) {
				crpt.close();
				throw e;
			}
			log.fine("opened archive=" + f);
		}

		public String getAlgorithm() {
			return secretKeyFactoryName;
		}
		
		/**
		 * Close failures are only logged; units already extracted can no longer read their data
		 * afterwards.
		 */
		public void close() {
			try {
				crpt.close();
			} catch (IOException e) {
				log.log(Level.WARNING, "IOException", e);
			}
		}

		/**
		 * Only the metadata is decrypted here; each unit's bytes are decrypted later, when its
		 * input stream is opened.
		 */
		public Collection<ByteUnit> extractArchive(String passphrase) throws CannotReadException {
			return getDataCoder(version, passphrase).readData(crpt);
		}

	}

	private DataCoder getDataCoder(int version, String passphrase) {
		return new DataCoder(passphrase);
	}

	/**
	 * Entries keep insertion order, which becomes their order in the data entry and in the list
	 * read back.
	 */
	public class CrptArchive {
		private List<ByteUnit> inputFiles = new ArrayList<ByteUnit>();
		
		public void addEntry(ByteUnit entry) {
			inputFiles.add(entry);
		}
		
		public void generateCrpt(String passphrase, File crptFile) throws IOException ,
		GeneralSecurityException, CannotGetInputStreamException {
			log.fine("generate crptFile=" + crptFile + " inputfileslen="
					+ inputFiles.size());
			ZipOutputStream crptStream = new ZipOutputStream(
					new BufferedOutputStream(new FileOutputStream(crptFile)));
			try {
				// STORED equals 0, so this sets deflate level 0 and entries are written without
				// compression.
				crptStream.setLevel(ZipOutputStream.STORED);
				Properties props = new Properties();
				props.setProperty("secretKeyFactoryName",
						"PBEWithMD5AndTripleDES");
				props.setProperty("version", Integer.toString(CURRENT_VERSION));

				log.fine("writing properties=" + props);
				crptStream.putNextEntry(new ZipEntry("manifest"));
				// Properties.store flushes but leaves the zip stream open, so further entries can
				// follow.
				props.store(crptStream, "");
				crptStream.closeEntry();

				getDataCoder(CURRENT_VERSION, passphrase).writeData(crptStream, inputFiles);
				log.fine("wrote cryptule to " + crptFile);
			} finally {
				// Closing writes the zip directory; without it the file cannot be opened as a
				// ZipFile.
				crptStream.close();
			}
		}
	}
	
	private Cipher getCipher(int mode, String passphrase) throws GeneralSecurityException {
		KeySpec keySpec = new PBEKeySpec(passphrase.toCharArray());
		SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndTripleDES").generateSecret(keySpec);
		Cipher cipher = Cipher.getInstance(key.getAlgorithm());
		AlgorithmParameterSpec paramSpec = new PBEParameterSpec("saltysal".getBytes(), 19);
		cipher.init(mode, key, paramSpec);
		return cipher;
	}
	
	public static void main(String[] args) {
		try {
			// args[0] is the archive path and args[1] the passphrase.
			File f = new File(args[0]);
			Cryptule c = new Cryptule();
			Cryptule.CrptFile cr = c.getCrptFile(f);
			StringBuffer sb = new StringBuffer();
			Collection<ByteUnit> units = cr.extractArchive(args[1]);
			for (Iterator<ByteUnit> iter = units.iterator(); iter.hasNext();) {
				ByteUnit element = iter.next();
				sb.append(element);
				sb.append("\n");
			}
			System.out.println(sb);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CannotReadException e) {
			e.printStackTrace();
		}
	}
}
