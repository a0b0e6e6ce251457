/*
 * Checks the upgrade path of the service's start. The test builds an old run database whose
 * HISTORY lacks WAN_RX_COUNT and has an extra OLD_NOTE column, puts old rows in HISTORY, DEVICE,
 * LOGIN_USER and PROPERTY, then adds a fresh install database beside it. After start() it queries
 * the served database for the old rows and the merged settings, and checks which database
 * directories remain.
 */
package com.peldara.iw.windowsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.Test;

import com.peldara.iw.TestHome;
import com.peldara.iw.db.DbUtil;

/**
 * An old management_run next to a new management_install (after an upgrade install): the service's start moves
 * the old rows into the new database, adds the columns only the old one had, merges PROPERTY and keeps the old one as
 * management_backup.
 */
public class DbMigrationTest {
	static CentralMainService service;

	@AfterClass
	public static void tearDown() throws Exception {
		// Null when the test failed before start, so only the databases are stopped.
		if (service != null)
			service.stop(0);
		TestHome.stopDatabase(DbUtil.RUN_DB, DbUtil.BACK_DB, DbUtil.OLD_DB);
	}

	@Test
	public void startMigratesOldDatabase() throws Exception {
		TestHome.files();
		// Stopped before deleting so that leftover backup or old directories from an earlier run
		// cannot make the checks after start pass or fail wrongly.
		TestHome.stopDatabase(DbUtil.RUN_DB, DbUtil.BACK_DB, DbUtil.OLD_DB);
		TestHome.deleteDir(new File(DbUtil.OLD_DB));
		TestHome.deleteDir(new File(DbUtil.BACK_DB));
		// the old version: HISTORY without WAN_RX_COUNT but with a column the new schema dropped
		TestHome.createDb(DbUtil.RUN_DB);
		// The embedded URL opens the files directly, since no network server is running yet.
		try (Connection c = DriverManager.getConnection("jdbc:derby:" + DbUtil.RUN_DB); Statement st = c.createStatement()) {
			st.execute("ALTER TABLE HISTORY DROP COLUMN WAN_RX_COUNT");
			st.execute("ALTER TABLE HISTORY ADD COLUMN OLD_NOTE VARCHAR(32)");
			st.execute("INSERT INTO HISTORY (MAC_ADDRESS, RECORD_TIME, RSSI, OLD_NOTE) VALUES ('00:90:E8:00:00:01', 1700000000000, 20, 'n1')");
			st.execute("INSERT INTO DEVICE (AP_ID, HW_ID, MAC_ADDRESS, SERVER_NAME) VALUES (80003500, 3510, '00:90:E8:00:00:01', 'dev1')");
			st.execute("INSERT INTO LOGIN_USER (LOGIN_NAME, LOGIN_PWD, USER_TIME_ID, USER_PARENT_ID, USER_NAME, USER_POWER) VALUES ('bob', 'x', 22, 1, 'Bob', 2)");
			// Changes an existing setting so the check below shows the old value survives the
			// PROPERTY merge.
			st.execute("UPDATE PROPERTY SET P_VALUE = '25000' WHERE P_KEY = 'DATA_PORT_START'");
			st.execute("INSERT INTO PROPERTY (P_KEY, P_VALUE) VALUES ('OLD_ONLY_KEY', 'kept')");
		}
		// Released before start, which must open this database itself.
		TestHome.stopDatabase(DbUtil.RUN_DB);
		TestHome.createDb(DbUtil.INSTALL_DB);

		service = new CentralMainService();
		CentralMainService.thisClass = service;
		// The checks right after this call rely on the migration having finished inside start().
		service.start(new String[0]);

		assertTrue(new File(DbUtil.BACK_DB).isDirectory());
		assertFalse(new File(DbUtil.OLD_DB).exists());
		assertFalse(new File(DbUtil.INSTALL_DB).exists());
		// The database is now reached through the network server on port 1527 that start() brought
		// up.
		try (Connection c = DriverManager.getConnection("jdbc:derby://localhost:1527/" + DbUtil.RUN_DB);
				Statement st = c.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT MAC_ADDRESS, RSSI, OLD_NOTE, WAN_RX_COUNT FROM HISTORY");
			assertTrue(rs.next());
			assertEquals("00:90:E8:00:00:01", rs.getString(1));
			assertEquals(20, rs.getInt(2));
			assertEquals("n1", rs.getString(3));
			// The column the old schema lacked exists after migration and is null for the old row.
			assertNull(rs.getObject(4));
			assertFalse(rs.next());
			assertEquals("dev1", one(st, "SELECT SERVER_NAME FROM DEVICE WHERE MAC_ADDRESS = '00:90:E8:00:00:01'"));
			assertEquals("Bob", one(st, "SELECT USER_NAME FROM LOGIN_USER WHERE LOGIN_NAME = 'bob'"));
			// The row with USER_TIME_ID 1 is still admin, so adding bob (USER_TIME_ID 22) did not
			// displace it.
			assertEquals("admin", one(st, "SELECT LOGIN_NAME FROM LOGIN_USER WHERE USER_TIME_ID = 1"));
			assertEquals("25000", one(st, "SELECT P_VALUE FROM PROPERTY WHERE P_KEY = 'DATA_PORT_START'"));
			assertEquals("kept", one(st, "SELECT P_VALUE FROM PROPERTY WHERE P_KEY = 'OLD_ONLY_KEY'"));
			// This key was not changed in the old database, and the check expects 63201.
			assertEquals("63201", one(st, "SELECT P_VALUE FROM PROPERTY WHERE P_KEY = 'SERVER_INFORMATION_PORT'"));
			assertEquals("4", one(st, "SELECT COUNT(*) FROM DEVICE_MODEL_NAME_FK"));
		}
	}

	/**
	 * Returns the first column of the first row as a string, so COUNT(*) comes back as "4". A
	 * query with no rows fails the test, with the SQL as the message.
	 */
	static String one(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			assertTrue(sql, rs.next());
			return rs.getString(1);
		}
	}
}
