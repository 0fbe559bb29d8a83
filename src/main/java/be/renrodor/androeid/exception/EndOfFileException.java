/*
 * Checked exception with no state; its toString reports that the end of a file was reached.
 */
package be.renrodor.androeid.exception;

public class EndOfFileException extends Exception{

	private static final long serialVersionUID = 2215538747327277470L;
	
	@Override
	public String toString() {
		return "End of file reached";
	}

}
