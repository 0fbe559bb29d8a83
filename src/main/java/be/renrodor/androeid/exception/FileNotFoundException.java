/*
 * Checked exception with no state; its toString reports a file missing from the card. It shares
 * its simple name with java.io.FileNotFoundException, so code importing both must qualify one.
 */
package be.renrodor.androeid.exception;

public class FileNotFoundException extends Exception {

	private static final long serialVersionUID = -6391630630392303161L;
	
	/**
	 * This exception is used in error processing procedure.
	 */
	public FileNotFoundException() {
	}
	
	@Override
	public String toString() {
		return "Error: file not found in the card.";
	}

}
