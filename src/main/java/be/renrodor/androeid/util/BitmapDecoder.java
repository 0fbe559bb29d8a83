/*
 * Decodes an uncompressed two-colour BMP byte array into a BitmapImage of 1-bit pixels, top row
 * first, with each row padded to whole bytes. decodeBMP reads the header fields with the
 * little-endian getValue, then either copies each output byte (1 bpp) or packs eight pixels into
 * it (8 bpp) from the bottom-up BMP rows. A file with the wrong signature, a colour count other
 * than 2, or compression yields null.
 */
package be.renrodor.androeid.util;

/**
 * This class is used to decode BMP files in order to be used with the SetPrinter command.
 *
 */
public class BitmapDecoder {
	/* Useful constants to avoid "Magic Values" */
	private final static int SIGNATURE_OFFSET = 0;
	/**
	 * Byte offsets from the start of the file, in the standard BMP file header and info header.
	 */
	private final static int IMG_OFFSET_OFFSET = 10;
	private final static int IMG_WIDTH_OFFSET = 18;
	private final static int IMG_HEIGHT_OFFSET = 22;
	private final static int BITS_PER_PIXEL_OFFSET = 28;
	private final static int COMPRESSION_OFFSET = 30;
	private final static int NUM_OF_COLORS_OFFSET = 46;
	
	private final static int COMPRESSION_NONE = 0;
	
	private BitmapDecoder() {
		/* This class shouldn't be instanciated */
	}
	
	/**
	 * This function decodes an uncompressed two-color BMP file.
	 * It copies the pixel rows, top line first, into a data array,
	 * and returns a BitmapImage with the extracted data.
	 * @param bmp The content of the BMP file
	 * @return The decoded image, or null if the format is not supported
	 */
	public static BitmapImage decodeBMP(byte[] bmp) {
		BitmapImage image = null;
		if (new String(bmp, SIGNATURE_OFFSET, 2).equals("BM")) {
			// Only a colour count field of exactly 2 is accepted; a file that leaves this field 0
			// is rejected and null is returned.
			if (getValue(bmp, NUM_OF_COLORS_OFFSET, 4) == 2) {
				int offset = getValue(bmp, IMG_OFFSET_OFFSET, 4);
				int width_pixels = getValue(bmp, IMG_WIDTH_OFFSET, 4);
				int height_pixels = getValue(bmp, IMG_HEIGHT_OFFSET, 4);
				int bits_per_pixel = getValue(bmp, BITS_PER_PIXEL_OFFSET, 2);
				int compressionType = getValue(bmp, COMPRESSION_OFFSET, 4);
				if (compressionType == COMPRESSION_NONE) {
					int width = 0;
					// width becomes the stored BMP row size in bytes. For example, at 1 bpp, 20
					// pixels give (19/8)+1 = 3 bytes, and at 8 bpp they give 20 bytes.
					if (bits_per_pixel == 1) {
						/* Round up to the next byte */
						width = ((width_pixels-1)/8) + 1; /* One bit per pixel */
					} else if (bits_per_pixel == 8) {
						width = width_pixels;	/* One byte per pixel */
					}
					/* Round up to the next 4 bytes boundary line */
					width += (4-width%4)%4;
					
					/* Round up to the next byte */
					int padded_image_width = width_pixels;
					// The output row width in pixels is rounded up to a multiple of 8, for example
					// 20 becomes 24, so each output row is 3 bytes.
					if (padded_image_width%8 != 0)
						padded_image_width += (8-padded_image_width%8);
					/* Allocate the memory for the extracted data */
					byte[] decoded = new byte[padded_image_width*height_pixels/8];
					/* Copy the lines, which are stored bottom-up in the BMP file */
					for (int i=0; i<decoded.length; i++) {
						if (bits_per_pixel == 8) {
							/* Pack eight one-byte pixels, each a colour index 0 or 1, into one byte */
							int line = offset + (height_pixels-i*8/padded_image_width-1)*width;
							// x starts at the first pixel covered by this output byte and fills
							// bits from 0x80 downward. It stops at width_pixels so the padding
							// bits stay 0, and any nonzero index counts as a set pixel.
							for (int x = i%(padded_image_width/8)*8, bit = 0x80; bit != 0 && x < width_pixels; x++, bit >>= 1)
								if (bmp[line + x] != 0)
									decoded[i] |= bit;
							continue;
						}
						// At 1 bpp, BMP and output use the same bit order, so a byte is copied as
						// is; only the row padding differs. i%(padded_image_width/8) is the byte
						// within the row.
						decoded[i] = bmp[offset + 
										// Find the line to write
										(height_pixels-i*8/padded_image_width-1)*width + 
										// In this line, find the offset to write
										i%(padded_image_width/8)];
					}
					// The width is passed in bytes, matching what BitmapImage.getX returns.
					image = new BitmapImage(decoded, padded_image_width/8, height_pixels);
				}
			}
		}
		
		return image;
	}
	
	/**
	 * This function extracts a value from a byte array. <br>
	 * It is used since BMP header is using a little endian format.
	 * @param data	The data from which the value is extracted
	 * @param offset The starting point of the number
	 * @param len The length of the number
	 * @return The extracted number
	 */
	private static int getValue(byte[] data, int offset, int len) {
		// Reads the bytes from the highest address down, so the last byte read is least
		// significant; for example 36 00 00 00 yields 0x36 = 54. If the range falls outside data,
		// it returns 0.
		int value = 0;
		if ((offset >= 0) && (len > 0) && (data.length >= (offset+len))) {
			for (int i = offset+len-1; i >= offset; i--) {
				value *= 256;
				value += data[i]&0xFF;
			}
		}
		return value;
	}
}
