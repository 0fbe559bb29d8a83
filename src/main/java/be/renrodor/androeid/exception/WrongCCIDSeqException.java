/*
 * Checked exception with no state; its toString reports a wrong CCID sequence number.
 */
package be.renrodor.androeid.exception;

public class WrongCCIDSeqException extends Exception {

	private static final long serialVersionUID = 8481937162454033148L;
	
	@Override
	public String toString() {
		return "Error: Wrong sequence number.";
	}

}
