/*
 * Exercises RequestController's device list as the Flex client calls it: three devices named
 * J12-dev1 to J12-dev3 are added once, the admin logs in, and its user time id scopes every list
 * and statistics call. The filterContainer from page selects rows whose SERVER_NAME contains a
 * substring, takes a 1-based inclusive window of them and sorts by a bean property. The test then
 * reads one device's details, counts online and offline devices, and removes two devices, one by
 * each removal call.
 */
package com.peldara.iw.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.peldara.iw.TestHome;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.StatisticData;
import com.peldara.iw.model.filterContainer;
import com.peldara.iw.model.filterListContainer;

/** The device list as Flex pages, filters and sorts it; details, statistics, removing devices. */
public class FlexDeviceListTest {
	/**
	 * Stored in lower case; the test also passes them upper-cased, and the controller matches
	 * either.
	 */
	static final String[] MACS = { "00:90:e8:12:00:01", "00:90:e8:12:00:02", "00:90:e8:12:00:03" };

	@BeforeClass
	public static void db() throws Exception {
		TestHome.database();
		// Data ports 24201 to 24203, one per device.
		for (int i = 0; i < MACS.length; i++)
			FlexGroupsTest.addDevice(MACS[i], "J12-dev" + (i + 1), 24201 + i);
	}

	/**
	 * Begin and end are record positions: with three matches, 1 to 2 gives two rows and 3 to 4
	 * gives the one left; the prefix "J12-" matches all three names.
	 */
	static filterContainer page(int begin, int end, String sortColumn, boolean desc) {
		filterContainer f = new filterContainer();
		f.filterColumn = "SERVER_NAME";
		f.filterStr = "J12-";
		f.beginRecord = begin;
		f.endRecord = end;
		f.sortColumn = sortColumn;
		f.desc = desc;
		return f;
	}

	@SuppressWarnings("unchecked")
	static List<String> names(filterListContainer l) {
		// The records list is untyped; for device queries it holds Device beans.
		return ((List<Device>) l.records).stream().map(Device::getServerName).collect(Collectors.toList());
	}

	@Test
	public void pagesFiltersSortsShowsAndRemoves() {
		RequestController rc = new RequestController();
		long admin = rc.login("admin", "admin").getUserTimeId();

		// The descending sort by serverName puts dev3 and dev2 on the first page, while totalCount
		// still counts all three matches, not just the page.
		filterListContainer p1 = rc.getDevicesByUserTimeId(admin, page(1, 2, "serverName", true));
		assertEquals(3, p1.totalCount);
		assertEquals(Arrays.asList("J12-dev3", "J12-dev2"), names(p1));
		assertEquals("Device", p1.filterData.sortClass);
		filterListContainer p2 = rc.getDevicesByUserTimeId(admin, page(3, 4, "serverName", true));
		assertEquals(Arrays.asList("J12-dev1"), names(p2));
		filterContainer one = page(1, 10, "serverName", false);
		// A substring from the middle of the name is enough to match.
		one.filterStr = "dev2";
		assertEquals(Arrays.asList("J12-dev2"), names(rc.getDevicesByUserTimeId(admin, one)));

		Device d = rc.getDeviceInfo(MACS[0].toUpperCase());
		assertEquals("J12-dev1", d.getServerName());
		assertFalse(d.isOnLine()); // no DSCI connection
		assertEquals("Closed", d.getDataPortStatus());

		// A window of -1 and -1 with no sort column, used here for statistics; all three devices
		// count as offline because none has connected.
		StatisticData s = rc.getStatisticData(admin, page(-1, -1, "", false));
		assertEquals(3, s.getOffLine());
		assertEquals(0, s.getOnLine());

		assertTrue(rc.removeDevice(MACS[0]));
		// An upper-case MAC still removes the device stored in lower case.
		assertTrue(rc.removeMultiDevice(new String[] { MACS[1].toUpperCase() }));
		assertNull(new DeviceDAO().getDevice(MACS[0]));
		assertEquals(Arrays.asList("J12-dev3"), names(rc.getDevicesByUserTimeId(admin, page(1, 10, "serverName", false))));
	}
}
