package wm.EDIINT;

import com.wm.app.b2b.server.Main;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Starts the package once in the stand-in host, as its manifest says, and invokes services by name. */
final class Host {
	static File root;

	/**
	 * Synchronized and guarded by root, so the package starts once per JVM however many test
	 * classes call this.
	 */
	static synchronized void start() throws Exception {
		if (root != null)
			return;
		// The packages and FTP roots sit under a new temporary directory, so each run starts
		// empty.
		root = Files.createTempDirectory("ediint").toFile();
		System.setProperty("wm.server.packages", new File(root, "packages").getPath());
		System.setProperty("wm.server.ftpRoot", new File(root, "ftp").getPath());
		System.setProperty("wm.server.user", "Administrator");
		System.setProperty("wm.server.privileges", "fp_view_tn_props,fp_edit_tn_props");
		Main.startPackage();
	}

	/** Invokes the service on a pipeline of the given key/value pairs and returns the pipeline. */
	static IData invoke(String service, Object... pairs) throws Exception {
		IData pipeline = IDataFactory.create();
		// pairs alternate key and value. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2)
			ValuesEmulator.put(pipeline, (String) pairs[i], pairs[i + 1]);
		return Service.doInvoke(NSName.create(service), pipeline);
	}

	/** The message of the ServiceException that the service throws. */
	static String error(String service, Object... pairs) throws Exception {
		try {
			invoke(service, pairs);
		} catch (ServiceException e) {
			return e.getMessage();
		}
		// Reached only when the service succeeds. Exceptions other than ServiceException
		// propagate.
		throw new AssertionError(service + " did not fail");
	}

	static String get(IData pipeline, String key) {
		return ValuesEmulator.getString(pipeline, key);
	}

	static InputStream stream(String s) {
		// ISO-8859-1 maps each char below 256 to one byte and back, so text(stream(s)) returns s
		// for such strings.
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	static String text(InputStream is) throws Exception {
		return new String(is.readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	static File configFile() {
		// Valid only after start has set root.
		return new File(new File(new File(root, "packages"), "WmEDIINT/config"), "properties.cnf");
	}
}
