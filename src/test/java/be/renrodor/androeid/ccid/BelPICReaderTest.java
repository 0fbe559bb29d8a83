/*
 * Robolectric tests of BelPICReader against StubCardReader, a stub USB reader whose card files,
 * PIN and key the tests set. setUp attaches the stub with permission already granted, so
 * findCCIDDevice succeeds. Reading a file needs power-on, then selection of the applet, then
 * readFile, in that order. Signatures are checked with the JDK against the public key of the
 * certificate that the card returns.
 */
package be.renrodor.androeid.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import be.renrodor.androeid.exception.BadPinException;
import be.renrodor.androeid.exception.FileNotFoundException;
import be.renrodor.androeid.exception.NoCCIDDeviceException;
import be.renrodor.androeid.exception.NoCardException;
import be.renrodor.androeid.listeners.CardInsertionListener;
import be.renrodor.stubs.ShadowStubUsbConnection;
import be.renrodor.stubs.StubCardReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BelPICReaderTest {
	private static final byte[] MESSAGE = "sign me".getBytes();
	private Application app;
	private StubCardReader card;
	private BelPICReader reader;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		card = StubCardReader.withStandInCard();
		// Passing true means permission is already granted, so the reader can open the device at
		// once.
		card.attach(app, true);
		reader = new BelPICReader(app);
		assertTrue(reader.findCCIDDevice());
	}

	private byte[] readFromCard(short file) throws Exception {
		reader.cmdPowerOn();
		assertTrue(reader.selectAID(BelPICReader.BELPIC_AID));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		reader.readFile(file, out);
		return out.toByteArray();
	}

	/** The SHA-256 DigestInfo of MESSAGE, the input that the card pads and signs. */
	private static byte[] digestInfo() throws Exception {
		byte[] prefix = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(prefix);
		out.write(MessageDigest.getInstance("SHA-256").digest(MESSAGE));
		return out.toByteArray();
	}

	/**
	 * SHA256withRSA hashes MESSAGE and wraps it in the same DigestInfo before checking, so it
	 * accepts a PKCS#1 v1.5 signature that the card made over digestInfo().
	 */
	private static boolean verifies(byte[] signature, PublicKey key) throws Exception {
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(key);
		verifier.update(MESSAGE);
		return verifier.verify(signature);
	}

	private static void waitFor(List<String> events, int count) throws InterruptedException {
		// Polls for up to about 5 s and returns even if the count is not reached; the assertions
		// that follow catch that case.
		for (int i = 0; i < 500 && events.size() < count; i++)
			Thread.sleep(10);
	}

	@Test
	public void powersOnWithTheLongestAnswerToResetAndReadsAWholeFileInChunks() throws Exception {
		// The stub answers power-on with a 33-byte ATR.
		card.setAtr(new byte[33]);
		byte[] file = new byte[600];
		// Byte i holds i mod 256, so any chunk that is misplaced or repeated changes the result.
		for (int i = 0; i < file.length; i++)
			file[i] = (byte) i;
		card.putFile(BelPICReader.PHOTO_FILE, file);
		assertArrayEquals(file, readFromCard(BelPICReader.PHOTO_FILE));
	}

	@Test
	public void missingFileNoCardAndNoReaderThrow() throws Exception {
		// The stub card has no photo file yet, so reading it fails.
		assertThrows(FileNotFoundException.class, () -> readFromCard(BelPICReader.PHOTO_FILE));
		card.removeCard();
		assertThrows(NoCardException.class, () -> reader.cmdPowerOn());
		// A new reader that never ran findCCIDDevice has no device to send commands to.
		assertThrows(NoCCIDDeviceException.class, () -> new BelPICReader(app).selectFile(BelPICReader.IDENTITY_FILE));
	}

	@Test
	public void pinAndSignaturesOfTheCard() throws Exception {
		PublicKey key = CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(readFromCard(BelPICReader.AUTHCA_FILE))).getPublicKey();
		assertFalse(reader.verifyPin("9999".toCharArray()));
		// One wrong PIN leaves 2 tries.
		assertEquals(2, reader.pinRetriesLeft());
		// The correct PIN resets the counter, since the later wrong PIN again leaves 2.
		assertTrue(reader.verifyPin(StubCardReader.PIN.toCharArray()));
		assertTrue(verifies(reader.auth(digestInfo()), key));
		assertTrue(verifies(reader.sign(digestInfo(), StubCardReader.PIN.toCharArray()), key));
		// sign takes the PIN itself and fails on a wrong one.
		assertThrows(BadPinException.class, () -> reader.sign(digestInfo(), "0000".toCharArray()));
		assertEquals(2, reader.pinRetriesLeft());
	}

	@Test
	public void signatureThatFitsTheAnswerComesWithoutGetResponse() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit key gives a 128-byte signature, small enough to fit in one answer.
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		// Replaces the stub from setUp, so a new reader has to find it.
		new StubCardReader(StubCardReader.PIN, keys.getPrivate()).attach(app, true);
		reader = new BelPICReader(app);
		assertTrue(reader.findCCIDDevice());
		reader.cmdPowerOn();
		assertTrue(verifies(reader.sign(digestInfo(), StubCardReader.PIN.toCharArray()), keys.getPublic()));
	}

	@Test
	public void unsettingTheDeviceClosesItsConnection() {
		// The connection is read before unsetDevice so the test still holds it afterwards.
		UsbDeviceConnection connection = ReflectionHelpers.getField(reader, "connection");
		reader.unsetDevice();
		assertTrue(((ShadowStubUsbConnection) Shadow.extract(connection)).isClosed());
	}

	@Test
	public void cardRemovalAndInsertionReachTheListeners() throws Exception {
		// The listener is called while the test thread sleeps in waitFor, so the list must allow
		// use from several threads.
		List<String> events = new CopyOnWriteArrayList<String>();
		reader.addCardListener(new CardInsertionListener() {
			@Override
			public void onCardInsertion() {
				events.add("in");
			}

			@Override
			public void onCardRemoval() {
				events.add("out");
			}
		});
		card.removeCard();
		waitFor(events, 1);
		assertFalse(reader.isCardIn());
		card.insertCard();
		waitFor(events, 2);
		assertTrue(reader.isCardIn());
		// forceCardOut notifies before it returns, since no wait comes before the final check.
		reader.forceCardOut();
		assertFalse(reader.isCardIn());
		assertEquals(List.of("out", "in", "out"), events);
	}

	@Test
	public void attachAndDetachShowTheirToastsAndAPermissionGrantSetsTheReaderUp() {
		// Passing false means permission is not granted; attaching still shows its toast.
		card.attach(app, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Device attached", ShadowToast.getTextOfLatestToast());
		BelPICReader other = new BelPICReader(app);
		// Without permission, a second reader finds no device.
		assertFalse(other.findCCIDDevice());
		assertFalse(other.hasDevice());
		// A broadcast with the permission action, the device and the grant makes the reader take
		// the device and see the card.
		app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, card.getDevice())
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(other.hasDevice());
		assertTrue(other.isCardIn());

		card.detach(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Device detached", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void identityAndAddressFilesOfTheCardParse() throws Exception {
		card.putFile(BelPICReader.IDENTITY_FILE, TLVParserTest.tlv(3, "01.02.2020", 4, "01.02.2030", 7, "Stand-in",
				8, "Alice Marie", 12, "12 MAAR 1980"));
		card.putFile(BelPICReader.ADDRESS_FILE, TLVParserTest.tlv(1, "Rue de la Loi 16", 2, "1000"));
		IdentityTLVParser identity = new IdentityTLVParser(readFromCard(BelPICReader.IDENTITY_FILE));
		assertEquals("Stand-in", identity.getLastName());
		// Only the first word of tag 8 becomes the first name.
		assertEquals("Alice", identity.getFirstName());
		// Dates are converted from the card's own format to the pattern given.
		assertEquals("1980-03-12", identity.getBirthDate("yyyy-MM-dd"));
		assertEquals("2020-02-01", identity.getValidityDateBegin("yyyy-MM-dd"));
		assertEquals("2030-02-01", identity.getValidityDateEnd("yyyy-MM-dd"));
		AddressTLVParser address = new AddressTLVParser(readFromCard(BelPICReader.ADDRESS_FILE));
		// The address value is split into street and house number.
		assertEquals("Rue de la Loi", address.getStreet());
		assertEquals("16", address.getNumberInStreet());
	}
}
