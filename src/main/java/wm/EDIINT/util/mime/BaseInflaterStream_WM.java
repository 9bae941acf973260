/*
 * Decompresses CMS compressed data as the caller reads. The constructor parses the CMS structure,
 * and FilterInputStream then passes reads through to the expanded content stream from Bouncy
 * Castle.
 */
package wm.EDIINT.util.mime;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.cms.CMSCompressedDataParser;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;

/**
 * Reads the content of CMS compressed-data (RFC 3274, zlib): the reverse of BaseDeflaterStream_WM.
 */
public class BaseInflaterStream_WM extends FilterInputStream
{
	public BaseInflaterStream_WM(InputStream compressed) throws IOException
	{
		// super must be the constructor's first call, so the parsing sits in a static helper. A
		// parse failure surfaces here as an IOException.
		super(open(compressed));
	}

	private static InputStream open(InputStream compressed) throws IOException
	{
		try
		{
			return new CMSCompressedDataParser(compressed).getContent(new ZlibExpanderProvider()).getContentStream();
		}
		catch (CMSException ce)
		{
			throw new IOException(ce.getMessage(), ce);
		}
	}
}
