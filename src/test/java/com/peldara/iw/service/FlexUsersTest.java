/*
 * Covers the model beans Flex sends and the user lifecycle. The first test rebuilds BlazeDS's
 * ClassDeserializationValidator from the allow list in the repository's services-config.xml and
 * checks that four model classes pass. The second adds an operator under the admin with one group
 * and a child user under the operator, then checks login, listing by power and by parent, group
 * membership and a profile update. Deleting the operator is expected to remove the child and the
 * group links as well.
 */
package com.peldara.iw.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.junit.BeforeClass;
import org.junit.Test;

import com.peldara.iw.TestHome;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.BlockClient;
import com.peldara.iw.model.Group;
import com.peldara.iw.model.User;
import com.peldara.iw.model.filterContainer;

import flex.messaging.config.ConfigMap;
import flex.messaging.validators.ClassDeserializationValidator;

/** Users with groups: add, list by power and parent, update, delete (with the children). */
public class FlexUsersTest {

	@BeforeClass
	public static void db() throws Exception {
		TestHome.database();
	}

	/**
	 * The password field holds the MD5 of the account plus "pw", so a login with that plaintext
	 * succeeds, as the j10op login shows.
	 */
	static User user(String account, int power, long parent) {
		User u = new User();
		u.setLoginAccount(account);
		u.setUserName(account + " name");
		u.password = PacketUtil.getMD5(account + "pw");
		u.setUserPower(power);
		u.setParentTimeId(parent);
		return u;
	}

	/** The beans Flex sends pass BlazeDS's class validator as services-config.xml sets it up. */
	@Test
	public void blazeDsAcceptsModelBeansFromFlex() throws Exception {
		// Reads the webapp's real configuration, so a class dropped from its allow list fails this
		// test.
		Document config = new SAXReader().read(TestHome.REPO.resolve("src/main/webapp/WEB-INF/flex/services-config.xml").toFile());
		ConfigMap allow = new ConfigMap();
		for (Node n : config.selectNodes("//validator[@class='" + ClassDeserializationValidator.class.getName()
				+ "']/properties/allow-classes/class")) {
			ConfigMap c = new ConfigMap();
			c.addProperty("name", ((Element) n).attributeValue("name"));
			// Rebuilds the nesting that initialize expects: allow-classes holding one class entry,
			// with a name property, per allowed class.
			allow.addProperty("class", c);
		}
		ConfigMap props = new ConfigMap();
		props.addProperty("allow-classes", allow);
		ClassDeserializationValidator v = new ClassDeserializationValidator();
		v.initialize("test", props);
		// The assertion message names the class that was refused.
		for (Class<?> c : new Class<?>[] { User.class, Group.class, filterContainer.class, BlockClient.class })
			assertTrue(c.getName(), v.validateCreation(c));
	}

	@Test
	public void addListUpdateDeleteRecursive() throws Exception {
		RequestController rc = new RequestController();
		long admin = rc.login("admin", "admin").getUserTimeId();
		long g = rc.addGroup("J10 group", 0);
		// The operator's parent is the admin's time id, and its groups are passed as time id
		// strings.
		long op = rc.addUserAndGroup(user("j10op", 1, admin), new String[] { String.valueOf(g) });
		Thread.sleep(2); // time ids are creation times
		long child = rc.addUserAndGroup(user("j10child", 2, op), new String[0]);
		// A positive id means the add succeeded; the child's id is larger because it was created
		// later.
		assertTrue(op > 0 && child > op);

		assertNotNull(rc.login("j10op", "j10oppw")); // the new user can log in
		assertTrue(rc.getUsersByUserPower(1).stream().anyMatch(u -> u.getLoginAccount().equals("j10op")));
		List<User> children = rc.getUserByParentTimeId(op);
		assertEquals(1, children.size());
		assertEquals("j10child", children.get(0).getLoginAccount());
		// getParentAccount carries the parent's login account, not its time id.
		assertEquals("j10op", children.get(0).getParentAccount());
		List<Group> groups = rc.getUserGroupList(op);
		assertEquals(1, groups.size());
		assertEquals("J10 group", groups.get(0).getName());

		// A fresh bean with the operator's time id carries the update.
		User upd = user("j10op", 1, admin);
		upd.setUserTimeId(op);
		upd.setUserName("Operator One");
		assertTrue(rc.updateUserProFile(upd));
		assertTrue(rc.getAllUsersData().stream().anyMatch(u -> "Operator One".equals(u.getUserName())));

		// Deleting the operator also deletes its child, which then cannot log in.
		assertTrue(rc.deleteUserGByUserTimeId(op));
		assertTrue(rc.getAllUsersData().stream().noneMatch(u -> u.getLoginAccount().startsWith("j10")));
		assertTrue(rc.getUserGroupList(op).isEmpty());
		assertNull(rc.login("j10child", "j10childpw"));
		rc.delGroup(g);
	}
}
