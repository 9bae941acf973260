/*
 * Exercises the package's document services against the document stores: activity logging on an
 * envelope, the resubmit check, relating payload documents, document query, conversation ID
 * updates and reading attachment parts. Documents come from doc, which builds an envelope of a
 * named type with a user status and saves it only on request. relatePayload reports its failures
 * in the system activity log and returns normally. That is why several tests read the log through
 * lastLogged instead of expecting an exception.
 */
package wm.EDIINT;

import static org.junit.Assert.*;
import static wm.EDIINT.Host.*;

import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class DocServicesTest {

	@BeforeClass
	public static void startPackage() throws Exception {
		Host.start();
	}

	/**
	 * Saving is optional because relatePayload and setConversationID are expected to treat unsaved
	 * documents differently.
	 */
	static BizDocEnvelope doc(String type, String status, boolean saved) {
		BizDocEnvelope e = BizDocTypeStore.getByName(type, true, true).newEnvelope();
		e.setUserStatus(status);
		if (saved)
			BizDocStore.save(e);
		return e;
	}

	/**
	 * Assumes the log is non-empty. Entries accumulate across tests, so checks look only at the
	 * last entry or at a sublist taken after a recorded size.
	 */
	static ActivityLogEntry lastLogged() {
		List<ActivityLogEntry> log = SystemLog2.getActivityLog();
		return log.get(log.size() - 1);
	}

	@Test
	public void addActivityLogAddsTheEntryToTheEnvelope() throws Exception {
		BizDocEnvelope e = doc("EDIINT", null, false);
		invoke("wm.EDIINT.doc:addActivityLog", "bizdoc", e, "entryType", "WARNING", "briefMessage", "brief", "fullMessage", "full");
		ActivityLogEntry entry = e.getErrorSet().getErrors().get(0);
		// The WARNING string is expected to be stored as numeric entry type 1, in entry class
		// General.
		assertEquals(1, entry.getEntryType());
		assertEquals("General", entry.getEntryClass());
		assertEquals("full", entry.getFullMessage());
		// FATAL is rejected as an entry type. In the next call, ERROR is accepted, because the
		// failure there moves on to the missing briefMessage.
		assertTrue(error("wm.EDIINT.doc:addActivityLog", "bizdoc", e, "entryType", "FATAL", "briefMessage", "b").startsWith("Missing or invalid input: entryType"));
		assertTrue(error("wm.EDIINT.doc:addActivityLog", "bizdoc", e, "entryType", "ERROR").startsWith("Missing or invalid input: briefMessage"));
	}

	@Test
	public void checkResubmitAcceptsOnlySentEDIINTMessages() throws Exception {
		// Only an EDIINT-type document with status SendMsg:Sent passes. A received message or an
		// MDN-type document yields errorMessage in the pipeline, not an exception.
		assertNull(get(invoke("wm.EDIINT.doc:checkResubmit", "originalDoc", doc("EDIINT", "SendMsg:Sent", false)), "errorMessage"));
		assertNotNull(get(invoke("wm.EDIINT.doc:checkResubmit", "originalDoc", doc("EDIINT", "RecvMsg:Received", false)), "errorMessage"));
		assertNotNull(get(invoke("wm.EDIINT.doc:checkResubmit", "originalDoc", doc("EDIINT MDN", "SendMsg:Sent", false)), "errorMessage"));
	}

	@Test
	public void relatePayloadRelatesOneSavedPayload() throws Exception {
		BizDocEnvelope outer = doc("EDIINT", null, true), payload = doc("EDIINT", null, true);
		invoke("wm.EDIINT.doc:relatePayload", "bizdoc", outer, "payloadBizdoc", payload, "payloadType", "XML");
		assertEquals(Arrays.asList(payload.getInternalId()), BizDocStore.getRelatedDocuments(outer.getInternalId(), "EDIINT PAYLOAD"));

		// An unsaved payload is not related. A type-1 entry is logged against the outer document,
		// and the relation count stays at one.
		invoke("wm.EDIINT.doc:relatePayload", "bizdoc", outer, "payloadBizdoc", doc("EDIINT", null, false), "payloadType", "EDI");
		assertEquals(1, lastLogged().getEntryType());
		assertEquals(outer.getInternalId(), lastLogged().getRelatedDocId());
		assertTrue(lastLogged().getFullMessage().startsWith("The payload document is not saved"));
		assertEquals(1, BizDocStore.getRelatedDocuments(outer.getInternalId(), "EDIINT PAYLOAD").size());

		// A missing payloadBizdoc is likewise logged, with the formatted message and its key,
		// rather than thrown.
		invoke("wm.EDIINT.doc:relatePayload", "bizdoc", outer, "payloadType", "XML");
		assertEquals("The payload document (payloadBizdoc) is missing\t[EDIINT.000002.000027]", lastLogged().getFullMessage());
	}

	@Test
	public void relatePayloadRelatesEachEnvelopeAndLogsTheOnesItCannot() throws Exception {
		BizDocEnvelope outer = doc("EDIINT", null, true), edi = doc("EDIINT", null, true);
		// There are three envelopes: one with a valid docID, one with no docID, and one whose ID
		// matches nothing. Only the first may be related.
		IData[] envelopes = { IDataFactory.create(new Object[][] { { "docID", edi.getInternalId() } }), IDataFactory.create(),
			IDataFactory.create(new Object[][] { { "docID", "nope" } }) };
		int logged = SystemLog2.getActivityLog().size();
		invoke("wm.EDIINT.doc:relatePayload", "bizdoc", outer, "payloadType", "EDI", "persistMultipleDocEnvelope", "false",
			"envelopeDocuments", envelopes);
		assertEquals(Arrays.asList(edi.getInternalId()), BizDocStore.getRelatedDocuments(outer.getInternalId(), "EDIINT PAYLOAD"));
		// Only entries logged by this call are kept. Entry 1 names envelope 2, the one without a
		// docID, so envelopes are counted from 1 in the messages.
		List<ActivityLogEntry> log = SystemLog2.getActivityLog().subList(logged, SystemLog2.getActivityLog().size());
		assertEquals("Could not relate EDI envelope 2 to the EDIINT document\t[EDIINT.000002.000032]", log.get(1).getBriefMessage());
		assertEquals("The EDI envelope has no docID\t[EDIINT.000002.000033]", log.get(1).getFullMessage());
		assertEquals("There is no document with the ID nope\t[EDIINT.000002.000034]", log.get(2).getFullMessage());

		// With persistMultipleDocEnvelope false and no envelopeDocuments, the missing input is
		// logged.
		invoke("wm.EDIINT.doc:relatePayload", "bizdoc", outer, "payloadType", "EDI", "persistMultipleDocEnvelope", "false");
		assertEquals("The envelope documents (envelopeDocuments) are missing\t[EDIINT.000002.000031]", lastLogged().getFullMessage());
	}

	@Test
	public void documentQueryFindsByIdAndByAttribute() throws Exception {
		BizDocEnvelope e = doc("EDIINT", "RecvMsg:Done", false);
		e.setDocumentId("<q1@a>");
		e.setStringValue("EDIINT Message Type", "AS2");
		BizDocStore.save(e);
		// A query by document ID returns rows keyed DocID and UserStatus.
		IData[] results = (IData[]) ValuesEmulator.get(invoke("wm.EDIINT.doc:documentQuery", "documentId", "<q1@a>"), "results");
		assertEquals(1, results.length);
		assertEquals(e.getInternalId(), get(results[0], "DocID"));
		assertEquals("RecvMsg:Done", get(results[0], "UserStatus"));
		assertEquals(1, ((IData[]) ValuesEmulator.get(invoke("wm.EDIINT.doc:documentQuery", "documentId", "<q1@a>",
			"attributeName", "EDIINT Message Type", "attributeValue", "AS2"), "results")).length);
		// When the attribute value does not match, results is absent rather than an empty array.
		assertNull(ValuesEmulator.get(invoke("wm.EDIINT.doc:documentQuery", "documentId", "<q1@a>",
			"attributeName", "EDIINT Message Type", "attributeValue", "AS1"), "results"));
		// This error has no bracketed key, unlike the formatted package messages.
		assertEquals("documentId can not be null", error("wm.EDIINT.doc:documentQuery"));
	}

	@Test
	public void setConversationIDUpdatesOnlySavedDocuments() throws Exception {
		invoke("wm.EDIINT.util:setConversationID", "bizdoc", doc("EDIINT", null, true));
		// An unsaved document is refused with a message ending in "is not saved".
		assertTrue(error("wm.EDIINT.util:setConversationID", "bizdoc", doc("EDIINT", null, false)).endsWith(" is not saved"));
	}

	@Test
	public void getAttachmentStreamReadsBytesAndStoredParts() throws Exception {
		BizDocEnvelope e = doc("EDIINT", null, false);
		// The reservation is sized at 6 bytes, the length of the text written into it.
		Reservation r = ReservationAgent.current().createReservation(6);
		try (OutputStream os = r.getOutputStream()) {
			os.write("stored".getBytes());
		}
		// The payload part is not among the results. The two attachments come back in the order
		// they were added.
		e.addContentPart("payload", "text/plain", "p".getBytes(), 1);
		e.addContentPart("Attachment_1", "text/plain", "inline".getBytes(), 3);
		// This attachment is stored in the reservation with storage type tspace, not as inline
		// bytes. Its returned stream reads the reservation's content.
		e.addContentPart("Attachment_2", "text/plain", 4, -1, "tspace", r);
		IData[] parts = (IData[]) ValuesEmulator.get(invoke("wm.EDIINT.util:getAttachmentStream", "bizdoc", e), "attachmentsPart");
		assertEquals(2, parts.length);
		assertEquals("Attachment_1", get(parts[0], "attachmentPartName"));
		assertEquals("inline", text((InputStream) ValuesEmulator.get(parts[0], "attachmentPartStream")));
		assertEquals("stored", text((InputStream) ValuesEmulator.get(parts[1], "attachmentPartStream")));
		// An envelope without attachments leaves attachmentsPart absent.
		assertNull(ValuesEmulator.get(invoke("wm.EDIINT.util:getAttachmentStream", "bizdoc", doc("EDIINT", null, false)), "attachmentsPart"));
	}
}
