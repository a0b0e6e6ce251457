/*
 * Reads and writes the D_GROUP table, which stores groups as a tree. Each row is keyed by
 * GROUP_TIME_ID, points to its parent through PARENT_TIME_ID and records TREE_LEVEL. The class
 * also maintains the DEVICE_GROUP rows that link device MAC addresses to a group's time id. Each
 * method that runs SQL creates its own DbUtil, runs its statement and closes the DbUtil in a
 * finally block, so calls share no state and need no order. Tree walks (XML building, cascading
 * delete, descendant lookups) recurse through one per-parent query per node. Most failures are
 * logged and returned as -1, 0, false, null or a partial list rather than thrown.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.Group;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class GroupDAO {

	public GroupDAO() {
	}

	/**
	 * Inserts one group and returns its time id, or -1 when no row is inserted or an exception is
	 * logged. A time id of 0 counts as unset, so genreateTime_id is called first, and the value
	 * read back afterwards is both stored and returned. A nonzero time id is stored as given.
	 */
	public long add(Group groupObj) {
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "INSERT INTO D_GROUP (GROUP_NAME, GROUP_TIME_ID, PARENT_TIME_ID, TREE_LEVEL) VALUES(?,?,?,?)";
			Date currentDate = new Date();
			long time_id = currentDate.getTime();
			PreparedStatement pstmt = con.prepareStatement(sql);

			pstmt.setString(1, groupObj.getName());
			if (groupObj.getTime_id() == 0) {
				groupObj.genreateTime_id();
			}
			pstmt.setLong(2, groupObj.getTime_id());
			pstmt.setLong(3, groupObj.getParent_time_id());
			pstmt.setInt(4, groupObj.getLevel());

			if (pstmt.executeUpdate() == 0) {
				return -1;
			} else {
				return groupObj.getTime_id();
			}

		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}
		return -1;
	}

	/**
	 * The time id is only the key here and is never changed. Name, parent and level are
	 * overwritten from the given group. Returns true when at least one row changed, and false when
	 * none matched or an exception was logged.
	 */
	public boolean updateGroup(Group grp) {
		DbUtil util = new DbUtil();
		Connection con = null;
		try {
			con = util.getConnection();
			String sql = "UPDATE D_GROUP SET GROUP_NAME = ?, "
					+ "PARENT_TIME_ID = ?, " + "TREE_LEVEL =? "
					+ "where GROUP_TIME_ID = ?";
			PreparedStatement ps = con.prepareStatement(sql);

			ps.setString(1, grp.getName());
			ps.setLong(2, grp.getParent_time_id());
			ps.setInt(3, grp.getLevel());
			ps.setLong(4, grp.getTime_id());

			if (ps.executeUpdate() <= 0) {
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
	 * Renames only, leaving parent and level as they are. It follows the same true/false rule as
	 * updateGroup.
	 */
	public boolean updateGroupName(long groupTimeId, String groupName) {
		DbUtil util = new DbUtil();
		Connection con = null;
		try {
			con = util.getConnection();
			String sql = "UPDATE D_GROUP SET GROUP_NAME = ? where GROUP_TIME_ID = ?";
			PreparedStatement ps = con.prepareStatement(sql);

			ps.setString(1, groupName);
			ps.setLong(2, groupTimeId);

			if (ps.executeUpdate() <= 0) {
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

	// first construct the outer elements, then recursively add inner
	// child group element
	public String getGroupFullTreeXMLByLevel(Element root, int level) {
		// Starts from every group at the given level and appends each under root, then descends
		// through findNextLevel. The returned string is the XML of root's whole owning document,
		// not only root's subtree.
		List<Group> childList = new ArrayList<Group>();
		childList = this.getGroupsByLevel(level);

		this.findNextLevel(root, childList);

		String outStr = root.getDocument().asXML();

		return outStr;
	}

	// recursively build the child group element
	public void findNextLevel(Element parentElement, List<Group> parentList) {
		// An empty list ends the recursion. Groups are visited in list order, which is GROUP_NAME
		// order from the queries. Each group's node is appended under parentElement, and its
		// children are then fetched and placed under that node, depth first. Example: if A has
		// children B and C, A's element holds B's and C's elements before A's next sibling is
		// appended.
		if (parentList.size() <= 0) {
			return;
		}

		Element childElement = null;
		List<Group> childList = new ArrayList<Group>();
		for (Iterator<Group> groupIt = parentList.iterator(); groupIt.hasNext();) {
			Group group = (Group) groupIt.next();

			childElement = group.addViewChildNode(parentElement);

			// This fetches the children of the group just appended; childList is replaced on every
			// pass.
			childList = getGroupsByParentId(group.getTime_id());

			if (childList.size() <= 0) {
				continue;
			} else {
				this.findNextLevel(childElement, childList);
			}
		}
	}

	/**
	 * Deletes a group and all its descendants, children first, so each subtree is gone before its
	 * parent row is removed. The result reflects only the group's own delete; failures on
	 * descendants are logged but do not change it. Example: A with child B, which has child C,
	 * deletes C, then B, then A, and returns whether A's row went.
	 */
	public boolean del(long time_id) {
		List<Group> childGroups = getGroupsByParentId(time_id);

		for (Iterator<Group> it = childGroups.iterator(); it.hasNext();) {
			Group childGroup = (Group) it.next();
			this.del(childGroup.getTime_id());
		}

		return this.delSelfById(time_id);
	}

	/**
	 * Removes only this row; children keep their PARENT_TIME_ID. Use del to remove a whole
	 * subtree. Returns true if a row was deleted.
	 */
	public boolean delSelfById(long time_id) {
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "DELETE FROM D_GROUP WHERE GROUP_TIME_ID = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setLong(1, time_id);
			if (pstmt.executeUpdate() == 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			LazyLog.warning(this, "del group e=" + e.toString());
		} finally {
			util.close();
		}
		return false;
	}

	/**
	 * Unlinks one device MAC from one group time id. Returns 1 if any link row was removed, and 0
	 * if none was or an error was logged.
	 */
	public int removeDeviceUsedTime(int time_id, String device_mac) {
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "DELETE FROM DEVICE_GROUP WHERE DEVICE_MACADDRESS = ? AND GROUP_TIME_ID = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, device_mac);
			pstmt.setInt(2, time_id);

			if (pstmt.executeUpdate() <= 0) {
				return 0;
			} else {
				return 1;
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}
		return 0;
	}

	/**
	 * Unlinks the device from every group. Returns 1 if any row went, and 0 if none did or on
	 * error.
	 */
	public int removeDevice(String DeviceMac) {
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "DELETE FROM DEVICE_GROUP WHERE DEVICE_MACADDRESS = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, DeviceMac);

			if (pstmt.executeUpdate() <= 0) {
				return 0;
			} else {
				return 1;
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}
		return 0;
	}

	/**
	 * Returns all groups in the table's own order. On SQLException, the groups read so far are
	 * returned.
	 */
	public List<Group> getAll() {
		DbUtil util = new DbUtil();
		List<Group> list = new ArrayList<Group>();
		try {
			ResultSet rs = util.query("SELECT * FROM D_GROUP");
			while (rs.next()) {
				Group g = setGroup(rs);
				list.add(g);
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
	 * Returns the groups at one tree level, sorted by name. These become the top elements of the
	 * XML tree.
	 */
	public List<Group> getGroupsByLevel(int level) {
		DbUtil util = new DbUtil();
		Connection con = util.getConnection();

		List<Group> list = new ArrayList<Group>();
		try {
			String sql = "SELECT * FROM D_GROUP WHERE TREE_LEVEL = ? ORDER BY GROUP_NAME ";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setInt(1, level);

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Group g = setGroup(rs);
				list.add(g);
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
	 * Returns the direct children of one parent, sorted by name.
	 */
	public List<Group> getGroupsByParentId(long parantId) {
		DbUtil util = new DbUtil();
		Connection con = util.getConnection();

		List<Group> list = new ArrayList<Group>();
		try {
			String sql = "SELECT * FROM D_GROUP WHERE PARENT_TIME_ID = ? ORDER BY GROUP_NAME ";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setLong(1, parantId);

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Group g = setGroup(rs);
				if (g.getParent_time_id() != parantId) {
					continue;
				}

				list.add(g);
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
	 * Returns all descendants, not only direct children, in depth-first preorder. Each child is
	 * added, then its whole subtree, before its next sibling. Example: parent P with children A
	 * (which has child A1) and B gives [A, A1, B]. The parent itself is not included. The method
	 * runs one query per descendant, each with its own DbUtil.
	 */
	public List<Group> getFullChildGroupsByParentTimeid(long parantId) {
		DbUtil util = new DbUtil();
		Connection con = util.getConnection();

		List<Group> list = new ArrayList<Group>();
		try {
			String sql = "SELECT * FROM D_GROUP WHERE PARENT_TIME_ID = ? ORDER BY GROUP_NAME ";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setLong(1, parantId);

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Group g = setGroup(rs);

				list.add(g);

				List<Group> childList = new ArrayList<Group>();
				childList = this.getFullChildGroupsByParentTimeid(g
						.getTime_id());
				if (childList.size() > 0) {
					for (Iterator<Group> it = childList.iterator(); it
							.hasNext();) {
						list.add((Group) it.next());
					}
				}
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
	 * Collects descendants of parantId whose level equals the target. A child below the target
	 * level is skipped along with its subtree, one equal to it is taken, and one above it is
	 * searched by recursing into its own children. Example with target 2: a child at 3 is recursed
	 * into, its children at 2 are added, and any at 1 are dropped.
	 */
	public List<Group> getChildGroupsInLevel(long parantId, int level) {
		DbUtil util = new DbUtil();
		Connection con = util.getConnection();

		List<Group> list = new ArrayList<Group>();
		try {
			String sql = "SELECT * FROM D_GROUP WHERE PARENT_TIME_ID = ? ORDER BY GROUP_NAME ";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setLong(1, parantId);

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Group g = setGroup(rs);

				if (g.getLevel() < level) {
					continue;
				} else if (g.getLevel() == level) {
					list.add(g);
				} else {
					List<Group> rsGroups = new ArrayList<Group>();
					if (g.getLevel() > level)
						rsGroups = this.getChildGroupsInLevel(g.getTime_id(), level);

					if (rsGroups.size() > 0) {
						for (Iterator<Group> it = rsGroups.iterator(); it
								.hasNext();) {
							list.add((Group) it.next());
						}
					}

				}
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
	 * Returns the group with this time id, or null when none exists or an SQLException is logged.
	 * If several rows match, the first in name order is used.
	 */
	public Group getGroupByTimeId(long timeId) {
		DbUtil util = new DbUtil();
		Connection con = util.getConnection();

		Group groupObj = null;

		try {
			String sql = "SELECT * FROM D_GROUP WHERE GROUP_TIME_ID = ? ORDER BY GROUP_NAME ";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setLong(1, timeId);

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				groupObj = this.setGroup(rs);
			}
			rs.close();
		} catch (SQLException e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return groupObj;
	}

	/**
	 * Maps the row under the cursor to a Group, so the caller must already have called next(). If
	 * any column read fails, the stack trace is printed and null is returned.
	 */
	public Group setGroup(ResultSet rs) {
		Group g = new Group();
		try {
			g.setId(rs.getInt("GROUP_ID"));

			g.setName(rs.getString("GROUP_NAME"));

			g.setParent_time_id(rs.getLong("PARENT_TIME_ID"));

			g.setTime_id(rs.getLong("GROUP_TIME_ID"));

			g.setLevel(rs.getInt("TREE_LEVEL"));

			return g;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Lists devices linked to a group time id through DEVICE_GROUP, joined to DEVICE by MAC
	 * address. Only MAC address and server name are filled in on each Device.
	 */
	public List<Device> getDevicesUseTime(int groupTimeId) {
		List<Device> list = new ArrayList<Device>();
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "SELECT MAC_ADDRESS,SERVER_NAME from DEVICE d,DEVICE_GROUP dg "
					+ "WHERE dg.DEVICE_MACADDRESS = d.MAC_ADDRESS and dg.GROUP_TIME_ID = ?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setInt(1, groupTimeId);

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Device obj = new Device();
				obj.setMacAddress(rs.getString("MAC_ADDRESS"));
				obj.setServerName(rs.getString("SERVER_NAME"));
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
	 * Returns -1 when the link already exists, the inserted row count on success, or 0 on error.
	 * If the existence check itself fails, it reports false, so the insert is still attempted.
	 * DEVICE_ID and GROUP_ID are written as 0; the link is carried by MAC address and group time
	 * id.
	 */
	public int addDeviceGroup(int groupTimeId, String deviceMac) {
		if (isRelationExist(groupTimeId, deviceMac))
			return -1;

		DbUtil util = new DbUtil();
		try {
			int result = 0;
			Connection con = util.getConnection();
			String sql = "INSERT INTO DEVICE_GROUP(DEVICE_ID, GROUP_ID, DEVICE_MACADDRESS, GROUP_TIME_ID) VALUES(?,?,?,?)";
			PreparedStatement ps = con.prepareStatement(sql);

			ps.setInt(1, 0);
			ps.setInt(2, 0);
			ps.setString(3, deviceMac);
			ps.setInt(4, groupTimeId);

			result = ps.executeUpdate();

			ps.close();
			return result;
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}
		return 0;
	}

	/**
	 * Returns GROUP_ID, the numeric id rather than the time id, for an exact name match. Returns
	 * -1 when no group has that name or on error. If several groups share the name, the first row
	 * is used.
	 */
	public int getGroupId(String groupName) {
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "SELECT * FROM d_group "
					+ "WHERE group_name = ? ORDER BY GROUP_NAME ";
			PreparedStatement ps = con.prepareStatement(sql);

			ps.setString(1, groupName);

			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return -1;
			}

			return rs.getInt("group_id");
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}

		return -1;
	}

	/**
	 * Performs the same lookup as getGroupByTimeId. It differs in getting the connection inside
	 * the try block and catching any Exception, not only SQLException.
	 */
	public Group getGroupByTimeId2(long timeId) {
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "SELECT * FROM d_group "
					+ "WHERE GROUP_TIME_ID = ? ORDER BY GROUP_NAME ";
			PreparedStatement ps = con.prepareStatement(sql);

			ps.setLong(1, timeId);

			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return this.setGroup(rs);
			} else {
				return null;
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}
		return null;
	}

	/**
	 * Returns every row of DEVICE_MODEL_VIEW, each mapped by DeviceDAO.setDevice.
	 */
	public List<Device> getAllDevices() {
		List<Device> list = new ArrayList<Device>();
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "select * from DEVICE_MODEL_VIEW";
			PreparedStatement ps = con.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Device device = new Device();
				DeviceDAO deviceDao = new DeviceDAO();
				device = deviceDao.setDevice(rs);
				list.add(device);
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}
		return list;
	}

	/**
	 * Returns true when at least one group has exactly this name. Returns false when none does and
	 * also when the query fails.
	 */
	public boolean isNameExist(String name) {
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			PreparedStatement ps = con
					.prepareStatement("SELECT 1 FROM D_GROUP WHERE GROUP_NAME = ? ORDER BY GROUP_NAME ");
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return false;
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
	 * Returns true when DEVICE_GROUP already links this group time id and MAC, and false when it
	 * does not or the query fails.
	 */
	public boolean isRelationExist(int groupTimeId, String deviceMac) {
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			PreparedStatement ps = con
					.prepareStatement("SELECT * FROM DEVICE_GROUP WHERE GROUP_TIME_ID = ?"
							+ "  AND DEVICE_MACADDRESS = ? ORDER BY GROUP_NAME ");
			ps.setInt(1, groupTimeId);
			ps.setString(2, deviceMac);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return false;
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
	 * Looks up the groups with this name in D_GROUP, then follows their DEVICE_GROUP links by time
	 * id to DEVICE_MODEL_VIEW rows by MAC. Groups sharing the name all contribute, and a device
	 * linked through two matching rows appears twice.
	 */
	public List<Device> getDevicesByGroupName(String groupName) {
		List<Device> list = new ArrayList<Device>();
		DbUtil util = new DbUtil();
		try {
			Connection con = util.getConnection();
			String sql = "select d.* from device_group dg, d_group g, "
					+ "DEVICE_MODEL_VIEW d where g.group_name = ? and "
					+ "g.group_time_id = dg.group_time_id and " + "dg.device_macaddress = d.mac_address";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, groupName);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Device device = new Device();
				DeviceDAO deviceDao = new DeviceDAO();
				device = deviceDao.setDevice(rs);
				list.add(device);
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
		} finally {
			util.close();
		}
		return list;
	}

	// empty the table (before an import)
	public boolean cleanTable() {
		// Delegates the whole-table clear to DbUtil.cleanTable. Exceptions from it are not caught
		// here, but the DbUtil is still closed.
		DbUtil util = new DbUtil();
		try {
			return util.cleanTable("D_GROUP");
		} finally {
			util.close();
		}
	}
}
