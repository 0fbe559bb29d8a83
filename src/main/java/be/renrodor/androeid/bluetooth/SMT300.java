package be.renrodor.androeid.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * 
 * Class used to interact with an SMT300 bluetooth printer
 * 
 *
 */
public class SMT300 implements BluetoothDeviceInterface
{
	private BluetoothDevice device;
	private BluetoothSocket socket;
	
	// Font style used
	private int printMode;
	
	public static final int FORMAT_UPC_A = 0;
	public static final int FORMAT_UPC_E = 1;
	public static final int FORMAT_EAN_13 = 2;
	public static final int FORMAT_EAN_8 = 3;
	
	/**
	 * FORMAT_* values are sent unchanged as the type byte after GS k.
	 */
	public static final int FORMAT_CODE_39 = 4;
	public static final int FORMAT_ITF = 5;
	public static final int FORMAT_CODABAR = 6;
	
	public static final int MODE_FONT_A = 0;
	public static final int MODE_FONT_B = 1;
	public static final int MODE_FONT_C = 2;
	
	/**
	 * Mask for the low two bits, which hold a MODE_FONT_* value. The single-bit MODE_* flags below
	 * are combined with it in printMode.
	 */
	public static final int MODE_FONT = 3;
	public static final int MODE_EMPHASIZED = (1 << 3);
	public static final int MODE_DOUBLE_HEIGHT = (1 << 4);
	public static final int MODE_DOUBLE_WIDTH = (1 << 5);
	public static final int MODE_UNDERLINE = (1 << 7);
	
	public static final int ALIGN_LEFT = 0;		// Default option
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	
	/**
	 * Serial Port Profile UUID
	 */	
	final static public String UUID_SPP = "00001101-0000-1000-8000-00805F9B34FB";
	
	public SMT300(BluetoothDevice btDevice) throws InvalidDeviceException, IOException
	{
		Log.v("Bluetooth Printer", "Connecting to " + btDevice.getName());
		
		device = btDevice;
		
		// Imaging / printer device class
		if (device.getBluetoothClass().getDeviceClass() != 1664)
		{
			Log.e("Bluetooth Printer", device.getName() + " is not a printer");
			throw new InvalidDeviceException();
		}
		
		socket = device.createInsecureRfcommSocketToServiceRecord( UUID.fromString( UUID_SPP ) );
		try
		{
			socket.connect();
		}
		catch (IOException e)
		{
			socket.close();
			throw e;
		}
		
		Log.d("Bluetooth Printer", "Connected to "+btDevice.getName());
		// Requires setContext() to have been called, as in BarcodeScanner.
		BluetoothDevicesManager.getInstance().addNewOpenedDevice(this);
		
		// Starts at zero to match the state after the Esc @ sent next.
		printMode = 0x00;
		
		initializePrinter();
	}
	
	
	// Send Esc @ to initialize printer
	private void initializePrinter()
	{
		try
		{
			socket.getOutputStream().write(0x1b);
			socket.getOutputStream().write(0x40);
		}
		catch(IOException e) { Log.e("Bluetooth Printer", "Connection to " + device.getName() + " failed"); }
	}
	
	
	/**
	 * Writes a string of characters to the printer
	 * @param str - String of characters that will be written to the printer  
	 */
	public void write(String str)
	{
		Log.d("Bluetooth Printer", "Writing \"" + str + "\" to " + device.getName());
		
		try
		{
			// ISO-8859-1 gives exactly one byte per character, so the remapping below keeps the
			// length unchanged. Characters outside that charset are encoded as '?'.
			byte[] data = str.getBytes("ISO-8859-1");
			replaceSpecialCharacters(data);
			socket.getOutputStream().write(data);
			socket.getOutputStream().flush();
		}
		catch(IOException e) { Log.e("Bluetooth Printer", "Connection to " + device.getName() + " failed"); }
	}
	
	
	// Sets character width and height (0-7) with GS ! n
	public void setFontSize(int size)
	{
		if (size<0)			size = 0;
		else if (size>7)	size = 7;
		
		// The same value goes in both nibbles, so width and height change together, for example 3
		// gives 0x33.
		byte s = (byte)((size<<4) + size);
		
		try
		{
			socket.getOutputStream().write((byte)0x1d);
			socket.getOutputStream().write((byte)0x21);
			socket.getOutputStream().write(s);
		}
		catch(IOException e) { Log.e("Bluetooth Printer", "Connection to " + device.getName() + " failed"); }
	}
	
	
	/**
	 * The name is lowercased and stripped to letters and digits, so "EAN-13" and "ean13" match the
	 * same format. Unrecognised names fall back to EAN-13.
	 */
	public void printBarcode(String formatString, int width, int height, byte[] msg)
	{
		int format = FORMAT_EAN_13;
		StringBuilder sb = new StringBuilder();
		String str = formatString.toLowerCase();
		
		for (int i=0; i<str.length(); ++i)
		{
			if ((str.charAt(i)>='0' && str.charAt(i)<='9') || (str.charAt(i)>='a' && str.charAt(i)<='z'))
					sb.append( str.charAt(i) );
		}
		
		str = sb.toString();

		if (str.equals("ean13"))			format = FORMAT_EAN_13;	
		else if (str.equals("ean8"))		format = FORMAT_EAN_8;
		else if (str.equals("upca"))		format = FORMAT_UPC_A;
		else if (str.equals("upce"))		format = FORMAT_UPC_E;
		else if (str.equals("itf"))			format = FORMAT_ITF;
		else if (str.equals("code39"))		format = FORMAT_CODE_39;
		else if (str.equals("codabar"))		format = FORMAT_CODABAR;
		
		printBarcode(format, width ,height, msg);
	}
	
	
	// Sets barcode width (GS w) and height (GS h), then prints it (GS k)
	public void printBarcode(int format, int width, int height, byte[] msg)
	{
		try
		{
			Log.d("Bluetooth Printer", "Print barcode type "+format+": " + new String(msg) );
			
			// Width is clamped to 1..8 and height to 0..255, so each fits in the single byte sent
			// for it.
			if (width>8)		width = 8;
			else if (width<1)	width = 1;
			if (height>255)		height = 255;
			else if (height<0)	height = 0;
			
			socket.getOutputStream().write((byte)0x1d);
			socket.getOutputStream().write((byte)0x77);
			socket.getOutputStream().write(width);
			
			socket.getOutputStream().write((byte)0x1d);
			socket.getOutputStream().write((byte)0x68);
			socket.getOutputStream().write(height);
			
			socket.getOutputStream().write((byte)0x1d);
			socket.getOutputStream().write((byte)0x6b);
			socket.getOutputStream().write((byte)(format&0xff));	// Type
			
			socket.getOutputStream().write(msg);
			// A zero byte ends the barcode data, and the newline then advances the paper.
			socket.getOutputStream().write(0x00);
			
			socket.getOutputStream().write(0x0a);
			
			socket.getOutputStream().flush();
		}
		catch(IOException e) { Log.e("Bluetooth Printer", "Connection to " + device.getName() + " failed"); }
		
		
	}
	
	// Prints a QR code with the given error correction level and module size (0-8)
	public void printQRCode(char EClevel, int QRsize, byte[] msg)
	{
		if (QRsize<0)		QRsize = 0;
		else if (QRsize>8)	QRsize = 8;
		
		try
		{
			socket.getOutputStream().write((byte)0x1d);
			socket.getOutputStream().write((byte)0x5a);
			socket.getOutputStream().write((byte)0x02);
			
			socket.getOutputStream().write((byte)0x1b);
			socket.getOutputStream().write((byte)0x5a);
			socket.getOutputStream().write((byte)0x00);
			
			socket.getOutputStream().write(EClevel);
			// Both values go out as single bytes, because OutputStream.write(int) keeps only the
			// low 8 bits.
			socket.getOutputStream().write(QRsize);
			
			// Data length, low byte first
			int len = msg.length;
			// Two bytes, low byte first. For example, 300 bytes are sent as 0x2C then 0x01.
			socket.getOutputStream().write(len&0xff);
			socket.getOutputStream().write((len&0xff00)>>8);
			
			socket.getOutputStream().write(msg);
		}
		catch(IOException e) { Log.e("Bluetooth Printer", "Connection to " + device.getName() + " failed"); }
		
		
	}
	

	/**
	 * Changes the text alignment of the printer. Possible values are: "right"/ALIGN_RIGHT, "left"/ALIGN_LEFT, "center"/ALIGN_CENTER.
	 * Default alignment is left.
	 * 
	 * @param str Alignment position.
	 */
	public void setAlignment(String str)
	{
		// Any unrecognised string leaves the alignment at left.
		int align = ALIGN_LEFT;
		if (str.equalsIgnoreCase("center"))
			align = ALIGN_CENTER;
		else if (str.equalsIgnoreCase("left"))
			align = ALIGN_LEFT;
		else if (str.equalsIgnoreCase("right"))
			align = ALIGN_RIGHT;
		

		try
		{
			socket.getOutputStream().write((byte)0x1b);
			socket.getOutputStream().write((byte)0x61);
			socket.getOutputStream().write(align);
		}
		catch(IOException e) { Log.e("Bluetooth Printer", "Connection to " + device.getName() + " failed"); }
		
	}


	public void disconnect()
	{
		try
		{
			Log.d("Bluetooth Printer", "Disconnected from " +device.getName());
			socket.close();
		}
		catch (IOException e) {}
	}
	

	/**
	 * Rewrites bytes in place to the printer's character codes. '@' is remapped too, so an '@' in
	 * the text is never sent as 0x40.
	 */
	private void replaceSpecialCharacters(byte[] msg)
	{
		for (int i=0; i<msg.length; ++i)
		{
			if (msg[i]==(byte)0xe9)			msg[i] = (byte)0x82;	// é
			else if (msg[i]==(byte)0xe8)	msg[i] = (byte)0x8a;	// è
			else if (msg[i]==(byte)0xe0)	msg[i] = (byte)0x85;	// à
			else if (msg[i]==(byte)0xf9)	msg[i] = (byte)0x97;	// ù
			else if (msg[i]==(byte)0xef)	msg[i] = (byte)0x8b;	// ï	
			else if (msg[i]==(byte)0xc9)	msg[i] = (byte)0x90;	// É
			else if (msg[i]==(byte)0xc0)	msg[i] = (byte)0xb7;	// À		
			else if (msg[i]==(byte)0x40)	msg[i] = (byte)0xb8;	// @	
			else if (msg[i]==(byte)0xee)	msg[i] = (byte)0x8c;	// î
			else if (msg[i]==(byte)0xe4)	msg[i] = (byte)0x84;	// ä
			else if (msg[i]==(byte)0xfc)	msg[i] = (byte)0x81;	// ü	
			else if (msg[i]==(byte)0xe2)	msg[i] = (byte)0x83;	// â
			else if (msg[i]==(byte)0xb0)	msg[i] = (byte)0xa7;	// °
		}
	}
	
	
	/**
	 * Enables or disables the printing in bold mode. Bold mode can be disabled with the value: false.
	 * Bold mode enabled with the value: true.
	 * Bold value is false by default. (see also init Printer method)
	 * 
	 * @param value Boolean value that represents if bold mode is enable/disable
	 */
	public void setBold(boolean value)
	{
		if (value)
			printMode |= MODE_EMPHASIZED;
		else
			printMode &= ~MODE_EMPHASIZED;
		
		updatePrintMode();
	}
	
	
	/**
	 * Enables or disables the printing in underline mode. Underline mode can be disabled with the value: false.
	 * Underline mode enabled with the value: true.
	 * Underline value is false by default.
	 * 
	 * @param  value Boolean value that represents if underline mode is enable/disable
	 */
	public void setUnderline(boolean value)
	{
		// Only bit 7 changes. The other bits of printMode are kept and resent.
		if (value)
			printMode |= MODE_UNDERLINE;
		else
			printMode &= ~MODE_UNDERLINE;
		
		updatePrintMode();
	}

	
	/**
	 * Enables or disables the printing in upside-down mode. Upside-down mode can be disabled with the value: false.
	 * Upside-down mode enabled with the value: true.
	 * Upside-down value is false by default.
	 *
	 * @param  value Boolean value that represents if upside-down mode is enable/disable
	 */
	public void setUpsideDown(boolean value)
	{
		byte val = (value) ? (byte)0x01 : (byte)0x00;
			
		try
		{
			socket.getOutputStream().write((byte)0x1b);
			socket.getOutputStream().write((byte)0x7b);
			socket.getOutputStream().write(val);
		}
		catch(IOException e) { Log.e("Bluetooth Printer", "Connection to " + device.getName() + " failed"); }
		
	}
	
	
	/**
	 * Enables or disables white-on-black (reverse) printing. Reverse mode can be disabled with the value: false.
	 * Reverse mode enabled with the value: true.
	 * 
	 * @param  r Boolean value that represents if inverse mode is enable/disable
	 */
	public void setReverseBW(boolean r) 
	{
		byte val = (r) ? (byte)0x01 : (byte)0x00;
		
		try
		{
			socket.getOutputStream().write((byte)0x1d);
			socket.getOutputStream().write((byte)0x42);
			socket.getOutputStream().write(val);
		}
		catch(IOException e) { Log.e("Bluetooth Printer", "Connection to " + device.getName() + " failed"); }
		
	}
	

	/**
	 * Sends the current print mode (bold, underline) to the printer using ESC ! n.
	 */
	private void updatePrintMode() 
	{
		try
		{
			// The whole printMode byte is sent every time, so changing one flag re-applies all the
			// others that are already set.
			socket.getOutputStream().write((byte)0x1b);
			socket.getOutputStream().write((byte)0x21);
			socket.getOutputStream().write(printMode);
		}
		catch(IOException e) { Log.e("Bluetooth Printer", "Connection to " + device.getName() + " failed"); }
		
	}
	
	
	// Prints a horizontal line
  	public void printLine() 
  	{
	   	try
	   	{
	   		
		   	socket.getOutputStream().write(27);
		   	socket.getOutputStream().write(87);
		   	socket.getOutputStream().write(0);
		   	socket.getOutputStream().write(0);
		   	socket.getOutputStream().write(0);
		   	socket.getOutputStream().write(0);
		   	socket.getOutputStream().write(0);
		   	socket.getOutputStream().write(3);
			socket.getOutputStream().write(0x0a);
			socket.getOutputStream().write(0);
			
		   	socket.getOutputStream().write(27);
		   	socket.getOutputStream().write(76);
		   	socket.getOutputStream().write(29);
		   	socket.getOutputStream().write(105);
		   	socket.getOutputStream().write(144);
		   	socket.getOutputStream().write(2);
		   	socket.getOutputStream().write(0);
		   	socket.getOutputStream().write(0);
		   	socket.getOutputStream().write(3);
		   	socket.getOutputStream().write(0x0c);
		   	
	   	}  
	   	catch(IOException e) { Log.e("Bluetooth Printer", "Connection to " + device.getName() + " failed"); }
	   	
  }

	
  	// Prints a bitmap image in chunks of at most 255 lines
  	public void printImage(int width, int height, byte[] msg)
	{
		// Sends the image in slices of at most 255 rows, because the row count goes out as one
		// byte. For example, height 600 gives slices of 255, 255 and 90 rows.
		int offset = 0;
		int nlines = 0;
		int mxh = 255;
		
		while(offset < height)
		{
			if (height - offset > mxh)
				nlines = mxh;
			else
				nlines = height - offset;
			
			try
			{
				socket.getOutputStream().write(27);
				socket.getOutputStream().write(88);
				socket.getOutputStream().write(52);
				socket.getOutputStream().write((byte)width);
				socket.getOutputStream().write((byte)nlines);
				
				// Rows are width bytes each, so msg must hold at least width*height bytes.
				// Otherwise write() throws an unchecked exception, which this catch does not
				// handle.
				socket.getOutputStream().write(msg, offset*width, nlines*width);
				
				socket.getOutputStream().write(27);
				socket.getOutputStream().write(88);
				socket.getOutputStream().write(50);
				socket.getOutputStream().write((byte)nlines);	
				socket.getOutputStream().write(0x0c);
				
				socket.getOutputStream().flush();
			}
			catch(IOException e)
			{
				Log.e("Bluetooth Printer", "Connection to " + device.getName() + " failed");
				// Stops at the first failed slice instead of sending the remaining slices on a
				// broken connection.
				break;
			}
			
			
			offset += nlines;
		}
					
	}
  	

	/**
	 * Access connection infos
	 * @return BluetoothDevice
	 */
	public BluetoothDevice getDevice()
	{
		return device;
	}
}
