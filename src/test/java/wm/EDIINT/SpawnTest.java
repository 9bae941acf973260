/*
 * Tests the spawn service, which runs a named service either inline, returning its output, or on
 * another thread with no output. The interface input takes either a full "folder:service" name or
 * a folder paired with a separate service input. A folder without a service is rejected.
 */
package wm.EDIINT;

import static org.junit.Assert.*;
import static wm.EDIINT.Host.*;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;

import org.junit.BeforeClass;
import org.junit.Test;

import wm.EDIINT.util.EDIINTConfigManager;

public class SpawnTest {

	@BeforeClass
	public static void startPackage() throws Exception {
		Host.start();
	}

	@Test
	public void spawnRunsInlineWithOutput() throws Exception {
		IData inputs = IDataFactory.create(new Object[][] { { "ASType", "AS2" } });
		// getVersion for ASType AS2 returns 1.2. The inline call hands that pipeline back under
		// output.
		IData out = (IData) ValuesEmulator.get(invoke("wm.EDIINT.util:spawn", "interface", "wm.EDIINT.util:getVersion",
			"inputs", inputs, "spawn", "false"), "output");
		assertEquals("1.2", get(out, "version"));
		// Folder and service given apart reach the same service. A millis value still returns the
		// output inline.
		out = (IData) ValuesEmulator.get(invoke("wm.EDIINT.util:spawn", "interface", "wm.EDIINT.util", "service", "getVersion",
			"inputs", inputs, "spawn", "false", "millis", "1"), "output");
		assertEquals("1.2", get(out, "version"));
	}

	@Test
	public void spawnRunsOnAThread() throws Exception {
		IData p = invoke("wm.EDIINT.util:spawn", "interface", "wm.EDIINT.util:addConfigParameter", "spawn", "true",
			"inputs", IDataFactory.create(new Object[][] { { "parameterName", "wm.EDIINT.spawned" } }));
		// On a thread the call returns before the service ends, with no output.
		assertNull(ValuesEmulator.get(p, "output"));
		// Waits up to 200 × 10 ms, about two seconds, for the spawned service's effect.
		for (int i = 0; i < 200 && !EDIINTConfigManager.getAllowedConfigParameters().contains("wm.EDIINT.spawned"); i++)
			Thread.sleep(10);
		assertTrue(EDIINTConfigManager.getAllowedConfigParameters().contains("wm.EDIINT.spawned"));
	}

	@Test
	public void spawnNeedsAServiceName() throws Exception {
		assertTrue(error("wm.EDIINT.util:spawn", "interface", "wm.EDIINT.util", "spawn", "false").startsWith("Missing or invalid input: service"));
	}
}
