/*
 * Tests getSecurity, which gathers sign, decrypt, encrypt and verify details for an ordered
 * partner pair from SecurityStore entries. startPackage seeds three lookups for the pair (A, B).
 * One test adds a verifying entry later, and that entry stays in the static store for any test run
 * afterwards. Byte arrays are checked with assertSame, so the service must hand back the very
 * arrays it was given.
 */
package wm.EDIINT;

import static org.junit.Assert.*;
import static wm.EDIINT.Host.*;

import com.wm.app.tn.security.SecurityStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityTest {
	/**
	 * Two partner IDs. The pair is ordered: entries exist only for A as the first partner and B as
	 * the second.
	 */
	static final String A = "AAAAAAAAAAAAAAAAAAAAAAA1", B = "BBBBBBBBBBBBBBBBBBBBBBB1";
	/**
	 * Kept as fields so identity checks can compare against these exact arrays.
	 */
	static final byte[] CERT = "cert".getBytes(), CA = "ca".getBytes(), KEY = "key".getBytes();

	@BeforeClass
	public static void startPackage() throws Exception {
		Host.start();
		// The signing entry holds a cert, a two-element chain [CERT, CA] and a key, under the
		// store's own field names.
		SecurityStore.put("getSigningKeyAndChain", A, B, IDataFactory.create(new Object[][] {
			{ "cert", CERT }, { "certChain", new byte[][] { CERT, CA } }, { "key", KEY }, { "isDefault", "true" } }));
		SecurityStore.put("getDecryptionKeyAndCert", A, B, IDataFactory.create(new Object[][] {
			{ "recipientCert", CERT }, { "recipientCertChain", new byte[][] { CERT, CA } }, { "privKey", KEY } }));
		// For encryption the recipientCert field holds the chain and recipientNodeCert holds the
		// single cert.
		SecurityStore.put("getEncryptionChain", A, B, IDataFactory.create(new Object[][] {
			{ "recipientCert", new byte[][] { CERT, CA } }, { "recipientNodeCert", CERT } }));
	}

	/**
	 * Requests all four kinds at once and returns only the nested security record.
	 */
	static IData security(String partnerA, String partnerB) throws Exception {
		return (IData) ValuesEmulator.get(invoke("wm.EDIINT.util:getSecurity", "partnerA", partnerA, "partnerB", partnerB,
			"getSignInfo", "true", "getDecryptInfo", "true", "getEncryptInfo", "true", "getVerifyInfo", "true"), "security");
	}

	@Test
	public void anUnknownPartnerHasNoKeys() throws Exception {
		IData s = security("000000000000000000000000", B);
		for (String info : new String[] { "signInfo", "decryptInfo", "encryptInfo", "verifyInfo" })
			assertNull(ValuesEmulator.get(s, info));
		// The record keeps all four keys even when every value is null.
		assertEquals(4, ValuesEmulator.getKeys(s).length);
	}

	@Test
	public void eachKindOfKeyIsTakenFromThePartners() throws Exception {
		IData s = security(A, B);
		IData sign = (IData) ValuesEmulator.get(s, "signInfo");
		assertSame(KEY, ValuesEmulator.get(sign, "privateKey"));
		assertSame(CERT, ValuesEmulator.get(sign, "cert"));
		// The chain [CERT, CA] yields CACerts starting with CA, so the leading cert is left out.
		assertSame(CA, ((byte[][]) ValuesEmulator.get(sign, "CACerts"))[0]);
		assertEquals("true", get(sign, "isDefault"));
		IData decrypt = (IData) ValuesEmulator.get(s, "decryptInfo");
		assertSame(KEY, ValuesEmulator.get(decrypt, "privateKey"));
		// The same rule on the decrypt chain [CERT, CA] leaves one CA cert.
		assertEquals(1, ((byte[][]) ValuesEmulator.get(decrypt, "CACerts")).length);
		IData encrypt = (IData) ValuesEmulator.get(s, "encryptInfo");
		assertSame(CERT, ValuesEmulator.get(encrypt, "cert"));
		assertSame(CA, ((byte[][]) ValuesEmulator.get(encrypt, "CACerts"))[0]);
		// Nothing was seeded under getVerifyingChain yet, so verifyInfo is null.
		assertNull(ValuesEmulator.get(s, "verifyInfo"));

		SecurityStore.put("getVerifyingChain", A, B, IDataFactory.create(new Object[][] { { "cert", CERT } }));
		assertSame(CERT, ValuesEmulator.get((IData) ValuesEmulator.get(security(A, B), "verifyInfo"), "cert"));
		// Swapping the partners finds no entries, because lookups follow partner order.
		assertNull(ValuesEmulator.get(security(B, A), "signInfo"));
	}

	@Test
	public void bothPartnersAreRequired() throws Exception {
		// A missing partnerB is reported by name.
		assertTrue(error("wm.EDIINT.util:getSecurity", "partnerA", A).startsWith("Missing or invalid input: partnerB"));
	}
}
