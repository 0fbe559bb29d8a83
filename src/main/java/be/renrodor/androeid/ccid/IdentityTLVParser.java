package be.renrodor.androeid.ccid;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * 
 * Parser of the TLV structure used in the "data" partition in Belgian identity cards
 *
 */
public class IdentityTLVParser extends TLVParser {    	
	/**
	 * One-byte tags of the identity data. They are the keys used by TLVParser.
	 */
	public static final int TAG_CARD_NUMBER = 0x01;
	public static final int TAG_CHIP_NUMBER = 0x02;
	public static final int TAG_VALIDITY_DATE_BEGIN = 0x03;
	public static final int TAG_VALIDITY_DATE_END = 0x04;
	public static final int TAG_CARD_DELIVERY_MUNICIPALITY = 0x05;
	public static final int TAG_NATIONAL_NUMBER = 0x06;
	public static final int TAG_NAME = 0x07;
	public static final int TAG_2_FIRST_GIVEN_NAMES = 0x08;
	public static final int TAG_FIRST_LETTER_3RD_NAME = 0x09;
	public static final int TAG_NATIONALITY = 0x0A;
	public static final int TAG_BIRTH_LOCATION = 0x0B;
	public static final int TAG_BIRTH_DATE = 0x0C;//str
	public static final int TAG_SEX = 0x0D;
	public static final int TAG_NOBLE_CONDITION = 0x0E;
	public static final int TAG_DOCUMENT_TYPE = 0x0F;
	public static final int TAG_SPECIAL_STATUS = 0x10;
	public static final int TAG_HASH_PHOTO = 0x11;
    	
	public IdentityTLVParser(){
		super();
	}
	
	public IdentityTLVParser(byte[] tlv)
	{
		super(tlv);
	}
	
	/**
	 * 
	 * @return Last Name on the identity card
	 */
	public String getLastName()
	{
		return getString(TAG_NAME);
	}
	
	/**
	 * 
	 * @return First given name on the card (the given names are cut at the first space)
	 */
	public String getFirstName()
	{
		// Cut at the first space. With no space, or a leading space (end 0), the whole value is
		// returned; a missing tag gives "".
		String names = getString(TAG_2_FIRST_GIVEN_NAMES);
		int end = names.indexOf(' ');
		if(end>0)
			names = names.substring(0, end);
		return names;
	}
	
	/**
	 * 
	 * @param format Can be anything accepted by {@link SimpleDateFormat#SimpleDateFormat(String)}
	 * @return A formatted String containing birth date
	 */
	public String getBirthDate(String format)
	{
		// Expects digits, one separator byte, capital letters A-Z or UTF-8 letters such as the Ä of
		// MÄR, one separator byte, then digits. The month name is looked up in the FR, NL and DE
		// lists and gives the 0-based index GregorianCalendar takes. An unknown month returns "".
		int day = 0;
		int month = -1;
		int year = 0;
		byte[] bytes = getBytes(TAG_BIRTH_DATE);
		if(bytes==null) return "";
		int i;
		for(i = 0; i < bytes.length && bytes[i] >= '0' && bytes[i] <= '9'; i++)
		{
			day = day*10+(bytes[i]-'0');	
		}
		i++;
		ByteArrayOutputStream monthBytes = new ByteArrayOutputStream();
		for(; i < bytes.length && ((bytes[i] >= 'A' && bytes[i] <= 'Z') || bytes[i] < 0); i++)
		{
			monthBytes.write(bytes[i]);
		}
		i++;
		String monthStr = new String(monthBytes.toByteArray(), StandardCharsets.UTF_8);
		for(int j=0; j<12; j++)
		{
			if(monthStr.equals(monthFR[j]) || monthStr.equals(monthNL[j]) || monthStr.equals(monthDE[j]))
			{
				month=j;
				break;
			}
		}
		if(month<0) return "";
		for(; i < bytes.length && bytes[i] >= '0' && bytes[i] <= '9'; i++)
		{
			year = year*10+(bytes[i]-'0');	
		}
		
		Calendar calendar = new GregorianCalendar(year,month,day);
		return getDate(calendar.getTime(), format);
	}
	
	/**
	 * 
	 * @param format Can be anything accepted by {@link SimpleDateFormat#SimpleDateFormat(String)}
	 * @return A formatted String containing the validity date beginning
	 */
	public String getValidityDateBegin(String format)
	{
		return getDate(TAG_VALIDITY_DATE_BEGIN, "dd.MM.yyyy", format);
	}
	
	/**
	 * 
	 * @param format Can be anything accepted by {@link SimpleDateFormat#SimpleDateFormat(String)}
	 * @return A formatted String containing the validity date end
	 */
	public String getValidityDateEnd(String format)
	{
		return getDate(TAG_VALIDITY_DATE_END, "dd.MM.yyyy", format);
	}
	
	public static final String[] monthFR = new String[]{"JAN","FEV","MARS","AVR","MAI","JUIN","JUIL","AOUT","SEPT","OCT","NOV","DEC"};
	public static final String[] monthNL = new String[]{"JAN","FEB","MAAR","APR","MEI","JUN","JUL","AUG","SEP","OKT","NOV","DEC"};
	public static final String[] monthDE = new String[]{"JAN","FEB","MÄR","APR","MAI","JUN","JUL","AUG","SEP","OKT","NOV","DEZ"};
	
	/**
	 * A missing tag gives "" without parsing. A value that does not match formatInTLV also gives
	 * "".
	 */
	private String getDate(int tag, String formatInTLV, String format)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat(formatInTLV);
		String dateStr = getString(tag);
		if(!dateStr.equals(""))
		{
			Date date = null;
			try {
				date = dateFormat.parse(dateStr);
			} catch (ParseException e) {
				return "";
			}
			dateStr = getDate(date, format);
		}
		return dateStr;
	}
	
	private String getDate(Date date, String format)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		return dateFormat.format(date);
	}
}
