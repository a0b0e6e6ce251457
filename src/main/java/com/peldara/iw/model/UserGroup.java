/*
 * Links one user to one group by their time ids and writes or reads that link as a USER_GROUP XML
 * element. Only the three numbers pass through XML; the user and group objects are set and read by
 * callers, and are neither exported nor imported.
 */
package com.peldara.iw.model;

import java.io.Serializable;

import org.dom4j.Element;
import org.dom4j.Node;

public class UserGroup implements Serializable, XMLIO {

	private static final long serialVersionUID = 1L;

	private int userGroupId;

	private long userTimeId;

	private long groupTimeId;

	private User user;

	private Group group;

	public UserGroup() {
	}

	public void exportXML(Element root) {
		if (null != root) {
			root.addElement("USER_GROUP")
				.addAttribute("USER_GROUP_ID", String.valueOf(userGroupId))
				.addAttribute("USER_TIME_ID", String.valueOf(userTimeId))
				.addAttribute("GROUP_TIME_ID", String.valueOf(groupTimeId));
		}
	}

	public void importFromXML(Node node) {
		try {
			// The first failed parse stops the rest and is swallowed. For example, a bad
			// USER_TIME_ID keeps the new link id but leaves the old user and group ids in place.
			userGroupId = Integer.parseInt(node.valueOf("@USER_GROUP_ID"));
			userTimeId = Long.parseLong(node.valueOf("@USER_TIME_ID"));
			groupTimeId = Long.parseLong(node.valueOf("@GROUP_TIME_ID"));
		} catch (Exception e) {}
	}

	public int getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(int userGroupId) {
		this.userGroupId = userGroupId;
	}

	public long getUserTimeId() {
		return userTimeId;
	}

	public void setUserTimeId(long userTimeId) {
		this.userTimeId = userTimeId;
	}

	public long getGroupTimeId() {
		return groupTimeId;
	}

	public void setGroupTimeId(long groupTimeId) {
		this.groupTimeId = groupTimeId;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}
}
