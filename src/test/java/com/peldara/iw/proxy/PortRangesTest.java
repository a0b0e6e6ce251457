/*
 * Exercises ServerConfig's port allocation on the seeded database. requirePort gives a key a free
 * port from its kind's range, markPort refuses a port held by another key or outside the range,
 * and unMarkPort frees a key's port. The singleton keeps marks across tests, so the finally block
 * unmarks both DATA keys.
 */
package com.peldara.iw.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.TestHome;
import com.peldara.iw.model.DeviceService;

import org.junit.Test;

/** User ports come from the PROPERTY range of their kind; a port serves one key at a time. */
public class PortRangesTest {

	@Test
	public void requirePortTakesAFreePortOfTheKindsRange() throws Exception {
		TestHome.database();
		ServerConfig config = ServerConfig.getInstance();
		// Keys are built as device service identifiers: MAC, kind DATA, index 0.
		String a = DeviceService.generateIdentify("00:0a:00:00:00:01", ServerConfig.DATA, 0);
		String b = DeviceService.generateIdentify("00:0a:00:00:00:02", ServerConfig.DATA, 0);
		try {
			int pa = config.requirePort(a, ServerConfig.DATA);
			int pb = config.requirePort(b, ServerConfig.DATA);
			assertTrue(pa >= 24000 && pa <= 27999 && pb >= 24000 && pb <= 27999); // DATA_PORT_START/END of the seed
			// Two keys in the same range must not share a port.
			assertNotEquals(pa, pb);
			assertTrue(ServerConfig.isSocketPortInUsed(pa));
			// pa still belongs to key a, so a different key cannot mark it.
			assertFalse("taken by another key", config.markPort("00:0a:00:00:00:03@2#0", pa, ServerConfig.DATA));
			// 20000 lies in the TELNET range asserted below, outside DATA's 24000..27999.
			assertFalse("outside the range", config.markPort(a, 20000, ServerConfig.DATA));

			config.unMarkPort(a, ServerConfig.DATA);
			assertFalse(ServerConfig.isSocketPortInUsed(pa));
			// Once freed, pa is handed out again to the same key.
			assertEquals("freed port is taken again", pa, config.requirePort(a, ServerConfig.DATA));

			// A forwarding key is any string (here MAC, then comma-separated fields); its port
			// comes from the SERVICE_FORWARD range.
			int service = config.requirePort("00:0a:00:00:00:01,1,10.0.0.5,80", ServerConfig.SERVICE_FORWARD);
			assertTrue(service >= 52048 && service <= 60239);
			config.unMarkPort("00:0a:00:00:00:01,1,10.0.0.5,80", ServerConfig.SERVICE_FORWARD);
			int telnet = config.requirePort("00:0a:00:00:00:01", ServerConfig.TELNET); // a MAC: the device's telnet key
			assertTrue(telnet >= 20000 && telnet <= 23999);
			config.unMarkPort("00:0a:00:00:00:01", ServerConfig.TELNET);
		} finally {
			// Frees the DATA ports even when an assertion failed midway.
			config.unMarkPort(a, ServerConfig.DATA);
			config.unMarkPort(b, ServerConfig.DATA);
		}
	}
}
