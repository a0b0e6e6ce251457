/*
 * Starts the service from an install database alone and checks that it creates the run database,
 * consumes the install directory, listens on 1527 and 63207, and writes one of this machine's
 * addresses into settings.ini. Then stop() must close both ports.
 */
package com.peldara.iw.windowsService;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Test;

import com.peldara.iw.OcmConfig;
import com.peldara.iw.TestHome;
import com.peldara.iw.db.DbUtil;

/** The service's start makes management_run, serves Derby on 1527 and the status port 63207; stop() ends both. */
public class ServiceStartTest {
	static CentralMainService service;

	@AfterClass
	public static void tearDown() throws Exception {
		if (service != null)
			service.stop(0);
		TestHome.stopDatabase(DbUtil.RUN_DB);
	}

	@Test
	public void startMakesRunDatabaseAndListensThenStops() throws Exception {
		TestHome.files();
		TestHome.stopDatabase(DbUtil.RUN_DB);
		// With no run database left, start() must create it from the install database.
		TestHome.deleteDir(new File(DbUtil.RUN_DB));
		TestHome.createDb(DbUtil.INSTALL_DB);

		service = new CentralMainService();
		CentralMainService.thisClass = service;
		service.start(new String[0]);

		assertTrue(new File(DbUtil.RUN_DB).isDirectory());
		assertFalse(new File(DbUtil.INSTALL_DB).exists());
		assertTrue(answers(1527));
		assertTrue(answers(63207));
		// settings.ini holds an address of this machine
		InetAddress ip = InetAddress.getByName(OcmConfig.getIniData("SERVER", "server_ip_oncell"));
		boolean found = false;
		// Checks every address of every interface, including loopback.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			found |= Collections.list(ni.getInetAddresses()).contains(ip);
		assertTrue(found);

		service.stop(0);
		// Cleared so tearDown does not stop the service a second time.
		service = null;
		// Because answers() retries, this passes only if the port stays closed for all 30 tries.
		assertFalse(answers(1527));
		Thread.sleep(1500); // the status thread polls its stop flag every second
		assertFalse(answers(63207));
	}

	/**
	 * Makes up to 30 connection attempts 100 ms apart, about 3 s plus connect time. It returns
	 * true on the first connection that succeeds and false only when every attempt fails.
	 */
	static boolean answers(int port) throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		return false;
	}
}
