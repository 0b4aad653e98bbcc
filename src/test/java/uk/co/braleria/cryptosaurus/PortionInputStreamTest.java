/*
 * Checks PortionInputStream over bytes 0 to 99 whose skip stops at 3 a call, so reaching offset 10
 * takes skips of 3, 3, 3 and 1.
 */
package uk.co.braleria.cryptosaurus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class PortionInputStreamTest {

	/** Bytes 0 to 99, from a stream that skips at most 3 bytes a call. */
	private static InputStream slowSkipping() {
		byte[] bytes = new byte[100];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		return new ByteArrayInputStream(bytes) {
			public long skip(long n) {
				return super.skip(Math.min(n, 3));
			}
		};
	}

	@Test
	public void bothReadFormsKeepToTheRange() throws IOException {
		byte[] expected = new byte[] { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
		// readAllBytes goes through the array read, while the loop below uses the single-byte
		// read; both must stop at endset 20.
		assertArrayEquals(expected, new PortionInputStream(slowSkipping(), 10, 20).readAllBytes());

		InputStream single = new PortionInputStream(slowSkipping(), 10, 20);
		for (byte b : expected) {
			assertEquals(b, single.read());
		}
		assertEquals(-1, single.read());
	}
}
