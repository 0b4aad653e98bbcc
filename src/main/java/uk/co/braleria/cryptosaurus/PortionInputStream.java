package uk.co.braleria.cryptosaurus;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Gives the bytes of the wrapped stream from offset up to endset, then end of stream.
 */
public class PortionInputStream extends InputStream {

	private final InputStream in;
	private final int offset;
	private long remaining;
	private boolean skipped;

	public PortionInputStream(InputStream in, int offset, int endset) {
		this.in = in;
		this.offset = offset;
		this.remaining = endset - offset;
	}

	/**
	 * The skip to offset is done on the first read, and goes on until it is complete, since the
	 * stream under it may skip less than asked.
	 */
	private void skipToOffset() throws IOException {
		if (skipped) {
			return;
		}
		long toSkip = offset;
		while (toSkip > 0) {
			long n = in.skip(toSkip);
			if (n <= 0) {
				if (in.read() == -1) {
					throw new EOFException("stream ended before offset " + offset);
				}
				n = 1;
			}
			toSkip -= n;
		}
		skipped = true;
	}

	public int read() throws IOException {
		skipToOffset();
		if (remaining <= 0) {
			return -1;
		}
		int b = in.read();
		if (b != -1) {
			remaining--;
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		skipToOffset();
		if (len == 0) {
			return 0;
		}
		if (remaining <= 0) {
			return -1;
		}
		int n = in.read(b, off, (int) Math.min(len, remaining));
		if (n > 0) {
			remaining -= n;
		}
		return n;
	}

	public void close() throws IOException {
		in.close();
	}
}
