/*
 * Builds the compressed form of a whole stream in memory and hands it back as a readable stream.
 * Callers therefore see only IOException, whether reading or the Bouncy Castle CMS step fails.
 */
package wm.EDIINT.util.mime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.cms.CMSCompressedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.ZlibCompressor;

public final class BaseDeflaterStream_WM
{
	/**
	 * The source compressed as CMS compressed-data with zlib (RFC 3274), DER encoded.
	 */
	public static InputStream getSrcFromCompressed(InputStream src) throws IOException
	{
		try
		{
			CMSCompressedDataGenerator gen = new CMSCompressedDataGenerator();
			// readAllBytes buffers the entire source, so memory grows with the message size. The
			// source stream is not closed here.
			byte[] der = gen.generate(new CMSProcessableByteArray(src.readAllBytes()), new ZlibCompressor()).getEncoded();
			return new ByteArrayInputStream(der);
		}
		catch (CMSException ce)
		{
			throw new IOException(ce.getMessage(), ce);
		}
	}
}
