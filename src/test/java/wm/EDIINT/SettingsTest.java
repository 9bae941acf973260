/*
 * Tests the services and admin page that read and write the package's properties file and publish
 * its values as system properties. The tests change shared state: the privilege list, the packages
 * folder, system properties and the file itself. After each test, restore puts all of these back.
 * getMailHost splits a host:port value. Services report errors through a message output rather
 * than by throwing.
 */
package wm.EDIINT;

import static org.junit.Assert.*;
import static wm.EDIINT.Host.*;

import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {

	@BeforeClass
	public static void startPackage() throws Exception {
		Host.start();
	}

	@After
	public void restore() throws Exception {
		// Grants both the view and the edit privilege again, since several tests narrow or empty
		// this list.
		System.setProperty("wm.server.privileges", "fp_view_tn_props,fp_edit_tn_props");
		// Points the package lookup back at the test folder after setReportsAMissingFile moves it
		// elsewhere.
		System.setProperty("wm.server.packages", new File(root, "packages").getPath());
		// Overwrites whatever a test saved with the shipped file.
		Files.copy(Paths.get("packages/WmEDIINT/config/properties.cnf"), configFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
		// init runs after the copy so the package starts each test from the shipped settings.
		invoke("wm.EDIINT.util:init");
	}

	/**
	 * Reads the file afresh from disk each time, so assertions see what the service actually
	 * wrote.
	 */
	private static Properties saved() throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(configFile())) {
			p.load(in);
		}
		return p;
	}

	@Test
	public void propertyGetsAndSetWritesTheFile() throws Exception {
		IData out = invoke("wm.EDIINT.util:EDIINTProperty");
		// The get form uses short names: mailhost is stored as wm.EDIINT.SMTPHost.
		assertEquals("smtp.company.com", get(out, "mailhost"));
		assertEquals("True", get(out, "persistSentAttachments"));
		// "x" is not a usable retry count, so the file keeps 5 for AS2RestartRetryCount while the
		// mail host is written.
		invoke("wm.EDIINT.util:EDIINTProperty", "action", "set", "mailhost", "mail.example.com", "AS2RestartRetryCount", "x");
		assertEquals("mail.example.com", saved().getProperty("wm.EDIINT.SMTPHost"));
		assertEquals("5", saved().getProperty("wm.EDIINT.AS2RestartRetryCount"));
		// A set leaves the version key at 8.2.1.
		assertEquals("8.2.1", saved().getProperty("wm.EDIINT.version"));
	}

	@Test
	public void setReportsAMissingFile() throws Exception {
		// With packages pointing at a folder that does not exist, the properties file cannot be
		// found.
		System.setProperty("wm.server.packages", new File(root, "none").getPath());
		IData out = invoke("wm.EDIINT.util:EDIINTProperty", "action", "set", "mailhost", "mail.example.com");
		assertTrue(get(out, "message").startsWith("Error The properties file "));
		// A failed set leaves the system property at its old value.
		assertEquals("smtp.company.com", System.getProperty("wm.EDIINT.SMTPHost"));
	}

	@Test
	public void adminViewListsTheSettings() throws Exception {
		IData out = invoke("wm.EDIINT.portal.admin:property", "action", "view");
		// A successful view returns an empty message and the settings as key=value lines ending in
		// \n.
		assertEquals("", get(out, "message"));
		assertTrue(get(out, "settings").contains("wm.EDIINT.SMTPHost=smtp.company.com\n"));
		// With no privileges even viewing is refused, and the message names the user.
		System.setProperty("wm.server.privileges", "");
		out = invoke("wm.EDIINT.portal.admin:property");
		assertTrue(get(out, "message").startsWith("Error The user Administrator may not view"));
	}

	@Test
	public void adminChangeNeedsTheEditPrivilege() throws Exception {
		// View alone is not enough to change settings. Neither the system property nor the file
		// changes.
		System.setProperty("wm.server.privileges", "fp_view_tn_props");
		IData out = invoke("wm.EDIINT.portal.admin:property", "action", "change", "settings", "wm.EDIINT.SMTPHost=other\n");
		assertTrue(get(out, "message").startsWith("Error The user Administrator may not change"));
		assertEquals("smtp.company.com", System.getProperty("wm.EDIINT.SMTPHost"));
		assertEquals("smtp.company.com", saved().getProperty("wm.EDIINT.SMTPHost"));
	}

	@Test
	public void adminChangeKeepsKnownAndAllowedKeys() throws Exception {
		// Puts wm.EDIINT.extra on the allowed list, so a change keeps it while the unknown key is
		// dropped.
		invoke("wm.EDIINT.util:addConfigParameter", "parameterName", "wm.EDIINT.extra");
		// Starts from the current view, raises waitInSeconds from 30 to 45, points the restart
		// path at a folder under root, and appends an allowed and an unknown key.
		String settings = get(invoke("wm.EDIINT.portal.admin:property"), "settings")
			.replace("wm.EDIINT.waitInSeconds=30", "wm.EDIINT.waitInSeconds=45")
			.replaceAll("AS2RestartTempFilePath=.*", "AS2RestartTempFilePath=" + new File(root, "restart").getPath())
			+ "wm.EDIINT.extra = 9\nwm.EDIINT.unknown=1\n";
		IData out = invoke("wm.EDIINT.portal.admin:property", "action", "change", "settings", settings);
		assertTrue(get(out, "message").startsWith("The EDIINT properties were saved"));
		// The spaces in "extra = 9" are trimmed, giving "extra=9", and the added key is listed
		// first.
		assertTrue(get(out, "settings").startsWith("wm.EDIINT.extra=9\n"));
		assertEquals("45", System.getProperty("wm.EDIINT.waitInSeconds"));
		assertEquals("45", saved().getProperty("wm.EDIINT.waitInSeconds"));
		assertEquals("9", saved().getProperty("wm.EDIINT.extra"));
		assertNull(saved().getProperty("wm.EDIINT.unknown"));
		// Saving the change creates the restart folder.
		assertTrue(new File(root, "restart").isDirectory());
		// restore does not clear this property, so the test removes it itself.
		System.getProperties().remove("wm.EDIINT.extra");
	}

	@Test
	public void mailHostSplitsThePort() throws Exception {
		// A value of host:2525 is split into host and port outputs.
		System.setProperty("wm.EDIINT.SMTPHost", "mail.example.com:2525");
		IData out = invoke("wm.EDIINT.util:getMailHost");
		assertEquals("mail.example.com", get(out, "mailhost"));
		assertEquals("2525", get(out, "mailhostPort"));
	}
}
