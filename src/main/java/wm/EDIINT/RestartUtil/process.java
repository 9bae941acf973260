/*
 * Copies an input stream into a file through an 8 KB buffer. Any I/O failure becomes a
 * ServiceException that keeps only the message text.
 */
package wm.EDIINT.RestartUtil;

import com.wm.app.b2b.server.ServiceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class process {

	/**
	 * Writes the stream to the file, replacing it; closeInput closes the stream when done.
	 */
	public static void copyToFile(File file, InputStream is, boolean closeInput) throws ServiceException {
		try (OutputStream os = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) >= 0) {
				os.write(buffer, 0, n);
			}
		} catch (IOException e) {
			throw new ServiceException(e.getMessage());
		} finally {
			// Runs after a failed copy too. Errors while closing are swallowed, so they cannot
			// hide the copy's own outcome.
			if (closeInput) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
