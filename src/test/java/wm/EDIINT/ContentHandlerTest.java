/*
 * Drives the package's content handler through the server's factory lookup, with an InvokeState
 * built per test. The transport property in that state names the protocol and carries the request
 * data. The tests check that HTTP requests to the receive service become AS2 header values plus a
 * rebuilt message stream, and that other URLs pass through unchanged. They also check that mail
 * input yields headers parsed from the message itself, and that output goes to the response header
 * or to the protocol properties, depending on the protocol.
 */
package wm.EDIINT;

import static org.junit.Assert.*;
import static wm.EDIINT.Host.*;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.net.HttpHeader;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class ContentHandlerTest {

	@BeforeClass
	public static void startPackage() throws Exception {
		Host.start();
	}

	/**
	 * The transport property is an IData with a single entry, keyed by the protocol name, whose
	 * value holds the request details or null. This is how each test selects HTTP, HTTPS or email
	 * handling.
	 */
	private static InvokeState state(String protocol, IData info) {
		ProtocolInfoIf pif = new ProtocolInfoIf();
		pif.setProtocolProperty("transport", IDataFactory.create(new Object[][] { { protocol, info } }));
		return new InvokeState(pif);
	}

	/**
	 * Goes through the server's registry by content type rather than constructing the handler
	 * directly.
	 */
	private static ContentHandler handler(String contentType) {
		return ServerAPI.getContentHandlerFactory(contentType).create();
	}

	/**
	 * The header names mix cases. The test below expects AS2-From to be read from as2-from, and
	 * Host and Authorization to be left out of both the values and the rebuilt message.
	 */
	private static IData http(String url) {
		IData hdrs = IDataFactory.create(new Object[][] { { "as2-from", "A" }, { "AS2-To", "B" }, { "Host", "h" },
			{ "Authorization", "x" }, { "Content-Type", "application/edi-x12" }, { "Message-ID", "<1@a>" } });
		return IDataFactory.create(new Object[][] { { "requestUrl", url }, { "requestHdrs", hdrs } });
	}

	@Test
	public void httpToReceiveMapsTheHeadersAndRebuildsTheMessage() throws Exception {
		Values v = handler("application/edi-x12; charset=UTF-8").getInputValues(stream("BODY"),
			state("http", http("http://h:5555/invoke/wm.EDIINT/receive")));
		assertEquals("A", get(v, "AS2-From"));
		assertEquals("B", get(v, "AS2-To"));
		assertEquals("<1@a>", get(v, "message-ID"));
		assertEquals("application/edi-x12", get(v, "contentType"));
		assertNull(get(v, "Host"));
		assertEquals("http", get(v, "protocol"));
		// The rebuilt stream has the remaining headers in their original spelling and order, then
		// an empty CRLF line, then the body.
		assertEquals("as2-from: A\r\nAS2-To: B\r\nContent-Type: application/edi-x12\r\nMessage-ID: <1@a>\r\n\r\nBODY",
			text((InputStream) ValuesEmulator.get(v, "stream")));
	}

	@Test
	public void httpToAnotherURLIsHandledAsByDefault() throws Exception {
		InputStream body = stream("BODY");
		// The protocol is upper case and the URL is not the receive service. The caller's own
		// stream object comes back under contentStream, and no AS2 values are mapped.
		Values v = handler("multipart/signed").getInputValues(body, state("HTTPS", http("https://h/invoke/other/svc")));
		assertSame(body, ValuesEmulator.get(v, "contentStream"));
		assertNull(get(v, "AS2-From"));
	}

	@Test
	public void smtpReadsTheHeadersFromTheMessage() throws Exception {
		String msg = "From: Alice <a@example.com>\r\nTo: b@example.com\r\nContent-Type: text/plain\r\n\r\nBODY";
		// For email the request data is empty, so the headers come from parsing the stream. The
		// protocol value is reported as smtp.
		Values v = handler("multipart/report").getInputValues(stream(msg), state("email", IDataFactory.create()));
		assertEquals("Alice <a@example.com>", get(v, "From"));
		assertEquals("text/plain", get(v, "contentType"));
		assertEquals("smtp", get(v, "protocol"));
		assertEquals(msg, text((InputStream) ValuesEmulator.get(v, "stream")));
	}

	@Test
	public void outputGoesToTheHttpResponseOrTheReverseInvoke() throws Exception {
		Values out = Values.use(IDataFactory.create(new Object[][] {
			{ "headers", IDataFactory.create(new Object[][] { { "content-type", "message/disposition-notification" }, { "AS2-From", "B" } }) },
			{ "byteOut", "MDN".getBytes() } }));
		HttpHeader hdr = new HttpHeader();
		hdr.addField("Content-Type", "text/html");
		// The protocol name x is irrelevant: the transport is replaced on the next line by one
		// whose protocol entry says HTTP.
		InvokeState st = state("x", null);
		st.getProtocolInfoIf().setProtocolProperty("transport", IDataFactory.create(new Object[][] { { "protocol", "HTTP" } }));
		st.getProtocolInfoIf().setProtocolProperty("Res_Header", hdr);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		handler("multipart/signed").putOutputValues(os, out, st);
		// For HTTP, the headers IData is written into the response header, with content-type
		// overwriting Content-Type, and byteOut goes to the output stream.
		assertEquals("message/disposition-notification", hdr.getFieldValue("Content-Type"));
		assertEquals("B", hdr.getFieldValue("AS2-From"));
		assertEquals("MDN", os.toString());

		// For REVINVOKE, the same headers end up as protocol properties instead of in a response
		// header.
		st.getProtocolInfoIf().setProtocolProperty("transport", IDataFactory.create(new Object[][] { { "protocol", "REVINVOKE" } }));
		handler("multipart/signed").putOutputValues(new ByteArrayOutputStream(), out, st);
		assertEquals("B", st.getProtocolInfoIf().getProtocolProperty("AS2-From"));
	}

	@Test
	public void addContentTypeRegistersTheHandler() throws Exception {
		invoke("wm.EDIINT.util:addContentType", "contentType", "application/x-edi-test");
		assertTrue(handler("application/x-edi-test") instanceof ContentHandler_EDIINT);
		// Called again without contentType, the service fails with the formatted message: the
		// text, a tab, then the key in brackets.
		assertEquals("Missing or invalid input: contentType\t[EDIINT.000001.000003]", error("wm.EDIINT.util:addContentType"));
	}
}
