/*
 * Tests Trading Networks helpers for profile fields, routing rules, group IDs and ID types.
 * setTNProfileFieldMetaData parses groupID as a number and joins validValues with "|~~|".
 * setIndexForRoutingRule stores one more than the index given, falling back to indexChar when
 * index is not a number. getGroupID and getHashKeys read a Hashtable of Short. createEDIINTIDTypes
 * leaves the ID type list unchanged when the types already exist.
 */
package wm.EDIINT;

import static org.junit.Assert.*;
import static wm.EDIINT.Host.*;

import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.route.RoutingRule;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProfileRuleTest {

	@BeforeClass
	public static void startPackage() throws Exception {
		Host.start();
	}

	@Test
	public void profileFieldJoinsItsValidValues() throws Exception {
		ProfileFieldMetaData f = (ProfileFieldMetaData) ValuesEmulator.get(invoke("wm.EDIINT.doc:setTNProfileFieldMetaData",
			"groupID", "3", "fieldName", "F", "defaultValue", "x", "validValues", new String[] { "A", "B" }), "ProfileFieldMetaData");
		assertEquals(3, f.getGroupID());
		assertEquals("F", f.getFieldName());
		assertEquals("x", f.getDefaultValue());
		// Two values A and B give "A|~~|B", with no separator at either end.
		assertEquals("A|~~|B", f.getValidValues());
		// A groupID that does not parse as a number raises an error.
		assertNotNull(error("wm.EDIINT.doc:setTNProfileFieldMetaData", "groupID", "three", "fieldName", "F"));
	}

	@Test
	public void ruleTakesItsIdAndTheIndexAfterTheOneGiven() throws Exception {
		RoutingRule rule = new RoutingRule();
		invoke("wm.EDIINT.doc:setRuleID", "rule", rule, "ruleID", "R1");
		assertEquals("R1", rule.getID());
		invoke("wm.EDIINT.util:setIndexForRoutingRule", "rule", rule, "index", "2");
		// Index "2" is stored as 3.
		assertEquals(3, rule.getIndex());
		// "x" is not a number, so indexChar "4" is used instead and 4 + 1 gives 5.
		invoke("wm.EDIINT.util:setIndexForRoutingRule", "rule", rule, "index", "x", "indexChar", "4");
		assertEquals(5, rule.getIndex());
		// With neither input the rule keeps its index of 5.
		invoke("wm.EDIINT.util:setIndexForRoutingRule", "rule", rule);
		assertEquals(5, rule.getIndex());
	}

	@Test
	public void groupIdAndHashKeysReadTheTable() throws Exception {
		Hashtable<String, Short> hash = new Hashtable<String, Short>();
		hash.put("EDIINT", (short) 7);
		hash.put("Other", (short) 8);
		// The Short value 7 comes back as the string "7".
		assertEquals("7", get(invoke("wm.EDIINT.util:getGroupID", "key", "EDIINT", "hash", hash), "groupID"));
		// A key missing from the table gives null.
		assertNull(get(invoke("wm.EDIINT.util:getGroupID", "key", "None", "hash", hash), "groupID"));
		IData keys = invoke("wm.EDIINT.util:getHashKeys", "hash", hash);
		assertEquals("2", get(keys, "size"));
		String[] k = (String[]) ValuesEmulator.get(keys, "keys");
		// Hashtable key order is unspecified, so the keys are sorted before comparing.
		Arrays.sort(k);
		assertArrayEquals(new String[] { "EDIINT", "Other" }, k);
		// Without a hash input the size is "0" rather than an error.
		assertEquals("0", get(invoke("wm.EDIINT.util:getHashKeys"), "size"));
	}

	@Test
	public void idTypesAreAddedOnce() throws Exception {
		int size = LookupStore.getExternalIDTypes().size();
		// The types already exist after start, so an unchanged size shows nothing was added twice.
		docImpl.createEDIINTIDTypes();
		assertEquals(size, LookupStore.getExternalIDTypes().size());
		assertNotNull(LookupStore.getExternalIDTypes().get("EDIINT AS3"));
	}
}
