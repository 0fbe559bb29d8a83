package be.renrodor.androeid.listeners;

/**
 * This interface must be implemented to handle several events coming from the belpic applet
 *
 */
public interface AppletListener {
	/**
	 * Called when a unsupported request type is sent to the applet
	 * @param type the type of the unsupported request
	 */
	void onUnsupportedRequestTypeReceived(String type);
	
	/**
	 * Called when the response fails to be sent to the server
	 */
	void onResponseFailed();
	
	/**
	 * When a card removal is catched in an exception, this function is called
	 * instead of onResponseFailed
	 * @param err message describing the exception
	 */
	void onCardRemovalException(String err);
}
