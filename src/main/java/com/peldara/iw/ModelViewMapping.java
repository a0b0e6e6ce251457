package com.peldara.iw;

import java.util.HashMap;

/**
 * Which model class the rows of a DB table or view fill (getClassName), and which column of it a
 * sort column from Flex stands for (view2model): Flex names either the model's property (macAddress)
 * or the column itself (MAC_ADDRESS), given here upper case. Only known columns come back, so
 * sqlGenerator's "order by" holds nothing else; "" when unknown.
 */
public class ModelViewMapping {

	/**
	 * Keys are upper-case view names; getClassName upper-cases its argument, so view lookup
	 * ignores case.
	 */
	private static final HashMap<String, String> viewClass = new HashMap<String, String>();
	/**
	 * Class name to a map from the upper-cased property name, or the column name, to the column.
	 */
	private static final HashMap<String, HashMap<String, String>> classColumns = new HashMap<String, HashMap<String, String>>();

	static {
		// DeviceDAO.setDevice reads these views
		viewClass.put("DEVICE_MODEL_VIEW", "Device");
		viewClass.put("DEVICE_GROUP_VIEW", "Device");
		viewClass.put("DEVICE_OWNER_VIEW", "Device");
		// DeviceServiceDAO.setDeviceService
		viewClass.put("DEVICE_SERVICE_VIEW", "DeviceService");
		// ServiceForwardingDAO.setDevice
		viewClass.put("VIRTUALSOCKET", "ServiceForwarding");
		viewClass.put("SERVICE_DEVICE_VIEW", "ServiceForwarding");
		viewClass.put("SERVICE_DEVICE_GROUP_VIEW", "ServiceForwarding");

		// property, column, ... : the column of each property
		add("Device", "deviceId", "DEVICE_ID", "apId", "AP_ID", "hwId", "HW_ID", "serialNo", "SERIAL_NO",
				"firmwareVersion", "FIRMWARE_VER", "wanIP", "WAN_IP", "lanIP", "LAN_IP",
				"macAddress", "MAC_ADDRESS", "macAddressUpperCase", "MAC_ADDRESS", "serverName", "SERVER_NAME",
				"lastConnected", "LAST_CONNECTED", "lastConnectedStr", "LAST_CONNECTED",
				"opmode", "TYPE", "opmodeStr", "TYPE", "needLogin", "NEED_LOGIN",
				"dataPort", "DATA_PORT", "cmdPort", "CMD_PORT", "telnetPort", "TELNET_PORT",
				"capbility", "CAPBILITY", "rssi", "RSSI", "signalLevel", "RSSI",
				"cellularMode", "CELLULAR_MODE", "cellularModeStr", "CELLULAR_MODE",
				"onLine", "DEVICE_STATUS", "phoneNumber", "PHONE_NUMBER", "groupOwner", "OWNER",
				"isSNMPEnable", "IS_SNMP_ENABLE", "deviceModel", "DEVICE_MODEL", "firmwareGroup", "FIRMWARE_GROUP");
		add("DeviceService", "id", "DEV_SERI_ID", "portType", "PORT_TYPE", "portTypeStr", "PORT_TYPE_STR",
				"macAddress", "MAC_ADDRESS", "portIdentify", "PORT_IDENTIFY", "serialPortNumber", "PORT_NUMBER",
				"opMode", "OPMODE", "opmodeStr", "OPMODE_STR", "serverPort", "MAPPING_PORT",
				"status", "STATUS", "statusStr", "STATUS", "deviceName", "SERVER_NAME");
		add("ServiceForwarding", "id", "VIRTUAL_ID", "name", "DEVICE_NAME", "desc", "DEVICE_DESC", "ip", "IP",
				"mac", "MAC", "macAddress", "MAC", "port", "PORT", "socketPort", "PORT",
				"parentMac", "PARENT_MAC", "parentMacUpperCase", "PARENT_MAC", "serverPort", "SERVER_PORT",
				"protocol", "PROTOCOL", "protocolStr", "PROTOCOL");
	}

	/**
	 * Arguments come in property, column pairs; an odd count throws ArrayIndexOutOfBoundsException
	 * at i + 1. A second call for the same class replaces its whole map.
	 */
	private static void add(String className, String... propertyColumn) {
		HashMap<String, String> columns = new HashMap<String, String>();
		for (int i = 0; i < propertyColumn.length; i += 2) {
			// Several properties may share a column, e.g. macAddress and macAddressUpperCase both
			// give MAC_ADDRESS.
			columns.put(propertyColumn[i].toUpperCase(), propertyColumn[i + 1]);
			// The column is its own key and is not upper-cased, so columns must be listed upper
			// case or view2model's lookup misses them.
			columns.put(propertyColumn[i + 1], propertyColumn[i + 1]);
		}
		classColumns.put(className, columns);
	}

	public static String getClassName(String view) {
		if (view == null) {
			return "";
		}
		String className = viewClass.get(view.toUpperCase());
		return className == null ? "" : className;
	}

	/**
	 * className must match exactly (case-sensitive), unlike the view in getClassName.
	 */
	public static String view2model(String className, String column) {
		if (className == null || column == null) {
			return "";
		}
		HashMap<String, String> columns = classColumns.get(className);
		if (columns == null) {
			return "";
		}
		// Example: "macaddress" becomes "MACADDRESS", which gives "MAC_ADDRESS"; "mac_address"
		// gives "MAC_ADDRESS" too.
		String colName = columns.get(column.toUpperCase());
		return colName == null ? "" : colName;
	}
}
