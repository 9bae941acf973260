/*
 * Tests package start and shutdown through init and shutDown. Start registers content handlers,
 * properties, document types, an attribute, routing rules, the S/MIME profile field, the AS3
 * delivery method, ID types, a solution text and a MIME data handler. A second init must add
 * nothing twice. An older properties file is completed and the S/MIME field gains newer values.
 * Tests that change this shared state restore it in finally blocks, so later tests find the
 * package started with the shipped settings.
 */
package wm.EDIINT;

import static org.junit.Assert.*;
import static wm.EDIINT.Host.*;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleStore;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;

import org.junit.BeforeClass;
import org.junit.Test;

import wm.EDIINT.doc.EDIINTEnvelopeDocType;
import wm.EDIINT.doc.EDIINTMDNEnvelopeDocType;
import wm.EDIINT.util.EDIINTDefaultProperties;
import wm.EDIINT.util.EDIINTProperties;
import wm.EDIINT.util.mime.TNDataContentHandler;

public class StartTest {

	@BeforeClass
	public static void startPackage() throws Exception {
		Host.start();
	}

	/**
	 * Names of every registered rule, in the order the store lists them.
	 */
	private static List<String> ruleNames() {
		List<String> names = new ArrayList<String>();
		for (RoutingRule r : RoutingRuleStore.getRules())
			names.add(r.getName());
		return names;
	}

	private static ProfileFieldMetaData smimeField() {
		// The EDIINT field group ID, a Short, is looked up first and then used to find the field
		// by name.
		return LookupStore.getField((Short) LookupStore.getFieldGroups().get("EDIINT"), "S/MIME Type");
	}

	@Test
	public void startInstallsWhatThePackageNeeds() throws Exception {
		// Each registered content type yields a handler factory whose create returns the EDIINT
		// content handler.
		for (String ct : utilImpl.REGISTER_CONTENTTYPE)
			assertTrue(ServerAPI.getContentHandlerFactory(ct).create() instanceof ContentHandler_EDIINT);
		assertEquals("smtp.company.com", System.getProperty("wm.EDIINT.SMTPHost"));
		assertTrue(BizDocTypeStore.getByName("EDIINT", true, true) instanceof EDIINTEnvelopeDocType);
		// The EDIINT document type carries 8 attributes.
		assertEquals(8, BizDocTypeStore.getByName("EDIINT", true, true).getAttributes().length);
		assertTrue(BizDocTypeStore.getByName("EDIINT MDN", true, true) instanceof EDIINTMDNEnvelopeDocType);
		assertNotNull(BizDocAttributeStore.getByName("EDIINT MDN Disposition", true));
		assertTrue(ruleNames().containsAll(Arrays.asList("EDIINT Rule", "EDIINT MDN Rule")));
		// The values are joined with "|~~|", starting with Plain and then Signed.
		assertTrue(smimeField().getValidValues().startsWith("Plain|~~|Signed|~~|"));
		// AS3 delivery is served by the inbox save service.
		assertEquals("wm.EDIINT.doc:saveFileToUserInbox", LookupStore.getDeliveryMethods().get("AS3"));
		assertTrue(LookupStore.getExternalIDTypes().keySet().containsAll(Arrays.asList("EDIINT AS1", "EDIINT AS2", "EDIINT AS3")));
		assertEquals("EDIINT", get(Service.getSolution("wm.EDIINT.util:setParm"), "text"));
		// The default command map yields the package's data handler for application/pkcs7-mime.
		assertTrue(((MailcapCommandMap) CommandMap.getDefaultCommandMap()).createDataContentHandler("application/pkcs7-mime") instanceof TNDataContentHandler);
	}

	@Test
	public void aSecondStartAddsNothingTwice() throws Exception {
		List<RoutingRule> rules = RoutingRuleStore.getRules();
		// Captured before the second init, so any added ID type would raise the count.
		int idTypes = LookupStore.getExternalIDTypes().size();
		invoke("wm.EDIINT.util:init");
		// The same rule objects in the same order: a registered rule is kept, not put anew.
		assertEquals(rules, RoutingRuleStore.getRules());
		assertEquals(idTypes, LookupStore.getExternalIDTypes().size());
	}

	@Test
	public void anOlderPropertiesFileIsCompletedAndTheSMimeFieldMigrated() throws Exception {
		// An older file holds only version 8.0 and a custom mail host.
		Files.write(configFile().toPath(), "wm.EDIINT.version=8.0\nwm.EDIINT.SMTPHost=mail.example.com\n".getBytes());
		ProfileFieldMetaData old = smimeField();
		// Narrows the field to two values, so init sees the older list to migrate.
		old.setValidValues("Plain|~~|Signed");
		try {
			invoke("wm.EDIINT.util:init");
			Properties p = new Properties();
			try (FileInputStream in = new FileInputStream(configFile())) {
				p.load(in);
			}
			// The version rises to 8.2.1, the custom host is kept, and absent keys are filled from
			// the defaults.
			assertEquals("8.2.1", p.getProperty("wm.EDIINT.version"));
			assertEquals("mail.example.com", p.getProperty("wm.EDIINT.SMTPHost"));
			assertEquals("30", p.getProperty("wm.EDIINT.waitInSeconds"));
			assertEquals("True", p.getProperty("wm.EDIINT.persistSentAttachments"));
			// The migrated list ends with the newest combined type.
			assertTrue(smimeField().getValidValues().endsWith("|~~|Compressed, Signed and Encrypted"));
		} finally {
			// Runs even when an assertion fails, so the shipped file and settings are restored for
			// later tests.
			Files.copy(Paths.get("packages/WmEDIINT/config/properties.cnf"), configFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
			invoke("wm.EDIINT.util:init");
		}
		// Reloading the shipped file resets the system property as well.
		assertEquals("smtp.company.com", System.getProperty("wm.EDIINT.SMTPHost"));
	}

	@Test
	public void shutDownRemovesTheHandlersAndTheSolution() throws Exception {
		try {
			invoke("wm.EDIINT.util:shutDown");
			assertNull(ServerAPI.getContentHandlerFactory("multipart/signed"));
			assertNull(Service.getSolution("wm.EDIINT.util:setParm"));
		} finally {
			// init runs again so later tests find the handlers and solution in place.
			invoke("wm.EDIINT.util:init");
		}
	}

	@Test
	public void theShippedSettingsAreTheDefaults() throws Exception {
		HashMap<String, String> defaults = EDIINTProperties.getEDIINTDefaultPropertiesList();
		assertEquals("wm.EDIINT.version", EDIINTProperties.getEDIINTVersionKey());
		// 16 default keys, including the version key.
		assertEquals(16, defaults.size());
		assertEquals("8.2.1", defaults.get("wm.EDIINT.version"));
		Properties shipped = new Properties();
		try (FileInputStream in = new FileInputStream("packages/WmEDIINT/config/properties.cnf")) {
			shipped.load(in);
		}
		// Both sides are compared as plain maps so that Properties and HashMap compare equal.
		assertEquals(new HashMap<Object, Object>(defaults), new HashMap<Object, Object>(shipped));
		assertEquals("wm.EDIINT.version", EDIINTDefaultProperties.getEDIINTVersionKey());
		// The other default list equals this one without alwaysUseUserProcessPayloadService.
		defaults.remove("wm.EDIINT.alwaysUseUserProcessPayloadService");
		assertEquals(defaults, EDIINTDefaultProperties.getEDIINTDefaultPropertiesList());
	}
}
