/*
 * Robolectric tests of BluetoothDevicesManager, BarcodeScanner and SMT300, run against shadow
 * adapters, devices and sockets. Each test clears the manager's static state and then calls
 * setContext before use. Devices are built with a name and a class value, and their private socket
 * field is reached by reflection, either to feed bytes in or to read what was written.
 */
package be.renrodor.androeid.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDevicesTest {
	private Application app;
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Clearing both static fields makes getInstance return null again until setContext, so
		// tests do not share a manager.
		ReflectionHelpers.setStaticField(BluetoothDevicesManager.class, "instance", null);
		ReflectionHelpers.setStaticField(BluetoothDevicesManager.class, "context", null);
	}

	/**
	 * The class value decides which device type accepts the device: the tests give 0x540 to the
	 * scanner and 1664 to the printer.
	 */
	private static BluetoothDevice device(String address, String name, int deviceClass) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
		return device;
	}

	private static BluetoothSocket socket(BluetoothDeviceInterface device) {
		return ReflectionHelpers.getField(device, "socket");
	}

	private static byte[] drain(InputStream sink) throws Exception {
		// Reads only what is buffered now, so each call returns the bytes written since the
		// previous drain.
		return sink.readNBytes(sink.available());
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	@Test
	public void managerListsPairedAndFoundDevicesAndClosesOpenedOnes() throws Exception {
		// No manager exists before setContext is called.
		assertNull(BluetoothDevicesManager.getInstance());
		BluetoothDevicesManager.setContext(app);
		BluetoothDevicesManager manager = BluetoothDevicesManager.getInstance();
		BluetoothDevice scannerDevice = device("00:11:22:33:44:01", "Wireless Scanner", 0x540);
		BluetoothDevice printerDevice = device("00:11:22:33:44:02", "SMT300", 1664);
		shadowOf(adapter).setBondedDevices(Set.of(printerDevice));
		assertEquals(List.of(printerDevice), manager.getPairedDevices());

		manager.updateAvailableDevices();
		// Waits up to 500 × 10 ms for discovery to start before the found broadcast is sent.
		for (int i = 0; i < 500 && !adapter.isDiscovering(); i++)
			Thread.sleep(10);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scannerDevice));
		// Runs delivery of the broadcast on the main looper so the manager records the found
		// device.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(scannerDevice), manager.getAvailableDevices());
		manager.stopDiscovery();
		// Stopping a second time, when discovery is already off, must not fail.
		manager.stopDiscovery();
		assertFalse(adapter.isDiscovering());

		BarcodeScanner scanner = new BarcodeScanner(scannerDevice, new WebView(app));
		SMT300 printer = new SMT300(printerDevice);
		// Closing one device leaves the other open. closeAllDevices then closes the printer, which
		// was never handed to the manager, so building a device registers it.
		manager.closeDevice(scanner);
		assertFalse(socket(scanner).isConnected());
		assertTrue(socket(printer).isConnected());
		manager.closeAllDevices();
		assertFalse(socket(printer).isConnected());
	}

	@Test
	public void scannerSendsEachCodeToThePage() throws Exception {
		BluetoothDevicesManager.setContext(app);
		WebView webview = new WebView(app) {
			@Override
			public void loadUrl(String url) {
				// As the real WebView does when called off its thread
				if (!Looper.getMainLooper().isCurrentThread())
					throw new IllegalStateException("WebView called off its thread");
				super.loadUrl(url);
			}
		};
		BarcodeScanner scanner = new BarcodeScanner(device("00:11:22:33:44:01", "Wireless Scanner", 0x540), webview);
		// Bytes written to this feeder come out of the scanner's socket input stream.
		OutputStream feed = shadowOf(socket(scanner)).getInputStreamFeeder();
		feed.write("5410".getBytes());
		feed.flush();
		// No line end has been sent yet, so after 300 ms no code has reached the page.
		Thread.sleep(300);
		assertNull(shadowOf(webview).getLastLoadedUrl());
		// The CRLF ends the code, and both pieces join into one code.
		feed.write("013\r\n".getBytes());
		feed.flush();
		waitForCallback(webview, "5410013");
		// A dash also ends a code and is not part of it.
		feed.write("AB-".getBytes());
		feed.flush();
		waitForCallback(webview, "AB");
	}

	private static void waitForCallback(WebView webview, String code) throws InterruptedException {
		String url = "javascript:barcodeScannerCallBack('CODE','" + code + "')";
		// Idles the main looper on each turn so the loadUrl that the scanner posts there gets to
		// run. It gives up after about 5 s and leaves the assertion to report the last URL.
		for (int i = 0; i < 500 && !url.equals(shadowOf(webview).getLastLoadedUrl()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(url, shadowOf(webview).getLastLoadedUrl());
	}

	@Test
	public void wrongDevicesAreRejectedBeforeAnySocket() {
		BluetoothDevicesManager.setContext(app);
		// With Bluetooth off, making a socket would throw IOException.
		shadowOf(adapter).setEnabled(false);
		assertThrows(InvalidDeviceException.class, () -> new BarcodeScanner(device("00:11:22:33:44:03", "Headset", 0x404), new WebView(app)));
		assertThrows(InvalidDeviceException.class, () -> new SMT300(device("00:11:22:33:44:04", "Wireless Scanner", 0x540)));
	}

	@Test
	public void printerWritesItsCommands() throws Exception {
		BluetoothDevicesManager.setContext(app);
		SMT300 printer = new SMT300(device("00:11:22:33:44:02", "SMT300", 1664));
		InputStream sink = shadowOf(socket(printer)).getOutputStreamSink();
		// Building the printer already writes its first command.
		assertArrayEquals(bytes(0x1b, 0x40), drain(sink));
		printer.write("é@à1");
		// Four characters give four bytes, so accented characters go out as single bytes, not as
		// UTF-8.
		assertArrayEquals(bytes(0x82, 0xb8, 0x85, '1'), drain(sink));
		printer.setFontSize(9);
		assertArrayEquals(bytes(0x1d, 0x21, 0x77), drain(sink));
		printer.printBarcode("EAN-8", 12, 300, "1234".getBytes());
		// Width 12 comes out as 8 and height 300 as 255, so both are capped.
		assertArrayEquals(bytes(0x1d, 0x77, 8, 0x1d, 0x68, 255, 0x1d, 0x6b, SMT300.FORMAT_EAN_8, '1', '2', '3', '4', 0, 0x0a), drain(sink));
		printer.printBarcode("unknown", 0, -1, "9".getBytes());
		// An unknown format falls back to EAN-13, width 0 is raised to 1 and height -1 to 0.
		assertArrayEquals(bytes(0x1d, 0x77, 1, 0x1d, 0x68, 0, 0x1d, 0x6b, SMT300.FORMAT_EAN_13, '9', 0, 0x0a), drain(sink));
		printer.printQRCode('M', 3, new byte[300]);
		byte[] qr = drain(sink);
		// 10 bytes of command and length, then the 300 data bytes. The length goes low byte first:
		// 0x2c, 0x01 is 300.
		assertEquals(310, qr.length);
		assertArrayEquals(bytes(0x1d, 0x5a, 0x02, 0x1b, 0x5a, 0x00, 'M', 3, 0x2c, 0x01), java.util.Arrays.copyOf(qr, 10));
		printer.setAlignment("Center");
		printer.setBold(true);
		printer.setUnderline(true);
		printer.setBold(false);
		printer.setUpsideDown(true);
		printer.setReverseBW(true);
		// Bold and underline share one mode byte. Bold gives 0x08, underline adds 0x80 to make
		// 0x88, and clearing bold leaves 0x80.
		assertArrayEquals(bytes(0x1b, 0x61, 1, 0x1b, 0x21, 0x08, 0x1b, 0x21, 0x88, 0x1b, 0x21, 0x80, 0x1b, 0x7b, 1, 0x1d, 0x42, 1), drain(sink));
		printer.printLine();
		assertEquals(20, drain(sink).length);

		printer.printImage(1, 300, new byte[300]);
		byte[] image = drain(sink);
		// The 300 bytes go out as a 255-byte piece and a 45-byte piece, each led by five bytes.
		// Five more bytes follow the first piece and five come at the end: 5 + 255 + 5 + 5 + 45 +
		// 5 = 320.
		assertEquals(320, image.length);
		assertArrayEquals(bytes(27, 88, 52, 1, 255), java.util.Arrays.copyOf(image, 5));
		assertArrayEquals(bytes(27, 88, 50, 255, 12, 27, 88, 52, 1, 45), java.util.Arrays.copyOfRange(image, 260, 270));
	}
}
