package wm.EDIINT;

import static org.junit.Assert.*;
import static wm.EDIINT.Host.*;

import com.wm.app.tn.mime.MimeData;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class MimeTest {
	static final String EDI = "Content-Type: application/edi-x12\r\nContent-Transfer-Encoding: binary\r\nMessage-ID: <x@y>\r\nMime-Version: 1.0\r\n\r\n"
		+ "ISA*00*          *00*\u00e9\u0001~\r\n";
	static final String MULTI = "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\none\r\n"
		+ "--b\r\nContent-Type: text/plain\r\n\r\ntwo\r\n--b\r\nContent-Type: text/plain\r\n\r\nthree\r\n--b--\r\n";

	@BeforeClass
	public static void startPackage() throws Exception {
		Host.start();
	}

	static MimeData mime(String s) throws Exception {
		return new MimeData(stream(s));
	}

	static String content(Object mimeData) throws Exception {
		return text(((MimeData) mimeData)._thisPart.getInputStream());
	}

	static String digest(String algorithm, String s) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(s.getBytes("ISO-8859-1")));
	}

	@Test
	public void contentTypesGiveTheirBaseTypeAndMicAlgorithm() throws Exception {
		IData p = invoke("wm.EDIINT.util.mime:getBaseType", "contentType", "application/pkcs7-mime; smime-type=compressed-data; name=smime.p7z");
		assertEquals("application/pkcs7-mime", get(p, "baseType"));
		assertEquals("compressed-data", get((IData) ValuesEmulator.get(p, "parameterList"), "smime-type"));
		String signed = "multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=";
		assertEquals("md5", get(invoke("wm.EDIINT.util.mime:getmicalg", "contentType", signed + "rsa-md5"), "micalg"));
		assertEquals("MD5", get(invoke("wm.EDIINT.util.mime:getmicalg", "contentType", signed + "MD5"), "digestAlgorithm"));
		assertEquals("SHA-1", get(invoke("wm.EDIINT.util.mime:getmicalg", "contentType", signed + "sha1"), "digestAlgorithm"));
		assertEquals("sha1", get(invoke("wm.EDIINT.util.mime:getmicalg", "contentType", signed + "sha-512"), "micalg"));
		assertEquals("sha1", get(invoke("wm.EDIINT.util.mime:getmicalg", "contentType", "text/plain"), "micalg"));
		assertTrue(error("wm.EDIINT.util.mime:getmicalg", "contentType", "").startsWith("Missing or invalid input: contentType"));
	}

	@Test
	public void headersAreReadWrittenRemovedAndMerged() throws Exception {
		IData p = invoke("wm.EDIINT.util.mime:getStreamMimeHeader", "stream", stream("Content-Type: text/plain\r\nX-Remove: y\r\nX-Long: a\r\n b\r\n\r\nBODY"),
			"removeHeaders", new String[] { "x-remove" }, "getContentLength", "true");
		IData h = (IData) ValuesEmulator.get(p, "mimeHeader");
		assertEquals("[Content-Type, X-Long, Content-Length]", Arrays.toString(ValuesEmulator.getKeys(h)));
		assertEquals("a   b", get(h, "X-Long"));
		assertEquals("4", get(h, "Content-Length"));
		IData hdr = IDataFactory.create(new Object[][] { { "A", "1" }, { "b", "2" }, { "C", "3" } });
		assertEquals("A: 1\r\nb: 2\r\nC: 3\r\n\r\n", text((InputStream) ValuesEmulator.get(invoke("wm.EDIINT.util.mime:getHeaderStream", "mimeHeader", hdr), "headerStream")));
		IData kept = (IData) ValuesEmulator.get(invoke("wm.EDIINT.util.mime:removeHeader", "mimeHeader", hdr, "removeHeaders", new String[] { "B" }), "newHeader");
		assertEquals("[A, C]", Arrays.toString(ValuesEmulator.getKeys(kept)));
		invoke("wm.EDIINT.util:mergeHeaders", "header1", kept, "header2", IDataFactory.create(new Object[][] { { "C", "4" }, { "D", "5" } }));
		assertEquals("{A=1, C=4, D=5}", kept.toString());
		String[] digested = (String[]) ValuesEmulator.get(invoke("wm.EDIINT.util:getDigestHeaders", "otherHeaders", kept), "headersToDigest");
		assertEquals("[Content-Type, Content-Transfer-Encoding, A, C, D]", Arrays.toString(digested));
	}

	@Test
	public void bodyPartsAfterTheOneAskedForAreAttachments() throws Exception {
		IData p = invoke("wm.EDIINT.util.mime:getMimeBodyPart", "mime", mime(MULTI), "partNo", "1");
		assertEquals("two", content(ValuesEmulator.get(p, "mimePart")));
		MimeData[] attachments = (MimeData[]) ValuesEmulator.get(p, "mimeAttachment");
		assertEquals(1, attachments.length);
		assertEquals("three", content(attachments[0]));
		p = invoke("wm.EDIINT.util.mime:getMimeBodyPart", "mime", mime(MULTI), "partNo", "first");
		assertEquals("one", content(ValuesEmulator.get(p, "mimePart")));
		assertEquals(2, ((MimeData[]) ValuesEmulator.get(p, "mimeAttachment")).length);
	}

	@Test
	public void streamsCarryTheDigestOfWhatTheyRead() throws Exception {
		IData p = invoke("wm.EDIINT.util.mime:getMimeInputStream", "mimeData", mime(EDI), "createDigest", "yes", "digestAlgorithm", "MD5");
		String written = text((InputStream) ValuesEmulator.get(p, "stream"));
		assertEquals(EDI, written);
		Vector<?> holder = (Vector<?>) ValuesEmulator.get(p, "messageDigestHolder");
		for (int i = 0; i < 100 && holder.isEmpty(); i++)
			Thread.sleep(10);
		assertEquals(digest("MD5", written), get(invoke("wm.EDIINT.util.mime:getMessageDigest", "messageDigestHolder", holder), "messageDigest"));
		InputStream failed = (InputStream) ValuesEmulator.get(invoke("wm.EDIINT.util.mime:getMimeInputStream", "mimeData", mime(EDI),
			"createDigest", "yes", "digestAlgorithm", "no-such-digest"), "stream");
		assertThrows(IOException.class, () -> text(failed));

		p = invoke("wm.EDIINT.util.mime:setDigestInputStream", "stream", stream("abc"), "digestAlgorithm", "SHA-1");
		assertEquals("abc", text((InputStream) ValuesEmulator.get(p, "digestInputStream")));
		assertEquals(digest("SHA-1", "abc"), get(invoke("wm.EDIINT.util.mime:getMessageDigestFromDIS", "digestInputStream",
			ValuesEmulator.get(p, "digestInputStream")), "messageDigest"));

		p = invoke("wm.EDIINT.util.mime:getMimeRawInputStream", "mimeData", mime("Content-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\n\r\nSGVsbG8=\r\n"));
		assertEquals("Content-Type: text/plain\r\nContent-Transfer-Encoding: base64\r\n\r\nSGVsbG8=\r\n", text((InputStream) ValuesEmulator.get(p, "stream")));
	}

	@Test
	public void aCompressedPartComesBackAsTheOriginal() throws Exception {
		MimeData original = mime(EDI);
		assertEquals("false", get(invoke("wm.EDIINT.util.mime:isCompressed", "mimeData", original), "isCompressed"));
		MimeData compressed = (MimeData) ValuesEmulator.get(invoke("wm.EDIINT.util.mime:createCompressedData", "mimeSrc", original), "mimeData");
		assertEquals("true", get(invoke("wm.EDIINT.util.mime:isCompressed", "mimeData", compressed), "isCompressed"));
		assertEquals("binary", compressed._thisPart.getEncoding());

		IData p = invoke("wm.EDIINT.util.mime:processCompressedData", "mimeSrc", compressed);
		MimeData restored = (MimeData) ValuesEmulator.get(p, "mimeData");
		assertEquals("application/edi-x12", restored.getContentType());
		assertNull(restored._thisPart.getHeader("Message-ID"));
		assertEquals(content(original), content(restored));
		assertEquals("false", get(p, "isCompressed"));

		String wire = text((InputStream) ValuesEmulator.get(invoke("wm.EDIINT.util.mime:getMimeInputStream", "mimeData", compressed), "stream"));
		restored = (MimeData) ValuesEmulator.get(invoke("wm.EDIINT.util.mime:processCompressedData", "mimeSrc", wire.getBytes("ISO-8859-1")), "mimeData");
		assertEquals(content(original), content(restored));
	}

	@Test
	public void compressionRefusesWhatItCannotRead() throws Exception {
		String[] expected = { "Cannot compress an input of type java.lang.Integer\t[EDIINT.000006.000001]",
			"The MIME source must be bytes, a stream or MIME data\t[EDIINT.000006.000005]",
			"The MIME data is not parsed\t[EDIINT.000006.000004]" };
		Object[][] calls = { { "createCompressedData", 1 }, { "processCompressedData", 1 }, { "processCompressedData", new MimeData() } };
		for (int i = 0; i < calls.length; i++)
			assertEquals(expected[i], error("wm.EDIINT.util.mime:" + calls[i][0], "mimeSrc", calls[i][1]));
	}
}
