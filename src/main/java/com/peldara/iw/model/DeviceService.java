/*
 * Holds the settings of one device communication port: MAC, port kind, serial port number, mapped
 * server port, operating mode and status. It saves and loads them as a DEVICE_SOCKET element in a
 * dom4j tree. Each numeric kind, mode and status has a display string that setPortType, setOpMode
 * and setStatus fill from ServerConfig. importFromXML writes the fields directly and skips that
 * lookup. The text key mac@kind#serial is built by setPortIdentify(String,int,int) or
 * generateIdentify, and setInfoByIdentifyStr parses it back into the MAC, kind and serial fields.
 */
package com.peldara.iw.model;

import com.peldara.iw.proxy.ServerConfig;

import java.io.Serializable;

import org.dom4j.Element;
import org.dom4j.Node;

public class DeviceService implements Serializable, XMLIO {
	private int id = 0;
	private int portType = 0;
	private String portTypeStr = "";
	private String macAddress = "";
	private String portIdentify = "N/A"; // mac@portType#serial
	private int serial = 0; // communication port number
	/**
	 * Default mode, which the four-argument constructor applies again through setOpMode so that
	 * opmodeStr is filled as well.
	 */
	private int opMode = 0x70;
	private int serverPort = 0;
	private String opmodeStr = "N/A";
	private int status = 0;
	private String statusStr = "closed";
	private String deviceName = "";
	
	public Device device = null;
	
	/**
	 * These separators are used only by setInfoByIdentifyStr. They are public and not final, so
	 * reassigning them changes parsing but not the literal @ and # that setPortIdentify and
	 * generateIdentify write.
	 */
	public static String MAC_KIND_SPLIT_STR = "@";
	public static String KIND_SERIAL_SPLIT_STR = "#";
	public boolean add2Db = true;
	
	public DeviceService() {
		
	}
	
	/**
	 * setStatus is passed the field's own default of 0, so a new service has isOpen() false and
	 * statusStr taken from ServerConfig.getStatusStr(0).
	 */
	public DeviceService( String mac, int portType, int serialPort, int socketPort ) {
		this.setPortType(portType);
		this.setMacAddress(mac);
		this.setPortIdentify(mac, portType, serialPort);
		this.setSerialPortNumber(serialPort);
		this.setServerPort(socketPort);
		this.setOpMode(0x70);
		this.setStatus(status);
	}
	
	/**
	 * Writes each persisted field as a string attribute of a new DEVICE_SOCKET child. deviceName
	 * and statusStr are not written, and a null root writes nothing.
	 */
	public void exportXML(Element root) {
		if (null != root) {
			root.addElement("DEVICE_SOCKET")
					.addAttribute("DEV_SERI_ID", String.valueOf(id))
					.addAttribute("PORT_TYPE", String.valueOf(portType))
					.addAttribute("PORT_TYPE_STR", portTypeStr)
					.addAttribute("MAC_ADDRESS", macAddress)
					.addAttribute("PORT_IDENTIFY", portIdentify)
					.addAttribute("PORT_NUMBER", String.valueOf(serial))
					.addAttribute("OPMODE", String.valueOf(opMode))
					.addAttribute("MAPPING_PORT", String.valueOf(serverPort))
					.addAttribute("OPMODE_STR", opmodeStr)
					.addAttribute("STATUS", String.valueOf(status))
					
					;
		}
	}

	/**
	 * Reads the attributes in a fixed order. A missing or non-numeric numeric attribute throws
	 * inside the try, which stops the import at that field and leaves it and every later field
	 * with its previous value. Fields are assigned directly, so statusStr is not refreshed from
	 * STATUS, and portTypeStr and opmodeStr come from their own attributes.
	 */
	public void importFromXML(Node node) {
		try {
			id = Integer.parseInt(node.valueOf("@DEV_SERI_ID"));
			portType = Integer.parseInt(node.valueOf("@PORT_TYPE"));
			portTypeStr = node.valueOf("@PORT_TYPE_STR");
			macAddress = node.valueOf("@MAC_ADDRESS");
			serial = Integer.parseInt(node.valueOf("@PORT_NUMBER"));
			portIdentify = node.valueOf("@PORT_IDENTIFY");
			opMode = Integer.parseInt(node.valueOf("@OPMODE"));
			serverPort = Integer.parseInt(node.valueOf("@MAPPING_PORT"));
			opmodeStr = node.valueOf("@OPMODE_STR");
			status = Integer.parseInt(node.valueOf("@STATUS"));
		} catch (Exception e) {
			
		}
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}


	public int getPortType() {
		return portType;
	}
	public void setPortType(int portType) {
		this.setPortTypeStr(ServerConfig.getKindStr(portType));
		this.portType = portType;
	}
	public String getPortTypeStr() {
		return portTypeStr;
	}
	public void setPortTypeStr(String portTypeStr) {
		this.portTypeStr = portTypeStr;
	}
	public String getMacAddress() {
		return macAddress;
	}
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	public String getPortIdentify() {
		return portIdentify;
	}
	public void setPortIdentify(String portIdentify) {
		this.portIdentify = portIdentify;
	}
	/**
	 * Builds the same key as generateIdentify but stores it on this object. Its literal separators
	 * match the default split constants.
	 */
	public void setPortIdentify(String mac, int portType, int serialPortNumber) {
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(mac);
		strBuff.append("@");
		strBuff.append(portType);
		strBuff.append("#");
		strBuff.append(serialPortNumber);
		this.portIdentify = strBuff.toString();
	}
	
	// identifyIdStr: mac@kind#serial
	public boolean setInfoByIdentifyStr(String identifyIdStr) {
		// Strings of 17 characters or fewer skip parsing, are stored as they are and return true.
		// A longer string is split on @ and then on #: AA:BB:CC:DD:EE:FF@2#1 gives MAC
		// AA:BB:CC:DD:EE:FF, kind 2 and serial 1. Fewer than two parts at either split returns
		// false and leaves every field untouched. A non-numeric kind or serial throws
		// NumberFormatException after the MAC has already been set.
		if (identifyIdStr.length() > 17) {
			String []macKindPortArr = identifyIdStr.split(MAC_KIND_SPLIT_STR);
			if (macKindPortArr.length < 2) {
				return false;
			} else {
				String []kindPortArr = macKindPortArr[1].split(KIND_SERIAL_SPLIT_STR);
				if (kindPortArr.length < 2) {
					return false;
				}
				
				this.setMacAddress(macKindPortArr[0]);
				this.setPortType(Integer.valueOf(kindPortArr[0]));
				this.setSerialPortNumber(Integer.valueOf(kindPortArr[1]));
			}
		}
		// Reached only when parsing succeeded or was skipped, so a false return keeps the previous
		// key.
		this.portIdentify = identifyIdStr;
		
		return true;
	}
	public static String generateIdentify(String mac, int portType, int serialPortNumber) {
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(mac);
		strBuff.append("@");
		strBuff.append(portType);
		strBuff.append("#");
		strBuff.append(serialPortNumber);
		return strBuff.toString();
	}
	
	public int getSerialPortNumber() {
		return serial;
	}
	public void setSerialPortNumber(int portNumber) {
		this.serial = portNumber;
	}
	
	public int getOpMode() {
		return opMode;
	}
	public void setOpMode(int opMode) {
		this.opMode = opMode;
		this.setOpmodeStr(ServerConfig.getOpmodeStr(opMode));
	}
	
	public int getServerPort() {
		return serverPort;
	}
	public void setServerPort(int mappingPort) {
		this.serverPort = mappingPort;
	}
	
	public String getOpmodeStr() {
		return opmodeStr;
	}
	public void setOpmodeStr(String opmodeStr) {
		this.opmodeStr = opmodeStr;
	}

	/**
	 * Any positive status counts as open; zero and negative values count as closed.
	 */
	public boolean isOpen() {
		if ( status > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public int getStatus() {
		return status;
	}
	/**
	 * The display text is looked up from the new value before the number itself is stored.
	 */
	public void setStatus(int status) {
		this.statusStr = ServerConfig.getStatusStr(status);
		this.status = status;
	}
	
	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public String getStatusStr() {
		return statusStr;
	}

	public void setStatusStr(String statusStr) {
		this.statusStr = statusStr;
	}
	
	// same status text as setStatus, without changing status
	public void setStatusStr( int status ) {
		this.statusStr = ServerConfig.getStatusStr(status);
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public boolean isAdd2Db() {
		return add2Db;
	}

	public void setAdd2Db(boolean add2Db) {
		this.add2Db = add2Db;
	}
	
	
}
