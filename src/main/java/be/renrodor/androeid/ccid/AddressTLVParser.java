/*
 * Splits the tag 0x01 string from TLVParser at its last space into street and house number.
 */
package be.renrodor.androeid.ccid;

public class AddressTLVParser extends TLVParser {
	public static final int TAG_STREET_AND_NUMBER = 0x01;
	public static final int TAG_ZIP_CODE = 0x02;
	public static final int TAG_MUNICIPALITY = 0x03;

	public AddressTLVParser(byte[] buf) {
		super(buf);
	}
	public AddressTLVParser() {
		super();
	}

	public String getStreet() {
		String sn = getString(TAG_STREET_AND_NUMBER);
		// Example: "Kerkstraat 12" gives "Kerkstraat"; with no space, lastIndexOf returns -1 and
		// substring throws.
		return sn.substring(0, sn.lastIndexOf(' '));
	}

	public String getNumberInStreet() {
		String sn = getString(TAG_STREET_AND_NUMBER);
		return sn.substring(sn.lastIndexOf(' ') + 1);
	}
}
