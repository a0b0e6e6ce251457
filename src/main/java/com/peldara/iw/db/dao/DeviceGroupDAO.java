/*
 * Reads and writes the links between devices and groups, and keeps each device's owner column
 * consistent with those links. Each method opens its own DbUtil, runs its statements and closes
 * the DbUtil in a finally block, so no connection is shared between calls. Groups form a tree
 * keyed by a group time id with a parent time id, where a parent time id of 0 marks a top-level
 * group. Adding and removing a device therefore walk that tree. Adding can copy the link one level
 * up to the parent, while removing walks down through every descendant before deleting the group's
 * own rows. Read methods swallow errors: they log a warning and return an empty or partial result,
 * false, 0 or null.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.db.sqlGenerator;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.DeviceGroup;
import com.peldara.iw.model.Group;
import com.peldara.iw.model.filterContainer;
import com.peldara.iw.model.filterListContainer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class DeviceGroupDAO {
    public DeviceGroupDAO() {

    }
    /**
     * Builds a pair from one result row by passing the same row to both DeviceDAO.setDevice and
     * GroupDAO.setGroup, so the row must carry the columns both readers expect. The cursor is not
     * moved here, so the caller must already have positioned it on a row. A null ResultSet yields
     * null.
     */
    public DeviceGroup setDeviceGroup(ResultSet rs) {
        if (rs == null) {
            return null;
        }
        DeviceGroup deviceGrp = new DeviceGroup();
        DeviceDAO deviceDao = new DeviceDAO();
        GroupDAO groupDao = new GroupDAO();
        deviceGrp.setDeivce(deviceDao.setDevice(rs));
        deviceGrp.setGroup(groupDao.setGroup(rs));
        return deviceGrp;
    }

    /**
     * Maps every device_group row to an object with its ids, group time id and MAC filled in. If a
     * read fails partway, the rows collected before the failure are still returned.
     */
    public List<DeviceGroup> getAll() {
        List<DeviceGroup> list = new ArrayList<DeviceGroup>();
        DbUtil util = new DbUtil();
        try {
            ResultSet rs = util.query("select * from device_group");

            while (rs.next()) {
                DeviceGroup obj = new DeviceGroup();
                obj.setDeviceGroupId(rs.getInt("device_group_id"));
                obj.setDeviceId(rs.getInt("device_id"));
                obj.setGroupId(rs.getInt("group_id"));
                obj.setGroupTimeId(rs.getLong("group_time_id"));
                obj.setMacAddress(rs.getString("device_macaddress"));
                list.add(obj);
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
     * Builds the query for one page of a group's devices through sqlGenerator, with the caller's
     * filter applied on top of the group-time condition. It then runs the generator's count query
     * on the same connection and reads the column aliased totalCount. On error, the container
     * still holds the filter data and any records already set.
     */
    public filterListContainer getDevicesByTimeId(long groupTimeId, filterContainer filter) {
        List<Device> list = new ArrayList<Device>();
        DbUtil util = new DbUtil();
        filterListContainer filterList = new filterListContainer();
        filterList.setFilterData(filter);
        try {
            Connection con = util.getConnection();
            sqlGenerator sqlquery = new sqlGenerator();
            sqlquery.setSelectColumn("DEVICE_GROUP_VIEW.*");
            sqlquery.setfromTable("DEVICE_GROUP_VIEW");
            sqlquery.setWhere("GROUP_TIME_ID = " + groupTimeId);
            sqlquery.setFilterColumnAndString(filter);
            PreparedStatement ps = con.prepareStatement(sqlquery.getQuery());
            ResultSet rs = ps.executeQuery();
            DeviceDAO deviceDao = new DeviceDAO();
            while (rs.next()) {
                Device obj = deviceDao.setDevice(rs);
                list.add(obj);
            }
            filterList.setRecords(list);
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
     * Unfiltered variant that binds the time id as a parameter and returns every device of the
     * group ordered by MAC address. It returns an empty list on failure.
     */
    public List<Device> getDevicesByTimeId(long groupTimeId) {
        List<Device> list = new ArrayList<Device>();
        DbUtil util = new DbUtil();
        try {
            Connection con = util.getConnection();

            String sql = "SELECT * from DEVICE_GROUP_VIEW WHERE GROUP_TIME_ID = ? ORDER BY MAC_ADDRESS";
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setLong(1, groupTimeId);
            ResultSet rs = ps.executeQuery();
            DeviceDAO deviceDao = new DeviceDAO();
            while (rs.next()) {
                Device obj = deviceDao.setDevice(rs);
                list.add(obj);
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
     * Lists candidate devices for a group from DEVICE_OWNER_VIEW, paged and counted like the
     * filtered getDevicesByTimeId.
     */
    public filterListContainer getNotAssignDevicesByGroupTimeId(long groupTimeId, filterContainer filter) {
        List<Device> list = new ArrayList<Device>();
        DbUtil util = new DbUtil();

        filterListContainer filterList = new filterListContainer();
        filterList.setFilterData(filter);
        sqlGenerator sqlquery = new sqlGenerator();
        Group groupObj = null;
        int treeLevel = 0;
        // A nonzero time id must resolve to an existing group. Otherwise the container goes back
        // holding only the filter data, and no query is run.
        if (groupTimeId != 0) {
            GroupDAO groupDao = new GroupDAO();
            groupObj = groupDao.getGroupByTimeId(groupTimeId);
            if (groupObj == null) {
                return filterList;
            }
            treeLevel = groupObj.getLevel();
        }
        else {
            treeLevel = 0;
        }

        try {
            Connection con = util.getConnection();
            sqlquery.setSelectColumn("DEVICE_OWNER_VIEW.*");
            sqlquery.setfromTable("DEVICE_OWNER_VIEW");
            // Time id 0 matches only rows whose OWNER is 0. For any other id, rows owned by that
            // group or with no owner are both accepted.
            if (groupTimeId == 0) {
                sqlquery.setWhere("OWNER = " + groupTimeId);
            } else {
                sqlquery.setWhere("(OWNER = " + groupTimeId + " or OWNER is null)");
            }

            sqlquery.setFilterColumnAndString(filter);

            if (groupTimeId == 0) {
                sqlquery.setWhere("OWNER = " + groupTimeId);

            } else {
                sqlquery.setWhere("(OWNER = " + groupTimeId + " or OWNER is null)");
            }

            PreparedStatement ps = con.prepareStatement(sqlquery.getQuery());
            ResultSet rs = ps.executeQuery();
            DeviceDAO deviceDao = new DeviceDAO();
            while (rs.next()) {
                Device obj = deviceDao.setDevice(rs);
                list.add(obj);
            }
            filterList.setRecords(list);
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
     * Lists devices for a group from DEVICE_OWNER_VIEW without paging, ordered by MAC address. An
     * unknown nonzero time id yields an empty list before any query runs.
     */
    public List<Device> getNotAssignDevicesByGroupTimeId(long groupTimeId) {
        List<Device> list = new ArrayList<Device>();
        DbUtil util = new DbUtil();
        Group groupObj = null;
        int treeLevel = 0;
        if (groupTimeId != 0) {
            GroupDAO groupDao = new GroupDAO();
            groupObj = groupDao.getGroupByTimeId(groupTimeId);
            if (groupObj == null) {
                return list;
            }
            treeLevel = groupObj.getLevel();
        }
        else {
            treeLevel = 0;
        }
        try {
            Connection con = util.getConnection();
            String sql = "SELECT * from DEVICE_OWNER_VIEW WHERE OWNER = ?"
                         + " ORDER BY MAC_ADDRESS";
            // Both SQL forms have a single placeholder, so the one setLong below serves either.
            // For id 0 the query also includes rows with a null OWNER. For example, id 0 returns
            // devices owned by 0 plus unowned devices, while id 42 returns only devices with OWNER
            // = 42.
            if (groupTimeId == 0) {
                sql = "SELECT * from DEVICE_OWNER_VIEW WHERE (OWNER = ? or OWNER is null)" +
                      " ORDER BY MAC_ADDRESS";
            }

            PreparedStatement ps = con.prepareStatement(sql);

            ps.setLong(1, groupTimeId);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                DeviceDAO deviceDao = new DeviceDAO();
                Device obj = deviceDao.setDevice(rs);
                list.add(obj);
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
     * Resolves the group, then delegates with its parent's time id. For a top-level group, whose
     * parent is 0, the query therefore takes the id-0 branch above. A missing group gives an empty
     * list.
     */
    public List<Device> getParentNotAssignDevicesByGroupTimeId(long groupTimeId) {
        List<Device> list = new ArrayList<Device>();
        GroupDAO groupDao = new GroupDAO();
        Group groupObj = groupDao.getGroupByTimeId(groupTimeId);
        if (groupObj == null) {
            return list;
        }
        list = getNotAssignDevicesByGroupTimeId(groupObj.getParent_time_id());
        return list;
    }

    /**
     * Returns null both when no row matches and when the query fails, so callers cannot tell the
     * two apart. Only the three id fields are filled, not the group time id or MAC.
     */
    public DeviceGroup get(int id) {
        DbUtil util = new DbUtil();
        try {
            String sql = "select * from device_group where device_group_id = "
                              + " " + id;
            ResultSet rs = util.query(sql);
            if (!rs.next()) {
                return null;
            }
            DeviceGroup g = new DeviceGroup();
            g.setDeviceGroupId(rs.getInt("device_group_id"));
            g.setDeviceId(rs.getInt("device_id"));
            g.setGroupId(rs.getInt("group_id"));
            return g;
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
        } finally {
            util.close();
        }
        return null;
    }

    /**
     * Collects the DEVICE_ID of every link in the group as strings, read with getString. On error,
     * it returns whatever was collected before the failure.
     */
    public List getDeviceIdByGroupId(long gid) {
        DbUtil util = new DbUtil();
        List<String> list = new ArrayList<String>();
        try {
            String sql = "select * from device_group where group_id = "
                              + " " + gid;
            ResultSet rs = util.query(sql);

            while (rs.next()) {
                list.add(rs.getString("DEVICE_ID"));
            }
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
        } finally {
            util.close();
        }
        return list;
    }

    /**
     * Rewrites the device and group ids of the link identified by getDeviceGroupId(). Failures are
     * logged and not reported to the caller.
     */
    public void update(DeviceGroup g) {
        DbUtil util = new DbUtil();
        try {
            Connection con = util.getConnection();
            String sql = "update device_group set device_id  = ?, group_id = ?"
                              + " where device_group_id = ?";

            PreparedStatement ps = con.prepareStatement(sql);

            ps.setInt(1, g.getDeviceId());
            ps.setInt(2, g.getGroupId());
            ps.setInt(3, g.getDeviceGroupId());

            ps.executeUpdate();
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());

        } finally {
            util.close();

        }
    }

    /**
     * Inserts a link by numeric ids only and does not check for duplicates. Compare add(int, int),
     * which does.
     */
    public void add(DeviceGroup g) {
        DbUtil util = new DbUtil();

        try {
            Connection con = util.getConnection();
            String sql =
                "insert into device_group(device_id,group_id) values(?,?)";

            PreparedStatement ps = con.prepareStatement(sql);

            ps.setInt(1, g.getDeviceId());
            ps.setInt(2, g.getGroupId());
            ps.executeUpdate();
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());

        } finally {
            util.close();

        }
    }

    /**
     * True only if at least one DEVICE_GROUP row has both the given group id and the given device
     * id. Errors are reported as false.
     */
    public boolean isRelationExist(int deviceId, int groupId) {
        DbUtil util = new DbUtil();
        try {
            ResultSet rs =
                util.query("SELECT * FROM DEVICE_GROUP WHERE GROUP_ID = " +
                           groupId + "  AND DEVICE_ID = " + deviceId);

            if (!rs.next()) {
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
     * Copies a device's membership one level up: if the group's parent time id is 0, nothing is
     * needed and true is returned. Otherwise the device is added to the parent when the view has
     * no link there yet. Only the direct parent is handled, not higher ancestors.
     */
    public boolean findParentAdd(String mac, long groupTimeId) {
        GroupDAO grpDao = new GroupDAO();
        Group grp = grpDao.getGroupByTimeId(groupTimeId);

        if (grp.getParent_time_id() == 0) {
            return true;
        }

        boolean found = findDeviceGroup(mac, grp.getParent_time_id());
        boolean addSuccc = true;
        if (!found) {
            addSuccc = add(mac, grp.getParent_time_id());
        }

        return addSuccc;
    }
	
    /**
     * Counts the links between this MAC and group time id in DEVICE_GROUP_VIEW and returns true
     * when the count is positive. A query failure yields false.
     */
    public boolean findDeviceGroup(String mac, long groupTimeId) {
        DbUtil util = new DbUtil();
        try {
            Connection con = util.getConnection();

            String sql = "SELECT count(*) as cnt from DEVICE_GROUP_VIEW WHERE GROUP_TIME_ID = ? and MAC_ADDRESS = ?";

            PreparedStatement ps = con.prepareStatement(sql);
            ps.setLong(1, groupTimeId);
            ps.setString(2, mac);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int count = rs.getInt(1);
                if (count > 0) {
                    return true;
                }
            }

        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
        } finally {
            util.close();
        }
        return false;
    }


    /**
     * Runs with auto-commit turned off so the optional insert and the owner update commit
     * together. The existence check goes through findDeviceGroup, which opens its own DbUtil.
     */
    public boolean add(String mac, long groupTimeId) {
        DbUtil util = new DbUtil();
        Connection con = util.getConnection();
        try {
            int result = 0;
            con.setAutoCommit(false);
            String sql = "";
            PreparedStatement ps = null;
            // The link row is inserted only when absent, so repeated calls do not duplicate it.
            // The DEVICE.OWNER update below still runs on every call, so calling this for a MAC
            // already linked moves ownership to this group.
            if (!findDeviceGroup(mac, groupTimeId)) {
                sql = "INSERT INTO " +
                      "DEVICE_GROUP(DEVICE_MACADDRESS,GROUP_TIME_ID) " +
                      "VALUES(?,?)";

                ps = con.prepareStatement(sql);

                ps.setString(1, mac);
                ps.setLong(2, groupTimeId);
                result = ps.executeUpdate();
                ps.close();
            }
            sql = "Update DEVICE SET OWNER = ? WHERE MAC_ADDRESS = ?";

            ps = con.prepareStatement(sql);
            ps.setLong(1, groupTimeId);
            ps.setString(2, mac);
            result = ps.executeUpdate();
            ps.close();
            con.commit();
            return true;
        } catch (Exception e) {
            // Any failure rolls back both statements and returns false. The finally block then
            // restores auto-commit before closing, because the connection leaves this method in
            // manual-commit mode otherwise.
            try {
                con.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            LazyLog.warning(this, e.toString());
        } finally {
            try {
                con.setAutoCommit(true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            util.close();
        }
        return false;
    }

    /**
     * Note the argument order: group first, then device, while isRelationExist takes device first.
     * The result is -1 when the link already exists, the inserted row count from executeUpdate on
     * success, and 0 on error.
     */
    public int add(int groupId, int deviceId) {
        if (isRelationExist(deviceId, groupId)) {
            return -1;
        }
        DbUtil util = new DbUtil();
        try {
            int result = 0;
            Connection con = util.getConnection();

            String sql = "INSERT INTO DEVICE_GROUP(DEVICE_ID,GROUP_ID) VALUES(?,?)";
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setInt(1, deviceId);
            ps.setInt(2, groupId);
            result = ps.executeUpdate();
            ps.close();
            return result;
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return 0;
        } finally {
            util.close();
        }
    }

    // Deletes child groups recursively, hands owned devices up to the parent group,
    // then removes this group's device relations.
    public boolean delGroup(long groupTimeId) {
        // The subtree is handled depth-first, with children first. Suppose groups A, B and C,
        // where A is the parent of B and B is the parent of C. Calling delGroup(B) first recurses
        // into C, so C's owned devices move to B and C's links are deleted. Then all devices owned
        // by B, including the ones just moved from C, move to A. The group records themselves are
        // not deleted by the shown statements; only the owners and DEVICE_GROUP rows change.
        GroupDAO grpDao = new GroupDAO();
        DeviceDAO deviceDao = new DeviceDAO();
        Group SelefGroup = grpDao.getGroupByTimeId(groupTimeId);
        List<Group> grpList = grpDao.getGroupsByParentId(groupTimeId);
        Iterator<Group> grpIt = grpList.iterator();
        while (grpIt.hasNext()) {
            Group grpTmp = grpIt.next();
            delGroup(grpTmp.getTime_id());
        }
        // This lookup runs after the recursion on purpose. If the order were reversed, devices
        // moved up from child groups would stay owned by this group instead of moving to its
        // parent.
        List<Device> devices = deviceDao.getDeviceByOwnerId(groupTimeId);
        Iterator<Device> itera = devices.iterator();
        while (itera.hasNext()) {
            Device dev = itera.next();
            deviceDao.updateOwner(dev.getMacAddress(),
                                  SelefGroup.getParent_time_id());
        }
        return this.delDevieGroupByGroupTimeId(groupTimeId);

    }

    /**
     * Deletes every link for the MAC, across all groups, and returns true once the commit
     * succeeds. On failure it rolls back if a connection was obtained and returns false.
     */
    public boolean delDevieGroupByMacAddress(String mac) {
        DbUtil util = new DbUtil();
        Connection con = null;
        try {
            con = util.getConnection();

            String sql = "DELETE FROM DEVICE_GROUP WHERE DEVICE_MACADDRESS = ?";
            PreparedStatement ps = con.prepareStatement(sql);

            ps.setString(1, mac);
            ps.executeUpdate();
            con.commit();
            return true;
        } catch (Exception e) {
            try {
                if (con != null) {
                    con.rollback();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            LazyLog.warning(this, "delDevieGroupByGroupTimeId e=" + e.toString());
        } finally {
            util.close();

        }
        return false;

    }

    /**
     * Removes all links of one group; the device OWNER values are left unchanged. Success and
     * failure are reported as true and false in the same way as the MAC variant.
     */
    public boolean delDevieGroupByGroupTimeId(long groupTimeId) {

        DbUtil util = new DbUtil();
        Connection con = null;
        try {
            con = util.getConnection();

            String sql = "DELETE FROM DEVICE_GROUP WHERE GROUP_TIME_ID = ?";
            PreparedStatement ps = con.prepareStatement(sql);

            ps.setLong(1, groupTimeId);
            ps.executeUpdate();
            con.commit();
            return true;
        } catch (Exception e) {
            try {
                if (con != null) {
                    con.rollback();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            LazyLog.warning(this, "delDevieGroupByGroupTimeId e=" + e.toString());
        } finally {
            util.close();

        }
        return false;
    }


    // Removes the device from every descendant group of the given group.
    public boolean findChildAndDel(String mac, long groupTimeId) {
        // Works through mutual recursion with delDeviceFromGroupProc. Each child's call first
        // descends into that child's own children, so rows are deleted from the deepest groups
        // upward. The result is true even if individual deletions fail.
        GroupDAO grpDao = new GroupDAO();
        List<Group> groupList = grpDao.getGroupsByParentId(groupTimeId);
        Iterator<Group> it = groupList.iterator();
        while (it.hasNext()) {
            Group gp = it.next();
            this.delDeviceFromGroupProc(mac, gp.getTime_id());
        }
        return true;
    }

    /**
     * Hands ownership of the device to the group's parent before unlinking it from this group and
     * from all of its descendants. For a top-level group, the owner becomes 0.
     */
    public boolean delDeviceFromGroup(String mac, long groupTimeId) {
        GroupDAO grpDao = new GroupDAO();
        DeviceDAO devDao = new DeviceDAO();
        Group grpObj = grpDao.getGroupByTimeId(groupTimeId);
        devDao.updateOwner(mac, grpObj.getParent_time_id());
        return delDeviceFromGroupProc(mac, groupTimeId);

    }

    /**
     * Descendants are cleared before this group's row is deleted, so a failure here still leaves
     * the child links removed. Only the result of this group's own delete is returned.
     */
    public boolean delDeviceFromGroupProc(String mac, long groupTimeId) {
        this.findChildAndDel(mac, groupTimeId);
        DbUtil util = new DbUtil();
        Connection con = null;

        try {
            con = util.getConnection();

            String sql =
                "DELETE FROM DEVICE_GROUP WHERE GROUP_TIME_ID = ? and DEVICE_MACADDRESS = ?";
            PreparedStatement ps = con.prepareStatement(sql);

            ps.setLong(1, groupTimeId);
            ps.setString(2, mac);

            ps.executeUpdate();
            con.commit();
            return true;
        } catch (Exception e) {
            try {
                if (con != null) {
                    con.rollback();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            LazyLog.warning(this, "del group e=" + e.toString());
        } finally {
            util.close();

        }
        return false;

    }

    /**
     * Each device of the group appends its own view node under parentNode, in MAC-address order.
     * The same element is returned so calls can be chained.
     */
    public Element addDevices2ChildByGroupXML(Element parentNode,
                                            long groupTimeId) {
        List<Device> devicesList = getDevicesByTimeId(groupTimeId);
        Iterator<Device> it = devicesList.iterator();
        while (it.hasNext()) {
            Device device = it.next();

            device.addViewChildNode(parentNode);

        }
        return parentNode;
    }


}
