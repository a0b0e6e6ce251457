/*
 * Maps rows of LOGIN_USER_VIEW to User objects and writes the LOGIN_USER table. Each method opens
 * its own DbUtil and closes it in a finally block. Every read passes through setUser, which also
 * rewrites accounts stored with time id 0 and no enable flag: it gives them a new time id, places
 * "admin" and "user" into a parent hierarchy, inserts a replacement row and deletes the old one.
 * Plain lookups can therefore write to the database, and loading "user" can load "admin" and the
 * reverse. SQL errors are logged and turned into an empty or partial list, null, false or -1
 * rather than thrown.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.model.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserDAO {

	/**
	 * Returns every row of the view ordered by USER_POWER. If the query or a row mapping throws
	 * SQLException, the rows mapped before the failure are still returned.
	 */
	public List<User> getAll() {

		DbUtil util = new DbUtil();
		List<User> list = new ArrayList<User>();

		try {
			ResultSet rs = util.query("select * from LOGIN_USER_VIEW" +
					" ORDER BY USER_POWER");
			while (rs.next()) {
				User user = setUser(rs);
				list.add(user);
			}
		} catch (SQLException e) {
			LazyLog.warning(this, e.toString());
		}
		finally
		{
			util.close();
		}

		return list;
	}
	
	
	
	/**
	 * Works like getAll but keeps only one power level, appended to the SQL as a number, with no
	 * ordering. An unknown level gives an empty list.
	 */
	public List<User> getUsersByUserPower(int userPower) {

		DbUtil util = new DbUtil();
		List<User> list = new ArrayList<User>();

		try {
			ResultSet rs = util.query("select * from LOGIN_USER_VIEW" +" WHERE USER_POWER = " + userPower);
			while (rs.next()) {
				User user = setUser(rs);
				list.add(user);
			}
		} catch (SQLException e) {
			LazyLog.warning(this, e.toString());
		}
		finally
		{
			util.close();
		}

		return list;
	}

	/**
	 * Builds a User from the current row without moving the cursor. A row counts as uninitialised
	 * when USER_TIME_ID reads as 0 (JDBC getLong also gives 0 for SQL NULL), USER_ENABLE is NULL
	 * and the login is not "root". Such a row is rewritten below, so this method can run several
	 * statements and recurse through getUser.
	 */
	public User setUser(ResultSet rs) throws SQLException
	{
		User user = new User();
		boolean isNotInitial=true;
		String loginName = rs.getString("LOGIN_NAME");
		user.setLoginAccount(rs.getString("LOGIN_NAME"));
		user.setPassword(rs.getString("LOGIN_PWD"));
		user.setId(rs.getInt("LOGIN_USER_ID"));
		user.setUserName(rs.getString("USER_NAME"));
		user.setUserPower(rs.getInt("USER_POWER"));
		
		user.setParentTimeId(rs.getLong("USER_PARENT_ID"));
		
		user.setParentName(rs.getString("PARENT_NAME"));
		user.setParentAccount(rs.getString("PARENT_ACCOUNT"));
		
		if(rs.getLong("USER_TIME_ID") == 0 && rs.getString("USER_ENABLE")==null && !loginName.equals("root"))
		{
			// The generated id becomes the account's new key, while user.getId() still holds the
			// old row's LOGIN_USER_ID for the delete below.
			user.genreateTime_id(); 
			isNotInitial=false;
		}
		else
		{
			user.setUserTimeId(rs.getLong("USER_TIME_ID"));
		}
		
		// A NULL flag means enabled. Any other value must parse as an integer, e.g. "0" gives 0,
		// and a non-numeric string throws NumberFormatException out of this method.
		if(rs.getString("USER_ENABLE")==null){
			user.setUserEnable(1);
		}else{
			user.setUserEnable(Integer.parseInt(rs.getString("USER_ENABLE")));
		}
		
		
		//only setup both admin and user one time at the first time because
		//old versions use time_id = 0 to mark a user that is not initialised yet
		if(isNotInitial==false){
			// "admin" becomes the top of the hierarchy: power 0, parent time id 0 and the pseudo
			// parent "system".
			if(user.getLoginAccount().equals("admin"))
			{
				user.setUserPower(0);
				user.setParentTimeId(0);
				user.setParentName("system");
				user.setParentAccount("system");
				user.setUserEnable(1);
			}
			
			if(user.getLoginAccount().equals("user"))
			{
				// Looking up admin can first rewrite the admin row, so the parent time id read
				// here is admin's new one. Without an enabled admin, the user is parented to
				// "system" and disabled (enable 0).
				User AdminUser = getUser("admin");
				if(AdminUser!=null){
					user.setParentTimeId(AdminUser.getUserTimeId());
					user.setParentName(AdminUser.getUserName());
					user.setParentAccount(AdminUser.getLoginAccount());
					user.setUserEnable(1);
				}else{
					user.setParentTimeId(0);
					user.setParentName("system");
					user.setParentAccount("system");
					user.setUserEnable(0);
				}
				
				user.setUserPower(2);
			}
			
			// An account with no display name gets its login name, e.g. login "user" is shown as
			// "user".
			if(user.getUserName() ==null) user.setUserName(user.getLoginAccount());
			// The update runs while only the old row exists and matches it by LOGIN_NAME. Its
			// boolean result is ignored, so a failed update does not stop the insert.
			updateUserProFile(user);
			//the old row goes only once the new one stands, so a failed insert loses no account
			user.setUserTimeId(addUser(user));
			// addUser returns -1 on failure, and that -1 is also stored as the returned object's
			// time id. Only a successful insert leads to deleting the old row by LOGIN_USER_ID, so
			// for a moment two rows share the login name.
			if(user.getUserTimeId() != -1)
				deleteUserById(user.getId());
			if(isNotInitial==false && user.getLoginAccount().equals("admin")){
				//loading the default user initialises it under the new admin
				getUser("user");
			}
		}
		
		return user;
	}
	
	/**
	 * Inserts one LOGIN_USER row from the User and returns its time id, or -1 when no row was
	 * inserted or any exception occurred. A zero time id is replaced by a generated one first, so
	 * the caller's object changes too. LOGIN_USER_ID is not in the column list.
	 */
	public long addUser(User user)
	{
 		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "INSERT INTO LOGIN_USER("
					+"LOGIN_NAME, LOGIN_PWD, USER_TIME_ID, " +
						"USER_PARENT_ID, "
					+"USER_NAME, USER_POWER, USER_ENABLE) VALUES(?,?,?,?,?,?,?)";
			Date currentDate = new Date();;
			currentDate.getTime();
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, String.valueOf(user.getLoginAccount()));
			if(user.getUserTimeId() == 0)
			{
				user.genreateTime_id();
			}
			pstmt.setString(2, user.getPassword());
			pstmt.setLong(3, user.getUserTimeId());
			pstmt.setLong(4, user.getParentTimeId());
			pstmt.setString(5, user.getUserName());
			pstmt.setInt(6, user.getUserPower());
			pstmt.setInt(7,user.getUserEnable());

			if (pstmt.executeUpdate() == 0) {
				return -1;
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return -1;
		}
		finally
		{
			util.close();
		}
		return user.getUserTimeId();
	}
	
	/**
	 * Writes password, display name and enable flag (as decimal text, e.g. 1 becomes "1") to every
	 * row with the user's login name. Returns true only when at least one row changed.
	 */
	public boolean updateUserProFile(User user)
	{
		DbUtil util = new DbUtil();
		try {
			String sql = "UPDATE LOGIN_USER SET LOGIN_PWD = ?, USER_NAME=?, USER_ENABLE=? WHERE LOGIN_NAME = ?";
			PreparedStatement ps = util.getPS(sql);
			ps.setString(1, user.getPassword());
			ps.setString(2, user.getUserName());
			ps.setString(3, String.valueOf(user.getUserEnable()));
			ps.setString(4, user.getLoginAccount());
			if (ps.executeUpdate() <= 0) {
				return false;
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return false;
		}
		finally
		{
			util.close();
		}

		return true;
	}
	
	/**
	 * Sets the password on rows with this login name. Returns false when none matched or on error.
	 */
	public boolean updatePassword(String name, String password)
	{
		DbUtil util = new DbUtil();

		try {
			String sql = "UPDATE LOGIN_USER SET LOGIN_PWD = ? WHERE LOGIN_NAME = ?";
			PreparedStatement ps = util.getPS(sql);
			ps.setString(1, password);
			ps.setString(2, name);
			if (ps.executeUpdate() <= 0) {
				return false;
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return false;
		}
		finally
		{
			util.close();
		}

		return true;
	}
	
	/**
	 * Returns the first enabled row (USER_ENABLE '1' or NULL) with this login name. Returns null
	 * when there is none, when queryBy returns null, or on error. Because it goes through setUser,
	 * reading an uninitialised account rewrites it as a side effect.
	 */
	public User getUser(String userName) {

		DbUtil util = new DbUtil();

		User user = null;

		try {
			ResultSet rs = util.queryBy("select * from LOGIN_USER_VIEW"+" WHERE (USER_ENABLE = '1' or USER_ENABLE is null) AND LOGIN_NAME = ? ",
					userName);
			if (rs == null)
				return null;
			if (rs.next()) {
				user = setUser(rs);
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		}
		finally
		{
			util.close();
		}

		return user;
	}
	
	
	/**
	 * Time id 0 stands for root: a User is prepared via setUser2Root, but a stored row with time
	 * id 0 replaces it. Only the first matching row is used. On error, whatever was set before the
	 * query is returned.
	 */
	public User getUserByTimeId(long userTimeId)
	{
		String timeIdStr = String.valueOf(userTimeId);
		DbUtil util = new DbUtil();
		
		User user = null;
		if(userTimeId == 0)
		{
			user = new User();
			user.setUser2Root();
		}
		
		try 
		{
			ResultSet rs = util.queryBy("select * from LOGIN_USER_VIEW where USER_TIME_ID = ? ", timeIdStr);
			while (rs.next()) 
			{
				user = setUser(rs);
				break;
			}
		} 
		catch (Exception e) 
		{
			LazyLog.warning(this, e.toString());
		}
		finally
		{
			util.close();
		}

		return user;
	}
	
	/**
	 * Lists only the direct children of the parent that have the given power. Errors give the
	 * children mapped so far.
	 */
	public List<User> getUsersByParentIdAndPower(long parentTimeId, int power)
	{
		List<User> userList = new ArrayList<User>();
		DbUtil util = new DbUtil();
		Connection con = util.getConnection();
		
		try 
		{
			String sql = "select * from LOGIN_USER_VIEW where USER_PARENT_ID = ? AND USER_POWER = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setLong(1, parentTimeId);
			pstmt.setInt(2, power);
			
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) 
			{
				userList.add(setUser(rs));
			}
		} 
		catch (Exception e) 
		{
			LazyLog.warning(this, e.toString());
		}
		finally
		{
			util.close();
		}
		
		return userList;
	}
	
	/**
	 * Collects the whole subtree below a parent in depth-first order, each child followed at once
	 * by all its descendants. For example, parent A with children B and C, and D under B, yields
	 * B, D, C. Each recursive call opens its own DbUtil while the caller's result set is still
	 * open.
	 */
	public List<User> getUserByParentId(long parentTimeId)
	{
		List<User> userList = new ArrayList<User>();
		DbUtil util = new DbUtil();
		Connection con = util.getConnection();
		
		try 
		{
			String sql = "select * from LOGIN_USER_VIEW where USER_PARENT_ID = ? ORDER BY LOGIN_NAME";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setLong(1, parentTimeId);
			
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) 
			{
				userList.add(setUser(rs));
				
				// The recursion reads the stored USER_TIME_ID column, not a time id that setUser
				// may have just generated for this row.
				List<User> childList = getUserByParentId(rs.getLong("USER_TIME_ID"));
				if(childList.size() > 0)
					userList.addAll(childList);
			}
		} 
		catch (Exception e) 
		{
			LazyLog.warning(this, e.toString());
		}
		
		finally
		{
			util.close();
		}
		return userList;
	}
	
	
	/**
	 * Deletes every row with this login name. Returns false when none matched or on error.
	 */
	public boolean deleteUser(String userAccount)
	{
		DbUtil util = new DbUtil();
		
		try
		{
			Connection con = util.getConnection();
			String sql = "DELETE FROM LOGIN_USER WHERE LOGIN_NAME = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, userAccount);
			
			if(pstmt.executeUpdate() == 0) return false;
			
		}
		catch(Exception e)
		{
			LazyLog.warning(this, "del user e="  +e.toString());
			return false;
		}
		finally
		{
			util.close();
		}
		return true;
	}
	
	/**
	 * Deletes by the row key LOGIN_USER_ID, which setUser uses to drop the old copy of a rewritten
	 * account.
	 */
	public boolean deleteUserById(int loginUserId)
	{
		DbUtil util = new DbUtil();
		
		try
		{
			PreparedStatement pstmt = util.getPS("DELETE FROM LOGIN_USER WHERE LOGIN_USER_ID = ?");
			pstmt.setInt(1, loginUserId);
			
			if(pstmt.executeUpdate() == 0) return false;
			
		}
		catch(Exception e)
		{
			LazyLog.warning(this, "del user e="  +e.toString());
			return false;
		}
		finally
		{
			util.close();
		}
		return true;
	}
	
	/**
	 * Deletes rows by time id. Returns false when nothing matched.
	 */
	public boolean deleteUser(long userTimeId)
	{
		DbUtil util = new DbUtil();
		
		try
		{
			Connection con = util.getConnection();
			String sql = "DELETE FROM LOGIN_USER WHERE USER_TIME_ID = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setLong(1, userTimeId);
			
			if(pstmt.executeUpdate() == 0) return false;
			
		}
		catch(Exception e)
		{
			LazyLog.warning(this, "del user e="  +e.toString());
			return false;
		}
		finally
		{
			util.close();
		}
		return true;
	}
}
