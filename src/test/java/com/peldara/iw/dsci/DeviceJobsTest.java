package com.peldara.iw.dsci;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.peldara.iw.OcmConfig;
import com.peldara.iw.TestHome;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.db.dao.UpgradeFwProcDAO;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.BlockClient;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.proxy.Constants;
import com.peldara.iw.service.BlockAction;
import com.peldara.iw.service.RequestController;
import com.peldara.iw.service.SocketStart;
import com.torrinix.EmulateDSCIUDP;

import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The device emulator (EmulateDSCIUDP.main, one device) against the listeners SocketStart
 * opens, on the addresses of settings.ini (127.0.0.1 here).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceJobsTest {
	/**
	 * MAC is the key for every DB query, DeviceStore lookup and teardown delete in this class.
	 */
	static final String MAC = "00:01:02:03:00:01"; // the emulator's first device
	/**
	 * queryRow and stopAll open a fresh DriverManager connection to this Derby network URL on each
	 * call, separate from the server's own pool.
	 */
	static final String DB = "jdbc:derby://localhost:1527/management_run";
	static SocketStart start;
	static Thread emulator;
	/**
	 * Write end of a pipe that replaces System.in for the emulator; stopAll writes a newline into
	 * it to end the emulator's run.
	 */
	static PipedOutputStream enterKey = new PipedOutputStream();
	/**
	 * Saved before System.setIn so stopAll can put the real stdin back.
	 */
	static InputStream stdin = System.in;
	/**
	 * The address user-side sockets connect to; test d also uses it as both ends of the block
	 * range.
	 */
	static String userIp;

	@BeforeClass
	public static void startCentralAndEmulator() throws Exception {
		TestHome.database();
		// Both server addresses are loopback; signal_record_enable is set because test b waits for
		// RSSI rows in HISTORY.
		OcmConfig.setIniData("SERVER", "server_ip_oncell", "127.0.0.1");
		OcmConfig.setIniData("SERVER", "server_ip_user", "127.0.0.1");
		OcmConfig.setIniData("SERVER", "signal_record_enable", "1");
		start = new SocketStart();
		start.init();
		userIp = PacketUtil.getIP(2).trim();
		// Listeners are probed on this address, and the emulator receives it as central.ip.
		String ip = PacketUtil.getIP(1).trim();
		// Each port must accept a TCP connect before setup goes on. A ConnectException yields
		// null, so waitFor retries every 200 ms for up to 10 s per port; any other IOException
		// fails setup.
		for (int port : new int[] { Constants.PROXY_DSCI_UDP_PORT, Constants.PROXY_DSCI_TCP_PORT, Constants.PROXY_DEVICEBEHIND_PORT,
				Constants.PROXY_DATA_PORT, Constants.PROXY_CMD_PORT })
			waitFor(10, () -> { // the listeners bind in their own threads; a user starts the emulator after Central
				try (Socket s = new Socket(ip, port)) {
					return true;
				} catch (java.net.ConnectException e) {
					return null;
				}
			});
		// Set before the emulator thread starts; one device matches the single MAC used by all
		// tests.
		System.setProperty("central.ip", ip);
		System.setProperty("central.devices", "1");
		// Swapped before the thread starts, so the emulator's wait for Enter blocks on the pipe
		// rather than on the console.
		System.setIn(new PipedInputStream(enterKey));
		// main blocks until Enter, so it needs its own thread. An exception is only printed, so a
		// failed emulator shows up as timeouts in the tests.
		emulator = new Thread(() -> {
			try {
				EmulateDSCIUDP.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		emulator.start();
	}

	@AfterClass
	public static void stopAll() throws Exception {
		enterKey.write('\n'); // "Press enter to stop."
		enterKey.flush();
		// The join is bounded at 10 s, so teardown continues even if the emulator does not stop.
		emulator.join(10000);
		start.destroy();
		System.setIn(stdin);
		System.clearProperty("central.ip");
		System.clearProperty("central.devices");
		// Clears the singleton's in-memory entry for MAC, which would otherwise outlive this
		// class.
		DeviceStore.getInstance().deleteDeviceCtrlFromMemory(MAC);
		DbUtil.destoryConnectionPool();
		try (Connection c = DriverManager.getConnection(DB)) {
			// VIRTUALSOCKET is handled by a separate statement because its column is MAC, not
			// MAC_ADDRESS.
			for (String table : new String[] { "HISTORY", "DEVICE_SERVICE", "UPGRADE_FW_PROC", "DEVICE" })
				c.createStatement().executeUpdate("DELETE FROM " + table + " WHERE MAC_ADDRESS = '" + MAC + "'");
			c.createStatement().executeUpdate("DELETE FROM VIRTUALSOCKET WHERE MAC = '" + MAC + "'");
		}
	}

	@Test
	public void a_deviceRegistersAndIsStoredWithItsServices() throws Exception {
		// Waits up to 60 s for the DEVICE row to exist with DEVICE_STATUS "1"; a row with any
		// other status counts as not ready.
		String[] row = waitFor(60, () -> {
			String[] r = queryRow("SELECT SERIAL_NO, FIRMWARE_VER, SERVER_NAME, LAN_IP, DEVICE_STATUS FROM DEVICE WHERE MAC_ADDRESS = '" + MAC + "'");
			return r != null && "1".equals(r[4]) ? r : null;
		});
		assertEquals(Arrays.asList("1", "1.1", "OnCell#1", "192.168.0.1", "1"), Arrays.asList(row));
		// PORT_TYPE 2 is DATA and 1 is CMD (see test c), so a count of "2" means both services are
		// stored; COUNT always returns a row.
		assertNotNull("data and cmd services stored", waitFor(15, () -> {
			String[] r = queryRow("SELECT COUNT(*) FROM DEVICE_SERVICE WHERE PORT_TYPE IN (1, 2) AND MAC_ADDRESS = '" + MAC + "'");
			return "2".equals(r[0]) ? r : null;
		}));
	}

	@Test
	public void b_controlChannelLogsInKeepsAliveAndRecordsSignal() throws Exception {
		// The same thread object is compared again at the end to show the channel survived the
		// long wait.
		ProcessThreadTCP control = waitFor(30, () -> DeviceStore.getInstance().getTCPThread(MAC));
		assertTrue(waitFor(10, () -> control.isLoginSuccess() ? true : null));
		// the keep-alive (every 30 s) answers RSSI and cellular mode (1..7); the 10-s sync writes them to HISTORY
		assertNotNull(waitFor(55, () -> queryRow("SELECT RSSI FROM HISTORY WHERE CELLULAR_MODE > 0 AND MAC_ADDRESS = '" + MAC + "'")));
		assertTrue("same control channel", control == DeviceStore.getInstance().getTCPThread(MAC) && !control.isDead());
	}

	@Test
	public void c_userReachesTheSerialPortOnDataAndCmdPorts() throws Exception {
		// Kind 2 is checked against the DATA range and kind 1 against the CMD range.
		for (int kind : new int[] { 2, 1 }) {
			// The key is generateIdentify(MAC, kind, 0). The lambda yields the server port only
			// once the in-memory service has status 1.
			int port = waitFor(30, () -> {
				DeviceService s = DeviceStore.getInstance().getDeviceServiceFromMemory(DeviceService.generateIdentify(MAC, kind, 0));
				return s != null && s.getStatus() == 1 ? s.getServerPort() : null;
			});
			assertInRange(port, kind == 2 ? "DATA" : "CMD");
			// echo expects the same bytes back, so the emulator's serial side must return what the
			// user sends.
			assertEquals("serial " + kind, echo(port, "serial " + kind));
		}
	}

	@Test
	public void d_blockedUserIsClosedOnAccept() throws Exception {
		int port = waitFor(30, () -> {
			DeviceService s = DeviceStore.getInstance().getDeviceServiceFromMemory(DeviceService.generateIdentify(MAC, 2, 0));
			return s != null && s.getStatus() == 1 ? s.getServerPort() : null;
		});
		// Start and end are both userIp, so the rule covers exactly the address the test connects
		// from.
		BlockClient rule = new BlockClient();
		rule.setLan_IP_start(userIp);
		rule.setLan_IP_end(userIp);
		rule.setMode(BlockAction.BLOCK);
		// The finally block restores mode NONE and an empty list, so later tests can again connect
		// from userIp.
		try {
			BlockAction.getInstance().setBlockActionfromDB(Arrays.asList(rule));
			BlockAction.getInstance().setFilterModeFromFile(BlockAction.BLOCK);
			try (Socket user = new Socket(userIp, port)) {
				user.setSoTimeout(5000);
				user.getOutputStream().write("blocked".getBytes());
				// -1 is end of stream: the server closed the socket instead of relaying. The 5-s
				// timeout turns an open but silent socket into a SocketTimeoutException.
				assertEquals("closed without an answer", -1, user.getInputStream().read());
			}
		} finally {
			BlockAction.getInstance().setFilterModeFromFile(BlockAction.NONE);
			BlockAction.getInstance().setBlockActionfromDB(new java.util.ArrayList<BlockClient>());
		}
	}

	@Test
	public void e_serviceForwardingRelaysToTheLanHost() throws Exception {
		// An entry counts only once its server port is above 0, i.e. after a user port has been
		// assigned to it.
		ServiceForwarding forward = waitFor(30, () -> {
			for (ServiceForwarding f : DeviceStore.getInstance().getForwardingMap().values())
				if (MAC.equalsIgnoreCase(f.getMacAddress()) && f.getServerPort() > 0)
					return f;
			return null;
		});
		assertInRange(forward.getServerPort(), "SERVICE");
		assertEquals("to the LAN host", echo(forward.getServerPort(), "to the LAN host"));
		// The forwarding is also persisted, keyed by MAC and the same server port.
		assertNotNull("stored in VIRTUALSOCKET", waitFor(15, () -> queryRow("SELECT IP FROM VIRTUALSOCKET WHERE MAC = '" + MAC
				+ "' AND SERVER_PORT = " + forward.getServerPort())));
	}

	@Test
	public void f_enableTelnetOpensTheConsoleOnAUserPortUntilDisabled() throws Exception {
		// Waits for a control thread that has finished connecting, because the telnet command is
		// sent over that session.
		waitFor(30, () -> {
			ProcessThreadTCP t = DeviceStore.getInstance().getTCPThread(MAC);
			return t != null && t.isFinishConnection() ? t : null;
		});
		RequestController rc = new RequestController();
		// An unknown MAC yields -1 instead of a port.
		assertEquals("not connected", -1, rc.enableTelnet("00:01:02:03:00:99"));
		int port = rc.enableTelnet(MAC); // the command goes out on the info channel; the device dials 63203 with its MAC
		assertInRange(port, "TELNET");
		// queryRow returns text, so the port is compared as a string.
		assertEquals(String.valueOf(port), queryRow("SELECT TELNET_PORT FROM DEVICE WHERE MAC_ADDRESS = '" + MAC + "'")[0]);
		try (Socket user = connect(port)) {
			user.getOutputStream().write("ls\r\n".getBytes());
			// 4 is the length of "ls\r\n", so read returns once the whole echo has arrived.
			assertEquals("the console echoes", "ls\r\n", read(user, 4));
			assertTrue(rc.disableTelnet(MAC));
			// After disableTelnet the server closes the session, so read hits end of stream and
			// returns "" (n stays 0).
			assertEquals("session closed", "", read(user, 1));
		}
		Thread.sleep(2000); // the device does not dial again by itself
		// After the 2-s pause a new connect is refused, showing the user port is no longer
		// listening.
		assertThrows("telnet port closed", java.net.ConnectException.class, () -> new Socket(userIp, port).close());
	}

	@Test
	public void g_configExportGivesTheDevicesOwnConfig() throws Exception {
		waitFor(30, () -> DeviceStore.getInstance().getTCPThread(MAC));
		try {
			// 1 means the device answered the export; downloadConf then returns the file that
			// answer wrote.
			assertEquals(1, RequestController.sendDownloadConfigCmd(MAC));
			assertEquals("[OnCell#1]\r\nmac=00:01:02:03:00:01\r\n", new String(RequestController.downloadConf(MAC)));

			// Importing new bytes and exporting again shows the emulator now reports the imported
			// config.
			byte[] conf = "[imported]\r\nname=j14\r\n".getBytes();
			assertEquals("import", 1, RequestController.importConf(MAC, conf));
			assertEquals(1, RequestController.sendDownloadConfigCmd(MAC));
			assertArrayEquals("the device keeps what was imported", conf, RequestController.downloadConf(MAC));
		} finally {
			// The export file is named from the MAC without colons.
			new File(OcmConfig.TEMP_FILE_PATH + "000102030001.txt").delete();
		}
	}

	@Test
	public void h_restartedDeviceRegistersAgain() throws Exception {
		ProcessThreadTCP before = waitFor(30, () -> DeviceStore.getInstance().getTCPThread(MAC));
		assertEquals(1, new RequestController().restart(MAC));
		// Only a different thread object that has finished connecting counts as the device having
		// registered again.
		waitFor(60, () -> {
			ProcessThreadTCP now = DeviceStore.getInstance().getTCPThread(MAC);
			return now != null && now != before && now.isFinishConnection() ? now : null;
		});
		assertTrue("the old session ended", before.isDead());
	}

	@Test
	public void i_firmwareUpgradeEndsInSuccess() throws Exception {
		waitFor(30, () -> {
			ProcessThreadTCP t = DeviceStore.getInstance().getTCPThread(MAC);
			return t != null && t.isFinishConnection() ? t : null;
		});
		// Snapshot of TEMP_FILE_PATH, so the finally block deletes only files this upgrade
		// created.
		File[] before = new File(OcmConfig.TEMP_FILE_PATH).listFiles();
		try {
			// An empty list means no device was reported as disconnected.
			assertEquals(Collections.emptyList(), new RequestController().upgradeFwMutiDevice(new String[] { MAC }, "fw.rom", new byte[30000]));
			waitFor(60, () -> new UpgradeFwProcDAO().findOneProc(MAC).getStatus() == 0 ? true : null);
			// 30000 is the full length of the zero-filled image, so the received index equals the
			// size when done.
			assertEquals("percent, received index, status", "100,30000,0", new RequestController().queryUpgradeReport(MAC));
		} finally {
			// File.equals compares paths, so files already present in the snapshot are kept.
			for (File f : new File(OcmConfig.TEMP_FILE_PATH).listFiles())
				if (!Arrays.asList(before).contains(f))
					f.delete();
		}
	}

	static void assertInRange(int port, String range) throws Exception {
		// Range bounds are PROPERTY rows named <range>_PORT_START and <range>_PORT_END (e.g.
		// DATA_PORT_START), stored as text.
		int from = Integer.parseInt(queryRow("SELECT P_VALUE FROM PROPERTY WHERE P_KEY = '" + range + "_PORT_START'")[0]);
		int to = Integer.parseInt(queryRow("SELECT P_VALUE FROM PROPERTY WHERE P_KEY = '" + range + "_PORT_END'")[0]);
		assertTrue(port + " in " + range + " range", port >= from && port <= to);
	}

	static String echo(int port, String text) throws Exception {
		try (Socket user = connect(port)) {
			user.getOutputStream().write(text.getBytes());
			// Returns fewer than text.length() characters if the peer closes early, which makes
			// the caller's assertEquals fail.
			return read(user, text.length());
		}
	}

	static Socket connect(int port) throws Exception {
		// Refused connects are retried for up to 10 s, since a user port's listener may open
		// slightly after its number is known.
		return waitFor(10, () -> {
			try {
				return new Socket(userIp, port);
			} catch (java.net.ConnectException e) {
				return null;
			}
		});
	}

	static String read(Socket s, int len) throws Exception {
		// A stalled read throws SocketTimeoutException after 10 s instead of blocking the test.
		s.setSoTimeout(10000);
		byte[] buf = new byte[len];
		int n = 0;
		// One read may return only part of the bytes, so it loops until len bytes arrive or the
		// stream ends. For example, len 4 may come as 2 + 2.
		while (n < len) {
			int r = s.getInputStream().read(buf, n, len - n);
			if (r < 0)
				break;
			n += r;
		}
		return new String(buf, 0, n, StandardCharsets.US_ASCII);
	}

	static String[] queryRow(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(DB); ResultSet rs = c.createStatement().executeQuery(sql)) {
			// null when there is no row; only the first row is read.
			if (!rs.next())
				return null;
			String[] row = new String[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = rs.getString(i + 1) == null ? null : rs.getString(i + 1).trim();
			return row;
		}
	}

	static <T> T waitFor(int seconds, Callable<T> check) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		T value;
		// check always runs at least once, even with a zero timeout. null means not yet: it sleeps
		// 200 ms and retries. An exception from check ends the wait at once.
		while ((value = check.call()) == null && System.currentTimeMillis() < end)
			Thread.sleep(200);
		// On timeout the failure message names the wait, e.g. "in 30 s".
		assertNotNull("in " + seconds + " s", value);
		return value;
	}
}
