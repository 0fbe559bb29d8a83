/*
 * Checked exception with no state; its toString reports an invalid PDF.
 */
package be.renrodor.androeid.exception;

public class PDFException extends Exception {

	private static final long serialVersionUID = -8535020280237161506L;
	
	@Override
	public String toString() {
		return "invalid pdf";
	}
}
