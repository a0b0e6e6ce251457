/*
 * Reads the devices, device services and service forwardings that a user reaches through
 * user–group–device links, builds XML trees of groups and devices, and deletes devices and groups
 * along with their links. Each query method opens its own DbUtil connection, maps rows with the
 * matching DAO's row mapper, and closes the connection in finally. On an exception it logs a
 * warning and returns whatever it has gathered so far. The filtered variants pass a fixed
 * membership clause plus the caller's filter to sqlGenerator, then run a second count query to
 * fill the total. The deletes cascade, removing dependent links before the owning row.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.db.sqlGenerator;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.Group;
import com.peldara.iw.model.ServiceForwarding;
import com.peldara.iw.model.filterContainer;
import com.peldara.iw.model.filterListContainer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class UserGroupDeviceDAO {
	/**
	 * Returns each device linked to the user through a group; if the query fails partway, the
	 * devices already read are returned.
	 */
	public List<Device> getDevicesByUser(long userTimeId) {
		List<Device> deviceList = new ArrayList<Device>();
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			// The GROUP_TIME_ID null check limits the match to links made through a group, so
			// devices with a user-only link are left out.
			String sql = "SELECT * FROM DEVICE_MODEL_VIEW WHERE MAC_ADDRESS IN(SELECT DISTINCT MAC_ADDRESS from USER_GROUP_DEVICE_VIEW WHERE USER_TIME_ID = ? AND GROUP_TIME_ID is not null)";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setLong(1, userTimeId);
			
			ResultSet rs = ps.executeQuery();
			DeviceDAO deviceDao = new DeviceDAO();
			while (rs.next()) {
				Device device = deviceDao.setDevice(rs);
				deviceList.add(device);
			}
		} catch(Exception e) {
			LazyLog.warning(this, e.toString());
			return deviceList;			
        }finally {
        	util.close();
        }
		return deviceList;
	}

	/**
	 * Matches the same devices as getDevicesByUser, narrowed by the filter; the returned container
	 * holds the filter, the matching records and a separate total count.
	 */
	public filterListContainer getDevicesByUserFilter(long userTimeId,
			filterContainer filter) {
		List<Device> deviceList = new ArrayList<Device>();
		DbUtil util = new DbUtil();

		filterListContainer filterList = new filterListContainer();
		filterList.setFilterData(filter);
		try {
			Connection con = util.getConnection();
			sqlGenerator sqlquery = new sqlGenerator();
			sqlquery.setSelectColumn("DEVICE_MODEL_VIEW.*");
			sqlquery.setfromTable("DEVICE_MODEL_VIEW");

			String whereStr = "MAC_ADDRESS IN"
					+ "(SELECT DISTINCT MAC_ADDRESS from USER_GROUP_DEVICE_VIEW "
					+ "WHERE USER_TIME_ID = " + String.valueOf(userTimeId)
					+ " AND GROUP_TIME_ID is not null)";
			sqlquery.setWhere(whereStr);
			// The filter conditions join the membership clause, so both the record query and the
			// count query below keep the user restriction.
			sqlquery.setFilterColumnAndString(filter);

			PreparedStatement ps = con.prepareStatement(sqlquery.getQuery());

			ResultSet rs = ps.executeQuery();
			DeviceDAO deviceDao = new DeviceDAO();
			while (rs.next()) {
				Device obj = deviceDao.setDevice(rs);
				deviceList.add(obj);
			}

			filterList.setRecords(deviceList);

			// The count query comes from the same generator, so it counts under the same
			// conditions as the records; it reads a column named totalCount, and if no row comes
			// back the container's total is not set here.
			ps = con.prepareStatement(sqlquery.getCountQuery());
			rs = ps.executeQuery();

			if (rs.next()) {
				filterList.setTotalCount(rs.getInt("totalCount"));
			}

			rs.close();
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return filterList;
		} finally {
			util.close();
		}
		return filterList;
	}

	/**
	 * An exact group match is required here, so links whose group is null never match.
	 */
	public List<Device> getDevicesByUserAndGroup(long userTimeId, long groupTimeId) {
		List<Device> deviceList = new ArrayList<Device>();
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "SELECT * FROM DEVICE_MODEL_VIEW WHERE MAC_ADDRESS IN"
					+ "(SELECT DISTINCT MAC_ADDRESS from USER_GROUP_DEVICE_VIEW WHERE "
					+ " USER_TIME_ID = ? and GROUP_TIME_ID = ?)";
			
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setLong(1, userTimeId);
			ps.setLong(2, groupTimeId);
			
			ResultSet rs = ps.executeQuery();
			
			DeviceDAO deviceDao = new DeviceDAO();
			while (rs.next()) {
				Device device = deviceDao.setDevice(rs);
				deviceList.add(device);
			}
		} catch(Exception e) {
			LazyLog.warning(this, e.toString());
			return deviceList;			
        }finally {
        	util.close();
        }
		return deviceList;
	}
	
	/**
	 * There is no group condition here, so forwardings for any device linked to the user are
	 * returned, whether or not the link has a group.
	 */
	public List<ServiceForwarding> getServiceByUserTimeId(long userTimeId){
		DbUtil util = new DbUtil();
		List<ServiceForwarding> list  = new ArrayList<ServiceForwarding>();
		
		try{
			Connection con = util.getConnection();
		
			// VIRTUALSOCKET stores the address in a column named MAC, which is compared against
			// MAC_ADDRESS from the view.
			String sql = "SELECT * FROM VIRTUALSOCKET WHERE MAC IN" +
					"(SELECT DISTINCT MAC_ADDRESS from USER_GROUP_DEVICE_VIEW WHERE " +
					" USER_TIME_ID = ?)";
			
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setLong(1, userTimeId);
			
			ResultSet rs = pstmt.executeQuery();
			
			ServiceForwardingDAO forwordingDao = new ServiceForwardingDAO();
			while(rs.next()){
				ServiceForwarding db = forwordingDao.setDevice(rs);
				list.add(db);
			}

		}catch(Exception e){
			LazyLog.warning(this, e.toString());
			return list;
		}finally{
			util.close();
		}
		return list;
	}
	/**
	 * Same record-plus-count pattern as getDevicesByUserFilter, but over device services; this
	 * subquery also has no group condition.
	 */
	public filterListContainer getDeviceServiceByUserTimeId(
			long userTimeId, filterContainer filter){
		DbUtil util = new DbUtil();
		List<DeviceService> list  = new ArrayList<DeviceService>();
		Connection con = util.getConnection();

		filterListContainer filterList = new filterListContainer();
		try{
			filterList.setFilterData(filter);

			sqlGenerator sqlquery = new sqlGenerator();
			sqlquery.setSelectColumn("DEVICE_SERVICE_VIEW.*");
			sqlquery.setfromTable("DEVICE_SERVICE_VIEW");

			String whereStr = "MAC_ADDRESS IN(SELECT DISTINCT MAC_ADDRESS " +
					"from USER_GROUP_DEVICE_VIEW " +
					"WHERE  USER_TIME_ID = "+ String.valueOf(userTimeId) + ") ";
			sqlquery.setWhere(whereStr);
			sqlquery.setFilterColumnAndString(filter);

			PreparedStatement ps = con.prepareStatement(sqlquery.getQuery());
			ResultSet rs = ps.executeQuery();

			DeviceServiceDAO devServDao = new DeviceServiceDAO();
			while (rs.next()) {
				DeviceService deviceServ = devServDao.setDeviceService(rs);
				// Rows that the mapper turns into null are skipped, so the records can be fewer
				// than the rows read.
				if( deviceServ != null )
					list.add(deviceServ);
			}

			filterList.setRecords(list);

			ps = con.prepareStatement(sqlquery.getCountQuery());
			rs = ps.executeQuery();

			if(rs.next()) {
				filterList.setTotalCount(rs.getInt("totalCount"));
			}

			rs.close();
		}catch(Exception e){
			LazyLog.warning(this, e.toString());
			return filterList;
		}finally{
			util.close();
		}
		return filterList;
	}
	
	/**
	 * Filtered counterpart of getServiceByUserTimeId, with the same null-skipping and count query
	 * as getDeviceServiceByUserTimeId.
	 */
	public filterListContainer getServiceForwardingByUserTimeId(long userTimeId, filterContainer filter){
		DbUtil util = new DbUtil();
		List<ServiceForwarding> list  = new ArrayList<ServiceForwarding>();
		Connection con = util.getConnection();
		
		filterListContainer filterList = new filterListContainer();

		try {
			filterList.setFilterData(filter);
			sqlGenerator sqlquery = new sqlGenerator();
			sqlquery.setSelectColumn("VIRTUALSOCKET.*");
			sqlquery.setfromTable("VIRTUALSOCKET");

			String whereStr = "MAC IN(SELECT DISTINCT MAC_ADDRESS " +
					"from USER_GROUP_DEVICE_VIEW " +
					"WHERE  USER_TIME_ID = "+ String.valueOf(userTimeId) + ") ";
			sqlquery.setWhere(whereStr);
			sqlquery.setFilterColumnAndString(filter);

			PreparedStatement ps = con.prepareStatement(sqlquery.getQuery());
			ResultSet rs = ps.executeQuery();

			ServiceForwardingDAO forwordingDao = new ServiceForwardingDAO();

			while (rs.next()) {
				ServiceForwarding db = forwordingDao.setDevice(rs);
				if( db != null )
					list.add(db);
			}
			filterList.setRecords(list);
			ps = con.prepareStatement(sqlquery.getCountQuery());
			rs = ps.executeQuery();

			if(rs.next()) {
				filterList.setTotalCount(rs.getInt("totalCount"));
			}
			rs.close();
		}catch(Exception e){
			LazyLog.warning(this, e.toString());
			return filterList;
		}finally{
			util.close();
		}
		return filterList;
		
	}

	
	public void addOwnDevice2ChildByUserXML(Element node, long userTimeId) {
		// A user id of 0 means no restriction: every device is added instead of only the user's
		// devices.
		if(userTimeId == 0) {
			addAllDevice2ChildXML(node);
			return;
		}
		
		List<Device> deviceList = getDevicesByUser(userTimeId);
		
		Iterator<Device> dIt = deviceList.iterator();
		while(dIt.hasNext()) {
			Device device = dIt.next();
			device.addViewChildNode(node);
		}
	}
	
	/**
	 * With id 0 the tree starts from the level-1 groups; otherwise it starts from the groups
	 * assigned to the user. Returns the whole document that root belongs to, serialized as XML.
	 */
	public String addGroupAndDevice2ChildByUserXML(Element root, long userTimeId) {
		String outStr = "";
		GroupDAO groupDao = new GroupDAO();
		UserGroupDAO userGroupDAO = new UserGroupDAO();
		List<Group> groupList = null;
		
		if(userTimeId != 0 ) {
			groupList = userGroupDAO.getGroupsByUserTimeId(userTimeId);
		}
		else {
			groupList = groupDao.getGroupsByLevel(1);
		}
		findNextLevelGroupAndAddDevice2Child(root, groupList);
		
		outStr = root.getDocument().asXML();
		return outStr;
	}
	
	/**
	 * Builds the tree depth-first: each group's element is appended under the parent element, then
	 * its child groups are fetched by parent id and added under that new element. Recursion stops
	 * at a level whose list is empty.
	 */
	public void findNextLevelGroupAndAddDevice2Child(Element parentElement,
			List<Group> parentList) {
		if(parentList.size() <= 0)
			return;
		
		GroupDAO groupDao = new GroupDAO();
		Element childElement = null;
		
		List<Group> childList = new ArrayList<Group>();
		
		Iterator<Group> groupIt = parentList.iterator();
		while(groupIt.hasNext()) {
			Group group = groupIt.next();
			childElement = group.addViewChildNode(parentElement);
			childList = groupDao.getGroupsByParentId(group.getTime_id()); 
			
			if(childList.size() >= 0)
				findNextLevelGroupAndAddDevice2Child(childElement, childList);
		}
	}
	
	
	public void addAllDevice2ChildXML(Element root) {
		DeviceDAO deviceDao = new DeviceDAO();
		deviceDao.addAllDevice2ChildXML(root);
	}
	
	public void addDevices2ChildByGroupXML(Element parentNode, long groupTimeId) {
		DeviceGroupDAO deviGroupDAO = new DeviceGroupDAO();
		deviGroupDAO.addDevices2ChildByGroupXML(parentNode, groupTimeId);
	}

	public boolean delDevice(String mac) {
		
		// The MAC is lowercased once, so all three deletes below use the same key; a null mac
		// throws NullPointerException here.
		mac = mac.toLowerCase();
		
		DeviceGroupDAO devGrpGroupDAO = new DeviceGroupDAO();
		ServiceForwardingDAO sfDAO = new ServiceForwardingDAO();
		// Forwardings and group links go before the device row. Their results are ignored, so only
		// the device delete decides the return value.
		sfDAO.delAll(mac);
		devGrpGroupDAO.delDevieGroupByMacAddress(mac);
		
		DeviceDAO deviceDao = new DeviceDAO();
		if(deviceDao.delDevice(mac) == false)
			return false;	
		
		return true;
	}
	
	/**
	 * Deletes depth-first: each child group is fully deleted before this group's device links,
	 * user links and own row. For a group A with child B, B's links and row go first, then A's.
	 * The first false result stops the work, and anything already deleted stays deleted.
	 */
	public boolean delGroup(long groupTimeId) {
		
		GroupDAO grpDao = new GroupDAO();

		List<Group> childGroups = grpDao.getGroupsByParentId(groupTimeId);

		Iterator<Group> it = childGroups.iterator();

		DeviceGroupDAO deviceGrpDao = new DeviceGroupDAO();
		UserGroupDAO usrGrpDao = new UserGroupDAO();

		while (it.hasNext()) {
			Group childGroup = it.next();
			if (delGroup(childGroup.getTime_id()) == false) {
				return false;
			}
		}

		if (deviceGrpDao.delGroup(groupTimeId) == false) {
			return false;
		}

		if(usrGrpDao.delGroup(groupTimeId) == false) {
			return false;
		}
		if(grpDao.del(groupTimeId) == false)
			return false;
		
		return true;
	}
}
