/*
 * Starts the webapp's servers through SocketStart.init, calls restartCentralManager and checks its
 * effects: the restart flag is 1 in the settings file, no proxy is recorded, and the device port
 * 63201 refuses connections. The finally block stops the servers, resets the connection pool and
 * sets the flag back to -1.
 */
package com.peldara.iw.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldara.iw.OcmConfig;
import com.peldara.iw.TestHome;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.dsci.packet.PacketUtil;

import org.junit.Test;

/** restartCentralManager stops the webapp's servers and asks the service (restart_flag = 1) to restart Central. */
public class RestartCentralManagerTest {
	@Test
	public void stopsServersAndSetsTheRestartFlag() throws Exception {
		TestHome.database();
		SocketStart start = new SocketStart();
		start.init();
		try {
			assertTrue(RequestController.restartCentralManager());
			assertEquals("1", OcmConfig.getIniData("SERVER", "restart_flag"));
			assertEquals(null, SocketStart.getBehindProxy());
			try (java.net.Socket s = new java.net.Socket()) {
				// A refused or timed-out connect within 500 ms throws an IOException, which the
				// catch takes as proof the port is closed.
				s.connect(new java.net.InetSocketAddress(PacketUtil.getIP(1).trim(), 63201), 500);
				fail("DSCI port still open");
			} catch (java.io.IOException closed) {
			}
		} finally {
			start.destroy();
			// Resets the pool so that later tests can open connections again.
			DbUtil.destoryConnectionPool();
			OcmConfig.setIniData("SERVER", "restart_flag", "-1");
		}
	}
}
