package be.renrodor.androeid.bluetooth;

/**
 * 
 * Exception raised when try to connect to incorrect device
 * 
 *
 */
public class InvalidDeviceException extends Exception
{
	/**
	 * A fixed serial version keeps serialized forms compatible across builds.
	 */
	private static final long serialVersionUID = -2527566732327635938L;

}
