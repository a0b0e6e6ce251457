/*
 * Stores forwarding entries in the virtualsocket table, each identified by parent MAC, IP, device
 * port and protocol, and carrying a server port assigned to it. Every read, including reads from
 * SERVICE_DEVICE_VIEW and SERVICE_DEVICE_GROUP_VIEW filtered by a group time id, maps rows through
 * setDevice, so those result sets must expose the same column names. The filtered variants build
 * their SQL with sqlGenerator and run a record query and then a count query on one connection,
 * returning both in a filterListContainer. Each method uses its own DbUtil, closed in finally, and
 * logs errors instead of throwing them.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.db.sqlGenerator;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.model.filterContainer;
import com.peldara.iw.model.filterListContainer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ServiceForwardingDAO {

	/**
	 * Copies one row into a new ServiceForwarding: virtual_id becomes the id and port becomes the
	 * socket port. If a column is missing or unreadable, the exception is logged and the object is
	 * still returned with only the fields set before that column.
	 */
	public ServiceForwarding setDevice(ResultSet rs){
		ServiceForwarding serviceForward = new ServiceForwarding();
		try {
			serviceForward.setId(rs.getInt("virtual_id"));
			serviceForward.setName(rs.getString("device_name"));
			serviceForward.setDesc(rs.getString("device_desc"));
			serviceForward.setIp(rs.getString("ip"));
			serviceForward.setMac(rs.getString("mac"));
			serviceForward.setSocketPort(rs.getInt("port"));
			serviceForward.setParentMac(rs.getString("parent_mac"));
			serviceForward.setServerPort(rs.getInt("server_port"));
			serviceForward.setProtocol(rs.getInt("protocol"));
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		}
		return serviceForward;
	}

	/**
	 * True when any entry already holds this server port. A query failure also yields false, the
	 * same answer as for an unused port.
	 */
	public boolean isPortMarked(int port) {
		DbUtil util = new DbUtil();

		try {
			ResultSet rs = util.query("SELECT 1 FROM virtualsocket WHERE server_port = " + port);
			if (rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return false;
		} finally {
			util.close();
		}
	}
	
	/**
	 * Reassigns the server port of the one entry with this four-part key. False means no row
	 * matched or the update failed.
	 */
	public boolean updateServerPort(int serverPort, String parentMac, String ip, int port, int protocol) {
		DbUtil util = new DbUtil();

		try {
			Connection con = util.getConnection();
			String sql = "update virtualsocket set server_port = ? where parent_mac = ? and ip = ? and port = ? and protocol = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setInt(1, serverPort);
			pstmt.setString(2, parentMac);
			pstmt.setString(3, ip);
			pstmt.setInt(4, port);
			pstmt.setInt(5, protocol);
			if (pstmt.executeUpdate() > 0) {
				return true;
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return false;
		} finally {
			util.close();
		}
		return false;
	}

	/**
	 * Reads every entry without filtering. On an SQL error, the rows read before it are still
	 * returned.
	 */
	public List<ServiceForwarding> getAll(){
		DbUtil util = new DbUtil();

		List<ServiceForwarding> list = new ArrayList<ServiceForwarding>();

		try{
			ResultSet rs = util.query("select * from virtualsocket");
			while (rs.next()) {
				ServiceForwarding db = setDevice(rs);
				if (db != null){
					list.add(db);
				}
			}
		} catch (SQLException e) {
			LazyLog.warning(this, "query ServiceForwarding error");
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}
		return list;
	
	}
	
	/**
	 * Records and total come from two queries produced by the same sqlGenerator, so the count
	 * reflects the same filter as the records. If the count query returns no row, the total is not
	 * set.
	 */
	public filterListContainer getAllByfilter(filterContainer filter){
		DbUtil util = new DbUtil();
		List<ServiceForwarding> list = new ArrayList<ServiceForwarding>();
		Connection con = util.getConnection();
		filterListContainer filterList = new filterListContainer();
		try{
			filterList.setFilterData(filter);
			
			sqlGenerator sqlquery = new sqlGenerator();
			sqlquery.setSelectColumn("virtualsocket.*");
			sqlquery.setfromTable("virtualsocket");
			sqlquery.setFilterColumnAndString(filter);
			
			PreparedStatement ps = con.prepareStatement(sqlquery.getQuery());
			
			ResultSet rs = ps.executeQuery();
			while(rs.next()){
				ServiceForwarding db = setDevice(rs);
				if (db != null){
					list.add(db);
				}
			}
			filterList.setRecords(list);
			
			ps = con.prepareStatement(sqlquery.getCountQuery());
			rs = ps.executeQuery();
			if (rs.next()) {
				filterList.setTotalCount(rs.getInt("totalCount"));
			}
			rs.close();
		} catch(SQLException e) {
			LazyLog.warning(this,"query ServiceForwarding error");
			LazyLog.warning(this,e.toString());
		} finally {
			util.close();
		}
		return filterList;
	}

	/**
	 * Rejects an entry whose parent MAC, IP, device port and protocol already exist, using
	 * getDevice on a separate connection before the insert. getDevice also returns null when its
	 * query fails, so a failed lookup lets the insert proceed.
	 */
	public boolean add(ServiceForwarding device){
		
		if(getDevice(device.getParentMac(), device.getIp(), device.getSocketPort(), device.getProtocol())!= null){
			return false;
		}
		DbUtil util = new DbUtil();
		Connection con = null;
		try{
			con = util.getConnection();
			// Returns false without inserting when DbUtil provides no connection.
			if(con==null){
				return false;
			}
			String sql = "INSERT INTO virtualsocket(device_name,mac,port,ip,device_desc,parent_mac,server_port,protocol) VALUES(?,?,?,?,?,?,?,?)";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, device.getName());
			ps.setString(2, device.getMacAddress());
			ps.setInt(3, device.getSocketPort());
			ps.setString(4, device.getIp());
			
			ps.setString(5, device.getDesc());
			ps.setString(6, device.getParentMac());
			ps.setInt(7, device.getServerPort());
			ps.setInt(8, device.getProtocol());
			// An insert that affects zero rows is reported as failure.
			if(ps.executeUpdate()==0){
				return false;
			}
			ps.close();
			return true;			
		}catch(SQLException e){
			LazyLog.warning(this,e.toString());
		} finally {
			util.close();
		}
		
		return false;
	}
	
	/**
	 * Deletes the entry with this key; the mac argument is compared with parent_mac, not with the
	 * device's own mac column. Returns false if nothing matched or the delete failed.
	 */
	public boolean del(String mac, String ip, int devicePort, int protocol) {
		DbUtil util = new DbUtil();

		try {
			Connection con = util.getConnection();
			String sql = "delete from virtualsocket where parent_mac = ? and ip = ? and port = ? and protocol = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, mac);
			pstmt.setString(2, ip);
			pstmt.setInt(3, devicePort);
			pstmt.setInt(4, protocol);
			if (pstmt.executeUpdate() > 0) {				
				return true;
			}			
		} catch (Exception e) {
			LazyLog.warning(this,e.toString());
			return false;
		} finally {
			util.close();
		}
		
		return false;	
	}
	/**
	 * Removes every entry under one parent MAC. It returns false when there were none, and callers
	 * cannot tell that apart from a failure.
	 */
	public boolean delAll(String mac) {
		DbUtil util = new DbUtil();

		try {
			Connection con = util.getConnection();
			String sql = "delete from virtualsocket where parent_mac = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, mac);
			if (pstmt.executeUpdate() > 0) {				
				return true;
			}			
		} catch (Exception e) {
			LazyLog.warning(this,e.toString());
			return false;
		} finally {
			util.close();
		}
		
		return false;	
	}

	/**
	 * Changes name, description and server port of the entry found by IP, parent MAC, socket port
	 * and protocol. Those four key fields are only used to find the row and are never changed
	 * here; changing them means deleting and adding the entry.
	 */
	public boolean update(ServiceForwarding obj) {

		DbUtil util = new DbUtil();

		try {
			Connection con = util.getConnection();
			String sql = "update virtualsocket set device_name = ?,device_desc = ?,server_port=?  where ip = ? and parent_mac = ? and port = ? and protocol = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			
			pstmt.setString(1, obj.getName());
			pstmt.setString(2, obj.getDesc());
			pstmt.setInt(3, obj.getServerPort());
			pstmt.setString(4, obj.getIp());
			pstmt.setString(5, obj.getParentMac());
			pstmt.setInt(6, obj.getSocketPort());
			pstmt.setInt(7, obj.getProtocol());
	
			if (pstmt.executeUpdate() > 0) {				
				return true;
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return false;
		} finally {
			util.close();
		}	
		
		return false;
	}



	/**
	 * All entries under one parent MAC, in whatever order the database returns them. On error, the
	 * entries read so far are returned.
	 */
	public List<ServiceForwarding> getDeviceByParent(String macAddress) {
		DbUtil util = new DbUtil();
		List<ServiceForwarding> list = new ArrayList<ServiceForwarding>();
		
		try {
			ResultSet rs = util.queryBy("SELECT * FROM virtualsocket WHERE parent_mac = ?", macAddress);
			while (rs.next()) {
				ServiceForwarding deviceB = setDevice(rs);
				list.add(deviceB);
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}
		return list;
	}

	/**
	 * Fetches one entry by its four-part key. Returns null both when none exists and when the
	 * query fails.
	 */
	public ServiceForwarding getDevice(String parentMac, String ip , int port, int protocol) {
		
		DbUtil util = new DbUtil();
		
		try{				

			Connection con = util.getConnection();
			String sql = "select * from  virtualsocket where ip = ? and parent_mac = ? and port = ? and protocol = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1,ip);
			pstmt.setString(2,parentMac);
			pstmt.setInt(3, port);
			pstmt.setInt(4, protocol);
			ResultSet rs = pstmt.executeQuery();
			if(rs.next()){
				return setDevice(rs);
			}
			
		} catch (Exception e) {
			LazyLog.warning(this,e.toString());
			return null;
		} finally {
			util.close();
		}
		return null;
	}

	/**
	 * Resets the server port to 0 for entries outside the inclusive range start..end. For example,
	 * with start 5000 and end 6000, ports 4999 and 6001 become 0 while 5000 and 6000 stay; entries
	 * already at 0 are rewritten to 0 whenever start is above 0.
	 */
	public void removePorts(int start, int end) {
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "update virtualsocket set server_port = 0 where server_port < ? or server_port > ?";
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
	 * groupTimeIdStr is parsed before the try, so a non-numeric id throws NumberFormatException to
	 * the caller instead of being logged. The code binds the group id as parameter 1 on both the
	 * record query and the count query, so each statement gets it separately.
	 */
	public filterListContainer getNotAssignedDevicesServiceInGroup(String groupTimeIdStr,filterContainer filter){
		long groupTimeId = Long.parseLong(groupTimeIdStr);
		DbUtil util = new DbUtil();
		List<ServiceForwarding> list = new ArrayList<ServiceForwarding>();
		filterListContainer filterList = new filterListContainer();
		
		try {
			Connection con =util.getConnection();
			filterList.setFilterData(filter);
			
			sqlGenerator sqlquery = new sqlGenerator();
			sqlquery.setSelectColumn("SERVICE_DEVICE_VIEW.*");
			sqlquery.setfromTable("SERVICE_DEVICE_VIEW");
			sqlquery.setWhere("GROUP_TIME_ID = ? ");
			sqlquery.setFilterColumnAndString(filter);
			
			PreparedStatement ps = con.prepareStatement(sqlquery.getQuery());
			ps.setLong(1, groupTimeId);
			ResultSet rs = ps.executeQuery();
			while(rs.next()){
				list.add(setDevice(rs));
			}
			filterList.setRecords(list);
			
			ps = con.prepareStatement(sqlquery.getCountQuery());
			ps.setLong(1, groupTimeId);
			rs = ps.executeQuery();
			if (rs.next()) {
				filterList.setTotalCount(rs.getInt("totalCount"));
			}
			rs.close();
		}catch (Exception e) {
			LazyLog.warning(this,e.toString());
		} finally {
			util.close();
		}
		return filterList;
	}
	
	/**
	 * Unfiltered list of SERVICE_DEVICE_VIEW rows for one group time id. Same parsing rule as the
	 * filtered overload: a bad id throws before any query runs.
	 */
	public List<ServiceForwarding> getNotAssignedDevicesServiceInGroup(String groupTimeIdStr){
		long groupTimeId = Long.parseLong(groupTimeIdStr);
		DbUtil util = new DbUtil();
		List<ServiceForwarding> list = new ArrayList<ServiceForwarding>();
		try{
			Connection con =util.getConnection();
			String sql = "select * from SERVICE_DEVICE_VIEW where GROUP_TIME_ID = ?";
			PreparedStatement pstmt=con.prepareStatement(sql);
			pstmt.setLong(1, groupTimeId);
			ResultSet rs=pstmt.executeQuery();
			while(rs.next()){
				list.add(setDevice(rs));
			}
		}catch (Exception e) {
			LazyLog.warning(this,e.toString());
		} finally {
			util.close();
		}
		return list;
	}

	/**
	 * Same as the view query above but reads SERVICE_DEVICE_GROUP_VIEW. Returns a raw List whose
	 * elements are ServiceForwarding objects.
	 */
	public List getServiceByGroup(String groupTimeIdStr){
		long groupTimeId = Long.parseLong(groupTimeIdStr);
		DbUtil util = new DbUtil();
		List<ServiceForwarding> list = new ArrayList<ServiceForwarding>();
		try{
			Connection con =util.getConnection();
			String sql = "select * from SERVICE_DEVICE_GROUP_VIEW where GROUP_TIME_ID = ?";
			PreparedStatement pstmt=con.prepareStatement(sql);
			pstmt.setLong(1, groupTimeId);
			ResultSet rs=pstmt.executeQuery();
			while(rs.next()){
				list.add(setDevice(rs));
			}
		}catch (Exception e) {
			LazyLog.warning(this,e.toString());
		} finally {
			util.close();
		}
		return list;
	}
	
	/**
	 * Filtered and counted form of getServiceByGroup. It follows the same steps as the filtered
	 * getNotAssignedDevicesServiceInGroup but runs over SERVICE_DEVICE_GROUP_VIEW, with the group
	 * id bound as parameter 1 on both statements.
	 */
	public filterListContainer getServiceByGroup(String groupTimeIdStr, filterContainer filter){
		long groupTimeId = Long.parseLong(groupTimeIdStr);
		DbUtil util = new DbUtil();
		List<ServiceForwarding> list = new ArrayList<ServiceForwarding>();
		filterListContainer filterList = new filterListContainer();
		try{
			Connection con =util.getConnection();
			filterList.setFilterData(filter);
			
			sqlGenerator sqlquery = new sqlGenerator();
			sqlquery.setSelectColumn("SERVICE_DEVICE_GROUP_VIEW.*");
			sqlquery.setfromTable("SERVICE_DEVICE_GROUP_VIEW");
			sqlquery.setWhere("GROUP_TIME_ID = ? ");
			sqlquery.setFilterColumnAndString(filter);
			
			PreparedStatement ps = con.prepareStatement(sqlquery.getQuery());
			ps.setLong(1, groupTimeId);
			ResultSet rs = ps.executeQuery();
			while(rs.next()){
				list.add(setDevice(rs));
			}
			filterList.setRecords(list);
			
			ps = con.prepareStatement(sqlquery.getCountQuery());
			ps.setLong(1, groupTimeId);
			rs = ps.executeQuery();
			if (rs.next()) {
				filterList.setTotalCount(rs.getInt("totalCount"));
			}
			rs.close();
		}catch (Exception e) {
			LazyLog.warning(this,e.toString());
		} finally {
			util.close();
		}
		return filterList;
	}
}
