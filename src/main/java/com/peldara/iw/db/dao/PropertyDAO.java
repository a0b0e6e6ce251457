/*
 * Reads and writes rows of a key/value property table, each with P_KEY, P_VALUE and PROPERTY_ID
 * columns. Every method creates its own DbUtil, runs one statement or a loop over one prepared
 * statement, and closes the DbUtil in finally, so no connection is held between calls. Failures
 * are logged as warnings and turned into null, an empty or partial list, or false, rather than
 * thrown. Port settings are stored as ordinary properties whose values are decimal strings,
 * written by position from int arrays.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.model.Property;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class PropertyDAO {

	/**
	 * Keys read by getControlPorts and written by updateControlPorts. A caller's ports array is
	 * matched to this order by index, so reordering it changes which port lands under which key.
	 */
	public static final String[] ControlPortsField = {
		"SERVER_INFORMATION_PORT",
		"SERVER_CONTROL_PORT",
		"SERVER_DATA_PORT",
		"SERVER_CMD_PORT",
		"SERVER_TELENT_PORT",
		"SERVICE_FORWARDING_PORT"
	};

	/**
	 * Writes ports[i] under the key Property.PortField[i], reusing one prepared statement with new
	 * parameters on each pass. ports needs at least as many entries as PortField; otherwise the
	 * index error is caught and false is returned after the earlier keys in the loop were already
	 * executed.
	 */
	public boolean updateAllPort(int[] ports) {
		DbUtil util = new DbUtil();

		try {
			Connection con = util.getConnection();
			String sql = "UPDATE PROPERTY SET P_VALUE = ? WHERE P_KEY = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			for (int i = 0; i < Property.PortField.length; i++) {
				pstmt.setString(2, Property.PortField[i]);
				pstmt.setString(1, String.valueOf(ports[i]));
				pstmt.executeUpdate();
			}
		} 	catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return false;
		}
		finally {
			util.close();
		}
		return true;
	}    
	
	/**
	 * Returns the first matching row as a Property, or null both when no row matches and when the
	 * query fails.
	 */
	public Property getByKey(String key) {
		Property p = null;
		DbUtil util = new DbUtil();

		try {
			Connection con = util.getConnection();
			String sql = "select * from property where P_KEY = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, key);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				p = new Property();
				p.setKey(rs.getString("P_KEY"));
				p.setValue(rs.getString("P_VALUE"));
				p.setId(rs.getInt("PROPERTY_ID"));
			}

		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return p;
		} finally {
			util.close();
		}
		return p;

	}

	public List<Property> getAll() {
		List<Property> list = new ArrayList<Property>();
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "select * from property";
			PreparedStatement pstmt = con.prepareStatement(sql);
			ResultSet rs = pstmt.executeQuery();

			while (rs.next()) {
				Property p = new Property();
				p.setKey(rs.getString("P_KEY"));
				p.setValue(rs.getString("P_VALUE"));
				p.setId(rs.getInt("PROPERTY_ID"));

				list.add(p);
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return list;
		} finally {
			util.close();
		}

		return list;
	}
	
	/**
	 * A key with no row matches nothing, and nothing is reported back; add is what creates a key.
	 */
	public void update(String key,String value) {
		
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "update property set P_VALUE = ? where P_KEY = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, value);
			pstmt.setString(2, key);
			pstmt.executeUpdate();

		} catch (Exception e) {
			LazyLog.warning(this,e.toString());
		} finally {
			util.close();
		}

	}

	/**
	 * No check for an existing key is made here, so whether a second insert of the same key is
	 * rejected depends on the table itself.
	 */
	public void add(String key ,String value) {
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "insert into property(P_VALUE,P_KEY) values(?,?)";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, value);
			pstmt.setString(2, key);
			pstmt.executeUpdate();

		} catch (Exception e) {
			LazyLog.warning(this,"PropertyDAO exception" + e.toString());
		} finally {
			util.close();
		}

	}

	/**
	 * Looks up each control key through getByKey, which opens one connection per key. Keys with no
	 * row are skipped, so the list can be shorter than ControlPortsField and its positions then no
	 * longer line up with that array.
	 */
	public List getControlPorts() {
		List<Property> ports = new ArrayList<Property>();

		for (int i = 0 ; i < ControlPortsField.length ; i++) {
			Property obj = this.getByKey(ControlPortsField[i]);
			if (obj != null) {
				ports.add(obj);
			}
		}

		return ports;
	}

	/**
	 * Same loop as updateAllPort but keyed by ControlPortsField. For example, ports[1] is stored
	 * as the string value of SERVER_CONTROL_PORT, so ports needs at least six entries.
	 */
	public boolean updateControlPorts(int[] ports) {
		DbUtil util = new DbUtil();

		try {
			Connection con = util.getConnection();
			String sql = "UPDATE PROPERTY SET P_VALUE = ? WHERE P_KEY = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			for (int i = 0; i < ControlPortsField.length; i++) {
				pstmt.setString(2, ControlPortsField[i]);
				pstmt.setString(1, String.valueOf(ports[i]));
				pstmt.executeUpdate();
			}
		} 	catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return false;
		}
		finally {
			util.close();
		}
		return true;
	}
}
