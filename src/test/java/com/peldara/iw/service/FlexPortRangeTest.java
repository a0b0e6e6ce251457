/*
 * Reads RequestController's fourteen-value port range array, narrows the data range and checks
 * what updatePortRange does to device ports. With false it only stores the new range; with true it
 * also clears device data ports that fall outside it. The finally block restores the original
 * array and removes both devices, and the last assertion confirms the restore.
 */
package com.peldara.iw.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.peldara.iw.TestHome;
import com.peldara.iw.db.dao.DeviceDAO;

/** The user port ranges (PROPERTY) and what narrowing them does to the devices' ports. */
public class FlexPortRangeTest {

	@BeforeClass
	public static void db() throws Exception {
		TestHome.database();
	}

	@Test
	public void rangesReadUpdateAndRemoveOutside() {
		RequestController rc = new RequestController();
		// Start and end pairs for the telnet, data, command and service ranges, followed by the
		// server's ports.
		int[] seed = RequestController.getPortRange();
		// telnet, data, cmd, service ranges, then the server's own ports
		assertArrayEquals(new int[] { 20000, 23999, 24000, 27999, 28000, 31999, 52048, 60239, 63201, 63202, 63211,
				63251, 63203, 63204 }, seed);

		FlexGroupsTest.addDevice("00:90:e8:19:00:01", "J19-in", 24500);
		FlexGroupsTest.addDevice("00:90:e8:19:00:02", "J19-out", 27500);
		int[] narrow = seed.clone();
		// Indexes 2 and 3 are the data range's start and end; lowering the end from 27999 to 24999
		// leaves port 24500 inside and 27500 outside.
		narrow[2] = 24000;
		narrow[3] = 24999;
		try {
			assertTrue(rc.updatePortRange(narrow, false));
			assertEquals(24999, RequestController.getPortRange()[3]);
			assertEquals(27500, new DeviceDAO().getDevice("00:90:e8:19:00:02").getDataPort(0));
			assertTrue(rc.updatePortRange(narrow, true)); // ports outside the new range are released
			// The device outside the new range now reads back data port 0, while the device inside
			// keeps 24500.
			assertEquals(0, new DeviceDAO().getDevice("00:90:e8:19:00:02").getDataPort(0));
			assertEquals(24500, new DeviceDAO().getDevice("00:90:e8:19:00:01").getDataPort(0));
		} finally {
			rc.updatePortRange(seed, false);
			rc.removeMultiDevice(new String[] { "00:90:e8:19:00:01", "00:90:e8:19:00:02" });
		}
		assertArrayEquals(seed, RequestController.getPortRange());
	}
}
