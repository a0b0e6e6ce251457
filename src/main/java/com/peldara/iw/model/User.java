/*
 * Represents a login account with its power level, its enable flag and its place under a parent
 * account. It writes itself to, and reads itself back from, a LOGIN_USER XML element through the
 * XMLIO pair exportXML and importFromXML. Accounts are keyed by a time id: genreateTime_id stamps
 * the current millisecond time, and setUser2Root fills in the fixed root values with time id 0.
 * parentName, parentAccount and loginSessionId are neither written nor read by the XML methods, so
 * they do not survive an export followed by an import.
 */
package com.peldara.iw.model;

import java.io.Serializable;
import java.util.Date;

import org.dom4j.Element;
import org.dom4j.Node;

public class User implements Serializable, XMLIO {

	private static final long serialVersionUID = 1L;

	private int id;

	private String loginAccount;

	/** MD5 of the login password (LOGIN_PWD) */
	public String password;

	private String userName;

	/** 0 = admin, 1 = super user, 2 = user */
	private int userPower = 2;

	/** the key of a user (USER_TIME_ID), taken from the creation time */
	private long userTimeId;

	private long parentTimeId;

	private String parentName;

	private String parentAccount;

	/** 1 = enabled, 0 = disabled */
	public int userEnable = 1;

	/** set at login, the web session key (DeviceStore.updateLoginSN) */
	public long loginSessionId;

	public User() {
	}

	/**
	 * Overwrites userTimeId with the current epoch milliseconds and returns it; two calls in the
	 * same millisecond yield the same id.
	 */
	public long genreateTime_id() {
		this.userTimeId = new Date().getTime();
		return this.userTimeId;
	}

	// the built-in root (time id 0): admin power over everything
	public void setUser2Root() {
		// Sets every field except password and loginSessionId, which keep whatever this instance
		// held before.
		this.id = 0;
		this.loginAccount = "root";
		this.userName = "root";
		this.userPower = 0;
		this.userTimeId = 0;
		this.parentTimeId = 0;
		this.parentName = "system";
		this.parentAccount = "system";
		this.userEnable = 1;
	}

	public void exportXML(Element root) {
		// A null root makes the call do nothing.
		if (null != root) {
			root.addElement("LOGIN_USER")
				.addAttribute("LOGIN_USER_ID", String.valueOf(id))
				.addAttribute("LOGIN_NAME", loginAccount)
				.addAttribute("LOGIN_PWD", password)
				.addAttribute("USER_TIME_ID", String.valueOf(userTimeId))
				.addAttribute("USER_PARENT_ID", String.valueOf(parentTimeId))
				.addAttribute("USER_NAME", userName)
				.addAttribute("USER_POWER", String.valueOf(userPower))
				.addAttribute("USER_ENABLE", String.valueOf(userEnable));
		}
	}

	/**
	 * The fields are assigned in order, and the first exception stops the rest and is swallowed.
	 * For example, if LOGIN_USER_ID fails to parse, the three strings are already updated, but the
	 * time ids, power and enable flag keep their old values.
	 */
	public void importFromXML(Node node) {
		try {
			loginAccount = node.valueOf("@LOGIN_NAME");
			password = node.valueOf("@LOGIN_PWD");
			userName = node.valueOf("@USER_NAME");
			// From here on each parse can throw; a failure leaves this field and every later one
			// unchanged.
			id = Integer.parseInt(node.valueOf("@LOGIN_USER_ID"));
			userTimeId = Long.parseLong(node.valueOf("@USER_TIME_ID"));
			parentTimeId = Long.parseLong(node.valueOf("@USER_PARENT_ID"));
			userPower = Integer.parseInt(node.valueOf("@USER_POWER"));
			userEnable = Integer.parseInt(node.valueOf("@USER_ENABLE"));
		} catch (Exception e) {}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLoginAccount() {
		return loginAccount;
	}

	public void setLoginAccount(String loginAccount) {
		this.loginAccount = loginAccount;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	// the name shown by the REST API
	public String getName() {
		return userName;
	}

	public int getUserPower() {
		return userPower;
	}

	public void setUserPower(int userPower) {
		this.userPower = userPower;
	}

	public long getUserTimeId() {
		return userTimeId;
	}

	public void setUserTimeId(long userTimeId) {
		this.userTimeId = userTimeId;
	}

	public long getParentTimeId() {
		return parentTimeId;
	}

	public void setParentTimeId(long parentTimeId) {
		this.parentTimeId = parentTimeId;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public String getParentAccount() {
		return parentAccount;
	}

	public void setParentAccount(String parentAccount) {
		this.parentAccount = parentAccount;
	}

	public int getUserEnable() {
		return userEnable;
	}

	public void setUserEnable(int userEnable) {
		this.userEnable = userEnable;
	}

	/**
	 * Only 1 counts as enabled, so any other value, not just 0, reads as disabled.
	 */
	public boolean isUserEnable() {
		return userEnable == 1;
	}
}
