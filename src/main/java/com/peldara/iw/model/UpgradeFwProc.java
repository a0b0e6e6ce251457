/*
 * Holds one device's firmware upgrade progress joined with that device's columns, as a plain
 * serializable bean. Every getter returns its field as stored, and every setter stores its
 * argument without checking or converting it. String fields start as empty strings and numbers
 * start at 0, except status. lastUpdate stays null until a setter fills it, so code reading a
 * fresh instance must allow for a null timestamp.
 */
package com.peldara.iw.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Firmware upgrade progress of one device (table UPGRADE_FW_PROC; the device columns come from
 * DEVICE_UPGRADE_VIEW). status holds the UpgradeFwMonitor.FRM_* codes: 99 waiting to start,
 * 88 waiting to retry, 2 receiving, 1 writing flash, 0 done, negative = failed.
 */
public class UpgradeFwProc implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 until a caller sets it; nothing in this class assigns a key by itself.
	 */
	private int upgradeId = 0;
	private String macAddress = "";
	private int percent = 0;
	/**
	 * sendIndex and readIndex both start at 0 and are stored as given; no setter ties one to the
	 * other or to dataLength.
	 */
	private int sendIndex = 0;
	private int status = 99; // UpgradeFwMonitor.FRM_WAIT_START
	private String fileName = "";
	private int readIndex = 0;
	/**
	 * Has no default, so getLastUpdate returns null on a fresh instance.
	 */
	private Timestamp lastUpdate;
	private int dataLength = 0;

	// device columns of DEVICE_UPGRADE_VIEW
	private int deviceId = 0;
	/**
	 * Declared long, unlike the int ids around it, so values beyond the int range are kept intact.
	 */
	private long apId = 0;
	private int hwId = 0;
	private String serverName = "";
	private String deviceModel = "";
	private String firmwareGroup = "";
	private int capbility = 0;

	public int getUpgradeId() {
		return upgradeId;
	}

	public void setUpgradeId(int upgradeId) {
		this.upgradeId = upgradeId;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public int getPercent() {
		return percent;
	}

	/**
	 * Stored as given; nothing clamps the value to 0..100.
	 */
	public void setPercent(int percent) {
		this.percent = percent;
	}

	public int getSendIndex() {
		return sendIndex;
	}

	public void setSendIndex(int sendIndex) {
		this.sendIndex = sendIndex;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Accepts any int; neither the failure codes nor the waiting codes are checked here.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getReadIndex() {
		return readIndex;
	}

	public void setReadIndex(int readIndex) {
		this.readIndex = readIndex;
	}

	public Timestamp getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Timestamp lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public int getDataLength() {
		return dataLength;
	}

	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public long getApId() {
		return apId;
	}

	public void setApId(long apId) {
		this.apId = apId;
	}

	public int getHwId() {
		return hwId;
	}

	public void setHwId(int hwId) {
		this.hwId = hwId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getFirmwareGroup() {
		return firmwareGroup;
	}

	public void setFirmwareGroup(String firmwareGroup) {
		this.firmwareGroup = firmwareGroup;
	}

	public int getCapbility() {
		return capbility;
	}

	public void setCapbility(int capbility) {
		this.capbility = capbility;
	}
}
