/*
 * Tests of BitmapDecoder.decodeBMP and BitmapImage.getBitmapImage on tiny one-bit images.
 */
package be.renrodor.androeid.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.BitSet;

import org.junit.Test;

public class BitmapDecoderTest {
	/** A 10x3 two-colour uncompressed BMP; rows are stored bottom-up, 4 bytes each. */
	private static byte[] bmp(byte[] pixelRows) {
		// The pixel data starts at 62: a 14-byte file header, a 40-byte info header and two 4-byte
		// palette entries.
		ByteBuffer b = ByteBuffer.allocate(62 + pixelRows.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'B').put((byte) 'M').putInt(62 + pixelRows.length).putInt(0).putInt(62);
		// A positive height of 3 means rows are stored bottom-up, at one bit per pixel.
		b.putInt(40).putInt(10).putInt(3).putShort((short) 1).putShort((short) 1).putInt(0);
		b.putInt(pixelRows.length).putInt(2835).putInt(2835).putInt(2).putInt(0);
		b.putInt(0x000000).putInt(0xffffff);
		b.put(pixelRows);
		return b.array();
	}

	@Test
	public void twoColourBmpDecodesTopRowFirst() {
		BitmapImage image = BitmapDecoder.decodeBMP(bmp(new byte[] {1, 2, 0, 0, 3, 4, 0, 0, 5, 6, 0, 0}));
		// Ten pixels need 2 bytes per row. The padding is dropped and the last stored row comes
		// first.
		assertArrayEquals(new byte[] {5, 6, 3, 4, 1, 2}, image.getData());
		assertEquals(2, image.getX());
		assertEquals(3, image.getY());
		assertNull(BitmapDecoder.decodeBMP("GIF89a, no bitmap".getBytes()));
	}

	@Test
	public void bitSetRowsArePadded() {
		BitSet bits = new BitSet();
		bits.set(0);
		bits.set(9);
		bits.set(10);
		BitmapImage image = BitmapImage.getBitmapImage(bits, 10, 2);
		// Bit i is pixel i % 10 of row i / 10, most significant bit first. So bit 9 is 0x40 in row
		// 0's second byte, and bit 10 is 0x80 in row 1.
		assertArrayEquals(new byte[] {(byte) 0x80, 0x40, (byte) 0x80, 0}, image.getData());
		assertEquals(2, image.getX());
	}
}
