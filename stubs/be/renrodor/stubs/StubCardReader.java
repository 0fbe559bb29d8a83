/*
 * Stand-in for a device: a USB CCID smart-card reader holding a Belgian eID card. It is not the
 * real reader or card; it answers the CCID messages and card APDUs that the androeid library
 * sends, through ShadowStubUsbConnection and ShadowStubUsbRequest.
 */
package be.renrodor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import be.renrodor.androeid.ccid.BelPICReader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class StubCardReader {
	/** The card's PIN in the stand-in data. */
	public static final String PIN = "1234";
	public static final String DATA_DIR = "stubs/data/";

	/** The reader that a newly opened connection talks to. */
	static StubCardReader current;

	private byte[] atr = {0x3B, (byte) 0x98, 0x13, 0x40, 0x0A, (byte) 0xA5, 0x03, 0x01, 0x01, 0x01, (byte) 0xAD, 0x13, 0x11};

	private final HashMap<Short, byte[]> files = new HashMap<Short, byte[]>();
	private final String pin;
	private final PrivateKey key;
	private final BlockingQueue<byte[]> interrupts = new LinkedBlockingQueue<byte[]>();
	private volatile boolean cardIn = true;
	private UsbDevice device;

	/* Card state */
	private byte[] selected;
	private boolean pinVerified;
	private int triesLeft = 3;
	private int keyRef;
	private byte[] pending;

	public StubCardReader(String pin, PrivateKey key) {
		this.pin = pin;
		this.key = key;
	}

	/** The card of stubs/data: its key, PIN, authentication certificate and the two CAs. */
	public static StubCardReader withStandInCard() throws IOException, GeneralSecurityException {
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read("card_key.der")));
		StubCardReader reader = new StubCardReader(PIN, key);
		reader.putFile(BelPICReader.AUTHCA_FILE, read("auth_cert.der"));
		reader.putFile(BelPICReader.CITIZENCA_FILE, read("citizen_ca.der"));
		reader.putFile(BelPICReader.ROOTCA_FILE, read("root_ca.der"));
		return reader;
	}

	private static byte[] read(String name) throws IOException {
		return Files.readAllBytes(Paths.get(DATA_DIR + name));
	}

	public synchronized void putFile(short id, byte[] content) {
		files.put(id, content);
	}

	/** The card's answer to reset, up to 33 bytes. */
	public synchronized void setAtr(byte[] atr) {
		this.atr = atr;
	}

	/**
	 * Plugs the reader in: a USB device with one CCID interface, with or without permission, and
	 * the system's attach broadcast.
	 */
	public void attach(Context context, boolean permitted) {
		UsbEndpoint bulkIn = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint bulkOut = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint interruptIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 24);
		UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
		ccid.setEndpoints(new Parcelable[] {bulkIn, bulkOut, interruptIn});
		UsbConfiguration configuration = new UsbConfiguration(1, "cfg", 0x80, 50);
		configuration.setInterfaces(new Parcelable[] {ccid});
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Stand-in",
				"CCID reader", "1.0", new UsbConfiguration[] {configuration}, "0001",
				false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
		shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, permitted);
		current = this;
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	/** Unplugs the reader: the device goes and the system's detach broadcast is sent. */
	public void detach(Context context) {
		shadowOf(usbManager(context)).removeUsbDevice(device);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	private static UsbManager usbManager(Context context) {
		return (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public UsbDevice getDevice() {
		return device;
	}

	public boolean isCardIn() {
		return cardIn;
	}

	/** Inserts the card and reports it on the interrupt endpoint (NotifySlotChange). */
	public void insertCard() {
		cardIn = true;
		interrupts.add(new byte[] {0x50, 0x03});
	}

	/** Removes the card and reports it on the interrupt endpoint (NotifySlotChange). */
	public void removeCard() {
		synchronized (this) {
			cardIn = false;
			reset();
		}
		interrupts.add(new byte[] {0x50, 0x02});
	}

	byte[] takeInterrupt() throws InterruptedException {
		return interrupts.take();
	}

	/** Answers one CCID message of the bulk-out endpoint with the bulk-in message. */
	synchronized byte[] answer(byte[] message) {
		byte seq = message[6];
		int length = (message[1] & 0xff) | (message[2] & 0xff) << 8 | (message[3] & 0xff) << 16 | (message[4] & 0xff) << 24;
		byte[] data = Arrays.copyOfRange(message, 10, 10 + length);
		/* bmICCStatus 2 (no card) with bmCommandStatus 1 (failed), bError ICC_MUTE */
		int noCard = 0x42;
		switch (message[0]) {
		case 0x62: /* PC_to_RDR_IccPowerOn */
			if (!cardIn)
				return message(0x80, seq, noCard, 0xFE, new byte[0]);
			reset();
			return message(0x80, seq, 0, 0, atr);
		case 0x6F: /* PC_to_RDR_XfrBlock */
			if (!cardIn)
				return message(0x80, seq, noCard, 0xFE, new byte[0]);
			return message(0x80, seq, 0, 0, apdu(data));
		case 0x65: /* PC_to_RDR_GetSlotStatus */
			// With a card in, bmICCStatus is always 0 (present and active), even before any
			// PC_to_RDR_IccPowerOn; a CCID reader instead reports 1 (present, inactive) until the
			// card is powered.
			return message(0x81, seq, cardIn ? 0 : 0x02, 0, new byte[0]);
		default: /* Command not supported */
			return message(0x81, seq, 0x40 | (cardIn ? 0 : 0x02), 0, new byte[0]);
		}
	}

	private static byte[] message(int type, byte seq, int status, int error, byte[] data) {
		byte[] m = new byte[10 + data.length];
		m[0] = (byte) type;
		m[1] = (byte) data.length;
		m[2] = (byte) (data.length >> 8);
		m[6] = seq;
		m[7] = (byte) status;
		m[8] = (byte) error;
		System.arraycopy(data, 0, m, 10, data.length);
		return m;
	}

	private void reset() {
		selected = null;
		pinVerified = false;
		keyRef = 0;
		pending = null;
	}

	private byte[] apdu(byte[] c) {
		int p1 = c[2] & 0xff;
		int lc = (c.length > 5) ? (c[4] & 0xff) : 0;
		int le = (c.length == 5) ? (c[4] & 0xff) : (c.length > 5 + lc) ? (c[5 + lc] & 0xff) : 256;
		if (le == 0)
			le = 256;
		switch (c[1] & 0xff) {
		case 0xA4: /* SELECT by AID or by file id */
			byte[] name = Arrays.copyOfRange(c, 5, 5 + lc);
			if (p1 == 0x04)
				return sw(Arrays.equals(name, BelPICReader.BELPIC_AID) ? 0x9000 : 0x6A82);
			byte[] file = files.get((short) ((name[0] & 0xff) << 8 | (name[1] & 0xff)));
			if (file == null)
				return sw(0x6A82);
			selected = file;
			return sw(0x9000);
		case 0xB0: /* READ BINARY */
			if (selected == null)
				return sw(0x6986);
			int offset = p1 << 8 | (c[3] & 0xff);
			if (offset >= selected.length)
				return sw(0x6B00);
			int remaining = selected.length - offset;
			if (le > remaining)
				return sw(0x6C00 | remaining);
			return data(Arrays.copyOfRange(selected, offset, offset + le), 0x9000);
		case 0x20: /* VERIFY of the PIN block */
			if (triesLeft == 0)
				return sw(0x6983);
			StringBuilder entered = new StringBuilder();
			for (int i = 0; i < (c[5] & 0x0f); i++)
				entered.append((char) ('0' + ((i % 2 == 0) ? (c[6 + i / 2] >> 4) & 0x0f : c[6 + i / 2] & 0x0f)));
			pinVerified = pin.contentEquals(entered);
			if (pinVerified) {
				triesLeft = 3;
				return sw(0x9000);
			}
			triesLeft--;
			return sw(0x63C0 | triesLeft);
		case 0x22: /* MSE SET: the key reference is the last byte */
			keyRef = c[4 + lc] & 0xff;
			return sw(0x9000);
		case 0x2A: /* PSO COMPUTE DIGITAL SIGNATURE: PKCS#1 v1.5 padding of the input */
			if (keyRef == 0)
				return sw(0x6985);
			if (!pinVerified)
				return sw(0x6982);
			byte[] signature;
			try {
				Signature signer = Signature.getInstance("NONEwithRSA");
				signer.initSign(key);
				signer.update(c, 5, lc);
				signature = signer.sign();
			} catch (GeneralSecurityException e) {
				return sw(0x6F00);
			}
			if (signature.length <= le)
				return data(signature, 0x9000);
			/* As a T=0 card: the result waits for GET RESPONSE */
			pending = signature;
			return sw(0x6100 | (signature.length & 0xff));
		case 0xC0: /* GET RESPONSE */
			if (pending == null)
				return sw(0x6985);
			// A Le shorter than the result gets 6Cxx here, and the result is kept; under ISO 7816
			// T=0 the card sends the first Le bytes and 61xx for the rest.
			if (le != pending.length)
				return sw(0x6C00 | (pending.length & 0xff));
			byte[] result = pending;
			pending = null;
			return data(result, 0x9000);
		default:
			return sw(0x6D00);
		}
	}

	private static byte[] sw(int sw) {
		return new byte[] {(byte) (sw >> 8), (byte) sw};
	}

	private static byte[] data(byte[] d, int sw) {
		byte[] r = Arrays.copyOf(d, d.length + 2);
		r[d.length] = (byte) (sw >> 8);
		r[d.length + 1] = (byte) sw;
		return r;
	}
}
