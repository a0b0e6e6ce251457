package com.peldara.iw.security;

import com.peldara.iw.LazyLog;
import com.peldara.iw.model.User;
import com.peldara.iw.service.RequestController;

import flex.messaging.security.LoginCommand;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;

/**
 * BlazeDS login command that checks credentials through RequestController and gives every accepted
 * user the single role "flexclient-user".
 */
public class RdbmsLoginCommand implements LoginCommand {

	/**
	 * Returns a UserPrincipal containing the username and roles accessible to
	 * the user if the user's identity can be validated else null. The
	 * credential can be the actual credential such as a password or a Map
	 * containing key value pairs from client when dynamic login is used.
	 */
	public Principal doAuthentication(String username, Object credentials) {

		// extract credential presented by client
		String password = extractPassword(credentials);
		// compare presented credentials to that stored on the server

		User usr = RequestController.DO_LOGIN(username, password);
		if (usr == null) {
			LazyLog.warning(this, "[Auth]Username:" + username + ", try login failed");
			return null;
		}

		// A disabled account fails exactly like a wrong password, with the same log line and a
		// null result.
		if(!usr.isUserEnable()) {
			LazyLog.warning(this, "[Auth]Username:" + username + ", try login failed");
			return null;	
		}
			
		// Create user principal so the userName is available from the
		// FlexContext.getUserPrincipal call to a BlazeDS destination.
		UserPrincipal principal = new UserPrincipal(username);
		principal.setUserInfo(usr);
		// Add a role of flexclient-user to the allowed roles in the destination
		// configuration
		List<String> subjects = new ArrayList<String>();
		// This name must match a role allowed in the destination's security constraints, or
		// doAuthorization refuses every user.
		subjects.add("flexclient-user");
		principal.setSubjects(subjects);

		LazyLog.info(this, "[Auth]Username:" + username + ", login success");
		return principal;

	}

	/**
	 * Returns true if the principal's subjects (roles) match those allowed.
	 * This is called when security constraints have been defined for a channel;
	 * the username and password are not available in the authorization step.
	 */
	public boolean doAuthorization(Principal principal, List roles) {

		// Expects the principal built by doAuthentication; any other Principal type throws
		// ClassCastException.
		UserPrincipal p = (UserPrincipal) principal;
		List<String> subjects = p.getSubjects();

		for (int i = 0; i < subjects.size(); i++) {
			String subject = subjects.get(i);

			for (int j = 0; j < roles.size(); j++)
				if (subject.equals(roles.get(j)))
					return true;
		}

		return false;
	}

	/**
	 * Called by the FlexContext.logout method. This informs the login command
	 * the user wants to logout and final cleanup can then be performed.
	 */
	public boolean logout(Principal principal) {

		LazyLog.info(this, principal.getName() + " is logout");
		principal = null;

		return true;
	}

	/**
	 * Inherited from the LoginCommand interface.
	 */
	public void start(ServletConfig arg0) {

	}

	/**
	 * Inherited from the LoginCommand interface.
	 */
	public void stop() {

	}

	/**
	 * A String credential is the password itself; for dynamic login a Map's "password" entry is
	 * used; any other type, or null, gives null.
	 */
	private String extractPassword(Object credentials) {
		String password = null;

		if (credentials instanceof String) {
			password = (String) credentials;
		} else if (credentials instanceof Map) {
			password = (String) ((Map) credentials).get("password");
		}

		return password;
	}

}
