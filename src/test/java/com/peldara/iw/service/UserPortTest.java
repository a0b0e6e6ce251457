/*
 * Exercises RequestController's user port calls on two fixture devices. changeUserPort takes a
 * MAC, an index, a port kind and a port, and returns "OK" or an error message. A port is refused
 * when another device holds it or when it lies outside its kind's range, and bindTest reports
 * whether the port can be bound on the server IP. Moving a device to another port frees the old
 * one for a different device, and the test ends by stopping a connection and releasing a device's
 * ports.
 */
package com.peldara.iw.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.dsci.packet.PacketUtil;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

/** User ports as BlazeDS calls RequestController: a port must be free, in its kind's range and bindable. */
public class UserPortTest {
	@Test
	public void changeAndReleaseUserPorts() throws Exception {
		RequestController rc = new RequestController();
		try (DeviceFixture a = new DeviceFixture("00:90:e8:00:18:01", 3510); DeviceFixture b = new DeviceFixture("00:90:e8:00:18:02", 3510)) {
			// Kind 2 is data, 1 is command and 0 is telnet; an upper-case MAC is also accepted.
			assertEquals("OK", rc.changeUserPort(a.mac.toUpperCase(), 0, 2, 24018)); // data port
			assertEquals("OK", rc.changeUserPort(a.mac, 0, 1, 28018)); // command port
			assertEquals("OK", rc.changeUserPort(a.mac, 0, 0, 20018)); // telnet port
			assertEquals(24018, new DeviceDAO().getDevice(a.mac).getDataPort(0));
			assertEquals(28018, new DeviceDAO().getDevice(a.mac).getCmdPort(0));
			assertEquals(20018, new DeviceDAO().getDevice(a.mac).getTelnetPort());

			assertEquals("Data port 24018 is not available.", rc.changeUserPort(b.mac, 0, 2, 24018)); // taken by a
			// 28019 is in the command range, which begins at 28000, so it is refused as a data
			// port.
			assertEquals("Data port 28019 is not available.", rc.changeUserPort(b.mac, 0, 2, 28019)); // command range
			assertEquals("Cannot find device[00:90:e8:00:18:99]", rc.changeUserPort("00:90:e8:00:18:99", 0, 2, 24020));
			// Binding port 0 takes a free port and holds it on the same IP that bindTest checks.
			try (ServerSocket busy = new ServerSocket(0, 0, InetAddress.getByName(PacketUtil.getIP(2).trim()))) {
				assertFalse(rc.bindTest(busy.getLocalPort()));
			}
			assertTrue(rc.bindTest(24021));

			// Moving device a to 24022 frees 24018, which b can then take.
			assertEquals("OK", rc.changeUserPort(a.mac, 0, 2, 24022)); // moving frees the old port
			assertEquals("OK", rc.changeUserPort(b.mac, 0, 2, 24018));
			assertTrue(rc.stopConnection(a.mac, 2, 0));
			assertTrue(rc.releaseUserPort(a.mac));
		}
	}
}
