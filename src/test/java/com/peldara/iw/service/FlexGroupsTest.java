package com.peldara.iw.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import com.peldara.iw.TestHome;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.model.Device;

/** Groups, the group tree and device tree XML (what DeviceTreeFeed pushes), devices moved between groups. */
public class FlexGroupsTest {
	/**
	 * Kept apart from the MACs other test classes use.
	 */
	static final String A = "00:90:e8:11:00:01", B = "00:90:e8:11:00:02";

	@BeforeClass
	public static void db() throws Exception {
		TestHome.database();
		addDevice(A, "J11-A", 24101);
		addDevice(B, "J11-B", 24102);
	}

	/**
	 * Also used by FlexDeviceListTest and FlexPortRangeTest; the port set here is read back by
	 * getDataPort(0). A failed insert stops the caller at setup.
	 */
	static void addDevice(String mac, String name, int dataPort) {
		Device d = new Device();
		d.setMacAddress(mac);
		d.setServerName(name);
		d.setLanIP("192.168.127.254");
		d.setApId(0x80003500L);
		d.setHwId(0x3510);
		d.setDataPort(dataPort, 0);
		d.setLastConnected(new java.sql.Timestamp(System.currentTimeMillis()));
		assertTrue(new DeviceDAO().addDevice(d));
	}

	static List<String> macs(List<Device> list) {
		return list.stream().map(Device::getMacAddress).sorted().collect(Collectors.toList());
	}

	@Test
	public void groupTreeAndDeviceMoves() throws Exception {
		RequestController rc = new RequestController();
		// Parent 0 makes a top-level group; the returned id is the group time id.
		long site = rc.addGroup("J11 Site", 0);
		long line = rc.addGroup("J11 Line", site);
		// An unknown parent gives -1 rather than a group.
		assertEquals(-1, rc.addGroup("orphan", 12345L)); // no such parent
		assertTrue(rc.updateGroupName(line, "J11 Line One"));

		Document tree = DocumentHelper.parseText(RequestController.getGroupTreeXML());
		// Groups are found by GROUP_TIME_ID; TREE_LEVEL is 1 at the top and 2 for a child.
		Element siteNode = (Element) tree.selectSingleNode("//group[@GROUP_TIME_ID='" + site + "']");
		assertEquals("1", siteNode.attributeValue("TREE_LEVEL"));
		// A child group is nested as a group element inside its parent.
		Element lineNode = (Element) siteNode.selectSingleNode("group");
		assertEquals("J11 Line One", lineNode.attributeValue("GROUP_NAME"));
		assertEquals("2", lineNode.attributeValue("TREE_LEVEL"));
		// the administrator (user time id 1), who is in no group, is shown every top-level group
		assertNotNull(DocumentHelper.parseText(rc.getGroupTreeXMLByUser(1)).selectSingleNode("//group[@GROUP_TIME_ID='" + site + "']"));

		// into the line group (and its parent), then one of them back to the site only, then out
		assertTrue(rc.addDevicesIntoGroup(new ArrayList<>(Arrays.asList(A, B)), Arrays.asList(String.valueOf(site)), line));
		// macs() sorts, so the order the call returns does not matter.
		assertEquals(Arrays.asList(A, B), macs(RequestController.getDevicesByGroupTimeId(line)));
		// An empty list plus the site moves B to the site alone: it leaves the line but still
		// shows as an unassigned device of the line's parent.
		assertTrue(rc.changeDeviceInToGroup(B, new ArrayList<String>(), site));
		assertEquals(Arrays.asList(A), macs(RequestController.getDevicesByGroupTimeId(line)));
		assertEquals(Arrays.asList(B), macs(RequestController.getNotAssignedDevicesInParent(line)));
		assertTrue(rc.delDevicesFromGroup(Arrays.asList(A), line));
		assertTrue(RequestController.getDevicesByGroupTimeId(line).isEmpty());

		// the device tree: every device, with its state in the name
		Document devTree = DocumentHelper.parseText(RequestController.loadDeviceTreeData(0L));
		// The device tree lists every device, whatever its group.
		Element dev = (Element) devTree.selectSingleNode("//device[@MAC_ADDRESS='" + A + "']");
		assertNotNull(dev);
		// The state is appended to the name, so an offline device reads "J11-A (Offline)".
		assertEquals("J11-A (Offline)", dev.attributeValue("SERVER_NAME"));
		assertEquals("false", dev.attributeValue("ON_LINE"));

		// the device list DeviceTreeFeed pushes with the tree: refreshed by the webapp's update thread
		UpdateDataThread update = new UpdateDataThread();
		// The update thread fills allDevicesGroupData; the wait below allows 100 × 50 ms = 5 s.
		update.start();
		for (int i = 0; i < 100 && UpdateDataThread.allDevicesGroupData == null; i++)
			Thread.sleep(50);
		// Stop flag, timer cancel and join, so the thread and its timer do not outlive the test.
		update.setStop(true);
		update.scheduleTimer.cancel();
		update.join(2000);
		assertTrue(macs(RequestController.getDevicesByGroupName("All Devices")).containsAll(Arrays.asList(A, B)));

		assertTrue(rc.delGroup(site)); // with its child group
		tree = DocumentHelper.parseText(RequestController.getGroupTreeXML());
		assertNull(tree.selectSingleNode("//group[@GROUP_TIME_ID='" + site + "']"));
		assertNull(tree.selectSingleNode("//group[@GROUP_TIME_ID='" + line + "']"));
	}
}
