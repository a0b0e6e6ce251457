/*
 * Holds the login name given to the constructor, a User record set afterwards, and a list of role
 * names. getName returns the constructor's name, not the User's name.
 */
package com.peldara.iw.security;

import com.peldara.iw.model.User;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

/**
 * Flex 登入後的使用者: 帳號名稱, 使用者資料, 角色(subjects)
 */
public class UserPrincipal implements Principal {

	private String name;
	private User userInfo;
	private List<String> subjects = new ArrayList<String>();

	public UserPrincipal(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setUserInfo(User userInfo) {
		this.userInfo = userInfo;
	}

	public List<String> getSubjects() {
		return subjects;
	}

	public void setSubjects(List<String> subjects) {
		this.subjects = subjects;
	}
}
