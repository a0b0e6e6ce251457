/*
 * Runs the user and group DAOs against the real schema: users under the seeded admin, the upgrade
 * of a legacy user row, and a two-level group tree with a device and a user attached. As in
 * DeviceDaoTest, SqlErrors.start runs once and SqlErrors.check runs after each test. Rows are
 * deleted by name or id before they are added, so reruns start from no row, and each test removes
 * what it made.
 */
package com.peldara.iw.db.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.peldara.iw.db.DbUtil;
import com.peldara.iw.model.Group;
import com.peldara.iw.model.User;

/** UserDAO, GroupDAO, DeviceGroupDAO, UserGroupDAO, UserGroupDeviceDAO against the schema, through DbUtil's pool. */
public class UserGroupDaoTest {
	static final String MAC = "00:90:e8:44:55:66";

	@BeforeClass
	public static void database() throws Exception {
		SqlErrors.start();
	}

	@After
	public void noSqlErrors() {
		SqlErrors.check();
	}

	@Test
	public void seededAdminAndUsers() throws Exception {
		UserDAO dao = new UserDAO();
		User admin = dao.getUser("admin");
		// The seeded admin has power 0 and the parent account "system".
		assertEquals(0, admin.getUserPower());
		assertEquals("system", admin.getParentAccount());
		dao.deleteUser("carol");
		User u = new User();
		u.setLoginAccount("carol");
		u.setPassword("pw");
		u.setUserName("Carol");
		u.setUserPower(2);
		u.setParentTimeId(admin.getUserTimeId());
		u.setUserEnable(1);
		long timeId = dao.addUser(u);
		assertTrue(timeId > 0);
		// The parent is stored as a time id and read back as the parent's login name.
		assertEquals("admin", dao.getUserByTimeId(timeId).getParentAccount());
		assertTrue(dao.getUserByParentId(admin.getUserTimeId()).size() >= 1);
		assertTrue(dao.updatePassword("carol", "pw2"));
		assertEquals("pw2", dao.getUser("carol").getPassword());
		assertTrue(dao.deleteUser(timeId));
		assertNull(dao.getUser("carol"));

		// a user an old version left uninitialised (time id 0, no USER_ENABLE) is initialised once, under admin
		dao.deleteUser("user");
		DbUtil util = new DbUtil();
		// The row is inserted with plain SQL so that no DAO defaults apply.
		assertEquals(1, util.getPS("INSERT INTO LOGIN_USER (LOGIN_NAME, LOGIN_PWD, USER_TIME_ID, USER_PARENT_ID, USER_POWER) "
				+ "VALUES ('user', 'pw', 0, 0, 0)").executeUpdate());
		util.close();
		User legacy = dao.getUser("user");
		// The row went in with power 0 but reads back as 2, parented under admin, so getUser
		// initialises it; the count over getAll checks that it stays a single row.
		assertEquals(2, legacy.getUserPower());
		assertEquals("admin", dao.getUserByTimeId(legacy.getUserTimeId()).getParentAccount());
		assertEquals(1, dao.getAll().stream().filter(x -> x.getLoginAccount().equals("user")).count());
		dao.deleteUser("user");
	}

	@Test
	public void groupsDevicesAndUsers() {
		GroupDAO groups = new GroupDAO();
		Group parent = new Group("site");
		parent.setLevel(1);
		long parentId = groups.add(parent);
		Group child = new Group("line");
		child.setTime_id(parentId + 1);
		child.setParent_time_id(parentId);
		child.setLevel(2);
		long childId = groups.add(child);
		assertEquals("line", groups.getGroupByTimeId(childId).getName());
		assertEquals(1, groups.getGroupsByParentId(parentId).size());
		assertTrue(groups.updateGroupName(childId, "line2"));
		assertTrue(groups.isNameExist("line2"));

		DeviceDAO devices = new DeviceDAO();
		devices.delDevice(MAC);
		devices.addDevice(DeviceDaoTest.device(MAC));
		DeviceGroupDAO deviceGroups = new DeviceGroupDAO();
		// Adding the device to a group also makes getDevice report that group as the device's
		// owner.
		assertTrue(deviceGroups.add(MAC, childId));
		assertEquals(MAC, deviceGroups.getDevicesByTimeId(childId).get(0).getMacAddress());
		assertEquals(childId, devices.getDevice(MAC).getGroupOwner());

		User bob = new User();
		// The user-group link is made by time id before the user row exists.
		bob.genreateTime_id();
		UserGroupDAO userGroups = new UserGroupDAO();
		assertTrue(userGroups.addUserGroup(bob.getUserTimeId(), childId));
		new UserDAO().deleteUser("bob");
		bob.setLoginAccount("bob");
		bob.setUserName("Bob");
		bob.setUserPower(2);
		new UserDAO().addUser(bob);
		assertEquals("line2", userGroups.getGroupsByUserTimeId(bob.getUserTimeId()).get(0).getName());
		assertEquals(MAC, new UserGroupDeviceDAO().getDevicesByUser(bob.getUserTimeId()).get(0).getMacAddress());
		Element root = DocumentHelper.createDocument().addElement("root");
		// Filling the tree from level 1 must reach the renamed child.
		groups.getGroupFullTreeXMLByLevel(root, 1);
		assertTrue(root.asXML(), root.asXML().contains("line2"));

		assertTrue(deviceGroups.delDeviceFromGroup(MAC, childId));
		assertEquals(0, deviceGroups.getDevicesByTimeId(childId).size());
		assertTrue(userGroups.delUserGroupByGroupTimeId(childId));
		// Deleting the parent group also removes the child, as the next line checks.
		assertTrue(groups.del(parentId));
		assertNull(groups.getGroupByTimeId(childId));
		new UserDAO().deleteUser(bob.getUserTimeId());
		devices.delDevice(MAC);
	}
}
