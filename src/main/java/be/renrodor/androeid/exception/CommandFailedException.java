/*
 * Checked exception with no state; its toString reports that a command failed.
 */
package be.renrodor.androeid.exception;

public class CommandFailedException extends Exception {

	private static final long serialVersionUID = 5524300117083871571L;
	
	@Override
	public String toString() {
		return "Error: command failed.";
	}

}
