/*
 * Decides whether a login is accepted, returning Constant.STATUS_SUCCESS or a 401 error JSON
 * string from CommonFunction.errorStatus. A non-null remote user is accepted if UserDAO finds it.
 * Otherwise the login name and password are checked against the stored password. Each call puts a
 * fresh User and UserDAO into static fields that the private helpers read and write, and the
 * synchronized entry point lets one caller at a time use them.
 */
package com.peldara.iw.rest;

import com.peldara.iw.db.dao.UserDAO;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.User;

public class AuthorizeLogin {

	private static User userObj;
	private static UserDAO dao;

	public static synchronized String authorizeUser(String loginName, String loginPassword, String remoteUser) {

		userObj = new User();
		dao = new UserDAO();

		String status = null;
		
		status = authorizeViaHTTP(remoteUser);

		// NEXT_AUTHORIZE means no remote user was given, and only then are the name and password
		// checked.
		if(status.equals("NEXT_AUTHORIZE"))
			status = Authorize_via_RESTFUL(loginName, loginPassword);

		return status;
	}


	/**
	 * A present remote user is accepted if the user exists, with no password check.
	 */
	private static String authorizeViaHTTP(String remoteUser){
		if (remoteUser != null) {
			userObj = dao.getUser(remoteUser);
			if (userObj == null) {

				return CommonFunction.errorStatus("401", "Unauthorized, User not exist");

			}
			return Constant.STATUS_SUCCESS;

		} else
			return  "NEXT_AUTHORIZE";
	}

	private static String Authorize_via_RESTFUL(String login_name, String login_password) {

		if (login_name == null || login_password == null) {

			return CommonFunction.errorStatus("401", "Unauthorized, Name or password empty");

		} else {
			userObj = dao.getUser(login_name);
			if (userObj == null) {
				return CommonFunction.errorStatus("401", "Unauthorized, User not exist");
			} else {
				//For compatible with the old db, it support plain password
				//Due to previous IW version defined wrong, there are three case here.
				String pwdMD5 = PacketUtil.getMD5(login_password);
				String pwdWrongMD5 = PacketUtil.getMD5_Wrong(login_password);
				// The stored value is compared three ways: with the password as supplied, with its
				// getMD5 hash and with its getMD5_Wrong hash.
				String pwfromDB = userObj.getPassword();
				boolean pwdwithoutMD5 = pwdMD5.equals(pwfromDB);
				boolean pwdwithWrongMD5 = pwdWrongMD5.equals(pwfromDB);
				boolean pwdwithMD5 = login_password.equals(pwfromDB);
				
				//Reject the default admin credentials
				if(login_name.equals("admin")){
						if(login_password.equals("admin")){
							return CommonFunction.errorStatus("401","Can not use default <login ID> and <password>. Try to change your ID or password.");
						}
						// For the admin login, a supplied getMD5 hash of admin is refused when the
						// stored value is either hash of admin. A plain admin password was already
						// refused above.
						if(login_password.equals(PacketUtil.getMD5("admin"))){
							if(pwfromDB.equals(PacketUtil.getMD5_Wrong("admin"))){
								return CommonFunction.errorStatus("401","Can not use default <login ID> and <password>. Try to change your ID or password.");
							}
							if(pwfromDB.equals(PacketUtil.getMD5("admin"))){
								return CommonFunction.errorStatus("401","Can not use default <login ID> and <password>. Try to change your ID or password.");
							}
						}
				}
				
				// Any one of the three matches is enough.
				if(pwdwithMD5 || pwdwithWrongMD5 ||pwdwithoutMD5){
					return Constant.STATUS_SUCCESS;	
				}
				else
				{
					return CommonFunction.errorStatus("401", "Unauthorized, wrong password");
				}

			}
		}
	}

}
