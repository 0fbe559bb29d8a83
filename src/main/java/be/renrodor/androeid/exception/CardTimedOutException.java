/*
 * Checked exception with no state; its toString reports that the card timed out.
 */
package be.renrodor.androeid.exception;

public class CardTimedOutException extends Exception {

	private static final long serialVersionUID = 347272697929187566L;
	
	@Override
	public String toString() {
		return "Error: card timed out";
	}

}
