/*
 * Runs PropertyDAO, SignalRecordDAO, FileUploadDAO, BlockListDAO and UpgradeFwProcDAO on the
 * shared test database that SqlErrors.start prepares, failing a test when a DAO logs a warning.
 * Each test deletes or restores what it changes, so seeded values and counts stay as the schema
 * ships them for later tests. Signal history is written the way the service does: one pooled
 * connection with autocommit off, a prepared batch filled from a Device's parallel arrays, then
 * one commit.
 */
package com.peldara.iw.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.peldara.iw.db.DbUtil;
import com.peldara.iw.model.BlockClient;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.Property;
import com.peldara.iw.model.UpgradeFwProc;
import com.peldara.iw.model.UploadFile;

/**
 * PropertyDAO, SignalRecordDAO, FileUploadDAO, BlockListDAO, UpgradeFwProcDAO against the schema, through DbUtil's
 * pool.
 */
public class PropertyAndRecordDaoTest {
	static final String MAC = "00:90:e8:77:88:99";

	@BeforeClass
	public static void database() throws Exception {
		SqlErrors.start();
	}

	@After
	public void noSqlErrors() {
		SqlErrors.check();
	}

	@Test
	public void seededPorts() {
		PropertyDAO dao = new PropertyDAO();
		// The seeded schema has six control ports, with SERVER_INFORMATION_PORT at 63201.
		assertEquals(6, dao.getControlPorts().size());
		assertEquals("63201", dao.getByKey("SERVER_INFORMATION_PORT").getValue());
		// Reads every PortField value, raises the first by one, writes them all back with
		// updateAllPort and checks the first; the next lines lower it again, so the seeded ranges
		// stay intact.
		int[] ranges = new int[Property.PortField.length];
		for (int i = 0; i < ranges.length; i++)
			ranges[i] = Integer.parseInt(dao.getByKey(Property.PortField[i]).getValue());
		ranges[0]++;
		assertTrue(dao.updateAllPort(ranges));
		assertEquals(String.valueOf(ranges[0]), dao.getByKey(Property.PortField[0]).getValue());
		ranges[0]--;
		dao.updateAllPort(ranges);
		assertNull(dao.getByKey("NO_SUCH_KEY"));
	}

	@Test
	public void signalHistory() throws Exception {
		SignalRecordDAO dao = new SignalRecordDAO();
		dao.delHistoryByMac(MAC);
		Device d = DeviceDaoTest.device(MAC);
		long now = System.currentTimeMillis();
		// One entry in each of the parallel arrays (timestamp, RSSI, cellular mode, tx, rx) gives
		// one history row for this MAC.
		d.timestampArray.add(new Timestamp(now));
		d.rssiArray.add(17);
		d.cellularModeArray.add(3);
		d.txArray.add(100);
		d.rxArray.add(200);
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			// Autocommit is turned off because executeBatchAndCommit is the step that commits the
			// batch.
			con.setAutoCommit(false);
			PreparedStatement ps = SignalRecordDAO.prepareAddHistoryStatement(con);
			assertTrue(SignalRecordDAO.addHistoryBatch(ps, d));
			assertTrue(SignalRecordDAO.executeBatchAndCommit(con, ps, true));
		} finally {
			// close returns the pooled connection even when an assertion fails.
			util.close();
		}
		assertEquals(1, dao.getHistorybyMAC(MAC).size());
		// The end time comes before the start time, and a window from one second before to one
		// second after the row's timestamp holds the single row.
		assertEquals(1, dao.getHistorybyMACfilterTime(MAC, new Timestamp(now + 1000), new Timestamp(now - 1000)).size());
		assertTrue(dao.getHistoryCount(new Timestamp(now + 1000), new Timestamp(now - 1000)) >= 1);
		assertTrue(dao.delHistoryByMac(MAC));
		assertEquals(0, dao.getHistorybyMAC(MAC).size());
	}

	@Test
	public void firmwareFilesAndUpgrades() {
		FileUploadDAO files = new FileUploadDAO();
		files.delFileUploadByName("fw.rom");
		UploadFile f = new UploadFile();
		f.setFilename("fw.rom");
		f.setPublishPath("/upload/fw.rom");
		f.setCreatetime(new Timestamp(System.currentTimeMillis()));
		f.setDescription("test");
		assertTrue(files.addFileUploadRow(f));
		int n = files.getAllFileUpload().size();
		assertTrue(n >= 1);
		assertTrue(files.delFileUploadByName("fw.rom"));
		// The count drops by exactly one, so only the row named fw.rom was deleted.
		assertEquals(n - 1, files.getAllFileUpload().size());

		DeviceDAO devices = new DeviceDAO();
		devices.delDevice(MAC);
		// The upgrade row needs a device row with this MAC, since getAllJoinDevice joins them to
		// report the device model.
		devices.addDevice(DeviceDaoTest.device(MAC));
		UpgradeFwProcDAO dao = new UpgradeFwProcDAO();
		dao.deleteProc(MAC);
		UpgradeFwProc p = new UpgradeFwProc();
		p.setMacAddress(MAC);
		p.setFileName("fw.rom");
		p.setStatus(1);
		p.setLastUpdate(new Timestamp(System.currentTimeMillis()));
		assertTrue(dao.updateOrAdd(p));
		assertTrue(dao.isUpgrading(MAC));
		assertEquals("fw.rom", dao.findOneProc(MAC).getFileName());
		// get(0) is this test's process only if no other upgrade row exists; deleteProc above
		// removes any earlier one for this MAC.
		assertEquals("OnCell G3111-HSPA", dao.getAllJoinDevice().get(0).getDeviceModel());
		p.setPercent(50);
		assertTrue(dao.update(p));
		assertEquals(50, dao.findOneProc(MAC).getPercent());
		assertTrue(dao.deleteProc(MAC));
		assertFalse(dao.isUpgrading(MAC));
		devices.delDevice(MAC);
	}

	@Test
	public void blockList() {
		BlockListDAO dao = new BlockListDAO();
		// The block list is cleared first, so get(0) below is the one range added here.
		dao.delAllBlockAction();
		List<BlockClient> list = new ArrayList<BlockClient>();
		BlockClient b = new BlockClient();
		b.setLan_IP_start("10.0.0.1");
		b.setLan_IP_end("10.0.0.9");
		b.setMode(1);
		b.setDescription("plc");
		list.add(b);
		assertTrue(dao.addBlockActionMutiple(list));
		assertEquals("10.0.0.9", dao.getAllBlockAction().get(0).getLan_IP_end());
		assertTrue(dao.delAllBlockAction());
		assertEquals(0, dao.getAllBlockAction().size());
	}
}
