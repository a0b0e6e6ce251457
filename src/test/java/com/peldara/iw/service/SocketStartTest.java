/*
 * Checks SocketStart's life cycle: a device row is inserted straight into the database, init runs,
 * and the row must then be in DeviceStore's memory while every port in PORTS accepts connections
 * on the server IP. destroy must close all of them. Cleanup removes the memory entry, resets the
 * connection pool and deletes the row before the final closed-port checks, so those checks also
 * run after the cleanup.
 */
package com.peldara.iw.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.TestHome;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.packet.PacketUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

/** The webapp's start servlet loads the database into memory and opens the device listeners; destroy() closes them. */
public class SocketStartTest {
	/**
	 * Seven listener ports expected to be open after init.
	 */
	private static final int[] PORTS = { 63201, 63202, 63203, 63204, 63211, 63251, 63206 };
	private static final String MAC = "00:90:e8:00:03:01";

	/**
	 * Any failure to connect within 500 ms counts as closed.
	 */
	private static boolean open(String ip, int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(ip, port), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void initOpensTheListenersAndDestroyClosesThem() throws Exception {
		TestHome.database();
		// Plain JDBC to the Derby network server, so the row exists before init loads the table.
		try (Connection c = DriverManager.getConnection("jdbc:derby://localhost:1527/management_run")) {
			// Only the MAC, name and owner are given.
			c.createStatement().executeUpdate("INSERT INTO DEVICE (MAC_ADDRESS, SERVER_NAME, OWNER) VALUES ('" + MAC + "', 'j3', 0)");
		}
		String ip = PacketUtil.getIP(1).trim(); // server_ip_oncell of settings.ini
		SocketStart start = new SocketStart();
		try {
			start.init();
			assertNotNull("device row loaded into memory", DeviceStore.getInstance().getDeviceCtrlFromMemory(MAC));
			for (int port : PORTS) {
				// Listeners may open after init returns, so each port is polled up to 50 times 100
				// ms, five seconds in all.
				for (int i = 0; i < 50 && !open(ip, port); i++)
					Thread.sleep(100);
				assertTrue("listening on " + ip + ":" + port, open(ip, port));
			}
		} finally {
			start.destroy();
			// Removes the entry so later tests do not find this device in memory.
			DeviceStore.getInstance().deleteDeviceCtrlFromMemory(MAC);
			DbUtil.destoryConnectionPool(); // destroy() shut the pool; let later users of DbUtil open it again
			try (Connection c = DriverManager.getConnection("jdbc:derby://localhost:1527/management_run")) {
				c.createStatement().executeUpdate("DELETE FROM DEVICE WHERE MAC_ADDRESS = '" + MAC + "'");
			}
		}
		// Runs after the finally block, so the ports must still be closed once cleanup is done.
		for (int port : PORTS)
			assertFalse("closed " + port + " after destroy()", open(ip, port));
	}
}
