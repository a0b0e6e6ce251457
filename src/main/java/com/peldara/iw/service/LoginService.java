/*
 * Accepts a login only when the user exists, the stored password equals pwd exactly and userEnable
 * is 1.
 */
package com.peldara.iw.service;

import com.peldara.iw.db.dao.UserDAO;
import com.peldara.iw.model.User;

public class LoginService {
	
	public boolean login(String userName, String pwd) {

		UserDAO dao = new UserDAO();
		User user = dao.getUser(userName);
		if (user != null && user.getPassword().equals(pwd)&& user.userEnable == 1)
			return true;
		else
			return false;
	}

}
