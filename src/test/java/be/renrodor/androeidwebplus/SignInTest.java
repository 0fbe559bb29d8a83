package be.renrodor.androeidwebplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.EditText;

import be.renrodor.androeid.ccid.BelPICReader;
import be.renrodor.androeid.openssl.OpenSSLWrapper;
import be.renrodor.androeidwebplus.view.PinDialog;
import be.renrodor.stubs.StubCardReader;
import be.renrodor.stubs.StubSignInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private StubSignInServer server;
	private StubCardReader card;
	private MActivity activity;
	/**
	 * Every dialog that request() saw showing, in the order first seen, kept across requests until
	 * a test clears it.
	 */
	private List<Dialog> shown = new ArrayList<Dialog>();
	/**
	 * When true, request() cancels an insert-card AlertDialog instead of inserting the card.
	 */
	private boolean cancelInsertCard;

	@Before
	public void setUp() throws Exception {
		server = new StubSignInServer();
		card = StubCardReader.withStandInCard();
		// Attached before the activity is built, so the device is already listed by the USB
		// manager and StubCardReader.current is set when the activity starts.
		card.attach(RuntimeEnvironment.getApplication(), true);
		activity = Robolectric.buildActivity(MActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		// Closing the server socket makes its accept loop end; its thread is a daemon.
		server.close();
	}

	private String url(String path) {
		// Keeps the sign-in host name but uses the port the stub server was bound to, which is
		// random because it listens on port 0.
		return "https://certif.iamfas.belgium.be:" + server.getPort() + path;
	}

	/**
	 * Depth-first search that checks a view before its children and returns the first match, or
	 * null if there is none; for a view that is not a ViewGroup, the loop condition fails at once.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Asks MyWebView for url from another thread, as the WebView does, while the main looper runs:
	 * the PIN dialog gets the pins in turn, and the insert-card dialog gets the card inserted, or is
	 * cancelled.
	 */
	private WebResourceResponse request(String url, String... pins) throws Exception {
		FutureTask<WebResourceResponse> task = new FutureTask<WebResourceResponse>(
				() -> shadowOf(activity.webview).getWebViewClient().shouldInterceptRequest(activity.webview, url));
		// Runs off the test thread because the call may wait on dialogs, which only show and react
		// while this thread idles the main looper below.
		new Thread(task).start();
		int typed = 0;
		// Busy-waits until the interception returns; each pass runs the main looper's pending
		// work, so dialogs appear and their clicks take effect.
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog == null || !dialog.isShowing())
				continue;
			if (!shown.contains(dialog))
				shown.add(dialog);
			EditText pin = find(dialog.getWindow().getDecorView(), EditText.class);
			// Only an enabled, empty PIN field takes the next pin, so a field still holding or
			// checking the last pin isn't typed into again; with "9999" then PIN, the second pin
			// goes in only once an empty field shows again.
			if (dialog instanceof PinDialog && pin.isEnabled() && pin.length() == 0 && typed < pins.length) {
				pin.setText(pins[typed++]);
				find(dialog.getWindow().getDecorView(), Button.class).performClick();
			} else if (dialog instanceof AlertDialog && cancelInsertCard) {
				dialog.cancel();
			} else if (dialog instanceof AlertDialog && !card.isCardIn()) {
				card.insertCard();
			}
		}
		// Every pin must have been used: a test passing two pins fails if only one PIN prompt was
		// answered.
		assertEquals(pins.length, typed);
		// Rethrows, wrapped in an ExecutionException, anything the interception threw.
		return task.get();
	}

	private String page(String url, String... pins) throws Exception {
		return read(request(url, pins));
	}

	private static String read(WebResourceResponse response) throws IOException {
		assertEquals("text/html", response.getMimeType());
		assertEquals("ISO-8859-1", response.getEncoding());
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		response.getData().transferTo(page);
		// Decoded as ISO-8859-1 to match the asserted encoding, so the server's é arrives intact.
		return page.toString(StandardCharsets.ISO_8859_1);
	}

	@Test
	public void signInWithTheCardGetsThePageWithTheFormScriptAndIdpLinks() throws Exception {
		// The navigation is announced to the client before the page is requested, as the WebView
		// does when it loads a page.
		shadowOf(activity.webview).getWebViewClient().shouldOverrideUrlLoading(activity.webview, "https://certif.iamfas.belgium.be/login");
		String page = page(url("/login"), StubCardReader.PIN);
		assertTrue(page.contains("CN=Alice Stand-in (Authentication)"));
		assertTrue(page.contains("<h1>Connexion s\u00e9curis\u00e9e</h1>"));
		assertTrue(page.contains("GET /login"));
		assertTrue(page.contains("SecureBrowser.setPostData(sbJQuery(this).serialize()"));
		assertTrue(page.contains("href=\"https://idp.iamfas.belgium.be/help\""));
		assertTrue(page.contains("src=\"https://idp.iamfas.belgium.be/logo.png\""));
		// The card is already in, so the first dialog is the PIN prompt, not the insert-card one.
		assertTrue(shown.get(0) instanceof PinDialog);
	}

	@Test
	public void capturedFormIsPostedWithItsCookieAndRedirectsAreFollowedAndRewritten() throws Exception {
		// Stored for the submit URL, so the server must echo it in its cookie paragraph.
		CookieManager.getInstance().setCookie(url("/submit"), "session=abc");
		Object bridge = shadowOf(activity.webview).getJavascriptInterface("SecureBrowser");
		Method setPostData = bridge.getClass().getMethod("setPostData", String.class, String.class);
		assertTrue(setPostData.isAnnotationPresent(JavascriptInterface.class));
		// getMethod finds only public methods, but the bridge's class itself may not be public, so
		// access is opened before invoking.
		setPostData.setAccessible(true);
		setPostData.invoke(bridge, "choice=eid&lang=fr", url("/submit"));
		String page = page(url("/submit"), StubCardReader.PIN);
		assertTrue(page.contains("POST /submit"));
		assertTrue(page.contains("<p id=\"body\">choice=eid&lang=fr</p>"));
		assertTrue(page.contains("<p id=\"cookie\">session=abc</p>"));
		assertFalse(page.contains("https://idp.iamfas.belgium.be/"));

		// After this navigation, the relative Location "page?from=redirect" from /redirect
		// resolves to /page?from=redirect, and the page's javascript link is expected in its
		// sbCustomSubmit form.
		shadowOf(activity.webview).getWebViewClient().shouldOverrideUrlLoading(activity.webview,
				"https://www.socialsecurity.be/login/AuthenticationSelector?loginMethod=eId");
		// No pin is passed: a PIN prompt here would never be answered, and the assert on typed
		// would fail.
		page = page(url("/redirect"));
		assertTrue(page.contains("GET /page?from=redirect"));
		assertTrue(page.contains("href=\"javascript:sbCustomSubmit('form');\""));
		// The followed redirect is a GET, so the server echoes an empty body.
		assertTrue(page.contains("<p id=\"body\"></p>"));
		// A 301 without a Location still gives a response, but with an empty body.
		assertEquals(0, request(url("/moved")).getData().available());
	}

	@Test
	public void parallelRequestsEachGetTheirOwnPage() throws Exception {
		// Answers the PIN once, on the test thread; the three requests below idle no looper, so
		// they must not need a dialog.
		page(url("/login"), StubCardReader.PIN);
		List<FutureTask<String>> pages = new ArrayList<FutureTask<String>>();
		for (int i = 0; i < 3; i++) {
			String path = url("/page?n=" + i);
			// path is a fresh variable on each pass, so each task captures its own n.
			pages.add(new FutureTask<String>(() -> read(shadowOf(activity.webview).getWebViewClient().shouldInterceptRequest(activity.webview, path))));
			new Thread(pages.get(i)).start();
		}
		for (int i = 0; i < 3; i++)
			assertTrue(pages.get(i).get(60, TimeUnit.SECONDS).contains("GET /page?n=" + i));
	}

	@Test
	public void aFailedCertificateReadIsTriedAgain() throws Exception {
		// Read from the private field by reflection.
		OpenSSLWrapper openssl = ReflectionHelpers.getField(activity.webview, "openssl");
		short[] files = {BelPICReader.AUTHCA_FILE, BelPICReader.CITIZENCA_FILE, BelPICReader.ROOTCA_FILE};
		String[] names = {"auth_cert.der", "citizen_ca.der", "root_ca.der"};
		byte[][] contents = new byte[3][];
		for (int i = 0; i < 3; i++) {
			contents[i] = Files.readAllBytes(Paths.get(StubCardReader.DATA_DIR + names[i]));
			// A null file makes SELECT answer 6A82 in the stub, so every certificate read fails.
			card.putFile(files[i], null);
		}
		// A sum of 0 means each getter gives an empty array, not null or an exception, when its
		// file can't be read.
		assertEquals(0, openssl.getClientCertificate().length + openssl.getCitizenCertificate().length + openssl.getRootCertificate().length);
		// With the files back, the same getters must read the card again instead of keeping the
		// empty result.
		for (int i = 0; i < 3; i++)
			card.putFile(files[i], contents[i]);
		assertArrayEquals(contents[0], openssl.getClientCertificate());
		assertArrayEquals(contents[1], openssl.getCitizenCertificate());
		assertArrayEquals(contents[2], openssl.getRootCertificate());
	}

	@Test
	public void wrongPinFailsTheHandshakeAndTheRetryAsksAgain() throws Exception {
		// "9999" makes the stub card drop from 3 tries to 2; the correct PIN on the retry resets
		// the count to 3.
		String page = page(url("/login"), "9999", StubCardReader.PIN);
		assertTrue(page.contains("CN=Alice Stand-in (Authentication)"));
		assertEquals(3, activity.reader.pinRetriesLeft());
	}

	@Test
	public void withoutACardTheInsertCardDialogWaitsForIt() throws Exception {
		card.removeCard();
		// Waits until the activity's reader has taken the removal from the interrupt endpoint.
		while (activity.reader.isCardIn())
			Thread.sleep(10);
		cancelInsertCard = true;
		// A cancelled insert-card dialog gives a response with an empty body, and the card stays
		// out.
		assertEquals(0, request(url("/login")).getData().available());
		assertFalse(card.isCardIn());
		cancelInsertCard = false;
		// Cleared so index 0 is the first dialog of the next request.
		shown.clear();
		String page = page(url("/login"), StubCardReader.PIN);
		assertTrue(page.contains("CN=Alice Stand-in (Authentication)"));
		// The card goes in only through the insert-card dialog, which therefore comes before the
		// PIN prompt.
		assertTrue(shown.get(0) instanceof AlertDialog);
		assertTrue(shown.get(1) instanceof PinDialog);
	}
}
