/*
 * Tests the AS3 mailbox services against folders under root at ftp/bob/AS3. isAS3InboundMessage
 * answers true only for a file in the named user's outbox. saveFileToUserInbox writes a stream
 * into the inbox with an extension chosen by document type. removeUserOutboxFile deletes a file
 * only when it lies inside the outbox, and otherwise reports the file by name and leaves it in
 * place.
 */
package wm.EDIINT;

import static org.junit.Assert.*;
import static wm.EDIINT.Host.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class MailboxTest {

	@BeforeClass
	public static void startPackage() throws Exception {
		Host.start();
	}

	static File box(String name) {
		// mkdirs returns false for a folder that already exists and that result is ignored, so box
		// can be called any number of times.
		File dir = new File(root, "ftp/bob/AS3/" + name);
		dir.mkdirs();
		return dir;
	}

	@Test
	public void onlyFilesInTheUserOutboxAreInbound() throws Exception {
		String out = new File(box("outbox"), "m.msg").getPath();
		assertEquals("true", get(invoke("wm.EDIINT.doc:isAS3InboundMessage", "filename", out, "username", "bob"), "AS3InboundMessage"));
		// outboxArchive starts with the letters "outbox", so the check has to compare whole
		// folders rather than a path prefix.
		assertEquals("false", get(invoke("wm.EDIINT.doc:isAS3InboundMessage", "filename", new File(box("outboxArchive"), "m.msg").getPath(),
			"username", "bob"), "AS3InboundMessage"));
		// Without a username the same outbox file is not inbound.
		assertEquals("false", get(invoke("wm.EDIINT.doc:isAS3InboundMessage", "filename", out), "AS3InboundMessage"));
	}

	@Test
	public void saveFileToUserInboxWritesTheMessage() throws Exception {
		File f = new File(get(invoke("wm.EDIINT.doc:saveFileToUserInbox", "stream", stream("DATA"), "username", "bob",
			"documentTypeName", "EDIINT"), "filename"));
		// The returned name resolves to the canonical inbox folder, so both sides are compared in
		// canonical form.
		assertEquals(box("inbox").getCanonicalFile(), f.getParentFile());
		assertTrue(f.getName().endsWith(".ediint"));
		assertEquals("DATA", new String(Files.readAllBytes(f.toPath())));
		// Type "EDIINT MDN" gives a .mdn file, where "EDIINT" gave .ediint.
		assertTrue(get(invoke("wm.EDIINT.doc:saveFileToUserInbox", "stream", stream("MDN"), "username", "bob",
			"documentTypeName", "EDIINT MDN"), "filename").endsWith(".mdn"));
		// A username of one space is rejected as missing.
		assertTrue(error("wm.EDIINT.doc:saveFileToUserInbox", "stream", stream("DATA"), "username", " ").startsWith("Missing or invalid input: username"));
	}

	@Test
	public void removeUserOutboxFileDeletesOnlyInTheOutbox() throws Exception {
		File in = new File(box("outbox"), "done.msg"), other = new File(box("outboxArchive"), "keep.msg");
		Files.write(in.toPath(), "x".getBytes());
		Files.write(other.toPath(), "x".getBytes());
		invoke("wm.EDIINT.doc:removeUserOutboxFile", "filename", in.getPath(), "username", "bob", "stream", stream("x"));
		assertFalse(in.exists());
		String refusal = error("wm.EDIINT.doc:removeUserOutboxFile", "filename", other.getPath(), "username", "bob");
		assertTrue(refusal.contains("keep.msg is not inside the outbox "));
		// First and last positions match, so the message code appears exactly once.
		assertEquals(refusal.indexOf("[EDIINT.000002.000037]"), refusal.lastIndexOf("[EDIINT.000002.000037]"));
		assertTrue(refusal.endsWith("\t[EDIINT.000002.000037]"));
		// A refused removal leaves the file on disk.
		assertTrue(other.exists());
	}
}
