/*
 * Checked exception with no state; its toString reports a failed USB transfer.
 */
package be.renrodor.androeid.exception;

public class USBFailedException extends Exception {

	private static final long serialVersionUID = -8597324959395518421L;
	
	@Override
	public String toString() {
		return "An error occured with the USB transfer.";
	}

}
