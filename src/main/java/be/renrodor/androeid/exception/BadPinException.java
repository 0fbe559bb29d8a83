/*
 * Checked exception with no state; its toString reports an incorrect PIN code.
 */
package be.renrodor.androeid.exception;

public class BadPinException extends Exception {

	private static final long serialVersionUID = -7823003269725927264L;
	
	@Override
	public String toString() {
		return "Error: PIN code incorrect";
	}

}
