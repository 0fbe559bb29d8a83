/*
 * Callbacks MyWebView fires when a page starts and finishes loading.
 */
package be.renrodor.androeidwebplus;

public interface MyWebViewLoadingListener {
	public void onPageStarted();
	public void onPageFinished();
}
