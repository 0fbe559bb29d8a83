/*
 * Stand-in for a device: the USB connection to the stand-in card reader (StubCardReader). It
 * replaces Robolectric's UsbDeviceConnection shadow, which only writes to a pipe: a bulk-out
 * transfer is a CCID message that the reader answers on the next bulk-in transfer, and
 * requestWait waits for the reader's next interrupt message. As on a device, a reply longer than
 * the buffer of the bulk-in transfer fails (overflow).
 */
package be.renrodor.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowStubUsbConnection extends ShadowUsbDeviceConnection {
	private StubCardReader reader;
	private byte[] reply;
	private UsbRequest request;
	private ByteBuffer requestBuffer;
	private volatile boolean closed;

	private synchronized StubCardReader reader() {
		if (reader == null)
			reader = StubCardReader.current;
		return reader;
	}

	/**
	 * The timeout is ignored: a bulk-in transfer with no reply waiting fails at once with -1,
	 * where Android waits up to timeout milliseconds for data.
	 */
	@Implementation
	protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			reply = reader().answer(Arrays.copyOfRange(buffer, offset, offset + length));
			return length;
		}
		if (reply == null || reply.length > length)
			return -1;
		int n = reply.length;
		System.arraycopy(reply, 0, buffer, offset, n);
		reply = null;
		return n;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	protected void close() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	synchronized void queue(UsbRequest request, ByteBuffer buffer) {
		this.request = request;
		this.requestBuffer = buffer;
	}

	@Implementation
	protected UsbRequest requestWait() {
		byte[] event;
		try {
			event = reader().takeInterrupt();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		synchronized (this) {
			// As the device does, the message fills the request's buffer from its start.
			for (int i = 0; i < event.length && i < requestBuffer.capacity(); i++)
				requestBuffer.put(i, event[i]);
			return request;
		}
	}
}
