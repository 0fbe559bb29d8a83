package be.renrodor.androeid.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * 
 * Interface implemented by every devices that can connect to bluetooth port
 *
 */
public interface BluetoothDeviceInterface
{
	/**
	 * BluetoothDevicesManager calls this when closing devices registered with it.
	 */
	public void disconnect();
	public BluetoothDevice getDevice();
}
