/*
 * Tests the EDIINT and EDIINT MDN document types: recognition, how createEnvelope resolves sender
 * and receiver through partner external IDs, content and attachment parts, copies, the pipeline
 * and the install helpers. Setup registers partner names under the EDIINT AS2 and EDIINT AS1 ID
 * types for two internal IDs. A name with no registration is expected to resolve to UNKNOWN.
 * message wraps key/value pairs in an IData stored under the key a type looks for, EDIINT_message
 * or EDIINTMDN_message.
 */
package wm.EDIINT;

import static org.junit.Assert.*;
import static wm.EDIINT.Host.*;

import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.profile.LookupStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;

import org.junit.BeforeClass;
import org.junit.Test;

public class DocTypeTest {
	/**
	 * UNKNOWN is the receiver or sender ID that createEnvelope is expected to set when a partner
	 * cannot be found.
	 */
	static final String A = "AAAAAAAAAAAAAAAAAAAAAAAA", B = "BBBBBBBBBBBBBBBBBBBBBBBB", UNKNOWN = "000000000000000000000000";

	@BeforeClass
	public static void startPackage() throws Exception {
		Host.start();
		// A has both an AS2 name and an AS1 mail address, so an AS1 lookup by the From address
		// also resolves to A.
		LookupStore.addExternalID(A, "EDIINT AS2", "partnerA");
		LookupStore.addExternalID(B, "EDIINT AS2", "partnerB");
		LookupStore.addExternalID(A, "EDIINT AS1", "a@example.com");
	}

	static BizDocType type(String name) {
		return BizDocTypeStore.getByName(name, true, true);
	}

	/**
	 * pairs alternates key and value; an odd count throws ArrayIndexOutOfBoundsException on the
	 * missing value.
	 */
	static IData message(String key, Object... pairs) {
		IData msg = IDataFactory.create();
		for (int i = 0; i < pairs.length; i += 2)
			ValuesEmulator.put(msg, (String) pairs[i], pairs[i + 1]);
		return IDataFactory.create(new Object[][] { { key, msg } });
	}

	@Test
	public void as2EnvelopeResolvesThePartnersThroughTheirProfiles() throws Exception {
		IData in = message("EDIINT_message", "protocol", "http", "AS2-From", "partnerA", "AS2-To", "partnerB",
			"Message-ID", "<m1@a>", "MessageDigest", "mic", "content-type", "multipart/signed; boundary=x");
		// An input holding EDIINT_message is recognized by the EDIINT type but not by the MDN
		// type.
		assertTrue(type("EDIINT").recognize(in));
		assertFalse(type("EDIINT MDN").recognize(in));
		BizDocEnvelope e = type("EDIINT").createEnvelope(in);
		assertEquals(A, e.getSenderId());
		assertEquals(B, e.getReceiverId());
		assertEquals("AS2", e.getStringValue("EDIINT Message Type"));
		assertEquals("<m1@a>", e.getDocumentId());
		assertEquals("mic", e.getStringValue("EDIINT Message Digest"));
		// getContentType drops the parameters, here boundary, from content-type.
		assertEquals("multipart/signed", type("EDIINT").getContentType(e));

		ValuesEmulator.put((IData) ValuesEmulator.get(in, "EDIINT_message"), "AS2-To", "nobody");
		// The same nested IData is changed in place. An unregistered AS2-To gives UNKNOWN rather
		// than an error.
		assertEquals(UNKNOWN, type("EDIINT").createEnvelope(in).getReceiverId());
	}

	@Test
	public void as1TakesTheMailAddressAndAs3TheGivenInternalIds() throws Exception {
		// protocol smtp makes the message AS1. The sender is found by the bare address taken from
		// the From header, and the unregistered To gives UNKNOWN.
		BizDocEnvelope e = type("EDIINT").createEnvelope(message("EDIINT_message", "protocol", "smtp",
			"From", "Alice <a@example.com>", "To", "b@example.com"));
		assertEquals(A, e.getSenderId());
		assertEquals(UNKNOWN, e.getReceiverId());
		assertEquals("AS1", e.getStringValue("EDIINT Message Type"));
		// A missing Message-ID does not stop creation; it is recorded as an error on the envelope.
		assertEquals("The EDIINT message has no Message-ID\t[EDIINT.000002.000024]", e.getErrorSet().getErrors().get(0).getBriefMessage());

		// For ftp (AS3), internalFrom and internalTo are used as given. The sender comes out as B
		// even though AS3-From names partnerA.
		e = type("EDIINT").createEnvelope(message("EDIINT_message", "protocol", "ftp", "AS3-From", "partnerA",
			"internalFrom", B, "internalTo", A, "ConversationID", "c1", "ETag", "t1"));
		assertEquals(B, e.getSenderId());
		assertEquals(A, e.getReceiverId());
		assertEquals("AS3", e.getStringValue("EDIINT Message Type"));
		assertEquals("c1", e.getConversationId());
		assertEquals("t1", e.getStringValue("EDIINT ETag"));
	}

	@Test
	public void envelopeKeepsContentPayloadAttachmentsAndLargeParts() throws Exception {
		// The reservation stays empty; the test checks only that this same object becomes the
		// payload part's storage reference.
		Reservation r = ReservationAgent.current().createReservation(3);
		IData att = IDataFactory.create(new Object[][] { { "contentType", "text/plain" }, { "bytes", "att".getBytes() },
			{ "otherHeaders", IDataFactory.create(new Object[][] { { "X-A", "1" } }) } });
		IData in = message("EDIINT_message", "protocol", "http", "Message-ID", "<m2@a>", "ediintdata", "raw".getBytes(),
			"payload_content_reservation", r, "payload_content_type", "application/edi-x12", "Attachments", new IData[] { att },
			"processingType", "RecvMsg:Received");
		// prtIgnoreDocument sits at the top level, beside EDIINT_message, and reappears in the
		// pipeline built from the envelope.
		ValuesEmulator.put(in, "prtIgnoreDocument", "true");
		BizDocType t = type("EDIINT");
		BizDocEnvelope e = t.createEnvelope(in);
		assertEquals("raw", new String(t.getContentBytes(e)));
		assertEquals("tspace", e.getContentPart("payload").getStorageType());
		assertSame(r, e.getContentPart("payload").getStorageRef());
		assertEquals("application/edi-x12", e.getContentPart("payload").getContentType());
		assertEquals("att", new String(e.getContentPart("Attachment_1").getBytes()));
		// Attachment headers are kept in a separate part named with a _Header suffix and encoded
		// by IDataXMLCoder.
		IData hdr = new IDataXMLCoder().decodeFromBytes(e.getContentPart("Attachment_1_Header").getBytes());
		assertEquals("1", get(hdr, "X-A"));
		assertEquals("RecvMsg:Received", e.getUserStatus());
		IData pipeline = t.createPipeline(e);
		assertSame(e, ValuesEmulator.get(pipeline, "originalDoc"));
		assertEquals("true", get(pipeline, "prtIgnoreDocument"));
	}

	@Test
	public void copyKeepsTheContentTypeAndSetContentBytesAddsOrReplaces() throws Exception {
		BizDocType t = type("EDIINT");
		// This envelope is not used further. The copy's new envelope later gets
		// application/pkcs7-mime on its ediintdata part, without the smime-type parameter.
		t.createEnvelope(message("EDIINT_message", "protocol", "http", "content-type", "application/pkcs7-mime; smime-type=enveloped-data"));
		BizDocType copy = t.copy();
		assertEquals("EDIINT", copy.getName());
		assertEquals(t.getId(), copy.getId());
		BizDocEnvelope e = copy.newEnvelope();
		// A new envelope starts with no content. The second setContentBytes call replaces the
		// first rather than adding a part.
		assertNull(copy.getContentBytes(e));
		copy.setContentBytes(e, "one".getBytes());
		copy.setContentBytes(e, "two".getBytes());
		assertEquals("two", new String(copy.getContentBytes(e)));
		assertEquals("application/pkcs7-mime", e.getContentPart("ediintdata").getContentType());
	}

	@Test
	public void mdnEnvelopeResolvesThePartnersAndKeepsTheMDN() throws Exception {
		BizDocType t = type("EDIINT MDN");
		// In the MDN the AS2 names are reversed, so B is the sender and A the receiver. The MDN
		// body comes from ediintMDNdata.
		IData in = message("EDIINTMDN_message", "protocol", "HTTP", "AS2-From", "partnerB", "AS2-To", "partnerA",
			"Message-ID", "<mdn@b>", "content-type", "multipart/report; report-type=disposition-notification",
			"ediintMDNdata", "mdn".getBytes());
		assertTrue(t.recognize(in));
		BizDocEnvelope e = t.createEnvelope(in);
		assertEquals(B, e.getSenderId());
		assertEquals(A, e.getReceiverId());
		assertEquals("<mdn@b>", e.getStringValue("EDIINT Message ID"));
		assertEquals("multipart/report", t.getContentType(e));
		assertEquals("mdn", new String(t.getContentBytes(e)));
		// A copy of the MDN type reports the same content type for the same envelope.
		assertEquals("multipart/report", t.copy().getContentType(e));
	}

	@Test
	public void installLeavesTheEDIINTTypeAndUpdatesTheMDNType() throws Exception {
		// The types are already present after start, so no install is needed.
		assertFalse(docImpl.needInstallDocTypes());
		BizDocType ediint = type("EDIINT"), mdn = type("EDIINT MDN");
		IData in = IDataFactory.create();
		docImpl.registerDocAttributes(in);
		// The eighth registered attribute is EDIINT Payload Dir, so reordering the registration
		// shifts this index.
		assertEquals("EDIINT Payload Dir", ((BizDocAttribute[]) ValuesEmulator.get(in, "BizDocAttribute"))[7].getName());
		docImpl.createEDIINTDocType(in);
		// createEDIINTDocType leaves the stored EDIINT type object as it was.
		assertSame(ediint, type("EDIINT"));
		in = IDataFactory.create();
		docImpl.registerMDNAttributes(in);
		docImpl.createEDIINTMDNDocType(in);
		// The MDN type is replaced by a new object that keeps the same ID and now has 6
		// attributes.
		assertNotSame(mdn, type("EDIINT MDN"));
		assertEquals(mdn.getId(), type("EDIINT MDN").getId());
		assertEquals(6, type("EDIINT MDN").getAttributes().length);
	}
}
