/*
 * Tests the two MDN helper services. isThisMDN first trusts a multipart/report content type and
 * hands the same stream back. Otherwise it reads the body's own Content-Type header and returns a
 * stream that still yields the whole body. getDispositionFromMDN picks one field out of the MDN
 * text by name.
 */
package wm.EDIINT;

import static org.junit.Assert.*;
import static wm.EDIINT.Host.*;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class MDNTest {
	/**
	 * Four CRLF-ended fields. The MIC field holds a digest, then a comma, then the algorithm.
	 */
	static final String MDN = "Reporting-UA: x\r\nOriginal-Message-ID: <m1@a>\r\nReceived-content-MIC: abc=, sha1\r\n"
		+ "Disposition: automatic-action/MDN-sent-automatically; processed\r\n";

	@BeforeClass
	public static void startPackage() throws Exception {
		Host.start();
	}

	@Test
	public void anMDNIsKnownFromItsHeaderOrItsBody() throws Exception {
		// With the report content type the body is never needed, so a one-byte body is enough and
		// assertSame shows the stream object is passed straight through.
		InputStream is = stream("x");
		IData p = invoke("wm.EDIINT.util:isThisMDN", "contentType", "multipart/report; report-type=disposition-notification", "stream", is);
		assertEquals("true", get(p, "isMDN"));
		assertSame(is, ValuesEmulator.get(p, "streamOut"));

		// The match accepts a mixed-case, quoted report-type parameter in the body header.
		String body = "Content-Type: multipart/report; Report-Type=\"disposition-notification\"; boundary=b\r\n\r\n--b\r\n";
		p = invoke("wm.EDIINT.util:isThisMDN", "contentType", "multipart/signed", "stream", stream(body));
		assertEquals("true", get(p, "isMDN"));
		// The header is read to decide, yet the returned stream must still reproduce every byte of
		// the body.
		assertEquals(body, text((InputStream) ValuesEmulator.get(p, "streamOut")));
		// No contentType input at all, so the answer rests on the body alone.
		assertEquals("false", get(invoke("wm.EDIINT.util:isThisMDN", "stream", stream("Content-Type: text/plain\r\n\r\n")), "isMDN"));
	}

	@Test
	public void theDispositionFieldsAreRead() throws Exception {
		assertEquals("processed", get(invoke("wm.EDIINT.util:getDispositionFromMDN", "MDN", MDN, "type", "Disposition"), "value"));
		// Only the digest before the comma comes back: "abc=, sha1" gives "abc=".
		assertEquals("abc=", get(invoke("wm.EDIINT.util:getDispositionFromMDN", "MDN", MDN, "type", "Received-content-MIC"), "value"));
		assertEquals("<m1@a>", get(invoke("wm.EDIINT.util:getDispositionFromMDN", "MDN", MDN, "type", "Original-Message-ID"), "value"));
		// A field absent from the MDN gives null rather than an error.
		assertNull(get(invoke("wm.EDIINT.util:getDispositionFromMDN", "MDN", MDN, "type", "Final-Recipient"), "value"));
	}
}
