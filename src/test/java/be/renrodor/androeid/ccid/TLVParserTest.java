/*
 * Unit tests of TLVParser and IdentityTLVParser on hand-built TLV bytes. The tlv helper also
 * builds card files for BelPICReaderTest.
 */
package be.renrodor.androeid.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TLVParserTest {
	/** One-byte tags and lengths, values in UTF-8 as on the card: tlv(tag, value, tag, value, ...). */
	static byte[] tlv(Object... tagsAndValues) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each length is written as one byte, so values must stay under 255 bytes. A length byte
		// of 0xFF starts a longer length for the parser, and write(int) keeps only the low 8 bits.
		for (int i = 0; i < tagsAndValues.length; i += 2) {
			byte[] value = ((String) tagsAndValues[i + 1]).getBytes(StandardCharsets.UTF_8);
			out.write((Integer) tagsAndValues[i]);
			out.write(value.length);
			out.write(value, 0, value.length);
		}
		return out.toByteArray();
	}

	@Test
	public void birthDatesWithFrenchDutchGermanAndUnknownMonths() {
		// Month abbreviations in several languages map to month numbers; an unknown month gives an
		// empty string.
		IdentityTLVParser identity = new IdentityTLVParser(tlv(12, "05 FEV 1975"));
		assertEquals("1975-02-05", identity.getBirthDate("yyyy-MM-dd"));
		identity = new IdentityTLVParser(tlv(12, "24 DEZ 1990"));
		assertEquals("1990-12-24", identity.getBirthDate("yyyy-MM-dd"));
		identity = new IdentityTLVParser(tlv(12, "15 JUN 1985"));
		assertEquals("1985-06-15", identity.getBirthDate("yyyy-MM-dd"));
		// The umlaut is written in UTF-8, as the card stores it.
		identity = new IdentityTLVParser(tlv(12, "01 M\u00c4R 1980"));
		assertEquals("1980-03-01", identity.getBirthDate("yyyy-MM-dd"));
		identity = new IdentityTLVParser(tlv(12, "24 XYZ 1990"));
		assertEquals("", identity.getBirthDate("yyyy-MM-dd"));
	}

	@Test
	public void lengthsTagZeroEmptyAndCutValues() {
		// The buffer is 2 + 2 + 260 + 2 + 4 = 270 bytes.
		byte[] tlv = new byte[2 + 2 + 260 + 2 + 4];
		tlv[0] = 0x05; // empty value, skipped
		tlv[1] = 0x00;
		// A length byte of 0xFF adds 255 and the parser reads on: 0xFF then 0x05 gives 260, so the
		// value runs from index 5 to 264.
		tlv[2] = 0x01; // 255 + 5 bytes
		tlv[3] = (byte) 0xff;
		tlv[4] = 0x05;
		tlv[5 + 260] = 0x02;
		// Only 3 bytes follow, so this value is dropped and tag 2 is absent.
		tlv[6 + 260] = 0x09; // runs past the end
		TLVParser parser = new TLVParser(tlv);
		assertEquals(260, parser.getBytes(1).length);
		assertFalse(parser.hasTag(5));
		assertFalse(parser.hasTag(2));

		// Tag 0 ends parsing, so the tag 2 after it is never read.
		parser = new TLVParser(new byte[] {0x01, 0x01, 0x41, 0x00, 0x02, 0x01, 0x42});
		assertArrayEquals(new byte[] {0x41}, parser.getBytes(1));
		assertFalse(parser.hasTag(2));
		assertTrue(parser.hasTag(1));
	}
}
