/*
 * Supplies the card side of an SSL connection whose protocol work is done by native methods: it
 * reads three certificates from a BelPIC card and signs data with the card after PIN entry. Each
 * getter blocks its calling thread, polling every 100 ms until a card is in, while an insert-card
 * dialog is shown on the UI thread. Cancelling that dialog interrupts the waiting thread, and the
 * getter then returns an empty array. Certificates that have been read, and the entered PIN, are
 * cached in fields, and both card listener callbacks clear them. The context must be an Activity,
 * and the getters must run off the UI thread, because they sleep while the dialog is up.
 */
package be.renrodor.androeid.openssl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import be.renrodor.androeid.ccid.BelPICReader;
import be.renrodor.androeid.exception.NoCardException;
import be.renrodor.androeid.listeners.CardInsertionListener;
import be.renrodor.androeidwebplus.R;
import be.renrodor.androeidwebplus.view.PinDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class OpenSSLWrapper implements DialogInterface.OnCancelListener, CardInsertionListener{

    static {
        // The native methods below are bound to this library when the class is initialised; if the
        // library is missing, initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("RenrodorOpenSSL");
    } 
    
    private Context context;
    
    /**
     * Cached after the first PIN dialog and reused by later signatures. It is reset to null after
     * a rejected PIN and on every card insertion or removal, so the dialog is shown again.
     */
    private char[] PIN;
    private BelPICReader reader;
    
    /**
     * Cached certificate bytes, one stream per card file; null means the file is not yet read, or
     * the last read failed.
     */
    private ByteArrayOutputStream clientCertBaos;
    private ByteArrayOutputStream citizenCertBaos;
    private ByteArrayOutputStream rootCertBaos;
    
    /**
     * The thread currently polling for a card, kept so onCancel can interrupt it; null when no
     * thread is waiting.
     */
    private Thread dialogThread;
    private AlertDialog insertCardDialog;
    private PinDialog pinDialog;

    public native void init_SSL();

    public native void close_SSL();

    public native int connect(String host, int port);
    
    public native int SSL_read(ByteArrayOutputStream baos, int bytes);

    public native int SSL_write(byte[] data);
    
    /**
     * Registers itself with the reader so that card events clear the caches, and builds both
     * dialogs up front. The context is later cast to Activity.
     */
    public OpenSSLWrapper(Context context, BelPICReader reader) {
    	this.context = context;
    	PIN = null;
    	this.reader = reader;
    	this.reader.addCardListener(this);
    	clientCertBaos = null;
    	citizenCertBaos = null;
    	rootCertBaos = null;
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
    	dialogBuilder.setTitle(R.string.inser_card_title);
    	dialogBuilder.setMessage(R.string.insert_card);
    	dialogThread = null;
    	insertCardDialog= dialogBuilder.create();
    	// Cancelling the insert-card dialog goes to onCancel, which is the only way a caller can
    	// stop waiting for a card.
    	insertCardDialog.setOnCancelListener(this);
    	pinDialog = new PinDialog(context);
    }
    
    /**
     * Returns the bytes of AUTHCA_FILE, from the cache when possible. It returns an empty array if
     * the wait is cancelled or if any card command fails.
     */
    public byte[] getClientCertificate() {
    	if (!reader.isCardIn()) {
    		dialogThread = Thread.currentThread();
    		((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					insertCardDialog.show();
				}
			});
    	}
    	try {
			// An interrupt from onCancel ends the sleep with InterruptedException, so the method
			// returns empty instead of waiting forever.
			while (!reader.isCardIn())
				Thread.sleep(100);
		} catch (InterruptedException e) {
			return new byte[]{};
		}
		dialogThread = null;
		insertCardDialog.dismiss();
		/* Certificate is already read */
		if (clientCertBaos != null)
			return clientCertBaos.toByteArray();
		/* Certificate is not read */
		try {
			/* Enable the reader and select the belpic AID */
			reader.cmdPowerOn();
			// The applet must be selected before readFile, because the file identifiers are
			// resolved within it.
			reader.selectAID(BelPICReader.BELPIC_AID);
			/* Read the file containing the certificate */
			clientCertBaos = new ByteArrayOutputStream();
			reader.readFile(BelPICReader.AUTHCA_FILE, clientCertBaos);
			return clientCertBaos.toByteArray();
		} catch (Exception e) {
			/* Not kept, so the next call reads the file again */
			clientCertBaos = null;
			return new byte[]{};
		}
    }
    
    /**
     * Same wait, cache and read sequence as getClientCertificate, applied to CITIZENCA_FILE and
     * its own cache field.
     */
    public byte[] getCitizenCertificate() {
    	if (!reader.isCardIn()) {
    		dialogThread = Thread.currentThread();
    		((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					insertCardDialog.show();
				}
			});
    	}
    	try {
			while (!reader.isCardIn())
				Thread.sleep(100);
		} catch (InterruptedException e) {
			return new byte[]{};
		}
		dialogThread = null;
		insertCardDialog.dismiss();
		/* Certificate is already read */
		if (citizenCertBaos != null)
			return citizenCertBaos.toByteArray();
		/* Certificate is not read */
		try {
			/* Enable the reader and select the belpic AID */
			reader.cmdPowerOn();
			reader.selectAID(BelPICReader.BELPIC_AID);
			/* Read the file containing the certificate */
			citizenCertBaos = new ByteArrayOutputStream();
			reader.readFile(BelPICReader.CITIZENCA_FILE, citizenCertBaos);
			return citizenCertBaos.toByteArray();
		} catch (Exception e) {
			/* Not kept, so the next call reads the file again */
			citizenCertBaos = null;
			return new byte[]{};
		}
    }
    
    /**
     * Same wait, cache and read sequence as getClientCertificate, applied to ROOTCA_FILE and its
     * own cache field.
     */
    public byte[] getRootCertificate() {
    	if (!reader.isCardIn()) {
    		dialogThread = Thread.currentThread();
    		((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					insertCardDialog.show();
				}
			});
    	}
    	try {
			while (!reader.isCardIn())
				Thread.sleep(100);
		} catch (InterruptedException e) {
			return new byte[]{};
		}
		dialogThread = null;
		insertCardDialog.dismiss();
		/* Certificate is already read */
		if (rootCertBaos != null)
			return rootCertBaos.toByteArray();
		/* Certificate is not read */
		try {
			/* Enable the reader and select the belpic AID */
			reader.cmdPowerOn();
			reader.selectAID(BelPICReader.BELPIC_AID);
			/* Read the file containing the certificate */
			rootCertBaos = new ByteArrayOutputStream();
			reader.readFile(BelPICReader.ROOTCA_FILE, rootCertBaos);
			return rootCertBaos.toByteArray();
		} catch (Exception e) {
			/* Not kept, so the next call reads the file again */
			rootCertBaos = null;
			return new byte[]{};
		}
    }
    
    /**
     * Waits for a card, asks for the PIN only when none is cached, verifies the PIN on the card
     * and then has the card sign data through auth. Every failure path returns an empty array.
     */
    public byte[] getClientVerifySignature(byte[] data) {
    	if (!reader.isCardIn()) {
    		dialogThread = Thread.currentThread();
    		((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					insertCardDialog.show();
				}
			});
    	}
    	try {
			while (!reader.isCardIn())
				Thread.sleep(100);
		} catch (InterruptedException e) {
			return new byte[]{};
		}
		dialogThread = null;
		insertCardDialog.dismiss();
		byte[] sign= new byte[]{};
		try {
			/* Enable the reader and select the belpic AID */
			reader.cmdPowerOn();
			reader.selectAID(BelPICReader.BELPIC_AID);
			
			if (PIN == null) {
				// Clear the flag at once: the reset that run() posts may come after the check below.
				pinDialog.clear();
				((Activity)context).runOnUiThread(pinDialog);
				// This loop also ends when the card is pulled, so the check below turns that case
				// into NoCardException.
				while (reader.isCardIn() && !pinDialog.isPinEntered())
					Thread.sleep(200);
				pinDialog.dismiss();
			}
			/* Test if card has not been removed */
			if (!reader.isCardIn())
				throw new NoCardException();
						
			/* Verify the user PIN */
			if (PIN == null)
				PIN = pinDialog.getPin();
			
			// A copy is handed to verifyPin, so the cached PIN is never the array passed to the
			// reader.
			char[] pincode = Arrays.copyOf(PIN, PIN.length);
			boolean pinok = reader.verifyPin(pincode);
			// A rejected PIN is dropped from the cache so the next call asks the user again. The
			// empty array is returned at once, without resetting the PIN field.
			if (!pinok) {
				PIN = null;
				return sign;
			}
			/* Sign the message with the belpic */
			sign = reader.auth(data);
			StringBuilder bd = new StringBuilder();
			for (byte b:sign) {
				// Each byte becomes two lowercase hex digits, masked to 0–255 first, for example
				// byte -1 gives "ff" and 10 gives "0a".
				bd.append(String.format("%02x", b&0xFF));
			}
			Log.v("sign", bd.toString());
			
		}  catch (Exception e) {}
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pinDialog.resetField();
			}
		});
		return sign;
    }

	/**
	 * Runs when the insert-card dialog is cancelled; the interrupt wakes whichever getter is
	 * sleeping in its card-wait loop.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cleared before the interrupt: the woken thread may wait for a card again at once.
		Thread waiting = dialogThread;
		dialogThread = null;
		if (waiting != null) {
			waiting.interrupt();
		}
	}

	@Override
	public void onCardInsertion() {
		// A new card may hold other certificates and need another PIN, so every cached value is
		// discarded.
		PIN = null;
		clientCertBaos = null;
		citizenCertBaos = null;
		rootCertBaos = null;
		
	}

	@Override
	public void onCardRemoval() {
		PIN = null;
		clientCertBaos = null;
		citizenCertBaos = null;
		rootCertBaos = null;
	}
}
