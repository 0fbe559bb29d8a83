package be.renrodor.androeid.ccid;

import android.content.Context;
import android.util.Log;

import be.renrodor.androeid.exception.BadPinException;
import be.renrodor.androeid.exception.CardTimedOutException;
import be.renrodor.androeid.exception.CommandFailedException;
import be.renrodor.androeid.exception.EndOfFileException;
import be.renrodor.androeid.exception.FileNotFoundException;
import be.renrodor.androeid.exception.NoCCIDDeviceException;
import be.renrodor.androeid.exception.NoCardException;
import be.renrodor.androeid.exception.USBFailedException;
import be.renrodor.androeid.exception.WrongCCIDSeqException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Talks to a Belgian eID card through the CCID device: file selection and reads, PIN verification,
 * signing and authentication.
 */
public class BelPICReader extends CCIDDevice {
	/* AID of the Belgian Smart Card */
	public static final byte[]	BELPIC_AID = {(byte)0xA0, 0x00, 0x00, 0x01, 0x77, 0x50, 0x4b, 0x43, 0x53, 0x2d, 0x31, 0x35};
	
	/* Files */
    public static final short	IDENTITY_FILE = 0x4031;
    public static final short	SIGN_ID_FILE = 0x4032;
    public static final short	ADDRESS_FILE = 0x4033;
    public static final short	SIGN_ADDR_FILE = 0x4034;
    public static final short	PHOTO_FILE = 0x4035;
    

    public static final short	ID_DIRECTORY = (short)0xdf01;

	/* CA Cert files */
    public static final short	AUTHCA_FILE = 0x5038;
    public static final short	CITIZENCA_FILE = 0x503A;
    public static final short	SIGNCA_FILE = 0x5039;
    public static final short	ROOTCA_FILE = 0x503b;

	public static final short	RRNCA_FILE = 0x503c;

	/**
	 * Stays at 3 until a VERIFY returns 63Cx, and is 3 again after a correct PIN, as on the card.
	 */
	private int					PINretries = 3;
    
    public BelPICReader(Context context) {
        super(context);
    }
    
    /* Please remember that ISO7816 style buffers are exactly 2+n bytes long (n bytes of data + command bytes / status bytes.*/
    private void readBinary(ByteArrayOutputStream buf, short start, byte howMuch) throws USBFailedException, NoCardException, NoCCIDDeviceException, WrongCCIDSeqException, CommandFailedException, CardTimedOutException, EndOfFileException, IOException {
    	/* A length of 0 asks the card for 256 bytes */
		int blen = (howMuch != 0) ? howMuch & 0x000000ff : 256;

    	ByteBuffer cmd = ByteBuffer.allocate(5);
    	cmd.order(ByteOrder.BIG_ENDIAN);
    	cmd.put((byte) 0x00);
    	cmd.put((byte) 0xb0);
    	cmd.putShort(start);
    	cmd.put(howMuch);
    	cmd.rewind();
    	
    	// Room for the data plus SW1 SW2: a request of 0 (256 bytes) needs 258.
    	ByteBuffer result = ByteBuffer.allocate(blen + 2);
    	result.order(ByteOrder.BIG_ENDIAN);
    	cmdXfrBlock(cmd.array(), result);
    	short sw1sw2 = result.getShort(result.limit() - 2);
    	result.position(result.limit() - 2);
    	
    	if (sw1sw2 != (short)0x9000) {
    		// 6Cxx means fewer bytes remain, and xx is the exact count. The same offset is read
    		// again asking for just that many, so 0x6C40 rereads 64 bytes.
    		if ((sw1sw2 & 0xff00) == 0x6c00) {
    			Log.d("BelPIC","Asking for " + String.valueOf(blen) + " bytes but there are just " + String.valueOf(sw1sw2 & 0xff) + " bytes remaining");
    			/* Read remaining bytes */
    			readBinary(buf, start, (byte) (sw1sw2 & 0xff));
    		} else if (sw1sw2 == (short)0x6b00) { /* End of file - throw exception */ 
    			Log.d("BelPIC", "Offset out of file meaning the file is completely read");
    			throw new EndOfFileException();
    		} else {
        		Log.e("BelPIC", "Read binary command failed: " + String.valueOf(sw1sw2));
    			throw new CommandFailedException();
    		}
    	} else {
        	// Drop the status word so only data is appended to buf.
        	result.limit(result.limit() - 2);
        	result.rewind();
        	byte[] d = new byte[result.limit()];
        	result.get(d, 0, result.limit());
        	buf.write(d);
    	}
    }

    /**
     * P2 0x0C asks for no FCI, so exactly two status bytes come back. Any other length throws, and
     * a status other than 9000 returns false.
     */
    public boolean selectFile(short named) throws USBFailedException, NoCardException, NoCCIDDeviceException, WrongCCIDSeqException, CommandFailedException, CardTimedOutException {
    	Log.v("BelPIC,", "Select file " + String.valueOf(named));
    	ByteBuffer cmd = ByteBuffer.allocate(7);
    	cmd.order(ByteOrder.BIG_ENDIAN);
    	cmd.put((byte) 0x00);
    	cmd.put((byte) 0xA4); /* Select */
    	cmd.put((byte) 0x02); /* Select EF under the current DF */
    	cmd.put((byte) 0x0c); /* No response APDU */
    	cmd.put((byte) 0x02); /* Length of the file name in the data field */
    	cmd.putShort(named);
    	cmd.rewind();
    	
    	ByteBuffer result = ByteBuffer.allocate(2);
    	result.order(ByteOrder.BIG_ENDIAN);
    	cmdXfrBlock(cmd.array(), result);

    	if (result.limit() != 2) {
    		throw new CommandFailedException();
    	}
    	
    	if (result.getShort(result.limit() - 2) != (short)0x9000) return false;
    	return true;
    }
    
    /**
     * Same as selectFile but selects by DF name; the AID length goes in one Lc byte.
     */
    public boolean selectAID(byte[] AID) throws USBFailedException, NoCardException, NoCCIDDeviceException, WrongCCIDSeqException, CommandFailedException, CardTimedOutException {
    	Log.v("BelPIC","select AID " + AID);
    	ByteBuffer cmd = ByteBuffer.allocate(5 + AID.length);
    	cmd.order(ByteOrder.BIG_ENDIAN);
    	cmd.put((byte) 0x00);
    	cmd.put((byte) 0xA4); /* Select */
    	cmd.put((byte) 0x04); /* Select by DF name */
    	cmd.put((byte) 0x0c); /* No response APDU */
    	cmd.put((byte) AID.length); /* Length of the file name in the data field */
    	cmd.put(AID);
    	cmd.rewind();
    	
    	ByteBuffer result = ByteBuffer.allocate(2);
    	result.order(ByteOrder.BIG_ENDIAN);
    	cmdXfrBlock(cmd.array(), result);

    	if (result.limit() != 2) {
    		throw new CommandFailedException();
    	}
    	
    	if (result.getShort(result.limit() - 2) != (short)0x9000) return false;
    	return true;
	}

	public void readFile(short file, ByteArrayOutputStream bas) throws USBFailedException, NoCardException, NoCCIDDeviceException, WrongCCIDSeqException, CommandFailedException, CardTimedOutException, FileNotFoundException, IOException {
		short howMuch = 256; /* Sent as a length byte of 0, which asks for 256 bytes */
		// A failed select becomes FileNotFoundException.
		if (!selectFile(file)) {
			throw new FileNotFoundException();
		}

    	Log.v("BelPIC","read file " + String.valueOf(file));
		short i = 0;
		// Offsets step 0, 256, 512 and so on. The loop ends only when the card answers 6B00 past
		// the end. A short last chunk comes in through the 6Cxx retry, and the next offset then
		// gives 6B00.
		while (true) {
			try {
				// (byte)256 is 0, which readBinary sends as a 256-byte request.
				readBinary(bas, i, (byte) howMuch);
			} catch (EndOfFileException e) {
				break;
			}
			i += howMuch;
		}

		return;
	}

	public boolean verifyPin(char[] PIN) throws USBFailedException, NoCardException, NoCCIDDeviceException, WrongCCIDSeqException, CommandFailedException, CardTimedOutException {
		/* VERIFY APDU with an 8-byte PIN block */
		ByteBuffer apdu = ByteBuffer.allocate(13);
		apdu.order(ByteOrder.BIG_ENDIAN);
		apdu.put((byte) 0); // Class byte 
		apdu.put((byte) 0x20); // INS byte
		apdu.put((byte) 0x00); // P1
		apdu.put((byte) 0x01); // P2
		apdu.put((byte) 8); // Lc
		
		byte[] data = new byte[8];
		Arrays.fill(data, (byte) 0xff);
		// PIN block is control nibble 2 with the digit count, then packed digits, then 0xFF
		// filler. "1234" gives 24 12 34 FF FF FF FF FF, and "12345" gives 25 12 34 5F FF FF FF FF.
		data[0] = (byte) (0x20 | PIN.length);
		// Digits only; more than 14 digits run past the eight-byte block.
		for(int i = 0; i < PIN.length; i += 2) {
			char high = PIN[i];
			char low = '?'; // pads the last nibble with 0xF
			
			if ((i+1) < PIN.length)
				low = PIN[i+1];
		
			byte val = (byte) (((high - '0') << 4) + (low - '0'));
			data[i/2+1] = val;
		}
		
		apdu.put(data);
		
		// The caller's PIN array is zeroed here, before sending, so it can't be reused afterwards;
		// sign passes its PIN straight through.
		Arrays.fill(PIN, (char) 0x00);
		ByteBuffer result = ByteBuffer.allocate(2);
		cmdXfrBlock(apdu.array(), result);

		if (result.limit() != 2) {
			throw new CommandFailedException();
		}
    	short status = result.getShort(result.limit() - 2);

    	// 63Cx reports a wrong PIN with x tries left; other failures leave the counter unchanged.
    	if ((status & ~0x000f) == (short)0x63c0) {
    		/* Keep track of how many tries remain */
    		PINretries = status & 0x000f;
    		Log.d("BelPIC", "PIN incorrect, " + String.valueOf(PINretries) + " retries left");
    	}
    	if (status != (short)0x9000) return false;
    	PINretries = 3;
		return true;
	}
	
	public int pinRetriesLeft() {
		return PINretries;
	}

	public byte[] sign(byte[] data, char[] PIN) throws USBFailedException, NoCardException, NoCCIDDeviceException, WrongCCIDSeqException, CommandFailedException, CardTimedOutException, BadPinException {
    	ByteBuffer result = ByteBuffer.allocate(2);
    	ByteBuffer cmd = ByteBuffer.allocate(10);
		cmd.order(ByteOrder.BIG_ENDIAN);
		cmd.put((byte) 0x00);
		cmd.put((byte) 0x22); // INS - MSE 
		cmd.put((byte) 0x41); // Set for computation 
		cmd.put((byte) 0xb6); // Control Reference Template for Digital Signature 

		// Length of the data field 
		cmd.put((byte) 0x05);
		cmd.put((byte) 0x04);
		cmd.put((byte) 0x80);
		cmd.put((byte) 0x01);
		cmd.put((byte) 0x84);
		// The only byte that differs from the MSE in auth, which sends 0x82 here.
		cmd.put((byte) 0x83);

		cmdXfrBlock(cmd.array(), result);
    	short status = result.getShort(result.limit() - 2);

    	// Order is MSE, then VERIFY, then PSO; a failed MSE throws before the PIN is sent.
    	if (status != (short)0x9000) {
    		throw new CommandFailedException();
    	}
    	
    	/* Verify PIN code */
 	
    	if (!verifyPin(PIN)) {
    		throw new BadPinException();
    	}
    	/** Sign the data */
    	
		/* Set the data to sign itself */
    	cmd = ByteBuffer.allocate(5 + data.length + 1);
		cmd.order(ByteOrder.BIG_ENDIAN);
		cmd.put((byte) 0x00);
		cmd.put((byte) 0x2a); // INS - PSO 
		cmd.put((byte) 0x9e); // Compute Digital Signature 
		cmd.put((byte) 0x9a); // Data field is the input to sign 
		// Lc is a single byte, so data must be at most 255 bytes long.
		cmd.put((byte) data.length);
		cmd.put(data);
		// Le after the data: 0x80 asks for 128 bytes, hence the 130-byte buffer of 128 plus SW1
		// SW2.
		cmd.put((byte) 0x80);
		
    	result = ByteBuffer.allocate(130);  // XXX fetch the length of the returned signature.

		cmdXfrBlock(cmd.array(), result);
    	status = result.getShort(result.limit() - 2);
    	
    	byte SW1 = (byte) (status >> 8);
        byte SW2 = (byte) (status & 0x00ff);
        
        // 61xx means the result waits on the card; xx is its length, fetched with GET RESPONSE.
        // Any status other than 61xx or 9000 returns an empty array rather than throwing, so
        // callers must check the length.
        if(SW1 == 0x61) {
        	/* Send a GetResponse command to get result*/
        	return getResponse(SW2); 
        } else if (status == (short)0x9000) {
        	/* If no issue encountered, extract the response bytes from the start */
        	byte[] sig = new byte[128];
        	result.rewind();
        	result.get(sig, 0, 128);
        	return sig;
        } else {
        	/* Error */
        	return new byte[] {};
        }
	}

	/**
	 * Same as sign but with key reference 0x82 and no VERIFY step of its own.
	 */
	public byte[] auth(byte[] data) throws USBFailedException, NoCardException, NoCCIDDeviceException, WrongCCIDSeqException, CommandFailedException, CardTimedOutException {
    	ByteBuffer result = ByteBuffer.allocate(2);
    	ByteBuffer cmd = ByteBuffer.allocate(10);
		cmd.order(ByteOrder.BIG_ENDIAN);
		cmd.put((byte) 0x00);
		cmd.put((byte) 0x22); // INS - MSE 
		cmd.put((byte) 0x41); // Set for computation 
		cmd.put((byte) 0xb6); // Control Reference Template for Digital Signature 

		// Length of the data field 
		cmd.put((byte) 0x05);
		cmd.put((byte) 0x04);
		cmd.put((byte) 0x80);
		cmd.put((byte) 0x01);
		cmd.put((byte) 0x84);
		cmd.put((byte) 0x82);
		
		cmdXfrBlock(cmd.array(), result);
    	short status = result.getShort(result.limit() - 2);

    	if (status != (short)0x9000) {
    		throw new CommandFailedException();
    	}

    	/** Sign the data */
    	
		/* Set the data to sign itself */
    	cmd = ByteBuffer.allocate(5 + data.length + 1);
		cmd.order(ByteOrder.BIG_ENDIAN);
		cmd.put((byte) 0x00);
		cmd.put((byte) 0x2a); // INS - PSO 
		cmd.put((byte) 0x9e); // Compute Digital Signature 
		cmd.put((byte) 0x9a); // Data field is the input to sign 
		cmd.put((byte) data.length);
		cmd.put(data);
		cmd.put((byte) 0x80);
		
    	result = ByteBuffer.allocate(130);  // XXX fetch the length of the returned signature.

		cmdXfrBlock(cmd.array(), result);
    	status = result.getShort(result.limit() - 2);
    	
    	byte SW1 = (byte) (status >> 8);
        byte SW2 = (byte) (status & 0x00ff);
        
        if(SW1 == 0x61) {
        	/* Send a GetResponse command to get result*/
        	return getResponse(SW2); 
        } else if (status == (short)0x9000) {
        	/* If no issue encountered, extract the response bytes from the start */
        	byte[] sig = new byte[128];
        	result.rewind();
        	result.get(sig, 0, 128);
        	return sig;
        } else {
        	/* Error */
        	return new byte[] {};
        }
	}

	public byte[] getResponse(byte blen) throws USBFailedException, NoCardException, NoCCIDDeviceException, WrongCCIDSeqException, CommandFailedException, CardTimedOutException {
		// Le 0 means 256 bytes; the buffer adds two for the status word.
		int size = (blen != 0) ? blen & 0x00ff : 0x0100; 

    	ByteBuffer cmd = ByteBuffer.allocate(5);
		cmd.order(ByteOrder.BIG_ENDIAN);
		cmd.put((byte) 0x00);
		cmd.put((byte) 0xC0);
		cmd.put((byte) 0x00);
		cmd.put((byte) 0x00);
		cmd.put(blen);
    	ByteBuffer result = ByteBuffer.allocate(size + 2);

		cmdXfrBlock(cmd.array(), result);

		// On failure an empty array comes back instead of an exception.
		if (result.getShort(result.limit() - 2) != (short) 0x9000) { 
			/* fail */
			return new byte[] {};
		}
		
		// Reads from the start; the trailing status bytes stay out of the returned array.
		result.rewind();
		
		byte[] sig = new byte[size];
		result.get(sig, 0, size);
		
		return sig;
	}
}
