/*
 * Serializable holder of one device signal sample, with a getter and setter for each field: MAC,
 * record time, location, RSSI, SNR, cellular mode as a number and as text, on-line state, and WAN
 * TX and RX counters.
 */
package com.peldara.iw.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * One signal history sample of a device (table HISTORY).
 */
public class SignalRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String macAddress = "";
	/**
	 * The only field without a default, so it is null until setRecordTime is called.
	 */
	private Timestamp recordTime;
	/**
	 * Text fields default to N/A, so a record without them still has something to show.
	 */
	private String location = "N/A";
	/**
	 * Numbers default to 0, which for onLine reads as off-line.
	 */
	private int rssi = 0;
	private int snr = 0;
	private int cellularMode = 0;
	private String cellularModeStr = "N/A";
	private int onLine = 0; // DEVICE_STATUS, 1 = on-line
	/**
	 * The WAN counters are long, so values beyond the int range fit.
	 */
	private long wanTX = 0;
	private long wanRX = 0;

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public Timestamp getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(Timestamp recordTime) {
		this.recordTime = recordTime;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public int getSnr() {
		return snr;
	}

	public void setSnr(int snr) {
		this.snr = snr;
	}

	public int getCellularMode() {
		return cellularMode;
	}

	public void setCellularMode(int cellularMode) {
		this.cellularMode = cellularMode;
	}

	public String getCellularModeStr() {
		return cellularModeStr;
	}

	public void setCellularModeStr(String cellularModeStr) {
		this.cellularModeStr = cellularModeStr;
	}

	public int getOnLine() {
		return onLine;
	}

	public void setOnLine(int onLine) {
		this.onLine = onLine;
	}

	public long getWanTX() {
		return wanTX;
	}

	public void setWanTX(long wanTX) {
		this.wanTX = wanTX;
	}

	public long getWanRX() {
		return wanRX;
	}

	public void setWanRX(long wanRX) {
		this.wanRX = wanRX;
	}
}
