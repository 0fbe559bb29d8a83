package be.renrodor.androeid.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;

/**
 * 
 * Singleton managing bluetooth device discovery and opened devices
 * 
 * Must be updated with setContext() method before use
 *
 */

public class BluetoothDevicesManager
{
	/**
	 * Volatile, so the double-checked locking in getInstance() sees a fully built instance.
	 */
	private static volatile BluetoothDevicesManager instance = null;
	private static Context context = null;
	
	private BluetoothAdapter bta;
	private Boolean broadcastRegistered;
	
	private ArrayList<BluetoothDevice> discoveredDevices;
	private ArrayList<BluetoothDeviceInterface> openedDevices;
	
	// Constructor is private for singleton design pattern
	private BluetoothDevicesManager()
	{
		Log.v("Bluetooth", "Creating the BluetoothDevicesManager instance");
		
		broadcastRegistered = false;
		bta = BluetoothAdapter.getDefaultAdapter();
		
		discoveredDevices = new ArrayList<BluetoothDevice>();
		openedDevices = new ArrayList<BluetoothDeviceInterface>();
	}
	

	/**
	 * Returns instance of the Bluetooth Devices Manager
	 * Returns null if context is not set
	 * @return BluetoothDevicesManager
	 */
	final static public BluetoothDevicesManager getInstance()
	{
		Log.v("Bluetooth", "Asking for BluetoothDevicesManager instance");
		
		// Until setContext() is called, every caller gets null, including the device constructors.
		if (context == null)
			return null;
		else if (instance == null)
		{
			synchronized(BluetoothDevicesManager.class)
            {
                if(instance == null)
                    instance = new BluetoothDevicesManager();
            }
		}
		
		return instance;
	}
	
	/**
	 * Set application context
	 * Must be called the first time, before any use of getInstance()
	 * @param c (Context)
	 */
	static public void setContext(Context c)
	{
		Log.v("Bluetooth", "Setting context of the BluetoothDevicesManager");
		
		context = c;
	}
	
	/**
	 *  Get all paired bluetooth devices
	 *  Doesn't require any discovery
	 *  @return ArrayList of BluetoothDevice objects
	 */
	public ArrayList<BluetoothDevice> getPairedDevices()
	{
		Log.v("Bluetooth", "Return bonded devices");
		
		return new ArrayList<BluetoothDevice>( bta.getBondedDevices() );
	}
	
	/**
	 *  Update list of available bluetooth devices in a background thread, discovering for 15 seconds
	 */
	public void updateAvailableDevices()
	{
		Log.d("Bluetooth", "Update list of available devices...");
		
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				// The whole discovery runs on this new thread, which sleeps for the timeout, so
				// the caller is not blocked.
				Looper.prepare(); 
				_updateAvailableDevices(15000);
			}
		};
		
		t.start();
	}
	
	/**
	 * Runs a device discovery and collects found devices
	 * @param timeout discovery duration in milliseconds (at least 1000)
	 */
	private void _updateAvailableDevices(long timeout)
	{
		synchronized(discoveredDevices)
		{
			discoveredDevices = new ArrayList<BluetoothDevice>();
			
			// Cancels any running discovery and unregisters any earlier receiver, so the receiver
			// is never registered twice.
			stopDiscovery();
					
			Log.d("Bluetooth", "Start discovery...");
			
			// Register the BroadcastReceiver for ACTION_FOUND
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);	
			context.registerReceiver(mReceiver, filter);
			
			broadcastRegistered = true;
			
			// Start bluetooth device discovery -> enables events by the BroadcastReceiver 
			bta.startDiscovery();
			
			// The duration never goes below one second, for example 500 becomes 1000.
			if (timeout < 1000)
				timeout = 1000;
			
			try {
				Log.d("Bluetooth", "Discovery for " + timeout + " milliseconds...");
				Thread.sleep(timeout);
			}
			catch (InterruptedException e) { Log.d("Bluetooth", "Discovery thread interrupted"); }
			
			Log.d("Bluetooth", "Timeout elapsed -> stop discovery");
			// Stop device discovery
			stopDiscovery();
		}
	}
	
	
		// Create a BroadcastReceiver for ACTION_FOUND
		private BroadcastReceiver mReceiver = new BroadcastReceiver()
		{
		    @Override
		    public void onReceive(Context context, Intent intent)
		    {
		        String action = intent.getAction();
		        
		        if (BluetoothDevice.ACTION_FOUND.equals(action))
		        {
		            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		            
		            Log.d("Bluetooth", "Receiving \"New Device found\" Intent" + " for \"" + device.getName() + "\"");
		            
		            // There is no duplicate check, so a device reported twice appears twice.
		            discoveredDevices.add(device);
		        }
		    }
		};
	
	/**
	 * Return the list of all available devices, if not interrupted by another call to updateAvailableDevices() method
	 * @return ArrayList of BluetoothDevice objects
	 */
	public ArrayList<BluetoothDevice> getAvailableDevices()
	{
		Log.v("Bluetooth", "Returning the list of available devices");
		
		synchronized(discoveredDevices)
		{
			// Callers get a shallow copy, so devices found later do not change a list already
			// returned.
			return (ArrayList<BluetoothDevice>)discoveredDevices.clone();
		}
	}
	
	/**
	 * Stop device discovery
	 */
	public void stopDiscovery()
	{
		synchronized(bta)
		{
			Log.d("Bluetooth", "Stop discovery called. State: " + Integer.toString( bta.getState() ) );
			
			if( bta.isDiscovering())
			{
				if( bta.cancelDiscovery() == false )
					Log.d("Bluetooth", "cancelDiscovery failed");
				else
					Log.d("Bluetooth", "cancelDiscovery succeeded");
			}
			
			
		}
		
		synchronized(broadcastRegistered)
		{
			// Unregisters only when registered, then clears the flag. Calling stopDiscovery()
			// twice is harmless, whereas a second unregisterReceiver() would throw.
			if (broadcastRegistered)
			{
				Log.d("Bluetooth", "Unregister broadcast receiver for bluetooth devices");
				context.unregisterReceiver(mReceiver);
			}
			
			broadcastRegistered = false;
		}		
	}
	
	
	
	public void addNewOpenedDevice(BluetoothDeviceInterface device)
	{
		openedDevices.add(device);
	}
	
	public void closeAllDevices()
	{
		Log.v("Bluetooth", "Close all bluetooth devices");
		
		// Every device is disconnected before the list is emptied.
		for(BluetoothDeviceInterface bdi: openedDevices)
			bdi.disconnect();
		openedDevices.clear();
	}
	
	public void closeDevice(BluetoothDeviceInterface device)
	{
		// Disconnects even when the device was never added to the list.
		device.disconnect();
		openedDevices.remove(device);
	}

}
