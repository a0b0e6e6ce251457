/*
 * Runs the device-side DAOs against the real schema: device rows and their ports, serial services
 * and service forwardings, and imported devices. SqlErrors.start runs once before the class, and
 * SqlErrors.check runs after each test, including failed ones. Each device test deletes its MAC
 * before adding, so it starts from no row, and deletes it again at the end. importedDevices adds
 * its row without any cleanup.
 */
package com.peldara.iw.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ImportDevice;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.model.filterContainer;

/** DeviceDAO, DeviceServiceDAO, ServiceForwardingDAO, ImportDeviceDAO against the schema, through DbUtil's pool. */
public class DeviceDaoTest {
	static final String MAC = "00:90:e8:11:22:33"; // Device keeps MAC addresses in lower case

	@BeforeClass
	public static void database() throws Exception {
		SqlErrors.start();
	}

	@After
	public void noSqlErrors() {
		SqlErrors.check();
	}

	/**
	 * Builds an unsaved device with fixed AP and hardware ids and the same data, command and
	 * telnet ports for every MAC; only the MAC and the server name differ.
	 */
	static Device device(String mac) {
		Device d = new Device();
		d.setMacAddress(mac);
		d.setApId(80003500);
		d.setHwId(3510);
		d.setServerName("dev-" + mac);
		d.setLastConnected(new Timestamp(System.currentTimeMillis()));
		d.setDataPort(24001, 0);
		d.setCmdPort(28001, 0);
		d.setTelnetPort(20001);
		return d;
	}

	@Test
	public void deviceRowsAndPorts() {
		DeviceDAO dao = new DeviceDAO();
		assertTrue(dao.nullGet());
		// Clears any row left by an earlier run so addDevice can insert.
		dao.delDevice(MAC);
		assertTrue(dao.addDevice(device(MAC)));
		Device d = dao.getDevice(MAC);
		assertEquals("dev-" + MAC, d.getServerName());
		// device() never sets a model, so this value is filled in when the row is read back.
		assertEquals("OnCell G3111-HSPA", d.getDeviceModel());
		assertTrue(dao.isPortMarked(DeviceDAO.Field.Data_Port, 24001));
		assertTrue(dao.updatePort(DeviceDAO.Field.Data_Port, MAC, 24005));
		// updatePort moved the data port from 24001 to 24005, so 24001 is no longer reported as
		// marked.
		assertFalse(dao.isPortMarked(DeviceDAO.Field.Data_Port, 24001));
		assertTrue(dao.updateOwner(MAC, 77));
		assertEquals(1, dao.getDeviceByOwnerId(77).size());
		dao.delDevice("00:90:e8:11:22:34");
		assertTrue(dao.addDevice(device("00:90:e8:11:22:34"))); // a second device in no group
		assertEquals(1, new DeviceGroupDAO().add(4711, dao.getDevice(MAC).getDeviceId()));
		assertEquals(MAC, dao.getDeviceByGroup("4711").get(0).getMacAddress());
		// The second device is in no group, so exactly one result shows that getDeviceByGroup
		// filters by group 4711.
		assertEquals(1, dao.getDeviceByGroup("4711").size());
		dao.delDevice("00:90:e8:11:22:34");
		assertTrue(dao.updateEnableSNMP(MAC, "1"));
		assertEquals("1", dao.getEnableSNMP(MAC));
		d.setServerName("renamed");
		assertTrue(dao.updateDevice(d));
		assertEquals("renamed", dao.getDevice(MAC).getServerName());
		// The check is >= 1 because the shared database may hold other devices.
		assertTrue(dao.getAllCount() >= 1);
		filterContainer f = new filterContainer();
		f.setBeginRecord(0);
		f.setEndRecord(100);
		assertTrue(dao.getAllFilter(f).getTotalCount() >= 1);
		assertTrue(dao.delDevice(MAC));
		assertNull(dao.getDevice(MAC));
	}

	@Test
	public void serialPortsAndForwardings() {
		new DeviceDAO().delDevice(MAC);
		new DeviceDAO().addDevice(device(MAC));
		DeviceServiceDAO ports = new DeviceServiceDAO();
		ports.delDeviceServiceByMAC(MAC);
		assertTrue(ports.addDeviceService(new DeviceService(MAC, 1, 1, 24011)));
		assertNotNull(ports.getDeviceService(MAC, 1, 1));
		assertEquals(24011, ports.getDeviceServiceByMappingPort(24011).getServerPort());
		// Port 24011 counts as marked even when asked under a different MAC.
		assertTrue(ports.isPortMark("00:90:e8:00:00:00", 24011));
		assertEquals(1, ports.getDeviceServiceByMac(MAC).size());
		assertTrue(ports.delDeviceServiceByMAC(MAC));
		assertNull(ports.getDeviceService(MAC, 1, 1));

		ServiceForwardingDAO fw = new ServiceForwardingDAO();
		fw.delAll(MAC);
		ServiceForwarding s = new ServiceForwarding();
		s.setParentMac(MAC);
		s.setMac("00:11:22:33:44:55");
		s.setName("plc");
		s.setIp("192.168.127.10");
		s.setSocketPort(502);
		s.setProtocol(0);
		s.setServerPort(52050);
		assertTrue(fw.add(s));
		// A forwarding is found by parent MAC, LAN IP, socket port and protocol together.
		assertEquals(52050, fw.getDevice(MAC, "192.168.127.10", 502, 0).getServerPort());
		assertTrue(fw.isPortMarked(52050));
		assertEquals(1, fw.getDeviceByParent(MAC).size());
		assertTrue(fw.updateServerPort(52051, MAC, "192.168.127.10", 502, 0));
		assertTrue(fw.isPortMarked(52051));
		assertTrue(fw.del(MAC, "192.168.127.10", 502, 0));
		assertNull(fw.getDevice(MAC, "192.168.127.10", 502, 0));
		new DeviceDAO().delDevice(MAC);
	}

	@Test
	public void importedDevices() {
		ImportDeviceDAO dao = new ImportDeviceDAO();
		ImportDevice d = new ImportDevice();
		d.setMac("00:90:e8:aa:bb:cc");
		d.setDataPort(24100);
		d.setCmdPort(28100);
		List<ImportDevice> list = new ArrayList<ImportDevice>();
		list.add(d);
		// The imported device is never deleted, so a rerun calls addAll with a MAC that is already
		// stored.
		assertTrue(dao.addAll(list));
		assertEquals(24100, dao.get("00:90:e8:aa:bb:cc").getDataPort());
		d.setCmdPort(28200);
		assertTrue(dao.update(d));
		assertEquals(28200, dao.get("00:90:e8:aa:bb:cc").getCmdPort());
	}
}
