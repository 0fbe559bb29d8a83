/*
 * Robolectric tests that start MActivity with a stub card reader attached and drive its main view.
 * They cover the top bar's navigation buttons, service dropdown and address text, plus the web
 * view's clients for page loads, downloads, store links and JavaScript dialogs. The helpers reach
 * views by child index, so changing the order of the top bar's children breaks them.
 */
package be.renrodor.androeidwebplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import be.renrodor.stubs.StubCardReader;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MActivityTest {
	private MActivity activity;
	private ViewGroup topbar;
	private ShadowWebView web;

	@Before
	public void setUp() throws Exception {
		// Attaching with permission before the activity is built lets the findCCIDDevice call in
		// onCreate find the reader.
		StubCardReader.withStandInCard().attach(RuntimeEnvironment.getApplication(), true);
		activity = Robolectric.buildActivity(MActivity.class).setup().get();
		// Child 0 of the main view is the top bar and child 1 the page layout.
		topbar = (ViewGroup) activity.mainView.getChildAt(0);
		web = shadowOf(activity.webview);
	}

	private Spinner dropdown() {
		// Child 4 of the top bar wraps the dropdown.
		return (Spinner) ((ViewGroup) topbar.getChildAt(4)).getChildAt(0);
	}

	private String address() {
		// Child 5 of the top bar is the address text.
		return ((TextView) topbar.getChildAt(5)).getText().toString();
	}

	private static void touch(View view, int action) {
		// Touches at (1,1) inside the view, then idles the main looper so posted work runs.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int image(View button) {
		// Gives the resource id of the image the button shows now.
		return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startShowsTheMainViewWithItsCommandsAndFindsTheReader() {
		assertSame(activity.mainView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// The first four children are the buttons, which enableCommands has turned on.
		for (int i = 0; i < 4; i++)
			assertTrue(topbar.getChildAt(i).isEnabled());
		assertTrue(dropdown().isEnabled());
		// Before any touch, the dropdown holds only this placeholder.
		assertEquals("Select a service", dropdown().getSelectedItem().toString());
		assertTrue(activity.reader.hasDevice());
		assertTrue(activity.reader.isCardIn());
	}

	@Test
	public void choosingAServiceShowsAndLoadsItsUrlEachTime() {
		// A touch-down on the enabled dropdown fills it with the 8 services.
		touch(dropdown(), MotionEvent.ACTION_DOWN);
		assertEquals(8, dropdown().getCount());
		assertTrue(dropdown().getItemAtPosition(0).toString().contains("Tax On Web"));
		assertTrue(dropdown().getItemAtPosition(7).toString().contains("eHealth"));
		assertNull(web.getLastLoadedUrl());

		dropdown().setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		// The address is shown with a leading space.
		assertEquals(" http://www.biztax.be", address());
		assertEquals("http://www.biztax.be", web.getLastLoadedUrl());
		// Loading a blank page in between makes the second load of the same URL visible.
		activity.webview.loadUrl("about:blank");
		// Choosing the same position again loads the page again.
		dropdown().setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://www.biztax.be", web.getLastLoadedUrl());
	}

	@Test
	public void navigationButtonsActOnReleaseAndShowTheirPressedImage() {
		List<String> calls = new ArrayList<String>();
		// Wraps the web view's provider in a proxy that records each method name and forwards the
		// call, so that stopLoading can be checked.
		Object provider = ReflectionHelpers.getField(activity.webview, "mProvider");
		ReflectionHelpers.setField(activity.webview, "mProvider", Proxy.newProxyInstance(provider.getClass().getClassLoader(),
				provider.getClass().getInterfaces(), (proxy, method, args) -> {
					calls.add(method.getName());
					return method.invoke(provider, args);
				}));
		// Two history entries, so going back lands on the first one.
		web.pushEntryToHistory("http://www.biztax.be/");
		web.pushEntryToHistory("http://www.biztax.be/help");
		View back = topbar.getChildAt(0);
		// Pressing shows the pressed image but does nothing yet.
		touch(back, MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.android_menubar_icon_previous_over, image(back));
		assertEquals(0, web.getGoBackInvocations());
		// Releasing restores the normal image and goes back.
		touch(back, MotionEvent.ACTION_UP);
		assertEquals(R.drawable.android_menubar_icon_previous, image(back));
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(" http://www.biztax.be/", address());

		// Between them, the other three buttons call goForward once, reload once and stopLoading.
		for (int i = 1; i < 4; i++) {
			touch(topbar.getChildAt(i), MotionEvent.ACTION_DOWN);
			touch(topbar.getChildAt(i), MotionEvent.ACTION_UP);
		}
		assertEquals(1, web.getGoForwardInvocations());
		assertEquals(1, web.getReloadInvocations());
		assertTrue(calls.contains("stopLoading"));
	}

	@Test
	public void disabledCommandsIgnoreTouches() {
		activity.mainView.disableCommands();
		View back = topbar.getChildAt(0);
		// While commands are disabled, a press does not change the image.
		touch(back, MotionEvent.ACTION_DOWN);
		assertEquals(R.drawable.android_menubar_icon_previous, image(back));
		touch(back, MotionEvent.ACTION_UP);
		assertEquals(0, web.getGoBackInvocations());
		touch(dropdown(), MotionEvent.ACTION_DOWN);
		// The disabled dropdown keeps its single placeholder.
		assertEquals(1, dropdown().getCount());
	}

	@Test
	public void loadingOverlayCoversThePageUntilItFinishesAndTheAddressFollows() {
		WebViewClient client = web.getWebViewClient();
		ViewGroup pageLayout = (ViewGroup) activity.mainView.getChildAt(1);
		client.onPageStarted(activity.webview, "http://www.myminfin.be/", null);
		// Two starts still add only one overlay.
		client.onPageStarted(activity.webview, "http://www.myminfin.be/", null);
		assertEquals(2, pageLayout.getChildCount());
		client.onPageFinished(activity.webview, "http://www.myminfin.be/");
		// Two finishes remove the overlay only once.
		client.onPageFinished(activity.webview, "http://www.myminfin.be/");
		assertEquals(1, pageLayout.getChildCount());
		assertEquals(" http://www.myminfin.be/", address());
		// A plain http link returns false so the web view loads it itself, and the address already
		// shows it.
		assertFalse(client.shouldOverrideUrlLoading(activity.webview, "http://www.myminfin.be/next"));
		assertEquals(" http://www.myminfin.be/next", address());
	}

	@Test
	public void downloadGoesToDownloadsWithTheCookieAndOpensWhenComplete() throws Exception {
		String url = "http://www.myminfin.be/files/notice";
		CookieManager.getInstance().setCookie(url, "sid=42");
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		// An existing file of the same name makes the download take a "1-" prefix.
		new File(downloads, "notice.pdf").createNewFile();
		web.getDownloadListener().onDownloadStart(url, "agent", null, "application/pdf", 100);

		ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, manager.getRequestCount());
		// The shadow's static counter gives the id of the last queued request.
		long id = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
		DownloadManager.Request request = manager.getRequest(id);
		Uri target = Uri.fromFile(new File(downloads, "1-notice.pdf"));
		assertEquals(target, shadowOf(request).getDestination());
		// The page's cookie is copied into the download request.
		assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));

		// A completion for another id opens nothing.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The completion for this download opens the file with its MIME type.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(target, open.getData());
		assertEquals("application/pdf", open.getType());

		// The name with an encoded slash ends as report.txt, with no prefix because no file of
		// that name exists.
		web.getDownloadListener().onDownloadStart("http://www.myminfin.be/files/2024%2Freport.txt", "agent", null, "text/plain", 10);
		id = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
		assertEquals(Uri.fromFile(new File(downloads, "report.txt")), shadowOf(manager.getRequest(id)).getDestination());
	}

	@Test
	public void marketLinksOpenTheStoreAndAdobeDialogsAreSwallowed() {
		String market = "market://details?id=com.adobe.reader";
		// A store link is consumed: it returns true, starts a VIEW intent and loads nothing.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webview, market));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse(market), store.getData());
		assertNull(web.getLastLoadedUrl());

		WebChromeClient chrome = web.getWebChromeClient();
		List<Boolean> answers = new ArrayList<Boolean>();
		// The receiver records whether the result was confirmed or cancelled.
		JsResult alert = new JsResult(result -> answers.add(result.getResult()));
		// An alert with the reader-install wording is confirmed and handled, while any other alert
		// returns false and is left to the default.
		assertTrue(chrome.onJsAlert(activity.webview, market, "Get Adobe Reader", alert));
		assertEquals(List.of(true), answers);
		assertFalse(chrome.onJsAlert(activity.webview, market, "Saved", alert));
		JsResult adobe = new JsResult(null);
		JsResult other = new JsResult(null);
		// A confirm dialog with that wording is cancelled, while any other confirm dialog is left
		// alone.
		assertTrue(chrome.onJsConfirm(activity.webview, market, "Install Adobe Reader?", adobe));
		assertTrue(shadowOf(adobe).wasCancelled());
		assertFalse(chrome.onJsConfirm(activity.webview, market, "Leave?", other));
		assertFalse(shadowOf(other).wasCancelled());
	}
}
