package wm.EDIINT;

import static org.junit.Assert.*;
import static wm.EDIINT.Host.*;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class IdsTest {

	@BeforeClass
	public static void startPackage() throws Exception {
		Host.start();
	}

	static String out(String service, String key, Object... pairs) throws Exception {
		return get(invoke(service, pairs), key);
	}

	@Test
	public void as2IdsAreQuotedAndUnquoted() throws Exception {
		assertEquals("plain", out("wm.EDIINT.util:encodeAS2ID", "newId", "id", "plain"));
		assertEquals("\"my id\"", out("wm.EDIINT.util:encodeAS2ID", "newId", "id", "my id"));
		assertEquals("\"a\\\"b\\\\c\"", out("wm.EDIINT.util:encodeAS2ID", "newId", "id", "a\"b\\c"));
		assertEquals("Invalid AS2 ID: a\u0001\t[EDIINT.000001.000008]", error("wm.EDIINT.util:encodeAS2ID", "id", "a\u0001"));
		assertEquals("a\"b\\c", out("wm.EDIINT.util:decodeAS2ID", "newId", "id", " \"a\\\"b\\\\c\" "));
		assertEquals("abc", out("wm.EDIINT.util:decodeAS2ID", "newId", "id", "abc"));
		assertEquals("", out("wm.EDIINT.util:decodeAS2ID", "newId"));
		assertEquals("Invalid quoted AS2 ID: \"a\\x\"\t[EDIINT.000001.000009]", error("wm.EDIINT.util:decodeAS2ID", "id", "\"a\\x\""));
		assertEquals("Invalid quoted AS2 ID: \"a\\\"\t[EDIINT.000001.000009]", error("wm.EDIINT.util:decodeAS2ID", "id", "\"a\\\""));
		assertEquals("Invalid AS2 ID: a b\t[EDIINT.000001.000008]", error("wm.EDIINT.util:decodeAS2ID", "id", "a b"));
	}

	@Test
	public void addressesAndURLsAreBuilt() throws Exception {
		assertEquals("a@example.com", out("wm.EDIINT.util:getEmailAddress", "address", "internetAddress", "Alice <a@example.com>"));
		assertEquals("bad <", out("wm.EDIINT.util:getEmailAddress", "address", "internetAddress", "bad <"));
		assertEquals("https://u:p@h/as2", out("wm.EDIINT.util:createURI", "uri", "url", "https://h/as2", "user", "u", "pass", "p"));
		assertEquals("ftp://h/d", out("wm.EDIINT.util:createURI", "uri", "url", "ftp://h/d"));
		assertTrue(error("wm.EDIINT.util:createURI", "url", "http://h", "user", "u").startsWith("Missing or invalid input: pass"));
		assertTrue(error("wm.EDIINT.util:createURI", "url", "nothing").contains("no protocol"));
		assertEquals("https://h:8443/as2", out("wm.EDIINT.util:createURL", "url", "protocol", "https", "host", "h", "port", "8443", "file", "as2"));
		assertEquals("http://h", out("wm.EDIINT.util:createURL", "url", "protocol", "http", "host", "h"));
		assertTrue(error("wm.EDIINT.util:createURL", "protocol", "http").startsWith("Missing or invalid input: host"));
	}

	@Test
	public void parseURIReadsEachScheme() throws Exception {
		IData p = invoke("wm.EDIINT.util:parseURI", "URIString", " https://u:p@h/as2 ");
		assertEquals("https|u|p|h|443|/as2|https://h/as2", get(p, "protocol") + "|" + get(p, "user") + "|" + get(p, "pass") + "|"
			+ get(p, "host") + "|" + get(p, "port") + "|" + get(p, "path") + "|" + get(p, "URL"));
		assertEquals("8080", out("wm.EDIINT.util:parseURI", "port", "URIString", "http://h:8080/x"));
		assertEquals("80", out("wm.EDIINT.util:parseURI", "port", "URIString", "HTTP://h/x"));
		assertEquals("21", out("wm.EDIINT.util:parseURI", "port", "URIString", "ftp://h/dir"));
		p = invoke("wm.EDIINT.util:parseURI", "URIString", "mailto:bob@example.com");
		assertEquals("smtp|bob|example.com|bob@example.com", get(p, "protocol") + "|" + get(p, "user") + "|" + get(p, "host") + "|" + get(p, "URL"));
		p = invoke("wm.EDIINT.util:parseURI", "URIString", "file:///tmp/x");
		assertEquals("file|null|file:///tmp/x", get(p, "protocol") + "|" + get(p, "host") + "|" + get(p, "URL"));
		assertEquals("Unsupported protocol in the URI gopher://h\t[EDIINT.000001.000012]", error("wm.EDIINT.util:parseURI", "URIString", "gopher://h"));
		assertEquals("The URI h/x has no protocol\t[EDIINT.000001.000004]", error("wm.EDIINT.util:parseURI", "URIString", "h/x"));
	}

	@Test
	public void idTypeAndVersionFollowTheProtocol() throws Exception {
		assertEquals("EDIINT AS2", out("wm.EDIINT.util:getIDType", "idType", "deliveryMethod", "SecondaryHTTPS"));
		assertEquals("EDIINT AS1", out("wm.EDIINT.util:getIDType", "idType", "deliveryMethod", "PrimarySMTP"));
		assertEquals("EDIINT AS3", out("wm.EDIINT.util:getIDType", "idType", "deliveryMethod", "AS3"));
		assertEquals("Mine", out("wm.EDIINT.util:getIDType", "idType", "deliveryMethod", "AS3", "idTypeDesc", "Mine"));
		assertNull(out("wm.EDIINT.util:getIDType", "idType", "deliveryMethod", "FTP"));
		assertEquals("1.2", out("wm.EDIINT.util:getVersion", "version", "ASType", "AS2"));
		assertEquals("1.1", out("wm.EDIINT.util:getVersion", "version", "ASType", "AS3"));
	}

	@Test
	public void smallHelpersComputeTheirOutput() throws Exception {
		assertEquals("a@b", out("wm.EDIINT.util:cleanMessageID", "cleanedMessageID", "messageID", "<a@b>"));
		assertEquals("true", out("wm.EDIINT.util:isUnknownTNPartner", "unknown", "TNInternalID", "000000000000000000000000"));
		assertEquals("true", out("wm.EDIINT.util:isUnknownTNPartner", "unknown"));
		assertEquals("false", out("wm.EDIINT.util:isUnknownTNPartner", "unknown", "TNInternalID", "AAAA"));
		assertEquals("SendMsg:Done", out("wm.EDIINT.util:updateStatusString", "newUserStatus", "userStatus", "SendMsg:Sent", "newStatus", "Done"));
		assertEquals("SendMsg:Done", out("wm.EDIINT.util:updateStatusString", "newUserStatus", "userStatus", "SendMsg", "newStatus", "Done"));
		assertEquals("SendMsg", out("wm.EDIINT.util:updateStatusString", "newUserStatus", "userStatus", "SendMsg"));
		invoke("wm.EDIINT.util:parseInt", "intValue", "12");
		assertNotNull(error("wm.EDIINT.util:parseInt", "intValue", "x"));
		assertEquals("42", out("wm.EDIINT.util:objectToString", "string", "obj", 42));
		assertNull(out("wm.EDIINT.util:objectToString", "string"));
		assertEquals("\r\n", out("wm.EDIINT.util:CRLF", "CRLF"));
		IData headers = IDataFactory.create(new Object[][] { { "Content-Type", "text/plain" } });
		assertEquals("text/plain", out("wm.EDIINT.util:getObjectIgnoreCase", "object", "IDataInput", headers, "key", "content-type"));
		assertNull(out("wm.EDIINT.util:getObjectIgnoreCase", "object", "IDataInput", headers, "key", "to"));
		assertEquals("true", out("wm.EDIINT.util:getProtectDataChannel", "secureData", "CustomData", new byte[] { 1 }));
		assertEquals("false", out("wm.EDIINT.util:getProtectDataChannel", "secureData", "CustomData", new byte[] { 0 }));
		assertEquals("false", out("wm.EDIINT.util:getProtectDataChannel", "secureData"));
	}
}
