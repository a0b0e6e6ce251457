/*
 * Decides whether an HTTP request may proceed, returning Constant.STATUS_SUCCESS or a 401 status
 * string built by CommonFunction.errorStatus. A container-supplied remote user is checked first;
 * only when there is none are a name and password read from a Basic Authorization header. Each
 * lookup goes through a new DAO and stores its result in static fields, which every call shares,
 * so the entry method is synchronized.
 */
package com.peldara.iw.rest;

import com.peldara.iw.db.dao.UserDAO;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.User;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

public class AuthorizeLogin {

	private static User userObj;
	private static UserDAO dao;

	public static synchronized String authorizeUser(HttpServletRequest request) {

		userObj = new User();
		dao = new UserDAO();

		String status = null;
		
		status = authorizeViaHTTP(request.getRemoteUser());

		// Any other status, success or the 401 for an unknown remote user, is returned without
		// reading the header.
		if(status.equals("NEXT_AUTHORIZE")) {
			//name and password come in the Authorization header (HTTP Basic), never in the URL
			String loginName = null, loginPassword = null;
			String authorization = request.getHeader("Authorization");
			if (authorization != null && authorization.startsWith("Basic ")) {
				try {
					// The decoded text splits at its first colon, so "bob:p:w" gives name "bob"
					// and password "p:w".
					String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
					// Without a colon both values stay null, which is then reported as an empty
					// name or password.
					if (pair.indexOf(':') >= 0) {
						loginName = pair.substring(0, pair.indexOf(':'));
						loginPassword = pair.substring(pair.indexOf(':') + 1);
					}
				} catch (IllegalArgumentException e) {
					//not Base64: no name and password
				}
			}
			status = Authorize_via_RESTFUL(loginName, loginPassword);
		}

		return status;
	}


	/**
	 * Needs dao to have been created by authorizeUser first.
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

		// An empty string is not null, so it still reaches the user lookup.
		if (login_name == null || login_password == null) {

			return CommonFunction.errorStatus("401", "Unauthorized, Name or password empty");

		} else {
			userObj = dao.getUser(login_name);
			if (userObj == null) {
				return CommonFunction.errorStatus("401", "Unauthorized, User not exist");
			} else {
				//Due to previous IW version defined wrong, there are two MD5 cases here.
				//The stored hash itself is no password.
				String pwdMD5 = PacketUtil.getMD5(login_password);
				String pwdWrongMD5 = PacketUtil.getMD5_Wrong(login_password);
				String pwfromDB = userObj.getPassword();
				boolean pwdwithoutMD5 = pwdMD5.equals(pwfromDB);
				// The stored value is accepted if it equals either hash form of the sent password.
				boolean pwdwithWrongMD5 = pwdWrongMD5.equals(pwfromDB);
				
				//Reject the default admin credentials
				if(login_name.equals("admin")){
						if(login_password.equals("admin")){
							return CommonFunction.errorStatus("401","Can not use default <login ID> and <password>. Try to change your ID or password.");
						}
						// A sent hash of "admin" is refused only when the stored value is a hash
						// of "admin"; otherwise the normal comparison decides.
						if(login_password.equals(PacketUtil.getMD5("admin"))){
							if(pwfromDB.equals(PacketUtil.getMD5_Wrong("admin"))){
								return CommonFunction.errorStatus("401","Can not use default <login ID> and <password>. Try to change your ID or password.");
							}
							if(pwfromDB.equals(PacketUtil.getMD5("admin"))){
								return CommonFunction.errorStatus("401","Can not use default <login ID> and <password>. Try to change your ID or password.");
							}
						}
				}
				
				// Reached only after the default-credential checks have passed.
				if(pwdwithWrongMD5 ||pwdwithoutMD5){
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
