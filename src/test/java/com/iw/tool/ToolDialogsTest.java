/*
 * Drives the Tool menu's dialogs the way a user would: it fills their text fields by position,
 * presses buttons by their localized labels, and checks both the message each MessageBox showed
 * and what reached the database. open snapshots every PROPERTY value before each test. restore
 * writes those values back afterwards, then deletes devices and forwardings whose MAC or parent
 * MAC starts with 00:90:e8:00:3. Text fields are found by Swt.all in creation order, so the
 * indexes each test uses depend on the dialog's layout.
 */
package com.iw.tool;

import static com.iw.tool.CentralToolTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.TestHome;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.db.dao.PropertyDAO;
import com.peldara.iw.db.dao.ServiceForwardingDAO;
import com.peldara.iw.model.Property;
import com.peldara.iw.model.ServiceForwarding;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Tool menu's dialogs, driven through their own buttons. */
public class ToolDialogsTest {
	/**
	 * All three start with 00:90:e8:00:3, so restore removes whatever the tests created for them.
	 */
	private static final String MAC1 = "00:90:e8:00:34:01", MAC2 = "00:90:e8:00:34:02", MAC3 = "00:90:e8:00:34:03";
	private Shell parent;
	private HashMap<String, String> saved = new HashMap<String, String>();

	@Before
	public void open() throws Exception {
		TestHome.database();
		parent = Swt.shell();
		// These values are what restore writes back and what controlPortSetting seeds its dialog
		// with.
		for (Property p : new PropertyDAO().getAll())
			saved.put(p.getKey(), p.getValue());
	}

	@After
	public void restore() throws Exception {
		// Every saved property is rewritten, whether or not a test changed it.
		for (String key : saved.keySet())
			sql("UPDATE PROPERTY SET P_VALUE = '" + saved.get(key) + "' WHERE P_KEY = '" + key + "'");
		sql("DELETE FROM DEVICE WHERE MAC_ADDRESS LIKE '00:90:e8:00:3%'",
				"DELETE FROM VIRTUALSOCKET WHERE PARENT_MAC LIKE '00:90:e8:00:3%'");
		parent.dispose();
	}

	private static String value(String key) {
		// Reads the value now stored, so it shows what a Save actually wrote.
		return new PropertyDAO().getByKey(key).getValue();
	}

	/** Control Port Setting saves the six ports; duplicates and non-numbers are refused. */
	@Test
	public void controlPortSetting() {
		ControlPortDlg dlg = new ControlPortDlg(parent);
		dlg.setPorts(saved);
		dlg.createContents();
		// UDP info, TCP control, telnet, data, command, service forwarding
		List<Text> t = Swt.all(dlg.shell, Text.class);
		// Index 2 is the telnet field in the order listed above.
		assertEquals(saved.get("SERVER_TELENT_PORT"), t.get(2).getText());

		// Copies the TCP control port into the telnet field, so two ports are equal.
		t.get(2).setText(t.get(1).getText());
		Swt.press(dlg.shell, SString.STR("BTN_SAVE"));
		assertEquals(SString.STR("STR_PORT_NUM_DUPLICATE"), Swt.lastMessage());
		t.get(2).setText("63x");
		Swt.press(dlg.shell, SString.STR("BTN_SAVE"));
		assertEquals(SString.STR("STR_PORT_NUM_INVAILD"), Swt.lastMessage());
		// After both refusals, the stored telnet port is still the saved one.
		assertEquals(saved.get("SERVER_TELENT_PORT"), value("SERVER_TELENT_PORT"));

		t.get(2).setText("63233");
		Swt.press(dlg.shell, SString.STR("BTN_SAVE"));
		assertEquals(SString.STR("STR_SAVE_COMPLETE"), Swt.lastMessage());
		assertEquals("63233", value("SERVER_TELENT_PORT"));
		// A successful save also closes the dialog.
		assertTrue(dlg.shell.isDisposed());
	}

	/** User Port Setting saves the ranges and, when asked, frees the registered ports out of them. */
	@Test
	public void userPortSetting() throws Exception {
		// MAC1 holds data 24050 and command 28050, plus a forwarding on server port 52050; MAC2
		// holds data 24150 and command 28150. These values are checked against the new range
		// starts set below.
		sql("INSERT INTO DEVICE (MAC_ADDRESS, DATA_PORT, CMD_PORT, TELNET_PORT) VALUES ('" + MAC1 + "', 24050, 28050, 20050)",
				"INSERT INTO DEVICE (MAC_ADDRESS, DATA_PORT, CMD_PORT, TELNET_PORT) VALUES ('" + MAC2 + "', 24150, 28150, 20150)",
				"INSERT INTO VIRTUALSOCKET (MAC, PARENT_MAC, IP, PORT, SERVER_PORT, PROTOCOL) VALUES ('" + MAC1 + "', '" + MAC1
						+ "', '192.168.1.33', 80, 52050, 1)");
		UserPortDlg dlg = new UserPortDlg(parent);
		dlg.createContents();
		// data, command, service forwarding, telnet: from, to
		List<Text> t = Swt.all(dlg.shell, Text.class);
		assertEquals(saved.get("DATA_PORT_START"), t.get(0).getText());

		// 30000 as the data start must be refused with the range message.
		t.get(0).setText("30000");
		Swt.press(dlg.shell, SString.STR("BTN_SAVE"));
		assertEquals(SString.STR("STR_PORT_RANGE_INVALID"), Swt.lastMessage());
		t.get(0).setText("24100");
		t.get(1).setText("28100");
		Swt.press(dlg.shell, SString.STR("BTN_SAVE"));
		assertEquals(SString.STR("STR_PORT_NUMBER_CONFLICT"), Swt.lastMessage());
		t.get(1).setText("a");
		Swt.press(dlg.shell, SString.STR("BTN_SAVE"));
		assertEquals(SString.STR("STR_PORT_NUM_INVAILD"), Swt.lastMessage());
		// After the three refusals, the stored data start is unchanged.
		assertEquals(saved.get("DATA_PORT_START"), value("DATA_PORT_START"));

		// Changes field 1 to 27999 and field 4 to 52100. The test then expects a data start of
		// 24100 and a service forwarding start of 52100 to be stored.
		t.get(1).setText("27999");
		t.get(4).setText("52100");
		// Ticks every check box, which asks Save to free registered ports outside the new ranges;
		// every other button's selection is set to false.
		for (Button b : Swt.all(dlg.shell, Button.class))
			b.setSelection((b.getStyle() & SWT.CHECK) != 0);
		Swt.press(dlg.shell, SString.STR("BTN_SAVE"));
		assertEquals(SString.STR("STR_SAVE_COMPLETE"), Swt.lastMessage());
		assertEquals("24100", value("DATA_PORT_START"));
		assertEquals("52100", value("SERVICE_PORT_START"));
		assertEquals(0, new DeviceDAO().getDevice(MAC1).getDataPort(0)); // out of the new range
		// MAC1's command port 28050 is kept, and MAC2's data port 24150, at or above the new data
		// start 24100, is kept as well.
		assertEquals(28050, new DeviceDAO().getDevice(MAC1).getCmdPort(0));
		assertEquals(24150, new DeviceDAO().getDevice(MAC2).getDataPort(0));
		// The forwarding's server port 52050 lies below the new start 52100, so it is reset to 0.
		assertEquals(0, new ServiceForwardingDAO().getDevice(MAC1, "192.168.1.33", 80, 1).getServerPort());
	}

	/** Add User Forwarding saves OnCell user ports and service forwardings, View lists them, Import reads a CSV. */
	@Test
	public void addViewImportUserForwards() throws Exception {
		AddDeviceDlg add = new AddDeviceDlg(parent);
		add.createContents();
		// OnCell tab: MAC, data, command, telnet; service forwarding tab: MAC, service port, name, IP, port
		List<Text> t = Swt.all(add.shell, Text.class);
		// A MAC address with only five octets is refused.
		t.get(0).setText("00:90:e8:00:34");
		Swt.press(add.shell, SString.STR("STR_ADD"));
		assertEquals(SString.STR("STR_MAC_INVAILD_EXAMPLE"), Swt.lastMessage());
		for (int i = 0; i < 4; i++)
			t.get(i).setText(Arrays.asList(MAC1, "24034", "28034", "20034").get(i));
		Swt.press(add.shell, SString.STR("STR_ADD"));
		Swt.press(add.shell, SString.STR("BTN_SAVE"));
		assertEquals(SString.STR("STR_SAVE_COMPLETE"), Swt.lastMessage());
		assertEquals(24034, new DeviceDAO().getDevice(MAC1).getDataPort(0));

		TabFolder tabs = Swt.all(add.shell, TabFolder.class).get(0);
		tabs.setSelection(1);
		for (int i = 4; i < 9; i++)
			t.get(i).setText(Arrays.asList(MAC1, "52034", "plc", "192.168.1.34", "502").get(i - 4));
		// Searches only the forwarding tab's composite for BTN_ADD, because press takes the first
		// matching button under its root.
		Swt.press((Composite) tabs.getItem(1).getControl(), SString.STR("BTN_ADD"));
		Swt.press(add.shell, SString.STR("BTN_SAVE"));
		// Looked up by MAC, IP, port and protocol 1, which the View table below shows as TCP.
		ServiceForwarding sf = new ServiceForwardingDAO().getDevice(MAC1, "192.168.1.34", 502, 1);
		assertEquals(52034, sf.getServerPort());
		assertEquals("plc", sf.getName());

		ViewDeviceDlg view = new ViewDeviceDlg(parent);
		view.createContents();
		List<Table> tables = Swt.all(view.shell, Table.class); // in tab order: OnCell user ports, service forwardings
		// Each row's cells are joined by spaces, and MAC addresses are listed in upper case.
		assertTrue(rows(tables.get(0)).contains(MAC1.toUpperCase() + " 24034 28034 20034"));
		assertTrue(rows(tables.get(1)).contains(MAC1.toUpperCase() + " 52034 TCP plc 192.168.1.34 502"));

		File csv = File.createTempFile("forwards", ".csv");
		try {
			Files.write(csv.toPath(), Arrays.asList("MAC,data,command,telnet", MAC3 + ",24035,28035,20035",
					MAC2 + ",24034,28036,20036", MAC3 + ",52035,TCP,web,192.168.1.35,80",
					MAC3 + ",52036,TCP,gateway,10.0.0.1,80")); // an address with a 0 is a valid LAN host
			ImportCSVDlg imp = new ImportCSVDlg(parent);
			assertEquals(Arrays.asList(3), imp.importProcess(csv.getPath())); // line 3: data port of MAC1
			assertEquals(28035, new DeviceDAO().getDevice(MAC3).getCmdPort(0));
			assertEquals(null, new DeviceDAO().getDevice(MAC2));
			assertEquals(52035, new ServiceForwardingDAO().getDevice(MAC3, "192.168.1.35", 80, 1).getServerPort());
			assertEquals(52036, new ServiceForwardingDAO().getDevice(MAC3, "10.0.0.1", 80, 1).getServerPort());
		} finally {
			csv.delete();
		}
	}

	/** Control Port Test shows Open for a control port that answers and Close for one that does not. */
	@Test
	public void controlPortTest() throws Exception {
		ControlPortsTestingDlg dlg = new ControlPortsTestingDlg(parent);
		// Probes the loopback address, where the information port listener below is bound.
		dlg.serverIP = "127.0.0.1";
		dlg.createContents();
		List<Text> t = Swt.all(dlg.shell, Text.class); // information, control, ...
		// Only the information port gets a listener and the control port stays unbound, so the
		// test expects Open for the first and Close for the second.
		try (ServerSocket info = new ServerSocket(Integer.parseInt(saved.get("SERVER_INFORMATION_PORT")), 5,
				InetAddress.getByName("127.0.0.1"))) {
			Swt.press(dlg.shell, SString.STR("BTN_TEST"));
			// Waits up to ten seconds for the control port result while the listener is still
			// open, so the information port answers during the test.
			assertTrue(Swt.waitFor(() -> t.get(1).getText().length() > 0, 10000));
		}
		assertEquals(SString.STR("NORMAL_OPEN"), t.get(0).getText());
		assertEquals(SString.STR("NORMAL_CLOSE"), t.get(1).getText());
	}

	/**
	 * Joins each row's cells with single spaces and trims the result, so an empty last cell leaves
	 * no trailing space.
	 */
	private static List<String> rows(Table table) {
		List<String> rows = new java.util.ArrayList<String>();
		for (int i = 0; i < table.getItemCount(); i++) {
			StringBuilder sb = new StringBuilder();
			for (int c = 0; c < table.getColumnCount(); c++)
				sb.append(c == 0 ? "" : " ").append(table.getItem(i).getText(c));
			rows.add(sb.toString().trim());
		}
		return rows;
	}
}
