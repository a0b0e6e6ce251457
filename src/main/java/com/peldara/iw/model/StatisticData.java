/*
 * Tallies devices into counters: five RSSI levels, a set of cellular modes plus unknown, and
 * on-line versus off-line. Each counter has an increase method that adds one, a getter, and a
 * setter that replaces the value. A new object starts every counter at 0, so one instance is
 * filled per count. Calling the increase methods twice for the same device counts it twice.
 */
package com.peldara.iw.model;

import java.io.Serializable;

/**
 * Device counts by signal level, cellular mode and on/off-line state (DeviceStatusStatisticParser fills it).
 * Setters are kept so BlazeDS sends the counts to Flex (it skips read-only properties).
 */
public class StatisticData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Signal level buckets. Which RSSI value lands in which bucket is decided by the code that
	 * calls the increase methods, not here.
	 */
	private int rssiUnknown = 0;
	private int rssiBad = 0;
	private int rssiMeh = 0;
	private int rssiGood = 0;
	private int rssiAwesome = 0;
	/**
	 * Cellular mode counters. The names mix a cellular prefix and a cellularMode prefix, and the
	 * getters and setters follow each name exactly.
	 */
	private int cellularGsm = 0;
	private int cellularGprs = 0;
	private int cellularEdge = 0;
	private int cellularModeUmts = 0;
	private int cellularModeUmtsHsdpa = 0;
	private int cellularModeUmtsHspa = 0;
	private int cellularModeUmtsHspaPlus = 0;
	private int cellularModeLte = 0;
	private int cellularModeCdma2000 = 0;
	private int cellularModeEvdo = 0;
	private int cellularLETcat1 = 0;
	/**
	 * Counts devices whose mode matches none of the other cellular counters, as the caller
	 * decides.
	 */
	private int cellularUnknown = 0;
	/**
	 * The on-line and off-line pair is the only one in which a device falls into one of two
	 * counters. getOnLine plus getOffLine gives the number of devices counted, provided the caller
	 * increases exactly one of them per device.
	 */
	private int onLine = 0;
	private int offLine = 0;

	/**
	 * Increase methods add one with no bound, so an int counter wraps past 2147483647.
	 */
	public void increaseRssiUnknown() {
		rssiUnknown++;
	}

	public int getRssiUnknown() {
		return rssiUnknown;
	}

	/**
	 * Setters replace the count outright, so calling one after some increases discards them.
	 */
	public void setRssiUnknown(int rssiUnknown) {
		this.rssiUnknown = rssiUnknown;
	}

	public void increaseRssiBad() {
		rssiBad++;
	}

	public int getRssiBad() {
		return rssiBad;
	}

	public void setRssiBad(int rssiBad) {
		this.rssiBad = rssiBad;
	}

	public void increaseRssiMeh() {
		rssiMeh++;
	}

	public int getRssiMeh() {
		return rssiMeh;
	}

	public void setRssiMeh(int rssiMeh) {
		this.rssiMeh = rssiMeh;
	}

	public void increaseRssiGood() {
		rssiGood++;
	}

	public int getRssiGood() {
		return rssiGood;
	}

	public void setRssiGood(int rssiGood) {
		this.rssiGood = rssiGood;
	}

	public void increaseRssiAwesome() {
		rssiAwesome++;
	}

	public int getRssiAwesome() {
		return rssiAwesome;
	}

	public void setRssiAwesome(int rssiAwesome) {
		this.rssiAwesome = rssiAwesome;
	}

	/**
	 * Each cellular increase adds to its own counter only and leaves the RSSI and on-line counters
	 * untouched.
	 */
	public void increaseCellularGsm() {
		cellularGsm++;
	}

	public int getCellularGsm() {
		return cellularGsm;
	}

	public void setCellularGsm(int cellularGsm) {
		this.cellularGsm = cellularGsm;
	}

	public void increaseCellularGprs() {
		cellularGprs++;
	}

	public int getCellularGprs() {
		return cellularGprs;
	}

	public void setCellularGprs(int cellularGprs) {
		this.cellularGprs = cellularGprs;
	}

	public void increaseCellularEdge() {
		cellularEdge++;
	}

	public int getCellularEdge() {
		return cellularEdge;
	}

	public void setCellularEdge(int cellularEdge) {
		this.cellularEdge = cellularEdge;
	}

	public void increaseCellularModeUmts() {
		cellularModeUmts++;
	}

	public int getCellularModeUmts() {
		return cellularModeUmts;
	}

	public void setCellularModeUmts(int cellularModeUmts) {
		this.cellularModeUmts = cellularModeUmts;
	}

	public void increaseCellularModeUmtsHsdpa() {
		cellularModeUmtsHsdpa++;
	}

	public int getCellularModeUmtsHsdpa() {
		return cellularModeUmtsHsdpa;
	}

	public void setCellularModeUmtsHsdpa(int cellularModeUmtsHsdpa) {
		this.cellularModeUmtsHsdpa = cellularModeUmtsHsdpa;
	}

	public void increaseCellularModeUmtsHspa() {
		cellularModeUmtsHspa++;
	}

	public int getCellularModeUmtsHspa() {
		return cellularModeUmtsHspa;
	}

	public void setCellularModeUmtsHspa(int cellularModeUmtsHspa) {
		this.cellularModeUmtsHspa = cellularModeUmtsHspa;
	}

	public void increaseCellularModeUmtsHspaPlus() {
		cellularModeUmtsHspaPlus++;
	}

	public int getCellularModeUmtsHspaPlus() {
		return cellularModeUmtsHspaPlus;
	}

	public void setCellularModeUmtsHspaPlus(int cellularModeUmtsHspaPlus) {
		this.cellularModeUmtsHspaPlus = cellularModeUmtsHspaPlus;
	}

	public void increaseCellularModeLte() {
		cellularModeLte++;
	}

	public int getCellularModeLte() {
		return cellularModeLte;
	}

	public void setCellularModeLte(int cellularModeLte) {
		this.cellularModeLte = cellularModeLte;
	}

	public void increaseCellularModeCdma2000() {
		cellularModeCdma2000++;
	}

	public int getCellularModeCdma2000() {
		return cellularModeCdma2000;
	}

	public void setCellularModeCdma2000(int cellularModeCdma2000) {
		this.cellularModeCdma2000 = cellularModeCdma2000;
	}

	public void increaseCellularModeEvdo() {
		cellularModeEvdo++;
	}

	public int getCellularModeEvdo() {
		return cellularModeEvdo;
	}

	public void setCellularModeEvdo(int cellularModeEvdo) {
		this.cellularModeEvdo = cellularModeEvdo;
	}

	public void increaseCellularLETcat1() {
		cellularLETcat1++;
	}

	public int getCellularLETcat1() {
		return cellularLETcat1;
	}

	public void setCellularLETcat1(int cellularLETcat1) {
		this.cellularLETcat1 = cellularLETcat1;
	}

	public void increaseCellularUnknown() {
		cellularUnknown++;
	}

	public int getCellularUnknown() {
		return cellularUnknown;
	}

	public void setCellularUnknown(int cellularUnknown) {
		this.cellularUnknown = cellularUnknown;
	}

	/**
	 * Adds one on-line device. Off-line devices are counted separately by increaseOffLine.
	 */
	public void increaseOnLine() {
		onLine++;
	}

	public int getOnLine() {
		return onLine;
	}

	public void setOnLine(int onLine) {
		this.onLine = onLine;
	}

	public void increaseOffLine() {
		offLine++;
	}

	public int getOffLine() {
		return offLine;
	}

	public void setOffLine(int offLine) {
		this.offLine = offLine;
	}
}
