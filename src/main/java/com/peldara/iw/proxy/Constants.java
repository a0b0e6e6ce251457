/*
 * Holds the proxy's listening port numbers. Each starts at a built-in default and is then
 * replaced, once the class is initialised, by a value read from the stored key/value properties.
 * It also maps a port back to a numeric service type.
 */
package com.peldara.iw.proxy;

import com.peldara.iw.db.dao.PropertyDAO;
import com.peldara.iw.model.Property;

import java.util.HashMap;
import java.util.List;

public class Constants {
	
	public static int PROXY_DSCI_UDP_PORT = 63201;
	public static int PROXY_DSCI_TCP_PORT = 63202;	
	public static int PROXY_CONSOLE_PORT = 63203;
	public static int PROXY_DEVICEBEHIND_PORT = 63204;
	public static int PROXY_DATA_PORT = 63211;
	public static int PROXY_CMD_PORT = 63251;

	static {
		// Runs once, when the class is first used. Every key read below must be present and
		// numeric, or Integer.parseInt throws (a missing key gives null) and the class fails to
		// initialise. If a key appears twice, the later property overwrites the earlier one in the
		// map.
		PropertyDAO dao = new PropertyDAO();
		List<Property> list = dao.getAll();
		HashMap<String, String> map = new HashMap<String, String>();
		for (Property obj:list) {
			map.put(obj.getKey(), obj.getValue());
		}
		
		PROXY_DSCI_UDP_PORT = Integer.parseInt(map.get("SERVER_INFORMATION_PORT"));
		PROXY_DSCI_TCP_PORT = Integer.parseInt(map.get("SERVER_CONTROL_PORT"));
		PROXY_DATA_PORT = Integer.parseInt(map.get("SERVER_DATA_PORT"));
		PROXY_CMD_PORT = Integer.parseInt(map.get("SERVER_CMD_PORT"));
		PROXY_CONSOLE_PORT = Integer.parseInt(map.get("SERVER_TELENT_PORT"));
		PROXY_DEVICEBEHIND_PORT = Integer.parseInt(map.get("SERVICE_FORWARDING_PORT"));		
	}

	/**
	 * Returns 0 for the console port, 1 for cmd, 2 for data, 3 for device-behind and -1 for any
	 * other port. The checks are independent, so if two ports are configured equal the later check
	 * wins; for example, data and cmd both 63211 gives 1.
	 */
	public static int usedPortFindServiceType(int port) {
		int type = -1;
		if (port == Constants.PROXY_CONSOLE_PORT) {
			type = 0;
		}
		if (port == Constants.PROXY_DEVICEBEHIND_PORT) {
			type = 3;
		}
		if (port == Constants.PROXY_DATA_PORT) {
			type = 2;
		}
		if (port == Constants.PROXY_CMD_PORT) {
			type = 1;
		}
		return type;
	}

}
