/*
 * Serializable holder of one device import row, with a getter and setter for each field: device
 * id, MAC, data port and command port.
 */
package com.peldara.iw.model;

import java.io.Serializable;

/**
 * A device's user ports given ahead of its first connection (table DEVICE_IMPORT).
 */
public class ImportDevice implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Fields default to 0 and an empty MAC, so an unset field reads as 0 or empty rather than
	 * null.
	 */
	private int deviceId = 0;
	private String mac = "";
	private int dataPort = 0;
	private int cmdPort = 0;

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getDataPort() {
		return dataPort;
	}

	public void setDataPort(int dataPort) {
		this.dataPort = dataPort;
	}

	public int getCmdPort() {
		return cmdPort;
	}

	public void setCmdPort(int cmdPort) {
		this.cmdPort = cmdPort;
	}
}
