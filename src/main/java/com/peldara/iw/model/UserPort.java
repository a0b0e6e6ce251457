/*
 * Carries one device's MAC address, its name, and its data, command and telnet ports as display
 * strings. The fields are filled one by one through the setters, or all at once by the
 * five-argument constructor.
 */
package com.peldara.iw.model;

import java.io.Serializable;

/**
 * A device's user ports as shown to the user: each port is "number (status)".
 */
public class UserPort implements Serializable {

	private static final long serialVersionUID = 1L;

	private String macAddress = "";
	private String dataPort = "";
	private String cmdPort = "";
	private String telnetPort = "";
	private String deviceName = "";

	public UserPort() {
	}

	/**
	 * Arguments come in the order MAC, data, command, telnet, name; a null argument replaces that
	 * field's empty-string default with null.
	 */
	public UserPort(String macAddress, String dataPort, String cmdPort, String telnetPort, String deviceName) {
		this.macAddress = macAddress;
		this.dataPort = dataPort;
		this.cmdPort = cmdPort;
		this.telnetPort = telnetPort;
		this.deviceName = deviceName;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getDataPort() {
		return dataPort;
	}

	public void setDataPort(String dataPort) {
		this.dataPort = dataPort;
	}

	public String getCmdPort() {
		return cmdPort;
	}

	public void setCmdPort(String cmdPort) {
		this.cmdPort = cmdPort;
	}

	public String getTelnetPort() {
		return telnetPort;
	}

	public void setTelnetPort(String telnetPort) {
		this.telnetPort = telnetPort;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
