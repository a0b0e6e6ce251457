/*
 * Calls RequestController's config and restart methods against DeviceFixture devices whose control
 * thread is never started. Outcomes therefore come from the methods' own checks, waits and
 * cancels, not from device replies. later() fires a cancel on another thread 1.5 s after a
 * blocking call starts on the test thread.
 */
package com.peldara.iw.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.OcmConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Config export, import + save&restart, restart/device login, called as BlazeDS calls RequestController:
 * a device that is not connected is refused, a user's cancel ends the wait, the exported file is what downloadConf sends.
 */
public class ConfigExportImportTest {
	/**
	 * A MAC with no DEVICE row and no control thread, for the not-connected results.
	 */
	private static final String OFFLINE = "00:90:e8:00:13:99";

	/**
	 * Runs r on a new thread after 1.5 s; an interrupt only cuts the sleep short, and r still
	 * runs.
	 */
	private static void later(Runnable r) {
		new Thread(() -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			r.run();
		}).start();
	}

	@Test
	public void exportWaitsForTheDeviceAndIsCancelled() throws Exception {
		RequestController rc = new RequestController();
		try (DeviceFixture dev = new DeviceFixture("00:90:e8:00:13:01", 3510)) {
			assertEquals("not connected", -4, RequestController.sendDownloadConfigCmd(OFFLINE));
			// The upper-case MAC is used for both the wait and the cancel, so they refer to the
			// same device.
			later(() -> rc.cancelConfigExport(dev.mac.toUpperCase()));
			// Blocks until the cancel from later() ends the wait, which yields -2.
			assertEquals("user cancel", -2, RequestController.sendDownloadConfigCmd(dev.mac.toUpperCase()));
			assertTrue("export command queued for the device", dev.pt.isInExportProcess());

			// The file name is the MAC in lower case without colons, yet downloadConf below finds
			// it from an upper-case MAC.
			File f = new File(OcmConfig.TEMP_FILE_PATH + "0090e8001301.txt"); // where the device's export is written
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), "[config]\nname=j13\n".getBytes());
			try {
				assertArrayEquals("[config]\nname=j13\n".getBytes(), RequestController.downloadConf("00:90:E8:00:13:01"));
			} finally {
				f.delete();
			}
		}
	}

	@Test
	public void importRefusesAndIsCancelled() throws Exception {
		RequestController rc = new RequestController();
		byte[] conf = "[config]\n".getBytes();
		try (DeviceFixture dev = new DeviceFixture("00:90:e8:00:14:01", 3510)) {
			// Empty data is refused with -1.
			assertEquals("no data", -1, RequestController.importConf(dev.mac, new byte[0]));
			// The multi-device form returns one code per MAC; -4 again means not connected.
			assertEquals(Arrays.asList(-4), RequestController.importConfMutiDevice(new String[] { OFFLINE }, conf));
			later(() -> rc.cancelImport(dev.mac));
			assertEquals("user cancel", -2, RequestController.importConf(dev.mac, conf));
			// saveNrestart gives -1 for the offline MAC and 1 for the fixture's device.
			assertEquals(-1, RequestController.saveNrestart(OFFLINE));
			assertEquals(1, RequestController.saveNrestart(dev.mac));
		}
	}

	@Test
	public void restartAndDeviceLogin() throws Exception {
		RequestController rc = new RequestController();
		try (DeviceFixture dev = new DeviceFixture("00:90:e8:00:15:01", 3510)) {
			assertEquals(1, rc.restart(dev.mac));
			assertFalse("not connected", rc.doDeviceLogin(OFFLINE, "admin", "pw"));
			// Login succeeds for the fixture's device with these credentials; the offline MAC gets
			// false.
			assertTrue("device needs no login", rc.doDeviceLogin(dev.mac, "admin", "pw"));
		}
	}
}
