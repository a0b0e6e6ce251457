/*
 * Checks authentication at two levels: RdbmsLoginCommand, the BlazeDS login command, which returns
 * a UserPrincipal and grants roles, and RequestController.login, which returns a User carrying a
 * session key. checkConnectionWithServer accepts a key only while DeviceStore's web login map
 * holds it, and maintanceWebLoginMap drops keys whose last activity is too old. The third test
 * changes the admin password and restores it in finally, so the other tests can still log in with
 * the default.
 */
package com.peldara.iw.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.peldara.iw.TestHome;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.model.User;
import com.peldara.iw.security.RdbmsLoginCommand;
import com.peldara.iw.security.UserPrincipal;

/** BlazeDS's login command, RequestController's login calls, the web session key and its idle expiry. */
public class FlexLoginTest {

	@BeforeClass
	public static void db() throws Exception {
		TestHome.database();
	}

	@Test
	public void loginCommandGrantsRoleOnlyForRightPassword() {
		RdbmsLoginCommand cmd = new RdbmsLoginCommand();
		// A wrong password and an unknown account both give null, so a caller cannot tell which
		// one failed.
		assertNull(cmd.doAuthentication("admin", "wrong"));
		assertNull(cmd.doAuthentication("nobody", "admin"));
		UserPrincipal p = (UserPrincipal) cmd.doAuthentication("admin", "admin");
		assertNotNull(p);
		assertEquals("admin", p.getName());
		// The principal holds the flexclient-user role and no other.
		assertTrue(cmd.doAuthorization(p, Arrays.asList("flexclient-user")));
		assertFalse(cmd.doAuthorization(p, Arrays.asList("other-role")));
	}

	@Test
	public void loginGivesSessionKeyThatExpiresWhenIdle() {
		RequestController rc = new RequestController();
		assertNull(rc.login("admin", "wrong"));
		User u = rc.login("admin", "admin");
		// The admin logs in with power 0.
		assertEquals(0, u.getUserPower());
		assertFalse(rc.vaildAccount("admin")); // the name is taken
		assertTrue(rc.vaildAccount("no-such-user"));
		assertTrue(rc.checkConnectionWithServer(u.loginSessionId));
		// A key one off from the issued one is refused, so keys are matched exactly.
		assertFalse(rc.checkConnectionWithServer(u.loginSessionId + 1));

		// idle longer than the limit (60 s): the periodic maintenance drops the key
		DeviceStore.getInstance().getWebLoginMap().put(u.loginSessionId, System.currentTimeMillis() - 61000);
		DeviceStore.getInstance().maintanceWebLoginMap();
		assertFalse(rc.checkConnectionWithServer(u.loginSessionId));
	}

	@Test
	public void defaultAdminPasswordIsReportedUntilChanged() {
		RequestController rc = new RequestController();
		assertTrue(rc.checkDefaultLogin());
		String id = String.valueOf(rc.login("admin", "admin").getUserTimeId());
		// The array holds the old password, the new password and the user time id; a wrong old
		// password leaves the password unchanged.
		assertFalse(rc.updateAdminPwd(new String[] { "wrong", "secret1", id }));
		assertTrue(rc.updateAdminPwd(new String[] { "admin", "secret1", id }));
		try {
			assertFalse(rc.checkDefaultLogin());
			assertNull(new RdbmsLoginCommand().doAuthentication("admin", "admin"));
			assertNotNull(new RdbmsLoginCommand().doAuthentication("admin", "secret1"));
		} finally {
			// Restoring in finally keeps every later admin/admin login in the run working even if
			// an assertion above fails.
			assertTrue(rc.updateAdminPwd(new String[] { "secret1", "admin", id }));
		}
	}
}
