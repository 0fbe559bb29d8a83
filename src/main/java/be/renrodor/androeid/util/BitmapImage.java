/*
 * Holds a 1-bit-per-pixel image as rows of whole bytes, with the most significant bit as the
 * leftmost pixel. getBitmapImage builds one from an unpadded BitSet by padding each row to a
 * multiple of 8 pixels. getX gives the row width in bytes and getY the number of rows.
 */
package be.renrodor.androeid.util;

import java.util.BitSet;

public class BitmapImage {
	private byte[] data;
	private int width;
	private int height;
	/**
	 * Constructor of BitmapImage.
	 * @param data The image data, one bit per pixel
	 * @param width The width of a line, in bytes
	 * @param height The number of lines
	 */
	public BitmapImage(byte[] data, int width, int height) {
		// The array reference is kept, and getData returns that same array, which is how
		// getBitmapImage fills the image after constructing it.
		this.data = data;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Generates a BitmapImage from a BitSet containing a 1-bit per pixel gray scale image. <br>
	 * The width and the height of the image must be given in the parameters.
	 * @param bits The bitset containing the data of the image in 1bpp (and not using compression).
	 * @param imagewidth The width of the image, in pixels
	 * @param imageheight The height of the image, in pixels
	 * @return The generated image
	 */
	public static BitmapImage getBitmapImage(BitSet bits, int imagewidth, int imageheight) {
		int padded_image_width = imagewidth;
		if (padded_image_width%8 != 0) padded_image_width += (8 - padded_image_width%8);
		BitmapImage image = new BitmapImage(
				new byte[padded_image_width * imageheight / 8],
				padded_image_width / 8,
				imageheight);
		/*
		 * The BitSet holds imagewidth bits per line, without padding.
		 * The BitmapImage needs to have its padded width multiple of 8,
		 * so each line is completed with zero bits.
		 */
		int nbit = 0; // bit index
		// i walks every padded pixel position, while nbit advances only on real pixels. For
		// example, with width 10 padded to 16, i=0..9 read bits 0..9, i=10..15 are skipped, and
		// i=16 reads bit 10.
		for (int i = 0; i < padded_image_width * imageheight; i++) {
			// Don't write the bits in the trailing pad (it is not needed)
			if (i % padded_image_width < imagewidth) {
				int nbyte = i / 8; // byte index
				byte b;
				// The first pixel of each byte starts from 0; later pixels OR into the value
				// already stored.
				if (i % 8 == 0) {
					// The byte is uninitialized
					b = 0;
				} else {
					b = image.getData()[nbyte];
				}
				byte mask;
				if (bits.get(nbit++)) {
					/*
					 * i % 8 gives the position of the bit in its byte.
					 * We do 7 - value so the most significant bit is actually the left.
					 */
					int shift = 7 - i % 8;
					mask = (byte) (1 << shift);
				} else {
					mask = 0;  
				}
				b |= mask;
				image.getData()[nbyte] = b;
			}
		}
		return image;
	}
	
	public final byte[] getData() {
		return data;
	}
	
	public final int getX() {
		return width;
	}
	
	public final int getY() {
		return height;
	}
}
