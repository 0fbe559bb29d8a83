/*
 * Checked exception with no state; its toString returns a generic BelPIC error text.
 */
package be.renrodor.androeid.exception;

public class BelPICReaderException extends Exception {

	private static final long serialVersionUID = 53495387257628610L;
	
	@Override
	public String toString() {
		return "BelPIC error";
	}

}
