/*
 * Callback pair for card insertion and removal; OpenSSLWrapper implements both to drop cached
 * state.
 */
package be.renrodor.androeid.listeners;

public interface CardInsertionListener {
	void onCardInsertion();
	void onCardRemoval();
}
