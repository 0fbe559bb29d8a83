/*
 * Collects the bytes of one HTTP/1.1 response as they arrive and reparses the whole buffer on each
 * call to parseIncomingData. The head is parsed only once, when the first blank line shows up,
 * into a status code and a map of lower-cased header names. The body is then cut out by
 * Content-Length, decoded from chunks, or taken as everything after the head. The getters may be
 * read between calls and show the body received so far.
 */
package be.renrodor.androeidwebplus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * HTTP/1.1 response read piece by piece from the TLS connection. The body ends by its
 * Content-Length, by its last chunk, or else with the connection. The headers keep their values as
 * sent: the caller resolves a location against the URL that it requested.
 */
public class HTTPResponse {
	/**
	 * Holds every piece so far. Each call rescans it from the start, so the head or a chunk may be
	 * split across pieces.
	 */
	private ByteArrayOutputStream received;
	private int statusCode;
	private HashMap<String, String> headers;
	private byte[] body;

	public HTTPResponse(String host) {
		received = new ByteArrayOutputStream();
		statusCode = 0;
		// Stays null until the head is parsed; parseIncomingData uses it as the sign that the head
		// is done.
		headers = null;
		body = new byte[0];
	}

	/**
	 * Takes the next piece read. Returns true once the response is whole, false while more is
	 * expected; a malformed response throws IOException.
	 */
	public boolean parseIncomingData(byte[] data) throws IOException {
		received.write(data);
		byte[] all = received.toByteArray();
		int end = indexOf(all, "\r\n\r\n".getBytes(), 0);
		if (end < 0)
			return false;
		if (headers == null)
			parseHead(new String(all, 0, end, StandardCharsets.ISO_8859_1));
		// Skips the four bytes of the blank line: a head ending at index 60 puts the body at 64.
		int start = end + 4;

		try {
			if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding")))
				return decodeChunks(all, start);
			String length = headers.get("content-length");
			if (length != null) {
				int n = Integer.parseInt(length.trim());
				// Keeps a partial body while the data is short: with length 10 and 5 body bytes it
				// holds those 5 and returns false.
				body = Arrays.copyOfRange(all, start, Math.min(all.length, start + n));
				return (all.length - start >= n);
			}
		} catch (NumberFormatException e) {
			throw new IOException("Bad length in HTTP response");
		}
		// No length given: the body ends with the connection.
		body = Arrays.copyOfRange(all, start, all.length);
		// Returns false for every piece, because nothing in the data can mark this kind of body
		// whole.
		return false;
	}

	private void parseHead(String head) throws IOException {
		String[] lines = head.split("\r\n");
		String[] status = lines[0].split(" ");
		if (status.length < 2 || !status[0].startsWith("HTTP/"))
			throw new IOException("Bad HTTP status line: " + lines[0]);
		try {
			statusCode = Integer.parseInt(status[1]);
		} catch (NumberFormatException e) {
			throw new IOException("Bad HTTP status code: " + lines[0]);
		}
		headers = new HashMap<String, String>();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			// A colon at index 0 means an empty name, so that line is rejected too.
			if (colon <= 0)
				throw new IOException("Bad HTTP header: " + lines[i]);
			// Names are trimmed and lower-cased, so lookups must use lower case. A repeated header
			// keeps its last value.
			String name = lines[i].substring(0, colon).trim().toLowerCase();
			headers.put(name, lines[i].substring(colon + 1).trim());
		}
	}

	private boolean decodeChunks(byte[] all, int pos) {
		// Decodes again from the first chunk on every call and replaces the body each time.
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		boolean whole = false;
		while (true) {
			int lineEnd = indexOf(all, "\r\n".getBytes(), pos);
			if (lineEnd < 0)
				break;
			String sizeLine = new String(all, pos, lineEnd - pos, StandardCharsets.ISO_8859_1);
			int semicolon = sizeLine.indexOf(';');
			if (semicolon >= 0)
				sizeLine = sizeLine.substring(0, semicolon);
			// Any chunk extension after ';' is dropped. A size that is not hex throws
			// NumberFormatException, which the caller's try turns into IOException.
			int size = Integer.parseInt(sizeLine.trim(), 16);
			pos = lineEnd + 2;
			// The zero-size chunk is the only thing that marks the body whole; any trailer after
			// it is not read.
			if (size == 0) {
				whole = true;
				break;
			}
			// Stops when a chunk and its trailing CRLF have not all arrived; the body then holds
			// the chunks that are complete.
			if (pos + size + 2 > all.length)
				break;
			decoded.write(all, pos, size);
			pos += size + 2;
		}
		body = decoded.toByteArray();
		return whole;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		// Plain scan that returns -1 when the pattern does not fit in what is left after from.
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public HashMap<String, String> getHeaders() {
		// Before the head is parsed, returns a new empty map that is not stored.
		return (headers != null) ? headers : new HashMap<String, String>();
	}

	public byte[] getBody() {
		return body;
	}
}
