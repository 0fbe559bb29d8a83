/*
 * Checked exception with no state; its toString reports that no card is inserted.
 */
package be.renrodor.androeid.exception;

public class NoCardException extends Exception {

	private static final long serialVersionUID = -5078722370395309199L;

	@Override
	public String toString() {
		return "Error: no card inserted";
	}
	
}
