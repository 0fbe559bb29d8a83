/*
 * Stand-in for a device: a USB request on the stand-in card reader's interrupt endpoint. It hands
 * its buffer to ShadowStubUsbConnection, whose requestWait fills it.
 */
package be.renrodor.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbRequest;

@Implements(UsbRequest.class)
public class ShadowStubUsbRequest extends ShadowUsbRequest {
	@RealObject
	private UsbRequest realRequest;
	private UsbDeviceConnection connection;

	@Implementation
	protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
		this.connection = connection;
		return true;
	}

	/**
	 * The length is ignored: requestWait fills the buffer up to its capacity, where Android
	 * transfers at most length bytes.
	 */
	@Implementation
	protected boolean queue(ByteBuffer buffer, int length) {
		((ShadowStubUsbConnection) Shadow.extract(connection)).queue(realRequest, buffer);
		return true;
	}

	@Implementation
	protected void close() {
		connection = null;
	}
}
