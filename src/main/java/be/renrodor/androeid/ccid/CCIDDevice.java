/*
 * Drives a USB smart-card reader over the CCID protocol on Android and reports card insertion and
 * removal to registered listeners. setDevice locates the smart-card interface and its three
 * endpoints, opens and claims it, probes the slot to set cardIn, then starts a watcher thread that
 * reads interrupt notifications, updates cardIn and calls notifyCardListeners. Each command writes
 * a 10-byte header plus data on bulk-out and reads the reply on bulk-in, and the two halves share
 * bSeq to match replies to requests. findCCIDDevice either binds a permitted device at once or
 * requests permission, and mUsbPermissionReceiver then calls setDevice on grant.
 */
package be.renrodor.androeid.ccid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;
import android.widget.Toast;

import be.renrodor.androeid.exception.CardTimedOutException;
import be.renrodor.androeid.exception.CommandFailedException;
import be.renrodor.androeid.exception.NoCCIDDeviceException;
import be.renrodor.androeid.exception.NoCardException;
import be.renrodor.androeid.exception.TimeRequestedException;
import be.renrodor.androeid.exception.USBFailedException;
import be.renrodor.androeid.exception.WrongCCIDSeqException;
import be.renrodor.androeid.listeners.CardInsertionListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CopyOnWriteArrayList;

public class CCIDDevice {
		
	/**
	 * cmdPowerOn sizes its reply buffer as this many bytes plus the 10-byte header, 43 in all.
	 */
	private static final int ATR_MAX_SIZE = 33;
		
	/**
	 * writeUSB increments this before each message and readUSB rejects a reply whose byte 6
	 * differs; after initialise resets it to 0 the first command carries 1, and byte overflow
	 * wraps identically on both sides.
	 */
	private byte bSeq;

	/**
	 * Started by setDevice only when initialise succeeds, and replaced with a fresh instance by
	 * unsetDevice.
	 */
	private CheckCardThread thread;
	
	private UsbInterface CCIDinterface;
	private UsbEndpoint bulkIn;
	private UsbEndpoint bulkOut;
	private UsbEndpoint interruptIn;
	private UsbDevice usbdev;
	private Context context;
	private UsbManager usb;
	private UsbDeviceConnection connection;
	private boolean CCIDcompliant;
	/**
	 * Set by the probe in initialise, by the watcher thread and by forceCardOut; commands other
	 * than cmdGetSlotStatus refuse to send while it is false.
	 */
	private boolean cardIn;
	/**
	 * Copy-on-write lets notifyCardListeners iterate on the watcher thread while other threads add
	 * or remove listeners.
	 */
	private CopyOnWriteArrayList<CardInsertionListener> listeners;
	
	public CCIDDevice(Context c)
	{
		context = c;
		usbdev = null;
		connection = null;
		CCIDcompliant = false;
		cardIn = false;
		usb = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		listeners = new CopyOnWriteArrayList<CardInsertionListener>();
		thread = new CheckCardThread();
		IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		context.registerReceiver(UsbReceiver, usbFilter);
	}
	
	public boolean setDevice(UsbDevice dev)
	{
		// Stops the old watcher and releases the old connection before the fields are reused.
		if(usbdev!=null)
			unsetDevice();
		
		usbdev = dev;
		// initialise reads interfaces from usbdev, so it must be assigned first.
		CCIDcompliant = initialise();
		if(!CCIDcompliant)
			usbdev=null;
		else
			thread.start();
		return CCIDcompliant;
	}
	
	public boolean isCCID()
	{
		return CCIDcompliant;
	}
	
	public void addCardListener(CardInsertionListener listener)
	{
		listeners.add(listener);
	}
	
	public void removeCardListener(CardInsertionListener listener)
	{
		if(listeners.contains(listener))
			listeners.remove(listener);
	}
	
	/**
	 * Called from whichever thread changed cardIn, usually the card-watch thread. Every listener
	 * receives the same event, chosen by the value of cardIn when the call starts.
	 */
	public void notifyCardListeners()
	{
		boolean in = cardIn;
		for(CardInsertionListener listener : listeners)
		{
			if(in)
			{
				Log.v("CCID","Card inserted");
				listener.onCardInsertion();
			}
			else
			{
				Log.v("CCID","Card removed");
				listener.onCardRemoval();
			}
		}
	}

	/**
	 * Returns true once the interface is claimed, whether or not a card is present; false leaves
	 * no connection claimed.
	 */
	private boolean initialise()
	{
		UsbInterface interf = null;

		bSeq = 0;

		for(int i=0; i<usbdev.getInterfaceCount();i++)
		{
			interf = usbdev.getInterface(i);
			if(interf.getInterfaceClass()==UsbConstants.USB_CLASS_CSCID)
			{
				CCIDinterface = interf;
				break;
			}
			else
			{
				// Resetting here means a loop that finds no smart-card interface leaves interf
				// null for the check below.
				interf = null;
			}
		}

		if(interf==null)
			return false;
		else
		{
			bulkIn=null;
			bulkOut=null;
			interruptIn=null;

			// If several endpoints share a type and direction, the last one found is kept.
			for(int i=0; i<CCIDinterface.getEndpointCount(); i++)
			{
				UsbEndpoint endpoint = CCIDinterface.getEndpoint(i);						
				switch(endpoint.getType())
				{
				case UsbConstants.USB_ENDPOINT_XFER_INT:
					if(endpoint.getDirection() == UsbConstants.USB_DIR_IN)
						interruptIn = endpoint;
					break;
				case UsbConstants.USB_ENDPOINT_XFER_BULK:
					if(endpoint.getDirection() == UsbConstants.USB_DIR_IN)
						bulkIn = endpoint;
					else
						bulkOut = endpoint;
					break;
				default:
					break;
				}
			}

			if(bulkIn==null || bulkOut==null || interruptIn==null)
				return false;
			else
			{
				connection = usb.openDevice(usbdev);
				if(connection==null)
					return false;
				else
				{
					// Passing true forces any kernel driver off the interface; on failure the
					// connection is closed so nothing stays open.
					if(!connection.claimInterface(CCIDinterface, true))
					{
						connection.close();
						return false;
					}
					else
					{
						try
						{
							// readUSB throws NoCardException when status bit 1 is set, so a normal
							// return means a card is present; any exception, a USB failure
							// included, is treated as no card.
							cmdGetSlotStatus();
							cardIn = true;
						}
						catch(Exception e)
						{
							cardIn = false;
						}
						return true;
					}										
				}
			}
		}
	}
	
	/**
	 * A Thread can be started only once, so a fresh instance is prepared for the next setDevice.
	 * Closing the connection ends the watcher's wait, and the interrupt then stops it.
	 */
	public void unsetDevice()
	{
		if(thread.isAlive())
			thread.interrupt();
		thread = new CheckCardThread();
		if(usbdev!=null)
		{
			bulkIn=null;
			bulkOut=null;
			interruptIn=null;
			if(connection!=null && CCIDinterface!=null)
				connection.releaseInterface(CCIDinterface);
			if(connection!=null)
				connection.close();
			CCIDinterface=null;
			connection=null;
			usbdev = null;
		}
	}
	
	/**
	 * Layout: byte 0 type, bytes 1-4 data length little-endian, byte 5 slot 0, byte 6 sequence,
	 * bytes 7-9 parameters, then data; cmdGetSlotStatus sends 0x65,0,0,0,0,0,seq,0,0,0.
	 */
	private void writeUSB(byte msgType, byte param1, byte param2, byte param3, byte[] data) throws USBFailedException
	{
		ByteBuffer buffer = ByteBuffer.allocate(10+data.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(msgType);
		buffer.putInt(data.length);
		buffer.put((byte)0);
		buffer.put(++bSeq);
		buffer.put(param1);
		buffer.put(param2);
		buffer.put(param3);
		buffer.put(data);
		
		// Timeout 0 waits without limit; a negative result is a transfer error.
		int rv = connection.bulkTransfer(bulkOut, buffer.array(), buffer.capacity(), 0);
		if (rv < 0)
            throw new USBFailedException();
	}
	
	private void readUSB(ByteBuffer buffer) throws WrongCCIDSeqException, USBFailedException, NoCardException, CardTimedOutException, CommandFailedException, TimeRequestedException
	{
		// Reads into the backing array, so position stays 0 and at most capacity bytes are taken.
		int actualLength = connection.bulkTransfer(bulkIn, buffer.array(), buffer.capacity(), 2000);
		while(actualLength==0) 
		{
			Log.e("CCID","The USB device returned a zero length response");
			actualLength = connection.bulkTransfer(bulkIn, buffer.array(), buffer.capacity(), 2000);
		}	
		// Covers both negative error codes and replies too short to hold a header.
		if (actualLength < 10)
			throw new USBFailedException();
		
        byte bSeqRead = buffer.get(6);
        if(bSeqRead != bSeq)
        	throw new WrongCCIDSeqException();
        
        // Limits the buffer to the bytes received so cmdXfrBlock copies only the real payload.
        buffer.limit(actualLength);
        
        // Checks run in order: bit 1 means no card, bit 6 means failure with error 0xFE as
        // timeout, bit 7 asks for more time; 0x42 gives NoCardException, 0x40 with 0xFE gives
        // CardTimedOutException, 0x01 passes.
        byte bStatus = buffer.get(7);
    	byte bError = buffer.get(8);
        if(bStatus!=0x00)
        {
            if((bStatus & (1<<1))!=0)
                throw new NoCardException();
            if((bStatus & (1<<6))!=0)
            {
                if(bError==(byte)0xFE)
                    throw new CardTimedOutException();
                else
                    throw new CommandFailedException();
            }
            if((bStatus & (1<<7))!=0)
            {
                throw new TimeRequestedException();
            }
        } 
	}
	
	public boolean isCardIn()
	{
		return cardIn;
	}
	
	public void cmdPowerOn() throws NoCardException, CommandFailedException, USBFailedException, CardTimedOutException, NoCCIDDeviceException, WrongCCIDSeqException, TimeRequestedException
	{
		if(usbdev==null) throw new NoCCIDDeviceException();
		if(!cardIn) throw new NoCardException();
		// The caller gets only success or an exception; a sequence mismatch or a time request is
		// reported as USBFailedException.
		writeUSB((byte)0x62, (byte)0x01, (byte)0, (byte)0, new byte[] {});
		
		// The ATR comes after the 10-byte header of the reply
		ByteBuffer buffer = ByteBuffer.allocate(ATR_MAX_SIZE + 10);
		
		try 
		{
			readUSB(buffer);
		} 
		catch (WrongCCIDSeqException e) 
		{
			throw new USBFailedException();
		}
		catch (TimeRequestedException e) 
		{
			throw new USBFailedException();
		}
	}
	
	public void cmdXfrBlock(byte[] tx, ByteBuffer rx) throws USBFailedException, NoCardException, NoCCIDDeviceException, WrongCCIDSeqException, CommandFailedException, CardTimedOutException
	{
		if(usbdev==null) throw new NoCCIDDeviceException();
		if(!cardIn) throw new NoCardException();
		
		writeUSB((byte)0x6F, (byte)0, (byte)0, (byte)0, tx);
		
		// A reply longer than rx capacity plus header is cut to this size by the transfer.
		ByteBuffer buffer = ByteBuffer.allocate(rx.capacity()+10);
		boolean time_request;
		// Reads again while the reader asks for more time; each reply must carry the same sequence
		// number.
		do
		{
			time_request=false;
			try 
			{
				readUSB(buffer);				
			} 
			catch (TimeRequestedException e) 
			{
				time_request=true;
			}
		}
		while(time_request);
		
		// Skips the header, limits rx to the payload length and copies it; a 12-byte reply sets
		// the limit to 2, and with rx at position 0 it ends with position equal to limit, so the
		// caller must flip or rewind before reading.
		buffer.position(10);
		rx.limit(buffer.remaining());
		rx.put(buffer);
	}
	
	private void cmdSetParameters(byte[] parameters) throws NoCCIDDeviceException, NoCardException, USBFailedException, WrongCCIDSeqException, CardTimedOutException, CommandFailedException, TimeRequestedException
	{
		if(usbdev==null) throw new NoCCIDDeviceException();
		if(!cardIn) throw new NoCardException();
		
		writeUSB((byte)0x61, (byte)0, (byte)0, (byte)0, parameters);
		
		// Room for the header plus five reply bytes.
		ByteBuffer buffer = ByteBuffer.allocate(15);		
		
		readUSB(buffer);
	}
		
	public void cmdGetSlotStatus() throws NoCCIDDeviceException, USBFailedException, WrongCCIDSeqException, NoCardException, CardTimedOutException, CommandFailedException, TimeRequestedException
	{
		if(usbdev==null) throw new NoCCIDDeviceException();
		
		writeUSB((byte)0x65, (byte)0, (byte)0, (byte)0, new byte[] {});		
		
		// Only a header is expected.
		ByteBuffer buffer = ByteBuffer.allocate(10);
		
		readUSB(buffer);
	}

	public boolean hasDevice() {
		return (usbdev != null);
	}
	
	public boolean isDevice(UsbDevice dev) {
		return ((usbdev != null) && (usbdev.equals(dev)));
	}
	
	BroadcastReceiver UsbReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
		String action = intent.getAction();
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) 
		{   		
		Toast.makeText(context,"Device attached",Toast.LENGTH_LONG).show();
		}
		else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
		{ 
		Toast.makeText(context,"Device detached",Toast.LENGTH_LONG).show();
		}
		}
		};
		
	/**
	 * The first permitted device that setDevice accepts is bound; for another device with a
	 * smart-card interface, permission is requested and false returned at once, with the answer
	 * arriving at mUsbPermissionReceiver.
	 */
	public boolean findCCIDDevice() {
		for(UsbDevice device : usb.getDeviceList().values()) {
			if (usb.hasPermission(device) && setDevice(device))
			{
				return true;
			}
			int count = device.getInterfaceCount();
			for(int i = 0; i<count; i++)
				if(device.getInterface(i).getInterfaceClass()==UsbConstants.USB_CLASS_CSCID)
				{						
				PendingIntent mpending = PendingIntent.getBroadcast(getContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
				IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
				// Registered for each request; the receiver unregisters itself once it handles the
				// answer.
				getContext().registerReceiver(mUsbPermissionReceiver, filter);
				usb.requestPermission(device, mpending);					
				return false;
				}					 	   		
		}
		return false;
	}
	
	  private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	  
	  public BroadcastReceiver mUsbPermissionReceiver = new BroadcastReceiver() 
	  {
		  public void onReceive(Context context, Intent intent) 
		  {
			  String action = intent.getAction();
			  if (ACTION_USB_PERMISSION.equals(action)) 
			  {
				  UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				  // A denial or a missing device only unregisters the receiver.
				  if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) 
				  {
					  if(dev != null)
					  {
						  Log.v("USB", "connected !!!");
						  setDevice(dev);
					  }
				  } 
				  getContext().unregisterReceiver(mUsbPermissionReceiver);
			  }
	  	}
	  };
  public Context getContext() {
		return context;
	}	
	  
  /**
   * Runs until interrupted, queueing one 2-byte interrupt read at a time.
   */
  private class CheckCardThread extends Thread {

		public void run() {
			
			ByteBuffer buffer = ByteBuffer.allocate(2);
			UsbRequest request = new UsbRequest();
		    request.initialize(connection, interruptIn);
			
			while(true) {
			    
			    request.queue(buffer, 2);			    
				// requestWait returns whichever request completed, so the buffer is read only when
				// it is this one.
				if(connection.requestWait()==request) {
					
					// Only messages starting with 0x50 are read; in the second byte bit 1 marks a
					// change and bit 0 the new state, so 0x03 means inserted, 0x02 removed, and
					// 0x01 is ignored.
					if(buffer.get(0) == 0x50) {
					
						byte bSubIcc = buffer.get(1);
			
							if((bSubIcc & (1<<1)) != 0) {
				    			cardIn = ((bSubIcc & 1)==1);
				    			notifyCardListeners();				    			
				    		} 
						}
					}
			    try {
					// The interrupt from unsetDevice lands here, closing the request and ending
					// the thread.
					Thread.sleep(150);
				} catch (InterruptedException e) {
					request.close();
					return;
				}
			}		
		}
	}
	
  /**
   * The watcher can set cardIn back to true on the reader's next change message.
   */
  public void forceCardOut() {
	  Log.d("CCID","The card removal event was triggered by the app");
	  cardIn = false;
	  notifyCardListeners();
  }	
}
