/*
 * Unit tests of HTTPResponse.parseIncomingData fed one piece at a time, covering Content-Length,
 * chunked and unbounded bodies and malformed heads.
 */
package be.renrodor.androeidwebplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class HTTPResponseTest {
	private static byte[] bytes(String s) {
		return s.getBytes();
	}

	@Test
	public void contentLengthBodyEndsWhenWholeEvenAcrossPieces() throws IOException {
		HTTPResponse http = new HTTPResponse("certif.iamfas.belgium.be");
		// The head is split in the middle of a header name, and nothing is parsed before the blank
		// line.
		assertFalse(http.parseIncomingData(bytes("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-")));
		// Only 5 of the 10 body bytes have arrived.
		assertFalse(http.parseIncomingData(bytes("Length: 10\r\n\r\nhello")));
		assertTrue(http.parseIncomingData(bytes("world")));
		assertEquals(200, http.getStatusCode());
		// Header names are looked up in lower case, and the value keeps its parameters.
		assertEquals("text/html; charset=utf-8", http.getHeaders().get("content-type"));
		assertArrayEquals(bytes("helloworld"), http.getBody());
	}

	@Test
	public void chunkedBodyIsDecodedUpToTheLastChunk() throws IOException {
		HTTPResponse http = new HTTPResponse("certif.iamfas.belgium.be");
		// One whole chunk has arrived but not the last chunk.
		assertFalse(http.parseIncomingData(bytes("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n")));
		// The extension after ';' is ignored, and the zero-size chunk ends the body.
		assertTrue(http.parseIncomingData(bytes("6;x=y\r\n world\r\n0\r\n\r\n")));
		assertArrayEquals(bytes("hello world"), http.getBody());
	}

	@Test
	public void bodyWithoutLengthEndsWithTheConnectionAndLocationsStayAsSent() throws IOException {
		HTTPResponse http = new HTTPResponse("certif.iamfas.belgium.be");
		// Without a length the call returns false even with body bytes present, and the location
		// stays relative.
		assertFalse(http.parseIncomingData(bytes("HTTP/1.1 302 Found\r\nLocation: /next?a=1\r\n\r\nmoved")));
		assertEquals(302, http.getStatusCode());
		assertEquals("/next?a=1", http.getHeaders().get("location"));
		assertArrayEquals(bytes("moved"), http.getBody());
	}

	@Test
	public void malformedResponsesThrow() {
		// A status line that does not start with HTTP/, a header line without a colon, and a
		// non-numeric length each throw.
		assertThrows(IOException.class, () -> new HTTPResponse("h").parseIncomingData(bytes("garbage\r\n\r\n")));
		assertThrows(IOException.class, () -> new HTTPResponse("h").parseIncomingData(bytes("HTTP/1.1 200 OK\r\nno colon\r\n\r\n")));
		assertThrows(IOException.class, () -> new HTTPResponse("h").parseIncomingData(bytes("HTTP/1.1 200 OK\r\nContent-Length: x\r\n\r\n")));
	}
}
