/*
 * Static pipeline services for MIME and S/MIME data: each reads named inputs from an IData
 * pipeline, checks their types, and writes results back under named keys. They compress a MIME
 * part into an application/pkcs7-mime compressed-data part and inflate such content back into a
 * parsed part. They also expose MIME data as streams, either with rebuilt headers in front of the
 * raw body or written by a background thread through a pipe, and they parse header blocks and
 * content types. Digest services pair up: setDigestInputStream wraps a stream, the caller reads
 * it, then getMessageDigestFromDIS returns the digest; getMimeInputStream's messageDigestHolder is
 * only filled once its writer has finished, and getMessageDigest reads it. The static resource
 * bundle and error codes at the end are shared by the services' error reporting.
 */
package wm.EDIINT.util;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.mime.Mime;
import com.wm.app.tn.mime.MimeBodyPart_WM;
import com.wm.app.tn.mime.MimeData;
import com.wm.app.tn.mime.MimeDataUtil;
import com.wm.app.tn.mime.MimeMessage_WM;
import com.wm.app.tn.mime.SharedSequencedInputStream;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Base64;
import com.wm.util.Values;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.activation.MailcapCommandMap;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;
import javax.mail.internet.SharedInputStream;

import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.mime.BaseDeflaterStream_WM;
import wm.EDIINT.util.mime.BaseInflaterStream_WM;
import wm.EDIINT.util.mime.TNDataContentHandler;
import wm.EDIINT.util.mime.mimeUtil;
import wm.EDIINT.utilImpl;

public final class mimeImpl
{
	// --- <<IS-START-IMPORTS>> ---

	// --- <<IS-END-IMPORTS>> ---

	public static final int iMajor = 8;
	
	// ==================================================================
	public static final void bytesToBytesList (IData pipeline)
		throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(bytesToBytesList)>> ---
		// @sigtype java 3.5
		// [i] object:0:required bytes
		// [i] object:1:optional otherBytesList
		// [o] object:1:optional bytesList
		// [o] field:0:required bytesListLen
		Object o = ValuesEmulator.get(pipeline, "bytes");
		// A missing or non-byte-array "bytes" value is rejected with a ServiceException naming the
		// field.
		if (o != null && o instanceof byte[])
		{
			// Two optional sources for the trailing arrays: "otherBytesList" wins when present,
			// and "otherBytes" is used only when the list is absent, wrapped as a one-element
			// array.
			Object other = ValuesEmulator.get(pipeline, "otherBytesList");
			Object otherObject = ValuesEmulator.get(pipeline, "otherBytes");
			byte otherBytes[][];
			if (other == null)
			{
				if (otherObject == null)
					otherBytes = null;
				else
				{
					otherBytes = new byte[1][];
					otherBytes[0] = (byte[]) otherObject;
				}
			}
			else
				try
				{
					// The list must really be a byte[][]; any other type fails the cast and is
					// reported as a bad "otherBytesList" input.
					otherBytes = (byte[][]) other;
				}
				catch(ClassCastException cce)
				{
					throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "otherBytesList"));
				}

			byte[] bytes = (byte[]) o;
			int otherLen = (otherBytes == null) ? (0) : otherBytes.length;
			// The result holds "bytes" at index 0 followed by the other arrays in order; for
			// example, bytes plus two others gives three entries and bytesListLen 3.
			byte[][] os = new byte[1+otherLen][];
			int i;

			// Every entry is a fresh copy made with arraycopy, so later changes to the input
			// arrays do not show in bytesList.
			os[0] = new byte[bytes.length];
			System.arraycopy(bytes, 0, os[0], 0, bytes.length);
			for (i = 0; i < otherLen; ++i)
			{
				os[i+1] = new byte[otherBytes[i].length];
				System.arraycopy(otherBytes[i], 0, os[i+1], 0, otherBytes[i].length);
			}

			ValuesEmulator.put(pipeline, "bytesList", os);
			ValuesEmulator.put(pipeline, "bytesListLen", os.length);

		} else {
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "bytes"));
		}
		// --- <<IS-END>> ---
	}

	// ==================================================================
	// --- <<IS-START-SHARED>> ---
	public static final String[] IGNORE_HEADERS = new String[]
	{
		"Mime-Version",
		"Message-ID",
	};
	
	private static final String IS_COMPRESSED   = "isCompressed";

	
	
	// --- <<IS-END-SHARED>> ---
	
	// ==================================================================
	public static final void createCompressedData (IData pipeline)
		throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(createCompressedData)>> ---
		// @sigtype java 3.5
		// [i] object:0:required mimeSrc
		// [i] object:0:required mimeData
		// [o] object:0:required mimeData
		IDataCursor pipelineCursor = pipeline.getCursor();
		try
		{
			Object o = null;
			// mimeSrc may be a MimeData or an InputStream; a stream is wrapped in a new MimeData,
			// any other type fails with its class name in the message, and a missing value fails
			// with a separate message.
			if (pipelineCursor.first("mimeSrc"))
			{
				o = pipelineCursor.getValue();
			}	
			MimeData mimeData = null;
			Properties props = System.getProperties();
			Session session     = Session.getDefaultInstance(props, null);
			if (o instanceof MimeData)
				mimeData = (MimeData) o;
			else
			if (o instanceof InputStream)
			{
				mimeData = new MimeData((InputStream) o);
			}
			else
			if (o != null)
			{
				String args [] = new String [] {o.getClass().getName()};
				throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000006.000001", args));
			}
			else
				throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000006.000002"));
			
			// These two headers are stripped from the source before compression, so they are not
			// carried inside the compressed content; when mimeSrc is a MimeData, the caller's
			// object itself is changed.
			mimeData.removeHeader("Message-ID");
			mimeData.removeHeader("Mime-Version");
			
			MimePart msg = mimeData._thisPart;
			
			// get the original encoding
			String encoding = null;
			// The source part's transfer encoding is reused for the output part; when it is
			// missing or cannot be read it falls back to "binary".
			try
			{
				encoding = msg.getEncoding();
			}
			catch(MessagingException me)
			{
				encoding = null;
			}
			if (encoding == null)
				encoding = "binary";
			
			// The part's stream is obtained from mimeUtil and then passed through
			// BaseDeflaterStream_WM; the result becomes the content of the new part.
			InputStream stream = mimeUtil.getCompressedPartStream(msg);
			stream = BaseDeflaterStream_WM.getSrcFromCompressed(stream); 
	
			// Create the outgoing content type
			ParameterList pl = new ParameterList();
			// The content type built here is "application/pkcs7-mime" with
			// smime-type=compressed-data and name=smime.p7z, the S/MIME form for compressed data.
			pl.set("smime-type", "compressed-data");
			pl.set("name", "smime.p7z");
	
			ContentType contentType = new ContentType("application", "pkcs7-mime", pl);
			
			// and create the outgoing MIME body part
			MimeData mimeDataOutput = new MimeData();
	
			// The output part gets an empty IData and the source encoding; a matching
			// Content-Disposition naming smime.p7z is set right after.
			mimeDataOutput.addBodyPart(stream, false, true, IDataFactory.create(), contentType.toString(), encoding);
			mimeDataOutput.setHeader("Content-Disposition", "attachment; filename=smime.p7z");
			
			// The cursor is reset first; an existing "mimeData" entry is replaced in place,
			// otherwise the new one is appended at the end of the pipeline.
			pipelineCursor.first();
			if (pipelineCursor.first("mimeData"))
				pipelineCursor.setValue(mimeDataOutput);
			else
			{
				//insert the new one
				pipelineCursor.last();
				pipelineCursor.insertAfter("mimeData", mimeDataOutput);			
			}
		}
		catch(IOException ioe)
		{
			// IOExceptions from reading or compressing the source are wrapped in a
			// ServiceException.
			throw new ServiceException(ioe);
		}
		finally
		{
			// The cursor is released on every path, including when a ServiceException is thrown.
			pipelineCursor.destroy();
		}
		// --- <<IS-END>> ---
	}

	// ==================================================================
	public static final void getBaseType (IData pipeline)
		throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(getBaseType)>> ---
		// @sigtype java 3.5
		// [i] field:0:required contentType
		// [o] object:1:required parameterList
		// [o] field:0:required baseType
		String contentType = ValuesEmulator.getString(pipeline, "contentType");
		// Only a missing contentType is rejected here; malformed strings are caught when parsing
		// below.
		if (contentType == null)
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "contentType"));
	
		// parse it.
		try
		{
			// For example, "application/pkcs7-mime; smime-type=compressed-data" gives baseType
			// "application/pkcs7-mime" and parameterList {smime-type: compressed-data}.
			ContentType ct = new ContentType(contentType);
			String bt = ct.getBaseType();
			ParameterList pl = ct.getParameterList();

			ValuesEmulator.put(pipeline, "baseType", bt);
			// When no parameter list is returned, "parameterList" is simply left unset while
			// baseType is still written.
			if (pl != null)
			{
				Values pList = new Values();
				Enumeration en = pl.getNames();
				while (en.hasMoreElements())
				{
					String n = (String) en.nextElement();
					ValuesEmulator.put(pList, n, pl.get(n));
				}
				ValuesEmulator.put(pipeline, "parameterList", pList);
			}
		}
		catch (ParseException pe)
		{
			// Parse errors are rethrown with the message text only; the original exception is not
			// kept as the cause.
			throw new ServiceException(pe.getMessage());
		}
		// --- <<IS-END>> ---
	}

	// ==================================================================
	public static final void getHeaderStream (IData pipeline)
		throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(getHeaderStream)>> ---
		// @sigtype java 3.5
		// [i] object:0:required mimeHeader
		// [o] object:0:required headerStream
		Object o = ValuesEmulator.get(pipeline, "mimeHeader");
		// mimeHeader must be an IData document whose keys are header names and whose values are
		// header values.
		if (o == null || !(o instanceof IData))
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "mimeHeader"));
		IData header = (IData)o;
		
		byte []CRLF = new byte[]{(byte)0x0d, (byte)0x0a};
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		IDataCursor c = header.getCursor();
		// Each entry becomes one "Name: value" line ended by CRLF, in the document's order; values
		// are joined by string concatenation, so non-string values use their toString form.
		while(c.next())
		{
			utilImpl.writeToBA(baos, c.getKey()+": "+c.getValue());
			utilImpl.writeToBA(baos, CRLF);
		}
		// make sure we have an empty line at the end
		utilImpl.writeToBA(baos, CRLF);
		c.destroy();
		
		// The whole block is built in memory; for {Content-Type: text/plain} the stream holds
		// "Content-Type: text/plain" followed by CRLF and one more CRLF closing the header
		// section.
		ValuesEmulator.put(pipeline, "headerStream", new ByteArrayInputStream(baos.toByteArray()));
		// --- <<IS-END>> ---
	}

	// ==================================================================
	public static final void getMessageDigest (IData pipeline)
		throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(getMessageDigest)>> ---
		// @sigtype java 3.5
		// [i] object:0:required messageDigestHolder
		// [o] field:0:required messageDigest
		Object obj = ValuesEmulator.get(pipeline, "messageDigestHolder");
		// The holder is the Vector returned as messageDigestHolder by getMimeInputStream.
		if (obj == null || !(obj instanceof Vector))
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "messageDigestHolder"));
		Vector v = (Vector)obj;
		// Exactly one element is required; the holder stays empty until the writer thread has
		// written all data and stored its digest, so the returned stream must be read to its end
		// before this service is called.
		if (v.size() != 1)
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000006"));
	
		ValuesEmulator.put(pipeline, "messageDigest", (String)v.firstElement());
		// --- <<IS-END>> ---
	}

	// ==================================================================
	public static final void getMessageDigestFromDIS (IData pipeline)
		throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(getMessageDigestFromDIS)>> ---
		// @sigtype java 3.5
		// [i] object:0:required digestInputStream
		// [o] field:0:required messageDigest
		Object obj = ValuesEmulator.get(pipeline, "digestInputStream");
		if (obj == null || !(obj instanceof DigestInputStream))
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "digestInputStream"));
		DigestInputStream dis = (DigestInputStream)obj;
		// The digest covers only the bytes read through the stream so far, so the stream should be
		// fully consumed first.
		MessageDigest d = dis.getMessageDigest();
	
		// digest() completes the computation and resets the MessageDigest, so a second call
		// reports the digest of any bytes read after this one; the result is Base64 text.
		ValuesEmulator.put(pipeline, "messageDigest", new String(Base64.encode(d.digest())));
	
		// --- <<IS-END>> ---
	}

	// ==================================================================
	public static final void getMimeInputStream (IData pipeline)
		throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(getMimeInputStream)>> ---
		// @sigtype java 3.5
		// [i] object:0:required mimeData
		// [i] field:0:optional createDigest
		// [i] field:0:optional digestAlgorithm
		// [i] field:0:optional digestHeader
		// [o] object:0:required stream
		// [o] object:1:optional messageDigestHolder
		Object obj = ValuesEmulator.get(pipeline, "mimeData");
		// mimeData must be a MimeData; any other value or a missing one is rejected.
		if (obj == null || !(obj instanceof MimeData))
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "mimeData"));
		final MimeData mimeData = (MimeData)obj;
	
		final String createDigest = ValuesEmulator.getString(pipeline, "createDigest"); // "yes" --> return the computed digest.
		final String digestAlgorithm = ValuesEmulator.getString(pipeline, "digestAlgorithm"); // "SHA-1" or "MD5"
	
		final String digestHeader = ValuesEmulator.getString(pipeline, "digestHeader");
	
		final Vector obval = new Vector(1); // for returning digest computed during writing.
		final Exception[] failure = new Exception[1]; // the writer's error, for the reader.
		
		PipedOutputStream os = new PipedOutputStream();
		try
		{
			// The pipe couples this thread to the writer thread: the caller must read from
			// "stream", or the writer blocks once the pipe buffer fills and never finishes.
			// A failed write reaches the reader as an IOException where the written data ends.
			final PipedInputStream pin = new PipedInputStream(os)
			{
				// Reaching the end of the pipe after a write failure raises an IOException that
				// wraps the writer's exception; a clean end still returns -1.
				public synchronized int read() throws IOException
				{
					int c = super.read();
					if (c < 0 && failure[0] != null)
						throw new IOException(failure[0]);
					return c;
				}
			};
			// A final alias is needed so the anonymous writer can use the output end of the pipe.
			final PipedOutputStream pos = os;
			
			// write the MIME data into the pipe on a separate thread while the caller reads from it
			Thread thd =  new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// The writer gets its own small IData rather than the caller's pipeline,
						// so Mime.writeToStream's outputs do not appear in the pipeline.
						IData temp = IDataFactory.create();
						ValuesEmulator.put(temp, "outputStream", pos);
						// The digest inputs are passed whenever createDigest is present, but a
						// digest is collected below only when its value is "yes", compared without
						// case.
						if (createDigest != null)
						{
							ValuesEmulator.put(temp, "createDigest", createDigest);
							ValuesEmulator.put(temp, "digestAlgorithm", digestAlgorithm);
						}
						if (digestHeader != null)
							ValuesEmulator.put(temp, "digestHeader", digestHeader);
						
						ValuesEmulator.put(temp, "mimeData", mimeData);
						
						// This call blocks each time the pipe buffer is full, until the reader
						// takes more bytes.
						Mime.writeToStream(temp);
						
						// The digest is added before the finally block closes the pipe, so a
						// reader that has seen the end of the stream after a clean write finds it
						// in the holder.
						if (createDigest != null && createDigest.equalsIgnoreCase("yes"))
							obval.addElement(ValuesEmulator.getString(temp, "messageDigest"));
					}
					catch(Exception e)
					{
						// The failure is recorded before the pipe is closed, so the reader finds
						// it when it reaches the end of the data.
						failure[0] = e;
						try
						{
							// On failure the pipe is closed early so the reader gets the error
							// instead of waiting for data that will never come; no digest is added
							// to obval in that case.
							pos.close();
						} catch (IOException ex){}
						return;
					}
					finally
					{
						try
						{
							// Closing the output end is what signals end of stream to the reader;
							// it runs on both success and failure.
							pos.close();
						} catch (IOException ex){}
					}
				}
			}, "util.mime.getMimeInputStream");
			// The thread is started before the stream is returned, and the service returns at
			// once; no data need have been written yet.
			thd.start();
			ValuesEmulator.put(pipeline, "stream", pin);
			
			// The holder is handed out empty now and filled by the writer thread later, as
			// getMessageDigest expects.
			if (createDigest != null && createDigest.equalsIgnoreCase("yes"))
			{
					ValuesEmulator.put(pipeline, "messageDigestHolder", obval);
			}
		}
		catch(IOException ee)
		{
			// Connecting the pipe can throw IOException; it is rethrown with its message only.
			throw new ServiceException(ee.getMessage());
		}
		// --- <<IS-END>> ---
	}

	// ==================================================================
	public static final void getMimeRawInputStream (IData pipeline)
		throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(getMimeRawInputStream)>> ---
		// @sigtype java 3.5
		// [i] object:0:required mimeData
		// [o] object:0:required stream
		IDataCursor ic = pipeline.getCursor();
		try
		{
			//get MimeData
			MimeData data = null;
			if(ic.first("mimeData"))
			{
				// A "mimeData" value of another type throws ClassCastException, which is not
				// caught by the handlers below.
				data= (MimeData)ic.getValue();
			}
			if(data == null)
			{
				throw new ServiceException("MimeData cannot be null");
			}
			
			MimePart msg = data._thisPart;
			InputStream myStream = null;
			
			// Only MimeMessage and MimeBodyPart expose getRawInputStream, which gives the body
			// still in its transfer encoding; any other part type, or none, is rejected.
			if (msg instanceof MimeMessage)
			{
				myStream = ((MimeMessage)msg).getRawInputStream();
			}
			else
			if (msg instanceof MimeBodyPart)
			{
				myStream = ((MimeBodyPart)msg).getRawInputStream();
			}
			else
			{
				String className = msg == null ? "null" : msg.getClass().getName();
				String[] aStrs = new String[] {className};
				throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000006.000007",aStrs));
			}
			
			// prepend the header also...
			StringBuffer sb = new StringBuffer();
			
			// The headers are rebuilt as "Name: value" lines ended by CRLF plus one blank line, so
			// the resulting stream is a full part: headers followed by the raw body.
			Enumeration headers = msg.getAllHeaders();
			while (headers.hasMoreElements())
			{
				Header h = (Header)headers.nextElement();
				sb.append(h.getName() + ": " + h.getValue());
				sb.append("\r\n");
			}
			sb.append("\r\n");		
			
			// The header text is encoded as UTF-8 before being joined to the body bytes.
			byte []b = sb.toString().getBytes("UTF8");
			InputStream istm = null;
			
			// A body backed by a SharedInputStream keeps that kind through
			// SharedSequencedInputStream; other bodies are joined with a SequenceInputStream and
			// buffered.
			if (myStream instanceof SharedInputStream)
			{
				istm = new SharedSequencedInputStream(b, (SharedInputStream)myStream);
			}
			else
			{
				istm = new BufferedInputStream(new SequenceInputStream(new ByteArrayInputStream(b), myStream));
			}
			
			//create the stream
			if(ic.first("stream"))
			{
				// An existing "stream" entry is replaced; otherwise the new stream is appended at
				// the end of the pipeline.
				ic.setValue(istm);
			}
			else
			{
				ic.last();
				ic.insertAfter("stream", istm);
			}	
			
		}
		catch(UnsupportedEncodingException uee)
		{
		}
		catch(MessagingException me)
		{
			// Messaging and I/O errors are passed to MimeDataUtil.wrapException with this class's
			// major number and the matching error code.
			MimeDataUtil.wrapException(me, iMajor, ERR_MESSAGING);
		}
		catch(IOException ioe)
		{
			MimeDataUtil.wrapException(ioe, iMajor, ERR_IO);
		}
		finally
		{
			// The cursor is released whether or not an error occurred.
			ic.destroy();
		}
		// --- <<IS-END>> ---
	}

	// ==================================================================
	public static final void getStreamMimeHeader (IData pipeline)
		throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(getStreamMimeHeader)>> ---
		// @sigtype java 3.5
		// [i] object:0:required stream
		// [i] field:0:optional removeHeaders
		// [i] object:0:optional bodyPart
		// [i] field:0:optional getContentLength
		// [o] object:0:required mimeHeader
		Object stream = ValuesEmulator.get(pipeline, "stream");
		if (stream == null || !(stream instanceof InputStream))
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "stream"));
		// Names listed in removeHeaders are matched without case and left out of the result.
		String [] removeHeaders = ValuesEmulator.getStringArray(pipeline, "removeHeaders");
		
		// if bodyPart is passed, check if its encoding is base64, then need to base64 decode stream before processing
		Object obj = ValuesEmulator.get(pipeline, "bodyPart");
		String encoding = null;
		// The optional bodyPart only supplies the transfer encoding; if it cannot be read the
		// error is ignored and the stream is parsed as it is.
		if (obj != null && obj instanceof MimeData)
		{
			MimeData bodyPart = (MimeData)obj;
			try
			{
				encoding = bodyPart._thisPart.getEncoding();
			}
			catch(Exception me)
			{
					
			}
		}
		
		boolean getContentLength = false;
		String gcl = ValuesEmulator.getString(pipeline, "getContentLength");
		// Only the value "true", in any case, turns on the Content-Length entry.
		if (gcl != null && gcl.equalsIgnoreCase("true"))
			getContentLength = true;
		
		IData h = IDataFactory.create();
		String str = null;
		int ix = 0;
		try
		{
			InternetHeaders ih = null;
			// For Base64 parts the whole stream is read as text, decoded, and the headers are
			// parsed from the decoded bytes; convertInputStreamToString closes the stream in this
			// branch.
			if(encoding != null && encoding.equalsIgnoreCase("Base64"))
			{
				// convert stream to string
				String inputStreamString = convertInputStreamToString((InputStream) stream);
				String decoded = Base64.decode(inputStreamString);
				ih = new InternetHeaders(new ByteArrayInputStream(decoded.getBytes()));
			}
			else
			ih=  new InternetHeaders((InputStream)stream);
			// InternetHeaders has already consumed the stream up to the blank line that ends the
			// header section.
			Enumeration e = ih.getAllHeaderLines();
			while (e.hasMoreElements())
			{
				str = (String)e.nextElement();
				ix = str.indexOf(':');
				// Lines with no colon, or with the colon first, have no name and are skipped.
				if (ix > 0)
				{
					String hn = str.substring(0, ix);
					// Folding characters become spaces and the ends are trimmed; for example, " a"
					// CR LF TAB "b" after the colon becomes "a   b" with three spaces.
					String hv = str.substring(ix+1).replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
					
					boolean toBeAdded = true;
					for (int i=0; removeHeaders != null && i < removeHeaders.length && toBeAdded; ++i)
						if (hn.equalsIgnoreCase(removeHeaders[i]))
							toBeAdded = false;
				
					if (toBeAdded)
						ValuesEmulator.put(h, hn, hv);
				}
			}
			
			if (getContentLength)
			try 
			{
				// The length is the stream's available() count after the headers were read; for a
				// ByteArrayInputStream that is exactly the remaining body bytes, for other streams
				// it can be less.
				ValuesEmulator.put(h, "Content-Length", Integer.toString(((InputStream)stream).available()));
			}
			catch (Exception ee)
			{
				// A failure here is only logged at debugLevel; the header document is still
				// returned without Content-Length.
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000004.000006", ee.getMessage()));
			}
			
			ValuesEmulator.put(pipeline, "mimeHeader", h);
		}
		catch (MessagingException e)
		{
			throw new ServiceException(e.getMessage());
		}
		// --- <<IS-END>> ---
	}

	// ==================================================================
	public static final void getmicalg (IData pipeline)
		throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(getmicalg)>> ---
		// @sigtype java 3.5
		// [i] field:0:required contentType
		// [o] field:0:required micalg
		// [o] field:0:required digestAlgorithm
		String contentType = ValuesEmulator.getString(pipeline, "contentType");
		
		// An empty string is rejected like a missing one.
		if (contentType == null || contentType.length()==0)
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "contentType"));
		
		// These defaults are returned when there is no micalg parameter, when its value is not
		// recognised, and when the content type fails to parse.
		String micalg = "sha1";
		String digestAlgorithm = "SHA-1";
		try
		{
			ContentType ct = new ContentType(contentType);
			String mic_alg = ct.getParameter("micalg");
			if (mic_alg != null)
			{
				// For example, micalg=rsa-md5 yields micalg "md5" and digestAlgorithm "MD5", while
				// micalg=sha-256 matches neither branch and stays "sha1" and "SHA-1".
				if (mic_alg.equalsIgnoreCase("SHA") ||
					mic_alg.equalsIgnoreCase("SHA-1") ||
					mic_alg.equalsIgnoreCase("SHA1") ||
					mic_alg.equalsIgnoreCase("RSA-SHA1"))
					{
						micalg = "sha1";
						digestAlgorithm = "SHA-1";
					}
				else
				if (mic_alg.equalsIgnoreCase("MD5") ||
					mic_alg.equalsIgnoreCase("RSA-MD5"))
					{
						micalg = "md5";
						digestAlgorithm = "MD5";
					}
			}
		}
		catch (Exception pe)
		{
		}
		// digestAlgorithm is a JCA name that setDigestInputStream can pass to
		// MessageDigest.getInstance.
		ValuesEmulator.put(pipeline, "micalg", micalg);
		ValuesEmulator.put(pipeline, "digestAlgorithm", digestAlgorithm);
		// --- <<IS-END>> ---
	}

	// ==================================================================
	public static final void getMimeBodyPart (IData pipeline)
		throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(getMimeBodyPart)>> ---
		// @sigtype java 3.5
		// [i] object:0:required mime
		// [i] field:0:required partNo
		// [o] object:0:required mimePart
		// [o] object:1:required mimeAttachment
		IDataCursor pipelineCursor = pipeline.getCursor();
		Object o = null;
		
		o = ValuesEmulator.get(pipeline, "mime");
		String partNo = ValuesEmulator.getString(pipeline, "partNo");
		
		int i = 0;
		try
		{
		   // A missing or non-numeric partNo leaves the index at 0.
		   i = Integer.parseInt(partNo);
		}
		catch(Exception e)
		{
			// partNo is not a number; use the first part.
			
		}
		MimeData fullMime = null;
		// If "mime" is not a MimeData, fullMime stays null, and the call below fails with an
		// exception that is rethrown as a ServiceException.
		if (o instanceof MimeData)
		{
			fullMime = (MimeData)o;
		}
		MimeData partEDIINT = null;
		try {
			// An index outside the message's parts also ends up here and is reported through the
			// same ServiceException.
			partEDIINT = fullMime.getBodyPart(i);
		} catch (Exception e) {
			
			e.printStackTrace();
			throw new ServiceException(e.toString());
		}
		ValuesEmulator.put (pipeline, "mimePart", partEDIINT);
		int count = fullMime.getPartCount();
		
		// Every part after the selected one becomes an attachment; for example, four parts and
		// partNo 1 give part 1 as mimePart and parts 2 and 3 as mimeAttachment, while selecting
		// the last part leaves mimeAttachment unset.
		if(count > i+1)
		{
	        List<MimeData> list = new ArrayList<MimeData>();
	        for(int j=i+1; j<count; j++) 
	        { 
	            list.add(fullMime.getBodyPart(j)); 
	        } 
	        MimeData [] attachments = list.toArray(new MimeData[list.size()]);
	        ValuesEmulator.put(pipeline, "mimeAttachment", attachments);
		}
		// The cursor is not used for reading or writing and is only released here.
		pipelineCursor.destroy();
		// --- <<IS-END>> ---
	}

	// ==================================================================
	public static final Values init (Values in)
	{
		// --- <<IS-START(init)>> ---
		Values out = in; 
		
		// The default command map is modified directly and then set back as the default.
		MailcapCommandMap mccm = (MailcapCommandMap)MailcapCommandMap.getDefaultCommandMap();
				
		// Registration is skipped when the handler for application/x-pkcs7-mime is already a
		// TNDataContentHandler, so repeated calls do not add the entries again.
		Object obj = mccm.createDataContentHandler("application/x-pkcs7-mime");
		if(!(obj instanceof TNDataContentHandler))
		{
			// Both the x-pkcs7-mime and pkcs7-mime types are mapped to TNDataContentHandler.
			mccm.addMailcap("application/x-pkcs7-mime;;       x-java-content-handler=wm.EDIINT.util.mime.TNDataContentHandler");
			mccm.addMailcap("application/pkcs7-mime;;         x-java-content-handler=wm.EDIINT.util.mime.TNDataContentHandler");
			MailcapCommandMap.setDefaultCommandMap(mccm);
		}
				
		// --- <<IS-END>> ---
		return out;
		
	}

	// ==================================================================
	public static final void isCompressed (IData pipeline)
		throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(isCompressed)>> ---
		// @sigtype java 3.5
		// [i] object:0:required mimeData
		// [o] field:0:required isCompressed
		IDataCursor pipelineCursor = pipeline.getCursor();
		// The result is "false" unless a non-null mimeData with a matching content type is found.
		boolean compressed = false;
		try
		{
			if (pipelineCursor.first("mimeData"))
			{
				MimeData mimeData = (MimeData)pipelineCursor.getValue();
				if (mimeData != null)
				{
					// The check looks only at the content type string, not at the body.
					compressed = mimeUtil._isCompressed(mimeData.getContentType());
				}
			}
		}
		catch( javax.mail.internet.ParseException pe)
		{
			// On a parse error the service returns, but the finally block still stores "false".
			return;
		}
		finally
		{
			// The finally block writes isCompressed on every path, including when an exception
			// propagates, replacing an existing value or appending a new one.
			String val = compressed ? "true" : "false";
			if(pipelineCursor.first("isCompressed"))
			{
				pipelineCursor.setValue(val);
			}
			else
			{
				//insert the new one
				pipelineCursor.last();
				pipelineCursor.insertAfter("isCompressed", val);
			}
			pipelineCursor.destroy();
		}
		// --- <<IS-END>> ---
	}

	// ==================================================================
	public static final void processCompressedData (IData pipeline)
		throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(processCompressedData)>> ---
		// @sigtype java 3.5
		// [i] object:0:required mimeSrc
		// [i] object:0:optional mimeData
		// [o] object:0:optional mimeData
		MimePart msg                = null;
		MimeData md                 = null;
		
		Object o = ValuesEmulator.get(pipeline, "mimeSrc");
		Properties props = System.getProperties();
		Session session     = Session.getDefaultInstance(props, null);
		
		try
		{
			// A byte array is treated as a stream over its bytes.
			if (o instanceof byte[])
				o = new ByteArrayInputStream((byte[])o);
		
			if (o instanceof InputStream)
			{
				InputStream inStream = (InputStream) o;
				// marked, so that a failed parse below can start again from the beginning
				if (!inStream.markSupported())
					inStream = new BufferedInputStream(inStream);
				// Marking with Integer.MAX_VALUE lets the reset below replay everything read so
				// far; a BufferedInputStream keeps those bytes in memory to do so.
				inStream.mark(Integer.MAX_VALUE);
				try
				{
					msg = new MimeMessage_WM(session, inStream);
				}
				catch(Exception me)
				{
					// try MimeBodyPart_WM for case with the starting mime headers being stripped off
					try
					{
						// If parsing as a full message fails, the stream is parsed again from its
						// start as a body part, for input whose leading MIME headers have been stripped.
						inStream.reset();
						msg = new MimeBodyPart_WM(inStream);
					}
					catch(Exception me1)
					{
						throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000006.000003"));
					}					
				}
			}
			else
			if (o instanceof MimeData)
			{
				// A MimeData must already be parsed so that its part is available; an unparsed one
				// is rejected.
				md = (MimeData)o;
				if (!md.isParsed())
					throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000006.000004"));
				msg = md._thisPart;
			}
			else
				throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000006.000005"));
				
			// getInputStream returns the content with its transfer encoding removed, which is what
			// the inflater reads.
			InputStream myContent = msg.getInputStream();
			
			InputStream inflaterStream = null;
			// decompress the content and parse it as a new body part
			inflaterStream = new BaseInflaterStream_WM(myContent);
			// The inflated bytes are parsed as a complete body part, headers included.
			MimeData mdout = new MimeData(new MimeBodyPart_WM(inflaterStream), true);
			
			// The new part and the pipeline are passed to Mime.checkSMime before the result is
			// stored.
			Mime.checkSMime(mdout, pipeline);
			// The result replaces any incoming "mimeData" value.
			ValuesEmulator.put(pipeline, "mimeData", mdout);		
		}
		catch(MessagingException me)
		{
			// Errors go to MimeDataUtil.wrapException with this class's major number and the
			// matching error code.
			MimeDataUtil.wrapException(me, iMajor, ERR_MESSAGING);
		}
		catch(IOException ioe)
		{
			MimeDataUtil.wrapException(ioe, iMajor, ERR_IO);
		}
		// --- <<IS-END>> ---
	}

	// ==================================================================
	public static final void removeHeader (IData pipeline)
		throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(removeHeader)>> ---
		// @sigtype java 3.5
		// [i] object:0:required mimeHeader
		// [i] field:0:required removeHeaders
		// [o] object:0:required newHeader
		Object obj = ValuesEmulator.get(pipeline, "mimeHeader");
		if (obj == null || !(obj instanceof IData))
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "mimeHeader"));
		IData hdrs = (IData)obj;
		IDataCursor c = hdrs.getCursor();
		
		// A missing removeHeaders list copies every entry unchanged.
		String [] hh = ValuesEmulator.getStringArray(pipeline, "removeHeaders");
		
		boolean toBeAdded = true;
	
		// reconstruct the document..
		IData temp = IDataFactory.create();
		// Each insertAfter moves the cursor onto the new entry, so the copy keeps the original
		// order.
		IDataCursor tempCursor = temp.getCursor();
		while (c.next())
		{
			String key1 = c.getKey();
			toBeAdded = true;
			// Header names are compared without case, so "content-type" removes "Content-Type".
			for (int i=0; hh != null && i < hh.length && toBeAdded; ++i)
			{
				if (key1.equalsIgnoreCase(hh[i]))
					toBeAdded = false;
			}
	
			if (toBeAdded)
				tempCursor.insertAfter(key1, c.getValue());
		}
		c.destroy();
		tempCursor.destroy();
		
		// The result is a new document; the input mimeHeader is left unchanged.
		ValuesEmulator.put(pipeline, "newHeader", temp);
		// --- <<IS-END>> ---
	}

	// ==================================================================
	public static final void setDigestInputStream (IData pipeline)
		throws com.wm.app.b2b.server.ServiceException
	{
		// --- <<IS-START(setDigestInputStream)>> ---
		// @sigtype java 3.5
		// [i] object:0:required stream
		// [i] field:0:required digestAlgorithm
		// [o] object:0:required digestInputStream
		Object obj = ValuesEmulator.get(pipeline, "stream");
		if (obj == null || !(obj instanceof InputStream))
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "stream"));
		String algorithm = ValuesEmulator.getString(pipeline, "digestAlgorithm");
		// An empty algorithm name is rejected like a missing one.
		if (algorithm == null || algorithm.length()==0)
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "digestAlgorithm"));
	
		try
		{
			// The name must be a JCA digest name such as "SHA-1" or "MD5"; an unknown name fails
			// and is rethrown with its message.
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			// The digest is updated as the caller reads; getMessageDigestFromDIS reports it once
			// the stream has been consumed.
			DigestInputStream dis = new DigestInputStream((InputStream)obj, digest);
			ValuesEmulator.put(pipeline, "digestInputStream", dis);
		}
		catch(java.lang.Exception e)
		{
			throw new ServiceException(e.getMessage());
		}
		// --- <<IS-END>> ---
	}

	// --- <<IS-START-SHARED>> ---
	public static String convertInputStreamToString(InputStream ists)
	{
		// A null stream yields an empty string.
		if (ists != null)
		{
			StringBuilder sb = new StringBuilder();
			String line;

			try
			{
				// Bytes are decoded as UTF-8 and read line by line.
				BufferedReader br = new BufferedReader(new InputStreamReader(ists, "UTF-8"));
				while ((line = br.readLine()) != null)
				{
					// Every line, including the last, ends with a single LF; for example, "ab"
					// CRLF "cd" becomes "ab" LF "cd" LF.
					sb.append(line).append("\n");
				}
			}
			catch (Exception ee)
			{

			}
			finally
			{
				try
				{
					// The stream is closed on every path, so the caller cannot read from it
					// afterwards.
					ists.close();
				}
				catch (Exception e)
				{

				}
			}
			return sb.toString();
		}
		else
		{
			return "";
		}

	}
	/**
	 * Log level passed to SystemLog2 when reading Content-Length fails.
	 */
	static final int        debugLevel = 6;
	/**
	 * Resource bundle used to format every ServiceException message in these services.
	 */
	private static EDIINTRes res = new EDIINTRes();
	private static final String ERR_UNKNOWN_MIME_PART = "1005";
	/**
	 * Code passed to MimeDataUtil.wrapException for MessagingException failures.
	 */
	private static final String ERR_MESSAGING = "1003";
	/**
	 * Code passed to MimeDataUtil.wrapException for IOException failures.
	 */
	private static final String ERR_IO = "1004";
	// --- <<IS-END-SHARED>> ---
}
