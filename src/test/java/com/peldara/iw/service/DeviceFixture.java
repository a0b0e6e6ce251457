/*
 * Inserts a DEVICE row, loads it through DeviceDAO into a DeviceCtrl held by DeviceStore, and
 * registers a ProcessThreadTCP for the MAC. The thread is never started, so tests set its flags by
 * hand. close undoes this in reverse: memory entries first, then the UPGRADE_FW_PROC rows, then
 * the DEVICE row. Use it with try-with-resources.
 */
package com.peldara.iw.service;

import com.peldara.iw.TestHome;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.ProcessThreadTCP;
import com.peldara.iw.dsci.TlsChannelObject;
import com.peldara.iw.model.DeviceCtrl;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DriverManager;

/** A device row in the test database, loaded into memory, with a DSCI control thread (not started) as a connected device has. */
class DeviceFixture implements AutoCloseable {
	final String mac;
	final ProcessThreadTCP pt;

	DeviceFixture(String mac, int hwId) throws Exception {
		TestHome.database();
		this.mac = mac;
		// hwId fills HW_ID, which firmware checks compare against; AP_ID and OWNER are fixed.
		sql("INSERT INTO DEVICE (MAC_ADDRESS, SERVER_NAME, HW_ID, AP_ID, OWNER) VALUES ('" + mac + "', 'fixture', " + hwId + ", 80003500, 0)");
		DeviceCtrl ctrl = new DeviceCtrl();
		ctrl.setDeviceData(new DeviceDAO().getDevice(mac));
		DeviceStore.getInstance().setDeviceCtrl2DeviceMap(ctrl);
		// Takes the first declared constructor and passes three nulls, so it relies on that
		// constructor taking three reference parameters.
		Constructor<?> c = TlsChannelObject.class.getDeclaredConstructors()[0]; // package-private; no channel needed here
		c.setAccessible(true);
		pt = new ProcessThreadTCP((TlsChannelObject) c.newInstance(null, null, null));
		DeviceStore.getInstance().addTcpThread(mac, pt);
	}

	/**
	 * Each statement opens its own connection, so it commits on close under JDBC's default
	 * auto-commit.
	 */
	static void sql(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:derby://localhost:1527/management_run")) {
			c.createStatement().executeUpdate(sql);
		}
	}

	@Override
	public void close() throws Exception {
		// The thread and the in-memory device are dropped before the rows, so DeviceStore holds
		// nothing for this MAC.
		DeviceStore.getInstance().removeTCPThread(mac);
		DeviceStore.getInstance().deleteDeviceCtrlFromMemory(mac);
		sql("DELETE FROM UPGRADE_FW_PROC WHERE MAC_ADDRESS = '" + mac + "'");
		sql("DELETE FROM DEVICE WHERE MAC_ADDRESS = '" + mac + "'");
	}
}
