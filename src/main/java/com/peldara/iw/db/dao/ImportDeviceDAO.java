/*
 * Maps rows of device_import, which holds a MAC address with a data port and a command port per
 * imported device, to ImportDevice objects and back. Each method that runs SQL creates its own
 * DbUtil and closes it in a finally block. Errors are logged and reported as false, null or a
 * partial list. Lookup and update match rows by device_mac, while device_import_id is only read,
 * never written.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.model.ImportDevice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ImportDeviceDAO {

	/**
	 * Copies the row under the cursor into a new ImportDevice. If a column read fails, it is
	 * logged and the object is returned with only the fields set before it.
	 */
	public ImportDevice setDevie(ResultSet rs) {
		ImportDevice obj = new ImportDevice();
		try {
			obj.setDeviceId(rs.getInt("device_import_id"));
			obj.setMac(rs.getString("device_mac"));
			obj.setDataPort(rs.getInt("data_port"));
			obj.setCmdPort(rs.getInt("cmd_port"));
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		}

		return obj;

	}

	/**
	 * Sets both ports on the rows with this MAC. Returns true if any row matched.
	 */
	public boolean update(ImportDevice obj) {
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "update device_import set data_port = ?, cmd_port = ? where device_mac = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setInt(1, obj.getDataPort());
			pstmt.setInt(2, obj.getCmdPort());
			pstmt.setString(3, obj.getMac());

			if (pstmt.executeUpdate() <= 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return false;
	}

	/**
	 * Returns all imported devices. On failure, the list holds the rows read before it.
	 */
	public List<ImportDevice> getAll() {
		List<ImportDevice> list = new ArrayList<ImportDevice>();
		DbUtil util = new DbUtil();
		try {
			String sql = "select * from device_import";
			ResultSet rs = util.query(sql);
			while (rs.next()) {
				list.add(this.setDevie(rs));
			}

		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return list;
	}

	/**
	 * Returns one device by MAC, or null when none exists or on error. Unlike setDevie, a failing
	 * column read here gives null rather than a partly filled object. With duplicate MACs, the
	 * first row returned is used.
	 */
	public ImportDevice get(String mac) {
		ImportDevice device = new ImportDevice();
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "select * from device_import where device_mac = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);

			pstmt.setString(1, mac);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {

				device.setDeviceId(rs.getInt("device_import_id"));
				device.setMac(rs.getString("device_mac"));
				device.setDataPort(rs.getInt("data_port"));
				device.setCmdPort(rs.getInt("cmd_port"));

			} else {
				return null;
			}

		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return null;
		} finally {
			util.close();
		}

		return device;
	}

		
	/**
	 * Reuses one statement for each device in list order. The loop stops at the first failing
	 * insert, the inserts before it are not undone here, and false is returned. An empty list
	 * returns true without writing.
	 */
	public boolean addAll(List<ImportDevice> devices) {
		DbUtil util = new DbUtil();
		try {
			String sql = "insert into device_import(device_mac,data_port,cmd_port) values(?,?,?)";
			Connection con = util.getConnection();
			
			PreparedStatement pstmt = con.prepareStatement(sql);
			
			int i;
			

			for (i = 0; i < devices.size(); i++) {
				ImportDevice device = (ImportDevice) devices.get(i);
				pstmt.setString(1, device.getMac());
				pstmt.setInt(2, device.getDataPort());
				pstmt.setInt(3, device.getCmdPort());
				pstmt.executeUpdate();
			}
			

			return true;
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}
		return false;
	}

	/**
	 * Returns true when a row was inserted, and false when none was or an exception was logged.
	 * device_import_id is not supplied and is left to the database.
	 */
	public boolean add(ImportDevice device) {
		DbUtil util = new DbUtil();
		try {
			String sql = "insert into device_import(device_mac,data_port,cmd_port) values(?,?,?)";
			Connection con = util.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, device.getMac());
			pstmt.setInt(2, device.getDataPort());
			pstmt.setInt(3, device.getCmdPort());
			if (pstmt.executeUpdate() > 0) {
				pstmt.close();
				return true;
			} else {
				pstmt.close();
			}

		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return false;
		} finally {
			util.close();
		}
		return false;
	}

}
