/*
 * String constants used as JSON keys and status values in the REST layer. Most constants hold
 * their own name as their value, so a key seen in a response body leads straight back to the
 * constant. DEVICE_SERVICE_SERVER_PORT and the ACTION_ values are the exceptions. CommonFunction
 * reads the four status keys, and AuthorizeLogin reads STATUS_SUCCESS.
 */
package com.peldara.iw.rest;

public class Constant {
	

	// Device Information
    public static final String DEVICE_INFO = "DEVICE_INFO";
	/**
	 * Keys for the fields of one device record, such as serial number, name, model, MAC and IP
	 * addresses.
	 */
	public static final String DEVICE_SERIAL_NO = "DEVICE_SERIAL_NO";
	public static final String DEVICE_NAME = "DEVICE_NAME";
	public static final String DEVICE_MODEL = "DEVICE_MODEL";	
	public static final String DEVICE_MAC = "DEVICE_MAC";
	public static final String DEVICE_WAN_IP = "DEVICE_WAN_IP";	
	public static final String DEVICE_LAN_IP = "DEVICE_LAN_IP";	
	public static final String DEVICE_FW_VER = "DEVICE_FW_VER";
	public static final String DEVICE_RSSI = "DEVICE_RSSI";
	public static final String DEVICE_CELLULAR_MODE = "DEVICE_CELLULAR_MODE";	
	public static final String DEVICE_GROUP = "DEVICE_GROUP";	
	public static final String DEVICE_LAST_CONNECTED_TIME = "DEVICE_LAST_CONNECTED_TIME";
	public static final String DEVICE_HYPERLINK = "DEVICE_HYPERLINK";
	
	// Telnet Service Information
	public static final String TELNET_INFO = "TELNET_INFO";
	/**
	 * Keys for a telnet port and its status.
	 */
	public static final String TELNET_PORT = "TELNET_PORT";	
	public static final String TELNET_PORT_STATUS = "TELNET_PORT_STATUS";

	// Service Forwarding Information
	public static final String SERVICE_FORWARD_INFO = "SERVICE_FORWARD_INFO";
	/**
	 * Keys for one service-forwarding entry, from its id and protocol to the LAN device, LAN IP
	 * and socket port.
	 */
	public static final String SERVICE_FORWARD_ID = "SERVICE_FORWARD_ID";
	public static final String SERVICE_FORWARD_STATUS = "SERVICE_FORWARD_STATUS";	
	public static final String SERVICE_FORWARD_SERVICE_PORT = "SERVICE_FORWARD_SERVICE_PORT";	
	public static final String SERVICE_FORWARD_PROTOCOL = "SERVICE_FORWARD_PROTOCOL";	
	public static final String SERVICE_FORWARD_LAN_DEVICE_NAME = "SERVICE_FORWARD_LAN_DEVICE_NAME";	
	public static final String SERVICE_FORWARD_LAN_IP = "SERVICE_FORWARD_LAN_IP";	
	public static final String SERVICE_FORWARD_SOCKET_PORT = "SERVICE_FORWARD_SOCKET_PORT";	
	public static final String SERVICE_FORWARD_DESCRIPTION = "SERVICE_FORWARD_DESCRIPTION";		
	public static final String SERVICE_FORWARD_HYPERLINK = "SERVICE_FORWARD_HYPERLINK";
	
	// Device Service Information
	public static final String DEVICE_SERVICE_INFO = "DEVICE_SERVICE_INFO";	
	public static final String DEVICE_SERVICE_SERIAL_PORT = "DEVICE_SERVICE_SERIAL_PORT";
	/**
	 * Its value is DEVICE_SERVICE_ETHERNET_PORT, not the constant's name, so JSON written with
	 * this key carries that text.
	 */
	public static final String DEVICE_SERVICE_SERVER_PORT = "DEVICE_SERVICE_ETHERNET_PORT";
	public static final String DEVICE_SERVICE_PORT_TYPE = "DEVICE_SERVICE_PORT_TYPE";
	public static final String DEVICE_SERVICE_OPERATION_MODE = "DEVICE_SERVICE_OPERATION_MODE";	
	public static final String DEVICE_SERVICE_STATUS = "DEVICE_SERVICE_STATUS";

	// User Information
	public static final String USER_INFO = "USER_INFO";
	/**
	 * Keys for a user record and the groups it owns.
	 */
	public static final String USER_NAME = "USER_NAME";
	public static final String USER_ROLE = "USER_ROLE";
	public static final String USER_OWN_GROUPS = "USER_OWN_GROUPS";
	public static final String USER_OWN_GROUPS_NAME = "USER_OWN_GROUPS_NAME";
	public static final String USER_HYPERLINK = "USER_HYPERLINK";
	
	// Group Information
	public static final String GROUP_NAME = "GROUP_NAME";
	/**
	 * Key for the list of devices in a group.
	 */
	public static final String GROUP_DEVICES = "GROUP_DEVICES";
	
	//Authroize Information
	public static final String AUTHORIZE_VIA_HTTP = "AUTHORIZE_VIA_HTTP";
	/**
	 * AuthorizeLogin does not read these labels. It branches on its own NEXT_AUTHORIZE string.
	 */
	public static final String AUTHORIZE_VIA_RESTFUL = "AUTHORIZE_VIA_RESTFUL";
	
	//Resource List Information
	public static final String RESOURCE_USERS = "RESOURCE_USERS";
	/**
	 * Keys for the users, devices and groups resources.
	 */
	public static final String RESOURCE_DEVICES = "RESOURCE_DEVICES";
	public static final String RESOURCE_GROUPS = "RESOURCE_GROUPS";
	
	//Usage
	public static final String USAGE = "USAGE";
	public static final String USAGE_AUTHORIZE = "USAGE_AUTHORIZE";
	public static final String USAGE_FILTER = "USAGE_FILTER";
	public static final String USAGE_FLAG = "USAGE_FLAG";
	public static final String USAGE_SERVICE_FORWARDING = "USAGE_SERVICE_FORWARDING";
	public static final String USAGE_ACTION = "USAGE_ACTION";
	public static final String USAGE_EXMAPLE = "USAGE_EXMAPLE";
	
	//Note
	public static final String NOTE = "NOTE";
	
	//Status Information
	public static final String ERROR_STATUS_CODE = "ERROR_STATUS_CODE";
	/**
	 * ERROR_STATUS_CODE and ERROR_REASON are the two keys of each errorStatus body, for example
	 * {"ERROR_STATUS_CODE":"401","ERROR_REASON":"Unauthorized, wrong password"}.
	 */
	public static final String ERROR_REASON = "ERROR_REASON";
	/**
	 * successStatus uses this pair in the same way.
	 */
	public static final String SUCCESS_STATUS_CODE = "SUCCESS_STATUS_CODE";
	public static final String SUCCESS_REASON = "SUCCESS_REASON";
	
	/**
	 * AuthorizeLogin returns this plain string, not JSON, on success. Any other result from it is
	 * an errorStatus JSON string, so checking for equality with this value tells the two apart.
	 */
	public static final String STATUS_SUCCESS = "STATUS_SUCCESS";
	
	/**
	 * Action values drop the ACTION_ prefix, so ACTION_SET_PORT holds SET_PORT.
	 */
	public static final String ACTION_IMPORT = "IMPORT";
	public static final String ACTION_EXPORT = "EXPORT";
	public static final String ACTION_RESTART = "RESTART";
	public static final String ACTION_SET_PORT = "SET_PORT";
	

}
