/*
 * Writes two samples of one device's signal history through SignalRecordDAO's batch calls, then
 * reads them back through RequestController by MAC alone and by day range, exports them as CSV and
 * deletes them. The samples sit in the Device bean's parallel arrays, where index i of each array
 * belongs to the same sample. A second delete, with nothing left, returns false.
 */
package com.peldara.iw.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.peldara.iw.TestHome;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.db.dao.SignalRecordDAO;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.SignalRecord;

/** A device's signal history as the memory-to-database timer writes it: get, export CSV, delete. */
public class FlexSignalHistoryTest {
	static final String MAC = "00:90:e8:22:00:01";

	@BeforeClass
	public static void db() throws Exception {
		TestHome.database();
	}

	@Test
	public void historyGetExportDelete() throws Exception {
		// A bare bean with only the MAC set is enough for the history rows.
		Device d = new Device();
		d.setMacAddress(MAC);
		// Samples are one minute apart: t0 and t0 plus 60000 ms.
		long t0 = Timestamp.valueOf("2024-05-01 10:00:00").getTime();
		int[] rssi = { 20, 70 };
		// Mode codes 3 and 8 read back as EDGE and LTE in both the list and the CSV.
		int[] mode = { 3, 8 };
		for (int i = 0; i < 2; i++) {
			d.timestampArray.add(new Timestamp(t0 + i * 60000));
			d.rssiArray.add(rssi[i]);
			d.cellularModeArray.add(mode[i]);
			d.txArray.add(100 * i);
			d.rxArray.add(200 * i);
		}
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			// Autocommit is turned off so that executeBatchAndCommit writes the whole batch in one
			// commit.
			con.setAutoCommit(false);
			PreparedStatement ps = SignalRecordDAO.prepareAddHistoryStatement(con);
			assertTrue(SignalRecordDAO.addHistoryBatch(ps, d));
			assertTrue(SignalRecordDAO.executeBatchAndCommit(con, ps, true));
		} finally {
			// Closes the connection even when an assertion in the block fails.
			util.close();
		}

		RequestController rc = new RequestController();
		List<SignalRecord> list = rc.getHistorybyMAC(MAC);
		assertEquals(2, list.size());
		assertEquals(70, list.get(1).getRssi());
		assertEquals("LTE", list.get(1).getCellularModeStr());
		// A start and end at the same instant still return both samples, because the query covers
		// whole days.
		assertEquals(2, rc.getHistorybyMAC(MAC, new Timestamp(t0), new Timestamp(t0)).size()); // whole days
		// A start after the end gives null, not an empty list.
		assertEquals(null, rc.getHistorybyMAC(MAC, Timestamp.valueOf("2024-04-30 12:00:00"), Timestamp.valueOf("2024-04-29 12:00:00")));

		// One line per sample with CRLF endings; the timestamp keeps its trailing fractional
		// digit.
		assertEquals("2024-05-01 10:00:00.0,20,EDGE,0\r\n2024-05-01 10:01:00.0,70,LTE,0\r\n",
				new String(rc.exportHistorybyMAC(MAC)));

		assertTrue(rc.delHistorybyMAC(MAC));
		assertTrue(rc.getHistorybyMAC(MAC).isEmpty());
		assertFalse(rc.delHistorybyMAC(MAC));
	}
}
