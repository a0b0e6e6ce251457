/*
 * Calls RequestController's firmware checks and upgrades on DeviceFixture devices and reads the
 * resulting UPGRADE_FW_PROC status. The fixture's thread never runs, so connection and upgrade
 * flags are set by hand, and one monitor pass is triggered directly. Files saved in TEMP_FILE_PATH
 * during the test are deleted afterwards by comparing names with a snapshot.
 */
package com.peldara.iw.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.OcmConfig;
import com.peldara.iw.db.dao.UpgradeFwProcDAO;
import com.peldara.iw.dsci.DeviceStore;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Firmware upgrade as BlazeDS calls RequestController, and the state machine it rests on (UPGRADE_FW_PROC.STATUS):
 * upgradeFwMutiDevice queues (99), UpgradeFwMonitor starts it (2), cancel (-24), retry (88); offline devices are reported.
 */
public class FirmwareUpgradeTest {
	/**
	 * Reads STATUS from the device's UPGRADE_FW_PROC row.
	 */
	private static int status(String mac) {
		return new UpgradeFwProcDAO().findOneProc(mac).getStatus();
	}

	@Test
	public void minimumFirmwarePerHardware() throws Exception {
		RequestController rc = new RequestController();
		// Hardware 3514 refuses 10300 and accepts 10400; 3510 accepts 10000.
		assertFalse(rc.checkFwUpgradeByVerAndHwId(3514, 10300));
		assertTrue(rc.checkFwUpgradeByVerAndHwId(3514, 10400));
		assertTrue(rc.checkFwUpgradeByVerAndHwId(3510, 10000));
		try (DeviceFixture dev = new DeviceFixture("00:90:e8:00:16:02", 3514)) {
			byte[] rom = new byte[16];
			rom[7] = 1; rom[6] = 3; // version 1.3.0 < 1.4.0 for hardware 3514
			// -2: the image's version is below the minimum for the device's hardware.
			assertEquals(-2, rc.upgradeFW(dev.mac, rom));
			assertEquals("unknown device", -1, rc.upgradeFW("00:90:e8:00:16:99", rom));
			rom[6] = 4; // 1.4.0, but the device's control connection is not finished
			// The same device with an acceptable version still gets -1 while its control
			// connection is not finished.
			assertEquals("not connected", -1, rc.upgradeFW(dev.mac, rom));
			// 0 both without a report and for an unknown MAC.
			assertEquals(0, rc.queryUpgradePercent(dev.mac)); // no upgrade report yet
			assertEquals(0, rc.queryUpgradePercent("00:90:e8:00:16:99"));
		}
	}

	@Test
	public void queueStartCancelRetry() throws Exception {
		RequestController rc = new RequestController();
		List<String> keep = Arrays.asList(new File(OcmConfig.TEMP_FILE_PATH).list()); // roms are saved there per call
		try (DeviceFixture dev = new DeviceFixture("00:90:e8:00:16:01", 3510)) {
			// Set by hand because the fixture's thread never runs a real login.
			dev.pt.setFinishConnection(true);
			dev.pt.setUpgradeFwAbleFlag(true);
			// The result starts with a heading line, followed by each MAC that could not be
			// queued.
			List<String> errors = rc.upgradeFwMutiDevice(new String[] { dev.mac, "00:90:e8:00:16:99" }, "fw.rom", new byte[64]);
			assertEquals("These devices disconnected from OnCell Central during upgrade: ", errors.get(0));
			assertEquals("00:90:e8:00:16:99", errors.get(1));
			assertEquals(2, errors.size());
			// "percent,received index,status": nothing sent yet, status 99 (queued).
			assertEquals("0,0,99", rc.queryUpgradeReport(dev.mac));
			assertTrue(rc.queryMutiUpgradeReport().stream().anyMatch(p -> p.getMacAddress().equals(dev.mac)));

			// One monitor pass runs synchronously, so the status can be checked right after.
			DeviceStore.upgradeMonitor.firmwareUpgradeChecking(); // wait queue -> run queue
			try {
				assertEquals(2, status(dev.mac));
				assertTrue(dev.pt.isInUpgradeProcess());
				// A device already in the run queue is reported like an offline one: heading plus
				// MAC, size 2.
				assertEquals("already upgrading", 2, rc.upgradeFwMutiDevice(new String[] { dev.mac }, "fw.rom", new byte[64]).size());

				rc.CancelMultiUpgradeFw(new String[] { dev.mac });
				assertEquals(-24, status(dev.mac));
			} finally {
				// Takes the device out of the monitor's run queue so no stale entry is left.
				DeviceStore.upgradeMonitor.getUpgradeFwDeviceRunQueue().remove(dev.mac);
			}
			// An empty string means every MAC could be retried; the status becomes 88.
			assertEquals("", rc.reTryFwUpgrade(new String[] { dev.mac }));
			assertEquals(88, status(dev.mac));
		} finally {
			for (File f : new File(OcmConfig.TEMP_FILE_PATH).listFiles())
				if (!keep.contains(f.getName()))
					f.delete();
		}
	}
}
