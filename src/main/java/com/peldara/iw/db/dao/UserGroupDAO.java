/*
 * Manages the links between users and groups stored in USER_GROUP and read through
 * USER_GROUP_VIEW, and renders the group trees a user may see as dom4j XML. Methods that run SQL
 * open a fresh DbUtil per call, close it in finally, and on an exception log through LazyLog and
 * return whatever they had gathered or false. Level and delete methods walk the group or user
 * hierarchy recursively. The XML methods first build maps of groups keyed by time id. The
 * addUserOwn* methods then descend from the level-1 groups, attaching an element for each group
 * that passes the map tests, and the whole document containing root is serialized.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.model.Group;
import com.peldara.iw.model.User;
import com.peldara.iw.model.UserGroup;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Holds no fields; every call builds its own DbUtil and helper DAOs, so no state carries over
 * between calls except maps that callers pass in.
 */
public class UserGroupDAO {

    public UserGroupDAO() {

    }

    /**
     * Maps the row the cursor is on and never advances it, so the caller must call next() first.
     * Group columns are read by GroupDAO.setGroup and user columns by UserDAO.setUser from the
     * same row, so the row must carry both sets of columns. A null rs gives null. On a
     * SQLException the trace is printed and a partly filled UserGroup is still returned.
     */
    public UserGroup setUserGroup(ResultSet rs) {
        if (rs == null) {
            return null;
        }

        UserGroup userGroup = new UserGroup();
        GroupDAO groupDao = new GroupDAO();
        UserDAO userDao = new UserDAO();
        try {
            userGroup.setGroup(groupDao.setGroup(rs));
            userGroup.setUserGroupId(rs.getInt("USER_GROUP_ID"));
            userGroup.setGroupTimeId(rs.getLong("GROUP_TIME_ID"));
            userGroup.setUserTimeId(rs.getLong("USER_TIME_ID"));
            userGroup.setUser(userDao.setUser(rs));

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return userGroup;
    }

    /**
     * Returns every view row as a UserGroup; if reading fails midway, the rows mapped so far are
     * returned after the warning is logged.
     */
    public List<UserGroup> getAll() {
        List<UserGroup> usrGrpList = new ArrayList<UserGroup>();
        DbUtil util = new DbUtil();
        try {
            Connection con = util.getConnection();
            String sql = "SELECT * from USER_GROUP_VIEW ";
            PreparedStatement ps = con.prepareStatement(sql);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                UserGroup Grpbj = setUserGroup(rs);
                usrGrpList.add(Grpbj);
            }
            return usrGrpList;
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return usrGrpList;
        } finally {
            util.close();
        }

    }

    /**
     * Collects the groups at exactly groupLevel that the user can reach. Each directly assigned
     * group, in GROUP_NAME order, is kept if its level equals groupLevel and skipped if its level
     * is greater. If its level is smaller, it is replaced by the matches getGroupsByParentId finds
     * beneath it. No de-duplication is done: a group reached both directly and through an assigned
     * ancestor is listed once per path.
     */
    public List<Group> getGroupsByOwnerAndLevel(long userTimeId, int groupLevel) {
        List<Group> groupList = new ArrayList<Group>();
        DbUtil util = new DbUtil();
        try {
            Connection con = util.getConnection();
            String sql = "SELECT * from USER_GROUP_VIEW WHERE USER_TIME_ID = ? ORDER BY GROUP_NAME ";
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setLong(1, userTimeId);
            ResultSet rs = ps.executeQuery();
            GroupDAO groupDao = new GroupDAO();
            while (rs.next()) {
                Group Gobj = groupDao.setGroup(rs);
                if (Gobj.getLevel() > groupLevel) {
                    // out of level, ignore
                    continue;
                } else if (Gobj.getLevel() == groupLevel) {
                    // Matches are appended in row order, with descendants found for a shallower
                    // group inserted at that group's position.
                    groupList.add(Gobj);
                } else {
                    List<Group> rsList = new ArrayList<Group>();
                    GroupDAO groupDbTmp = new GroupDAO();
                    rsList = getGroupsByParentId(Gobj.getTime_id(), groupLevel);
                    if (rsList.size() <= 0) {
                        continue;
                    }

                    Iterator<Group> childList = rsList.iterator();
                    while (childList.hasNext()) {
                        groupList.add(childList.next());
                    }
                }

            }
            return groupList;
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return groupList;
        } finally {
            util.close();
        }
    }

    /**
     * The first argument is passed to GroupDAO.getGroupsByParentId as the parent's time id, and
     * the children are filtered with the same level rule, recursing for children shallower than
     * groupLevel. Example: groupLevel 3, a parent with children A at level 2 and B at level 3. A's
     * level-3 children and B are returned, in the order A and B were listed. This method opens no
     * DbUtil of its own.
     */
    public List<Group> getGroupsByParentId(long userTimeId, int groupLevel) {
        List<Group> returnList = new ArrayList<Group>();
        List<Group> rsList = new ArrayList<Group>();
        GroupDAO groupDaoTmp = new GroupDAO();
        rsList = groupDaoTmp.getGroupsByParentId(userTimeId);
        Iterator<Group> childList = rsList.iterator();
        while (childList.hasNext()) {
            List<Group> rsList2 = new ArrayList<Group>();
            Group gp = childList.next();
            if (gp.getLevel() > groupLevel) {
                // out of level, ignore
                continue;
            } else if (gp.getLevel() == groupLevel) {
                returnList.add(gp);
            } else {
                // descend into this group's children
                rsList2 = getGroupsByParentId(gp.getTime_id(), groupLevel);
                if (rsList2.size() <= 0) {
                    continue;
                }
                Iterator<Group> iter = rsList2.iterator();
                while (iter.hasNext()) {
                    returnList.add(iter.next());
                }

            }
        }
        return returnList;

    }

    /**
     * Returns the numerically smallest TREE_LEVEL among the user's assigned groups. Example:
     * groups at levels 2 and 4 give 2. The result is 1 when there is no row, when the user has no
     * assignments, or on any exception, because lv starts at 1.
     */
    public int getUserLowestLevel(long userTimeId) {
        int lv = 1;
        DbUtil util = new DbUtil();
        try {
            Connection con = util.getConnection();
            String sql = "select MIN(TREE_LEVEL) MIN_LEVEL from USER_GROUP_VIEW where USER_TIME_ID = ?";
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setLong(1, userTimeId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                lv = rs.getInt("MIN_LEVEL");
                // getInt turns SQL NULL into 0, so without this check a user with no assignments
                // would get level 0 instead of 1.
                if (rs.wasNull()) {
                    lv = 1;
                }
            } else {
                lv = 1;
            }
            return lv;
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return lv;
        } finally {
            util.close();
        }
    }

    /**
     * Unlike getGroupsByOwnerAndLevel, only directly assigned groups whose TREE_LEVEL equals
     * groupLevel are returned; descendants are not searched.
     */
    public List<Group> getGroupsByUserAndLevel(long userTimeId, int groupLevel) {
        List<Group> groupList = new ArrayList<Group>();
        DbUtil util = new DbUtil();
        try {
            Connection con = util.getConnection();
            String sql = "SELECT * from USER_GROUP_VIEW WHERE USER_TIME_ID = ? AND TREE_LEVEL = ? ORDER BY GROUP_NAME ";
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setLong(1, userTimeId);
            ps.setInt(2, groupLevel);
            ResultSet rs = ps.executeQuery();
            GroupDAO groupDao = new GroupDAO();
            while (rs.next()) {
                Group obj = groupDao.setGroup(rs);
                groupList.add(obj);
            }
            return groupList;
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return groupList;
        } finally {
            util.close();
        }
    }

    /**
     * Returns only the user's directly assigned groups, sorted by GROUP_NAME; their descendants
     * are not included.
     */
    public List<Group> getGroupsByUserTimeId(long userTimeId) {
        List<Group> groupList = new ArrayList<Group>();
        DbUtil util = new DbUtil();
        try {
            Connection con = util.getConnection();
            String sql = "SELECT * from USER_GROUP_VIEW WHERE USER_TIME_ID = ? ORDER BY GROUP_NAME ";
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setLong(1, userTimeId);
            ResultSet rs = ps.executeQuery();
            GroupDAO groupDao = new GroupDAO();
            while (rs.next()) {
                Group obj = groupDao.setGroup(rs);
                groupList.add(obj);
            }
            return groupList;
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return groupList;
        } finally {
            util.close();
        }
    }

    /**
     * Keys every group from GroupDAO.getAll by time id. When two groups share a time id, the first
     * one listed keeps the slot. Used as the all-groups lookup for root-level users.
     */
    public HashMap<Long, Group> getFullGroupsHashMap() {
        HashMap<Long, Group> groupsHashMap = new HashMap<Long, Group>();

        GroupDAO grpDao = new GroupDAO();
        List<Group> list = grpDao.getAll();
        Iterator<Group> it = list.iterator();
        while (it.hasNext()) {
            Group grp = it.next();
            Group child = groupsHashMap.get(grp.getTime_id());
            if (child == null) {
                groupsHashMap.put(grp.getTime_id(), grp);
            }
        }

        return groupsHashMap;
    }

    /**
     * Builds the lookup map of groups a user may see: each directly assigned group plus all groups
     * GroupDAO.getFullChildGroupsByParentTimeid returns beneath it. A userTimeId of zero or less
     * yields every group instead. On an exception, the entries collected so far are returned.
     */
    public HashMap<Long, Group> getGroupsHashMapByUserTimeId(long userTimeId) {
        HashMap<Long, Group> groupsHashMap = new HashMap<Long, Group>();
        // return all groups if no user is assigned
        if (userTimeId <= 0) {
            return this.getFullGroupsHashMap();
        }
        DbUtil util = new DbUtil();
        try {
            Connection con = util.getConnection();
            String sql = "SELECT * from USER_GROUP_VIEW WHERE USER_TIME_ID = ? ORDER BY GROUP_NAME ";
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setLong(1, userTimeId);
            ResultSet rs = ps.executeQuery();
            GroupDAO groupDao = new GroupDAO();
            while (rs.next()) {
                Group obj = groupDao.setGroup(rs);
                List<Group> grplist = new ArrayList<Group>();
                // The assigned group is put unconditionally, replacing any entry added earlier as
                // another assigned group's descendant, whereas descendants are only added when
                // their key is absent.
                groupsHashMap.put(obj.getTime_id(), obj);
                grplist = groupDao.getFullChildGroupsByParentTimeid(obj.getTime_id());
                Iterator<Group> it = grplist.iterator();
                while (it.hasNext()) {
                    Group grp = it.next();
                    Group child = groupsHashMap.get(grp.getTime_id());
                    if (child == null) {
                        groupsHashMap.put(grp.getTime_id(), grp);
                    }
                }
            }
            return groupsHashMap;
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
        } finally {
            util.close();
        }
        return groupsHashMap;
    }

    /**
     * Inserts one assignment. The result is false when no row is inserted or when any exception
     * occurs, and true otherwise.
     */
    public boolean addUserGroup(long userTimeId, long groupTimeId) {
        DbUtil util = new DbUtil();
        Connection con = null;
        PreparedStatement ps = null;
        try {
            con = util.getConnection();
            String sql = "INSERT INTO USER_GROUP(USER_TIME_ID, GROUP_TIME_ID) VALUES(?, ?)";
            ps = con.prepareStatement(sql);
            ps.setLong(1, userTimeId);
            ps.setLong(2, groupTimeId);
            if (ps.executeUpdate() == 0)
                return false;
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            util.close();
        }

        return true;
    }

    /**
     * Walks the user's descendants depth-first through UserDAO.getUserByParentId, clearing each
     * child's assignments before the user's own. Only USER_GROUP rows are removed, never user
     * records. It returns true regardless of the delete results.
     */
    public boolean delUser(long userTimeId) {
        UserDAO userDao = new UserDAO();
        List<User> usrList = userDao.getUserByParentId(userTimeId);
        Iterator<User> userIt = usrList.iterator();
        while (userIt.hasNext()) {
            User userObj = userIt.next();
            this.delUser(userObj.getUserTimeId());
        }
        // delete the user's group assignments
        this.delUserGroupByUserTimeId(userTimeId);
        return true;
    }

    /**
     * Deletes all of the user's assignments and commits. Deleting zero rows still returns true,
     * since executeUpdate reports a count. On an exception the work is rolled back and false
     * returned; if the rollback itself fails, only its stack trace is printed.
     */
    public boolean delUserGroupByUserTimeId(long userTimeId) {
        DbUtil util = new DbUtil();
        Connection con = util.getConnection();
        try {
            String sql = "DELETE FROM USER_GROUP WHERE USER_TIME_ID = ?";
            PreparedStatement pstmt = con.prepareStatement(sql);
            pstmt.setLong(1, userTimeId);
            if (pstmt.executeUpdate() < 0) {
                return false;
            }
            con.commit();
        } catch (Exception e) {
            try {
                // Rolling back before returning false leaves no partial delete pending on the
                // connection when DbUtil closes it.
                con.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
                return false;
            }
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            util.close();
        }
        return true;
    }

    /**
     * Clears assignments for every descendant group, deepest first, then for this group. Only the
     * result for groupTimeId itself is returned; failures on child groups are not reported. Group
     * rows themselves are not deleted.
     */
    public boolean delGroup(long groupTimeId) {
        GroupDAO grpDao = new GroupDAO();
        List<Group> childGroups = grpDao.getGroupsByParentId(groupTimeId);
        Iterator<Group> it = childGroups.iterator();
        while (it.hasNext()) {
            Group childGroup = it.next();
            this.delGroup(childGroup.getTime_id());
        }
        return this.delUserGroupByGroupTimeId(groupTimeId);
    }

    /**
     * Same commit and rollback pattern as delUserGroupByUserTimeId, keyed on the group instead of
     * the user.
     */
    public boolean delUserGroupByGroupTimeId(long groupTimeId) {
        DbUtil util = new DbUtil();
        Connection con = util.getConnection();
        try {
            String sql = "DELETE FROM USER_GROUP WHERE GROUP_TIME_ID = ? ";
            PreparedStatement pstmt = con.prepareStatement(sql);
            pstmt.setLong(1, groupTimeId);
            if (pstmt.executeUpdate() < 0) {
                return false;
            }
            con.commit();
        } catch (Exception e) {
            try {
                con.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
                return false;
            }
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            util.close();
        }
        return true;
    }

    /**
     * Removes at most the one user–group pair given; a pair that does not exist still yields true.
     */
    public boolean delUserGroup(long userTimeId, long groupTimeId) {
        DbUtil util = new DbUtil();
        Connection con = util.getConnection();
        try {
            String sql = "DELETE FROM USER_GROUP WHERE USER_TIME_ID = ? AND GROUP_TIME_ID = ?";
            PreparedStatement pstmt = con.prepareStatement(sql);
            pstmt.setLong(1, userTimeId);
            pstmt.setLong(2, groupTimeId);
            if (pstmt.executeUpdate() < 0) {
                return false;
            }
            con.commit();
        } catch (Exception e) {
            try {
                con.rollback();
            } catch (SQLException e1) {
                e1.printStackTrace();
                return false;
            }
            LazyLog.warning(this, e.toString());
            return false;
        } finally {
            util.close();
        }
        return true;
    }

    /**
     * Starts the tree at the user's smallest assigned level, or 1 if none. GroupDAO.findNextLevel
     * fills root from the groups at that level. root must belong to a dom4j Document, because the
     * whole document, not just root, is serialized.
     */
    public String getGroupTreeXMLByLowestLevel(Element root, long userTimeId) {
        String outStr = "";

        GroupDAO groupDao = new GroupDAO();
        // find all lowest level
        int minLevel = this.getUserLowestLevel(userTimeId);
        List<Group> groupList = groupDao.getGroupsByLevel(minLevel);
        // groupList is all root tree group
        groupDao.findNextLevel(root, groupList);
        outStr = root.getDocument().asXML();
        return outStr;
    }

    /**
     * A user whose userPower is 0 is delegated with user time id 1, so the tree starts at the
     * lowest level assigned to id 1, or level 1. Other users get a tree pruned to the groups in
     * their visibility map. If there are no level-1 groups, root is left untouched but the
     * document is still serialized.
     */
    public String getGroupTreeXMLByUser(Element root, long userTimeId) {
        String outStr = "";

        GroupDAO groupDao = new GroupDAO();
        UserDAO userDao = new UserDAO();
        User userObj = userDao.getUserByTimeId(userTimeId);
        if (userObj.getUserPower() == 0) {
            return this.getGroupTreeXMLByLowestLevel(root, 1);
        }

        List<Group> groupList = groupDao.getGroupsByLevel(1);
        // add all groups in user privilege then remove all the child in group
        // list
        if (groupList.size() > 0) {
            // The map already holds owned groups and all their descendants, and
            // addUserOwnChildNodes removes entries from it while walking.
            HashMap<Long, Group> groupsHashMap = this.getGroupsHashMapByUserTimeId(userTimeId);
            addUserOwnChildNodes(root, groupList, groupsHashMap, false);
        }
        outStr = root.getDocument().asXML();
        return outStr;
    }

    /**
     * Shows groups the user's parent can see but the user does not hold. A userPower 0 user gets
     * an empty string with root unchanged. The parent's map is all groups when the parent's
     * userPower is 0, otherwise the parent's own visibility map. The parent's power also chooses
     * which reverse walker handles the top level.
     */
    public String getReverseGroupTreeXMLByUser(Element root, long userTimeId) {
        String outStr = "";

        GroupDAO groupDao = new GroupDAO();
        UserDAO userDao = new UserDAO();
        User userObj = userDao.getUserByTimeId(userTimeId);
        // The parent is looked up before the power check because its userPower decides both the
        // parent map and the walker below.
        User ParentUser = userDao.getUserByTimeId(userObj.getParentTimeId());
        if (userObj.getUserPower() == 0) {
            return outStr;
        }

        List<Group> groupList = groupDao.getGroupsByLevel(1);
        // add all groups in user privilege then remove all the child in group
        // list

        if (groupList.size() > 0) {
            HashMap<Long, Group> selfGroupsHashMap = null;
            HashMap<Long, Group> parentGroupsHashMap = null;
            if (ParentUser.getUserPower() != 0) {
                parentGroupsHashMap = this.getGroupsHashMapByUserTimeId(userObj.getParentTimeId());
            } else {
                // for root user
                parentGroupsHashMap = this.getFullGroupsHashMap();
            }

            selfGroupsHashMap = this.getGroupsHashMapByUserTimeId(userTimeId);
            // add all groups in user privilege then remove all the child in
            // group list
            if (ParentUser.getUserPower() == 0) {
                this.addUserOwnReverseChildNodes2(root, groupList, selfGroupsHashMap, parentGroupsHashMap, false);
            } else {
                this.addUserOwnReverseChildNodes(root, groupList, selfGroupsHashMap, parentGroupsHashMap, false);
            }
        }
        outStr = root.getDocument().asXML();
        return outStr;
    }

    /**
     * Attaches to ParentElement the groups in parentList that are owned, i.e. in UserGroupMap, or
     * lie under an owned group, plus any group with an attached descendant. Example: top groups A
     * and B, user owns C under A. C is attached to A and A to the parent, while B, with nothing
     * owned below it, is dropped. Returns true once any group in the list is owned or attached.
     * The map passed in is modified.
     */
    public boolean addUserOwnChildNodes(Element ParentElement, List<Group> parentList,
            HashMap<Long, Group> UserGroupMap, boolean addAllChild) {
        boolean addNode2Parent = false;
        if (parentList.size() <= 0) {
            return addNode2Parent;
        }

        Element childElement = null;
        List<Group> childList = new ArrayList<Group>();
        Iterator<Group> groupIt = parentList.iterator();
        GroupDAO groupDao = new GroupDAO();
        while (groupIt.hasNext()) {
            boolean addNode = false;
            boolean addALLNodeChild = addAllChild;
            boolean addSelf2Parent = addAllChild;

            Group group = groupIt.next();
            childList = groupDao.getGroupsByParentId(group.getTime_id());
            Group foundGroup = UserGroupMap.get(group.getTime_id()); // find this
                                                                     // group is
                                                                     // owned
                                                                     // by user
            group.setVisable(false);
            if (foundGroup != null) {
                addALLNodeChild = true;
                addSelf2Parent = true;
                addNode2Parent = true;
                addNode = true;
                group.setVisable(true);
                // Drops the entry for the owned group's parent. That parent has already been
                // looked up, so this only affects later lookups that share the map. Example:
                // owning 10 and its child 11 removes key 10 while 11 is visited.
                UserGroupMap.remove(foundGroup.getParent_time_id()); // reduce
                                                                     // next
                                                                     // found
                                                                     // progress
            }
            // addALLNodeChild is either inherited from an owned ancestor or set above, so a whole
            // owned subtree is marked visible.
            if (addALLNodeChild) {
                group.setVisable(true);
            }
            childElement = group.createElementNode();
            if (childList.size() > 0) {
                addNode = addUserOwnChildNodes(childElement, childList, UserGroupMap, addALLNodeChild);
            }

            // addSelf2Parent always equals addALLNodeChild, so this test reduces to addNode ||
            // addALLNodeChild: the group is owned, is inside an owned subtree, or its recursion
            // attached something.
            if (((addNode == true) || (addNode2Parent == true) || (addALLNodeChild == true))
                    && ((addNode == true) || (addSelf2Parent == true))) {
                addNode2Parent = true;
                ParentElement.add(childElement);
            }
        } // while end

        return addNode2Parent;
    }

    /**
     * Top-level reverse walker used when the parent has userPower 0. A group qualifies only if it
     * is absent from selfGroupMap and present in parentGroupMap, and the inherited addAllChild is
     * ignored. Children are handled by addUserOwnReverseChildNodes, not by this method. Neither
     * map is modified.
     */
    public boolean addUserOwnReverseChildNodes2(Element ParentElement, List<Group> parentList,
            HashMap<Long, Group> selfGroupMap, HashMap<Long, Group> parentGroupMap, boolean addAllChild) {
        boolean addNode2Parent = false;
        if (parentList.size() <= 0) {
            return addNode2Parent;
        }

        Element childElement = null;
        List<Group> childList = new ArrayList<Group>();
        Iterator<Group> groupIt = parentList.iterator();
        GroupDAO groupDao = new GroupDAO();
        while (groupIt.hasNext()) {
            boolean addNode = false;
            boolean addALLNodeChild = addAllChild;
            boolean addSelf2Parent = addAllChild;

            Group group = groupIt.next();
            childList = groupDao.getGroupsByParentId(group.getTime_id());
            Group foundGroup = selfGroupMap.get(group.getTime_id()); // find this
                                                                     // group is
                                                                     // owned by
                                                                     // user
            Group foundparentGroup = parentGroupMap.get(group.getTime_id()); // find
                                                                             // this
                                                                             // group
                                                                             // is
                                                                             // owned
                                                                             // by
                                                                             // parent
            group.setVisable(false);
            if ((foundGroup == null) && (foundparentGroup != null)) {
                // if the group doesn't belong to user and belong to user's
                // parent
                addALLNodeChild = true;
                addSelf2Parent = true;
                addNode2Parent = true;
                addNode = true;
                group.setVisable(true);
            }
            // This condition is the exact complement of the one above, so exactly one branch runs.
            // Every flag, including the returned addNode2Parent, is reset here. The value returned
            // therefore reflects only whether the last group in parentList was attached.
            if ((foundGroup != null) || (foundparentGroup == null)) {
                // if the group belong to user or doesn't belong to user'
                // parent
                addALLNodeChild = false;
                addSelf2Parent = false;
                addNode2Parent = false;
                addNode = false;
                group.setVisable(false);
            }

            if (addALLNodeChild) {
                group.setVisable(true);
            }
            childElement = group.createElementNode();
            if (childList.size() > 0) {
                // Recursion switches to the non-resetting walker, so below the first level an
                // attached ancestor keeps all descendants visible.
                addNode = addUserOwnReverseChildNodes(childElement, childList, selfGroupMap, parentGroupMap,
                        addALLNodeChild);
            }

            // As in addUserOwnChildNodes, the test reduces to addNode || addALLNodeChild.
            if (((addNode == true) || (addNode2Parent == true) || (addALLNodeChild == true))
                    && ((addNode == true) || (addSelf2Parent == true))) {
                addNode2Parent = true;
                ParentElement.add(childElement);
            }
        } // while end

        return addNode2Parent;
    }

    /**
     * Reverse walker where a group qualifies when it is missing from selfGroupMap but present in
     * parentGroupMap, or when an ancestor qualified through addAllChild. Example: the parent sees
     * group 5 and its child 6, and the user owns 6. Group 5 qualifies, and 6 is still attached and
     * visible because it inherits the flag. Returns true once any group qualifies or is attached.
     */
    public boolean addUserOwnReverseChildNodes(Element ParentElement, List<Group> parentList,
            HashMap<Long, Group> selfGroupMap, HashMap<Long, Group> parentGroupMap, boolean addAllChild) {
        boolean addNode2Parent = false;
        if (parentList.size() <= 0) {
            return addNode2Parent;
        }

        Element childElement = null;
        List<Group> childList = new ArrayList<Group>();
        Iterator<Group> groupIt = parentList.iterator();
        GroupDAO groupDao = new GroupDAO();
        while (groupIt.hasNext()) {
            boolean addNode = false;
            boolean addALLNodeChild = addAllChild;
            boolean addSelf2Parent = addAllChild;

            Group group = groupIt.next();
            childList = groupDao.getGroupsByParentId(group.getTime_id());
            Group foundGroup = selfGroupMap.get(group.getTime_id()); // find this
                                                                     // group is
                                                                     // owned by
                                                                     // user
            Group foundparentGroup = parentGroupMap.get(group.getTime_id()); // find
                                                                             // this
                                                                             // group
                                                                             // is
                                                                             // owned
                                                                             // by
                                                                             // parent
            group.setVisable(false);
            if ((foundGroup == null) && (foundparentGroup != null)) {
                // if the group doesn't belong to user and belong to user's
                // parent
                addALLNodeChild = true;
                addSelf2Parent = true;
                addNode2Parent = true;
                addNode = true;
                group.setVisable(true);
            }

            if (addALLNodeChild) {
                group.setVisable(true);
            }
            childElement = group.createElementNode();
            if (childList.size() > 0) {
                addNode = addUserOwnReverseChildNodes(childElement, childList, selfGroupMap, parentGroupMap,
                        addALLNodeChild);
            }

            // Reduces to addNode || addALLNodeChild, since addSelf2Parent always tracks
            // addALLNodeChild.
            if (((addNode == true) || (addNode2Parent == true) || (addALLNodeChild == true))
                    && ((addNode == true) || (addSelf2Parent == true))) {
                addNode2Parent = true;
                ParentElement.add(childElement);
            }
        } // while end

        return addNode2Parent;
    }

    // empty the table (before an import)
    public boolean cleanTable() {
        // Passes through whatever DbUtil.cleanTable returns. Exceptions are not caught here, but
        // the helper is still closed in finally.
        DbUtil util = new DbUtil();
        try {
            return util.cleanTable("USER_GROUP");
        } finally {
            util.close();
        }
    }
}
