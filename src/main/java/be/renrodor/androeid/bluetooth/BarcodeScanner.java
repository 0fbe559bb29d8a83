/*
 * Connects over the RFCOMM serial profile to a device that must be named "Wireless Scanner",
 * registers itself with the devices manager, then starts a reader thread. The thread feeds
 * received bytes to a buffer where letters and digits build up a code; any other byte ends the
 * code, which is passed to the web view's barcodeScannerCallBack JavaScript function on the main
 * thread.
 */
package be.renrodor.androeid.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 
 * Class used to interact with a bluetooth barcode scanner
 *
 */
public class BarcodeScanner implements BluetoothDeviceInterface
{
	private BluetoothDevice device;
	private BluetoothSocket socket;
	
	private WebView webview;
	
	/**
	 * Holds a partial code between reads, so a code split across two reads is joined; only the
	 * reader thread touches it.
	 */
	private ByteArrayOutputStream baos;
	
	final static public String UUID_SPP = "00001101-0000-1000-8000-00805F9B34FB";
	
	
	public BarcodeScanner(BluetoothDevice btDevice, final WebView webv) throws InvalidDeviceException, IOException
	{
		Log.v("Bluetooth Scanner", "Connecting to " + btDevice.getName());
		
		device = btDevice;
		webview = webv;
		
		// The name check happens before any socket is opened.
		if (!"Wireless Scanner".equals(device.getName()))
		{
			Log.e("Bluetooth Scanner", device.getName() + " is not a scanner");
			throw new InvalidDeviceException();
		}
		
		socket = device.createInsecureRfcommSocketToServiceRecord( UUID.fromString( UUID_SPP ) );
		try
		{
			socket.connect();
		}
		catch (IOException e)
		{
			// Closes the failed socket before rethrowing, so nothing stays open.
			socket.close();
			throw e;
		}
		
		Log.d("Bluetooth Scanner", "Connected to "+btDevice.getName());
		// Registered only after a successful connect, so closeAllDevices can later close it.
		BluetoothDevicesManager.getInstance().addNewOpenedDevice(this);
		
		baos = new ByteArrayOutputStream();
		
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				byte[] b = new byte[100];
				int s = 0;
				
				try
				{
					while(true)
					{
						s = socket.getInputStream().read(b);
						// End of stream stops the thread; any exception also ends it silently.
						if (s==-1)
							break;
						
						accumulateCharacters(b, s);
						Thread.sleep(100);
					}
				}
				catch (Exception e) {}
			}
		};
		
		t.start();		
	}
	
	
	private void accumulateCharacters(byte[] data, int len) throws IOException
	{
		String str;
		
		// Example: bytes "12\r\r" buffer "12", the first "\r" posts "12", and the second posts
		// nothing because the buffer is empty.
		for (int i=0; i<len; ++i)
		{
			if ((data[i]>='A' && data[i]<='Z') || 
				(data[i]>='a' && data[i]<='z') || 
				(data[i]>='0' && data[i]<='9'))
				baos.write(data[i]);
			else if (baos.size()>0)
			{
				baos.flush();
				str = baos.toString();
				baos.reset();
				
				Log.d("Javascript", "javascript:barcodeScannerCallBack('CODE', '" + str + "')");
				
				// Call the javascript callback in the web view, on the UI thread as the web view
				// requires
				final String code = str;
				// Codes are posted to the main looper in the order they complete.
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						webview.loadUrl("javascript:barcodeScannerCallBack('CODE','" + code + "')");
					}
				});
			}
		}
	}
	

	/**
	 * Disconnect (close socket) from the scanner
	 */
	public void disconnect()
	{
		try
		{
			Log.d("Bluetooth Scanner", "Disconnected from " +device.getName());
			socket.close();
		}
		catch (IOException e) {}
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
