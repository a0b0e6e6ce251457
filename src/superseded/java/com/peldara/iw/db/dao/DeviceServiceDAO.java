/*
 * Reads and writes device service records: rows of DEVICE_SERVICE_VIEW become DeviceService
 * objects, and inserts, updates and deletes go to the DEVICE_SERVICE table. Every query and update
 * method opens its own DbUtil, runs one or two prepared statements, and closes the DbUtil in a
 * finally block, so no connection or state is shared between calls. Read methods pass each
 * positioned row through setDeviceService to build the object. Failures are logged through LazyLog
 * and come back as an empty or partial list, a null object or false rather than as exceptions,
 * except where a number string cannot be parsed.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.db.sqlGenerator;
import com.peldara.iw.model.DeviceService;
import com.peldara.iw.model.filterContainer;
import com.peldara.iw.model.filterListContainer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Has no fields, so any instance can serve any caller and calls do not depend on each other's
 * order.
 */
public class DeviceServiceDAO {
	
	public DeviceServiceDAO() {
	}

	/**
	 * Returns every row of the view, sorted by MAC address and then port number. A row that
	 * setDeviceService cannot map is skipped. On a SQLException the rows collected before the
	 * failure are still returned.
	 */
	public List<DeviceService> getAll() {
       
        DbUtil util = new DbUtil();
        List<DeviceService> list = new ArrayList<DeviceService>();

        try {
        	ResultSet rs = util.query("select * from DEVICE_SERVICE_VIEW order by MAC_ADDRESS , PORT_NUMBER ");
            DeviceService deviceServ = null;

            while (rs.next()) {
            	deviceServ = setDeviceService(rs);
				if(deviceServ==null) continue;
				list.add(deviceServ);
            }        
            rs.close();
        } catch (SQLException e) {
        	LazyLog.warning(this, e.toString());
            return list;
        } finally {
            util.close();
        }
        return list;
	}
	
	 /**
	  * Runs two statements built by the same sqlGenerator: the filtered row query and its count
	  * query. The filter is stored in the container before anything can fail, so the caller always
	  * gets it back. If the count query fails, the records already set are still returned.
	  */
	 public filterListContainer getAllByFilter(filterContainer filter) {
		 
	    DbUtil util = new DbUtil();
	    List<DeviceService> list = new ArrayList<DeviceService>();
		Connection con = util.getConnection();	
		filterListContainer filterList = new filterListContainer();
		try {
				
			filterList.setFilterData(filter);
			sqlGenerator sqlquery = new sqlGenerator();
			sqlquery.setSelectColumn("DEVICE_SERVICE_VIEW.*");
			sqlquery.setfromTable("DEVICE_SERVICE_VIEW");
			sqlquery.setFilterColumnAndString(filter);
			PreparedStatement ps = con.prepareStatement(sqlquery.getQuery());
			ResultSet rs = ps.executeQuery();
			DeviceService deviceServ = null;
			while (rs.next()) {
            	deviceServ = setDeviceService(rs);
				if(deviceServ != null) list.add(deviceServ);
            }    
			filterList.setRecords(list);
			ps =  con.prepareStatement(sqlquery.getCountQuery());
			rs = ps.executeQuery();
			// Reads the count from the column named totalCount. If the count query returns no row,
			// the total is left at whatever value the container starts with.
			if (rs.next()) filterList.setTotalCount(rs.getInt("totalCount"));
			rs.close();
		} catch (SQLException e) {
			LazyLog.warning(this, "query getAllByFilter error");
		    LazyLog.warning(this, e.toString());
		    return filterList;
		} finally {
		    util.close();
		} 
        return filterList;
   }
	 /**
	  * Works like getAllByFilter but limits rows to those whose OWNER equals groupTimeId. That
	  * where clause is set before the filter, and the id is bound to parameter 1 of both the row
	  * and count statements. Any Exception, not only SQLException, ends the method with the
	  * container as filled so far.
	  */
	 public filterListContainer getNotAssignedDevicesServiceInGroup(long groupTimeId, filterContainer filter)
	 {
		
		    DbUtil util = new DbUtil();
		    List<DeviceService> list = new ArrayList<DeviceService>();	    
	 		filterListContainer filterList = new filterListContainer();
	 		try
			{
	 			Connection con = util.getConnection();
	 			filterList.setFilterData(filter);
				sqlGenerator sqlquery = new sqlGenerator();
				sqlquery.setSelectColumn("DEVICE_SERVICE_VIEW.*");
				sqlquery.setfromTable("DEVICE_SERVICE_VIEW");
				sqlquery.setWhere("DEVICE_SERVICE_VIEW.OWNER = ? ");
				sqlquery.setFilterColumnAndString(filter);
				PreparedStatement ps = con.prepareStatement(sqlquery.getQuery());
				ps.setLong(1,groupTimeId);
				ResultSet rs = ps.executeQuery();
				// Each row goes straight into the list without the null check that getAll makes.
				while (rs.next()) {
					list.add(setDeviceService(rs));
	            }		
				filterList.setRecords(list);
				ps = con.prepareStatement(sqlquery.getCountQuery());
				ps.setLong(1,groupTimeId);
				rs = ps.executeQuery();
				if(rs.next()) filterList.setTotalCount(rs.getInt("totalCount"));
				rs.close();
			}
			catch (Exception e){
				LazyLog.warning(this, e.toString());
				return filterList; 
			}
	 		finally{
			   util.close();
			}
	        return filterList;  
			
	 }
	 /**
	  * Long.parseLong runs outside any try block. A null or non-numeric string therefore throws
	  * NumberFormatException to the caller instead of returning an empty container.
	  */
	 public filterListContainer getNotAssignedDevicesServiceInGroup(String groupTimeIdStr, filterContainer filter)
	 {
			long groupTimeId = Long.parseLong(groupTimeIdStr);
			return getNotAssignedDevicesServiceInGroup(groupTimeId, filter);
	 }	
	/**
	 *  check the server port we input is be used or not
	 * 
	 */
	public boolean isPortMark(String mac, int SocketPortNumber){
		DbUtil util = new DbUtil();		
		try {
			// Queries the base table rather than the view. The port counts as taken when any row
			// with a different MAC already uses this mapping port; rows of the same MAC are
			// ignored.
			String sql = "select * from DEVICE_SERVICE WHERE MAPPING_PORT = ? AND MAC_ADDRESS != ?";
			Connection con = util.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setInt(1, SocketPortNumber);
			pstmt.setString(2, mac);
			ResultSet rs = pstmt.executeQuery();
			// Returns false when no row matches, and the catch below also returns false. A
			// database error therefore gives the same answer as a free port.
			if (!(rs.next())) return false;			
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		    return false;
		} finally {
		    util.close();
		} 	
		return true;
	}
	
	/**
	 * Uses the same condition as isPortMark, but against the view, and returns the first
	 * conflicting service. It returns null when the port is free or on any error. With several
	 * conflicting rows, which one comes back depends on the database, since there is no ORDER BY.
	 */
	public DeviceService getPortInUsed(String mac, int SocketPortNumber){
		DbUtil util = new DbUtil();
		DeviceService deviceServ = null;		
		try {
			String sql = "select * from DEVICE_SERVICE_VIEW WHERE MAPPING_PORT = ? AND MAC_ADDRESS != ?";
			Connection con = util.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setInt(1, SocketPortNumber);
			pstmt.setString(2, mac);		
			ResultSet rs = pstmt.executeQuery();
			if (!(rs.next())) return deviceServ;
			deviceServ = setDeviceService(rs);
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		    return deviceServ;
		} finally {
		    util.close();
		} 	
		return deviceServ;
	}
	
	
	/**
	 *  get the device service set is by opMode 
	 * 
	 */ 
	public List<DeviceService> getOpmodeDeviceServiceByMac(String mac) {
		
		DbUtil util = new DbUtil();
		List<DeviceService> list = new ArrayList<DeviceService>();
		DeviceService deviceServ = null;
		try {
			// PORT_TYPE is bound to 0, so rows of that port type are left out. The rest are sorted
			// by port number.
			String sql = "select * from DEVICE_SERVICE_VIEW WHERE MAC_ADDRESS = ? AND PORT_TYPE != ? ORDER BY PORT_NUMBER ";				
			Connection con = util.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, mac);
			pstmt.setInt(2, 0);
			ResultSet rs = pstmt.executeQuery();

			while (rs.next()) {
				deviceServ = setDeviceService(rs);
				if(deviceServ==null) continue;
				list.add(deviceServ);
				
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
	 * Returns every port type for the MAC, sorted by port number. Rows that fail mapping are
	 * skipped, and an error returns what was collected so far.
	 */
	public List<DeviceService> getDeviceServiceByMac(String mac) {
		
		DbUtil util = new DbUtil();
		List<DeviceService> list = new ArrayList<DeviceService>();
		DeviceService deviceServ = null;
		try {
			String sql = "select * from DEVICE_SERVICE_VIEW WHERE MAC_ADDRESS = ? ORDER BY PORT_NUMBER ";				
			Connection con = util.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, mac);
			ResultSet rs = pstmt.executeQuery();

			while (rs.next()) {
				deviceServ = setDeviceService(rs);
				if(deviceServ==null) continue;
				list.add(deviceServ);
				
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
	 * Looks up a service by the key triple of MAC, port type and port number, which the delete and
	 * update methods also use. Only the first row is read. The method returns null both when
	 * nothing matches and on error.
	 */
	public DeviceService getDeviceService(String mac, int portType, int portNumber ) {
		
		DbUtil util = new DbUtil();
		DeviceService deviceServ = null;
		try {
			String sql = "select * from DEVICE_SERVICE_VIEW WHERE MAC_ADDRESS = ? AND PORT_TYPE = ? AND  PORT_NUMBER = ?";				
			Connection con = util.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, mac);
			pstmt.setInt(2, portType);
			pstmt.setInt(3, portNumber);
			ResultSet rs = pstmt.executeQuery();

			if (rs.next()) {
				deviceServ = setDeviceService(rs);
					
			}		
			return deviceServ;	
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		    return null;
		} finally {
		    util.close();
		} 		
	}
	/**
	 * Returns the first row that uses this mapping port, or null when none does or the query
	 * fails.
	 */
	public DeviceService getDeviceServiceByMappingPort(int mappingPort) {
		
		DbUtil util = new DbUtil();
		DeviceService deviceServ = null;
		try {
			String sql = "select * from DEVICE_SERVICE_VIEW WHERE MAPPING_PORT = ?";				
			Connection con = util.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setInt(1, mappingPort);
			ResultSet rs = pstmt.executeQuery();

			if (rs.next()) {
				deviceServ = setDeviceService(rs);
					
			}		
			return deviceServ;	
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		    return null;
		} finally {
		    util.close();
		} 		
	}
	
	
	/**
	 * Maps the row the cursor is on and does not advance it, so the caller must already have
	 * called next() and got true. PORT_NUMBER goes to serialPortNumber, MAPPING_PORT to serverPort
	 * and SERVER_NAME to deviceName. A missing column or read error is logged and gives null. JDBC
	 * getInt returns 0 for SQL NULL.
	 */
	public DeviceService setDeviceService (ResultSet rs) {
		if(rs == null) return null;
		try {	
			DeviceService deviceServ = new DeviceService();
			deviceServ.setId(rs.getInt("DEV_SERI_ID"));
			deviceServ.setPortType(rs.getInt("PORT_TYPE"));
			deviceServ.setPortTypeStr(rs.getString("PORT_TYPE_STR"));
			deviceServ.setMacAddress( rs.getString("MAC_ADDRESS"));
			deviceServ.setSerialPortNumber( rs.getInt("PORT_NUMBER"));
			deviceServ.setPortIdentify(rs.getString("PORT_IDENTIFY"));
			deviceServ.setOpMode(rs.getInt("OPMODE"));
			deviceServ.setServerPort(rs.getInt("MAPPING_PORT"));
			deviceServ.setOpmodeStr(rs.getString("OPMODE_STR"));
			deviceServ.setStatus(rs.getInt("STATUS"));
			deviceServ.setDeviceName(rs.getString("SERVER_NAME"));
			return  deviceServ;
		} catch (Exception e) {
			LazyLog.warning(this, "setDeviceService e=" + e.toString());
			return null;
		}
		
	}
	/**
	 * Inserts nine columns. DEV_SERI_ID and SERVER_NAME are not supplied. STATUS is written as the
	 * string "1" or "0" from isOpen(), not from getStatus(). Returns true only when the insert
	 * reports at least one row, and false when there is no connection, zero rows are inserted, or
	 * a SQLException occurs.
	 */
	public boolean addDeviceService(DeviceService deviceServ)
	{
		
		DbUtil util = new DbUtil();
		Connection con=null;
	    try
	    {
	      con=util.getConnection();
	      if(con==null) return false;
	      String sql="INSERT INTO DEVICE_SERVICE(PORT_TYPE, PORT_TYPE_STR, MAC_ADDRESS, PORT_IDENTIFY, PORT_NUMBER, OPMODE , MAPPING_PORT, OPMODE_STR, STATUS) VALUES(?,?,?,?,?,?,?,?,?)";
	      	PreparedStatement ps =con.prepareStatement(sql);
	      	ps.setInt(1,deviceServ.getPortType());
	      	ps.setString(2,deviceServ.getPortTypeStr());
	        ps.setString(3,deviceServ.getMacAddress());	        
	        ps.setString(4,deviceServ.getPortIdentify());
	        ps.setInt(5,deviceServ.getSerialPortNumber());
			ps.setInt(6,deviceServ.getOpMode());
			ps.setInt(7,deviceServ.getServerPort());
			ps.setString(8,deviceServ.getOpmodeStr());
			ps.setString(9, ((deviceServ.isOpen()==true)? "1":"0"));	
	        if(ps.executeUpdate()!=0)
	        {
	        	ps.close();
	        	con.close();
	          	return true;
	        }       
	      ps.close();
	    } catch (SQLException e) {
	    	LazyLog.warning(this,e.toString());
	    	return false;
	  	} finally {
	    	util.close();
	  	}  
	    return false;
	} 
	/**
	 * Removes the row or rows matching the key triple. The commit runs only after at least one row
	 * is deleted. With zero rows the method returns false before committing. An exception triggers
	 * a rollback when a connection exists, and the method then returns false even if the rollback
	 * itself fails.
	 */
	public boolean delDeviceService(String mac, int portType, int portNumber) {
		
		DbUtil util = new DbUtil();
		Connection con=null;
		try{
			con=util.getConnection();
			String sql = "DELETE FROM DEVICE_SERVICE WHERE MAC_ADDRESS = ? AND PORT_TYPE = ? AND  PORT_NUMBER = ?";				
			
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, mac);
			pstmt.setInt(2,portType);
			pstmt.setInt(3,portNumber);
			
			if (pstmt.executeUpdate() <= 0) return false;					
			else con.commit();
			
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			try {
			  if (con != null) con.rollback();
			  return false;
			} catch (SQLException e1) {
			  e1.printStackTrace();
			  return false;
			}
		} finally {
			util.close();
		}
		return true;		
	}
	/**
	 * Removes every row using this mapping port, with the same commit, rollback and return rules
	 * as delDeviceService.
	 */
	public boolean delDeviceServiceByMappingPort(int MappingPort){
		
		DbUtil util = new DbUtil();
		Connection con=null;
		try{
			con=util.getConnection();
			String sql = "DELETE FROM DEVICE_SERVICE WHERE MAPPING_PORT = ?";				
			
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setInt(1, MappingPort);
			
			if (pstmt.executeUpdate() <= 0) return false;					
			else con.commit();
			
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			try {
			  if (con != null) con.rollback();
			  return false;
			} catch (SQLException e1) {
			  e1.printStackTrace();
			  return false;
			}
		} finally {
			util.close();
		}
		return true;
	}
	/**
	 * Removes all services of one MAC, with the same commit, rollback and return rules as
	 * delDeviceService. A MAC with no rows gives false.
	 */
	public boolean delDeviceServiceByMAC(String mac) {
		
		DbUtil util = new DbUtil();
		Connection con=null;
		try{
			con=util.getConnection();
			String sql = "DELETE FROM DEVICE_SERVICE WHERE MAC_ADDRESS = ?";				
			
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, mac);
			
			if (pstmt.executeUpdate() <= 0) return false;					
			else con.commit();
			
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			try {
			  if (con != null) con.rollback();
			  return false;
			} catch (SQLException e1) {
			  e1.printStackTrace();
			  return false;
			}
		} finally {
			util.close();
		}
		return true;		
	}
	
	/**
	 * Sets only STATUS on the row matching the key triple. Returns false when no row matches or a
	 * SQLException occurs.
	 */
	public boolean updateDeviceStatus(String mac, int portType, int portNumber, int status)
	{
		DbUtil util = new DbUtil();		 
		Connection con=null;
		try
	    {
	      con=util.getConnection();	
	      String sql="UPDATE DEVICE_SERVICE SET STATUS= ? WHERE MAC_ADDRESS=? AND PORT_TYPE =? AND PORT_NUMBER=?";
	      PreparedStatement ps = con.prepareStatement(sql);	 
	      ps.setInt(1, status);
	      ps.setString(2, mac);
	      ps.setInt(3, portType);
	      ps.setInt(4, portNumber);
	      
	      if(ps.executeUpdate() <= 0) return false;    
          util.close();
          return true;
	      
	    } catch (SQLException e) {
	    	LazyLog.warning(this,"error: updateDeviceSerice: "+e.toString());
	    	return false;
	  	} finally {
	    	util.close();
	  	}
	}
	
	/**
	 * Rewrites six columns, and binds their values first and the three key values after, in the
	 * order of the SQL. MAC, port type and port number from the object appear only in the WHERE
	 * clause, so they pick the row and cannot be changed here. Unlike addDeviceService, STATUS
	 * comes from getStatus().
	 */
	public boolean updateDeviceSerice(DeviceService devServ)
	{
		DbUtil util = new DbUtil();		 
		Connection con=null;
		try
	    {
	      con=util.getConnection();	
	      String sql="UPDATE DEVICE_SERVICE  SET PORT_TYPE_STR= ?, PORT_IDENTIFY= ?, OPMODE = ?, MAPPING_PORT= ?, OPMODE_STR= ?, STATUS= ? WHERE MAC_ADDRESS=? AND PORT_TYPE =? AND PORT_NUMBER=?";
	      PreparedStatement ps = con.prepareStatement(sql);	     
	      ps.setString(1,devServ.getPortTypeStr());
	      ps.setString(2, devServ.getPortIdentify());
		  ps.setInt(3, devServ.getOpMode());
		  ps.setInt(4, devServ.getServerPort());
		  ps.setString(5, devServ.getOpmodeStr());
		  ps.setInt(6, devServ.getStatus());
		  ps.setString(7, devServ.getMacAddress());
		  ps.setInt(8, devServ.getPortType());
		  ps.setInt(9, devServ.getSerialPortNumber());
	      
	      // Zero updated rows means the key triple matched nothing, and false is returned.
	      if(ps.executeUpdate() <= 0) return false;    
          util.close();
          return true;
	      
	    } catch (SQLException e) {
	    	LazyLog.warning(this,"error: updateDeviceSerice: "+e.toString());
	    	return false;
	  	} finally {
	    	util.close();
	  	}
	}
	
	
	
}
