/*
 * Builds the same paged, sorted SQL the DAOs build with sqlGenerator and filterContainer, runs it
 * on an in-memory Derby database made from the shipped schema, and checks the ModelViewMapping
 * lookups that decide the order by column. createDatabase runs schema.sql through ij once for the
 * class and seeds five DEVICE rows whose RSSI order and SERVER_NAME order differ, so each sort
 * yields a distinct page. query builds the SQL and page runs it on DEVICE_MODEL_VIEW, returning
 * MAC addresses in result order. All tests share the one static connection, which is closed after
 * the last test.
 */
package com.peldara.iw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.derby.tools.ij;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.peldara.iw.db.sqlGenerator;
import com.peldara.iw.model.filterContainer;

/**
 * sorting and paging of the DAOs' lists: sqlGenerator's SQL (as the DAOs build it) with
 * ModelViewMapping's sort columns, run on the shipped schema (src/main/install/schema.sql)
 */
public class ModelViewMappingTest {

	// the tables and views the DAOs page through with sqlGenerator, and the bean their rows fill
	private static final String[][] VIEWS = { { "DEVICE_MODEL_VIEW", "Device" }, { "DEVICE_GROUP_VIEW", "Device" },
			{ "DEVICE_OWNER_VIEW", "Device" }, { "DEVICE_SERVICE_VIEW", "DeviceService" },
			{ "virtualsocket", "ServiceForwarding" }, { "SERVICE_DEVICE_VIEW", "ServiceForwarding" },
			{ "SERVICE_DEVICE_GROUP_VIEW", "ServiceForwarding" } };

	private static Connection con;

	@BeforeClass
	public static void createDatabase() throws Exception {
		// Sends Derby's log to a file in the temp directory instead of the working directory.
		System.setProperty("derby.stream.error.file", new File(System.getProperty("java.io.tmpdir"), "h2-derby.log").getPath());
		// The memory: subprotocol keeps the database in this JVM only, and create=true makes it on
		// the first connection, so each run starts from the bare schema.
		con = DriverManager.getConnection("jdbc:derby:memory:modelViewMapping;create=true");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// runScript returns the number of failed statements; its output is captured so that a
		// failure shows the script's messages as the assertion text.
		int errors = ij.runScript(con, new FileInputStream(TestHome.REPO.resolve("src/main/install/schema.sql").toFile()), "UTF-8", out, "UTF-8");
		assertEquals(out.toString("UTF-8"), 0, errors);
		con.setAutoCommit(true);
		Statement st = con.createStatement();
		int[] rssi = { 12, 30, 5, 21, 17 };
		for (int i = 0; i < rssi.length; i++) {
			// Row i gets MAC "mac" + i and name "name" + (4 - i), so mac0 is name4 and mac4 is
			// name0: name order is the reverse of insertion, while RSSI is 12, 30, 5, 21, 17.
			st.execute("INSERT INTO DEVICE (MAC_ADDRESS, SERVER_NAME, RSSI, AP_ID, HW_ID) VALUES ('mac" + i + "', 'name"
					+ (4 - i) + "', " + rssi[i] + ", 80003500, 3510)");
		}
	}

	@AfterClass
	public static void close() throws Exception {
		con.close();
	}

	/**
	 * The record range goes into the filter next to the sort column and direction, and the query
	 * selects every column of the one view, as the DAOs do.
	 */
	private static sqlGenerator query(String view, String sortColumn, boolean desc, int begin, int end) {
		filterContainer filter = new filterContainer();
		filter.setSortColumn(sortColumn);
		filter.setDesc(desc);
		filter.setBeginRecord(begin);
		filter.setEndRecord(end);
		sqlGenerator sqlquery = new sqlGenerator();
		sqlquery.setSelectColumn(view + ".*");
		sqlquery.setfromTable(view);
		sqlquery.setFilterColumnAndString(filter);
		return sqlquery;
	}

	// MAC_ADDRESS of the rows DeviceDAO.getAllFilter reads for this page
	private static List<String> page(String sortColumn, boolean desc, int begin, int end) throws Exception {
		// MAC addresses are collected in result order, so the list checks both the sort and the
		// page window.
		ResultSet rs = con.prepareStatement(query("DEVICE_MODEL_VIEW", sortColumn, desc, begin, end).getQuery()).executeQuery();
		List<String> macs = new ArrayList<String>();
		while (rs.next()) {
			macs.add(rs.getString("MAC_ADDRESS"));
		}
		return macs;
	}

	@Test
	public void sortsPagesByPropertyOrColumn() throws Exception {
		// rssi 30, 21, 17, 12, 5: the second page of two
		assertEquals(List.of("mac4", "mac0"), page("rssi", true, 3, 4));
		// SERVER_NAME ascending puts name0, name1 and name2 first, which belong to mac4, mac3 and
		// mac2, so records 1 to 3 give those three.
		assertEquals(List.of("mac4", "mac3", "mac2"), page("SERVER_NAME", false, 1, 3));
		// The upper-case column name sorts like the property "rssi": ascending gives 5 (mac2) then
		// 12 (mac0).
		assertEquals(List.of("mac2", "mac0"), page("RSSI", false, 1, 2));
	}

	@Test
	public void everySortablePropertyIsAColumnOfItsViews() throws Exception {
		// For each view, the upper-cased view name must map to the bean listed in VIEWS. Every
		// bean property and public field that view2model maps is then used as a sort column.
		for (String[] view : VIEWS) {
			String className = ModelViewMapping.getClassName(view[0].toUpperCase());
			assertEquals(view[0], view[1], className);
			Class<?> bean = Class.forName("com.peldara.iw.model." + className);
			List<String> properties = new ArrayList<String>();
			for (PropertyDescriptor pd : Introspector.getBeanInfo(bean).getPropertyDescriptors()) {
				properties.add(pd.getName());
			}
			for (Field field : bean.getFields()) {
				properties.add(field.getName());
			}
			int sortable = 0;
			for (String property : properties) {
				// A non-empty view2model result marks the property as sortable; the test requires
				// such a sort to add an order by clause.
				if (ModelViewMapping.view2model(className, property.toUpperCase()).length() > 0) {
					String sql = query(view[0], property, true, 1, 10).getQuery();
					assertTrue(sql, sql.contains(" order by "));
					// Preparing the statement makes Derby resolve the order by column against the
					// view.
					con.prepareStatement(sql).close(); // fails when the view lacks the column
					sortable++;
				}
			}
			// Requiring at least nine sortable properties per view means a mapping that matches
			// almost nothing still fails.
			assertTrue(view[0], sortable >= 9);
		}
	}

	@Test
	public void unknownSortColumnLeavesNoOrderBy() {
		// A sort string with extra SQL appended matches no mapping and yields "", which leaves the
		// query without an order by.
		assertEquals("", ModelViewMapping.view2model("Device", "RSSI desc; DROP TABLE DEVICE"));
		assertEquals("", ModelViewMapping.getClassName("NO_SUCH_VIEW"));
		// webConsolePwd has no mapping for Device, so the query built with it must contain no
		// order by at all.
		assertFalse(query("DEVICE_MODEL_VIEW", "webConsolePwd", false, -1, -1).getQuery().toLowerCase().contains("order by"));
	}

	@Test
	public void fallbackModelNamesMatchTheDatabase() throws Exception {
		// Each AP_ID and HW_ID pair in the schema's DEVICE_MODEL_NAME_FK table must give the same
		// model name through DeviceModeMapping as the table holds.
		ResultSet rs = con.createStatement().executeQuery("SELECT AP_ID, HW_ID, DEVICE_MODEL FROM DEVICE_MODEL_NAME_FK");
		int rows = 0;
		while (rs.next()) {
			assertEquals(rs.getString(3), DeviceModeMapping.getDeviceModel(rs.getLong(1), rs.getInt(2)).getModelName());
			rows++;
		}
		// Requiring at least one row makes sure the loop compared something.
		assertTrue(rows > 0);
	}
}
