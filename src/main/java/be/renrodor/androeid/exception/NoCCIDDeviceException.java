/*
 * Checked exception with no state; its toString reports that no CCID device is attached.
 */
package be.renrodor.androeid.exception;

public class NoCCIDDeviceException extends Exception {

	private static final long serialVersionUID = -8387892828250448842L;
	
	@Override
	public String toString() {
		return "Error: No CCID device attached.";
	}

}
