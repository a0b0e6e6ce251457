/*
 * Reads and writes device rows. Queries go against DEVICE_MODEL_VIEW (or DEVICE_GROUP_VIEW), and
 * setDevice turns each row into a Device; inserts and updates target the device table. Each
 * instance method opens its own DbUtil and closes it in finally. Failures are logged and reported
 * as false, null, or an empty or partly filled result instead of being thrown. Inserts and
 * full-row updates go through three static steps that share one caller-owned connection with
 * auto-commit off: prepare the statement, bind one device into the batch, then
 * executeBatchAndCommit.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.DeviceModeMapping;
import com.peldara.iw.LazyLog;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.db.sqlGenerator;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.filterContainer;
import com.peldara.iw.model.filterListContainer;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class DeviceDAO {
	/**
	 * Column names accepted by the port operations; isPortField compares against these without
	 * regard to case, so "telnet_port" passes too.
	 */
	public static class Field {
		public static final String Telnet_Port = "TELNET_PORT";
		public static final String Data_Port = "DATA_PORT";
		public static final String Cmd_Port = "CMD_PORT";
	}

	// Column names are concatenated into SQL, so only the known port columns are accepted
	private static boolean isPortField(String field) {
		// For example "Data_Port" passes, while a null field yields false because equalsIgnoreCase
		// returns false for null.
		return Field.Telnet_Port.equalsIgnoreCase(field) || Field.Data_Port.equalsIgnoreCase(field)
				|| Field.Cmd_Port.equalsIgnoreCase(field);
	}

	public void addAllDevice2ChildXML(Element node) {
		// Descending status puts rows stored with DEVICE_STATUS 1 (online, as addDeviceBatch
		// writes it) ahead of 0, each run sorted by MAC, and the XML children follow that order.
		List<Device> deviceList = getAllorderbyStatus();
		// An empty list, which is also what a failed query yields, leaves node untouched.
		if (deviceList.size() <= 0)
			return;

		Iterator<Device> dIt = deviceList.iterator();
		while (dIt.hasNext()) {
			Device device = (Device) dIt.next();
			// Each device appends its own view element under node.
			device.addViewChildNode(node);
		}
	}

	/**
	 * Loads every row of DEVICE_MODEL_VIEW without ordering; on SQLException the rows read so far
	 * are returned.
	 */
	public List<Device> getFilterData(filterContainer filter) {
		DbUtil util = new DbUtil();
		List<Device> list = new ArrayList<Device>();

		try {

			ResultSet rs = null;
			rs = util.query("select * from DEVICE_MODEL_VIEW");

			while (rs.next()) {
				list.add(setDevice(rs));
			}

			rs.close();
		} catch (SQLException e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return list;
	}

	public int getAllCount() {
		DbUtil util = new DbUtil();
		int totalCount = 0;
		try {
			ResultSet rs = null;
			rs = util.query("select count(*) totalCount from DEVICE_MODEL_VIEW");

			// count(*) yields exactly one row, so the loop runs once; 0 is returned if the query
			// fails.
			while (rs.next()) {
				totalCount = rs.getInt("totalCount");
			}

			rs.close();
		} catch (SQLException e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}
		return totalCount;
	}

	/**
	 * Fills a filterListContainer with one page of devices plus a total count; setSortClass runs
	 * before setFilterData and setFilterColumnAndString so both see the "Device" value.
	 */
	public filterListContainer getAllFilter(filterContainer filter) {

		DbUtil util = new DbUtil();
		List<Device> list = new ArrayList<Device>();

		filterListContainer filterList = new filterListContainer();

		filter.setSortClass("Device");
		filterList.setFilterData(filter);

		LazyLog.debug(this, "Filter: fliter_col[" + filter.getFilterColumn() + "], sort_col["
				+ filter.getSortColumn() + "], desc[" + filter.getDesc() + "], start["
				+ filter.getBeginRecord() + "], end[" + filter.getEndRecord() + "]");

		sqlGenerator sqlquery = new sqlGenerator();

		try {
			sqlquery.setSelectColumn("DEVICE_MODEL_VIEW.*");
			sqlquery.setfromTable("DEVICE_MODEL_VIEW");

			// sqlGenerator builds both the page query and the count query from filter, whose
			// fields are logged above; getQuery and getCountQuery are only read after this call.
			sqlquery.setFilterColumnAndString(filter);

			Connection con = util.getConnection();

			LazyLog.trace(this, sqlquery.getQuery());
			PreparedStatement stmt = con.prepareStatement(sqlquery.getQuery());
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				list.add(setDevice(rs));
			}
			filterList.setRecords(list);
			// A second statement supplies the total from its totalCount column; if it returns no
			// row, the container keeps its default total.
			stmt = con.prepareStatement(sqlquery.getCountQuery());
			rs = stmt.executeQuery();

			if (rs.next()) {
				filterList.setTotalCount(rs.getInt("totalCount"));
			}

			rs.close();
		} catch (SQLException e) {
			// On failure the container is still returned, carrying the filter and the records or
			// total only if they were reached.
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}
		return filterList;
	}

	/**
	 * Returns the first device whose TELNET_PORT equals portNumber, or null when none matches or
	 * the query fails.
	 */
	public Device getTelnetPortInUsed(int portNumber) {

		DbUtil util = new DbUtil();

		Device device = null;

		try {
			String sql = "select * from DEVICE_MODEL_VIEW WHERE TELNET_PORT = ?";
			Connection con = util.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setInt(1, portNumber);

			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				device = setDevice(rs);
			}

		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return device;
		} finally {
			util.close();
		}
		return device;
	}

	public List<Device> getAll() {
		DbUtil util = new DbUtil();
		List<Device> list = new ArrayList<Device>();

		try {
			ResultSet rs = null;
			// Same mapping as getAllorderbyStatus, but ordered by MAC only.
			rs = util.query("select * from DEVICE_MODEL_VIEW order by MAC_ADDRESS");

			while (rs.next()) {
				list.add(setDevice(rs));
			}

			rs.close();
		} catch (SQLException e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return list;
	}

	public List<Device> getAllorderbyStatus() {
		DbUtil util = new DbUtil();
		List<Device> list = new ArrayList<Device>();

		try {
			ResultSet rs = util.query("select * from DEVICE_MODEL_VIEW order by DEVICE_STATUS DESC, MAC_ADDRESS");

			while (rs.next()) {
				list.add(setDevice(rs));
			}

			rs.close();
		} catch (SQLException e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return list;
	}

	/**
	 * The twenty placeholders match the column list in order, and addDeviceBatch binds them by
	 * position, so adding or moving a column means changing both together. The caller owns the
	 * returned statement and closes it.
	 */
	public static PreparedStatement prepareAddDeviceStatement(Connection con) throws SQLException {
		String sql = "INSERT INTO device(ap_id,hw_id,serial_no,firmware_ver," + "wan_ip,lan_ip,mac_address,server_name,last_connected,type,"
				+ "web_console_password,need_login,data_port,cmd_port,telnet_port,capbility,RSSI,CELLULAR_MODE,DEVICE_STATUS,PHONE_NUMBER)"
				+ " VALUES(?,?,?,?,?,?,?,?,?,?," + "?,?,?,?,?,?,?,?,?,?)";
		PreparedStatement ps = con.prepareStatement(sql);
		return ps;
	}

	public static boolean executeBatchAndCommit(Connection conn, PreparedStatement ps) {
		return executeBatchAndCommit(conn, ps, false);
	}

	/**
	 * Runs the queued batch and commits on conn, which is expected to have auto-commit off, as
	 * addDevice and updateDevice arrange. Only a BatchUpdateException triggers a rollback; other
	 * SQLExceptions are just logged. In every case finally sets auto-commit to the autoCommit
	 * argument and clears the batch so ps can be reused, and a failed clearBatch also makes the
	 * result false.
	 */
	public static boolean executeBatchAndCommit(Connection conn, PreparedStatement ps, boolean autoCommit) {
		boolean ret = true;

		if (conn == null) {
			LazyLog.warning("executeBatchAndCommit", "[DB]null conn");
			return false;
		}
		if (ps == null) {
			LazyLog.warning("executeBatchAndCommit", "[DB]null psmt");
			return false;
		}

		try {
			ps.executeBatch();
			conn.commit();
		}
		catch (BatchUpdateException b) {
			StringBuffer strBuf = new StringBuffer();
			strBuf.append("SQLException: " + b.getMessage());
			strBuf.append("SQLState: " + b.getSQLState());
			strBuf.append("Message: " + b.getMessage());
			strBuf.append("Vendor error code: " + b.getErrorCode());
			strBuf.append("Update counts: ");
			// Under JDBC the counts cover the commands the driver processed, e.g. "1 1 " if it
			// stopped after two rows, or "1 1 -3 " if it went on and marked the third
			// EXECUTE_FAILED.
			int[] updateCounts = b.getUpdateCounts();
			for (int i = 0; i < updateCounts.length; i++) {
				strBuf.append(updateCounts[i] + " ");
			}

			LazyLog.warning("executeBatchAndCommit", strBuf.toString());
			ret = false;
			try {
				conn.rollback();
			} catch (SQLException e) {
				LazyLog.warning("executeBatchAndCommit", e.toString());
			}
		} catch (SQLException e) {
			LazyLog.warning("executeBatchAndCommit", e.toString());
			ret = false;
		} finally {
			if (conn != null) {
				try {
					// The two-argument overload passes false here, so the connection leaves in
					// manual-commit mode; addDevice and updateDevice switch it back to true in
					// their own finally blocks.
					conn.setAutoCommit(autoCommit);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (ps != null) {
				try {
					ps.clearBatch();
				} catch (SQLException e) {
					LazyLog.warning("executeBatchAndCommit", e.toString());
					ret = false;
				}
			}
		}

		return ret;
	}

	/**
	 * Binds one device to the statement from prepareAddDeviceStatement and queues it with
	 * addBatch; nothing reaches the database until executeBatchAndCommit. Returns false without
	 * binding when device or ps is null. The port getters are called with 0, the same argument
	 * setDevice uses when restoring them, and need_login and DEVICE_STATUS are stored as 1 or 0.
	 */
	public static boolean addDeviceBatch(PreparedStatement ps, Device device) throws SQLException {
		if (device == null) {
			LazyLog.warning("addDeviceBatch", "[DB]Null device");
			return false;
		}

		if (ps == null) {
			LazyLog.warning("addDeviceBatch", "[DB][" + device.getMacAddress() + "]Null PS");
			return false;
		}

		int argu = 1;
		ps.setLong(argu++, device.getApId());
		ps.setInt(argu++, device.getHwId());
		ps.setString(argu++, device.getSerialNo());
		ps.setString(argu++, device.getFirmwareVersion());
		ps.setString(argu++, device.getWanIP());
		ps.setString(argu++, device.getLanIP());
		ps.setString(argu++, device.getMacAddress());
		ps.setString(argu++, device.getServerName());
		ps.setTimestamp(argu++, device.getLastConnected());
		ps.setInt(argu++, device.getSerialPortType());
		ps.setString(argu++, device.getWebConsolePwd());
		if (device.isNeedLogin())
			ps.setInt(argu++, 1);
		else
			ps.setInt(argu++, 0);

		ps.setInt(argu++, device.getDataPort(0));
		ps.setInt(argu++, device.getCmdPort(0));
		ps.setInt(argu++, device.getTelnetPort());
		ps.setInt(argu++, device.getCapbility());
		ps.setInt(argu++, device.getRssi());
		ps.setInt(argu++, device.getCellularMode());
		ps.setInt(argu++, ((device.isOnLine()) ? (1) : (0)));
		ps.setString(argu++, device.getPhoneNumber());
		ps.addBatch();

		// This check runs after addBatch, so an empty server name is only logged and the row is
		// still inserted.
		if (device.getServerName().length() <= 0) {
			LazyLog.warning("addDeviceBatch", "[DB][ADD]Wrong server name: " + device.getMacAddress() + " SQL:" + ps.toString());
		}
		return true;
	}

	/**
	 * Inserts one device in its own transaction: auto-commit off, one-row batch, commit. Returns
	 * false when there is no connection, the device is null, or any SQL step fails. finally closes
	 * the statement and turns auto-commit back on before DbUtil closes the connection.
	 */
	public boolean addDevice(Device device) {
		DbUtil util = new DbUtil();

		boolean ret = false;
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = util.getConnection();
			if (con == null)
				return ret;

			// Turned off so the commit and rollback in executeBatchAndCommit apply to this insert
			// alone.
			con.setAutoCommit(false);

			ps = prepareAddDeviceStatement(con);
			ret = addDeviceBatch(ps, device);
			if (!ret)
				return ret;
			ret = executeBatchAndCommit(con, ps);

			return ret;
		} catch (SQLException e) {
			LazyLog.warning(this, e.toString());
			ret = false;
			return ret;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (con != null) {
				try {
					con.setAutoCommit(true);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			util.close();
		}
	}

	/**
	 * Sets one port column for the device with mac. Returns true only if at least one row changed,
	 * so an unknown MAC gives false.
	 */
	public boolean updatePort(String field, String mac, int port) {
		DbUtil util = new DbUtil();
		String sql;
		PreparedStatement ps;
		Connection con = null;

		try {
			if (!isPortField(field)) {
				LazyLog.warning(this, "Invalid port field: " + field);
				return false;
			}
			con = (Connection) util.getConnection();
			// field has passed isPortField, so only the three port column names reach the SQL
			// text.
			sql = "UPDATE device SET " + field + " = ? where mac_address = ?";
			ps = con.prepareStatement(sql);
			ps.setInt(1, port);
			ps.setString(2, mac);

			if (ps.executeUpdate() > 0) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return false;
	}

	/**
	 * Stores ownerTimeId in OWNER; delDeviceByOwnGroup and getDeviceByOwnerId select on the same
	 * column.
	 */
	public boolean updateOwner(String mac, long ownerTimeId) {
		DbUtil util = new DbUtil();
		String sql;
		PreparedStatement ps;
		Connection con = null;

		try {
			con = (Connection) util.getConnection();
			sql = "UPDATE device SET OWNER = ? where mac_address = ?";
			ps = con.prepareStatement(sql);
			ps.setLong(1, ownerTimeId);
			ps.setString(2, mac);

			if (ps.executeUpdate() > 0) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return false;
	}

	/**
	 * Returns true when at least one row for mac was updated; the statement is closed on both
	 * branches before returning.
	 */
	public boolean updateWebConsolePwd(String mac, String pwd) {
		DbUtil util = new DbUtil();
		String sql;
		PreparedStatement ps;
		Connection con = null;

		try {
			con = (Connection) util.getConnection();
			sql = "UPDATE device SET web_console_password  = ? where mac_address = ?";
			ps = con.prepareStatement(sql);
			ps.setString(1, pwd);
			ps.setString(2, mac);

			if (ps.executeUpdate() > 0) {
				ps.close();
				return true;
			} else {
				ps.close();
				return false;
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}
		return false;
	}

	/**
	 * Same effect as updatePort with Field.Telnet_Port, without the column-name check.
	 */
	public boolean updateTelnetPort(String mac, int port) {
		DbUtil util = new DbUtil();
		PreparedStatement ps;
		String sql;
		Connection con = null;
		try {
			con = (Connection) util.getConnection();
			sql = "UPDATE device SET telnet_port = ? where mac_address = ?";
			ps = con.prepareStatement(sql);
			ps.setInt(1, port);
			ps.setString(2, mac);

			if (ps.executeUpdate() > 0) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return false;
	}

	/**
	 * True if any device row holds port in the named column. An invalid field and a query failure
	 * also give false, so false alone does not prove the port is free.
	 */
	public boolean isPortMarked(String field, int port) {
		DbUtil util = new DbUtil();
		String sql;
		Connection con = null;
		try {
			if (!isPortField(field)) {
				LazyLog.warning(this, "Invalid port field: " + field);
				return false;
			}
			con = (Connection) util.getConnection();
			sql = "SELECT 1 FROM device WHERE " + field + " = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setInt(1, port);

			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return false;
	}

	/**
	 * Checks all three port columns at once; e.g. port 4001 counts as marked whether any device
	 * stores it as its telnet, data or command port.
	 */
	public boolean isPortMarked(int port) {
		DbUtil util = new DbUtil();
		String sql;
		Connection con = null;
		try {
			con = (Connection) util.getConnection();
			sql = "SELECT 1 FROM device WHERE TELNET_PORT = ? or DATA_PORT = ? or CMD_PORT = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setInt(1, port);
			pstmt.setInt(2, port);
			pstmt.setInt(3, port);

			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return false;
	}

	/**
	 * Twenty-one placeholders: the twenty column values in the same order as the insert, then the
	 * MAC again for the WHERE clause.
	 */
	public static PreparedStatement prepareUpdateDeviceStatement(Connection conn) throws SQLException {
		String sql = "UPDATE device SET  ap_id = ? , hw_id = ? ,serial_no = ? ,"
				+ "firmware_ver = ? ,wan_ip = ? ,lan_ip = ? ,mac_address = ? ,server_name = ? ,"
				+ "last_connected = ?,type = ?, " + "web_console_password = ?, need_login = ?, data_port = ?, cmd_port = ?,"
				+ "telnet_port = ?, capbility = ?, rssi = ?, cellular_mode = ?, device_status = ?, PHONE_NUMBER = ?"
				+ " WHERE mac_address = ?";
		PreparedStatement ps = (PreparedStatement) conn.prepareStatement(sql);
		return ps;
	}

	/**
	 * Binds a device by position like addDeviceBatch and queues it. mac_address is set to the same
	 * value it is matched by, so the row keeps its key. executeBatchAndCommit does not inspect
	 * update counts, so an unknown MAC changes nothing yet still reports success. Always returns
	 * true, and an empty server name is only logged.
	 */
	public static boolean updateDeviceBatch(PreparedStatement ps, Device device) throws SQLException {
		boolean ret = true;

		if (device.getServerName().length() <= 0) {
			LazyLog.warning("updateDeviceBatch", "[DB][UP]Wrong server name: " + device.getMacAddress());
		}
		int argu = 1;

		ps.setLong(argu++, device.getApId());
		ps.setInt(argu++, device.getHwId());
		ps.setString(argu++, device.getSerialNo());
		ps.setString(argu++, device.getFirmwareVersion());
		ps.setString(argu++, device.getWanIP());
		ps.setString(argu++, device.getLanIP());
		ps.setString(argu++, device.getMacAddress());
		ps.setString(argu++, device.getServerName());
		ps.setTimestamp(argu++, device.getLastConnected());
		ps.setInt(argu++, device.getSerialPortType());
		ps.setString(argu++, device.getWebConsolePwd());
		if (device.isNeedLogin())
			ps.setInt(argu++, 1);
		else
			ps.setInt(argu++, 0);

		ps.setInt(argu++, device.getDataPort(0));
		ps.setInt(argu++, device.getCmdPort(0));
		ps.setInt(argu++, device.getTelnetPort());
		ps.setInt(argu++, device.getCapbility());
		ps.setInt(argu++, device.getRssi());
		ps.setInt(argu++, device.getCellularMode());
		ps.setInt(argu++, ((device.isOnLine()) ? (1) : (0)));
		ps.setString(argu++, device.getPhoneNumber());
		ps.setString(argu++, device.getMacAddress());
		ps.addBatch();

		return ret;
	}

	/**
	 * Full-row update in its own transaction, matched by MAC, with the same steps and cleanup as
	 * addDevice.
	 */
	public boolean updateDevice(Device device) {
		DbUtil util = new DbUtil();

		boolean ret = false;
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = util.getConnection();
			if (con == null) {
				util.close();
				return false;
			}

			con.setAutoCommit(false);

			ps = prepareUpdateDeviceStatement(con);
			ret = updateDeviceBatch(ps, device);
			if (!ret)
				return false;
			ret = executeBatchAndCommit(con, ps);

			return ret;

		} catch (SQLException e) {
			LazyLog.warning(this, "updateDevice" + e.toString());
			System.out.println("ps.executeUpdate() error");
			ret = false;
			return ret;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			try {
				if (con != null)
					con.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}

			util.close();
		}
	}

	/**
	 * Maps the current row of rs to a Device, so call it only after rs.next() returned true. Any
	 * read error, such as a column the queried view lacks, is logged and yields null, and the
	 * list-building callers add that null as it is.
	 */
	public Device setDevice(ResultSet rs) {
		if (rs == null)
			return null;

		try {
			Device device = new Device();

			device.setDeviceId(rs.getInt("device_id"));
			device.setApId(rs.getLong("ap_id"));
			device.setHwId(rs.getInt("hw_id"));
			device.setSerialNo(rs.getString("serial_no"));
			device.setFirmwareVersion(rs.getString("firmware_ver"));
			device.setWanIP(rs.getString("wan_ip"));
			device.setLanIP(rs.getString("lan_ip"));
			device.setMacAddress(rs.getString("mac_address"));
			device.setServerName(rs.getString("server_name"));
			device.setOpmode(rs.getInt("type"));

			device.setDataPort(rs.getInt("DATA_PORT"), 0);
			device.setCmdPort(rs.getInt("CMD_PORT"), 0);
			device.setTelnetPort(rs.getInt("TELNET_PORT"));

			device.setLastConnected(rs.getTimestamp("last_connected"));
			device.setCapbility(rs.getInt("capbility"));
			device.setDeviceModel(rs.getString("device_model"));
			device.setFirmwareGroup(rs.getString("firmware_group"));
			device.setGroupOwner(rs.getLong("OWNER"));
			device.setRssi(rs.getInt("RSSI"));
			device.setCelluarMode(rs.getInt("CELLULAR_MODE"));
			// Only status 1 counts as online; any other value reads as offline.
			device.setOnLine(rs.getInt("device_status") == 1);
			device.setPhoneNumber(rs.getString("PHONE_NUMBER"));

			// Any non-zero need_login reads as true, matching the 1/0 that addDeviceBatch writes.
			if (rs.getInt("need_login") == 0)
				device.setNeedLogin(false);
			else
				device.setNeedLogin(true);

			device.setWebConsolePwd(rs.getString("web_console_password"));

			// A null model becomes an empty string with no lookup. Only an empty string from the
			// view triggers the DeviceModeMapping lookup, and if that finds nothing the model
			// stays empty.
			if (device.getDeviceModel() == null)
				device.setDeviceModel("");
			else {
				// Fall back to the model name known for this AP/HW id pair
				if (device.getDeviceModel().length() <= 0) {
					DeviceModeMapping.DeviceModel model = DeviceModeMapping.getDeviceModel(device.getApId(), device.getHwId());
					if (model != null)
						device.setDeviceModel(model.getModelName());
				}
			}
			return device;
		} catch (Exception e) {
			LazyLog.warning(this, "setDevice e=" + e.toString());
			return null;
		}
	}

	/**
	 * Looks up one device by exact MAC through DbUtil.queryBy; returns null when no row matches or
	 * on any error.
	 */
	public Device getDevice(String macAddress) {
		DbUtil util = new DbUtil();

		try {

			ResultSet rs = util.queryBy("SELECT * FROM DEVICE_MODEL_VIEW WHERE mac_address = ?", macAddress);
			if (rs.next()) {
				return setDevice(rs);
			} else
				return null;

		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return null;
	}

	/**
	 * Returns true when DEVICE_MODEL_VIEW can be queried and a result set comes back, even an
	 * empty one; returns false on a null result or any exception.
	 */
	public boolean nullGet() {
		DbUtil util = new DbUtil();
		ResultSet rs;

		try {
			rs = util.query("SELECT 1 FROM DEVICE_MODEL_VIEW");
			if (rs == null) {
				return false;
			}

			rs.close();
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return false;
		} finally {
			util.close();
		}

		return true;
	}

	/**
	 * Resets field to 0 on every row whose value lies outside start..end inclusive. With start
	 * 4000 and end 4100, the values 3999 and 4101 become 0 while 4000 and 4100 stay. Rows already
	 * at 0 are rewritten to 0 when start is positive, and the number of changed rows is not
	 * reported.
	 */
	public void removePorts(String field, int start, int end) {

		DbUtil util = new DbUtil();
		String sql;

		try {
			if (!isPortField(field)) {
				LazyLog.warning(this, "Invalid port field: " + field);
				return;
			}
			Connection con = (Connection) util.getConnection();
			sql = "update device set " + field + "  = 0 where " + field + "  < ? or " + field + "  > ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setInt(1, start);
			pstmt.setInt(2, end);
			pstmt.executeUpdate();

		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}
	}

	/**
	 * Deletes every device whose OWNER equals groupTimeId; returns false when none matched or on
	 * error.
	 */
	public boolean delDeviceByOwnGroup(long groupTimeId) {
		DbUtil util = new DbUtil();

		Connection con = null;
		try {
			con = util.getConnection();

			String sql = "DELETE FROM DEVICE WHERE OWNER = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setLong(1, groupTimeId);

			if (pstmt.executeUpdate() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}
		return false;
	}

	/**
	 * Commit is issued only after a delete that removed at least one row; on an exception a
	 * rollback is attempted before the connection is closed.
	 */
	public boolean delDevice(String mac) {
		DbUtil util;
		PreparedStatement pstmt;
		String sql;

		util = new DbUtil();

		Connection con = null;
		try {
			con = util.getConnection();

			sql = "DELETE FROM DEVICE WHERE MAC_ADDRESS = ?";
			pstmt = con.prepareStatement(sql);
			pstmt.setString(1, mac);

			if (pstmt.executeUpdate() > 0) {
				con.commit();
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			try {
				if (con != null)
					con.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			util.close();
		}

		return false;
	}

	/**
	 * Returns the devices whose OWNER equals ownerId; the list is empty on no match, and on an
	 * error it keeps the rows read so far.
	 */
	public List<Device> getDeviceByOwnerId(long ownerId) {
		DbUtil util = new DbUtil();
		List<Device> list = new ArrayList<Device>();

		try {
			String sql = "select * from DEVICE_MODEL_VIEW where OWNER = ?";
			Connection con = (Connection) util.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setLong(1, ownerId);

			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				Device obj = setDevice(rs);
				list.add(obj);
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return list;
	}

	/**
	 * gid must parse as an int; a non-numeric value throws NumberFormatException, which is caught
	 * and yields an empty list. Rows come from DEVICE_GROUP_VIEW, so setDevice needs that view to
	 * expose the same columns it reads.
	 */
	public List<Device> getDeviceByGroupTimeId(String gid) {
		DbUtil util = new DbUtil();

		List<Device> list = new ArrayList<Device>();
		try {
			String sql = "select * from DEVICE_GROUP_VIEW where group_id = ?";
			Connection con = (Connection) util.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setInt(1, Integer.parseInt(gid));

			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				Device obj = setDevice(rs);
				list.add(obj);
			}

		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return list;
	}

	/**
	 * Same group filter as getDeviceByGroupTimeId, but joining DEVICE_MODEL_VIEW with device_group
	 * on device_id, so only devices present in both appear.
	 */
	public List<Device> getDeviceByGroup(String gid) {

		DbUtil util = new DbUtil();
		List<Device> list = new ArrayList<Device>();
		try {
			String sql = "select d.* from DEVICE_MODEL_VIEW d,device_group dg where d.device_id = dg.device_id and dg.group_id = ?";
			Connection con = (Connection) util.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setInt(1, Integer.parseInt(gid));

			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				Device obj = setDevice(rs);
				list.add(obj);
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return list;
	}

	/**
	 * Stores enableFlag unchanged in IS_SNMP_ENABLE, where getEnableSNMP reads it back as a
	 * string.
	 */
	public boolean updateEnableSNMP(String mac, String enableFlag) {
		DbUtil util = new DbUtil();
		String sql;
		PreparedStatement ps;
		Connection con = null;

		try {
			con = (Connection) util.getConnection();
			sql = "UPDATE device SET IS_SNMP_ENABLE = ?  where mac_address = ?";
			ps = con.prepareStatement(sql);
			ps.setString(1, enableFlag);
			ps.setString(2, mac);

			if (ps.executeUpdate() > 0) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return false;
	}

	/**
	 * Returns the IS_SNMP_ENABLE value for mac, or null when no row matches or on error, including
	 * a null mac. mac is lowercased before the lookup, while updateEnableSNMP and the other
	 * methods pass it unchanged, so the stored MAC must be lowercase to be found.
	 */
	public String getEnableSNMP(String mac) {
		DbUtil util = new DbUtil();
		Connection con = null;
		String sql;

		PreparedStatement ps;
		try {
			con = (Connection) util.getConnection();
			sql = "SELECT * FROM DEVICE WHERE mac_address = ?";
			ps = con.prepareStatement(sql);
			ps.setString(1, mac.toLowerCase());
			org.apache.derby.client.am.ResultSet rs;
			// The cast ties this method to the Derby network client; a result set of any other
			// type throws ClassCastException, which the catch turns into a null return.
			rs = (org.apache.derby.client.am.ResultSet) ps.executeQuery();
			if (rs != null && rs.next()) {
				int index = rs.findColumn("IS_SNMP_ENABLE");
				String flag = rs.getString(index);
				return flag;
			}

		} catch (Exception e) {
			e.getMessage();
			e.printStackTrace();
			LazyLog.warning(this, e.toString());
			LazyLog.warning(this, e.getMessage());
		} finally {
			util.close();
		}
		return null;
	}

}
