/*
 * Wires the app together at start. The USB card reader is handed to the web view, and the main
 * view holds the web view. The reader is searched for only after the main view is shown, and the
 * commands are enabled last. onDestroy releases the web view before the activity goes.
 */
package be.renrodor.androeidwebplus;

import android.app.Activity;
import android.os.Bundle;

import be.renrodor.androeid.ccid.BelPICReader;
import be.renrodor.androeidwebplus.view.MainView;

/**
 * The start: builds the card reader, the web view and the main view, shows the main view and
 * looks for the USB reader.
 */
public class MActivity extends Activity {
	BelPICReader reader;
	MyWebView webview;
	MainView mainView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reader = new BelPICReader(this);
		webview = new MyWebView(this, reader);
		mainView = new MainView(this, webview);
		setContentView(mainView);
		reader.findCCIDDevice();
		mainView.enableCommands();
	}

	@Override
	protected void onDestroy() {
		webview.destroy();
		super.onDestroy();
	}
}
