/*
 * Shows web pages in a WebView and fetches a fixed set of identity-service pages itself, over an
 * OpenSSLWrapper connection built with the card reader; every other request is loaded by the
 * WebView as usual. For those pages, shouldInterceptRequest writes a raw HTTP/1.1 request, parses
 * the reply, follows redirects and appends a script that reports each form submit through
 * setPostData. The form data and the cookie for that request are prepared by that call before the
 * request arrives. lastUrl, lastCookie, postData and isPost are shared by the UI, JavaScript and
 * request threads. Downloads go through DownloadManager, and each file is opened when its
 * completion broadcast arrives.
 */
package be.renrodor.androeidwebplus;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import be.renrodor.androeid.ccid.BelPICReader;
import be.renrodor.androeid.openssl.OpenSSLWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

public class MyWebView extends WebView {
	/**
	 * Abstract class for the JavaScript interface
	 */
	private abstract class JSInterface {
		/**
		 * The only method the page can call; the instance is registered under the name
		 * SecureBrowser, which the injected script uses.
		 */
		public abstract void setPostData(String postdata, String action);
	}

	private class LoadUrlRunnable implements Runnable {
		private WebView webview;
		private String url;
		
		public LoadUrlRunnable(WebView webview, String url) {
			this.webview = webview;
			this.url = url;
		}
		
		@Override
		public void run() {
			// URL and cookie are stored before loading, so that an intercepted request for this
			// page sends this cookie.
			MyWebView.this.lastUrl = url;
			MyWebView.this.lastCookie = CookieManager.getInstance().getCookie(url);
			webview.loadUrl(url);
		}
	}

	private class MyWebViewClient extends WebViewClient {
		public MyWebViewClient() {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (listener != null)
				listener.onPageStarted();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (listener != null)
				listener.onPageFinished();
			if (addressBar != null)
				addressBar.setText(" " + url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the market link; an external app gets
			// it instead.
			if (url.startsWith("market:")) {
				// market app
				Uri marketURI = Uri.parse(url);
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketURI);
				getContext().startActivity(marketIntent);
				return true;
			} else {
				// Returning false lets the WebView load the URL; storing it first gives the
				// intercepted request its cookie.
				lastUrl = url;
				lastCookie = CookieManager.getInstance().getCookie(url);
				if (addressBar != null)
					addressBar.setText(" " + url);
			}
			return false;
		}

		/**
		 * WebView calls this on several worker threads at once; they share the one SSL connection
		 * and the post data, so one request at a time goes through.
		 */
		@Override
		public synchronized WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Any other URL gets null, which makes the WebView fetch it itself.
			if (url.startsWith("https://certif.iamfas.belgium.be") ||
					url.startsWith("https://www.ehealth.fgov.be/authenticate") ||
					url.startsWith("https://www.ehealth.fgov.be/idp/Authn")) {
				// Step 1 : connect to URL
				String host = null;
				String path = null;
				String ip = null;
				int port = 443; // https is assumed when using open ssl

				try {
					URL u = new URL(url);
					host = u.getHost();
					path = u.getPath();
					String query = u.getQuery();
					// The query is kept in the request target, e.g. path "/idp/Authn" and query
					// "a=1" give "/idp/Authn?a=1".
					if (query != null)
						path += "?" + query;
					// connect takes an address, so the host is resolved here; an unknown host
					// returns null and the WebView loads the page.
					InetAddress inet = InetAddress.getByName(host);
					ip = inet.getHostAddress();

					// getPort gives -1 when the URL has no port, so 443 stays.
					int urlport = u.getPort();
					if (urlport > 0)
						port = urlport;
				} catch (MalformedURLException e) {
					return null;
				} catch (UnknownHostException e) {
					return null;
				}

				int connected = openssl.connect(ip, port);
				// Any result other than 1 counts as failure; the connection is closed and opened
				// once more.
				if (connected != 1) { // Try again
					openssl.close_SSL();
					openssl.connect(ip, port);
				}

				// Step 2 : send HTTP request
				StringBuilder request = new StringBuilder();
				if (isPost == true)
					request.append("POST ");
				else
					request.append("GET ");

				// A URL with no path, such as one that ends at the host, asks for "/".
				if (path.length() == 0)
					path = "/";
				request.append(path);
				request.append(" HTTP/1.1");
				request.append("\r\n");
				request.append("Host: ");
				request.append(host);
				request.append("\r\n");
				request.append("User-agent: AndroEID SSL Browser");
				request.append("\r\n");
				// Each header line is ended only when the next one begins, so the closing
				// "\r\n\r\n" below ends the last header and adds the blank line.
				request.append("Connection: close");

				if (isPost == true) {
					request.append("\r\n");
					request.append("Content-length: ");
					// The header counts characters; these equal bytes because URL-encoded form
					// data is ASCII.
					request.append(Integer.toString(postData.length()));
					request.append("\r\n");
					request.append("Content-type: application/x-www-form-urlencoded");
				}

				// The cookie belongs to lastUrl, which is the last page navigated to or posted to,
				// not necessarily this request's URL.
				if (lastCookie != null && lastCookie.length() > 0) {
					request.append("\r\n");
					request.append("Cookie: ");
					request.append(lastCookie);
				}
				else {
					Log.v("cookie", String.format("No cookie for %s", host));
				}

				request.append("\r\n\r\n");

				if (isPost == true) {
					request.append(postData);
				}

				// The form data is used once; later requests, redirects included, go out as GET.
				isPost = false;

				openssl.SSL_write(request.toString().getBytes());

				// Step 3 : receive HTTP response
				int bytes = 0;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				boolean finished = false;

				HTTPResponse http = new HTTPResponse(host);

				// Reads come in chunks of up to 1024 bytes, and each one is fed to HTTPResponse
				// until it reports the reply complete. A negative read ends the loop as complete.
				// An empty buffer returns null, and a parse error returns null too.
				while (finished == false) {
					bytes = openssl.SSL_read(baos, 1024);
					if (bytes < 0) {
						finished = true;
						break;
					}
					if (baos.size() == 0) {
						openssl.close_SSL();
						return null;
					}

					finished = true;

					try {
						finished = http.parseIncomingData(baos.toByteArray());
					} catch (IOException e) {
						finished = false;
						break;
					}
					baos.reset();
				}

				// Each request uses its own connection, which the next call opens again.
				openssl.close_SSL();

				if (finished == false)
					return null; // internal error

				String location = http.getHeaders().get("location");
				// A 301 or 302 with a Location is followed by a recursive call. This works because
				// synchronized methods are re-entrant on the same thread. For example, Location
				// "/x?y" resolves to "/x?y" on the same host and port.
				if (http.getStatusCode() >= 301 && http.getStatusCode() <= 302 && location != null) {
					// A relative location is resolved against the requested URL
					try {
						return shouldInterceptRequest(view, new URL(new URL(url), location).toString());
					} catch (MalformedURLException e) {
						return null;
					}
				}

				String contenttype = http.getHeaders().get("content-type");

				// Step 4 : send result
				ByteArrayOutputStream html = new ByteArrayOutputStream();

				try {
					html.write(http.getBody());
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// The script is appended after the body of HTML replies only, so the forms exist
				// when it binds to them. Each submit first sends the serialized fields and the
				// absolute action URL to setPostData, then continues.
				if (contenttype != null && contenttype.startsWith("text/html")) {
					try {
						StringBuilder script = new StringBuilder();
						script.append("<script type=\"text/javascript\" src=\"https://code.jquery.com/jquery-1.2.3.min.js\"></script>\n");
						script.append("<script type=\"text/javascript\">\n");

						script.append("function sbQualifyURL(url){var a=document.createElement('a');a.href=url;return a.href;}\n");

						// noConflict gives "$" back to any library the page loads itself.
						script.append("var sbJQuery = jQuery.noConflict();\n");
						script.append("sbJQuery('form').submit(function() {\n");
						// Intercept onsubmit() and send information back to JAVA
						script.append("SecureBrowser.setPostData(sbJQuery(this).serialize(),sbQualifyURL(sbJQuery(this).attr('action')));\n");
						// Returns true to continue the submit()
						script.append("return true;\n");
						script.append("});\n");

						// sbCustomSubmit submits through jQuery, which runs the bound handler so
						// the post data is still reported.
						script.append("function sbCustomSubmit(name){\n");
						script.append("var sbJQuery = jQuery.noConflict();\n");
						script.append("sbJQuery(name).submit();\n");
						script.append("}\n");
						script.append("</script>\n");
						html.write(script.toString().getBytes());
						html.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Rewrite root-relative links to the IdP host. ISO-8859-1 keeps each byte of the page
				// as it is, whatever its charset.
				if (lastUrl.startsWith("https://certif.iamfas.belgium.be/")) {
					// The rewrite depends on lastUrl, not on the URL being fetched.
					String content = new String(html.toByteArray(), StandardCharsets.ISO_8859_1);
					content = content.replace("href=\"/","href=\"https://idp.iamfas.belgium.be/");
					content = content.replace("src=\"/","src=\"https://idp.iamfas.belgium.be/");
					html.reset();
					try {
						html.write(content.getBytes(StandardCharsets.ISO_8859_1));
						html.flush();
					} catch (Exception e) {

					}
				}
				else if (lastUrl.startsWith("https://www.socialsecurity.be/login/AuthenticationSelector?loginMethod=eId")) {
					String content = new String(html.toByteArray(), StandardCharsets.ISO_8859_1);
					// A direct form.submit() call fires no submit handlers, so these links are
					// routed through sbCustomSubmit to keep the post data.
					content = content.replace("javascript:document.form.submit();","javascript:sbCustomSubmit('form');");
					html.reset();
					try {
						html.write(content.getBytes(StandardCharsets.ISO_8859_1));
						html.flush();
					} catch (Exception e) {

					}
				}

				ByteArrayInputStream bais = new ByteArrayInputStream(html.toByteArray());

				// With no Content-Type the reply is treated as UTF-8 HTML. For example,
				// "text/html; charset=ISO-8859-1" gives "text/html" and "ISO-8859-1".
				String mime = "text/html";
				String encoding = "utf-8";
				if (contenttype != null) {
					int delim = contenttype.indexOf(';');
					if (delim > 0) {
						mime = contenttype.substring(0,delim);
					}
					else
						mime = contenttype;

					delim = contenttype.indexOf("charset=");
					if (delim > 0) {
						delim += 8;
						encoding = contenttype.substring(delim);
					}
				}

				return new WebResourceResponse(mime,encoding,bais);
			}
			return null;
		}
	}

	// Set on the UI and JavaScript threads, read on the request threads
	private volatile String lastUrl;
	private volatile String lastCookie;
	private volatile String postData;
	private volatile boolean isPost;
	private BelPICReader reader;
	private OpenSSLWrapper openssl;
	private TextView addressBar;
	private MyWebViewLoadingListener listener;
	private Activity activity;
	private DownloadManager downloadManager;
	/**
	 * Maps a DownloadManager id to the file path and MIME type, in that order; the receiver reads
	 * them back.
	 */
	private HashMap<Long,ArrayList<String>> downloads;

	private BroadcastReceiver downloadBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast with no id gives 0, which has no entry and is ignored.
			Long dlID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,0);
			
			if (downloads.containsKey(dlID)) {
				ArrayList<String> infoDL = downloads.get(dlID);
				String path = infoDL.get(0);
				String mimetype = infoDL.get(1);
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.fromFile(new File(path)), mimetype);
				activity.startActivity(viewIntent);
			}
		}
	};

	private JSInterface jsInterface = new JSInterface() {
		@JavascriptInterface
		@Override
		public void setPostData(String postdata, String action) {
			// Runs on the JavaScript thread during the submit, before the form's request reaches
			// shouldInterceptRequest. It points lastUrl and the cookie at the form action and
			// marks the next request as a POST.
			lastUrl = action;
			lastCookie = CookieManager.getInstance().getCookie(action);
			MyWebView.this.postData = postdata;
			MyWebView.this.isPost = true;
		}
	};

	public MyWebView(Context context, BelPICReader reader) {
		super(context);
		// The context must be an Activity; it starts the file viewer and unregisters the receiver
		// in destroy.
		this.activity = (Activity)context;
		this.reader = reader;
		listener = null;
		setWebViewClient(new MyWebViewClient());
		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Alerts that mention Adobe are accepted without being shown; all others get the
				// default dialog.
				if (message.contains("Adobe")) {
					result.confirm();
					return true;
				}
				else
					return false;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, JsResult result) {
				if (message.contains("Adobe")) {
					// Confirms that mention Adobe are answered "cancel" without being shown, so
					// the page sees false.
					result.cancel();
					return true;
				}
				else
					return false;
			}

		});
		this.getSettings().setJavaScriptEnabled(true);
		this.addJavascriptInterface(jsInterface, "SecureBrowser");
		openssl = new OpenSSLWrapper(context,reader);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().removeExpiredCookie();
		// Session cookies are cleared, so each new view starts without a logged-in session.
		CookieManager.getInstance().removeSessionCookie();
		// The SSL library must be set up before the first intercepted request connects.
		openssl.init_SSL();
		// Starts as an empty string rather than null, because startsWith is called on it in
		// interception.
		lastUrl = "";
		addressBar = null;
		downloads = new HashMap<Long, ArrayList<String>>();
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// Unregistered in destroy, so destroy must be called once for each view.
		context.registerReceiver(downloadBroadcast, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Only the last name of the decoded segment, so that the file stays in Downloads
				String filename = new File(Uri.parse(url).getLastPathSegment()).getName();
				// PDF file not identified by extension, manual correction
				if (mimetype.equalsIgnoreCase("application/pdf") && 
						!filename.endsWith(".pdf"))
					filename += ".pdf";
				
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.setTitle(filename);
				request.setDescription(filename);
				File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),filename);
				
				// Existing names get a counter prefix: "report.pdf", then "1-report.pdf", then
				// "2-report.pdf".
				int i = 1;
				while (file.exists()) {
					file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),(i++)+"-"+filename);
				}
				String filepath = file.toString();
				request.setDestinationUri(Uri.fromFile(file));
				// DownloadManager fetches the file itself, so the WebView cookie is added to its
				// request by hand.
				String cookie = CookieManager.getInstance().getCookie(url);
				request.addRequestHeader("Cookie", cookie);
				Long dlID = downloadManager.enqueue(request);
				ArrayList<String> infoDL = new ArrayList<String>();
				infoDL.add(filepath);
				infoDL.add(mimetype);
				// The entry lets the completion broadcast open the file with the right MIME type.
				downloads.put(dlID,infoDL);
			}
		});
	}

	public void setLoadingListener(MyWebViewLoadingListener listener) {
		this.listener = listener;
	}
	
	public void setAddressBar(TextView addressBar) {
		this.addressBar = addressBar;
	}

	@Override
	public void destroy() {
		activity.unregisterReceiver(downloadBroadcast);
		super.destroy();
	}
	
	@Override
	public void postUrl(String url, byte[] postData) {
		super.postUrl(url, postData);
	}
	
}
