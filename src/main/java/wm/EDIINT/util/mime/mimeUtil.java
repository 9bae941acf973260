package wm.EDIINT.util.mime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParseException;

public final class mimeUtil
{
	/**
	 * True for S/MIME compressed data (RFC 3274): application/pkcs7-mime (or x-pkcs7-mime) with
	 * smime-type=compressed-data.
	 */
	public static boolean _isCompressed(String contentType) throws ParseException
	{
		if (contentType == null)
			return false;
		// The constructor throws ParseException for a malformed header. match compares only the
		// primary and sub type, ignoring parameters.
		ContentType ct = new ContentType(contentType);
		// A missing smime-type parameter gives false.
		return (ct.match("application/pkcs7-mime") || ct.match("application/x-pkcs7-mime"))
			&& "compressed-data".equalsIgnoreCase(ct.getParameter("smime-type"));
	}

	/**
	 * The part as it is written, headers and body: the content that gets compressed.
	 */
	public static InputStream getCompressedPartStream(MimePart part) throws IOException
	{
		// The whole part is buffered in memory before it is returned as a stream.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			part.writeTo(bos);
		}
		catch (MessagingException me)
		{
			throw new IOException(me.getMessage(), me);
		}
		return new ByteArrayInputStream(bos.toByteArray());
	}
}
