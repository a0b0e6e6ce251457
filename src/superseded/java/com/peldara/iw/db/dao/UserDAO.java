/*
 * Reads and writes user accounts. Reads come from LOGIN_USER_VIEW and are mapped by setUser, while
 * writes and deletes go to LOGIN_USER; each method opens its own DbUtil and closes it in finally.
 * setUser also sets up accounts stored with time id 0 and no enable flag: it gives them a new time
 * id, links "user" under "admin", inserts a fresh row and removes the old one, so even plain
 * lookups can change data. Errors are logged and returned as empty lists, null, false or -1.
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
	public UserDAO() {
	}

	/**
	 * Returns every account ordered by power. On SQLException, the accounts mapped so far are
	 * returned.
	 */
	public List<User> getAll() {
		DbUtil dbutil = new DbUtil();
		List<User> list = new ArrayList<User>();
		try {
			ResultSet resultSet = dbutil.query("select * from LOGIN_USER_VIEW ORDER BY USER_POWER");
			while (resultSet.next()) {
				list.add(setUser(resultSet));
			}
		} catch (SQLException e) {
			LazyLog.warning(this, e.toString());
		} finally {
			dbutil.close();
		}
		return list;
	}

	/**
	 * Returns the accounts with exactly this power, in no set order.
	 */
	public List<User> getUsersByUserPower(int thePower) {
		DbUtil dbutil = new DbUtil();
		List<User> list = new ArrayList<User>();
		try {
			ResultSet resultSet = dbutil.query("select * from LOGIN_USER_VIEW WHERE USER_POWER = " + thePower);
			while (resultSet.next()) {
				list.add(setUser(resultSet));
			}
		} catch (SQLException e) {
			LazyLog.warning(this, e.toString());
		} finally {
			dbutil.close();
		}
		return list;
	}

	/**
	 * Maps the current row into a User. The row needs setup when USER_TIME_ID reads as 0 (which
	 * JDBC also returns for NULL), USER_ENABLE is NULL and the login name is not "root". For such
	 * rows the method writes to the database and may call getUser, which calls back into this
	 * method.
	 */
	public User setUser(ResultSet rs) throws SQLException {
		User user = new User();
		boolean userInitial = false;
		String loginname = rs.getString("LOGIN_NAME");
		user.setLoginAccount(rs.getString("LOGIN_NAME"));
		user.setPassword(rs.getString("LOGIN_PWD"));
		user.setId(rs.getInt("LOGIN_USER_ID"));
		user.setUserName(rs.getString("USER_NAME"));
		user.setUserPower(rs.getInt("USER_POWER"));
		user.setParentTimeId(rs.getLong("USER_PARENT_ID"));
		user.setParentName(rs.getString("PARENT_NAME"));
		user.setParentAccount(rs.getString("PARENT_ACCOUNT"));
		if (rs.getLong("USER_TIME_ID") == 0 && (rs.getString("USER_ENABLE") == null) && !loginname.equals("root")) {
			// The generated id becomes the account's new key, while user.getId() still holds the
			// old row's LOGIN_USER_ID for the delete below.
			user.genreateTime_id();
			userInitial = true;
		} else {
			user.setUserTimeId(rs.getLong("USER_TIME_ID"));
		}

		if (rs.getString("USER_ENABLE") == null) {
			user.setUserEnable(1);// user is enable default
		} else {
			// The flag must be an integer string, e.g. "0" disables the account.
			user.setUserEnable(Integer.parseInt(rs.getString("USER_ENABLE")));
		}

		if (userInitial) {
			if (user.getLoginAccount().equals("admin")) {
				user.setUserPower(0);// root user
				user.setParentTimeId(0);
				user.setParentName("system");
				user.setParentAccount("system");
				user.setUserEnable(1);// set admin enable

			}
			if (user.getLoginAccount().equals("user")) {
				// Fetching admin here may set up the admin row first, so the user is linked to
				// admin's new time id. Without an enabled admin, the user gets parent "system" and
				// stays disabled.
				User AdminUser = getUser("admin");
				if (AdminUser != null) {
					user.setParentTimeId(AdminUser.getUserTimeId());
					user.setParentName(AdminUser.getUserName());
					user.setParentAccount(AdminUser.getLoginAccount());
					user.setUserEnable(1);
				} else {
					user.setParentTimeId(0);
					user.setParentName("system");
					user.setParentAccount("system");
					user.setUserEnable(0);
				}
				user.setUserPower(2);// normal user
			}
			// A missing display name falls back to the login name.
			if (user.getUserName() == null) {
				user.setUserName(user.getLoginAccount());
			}
			// below codes are for initial user such as "admin" and "user"
			updateUserProFile(user);
			// the old row goes only once the new one stands, so a failed insert loses no account
			user.setUserTimeId(addUser(user));// re add to db for user, admin
			// A -1 from addUser also becomes this object's time id. The old row is deleted only
			// after a successful insert.
			if (user.getUserTimeId() != -1)
				deleteUserById(user.getId());
			// Once admin is set up, loading "user" lets that account be set up under the new
			// admin.
			if (userInitial && user.getLoginAccount().equals("admin")) {
				getUser("user");
			}
		}
		return user;
	}

	/**
	 * Inserts a LOGIN_USER row and returns the account's time id, generating one first if it is 0
	 * (which also changes the passed User). Returns -1 when the insert affects no row or throws.
	 * The finally block still closes the DbUtil after the return value is chosen.
	 */
	public long addUser(User u) {
		DbUtil dbutil = new DbUtil();
		try {
			Connection conn = dbutil.getConnection();
			String query = "INSERT INTO LOGIN_USER(LOGIN_NAME, LOGIN_PWD, USER_TIME_ID, USER_PARENT_ID, USER_NAME, USER_POWER, USER_ENABLE) VALUES(?,?,?,?,?,?,?)";
			Date vDate = new Date();
			vDate.getTime();
			PreparedStatement pstmt = conn.prepareStatement(query);

			pstmt.setString(1, String.valueOf(u.getLoginAccount()));
			if (u.getUserTimeId() == 0)
				u.genreateTime_id();
			pstmt.setString(2, u.getPassword());
			pstmt.setLong(3, u.getUserTimeId());
			pstmt.setLong(4, u.getParentTimeId());
			pstmt.setString(5, u.getUserName());
			pstmt.setInt(6, u.getUserPower());
			pstmt.setInt(7, u.getUserEnable());

			int i = pstmt.executeUpdate();
			if (i == 0)
				return -1;
			return u.getUserTimeId();
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return -1;
		} finally {
			dbutil.close();
		}
	}

	/**
	 * Updates password, name and enable flag (written as text, e.g. "1") on every row with the
	 * login name. Returns true when at least one row changed.
	 */
	public boolean updateUserProFile(User u) {
		DbUtil dbutil = new DbUtil();
		try {
			String query_S = "UPDATE LOGIN_USER SET LOGIN_PWD = ?, USER_NAME=?, USER_ENABLE=? WHERE LOGIN_NAME = ?";
			PreparedStatement ps = dbutil.getPS(query_S);
			ps.setString(1, u.getPassword());
			ps.setString(2, u.getUserName());
			ps.setString(3, String.valueOf(u.getUserEnable()));
			ps.setString(4, u.getLoginAccount());
			int i = ps.executeUpdate();
			return (i > 0);
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return false;
		} finally {
			dbutil.close();
		}
	}

	/**
	 * Sets a new password by login name. Returns false when no row matched or on error.
	 */
	public boolean updatePassword(String name, String password) {
		DbUtil dbutil = new DbUtil();
		try {
			String query_S = "UPDATE LOGIN_USER SET LOGIN_PWD = ? WHERE LOGIN_NAME = ?";
			PreparedStatement ps = dbutil.getPS(query_S);
			ps.setString(1, password);
			ps.setString(2, name);
			int i = ps.executeUpdate();
			return (i > 0);
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return false;
		} finally {
			dbutil.close();
		}
	}

	/**
	 * Finds only enabled accounts (flag '1' or NULL) and maps the first match. Null means no
	 * match, a null result set, or an error.
	 */
	public User getUser(String userName) {
		DbUtil dbutil = new DbUtil();
		User u = null;
		try {
			ResultSet rs = dbutil
					.queryBy(
							"select * from LOGIN_USER_VIEW WHERE (USER_ENABLE = '1' or USER_ENABLE is null) AND LOGIN_NAME = ? ",
							userName);
			if (rs == null) return null;
			if (rs.next())
				u = setUser(rs);
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			dbutil.close();
		}
		return u;
	}

	/**
	 * For time id 0, a root User is prepared first and kept unless the query finds a row with that
	 * id. Only the first row is mapped.
	 */
	public User getUserByTimeId(long timeId) {
		String v_timeid = String.valueOf(timeId);
		DbUtil dbutil = new DbUtil();
		User user = null;

		if (timeId == 0) {
			user = new User();
			user.setUser2Root();
		}

		try {
			ResultSet rs = dbutil.queryBy("select * from LOGIN_USER_VIEW where USER_TIME_ID = ? ", v_timeid);
			if (rs.next()) {
				user = setUser(rs);
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			dbutil.close();
		}
		return user;
	}

	/**
	 * Returns the direct children of one parent at one power level, without recursion.
	 */
	public List<User> getUsersByParentIdAndPower(long timeid, int power) {
		List<User> userList = new ArrayList<User>();
		DbUtil dbutil = new DbUtil();

		User user = null;
		Connection conn = dbutil.getConnection();
		try {
			String query = "select * from LOGIN_USER_VIEW where USER_PARENT_ID = ? AND USER_POWER = ?";
			PreparedStatement pstmt = conn.prepareStatement(query);
			pstmt.setLong(1, timeid);
			pstmt.setInt(2, power);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				user = setUser(rs);
				userList.add(user);
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			dbutil.close();
		}
		return userList;
	}

	/**
	 * Returns all descendants of a parent, each account followed directly by its own subtree. For
	 * example, children B and C of A, with D under B, come back as B, D, C.
	 */
	public List<User> getUserByParentId(long timeid) {
		List<User> userList = new ArrayList<User>();
		DbUtil dbutil = new DbUtil();

		User user = null;
		Connection conn = dbutil.getConnection();
		try {
			String query = "select * from LOGIN_USER_VIEW where USER_PARENT_ID = ? ORDER BY LOGIN_NAME";
			PreparedStatement pstmt = conn.prepareStatement(query);
			pstmt.setLong(1, timeid);

			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				user = setUser(rs);
				userList.add(user);

				// the one who has child also
				List<User> childList = getUserByParentId(rs.getLong("USER_TIME_ID"));
				if (childList.size() > 0) {
					userList.addAll(childList);
				}
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			dbutil.close();
		}
		return userList;
	}

	/**
	 * Removes every row with this login name. Returns true if at least one row was removed.
	 */
	public boolean deleteUser(String userName) {
		DbUtil dbutil = new DbUtil();
		try {
			Connection conn = dbutil.getConnection();
			String query = "DELETE FROM LOGIN_USER WHERE LOGIN_NAME = ?";
			PreparedStatement pstmt = conn.prepareStatement(query);
			pstmt.setString(1, userName);
			int i = pstmt.executeUpdate();
			if (i == 0)
				return false;
			return true;
		} catch (Exception e) {
			LazyLog.warning(this, "del user e=" + e.toString());
			return false;
		} finally {
			dbutil.close();
		}
	}

	/**
	 * Removes one row by LOGIN_USER_ID, as setUser does for a replaced account.
	 */
	public boolean deleteUserById(int loginUserId) {
		DbUtil dbutil = new DbUtil();
		try {
			PreparedStatement pstmt = dbutil.getPS("DELETE FROM LOGIN_USER WHERE LOGIN_USER_ID = ?");
			pstmt.setInt(1, loginUserId);
			if (pstmt.executeUpdate() == 0)
				return false;
			return true;
		} catch (Exception e) {
			LazyLog.warning(this, "del user e=" + e.toString());
			return false;
		} finally {
			dbutil.close();
		}
	}

	/**
	 * Removes rows by time id. Returns false when nothing matched or on error.
	 */
	public boolean deleteUser(long timeId) {
		DbUtil dbutil = new DbUtil();
		try {
			Connection conn = dbutil.getConnection();
			String query = "DELETE FROM LOGIN_USER WHERE USER_TIME_ID = ?";
			PreparedStatement pstmt = conn.prepareStatement(query);
			pstmt.setLong(1, timeId);
			int i = pstmt.executeUpdate();
			if (i == 0)
				return false;
			return true;
		} catch (Exception e) {
			LazyLog.warning(this, "del user e=" + e.toString());
			return false;
		} finally {
			dbutil.close();
		}
	}
}
