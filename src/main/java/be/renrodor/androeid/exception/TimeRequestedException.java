/*
 * Checked exception with no state; its toString reports that time was requested. It overrides
 * Object.toString even without the @Override annotation.
 */
package be.renrodor.androeid.exception;

/**
 * This exception is throwed when a request_time was received either during the communication with the server
 * or with the Smartcard.
 */
public class TimeRequestedException extends Exception {
	
	private static final long serialVersionUID = 65181034075096141L;

	public String toString() {
		return "Time has been requested";
	}

}
