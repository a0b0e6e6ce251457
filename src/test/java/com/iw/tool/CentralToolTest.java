/*
 * Tests the tool's main window, its database export and import, and its About dialog, against the
 * real settings.ini and a Derby database on localhost:1527. openTool prepares the test home and
 * builds the main window through the private createSShell, called by reflection. close stops the
 * status monitor thread if one exists, waits for it, runs pending UI work and disposes the
 * windows. Database tests write rows directly through sql. rows turns an export file into a sorted
 * list with the generated ids removed, so two exports can be compared.
 */
package com.iw.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.OcmConfig;
import com.peldara.iw.TestHome;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/** The tool's main window (settings and port checks, status monitor), File menu and Help menu. */
public class CentralToolTest {
	private static final RGB GREEN = new RGB(0, 255, 0), RED = new RGB(255, 0, 0);
	private CentralTool tool;
	private Shell parent;

	@After
	public void close() throws Exception {
		// The monitor is stopped and joined before any widget is disposed, so its thread cannot
		// post work to a window that is already gone.
		if (tool != null && tool.moniService != null) {
			tool.moniService.setStopFlag(true);
			tool.moniService.join();
			Swt.drain(); // the window's pending UI updates
		}
		if (tool != null && tool.getSShell() != null)
			tool.getSShell().dispose(); // not close(): its handler shuts the connection pool down
		if (parent != null)
			parent.dispose();
	}

	/** The main window as CentralTool.main builds it (with its status monitor). */
	private CentralTool openTool() throws Exception {
		TestHome.files();
		parent = Swt.shell();
		tool = new CentralTool();
		// Must succeed before createSShell is called. The method is private, so it is looked up by
		// reflection and given the Display of the test's parent shell.
		assertTrue(tool.loadNetworkCard());
		Method m = CentralTool.class.getDeclaredMethod("createSShell", org.eclipse.swt.widgets.Display.class);
		m.setAccessible(true);
		m.invoke(tool, parent.getDisplay());
		return tool;
	}

	/** Startup saves the chosen NICs to settings.ini; the port check refuses a port in use. */
	@Test
	public void startupWritesSettingsAndChecksPorts() throws Exception {
		Path ini = Paths.get("settings.ini");
		// Keeps the file's bytes so the finally block can restore settings.ini. If no file
		// existed, nothing is restored and the file the tool writes stays.
		byte[] saved = Files.exists(ini) ? Files.readAllBytes(ini) : null;
		try {
			openTool();
			// Seeds restart_flag with 5, so the later assertion shows that saving reset it to -1.
			OcmConfig.setIniData("SERVER", "restart_flag", "5");
			assertEquals("60", tool.loadNetWorkCardInfToSetupFile());
			String ip = OcmConfig.getIniData("SERVER", "server_ip_oncell");
			// The saved IP must map to the index selected in the OnCell drop-down and equal the
			// first space-separated word of its text.
			assertEquals(tool.getOnCellNI().getSelectionIndex(), CentralTool.foundIPAddress(ip));
			assertEquals(tool.getOnCellNI().getText().split(" ")[0], ip);
			assertTrue(CentralTool.foundMacAddress(OcmConfig.getIniData("SERVER", "net_interface_user")) >= 0);
			assertEquals("-1", OcmConfig.getIniData("SERVER", "restart_flag"));

			// Port 0 lets the OS pick a free port. The socket stays open, so that port is bound
			// while the check runs, and the check must fail and log a bind error within two
			// seconds.
			try (ServerSocket busy = new ServerSocket(0)) {
				assertFalse(tool.checkSocketIsAviable(busy.getLocalPort()));
				assertTrue(Swt.waitFor(() -> tool.getTextArea().getText().contains("Bind port failed"), 2000));
			}
			assertTrue(tool.checkSocketIsAviable(freePort()));
		} finally {
			if (saved != null)
				Files.write(ini, saved);
		}
	}

	/** The Web/DB labels turn green while the status ports answer and red when they stop. */
	@Test
	public void statusLabelsFollowStatusPorts() throws Exception {
		openTool();
		// The status labels are private fields, so they are read by reflection.
		Label web = (Label) Swt.field(tool, "webServerStstus"), db = (Label) Swt.field(tool, "databaseServerStstus");
		// Loads the hosts and ports from the ini first, so the sockets below bind to the values
		// the monitor reads.
		MonitorService.loadIniToVariable();
		try (ServerSocket dbStatus = new ServerSocket(MonitorService.dbPort, 5, InetAddress.getByName(MonitorService.dbHost));
				ServerSocket webStatus = new ServerSocket(MonitorService.webPort, 5,
						InetAddress.getByName(MonitorService.forOnCellIp))) {
			// Allows up to 15 seconds for both labels to show Start once both listeners are up. At
			// that point the web switch offers Stop and the startup button is disabled.
			assertTrue(Swt.waitFor(() -> web.getText().equals("Start") && db.getText().equals("Start"), 15000));
			assertEquals(GREEN, web.getBackground().getRGB());
			assertEquals(GREEN, db.getBackground().getRGB());
			assertEquals("Stop", tool.WebSwitchBtn.getText());
			assertFalse(tool.getStartupBtn().isEnabled());
		}
		// Leaving the try block closes both sockets. Within 15 seconds the labels must flip back
		// to Stop in red, the DB switch must offer Start again, and startup must be enabled.
		assertTrue(Swt.waitFor(() -> web.getText().equals("Stop") && db.getText().equals("Stop"), 15000));
		assertEquals(RED, web.getBackground().getRGB());
		assertEquals(RED, db.getBackground().getRGB());
		assertEquals("Start", tool.DbSwitchBtn.getText());
		assertTrue(tool.getStartupBtn().isEnabled());
	}

	/** Export DB writes every table as OnCellCentral XML; Import DB reads it back into an emptied database. */
	@Test
	public void exportThenImportIntoEmptiedDatabase() throws Exception {
		TestHome.database();
		// the seeded PROPERTY rows and admin stay; the rest is this test's
		sql("DELETE FROM DEVICE", "DELETE FROM VIRTUALSOCKET", "DELETE FROM D_GROUP", "DELETE FROM DEVICE_GROUP",
				"DELETE FROM USER_GROUP", "DELETE FROM LOGIN_USER WHERE USER_TIME_ID <> 1");
		// Inserts one device, a service forwarding under it, a group, the device's group
		// membership, and a user in that group. They are tied together by MAC 00:90:e8:00:31:01
		// and group time id 3100.
		sql("INSERT INTO DEVICE (MAC_ADDRESS, SERVER_NAME, DATA_PORT, CMD_PORT, TELNET_PORT, LAST_CONNECTED, OWNER) "
						+ "VALUES ('00:90:e8:00:31:01', 'dev-31', 24031, 28031, 20031, CURRENT_TIMESTAMP, 3100)",
				"INSERT INTO VIRTUALSOCKET (DEVICE_NAME, MAC, PORT, IP, PARENT_MAC, SERVER_PORT, PROTOCOL) "
						+ "VALUES ('plc', '00:90:e8:00:31:01', 502, '192.168.1.31', '00:90:e8:00:31:01', 52031, 1)",
				"INSERT INTO D_GROUP (GROUP_NAME, GROUP_TIME_ID, PARENT_TIME_ID, TREE_LEVEL) VALUES ('plant', 3100, 0, 1)",
				"INSERT INTO DEVICE_GROUP (DEVICE_MACADDRESS, GROUP_TIME_ID) VALUES ('00:90:e8:00:31:01', 3100)",
				"INSERT INTO LOGIN_USER (LOGIN_NAME, LOGIN_PWD, USER_TIME_ID, USER_PARENT_ID, USER_NAME, USER_POWER, USER_ENABLE) "
						+ "VALUES ('op31', 'x', 3101, 1, 'Operator', 2, '1')",
				"INSERT INTO USER_GROUP (USER_TIME_ID, GROUP_TIME_ID) VALUES (3101, 3100)");
		File first = File.createTempFile("central", ".xml"), second = File.createTempFile("central", ".xml");
		try {
			// The test expects false from a completed export.
			assertFalse(new CentralTool().exportProcess(first.getPath()));
			List<String> exported = rows(first);
			// Requires seven distinct table names among the exported rows, the same count as the
			// tables EMPTY clears; each name is the prefix before '/'.
			assertEquals(7, exported.stream().map(r -> r.substring(0, r.indexOf('/'))).distinct().count());

			// Clears all seven tables, including the PROPERTY rows and the admin that the earlier
			// cleanup kept, so the import starts from nothing.
			sql(EMPTY);
			parent = Swt.shell();
			ImportSettingDlg dlg = new ImportSettingDlg(parent);
			dlg.createContents();
			// A path that does not exist must end with the failure message before the real file is
			// imported.
			dlg.importProcess(first.getPath() + ".missing");
			assertEquals(SString.STR("STR_IMPORT_FAIL"), Swt.lastMessage());
			dlg.importProcess(first.getPath());
			assertEquals(SString.STR("STR_IMPORT_SUCCESS"), Swt.lastMessage());

			// Exports again and compares the rows without their ids. This checks that the import
			// restored every non-empty column, whatever new ids the database generated.
			assertFalse(new CentralTool().exportProcess(second.getPath()));
			assertEquals(exported, rows(second));
		} finally {
			first.delete();
			second.delete();
		}
	}

	/** Help > About shows the version of settings.ini. */
	@Test
	public void aboutShowsVersion() throws Exception {
		TestHome.files();
		parent = Swt.shell();
		About about = new About(parent);
		List<String> texts = new ArrayList<String>();
		for (Label l : Swt.all(about.sShell, Label.class))
			texts.add(l.getText());
		// The expected label is the localized version caption, one space, then the version read
		// from settings.ini.
		assertTrue(texts.contains(SString.STR("STR_VERSION_DOT") + " " + OcmConfig.getIniData("SERVER", "version")));
	}

	/**
	 * Covers every table of the export test, PROPERTY and LOGIN_USER included, unlike the partial
	 * cleanup at that test's start.
	 */
	private static final String[] EMPTY = { "DELETE FROM PROPERTY", "DELETE FROM DEVICE", "DELETE FROM VIRTUALSOCKET",
			"DELETE FROM D_GROUP", "DELETE FROM DEVICE_GROUP", "DELETE FROM LOGIN_USER", "DELETE FROM USER_GROUP" };

	/** Each exported row as element name + its attributes but the generated ids and empty ones (NULL), sorted. */
	private static List<String> rows(File xml) throws Exception {
		Document doc = new SAXReader().read(xml);
		List<String> rows = new ArrayList<String>();
		for (Element table : doc.getRootElement().elements())
			for (Element row : table.elements()) {
				// A TreeMap keeps the attributes in name order, so its toString is the same
				// however the export ordered them.
				TreeMap<String, String> attrs = new TreeMap<String, String>();
				// Drops empty values (NULL columns) and generated keys: any attribute named after
				// the row element plus _ID, VIRTUAL_ID, and GROUP_ID on D_GROUP. For example, a
				// DEVICE row in table element T with DEVICE_ID=5, MAC_ADDRESS=m and an empty OWNER
				// becomes "T/DEVICE{MAC_ADDRESS=m}".
				for (org.dom4j.Attribute a : row.attributes())
					if (!a.getValue().isEmpty() && !a.getName().equals(row.getName() + "_ID") && !a.getName().equals("VIRTUAL_ID")
							&& !(row.getName().equals("D_GROUP") && a.getName().equals("GROUP_ID")))
						attrs.put(a.getName(), a.getValue());
				rows.add(table.getName() + "/" + row.getName() + attrs);
			}
		// Sorting makes the comparison ignore row order between two exports.
		rows.sort(null);
		return rows;
	}

	/**
	 * Binds port 0 so the OS picks a free port, then closes the socket and returns that port
	 * number.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Opens a new connection for each call and runs the statements in order. Under JDBC's default
	 * auto-commit, statements run before a failure stay applied and the rest are skipped.
	 * ToolDialogsTest uses this method through a static import.
	 */
	static void sql(String... sqls) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:derby://localhost:1527/management_run")) {
			for (String s : sqls)
				c.createStatement().executeUpdate(s);
		}
	}
}
