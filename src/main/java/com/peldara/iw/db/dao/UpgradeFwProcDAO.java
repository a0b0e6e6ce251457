/*
 * Reads and writes rows of the upgrade_fw_proc table, looked up by MAC address, holding a firmware
 * upgrade's percent, send and read indexes, status, file name, data length and last update. Every
 * method opens its own DbUtil and closes it in finally, so calls share no connection or
 * transaction, and a check followed by a write, as in updateOrAdd, runs as two separate steps. SQL
 * errors are logged and turned into a default result: false, an empty list, null or a partly
 * filled object. Rows are mapped by setUpgradeFwProc, or by setUpgradeFwProcJoinDevice for
 * DEVICE_UPGRADE_VIEW rows, which also carry device columns.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.model.UpgradeFwProc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UpgradeFwProcDAO
{
	/**
	 * Returns true only when the count of rows for this MAC with a status above zero is positive;
	 * a database error is logged and reads as false, the same as no upgrade.
	 */
	public boolean isUpgrading(String mac) 
	{

		DbUtil util = new DbUtil();
		boolean isIn =  false;

		String sql = "select count(*) as count  from upgrade_fw_proc where "
				+ " status > 0 and mac_address = ?";

		try 
		{
			PreparedStatement pstmt = util.getConnection().prepareStatement(sql);
			pstmt.setString(1, mac);
			pstmt.setMaxRows(1);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) 
				if(rs.getInt("count") > 0)
					isIn = true;
		} 
		catch (SQLException e) 
		{
			LazyLog.warning(this, "isUpgrading e=" + e.toString() + " " + sql);
		}
		finally
		{
			util.close();
		}
		return isIn;

	}
	
	/**
	 * Same count query as isUpgrading but with no status filter, so a row for the MAC in any
	 * status counts; errors are logged at info level and read as absent, which sends updateOrAdd
	 * to add.
	 */
	public boolean isProcExistInDb(String mac)
	{
		DbUtil util = new DbUtil();
		boolean ret = false;
		
		StringBuffer sql = new StringBuffer();
		sql.append("select count(*) as count from upgrade_fw_proc where mac_address = ");
		sql.append("?");
				
		try 
		{
			PreparedStatement pstmt = util.getConnection().prepareStatement(sql.toString());
			pstmt.setString(1, mac);
			pstmt.setMaxRows(1);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) 
			{
				if(rs.getInt("count") > 0)
					ret = true;
			}
		} 
		catch (SQLException e) 
		{
			LazyLog.info(this, "isProcExistInDb e=" + e.toString());
		}
		finally
		{
			util.close();
		}
		
		return ret;
	}
	
	/**
	 * Maps every table row with setUpgradeFwProc in database order; if reading fails partway, the
	 * rows already added are still returned.
	 */
	public List<UpgradeFwProc> getAll() 
	{
		DbUtil util = new DbUtil();
		List<UpgradeFwProc> list = new ArrayList<UpgradeFwProc>();

		try 
		{
			ResultSet rs = util.query("select * from upgrade_fw_proc ");
			while (rs.next()) 
			{
				list.add(setUpgradeFwProc(rs));
			}
		} 
		catch (SQLException e) 
		{
			LazyLog.warning(this, "UpgradeFWDAO getAll e=" + e.toString());
		}
		finally
		{
			util.close();
		}
		return list;
	}
	
	/**
	 * Maps a DEVICE_UPGRADE_VIEW row positioned by the caller: the nine upgrade columns read by
	 * setUpgradeFwProc plus the device columns. If a column read fails, fields set before it are
	 * kept, later ones are left unset, and the object is still returned.
	 */
	public UpgradeFwProc setUpgradeFwProcJoinDevice(ResultSet rs)
	{
		UpgradeFwProc fwProc = new UpgradeFwProc();
		
		try
		{
			fwProc.setUpgradeId(rs.getInt("upgrade_id"));
			fwProc.setMacAddress(rs.getString("mac_address"));
			fwProc.setPercent(rs.getInt("persent"));
			fwProc.setSendIndex(rs.getInt("send_index"));
			fwProc.setStatus(rs.getInt("status"));
			fwProc.setFileName(rs.getString("file_name"));
			fwProc.setReadIndex(rs.getInt("read_index"));
			fwProc.setLastUpdate(rs.getTimestamp("last_update"));
			fwProc.setDataLength(rs.getInt("data_len"));
			////////////////////////////////////////DEVICE
			fwProc.setDeviceId(rs.getInt("DEVICE_ID"));
			fwProc.setApId(rs.getInt("AP_ID"));
			fwProc.setHwId(rs.getInt("HW_ID"));
			fwProc.setServerName(rs.getString("SERVER_NAME")); 
			fwProc.setDeviceModel(rs.getString("DEVICE_MODEL"));
			fwProc.setFirmwareGroup(rs.getString("FIRMWARE_GROUP"));
			fwProc.setCapbility(rs.getInt("CAPBILITY"));
		}
		catch(SQLException e)
		{
			LazyLog.warning(this, "setUpgradeFwProcJoinDevice exception" + e.toString());
		}
		return fwProc;
	}	
	//returns the List of UpgradeFwProc for all devices, newest first
	public List<UpgradeFwProc> getAllJoinDevice() 
	{
		DbUtil util = new DbUtil();
		List<UpgradeFwProc> list = new ArrayList<UpgradeFwProc>();
		try 
		{
			String sql = "SELECT * FROM DEVICE_UPGRADE_VIEW order by last_update desc";
			ResultSet rs = util.query(sql);
			while (rs.next()) 
			{
				list.add(setUpgradeFwProcJoinDevice(rs));
			}
		} 
		catch (SQLException e) 
		{
			LazyLog.warning(this, "getAllJoinDevice e=" + e.toString());
		}
		finally
		{
			util.close();
		}
		return list;
	}
	
	//paremter userTimeId  retrun the List of UpgradeFwProc for devices of the user
	public List<UpgradeFwProc> getAllJoinDeviceByUser(long userTimeId) 
	{
		DbUtil util = new DbUtil();
		List<UpgradeFwProc> list = new ArrayList<UpgradeFwProc>();
		try 
		{
			// Keeps only view rows whose MAC is among the user's devices that belong to a group
			// (GROUP_TIME_ID not null); there is no ORDER BY here, unlike the other view queries.
			String sql = "SELECT * FROM DEVICE_UPGRADE_VIEW WHERE MAC_ADDRESS IN(SELECT DISTINCT MAC_ADDRESS from USER_GROUP_DEVICE_VIEW WHERE USER_TIME_ID = ? AND GROUP_TIME_ID is not null)";
			Connection con = util.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setLong(1, userTimeId);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) 
			{
				list.add(setUpgradeFwProcJoinDevice(rs));
			}
		} 
		catch (SQLException e) 
		{
			LazyLog.warning(this, "getAllJoinDeviceByUser e=" + e.toString());
		}
		finally
		{
			util.close();
		}
		return list;
	}
	
	//paremter groupTimeId  retrun the List of UpgradeFwProc for devices of the group
		public List<UpgradeFwProc> getAllJoinDeviceByGroup(long groupTimeId) 
		{
			DbUtil util = new DbUtil();
			List<UpgradeFwProc> list = new ArrayList<UpgradeFwProc>();
			try 
			{
				// Newest last_update first; a group with no devices yields an empty list.
				String sql = "SELECT * FROM DEVICE_UPGRADE_VIEW WHERE GROUP_TIME_ID = ? order by last_update desc";
				Connection con = util.getConnection();
				PreparedStatement pstmt = con.prepareStatement(sql);
				pstmt.setLong(1, groupTimeId);
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) 
				{
					list.add(setUpgradeFwProcJoinDevice(rs));
				}
			} 
			catch (SQLException e) 
			{
				LazyLog.warning(this, "getAllJoinDeviceByGroup e=" + e.toString());
			}
			finally
			{
				util.close();
			}
			return list;
		}

		
	public List<UpgradeFwProc> getQuantityOf(int Quantity) 
	{
		DbUtil util = new DbUtil();
		List<UpgradeFwProc> list = new ArrayList<UpgradeFwProc>();

		try 
		{
			String sql= "select * from upgrade_fw_proc ";
			// Plain table rows with no filter or ordering, with Quantity handed to
			// DbUtil.queryLimit alongside the query.
			ResultSet rs = util.queryLimit(sql, Quantity);
			while (rs.next()) 
			{
				list.add(setUpgradeFwProc(rs));
			}
		} 
		catch (SQLException e) 
		{
			LazyLog.warning(this, "getQuantityOf e=" + e.toString());
		}
		finally
		{
			util.close();
		}
		return list;
	}
	
	public List<UpgradeFwProc> getWaitQuantityOf(int Quantity) 
	{
		DbUtil util = new DbUtil();
		List<UpgradeFwProc> list = new ArrayList<UpgradeFwProc>();

		try 
		{
			// Rows with status 88 or 99, oldest last_update first, so the longest-waiting entries
			// come first; retryUpgrade is what moves a row to 88.
			String sql= "select * from upgrade_fw_proc where status = 88 or status = 99 order by last_update";
			ResultSet rs = util.queryLimit(sql, Quantity);
			while (rs.next()) 
			{
				list.add(setUpgradeFwProc(rs));
			}
		} 
		catch (SQLException e) 
		{
			LazyLog.warning(this, "getWaitQuantityOf e=" + e.toString());
		}
		finally
		{
			util.close();
		}
		return list;
	}
	
	public List<UpgradeFwProc> getRunQuantityOf(int Quantity) 
	{
		DbUtil util = new DbUtil();
		List<UpgradeFwProc> list = new ArrayList<UpgradeFwProc>();

		try 
		{
			// Same as getWaitQuantityOf but for status 2, again oldest last_update first.
			String sql= "select * from upgrade_fw_proc where status = 2 order by last_update";
			ResultSet rs = util.queryLimit(sql, Quantity);
			while (rs.next()) 
			{
				list.add(setUpgradeFwProc(rs));
			}
		} 
		catch (SQLException e) 
		{
			LazyLog.warning(this, "getWaitQuantityOf e=" + e.toString());
		}
		finally
		{
			util.close();
		}
		return list;
	}
	
	/**
	 * A null ResultSet yields an empty object, not null; a failing column read leaves the later
	 * fields unset but still returns the object.
	 */
	public UpgradeFwProc setUpgradeFwProc(ResultSet rs)
	{
		UpgradeFwProc fwProc = new UpgradeFwProc();
		if(rs == null) return fwProc;
		
		try
		{
			fwProc.setUpgradeId(rs.getInt("upgrade_id"));
			fwProc.setMacAddress(rs.getString("mac_address"));
			fwProc.setPercent(rs.getInt("persent"));
			fwProc.setSendIndex(rs.getInt("send_index"));
			fwProc.setStatus(rs.getInt("status"));
			fwProc.setFileName(rs.getString("file_name"));
			fwProc.setReadIndex(rs.getInt("read_index"));
			fwProc.setLastUpdate(rs.getTimestamp("last_update"));
			fwProc.setDataLength(rs.getInt("data_len"));
		}
		catch(SQLException e)
		{
			LazyLog.warning(this, "setUpgradeFwProc exception" + e.toString());
		}
		return fwProc;
	}
	
	
	/**
	 * Returns the MAC's row, or null when there is none or the query fails; with the row cap of
	 * one the loop assigns at most once.
	 */
	public UpgradeFwProc findOneProc(String mac)
	{
		DbUtil util = new DbUtil();
		UpgradeFwProc upFwProc = null;
		ResultSet rs = null;

		try 
		{
			PreparedStatement pstmt = util.getConnection().prepareStatement("select *  from upgrade_fw_proc where "
					+ " mac_address = ?");
			pstmt.setString(1, mac);
			pstmt.setMaxRows(1);
			rs = pstmt.executeQuery();
			while (rs.next()) 
			{
				upFwProc = setUpgradeFwProc(rs);
			}
		} 
		catch (SQLException e) 
		{
			LazyLog.warning(this, "findOneProc e=" + e.toString());
		}
		finally
		{
			util.close();
		}
		return upFwProc;
	}

	/**
	 * Inserts every field of obj except upgradeId, which this statement does not set. Returns
	 * false when no connection is obtained, no row is inserted or an SQLException occurs.
	 */
	public boolean add(UpgradeFwProc obj) 
	{
		DbUtil util = new DbUtil();
		Connection con = null;
		
		try 
		{
			con = util.getConnection();
			if(con == null) return false;

			String sql = "INSERT INTO " + "upgrade_fw_proc( " + 
					"MAC_ADDRESS, " +
					"PERSENT, " + 
					"SEND_INDEX, " + 
					"STATUS, " + 
					"FILE_NAME, " + 
					"READ_INDEX, " + 
					"LAST_UPDATE,DATA_LEN) " + 
					" VALUES(?,?,?,?,?,?,?,?)";
			
			PreparedStatement pstmt = con.prepareStatement(sql);
			// i advances after each bind, so the setters must stay in the same order as the column
			// list above.
			int i = 1;
			pstmt.setString(i++, obj.getMacAddress());
			pstmt.setInt(i++, obj.getPercent());
			pstmt.setInt(i++, obj.getSendIndex());
			pstmt.setInt(i++, obj.getStatus());
			pstmt.setString(i++, obj.getFileName());
			pstmt.setInt(i++, obj.getReadIndex());
			pstmt.setTimestamp(i++, obj.getLastUpdate());
			pstmt.setInt(i++, obj.getDataLength());

			if (pstmt.executeUpdate() == 0) {
				return false;
			}
		} 
		catch (SQLException e) 
		{
			LazyLog.warning(this, "add Exception" + e.toString());
			return false;
		}
		finally
		{
			util.close();
		}
			return true;
	}
	
	/**
	 * Updates entries in list order, logging the index and MAC of each one that fails; it returns
	 * true regardless, so failures show only in the log.
	 */
	public boolean updateHuage(ArrayList<UpgradeFwProc> list)
	{
		for(int i = 0 ; i < list.size(); i++)
		{
			if(update(list.get(i))==false)
				LazyLog.info(this, "updateHuage is error on i=" + i + " device =" + list.get(i).getMacAddress());
		}
		
		return true;
	}
	
	/**
	 * Picks update when a row for the MAC already exists, add otherwise; the check and the write
	 * use separate connections, so nothing holds the row between the two steps.
	 */
	public boolean updateOrAdd(UpgradeFwProc obj)
	{
		boolean isInDb = isProcExistInDb(obj.getMacAddress());
		if(isInDb)
			return update(obj);
		else
			return add(obj);
	}
	
	/**
	 * Sets status 88 only on the MAC's rows whose status is below 1; returns false when no row
	 * matches, for example one still at status 2, or on an SQL error.
	 */
	public boolean retryUpgrade(String macAddress)
	{
		DbUtil util = new DbUtil();
		String sql = "update upgrade_fw_proc set status = ? where mac_address = ? and status < 1";
		try 
		{
			Connection con= util.getConnection();
			PreparedStatement pstmt= con.prepareStatement(sql);
	    	pstmt.setInt(1, 88);//wait for upgrade
	    	pstmt.setString(2, macAddress);
	    	if (pstmt.executeUpdate() <= 0)
	    		return false;
	    } 
	    catch (SQLException e) 
	    {
	    	LazyLog.warning(this, "retryUpgrade error " + e.toString());
	    	e.printStackTrace();
	    	return false;
	    } 
	    finally
	    {
	    	util.close();
	    }
		
		return true;
	}
	
	/**
	 * Overwrites every column but upgrade_id on rows matching obj's MAC; the MAC is both set and
	 * used in the WHERE clause, so it never changes. Returns false when there is no connection, no
	 * matching row, or any exception.
	 */
	public boolean update(UpgradeFwProc obj) 
	{

		DbUtil util = new DbUtil();
		try 
		{

			Connection con = util.getConnection();
			if(con == null) return false;
			
			StringBuffer sql  = new StringBuffer();
			sql.append("update upgrade_fw_proc set ");
			sql.append("mac_address = ?,");
			sql.append("persent = ?,");
			sql.append("send_index = ?,");
			sql.append("status = ?,");
			sql.append("file_name = ?,");
			sql.append("read_index = ?,");
			sql.append("last_update = ?, ");
			sql.append("data_len = ? ");
			sql.append("where mac_address = ? ");
			
			PreparedStatement pstmt = con.prepareStatement(sql.toString());
			int i = 1;
			
			pstmt.setString(i++, obj.getMacAddress());
			pstmt.setInt(i++, obj.getPercent());
			pstmt.setInt(i++, obj.getSendIndex());
			pstmt.setInt(i++, obj.getStatus());
			pstmt.setString(i++, obj.getFileName());
			pstmt.setInt(i++, obj.getReadIndex());
			pstmt.setTimestamp(i++, obj.getLastUpdate());
			pstmt.setInt(i++, obj.getDataLength());
			pstmt.setString(i++, obj.getMacAddress());
			
			if (pstmt.executeUpdate() <= 0) {
				return false;
			}
		} 
		catch (Exception e) 
		{
			LazyLog.warning(this, "update Exception " + e.toString());
			return false;
		}
		finally
		{
			util.close();
		}
		return true;

	}
	
	/**
	 * Deletes every row with status 1 or lower, which includes the rows below 1 that retryUpgrade
	 * could still requeue. Returns false when nothing was deleted as well as on error.
	 */
	public boolean clearSuccessUp()
	{
		DbUtil util = new DbUtil();
		Connection con = null;
		try
		{
			con = util.getConnection();
			String sql = "delete from upgrade_fw_proc where status <= 1";
			PreparedStatement pstmt = con.prepareStatement(sql);
			if (pstmt.executeUpdate() <= 0) return false;
		}
		catch(Exception e)
		{
			LazyLog.warning(this, "clearSuccess exception" + e.toString());
			return false;
		}
		finally
		{
			util.close();
		}
		return true;
	}
	
	/**
	 * Removes all rows for the MAC; false covers both no match and a failed delete.
	 */
	public boolean deleteProc(String mac)
	{
		DbUtil util = new DbUtil();
		try
		{
			Connection con = util.getConnection();
			String sql = "delete from upgrade_fw_proc where mac_address = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, mac);
			if (pstmt.executeUpdate() <= 0) return false;
		}
		catch(Exception e)
		{
			LazyLog.warning(this, "deleteProc exception" + e.toString());
			return false;
		}	
		finally
		{
			util.close();
		}
		return true;
	}
}
