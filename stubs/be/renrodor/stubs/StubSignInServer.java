/*
 * Stand-in for the government sign-in servers: a TLS server on 127.0.0.1 that needs a client
 * certificate issued under the stand-in card's root CA (stubs/data/root_ca.der) and answers from
 * what it was sent: a page that names the certificate's subject, the method, the body and the
 * cookie it received, with a form and root-relative links; a 302 from /redirect whose location,
 * page?from=redirect, is relative; and a 301 without a location from /moved.
 * The sign-in host names reach it through the hosts file stubs/hosts (-Djdk.net.hosts.file).
 */
package be.renrodor.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class StubSignInServer implements Closeable {
	private final SSLServerSocket server;

	public StubSignInServer() throws Exception {
		char[] password = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(StubCardReader.DATA_DIR + "server.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
		trust.load(null, null);
		try (FileInputStream in = new FileInputStream(StubCardReader.DATA_DIR + "root_ca.der")) {
			trust.setCertificateEntry("root", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		server.setNeedClientAuth(true);
		Thread thread = new Thread(this::serve, "StubSignInServer");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (SSLSocket socket = (SSLSocket) server.accept()) {
				// A handshake without a valid card signature fails here and is dropped.
				socket.startHandshake();
				answer(socket);
			} catch (IOException e) {
				// next connection
			}
		}
	}

	private void answer(SSLSocket socket) throws IOException {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
			int b = in.read();
			if (b < 0)
				return;
			head.write(b);
		}
		String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
		String[] request = lines[0].split(" ");
		HashMap<String, String> headers = new HashMap<String, String>();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
		}
		// Only a Content-Length body is read, and a request without that header counts as having
		// an empty body, whereas HTTP/1.1 servers must also accept chunked bodies.
		byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));

		OutputStream out = socket.getOutputStream();
		if (request[1].startsWith("/redirect")) {
			out.write("HTTP/1.1 302 Found\r\nLocation: page?from=redirect\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		} else if (request[1].startsWith("/moved")) {
			out.write("HTTP/1.1 301 Moved Permanently\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		} else {
			X509Certificate client = (X509Certificate) socket.getSession().getPeerCertificates()[0];
			String page = "<html><body>\n<h1>Connexion s\u00e9curis\u00e9e</h1>\n"
					+ "<p id=\"subject\">" + client.getSubjectX500Principal().getName() + "</p>\n"
					+ "<p id=\"request\">" + request[0] + " " + request[1] + "</p>\n"
					+ "<p id=\"body\">" + new String(body, StandardCharsets.ISO_8859_1) + "</p>\n"
					+ "<p id=\"cookie\">" + headers.getOrDefault("cookie", "") + "</p>\n"
					+ "<img src=\"/logo.png\"><a href=\"/help\">Help</a>\n"
					+ "<a href=\"javascript:document.form.submit();\">Continue</a>\n"
					+ "<form action=\"/submit\" method=\"post\"><input name=\"choice\" value=\"eid\"></form>\n"
					+ "</body></html>\n";
			byte[] content = page.getBytes(StandardCharsets.ISO_8859_1);
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=ISO-8859-1\r\nContent-Length: " + content.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(content);
		}
		out.flush();
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
