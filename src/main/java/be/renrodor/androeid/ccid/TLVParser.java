package be.renrodor.androeid.ccid;

import java.util.HashMap;

/**
 * Maps each one-byte tag to its value. A tag seen again replaces the earlier value.
 */
public class TLVParser {
	HashMap<Integer,byte[]> map;

    public TLVParser()
    {
    	map = new HashMap<Integer, byte[]>();
    }
    
    public TLVParser(byte[] tlv)
    {
    	this();
    	parse(tlv);
    }

    /**
     * 
     * @param tag You should provide the TAG in your TLV structure so there is no mistake on the data returned by this call
     * @return the parsed data associated with the TAG 
     */
    public byte[] getBytes(Integer tag) 
    {
    	// Returns a copy, so callers cannot change the stored array. setBytes stores the array it
    	// is given.
    	byte[] b = map.get(tag);
    	if(b==null) return null;
    	return b.clone();
    }
    
    /**
     * Just make a byte[] to String transformation
     * @param tag You should provide the TAG in your TLV structure so there is no mistake on the data returned by this call
     * @return an empty String if there is no map entry associated with the TAG or the parsed data interpreted as a String (using default char encoding)
     */
    public String getString(Integer tag) 
    {
    	byte[] bytes = getBytes(tag);
    	if(bytes == null) return "";
    	else return new String(bytes);
    }
    
    /**
     * Stores the given bytes under a TAG
     * @param value the bytes to store
     * @param tag You should provide the TAG in your TLV structure so  you can easily refer to a specific TAG
     */
    public void setBytes(byte[] value, Integer tag)
	{
    	map.put(tag, value);
	}
    
    /**
     * 
     * @param tag A tag you want to identify
     * @return true if this tag is in the data. false otherwise.
     */
    public boolean hasTag(Integer tag)
    {
    	return map.containsKey(tag);
    }
    
    /**
     * Parses the TLV data and stores each value under its TAG, replacing any value already stored for that TAG
     * @param tlv Parse the byte[] and register the data in it using TAG as key
     */
    public void parse(byte[] tlv)
    {
        // Tag bytes are signed, so tags 0x80 and above become negative keys. Tag 0 ends parsing.
        int i=0;
        while(i < tlv.length)
        {
            int tag = tlv[i++];
            //Security Measure
            if(tag == 0)
                break;

            int l = 0;
            while(true)
            {
                // A length cut off by the end of data ends parsing without error.
                if(i >= tlv.length)
                    return;
                // The length is the sum of the bytes up to and including the first one that is not
                // 255: FF 05 gives 260, and FF FF 00 gives 510.
                int inc_length = tlv[i++] & 0xFF;
                l += inc_length;
                if(inc_length != 255)
                    break;
            }

            // Empty values are skipped
            if(l==0)
                continue;

            // A value running past the data stops parsing. Values read before it are kept.
            if(l < 0 || l > tlv.length - i)
                break;

            byte[] value = new byte[l];

            int j=0;
            for(; j< l ; j++)
                value[j] = tlv[i+j];

            setBytes(value,tag);

            i+=j;
        }
    }

    public HashMap<Integer,byte[]> getMap()
    {
    	// Shallow copy: the byte arrays are shared with this parser.
    	return (HashMap<Integer, byte[]>) map.clone();
    }
}
