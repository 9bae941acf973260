package wm.EDIINT.util.mime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * Reads and writes PKCS #7 MIME content (application/pkcs7-mime, application/x-pkcs7-mime) as
 * bytes: content is read as a stream, and written from a byte array or a stream.
 */
public class TNDataContentHandler implements DataContentHandler
{
	/**
	 * The representation class is InputStream, matching what getContent returns.
	 */
	private static final ActivationDataFlavor FLAVOR = new ActivationDataFlavor(InputStream.class, "application/pkcs7-mime", "PKCS7 content");

	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { FLAVOR };
	}

	public Object getTransferData(DataFlavor df, DataSource ds) throws IOException
	{
		// Any other flavor gives null rather than an exception.
		return FLAVOR.equals(df) ? getContent(ds) : null;
	}

	public Object getContent(DataSource ds) throws IOException
	{
		return ds.getInputStream();
	}

	public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException
	{
		// Only byte arrays and streams are written. A stream is read to its end but not closed,
		// and anything else, null included, fails with IOException.
		if (obj instanceof byte[])
			os.write((byte[]) obj);
		else if (obj instanceof InputStream)
			((InputStream) obj).transferTo(os);
		else
			throw new IOException("Cannot write " + (obj == null ? "null" : obj.getClass().getName()) + " as " + mimeType);
	}
}
