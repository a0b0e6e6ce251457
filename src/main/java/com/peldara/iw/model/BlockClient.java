/*
 * Plain serializable holder of one block or allow rule, with a getter and setter for each field: a
 * group id, the first and last LAN IP of the range, the mode and a description.
 */
package com.peldara.iw.model;

import java.io.Serializable;

/**
 * One row of the block/allow list (table BLOCK_ACTION): an IP range and its mode
 * (BlockAction.BLOCK or BlockAction.ACCEPT).
 */
public class BlockClient implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * mode starts at -1 until setMode is called. The strings start empty rather than null, so a
	 * new object reads as an empty range with no description.
	 */
	private int group_ID = 0;
	private String lan_IP_start = "";
	private String lan_IP_end = "";
	private int mode = -1;
	private String description = "";

	public int getGroup_ID() {
		return group_ID;
	}

	public void setGroup_ID(int group_ID) {
		this.group_ID = group_ID;
	}

	public String getLan_IP_start() {
		return lan_IP_start;
	}

	public void setLan_IP_start(String lan_IP_start) {
		this.lan_IP_start = lan_IP_start;
	}

	public String getLan_IP_end() {
		return lan_IP_end;
	}

	public void setLan_IP_end(String lan_IP_end) {
		this.lan_IP_end = lan_IP_end;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
