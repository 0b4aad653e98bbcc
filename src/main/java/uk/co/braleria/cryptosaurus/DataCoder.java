/*
 * Encrypts a list of ByteUnits into two zip entries and reads them back. writeData encrypts each
 * unit as its own cipher stream, concatenates them into "data" and records each unit's start and
 * end offsets in a ByteUnitMetaInfo. It then serializes those records as one encrypted object
 * stream into "metadata". readData decrypts and deserializes "metadata" and wraps each record in a
 * DynaByteUnit, which decrypts only its own slice of "data" on demand. Every cipher comes from
 * getCipher with this instance's passphrase, so reading needs the passphrase used for writing.
 */
package uk.co.braleria.cryptosaurus;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class DataCoder {
	private static final Logger log = Logger.getLogger(DataCoder.class.getName());
	
	private String passphrase;

	public DataCoder(String passphrase) {
		this.passphrase = passphrase;
	}
	
	/**
	 * Salt and iteration count are constants, so the same passphrase yields the same key and
	 * parameters on every call, for writing and reading alike.
	 */
	private Cipher getCipher(int mode) throws GeneralSecurityException {
		KeySpec keySpec = new PBEKeySpec(passphrase.toCharArray());
		SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndTripleDES").generateSecret(keySpec);
		Cipher cipher = Cipher.getInstance(key.getAlgorithm());
		AlgorithmParameterSpec paramSpec = new PBEParameterSpec("saltysal".getBytes(), 19);
		cipher.init(mode, key, paramSpec);
		return cipher;
	}

	public void writeData(ZipOutputStream zos, List<ByteUnit> inputFiles) throws IOException,
			GeneralSecurityException, CannotGetInputStreamException {
		// One cipher serves every unit and the metadata; each CipherOutputStream.close calls
		// doFinal, which resets the cipher so the next stream starts a fresh encryption.
		Cipher c = getCipher(Cipher.ENCRYPT_MODE);
		zos.putNextEntry(new ZipEntry("data"));
		List<ByteUnitMetaInfo> metaInfs = writeDatablock(c, zos, inputFiles);
		zos.closeEntry();

		// Metadata follows data because the offsets are known only once all units are encrypted.
		zos.putNextEntry(new ZipEntry("metadata"));
		writeMetaInf(c, zos, metaInfs);
		zos.closeEntry();
	}

	private void writeMetaInf(Cipher c, OutputStream os, List<ByteUnitMetaInfo> metaInfs)
											throws IOException {
		log.fine("writeMetaInf inputCount=" + metaInfs.size());
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// With no entries nothing is serialized, and the metadata entry is left empty.
		if (metaInfs.size() > 0) {
			OutputStream cipherStream = new CipherOutputStream(
					buffer, c);
			ObjectOutputStream oos = new ObjectOutputStream(cipherStream);
			
			for (ByteUnitMetaInfo bumi : metaInfs) {
				log.fine("writing bumi=" + bumi);
				oos.writeObject(bumi);
				// Copies whatever ciphertext has reached the buffer so far, then empties it, so
				// the buffer never holds more than what one record produced.
				os.write(buffer.toByteArray());
				buffer.reset();
			}
			// Closing finishes the cipher and pushes its last block into the buffer, which the
			// next line writes out.
			oos.close();
		}
		os.write(buffer.toByteArray());
	}

	private List<ByteUnitMetaInfo> writeDatablock(Cipher c, OutputStream outputStream,
			List<ByteUnit> inputFiles) throws IOException, CannotGetInputStreamException {
		
		log.fine("writeDatablock inputCount=" + inputFiles.size());
		List<ByteUnitMetaInfo> metaInfos = new ArrayList<ByteUnitMetaInfo> (inputFiles.size());
		if (inputFiles.size() > 0) {
			// Running position inside the data entry, where the next unit's ciphertext will start.
			int outStreamOffset = 0;
			for (ByteUnit bu : inputFiles) {
					InputStream is = bu.getInputStream();
					ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();
					OutputStream cipherStream = new CipherOutputStream(encryptedStream, c);
					byte buf[] = new byte[1024];
					int len;
					int encryptedBytesWritten=0;
					try {
						// Stops on -1 at end of stream, and also on a read that returns 0.
						while ((len = is.read(buf))>0) {
							cipherStream.write(buf, 0, len);
							// Moves out the ciphertext produced by this chunk at once, so memory
							// use stays near one buffer's worth.
							outputStream.write(encryptedStream.toByteArray());
							encryptedBytesWritten +=encryptedStream.size();
							encryptedStream.reset();
						}
					} finally {
						is.close();
					}
					// doFinal here adds the final padded block, written just below and counted in
					// this unit's length.
					cipherStream.close();
					outputStream.write(encryptedStream.toByteArray());
					encryptedBytesWritten +=encryptedStream.size();
					// The end offset is exclusive: a unit whose ciphertext totals 1032 bytes at
					// offset 0 gets 0..1032, and the next one starts at 1032.
					metaInfos.add(new ByteUnitMetaInfo(bu, outStreamOffset, outStreamOffset+encryptedBytesWritten));
					outStreamOffset += encryptedBytesWritten;
					
			}
		}
		return metaInfos;
	}

	public Collection<ByteUnit> readData(ZipFile zf) throws CannotReadException {
		List<ByteUnit> result = new ArrayList<ByteUnit>();
		try {
			InputStream is = getDataStream(zf, "metadata");
			ObjectInputStream ois;
			try {
				// A wrong passphrase usually decrypts to a bad stream header, so the constructor
				// throws StreamCorruptedException; the raw stream is closed before it reaches the
				// outer handler.
				ois = new ObjectInputStream(is);
			} catch (IOException e) {
				is.close();
				throw e;
			}
			try {
				try {

					Object o;
					// Normal end of the records is signalled by EOFException, caught below; null
					// appears only if a null was serialized.
					while ((o = ois.readObject()) != null) {
						ByteUnitMetaInfo bumi = (ByteUnitMetaInfo) o;
						log.fine("read bumi=" + bumi);
						result.add(new DynaByteUnit(bumi, zf));
					}
				} catch (EOFException e) {
					// done
				}
				
			} catch (ClassNotFoundException e) {
				throw new CannotReadException("archive meta classes not recognized",e);
			} finally {
				ois.close();
			}
		} catch (StreamCorruptedException e) {
			/* a corrupted stream most likely means a wrong password, though
			 * corrupt data could cause it as well */ 
			log.fine("streamcorrupted, most likely is scrambled due to wrong cipher or password");
			throw new CannotReadException("could be the wrong password", e);
		} catch (IOException e) {
			// Any other read failure, including an empty metadata entry, ends up here.
			throw new CannotReadException("error reading archive content", e);
		} catch (GeneralSecurityException e) {
			throw new CannotReadException("couldn't get cipher", e);
		}
		return result;
	}

	private InputStream getDataStream(ZipFile crpt, String name)
			throws IOException, GeneralSecurityException {
		// A fresh cipher per call keeps decryption state separate from other open streams.
		Cipher c = getCipher(Cipher.DECRYPT_MODE);
		ZipEntry dataZipEntry = crpt.getEntry(name);
		InputStream is = crpt.getInputStream(dataZipEntry);
		return new CipherInputStream(is, c);
	}

	/**
	 * Non-static, so it derives ciphers from the enclosing coder's passphrase; it shares the
	 * ZipFile owned by CrptFile.
	 */
	private class DynaByteUnit extends ByteUnit {

		private final ByteUnitMetaInfo bumi;
		private final ZipFile zf;

		public DynaByteUnit(ByteUnitMetaInfo bumi, ZipFile zf) {
			this.bumi = bumi;
			this.zf = zf;
		}
		public String getName() {
			return bumi.getName();
		}

		public InputStream getInputStream() throws CannotGetInputStreamException {
			try {
				// Each opened stream gets its own cipher, so several units can be read at the same
				// time.
				Cipher c = getCipher(Cipher.DECRYPT_MODE);
				ZipEntry dataZipEntry = zf.getEntry("data");
				InputStream dataInput = zf.getInputStream(dataZipEntry);
				// Decryption starts at this unit's recorded offset, which is where its own cipher
				// stream began when written.
				InputStream encr = new PortionInputStream(dataInput,  bumi.getOffset(), bumi.getEndset());
							
				return new CipherInputStream(encr, c);
			} catch (IOException e) {
				throw new CannotGetInputStreamException(e.toString());
			} catch (GeneralSecurityException e) {
				throw new CannotGetInputStreamException("couldn't get cipher", e);
			}
		}

		/**
		 * The length of the encrypted slice, which can differ from the length of the decrypted
		 * bytes because of cipher padding.
		 */
		public int getSize() {
			return bumi.getEndset()-bumi.getOffset();
		}
		
		public String toString() {
			return "dyna name=" + getName() + " size=" + getSize()
					+ " bumi" + "=" + bumi;
		}
	}
}
