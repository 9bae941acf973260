/*
 * Exercises the package's stream, file, reservation and XML/pipeline utility services by invoking
 * them by name through the statically imported Host helpers, then checking either the output
 * pipeline or the error text. Host.start runs once before all tests, so they all share the started
 * package and the root directory that the file test writes under. Inputs are in-memory streams
 * from stream(...), and stream outputs are read back as text through read. The reservation test
 * changes a JVM-wide system property and removes it in a finally block, so later tests see no
 * threshold.
 */
package wm.EDIINT;

import static org.junit.Assert.*;
import static wm.EDIINT.Host.*;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.xml.Document;
import com.wm.util.tspace.Reservation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

public class StreamsTest {

	/**
	 * Runs once per class rather than per test, so the package is started a single time and every
	 * test runs after its startup.
	 */
	@BeforeClass
	public static void startPackage() throws Exception {
		Host.start();
	}

	/**
	 * Casts the named output to an InputStream and turns it into text with text(...); an output
	 * that is not a stream fails here with ClassCastException.
	 */
	static String read(IData p, String key) throws Exception {
		return text((InputStream) ValuesEmulator.get(p, key));
	}

	@Test
	public void streamsAreConcatenatedAndConverted() throws Exception {
		// The stream's content is appended after inObj, so "AB" then "CD" gives "ABCD". With bytes
		// and no stream, the output is the bytes alone.
		assertEquals("ABCD", read(invoke("wm.EDIINT.util:streamConcat", "inObj", "AB", "stream", stream("CD")), "outStream"));
		assertEquals("AB", read(invoke("wm.EDIINT.util:streamConcat", "inObj", "AB".getBytes()), "outStream"));
		InputStream cd = stream("CD");
		// With no inObj, the given stream itself comes back; the check is by identity, not by
		// content.
		assertSame(cd, ValuesEmulator.get(invoke("wm.EDIINT.util:streamConcat", "stream", cd), "outStream"));
		// An Integer inObj is rejected. The message ends with a tab and the error code, and the
		// whole text is matched exactly.
		assertEquals("Invalid input inObj: Expects byte[], String or InputStream\t[EDIINT.000001.000005]",
			error("wm.EDIINT.util:streamConcat", "inObj", 1));
		assertEquals("abc", new String((byte[]) ValuesEmulator.get(invoke("wm.EDIINT.util:streamToBytes", "stream", stream("abc")), "bytes")));
		// "ab" in UTF-16LE is the 4 bytes 'a',0,'b',0, which read back as 4 characters; this shows
		// the encoding was applied rather than the default.
		assertEquals(4, read(invoke("wm.EDIINT.util:toStream", "input", "ab", "encoding", "UTF-16LE"), "stream").length());
		assertEquals("ab", read(invoke("wm.EDIINT.util:toStream", "input", "ab".getBytes()), "stream"));
		// An unknown charset name makes the service fail instead of falling back to a default.
		assertNotNull(error("wm.EDIINT.util:toStream", "input", "ab", "encoding", "no-such-charset"));
		assertTrue(error("wm.EDIINT.util:toStream", "input", 1).startsWith("Invalid input input"));
	}

	@Test
	public void streamDecodeUndoesEachTransferEncoding() throws Exception {
		// The Base64 input carries a CRLF line break, which the decoder must skip to produce
		// "Hello".
		assertEquals("Hello", read(invoke("wm.EDIINT.util:streamDecode", "stream", stream("SGVs\r\nbG8="), "encoding", "BASE64"), "streamOut"));
		assertEquals("a=b", read(invoke("wm.EDIINT.util:streamDecode", "stream", stream("a=3Db"), "encoding", "quoted-printable"), "streamOut"));
		assertEquals("Cat", read(invoke("wm.EDIINT.util:streamDecode", "stream", stream("begin 644 f\n#0V%T\n`\nend\n"), "encoding", "x-uuencode"), "streamOut"));
		// With no encoding, the stream passes through unchanged, so "=3D" stays as written.
		assertEquals("x=3D", read(invoke("wm.EDIINT.util:streamDecode", "stream", stream("x=3D")), "streamOut"));
		assertEquals("Unsupported transfer encoding: gzip\t[EDIINT.000001.000007]",
			error("wm.EDIINT.util:streamDecode", "stream", stream("x"), "encoding", "gzip"));
	}

	@Test
	public void filesAreReadAndSavedInsideTheirDirectory() throws Exception {
		File f = new File(root, "read.txt");
		Files.write(f.toPath(), "file".getBytes());
		assertEquals("file", new String((byte[]) ValuesEmulator.get(invoke("wm.EDIINT.util:readFromFile", "fileName", f.getPath()), "bytes")));
		// Lists this process's open file descriptors through /proc/self/fd, which exists only on
		// Linux. This checks that reading the file as bytes left no descriptor open on it.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds)
				assertNotEquals(f.getCanonicalFile(), fd.toFile().getCanonicalFile());
		}
		// With loadAs "stream", the file comes back as an open FileInputStream instead of bytes.
		assertTrue(ValuesEmulator.get(invoke("wm.EDIINT.util:readFromFile", "fileName", f.getPath(), "loadAs", "stream"), "stream") instanceof FileInputStream);
		assertNotNull(error("wm.EDIINT.util:readFromFile", "fileName", new File(root, "none").getPath()));

		File dir = new File(root, "saved/sub");
		// Nothing in the test creates saved/sub before this call, so the service is expected to
		// create the directories.
		IData p = invoke("wm.EDIINT.util:saveStreamToFile", "dir", dir.getPath(), "filename", "s.txt", "stream", stream("saved"));
		assertEquals("true", get(p, "SavedSuccess"));
		assertEquals(dir.getAbsolutePath(), get(p, "fileDirectory"));
		assertEquals("saved", new String(Files.readAllBytes(new File(dir, "s.txt").toPath())));
		// A filename that climbs out of dir with ../ is refused without an exception. SavedSuccess
		// becomes "false" and the message goes to Errors, and the last check confirms nothing was
		// written one level up.
		p = invoke("wm.EDIINT.util:saveStreamToFile", "dir", dir.getPath(), "filename", "../evil.txt", "stream", stream("x"));
		assertEquals("false", get(p, "SavedSuccess"));
		assertEquals("Invalid input filename: Expects a file name inside dir\t[EDIINT.000001.000005]", get(p, "Errors"));
		assertFalse(new File(root, "saved/evil.txt").exists());
	}

	@Test
	public void largeDocumentsGoToAReservation() throws Exception {
		assertEquals("small", new String((byte[]) ValuesEmulator.get(invoke("wm.EDIINT.util:streamToBytesOrReservation",
			"stream", stream("small")), "bytes")));
		// Yields three 'x' bytes and then throws, so the IOException's message must reach the
		// service error.
		InputStream failing = new InputStream() {
			int left = 3;
			public int read() throws IOException {
				if (left-- > 0)
					return 'x';
				throw new IOException("read error");
			}
		};
		assertTrue(error("wm.EDIINT.util:streamToBytesOrReservation", "stream", failing).contains("read error"));
		// A threshold of 4 bytes makes the 10-byte stream below count as large.
		System.setProperty("wm.tn.largeDocThreshold", "4");
		try {
			assertEquals("4", get(invoke("wm.EDIINT.util:getLargeDocThreshold"), "largeDocThreshold"));
			// The stale "old" bytes input is removed from the pipeline when the content goes to a
			// reservation.
			IData p = invoke("wm.EDIINT.util:streamToBytesOrReservation", "stream", stream("0123456789"), "bytes", "old".getBytes());
			assertNull(ValuesEmulator.get(p, "bytes"));
			Reservation r = (Reservation) ValuesEmulator.get(p, "reservation");
			assertEquals("0123456789", read(invoke("wm.EDIINT.util:getReservationStream", "reservation", r), "stream"));
			// Deleting the reservation's backing file makes getReservationStream fail. Calling it
			// with no reservation gives the missing-input message.
			r.getFile().delete();
			assertNotNull(error("wm.EDIINT.util:getReservationStream", "reservation", r));
			assertTrue(error("wm.EDIINT.util:getReservationStream").startsWith("Missing or invalid input: reservation"));
			// With a threshold of 0, the same 10 bytes come back as bytes, so 0 does not send
			// every document to a reservation.
			System.setProperty("wm.tn.largeDocThreshold", "0");
			assertEquals("0123456789", new String((byte[]) ValuesEmulator.get(invoke("wm.EDIINT.util:streamToBytesOrReservation",
				"stream", stream("0123456789")), "bytes")));
		} finally {
			System.getProperties().remove("wm.tn.largeDocThreshold");
		}
	}

	@Test
	public void documentsAreParsedAndCoded() throws Exception {
		// The document element is <a>, whose text content is the "1" inside <b>. The unclosed
		// "<a>" below must fail to parse.
		Document node = (Document) ValuesEmulator.get(invoke("wm.EDIINT.util:createXMLDocument", "stream", stream("<a><b>1</b></a>")), "node");
		assertEquals("1", node.getDocument().getDocumentElement().getTextContent());
		assertNotNull(error("wm.EDIINT.util:createXMLDocument", "stream", stream("<a>")));

		// Holds a string, a string array and a nested IData, so the encode/decode round trip
		// covers all three kinds. The pipelines are compared by their toString form.
		IData in = IDataFactory.create(new Object[][] { { "a", "1" }, { "list", new String[] { "x", "y" } },
			{ "sub", IDataFactory.create(new Object[][] { { "b", "2" } }) } });
		byte[] bytes = (byte[]) ValuesEmulator.get(invoke("wm.EDIINT.util:encodeToBytes", "inputs", in), "bytes");
		IData out = (IData) ValuesEmulator.get(invoke("wm.EDIINT.util:decodeFromBytes", "bytes", bytes), "outputs");
		assertEquals(in.toString(), out.toString());

		// bytes goes first and the otherBytesList entries follow in order, giving "a", "b", "c".
		byte[][] list = (byte[][]) ValuesEmulator.get(invoke("wm.EDIINT.util.mime:bytesToBytesList", "bytes", "a".getBytes(),
			"otherBytesList", new byte[][] { "b".getBytes(), "c".getBytes() }), "bytesList");
		assertEquals("abc", new String(list[0]) + new String(list[1]) + new String(list[2]));
		// A single otherBytes adds one entry, so the list has two and bytesListLen is the string
		// "2".
		assertEquals("2", get(invoke("wm.EDIINT.util.mime:bytesToBytesList", "bytes", "a".getBytes(), "otherBytes", "b".getBytes()), "bytesListLen"));
		// A String given where a byte[][] is expected is reported as a missing or invalid
		// otherBytesList.
		assertTrue(error("wm.EDIINT.util.mime:bytesToBytesList", "bytes", "a".getBytes(), "otherBytesList", "b").startsWith("Missing or invalid input: otherBytesList"));
		assertTrue(error("wm.EDIINT.util.mime:bytesToBytesList").startsWith("Missing or invalid input: bytes"));
	}
}
