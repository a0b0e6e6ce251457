/*
 * Boots Jersey's ServletContainer with the RestAPI init-params read from web.xml and drives it
 * with dynamic-proxy requests and responses, so resources run without a servlet container. Tests
 * run in name order: a_ needs no data, b_ runs only on an empty DEVICE table, and c_ to e_ share
 * rows that seed() writes once. The login user is inserted in startJersey. cleanUp deletes every
 * row the class wrote, plus the device that d_ put in memory.
 */
package com.peldara.iw.rest;

import static org.junit.Assert.assertEquals;

import com.peldara.iw.TestHome;
import com.peldara.iw.db.dao.DeviceDAO;
import com.peldara.iw.dsci.DeviceStore;
import com.peldara.iw.dsci.packet.PacketUtil;
import com.peldara.iw.model.DeviceCtrl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.jersey.spi.container.servlet.ServletContainer;

/**
 * The REST API as web.xml sets it up (Jersey's ServletContainer with the RestAPI servlet's init-params),
 * called the way Tomcat calls it, answering from the seeded database.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RestApiTest {
	/**
	 * The test's own JDBC statements use this URL, so the DAOs behind Jersey must read the same
	 * database for the seeded rows to appear.
	 */
	private static final String DB = "jdbc:derby://localhost:1527/management_run";
	private static final String MAC = "00:90:e8:00:02:01";
	/**
	 * user:password for HTTP Basic; startJersey stores the MD5 of this password for resttest.
	 */
	private static final String LOGIN = "resttest:rest-pass";
	private static ServletContainer jersey;
	/**
	 * Set by the first seed() call so that later tests reuse the rows.
	 */
	private static boolean seeded;

	/** a stand-in for a servlet interface: the given answers, else null/0/false/empty */
	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, Map<String, Object> answers) {
		// Answers in order: a Function is applied to the call's arguments, a present key returns
		// its value even when null, and otherwise the return type picks the default. boolean, int
		// and long get defaults because a proxy returning null for a primitive throws; for
		// example, an unanswered getContentLength returns 0.
		return (T) Proxy.newProxyInstance(RestApiTest.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object v = answers.get(m.getName());
			if (v instanceof java.util.function.Function)
				return ((java.util.function.Function<Object[], Object>) v).apply(a);
			if (v != null || answers.containsKey(m.getName()))
				return v;
			Class<?> r = m.getReturnType();
			if (r == boolean.class)
				return false;
			if (r == int.class || r == long.class)
				return r == int.class ? (Object) 0 : (Object) 0L;
			// Methods returning Enumeration get an empty one, so code iterating header or
			// parameter names sees none.
			return r == Enumeration.class ? Collections.emptyEnumeration() : null;
		});
	}

	@BeforeClass
	public static void startJersey() throws Exception {
		TestHome.database();
		Document web = new SAXReader().read(TestHome.REPO.resolve("src/main/webapp/WEB-INF/web.xml").toFile());
		Map<String, String> params = new HashMap<String, String>();
		// local-name() matches elements whether or not web.xml declares a namespace; only the
		// init-params of the servlet named RestAPI are read, and their values are trimmed.
		for (Node p : web.selectNodes("//*[local-name()='servlet'][*[local-name()='servlet-name']='RestAPI']/*[local-name()='init-param']"))
			params.put(p.valueOf("*[local-name()='param-name']"), p.valueOf("*[local-name()='param-value']").trim());
		Map<String, Object> cfg = new HashMap<String, Object>();
		cfg.put("getServletName", "RestAPI");
		cfg.put("getServletContext", fake(ServletContext.class, new HashMap<String, Object>()));
		// Jersey reads its configuration through these two calls, so the web.xml init-params reach
		// it as read.
		cfg.put("getInitParameter", (java.util.function.Function<Object[], Object>) a -> params.get(a[0]));
		cfg.put("getInitParameterNames", (java.util.function.Function<Object[], Object>) a -> Collections.enumeration(params.keySet()));
		jersey = new ServletContainer();
		jersey.init(fake(ServletConfig.class, cfg));
		// USER_POWER 0 is what /users later reports as role ADMIN. The stored password is the MD5
		// hex, while logins send the plain text.
		sql("INSERT INTO LOGIN_USER (LOGIN_NAME, LOGIN_PWD, USER_TIME_ID, USER_PARENT_ID, USER_NAME, USER_POWER, USER_ENABLE) VALUES ('resttest', '"
				+ PacketUtil.getMD5("rest-pass") + "', 9202, 1, 'resttest', 0, '1')");
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		// jersey is still null if startJersey failed before creating it.
		if (jersey != null)
			jersey.destroy();
		DeviceStore.getInstance().deleteDeviceCtrlFromMemory(MAC);
		// The VIRTUALSOCKET and HISTORY rows are keyed by this MAC, and group 9201 is the one
		// seed() made.
		sql("DELETE FROM DEVICE WHERE MAC_ADDRESS = '" + MAC + "'", "DELETE FROM VIRTUALSOCKET WHERE PARENT_MAC = '" + MAC + "'",
				"DELETE FROM HISTORY WHERE MAC_ADDRESS = '" + MAC + "'", "DELETE FROM D_GROUP WHERE GROUP_TIME_ID = 9201",
				"DELETE FROM LOGIN_USER WHERE LOGIN_NAME = 'resttest'");
	}

	private static void sql(String... statements) throws Exception {
		try (Connection c = DriverManager.getConnection(DB)) {
			for (String s : statements)
				c.createStatement().executeUpdate(s);
		}
	}

	/** rows a user makes through the Flex UI / tool: a group, a device in it with a service forwarding */
	private static void seed() throws Exception {
		// b_ runs before any test that seeds, so the table can still be empty there.
		if (seeded)
			return;
		seeded = true;
		// The device's OWNER is the group's time id, which gives it the group name in DEVICE_INFO.
		// The VIRTUALSOCKET row is its only service forwarding, with server port 52148 and
		// protocol 1.
		sql("INSERT INTO D_GROUP (GROUP_NAME, GROUP_TIME_ID, PARENT_TIME_ID, TREE_LEVEL) VALUES ('rest group', 9201, 0, 1)",
				"INSERT INTO DEVICE (AP_ID, HW_ID, MAC_ADDRESS, SERVER_NAME, SERIAL_NO, OWNER) VALUES (80003500, 3510, '" + MAC + "', 'rest-dev', 'SN9', 9201)",
				"INSERT INTO VIRTUALSOCKET (DEVICE_NAME, MAC, PORT, IP, DEVICE_DESC, PARENT_MAC, SERVER_PORT, PROTOCOL) VALUES ('plc', '" + MAC
						+ "', 502, '192.168.127.10', 'PLC', '" + MAC + "', 52148, 1)");
	}

	/** one request through Jersey as Tomcat passes it for http://localhost:8080/v1/..., with login as HTTP Basic
	 * (user:password, null for none); returns status and body */
	private static Object[] call(String method, String path, String login, String query) throws Exception {
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("getMethod", method);
		// For /devices/{mac} paths the URI contains the MAC, which decides the form of the
		// forwarding hyperlinks.
		req.put("getRequestURI", "/v1" + path);
		req.put("getRequestURL", (java.util.function.Function<Object[], Object>) a -> new StringBuffer("http://localhost:8080/v1" + path));
		req.put("getContextPath", "");
		// Jersey matches its @Path values against the servlet path /v1 plus the path info.
		req.put("getServletPath", "/v1");
		req.put("getPathInfo", path);
		req.put("getQueryString", query);
		// Only Authorization gets an answer and other headers are null; a null login sends no
		// header at all.
		req.put("getHeader", (java.util.function.Function<Object[], Object>) a -> a[0].equals("Authorization") && login != null
				? "Basic " + java.util.Base64.getEncoder().encodeToString(login.getBytes()) : null);
		req.put("getParameterMap", Collections.emptyMap());
		// Every request gets an empty body, POSTs included.
		req.put("getInputStream", new ServletInputStream() {
			ByteArrayInputStream in = new ByteArrayInputStream(new byte[0]);
			public int read() { return in.read(); }
			public boolean isFinished() { return true; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) { }
		});
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A one-element array lets the lambda record the status; it stays 200 if Jersey never
		// calls setStatus.
		int[] status = { 200 };
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("setStatus", (java.util.function.Function<Object[], Object>) a -> status[0] = (Integer) a[0]);
		res.put("getOutputStream", new ServletOutputStream() {
			public void write(int b) { body.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		});
		jersey.service(fake(HttpServletRequest.class, req), fake(HttpServletResponse.class, res));
		return new Object[] { status[0], body.toString("UTF-8") };
	}

	@Test
	public void a_help() throws Exception {
		// The root help is answered without a login, and its links are built from the request URL.
		Object[] r = call("GET", "/", null, null);
		assertEquals(200, r[0]);
		JSONObject devices = new JSONObject((String) r[1]).getJSONObject("RESOURCE_DEVICES");
		assertEquals("http://localhost:8080/v1/devices", devices.getString("AUTHORIZE_VIA_RESTFUL"));
		assertEquals("http://localhost:8080/v1/HTTP/devices", devices.getString("AUTHORIZE_VIA_HTTP"));
	}

	@Test
	public void b_emptyDeviceListGivesTheCodes404() throws Exception {
		try (Connection c = DriverManager.getConnection(DB); ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM DEVICE")) {
			rs.next();
			// The test is skipped rather than failed when devices exist, since the 404 only
			// happens for an empty table.
			Assume.assumeTrue("DEVICE table is empty", rs.getInt(1) == 0);
		}
		Object[] r = call("GET", "/devices", LOGIN, null);
		assertEquals(404, r[0]);
		assertEquals("ResourceNotFound, Devices list empty", new JSONObject((String) r[1]).getString("ERROR_REASON"));
	}

	@Test
	public void c_devices() throws Exception {
		seed();
		Object[] r = call("GET", "/devices", LOGIN, null);
		assertEquals(200, r[0]);
		assertEquals(true, ((String) r[1]).contains("\"DEVICE_MAC\":\"" + MAC + "\""));
		// field=DEVICE_INFO leaves a single key, and the group name comes from the seeded OWNER
		// 9201.
		r = call("GET", "/devices/" + MAC, LOGIN, "field=DEVICE_INFO");
		assertEquals(200, r[0]);
		JSONObject info = new JSONObject((String) r[1]);
		assertEquals(1, info.length());
		assertEquals("OnCell G3111-HSPA", info.getJSONObject("DEVICE_INFO").getString("DEVICE_MODEL"));
		assertEquals("rest group", info.getJSONObject("DEVICE_INFO").getString("DEVICE_GROUP"));
		assertEquals(404, call("GET", "/devices/00:90:e8:00:02:99", LOGIN, null)[0]);
	}

	@Test
	public void d_setServiceForwardingPort() throws Exception {
		seed();
		DeviceCtrl ctrl = new DeviceCtrl(); // the device in memory, as SocketStart loads it
		ctrl.setDeviceData(new DeviceDAO().getDevice(MAC));
		ctrl.setAdd2Db(false);
		// The device is registered in DeviceStore before the POSTs, which hand the forwarding to
		// DeviceStore.setServiceForwarding2FordingMap.
		DeviceStore.getInstance().setDeviceCtrl2DeviceMap(ctrl);
		// The forwarding id is read from the GET response because the seed insert leaves it to the
		// database.
		JSONObject fwd = new JSONObject((String) call("GET", "/devices/" + MAC, LOGIN, null)[1]).getJSONArray("SERVICE_FORWARD_INFO").getJSONObject(0);
		String path = "/devices/" + MAC + "/SERVICES_FORWARDING/" + fwd.getString("SERVICE_FORWARD_ID");

		// A port outside the range is refused with 404, and the same forwarding then accepts
		// 52149.
		Object[] r = call("POST", path, LOGIN, "port=70000");
		assertEquals(404, r[0]);
		assertEquals("Port range(52048~60239)", new JSONObject((String) r[1]).getString("ERROR_REASON"));
		r = call("POST", path, LOGIN, "port=52149");
		assertEquals(200, r[0]);
		assertEquals("200", new JSONObject((String) r[1]).getString("SUCCESS_STATUS_CODE"));

		// the forwarding in memory now uses the port (the webapp's timer writes memory to the database)
		assertEquals(52149, DeviceStore.getInstance().getServiceForwardingFromFordingMap(MAC + ",1,192.168.127.10,502").getServerPort());
	}

	@Test
	public void e_usersGroupsAndLogin() throws Exception {
		seed();
		// The default admin login is refused with 401 and its own reason.
		Object[] r = call("GET", "/users", "admin:admin", null);
		assertEquals(401, r[0]);
		assertEquals("Can not use default <login ID> and <password>. Try to change your ID or password.",
				new JSONObject((String) r[1]).getString("ERROR_REASON"));
		r = call("GET", "/groups", "resttest:wrong", null);
		assertEquals(401, r[0]);
		assertEquals("Unauthorized, wrong password", new JSONObject((String) r[1]).getString("ERROR_REASON"));

		// the stored MD5 hex is no password, and a password in the URL is not read
		r = call("GET", "/users", "resttest:" + PacketUtil.getMD5("rest-pass"), null);
		assertEquals("Unauthorized, wrong password", new JSONObject((String) r[1]).getString("ERROR_REASON"));
		// A password in the query is ignored, so with no Authorization header the name and
		// password count as empty.
		r = call("GET", "/users", null, "user=resttest&pw=rest-pass");
		assertEquals("Unauthorized, Name or password empty", new JSONObject((String) r[1]).getString("ERROR_REASON"));

		r = call("GET", "/users", LOGIN, null);
		assertEquals(200, r[0]);
		assertEquals(true, ((String) r[1]).contains("\"USER_NAME\":\"resttest\""));
		r = call("GET", "/users/resttest", LOGIN, null);
		assertEquals(200, r[0]);
		assertEquals("ADMIN", new JSONObject((String) r[1]).getJSONObject("USER_INFO").getString("USER_ROLE"));
		assertEquals(404, call("GET", "/users/nobody", LOGIN, null)[0]);

		r = call("GET", "/groups", LOGIN, null);
		assertEquals(200, r[0]);
		JSONArray groups = new JSONArray((String) r[1]);
		JSONObject group = null;
		// Other groups may exist, so the seeded one is found by name; if it is absent, the next
		// line throws.
		for (int i = 0; i < groups.length(); i++)
			if (groups.getJSONObject(i).getString("GROUP_NAME").equals("rest group"))
				group = groups.getJSONObject(i);
		assertEquals(MAC, group.getJSONArray("GROUP_DEVICES").getJSONObject(0).getString("DEVICE_MAC"));
	}
}
