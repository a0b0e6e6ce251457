package com.peldara.iw.model;

import java.io.Serializable;

/**
 * A paging request from Flex: which rows (beginRecord..endRecord, 1-based, both inclusive; -1 = all),
 * a filter (filterColumn is a column of the queried table or view, filterStr the text to look for)
 * and the sort order (sortColumn: a property of sortClass or a column of the view; see ModelViewMapping).
 */
public class filterContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	public String filterColumn = "";
	public String filterStr = "";
	public String sortColumn = "";
	public String sortClass = "";
	public boolean desc = false;
	/**
	 * With beginRecord 21 and endRecord 40, the page holds the 20 rows from 21 through 40. The
	 * defaults of -1 and -1, with desc false, ask for all rows in ascending order.
	 */
	public int beginRecord = -1;
	public int endRecord = -1;

	public String getFilterColumn() {
		return filterColumn;
	}

	public void setFilterColumn(String filterColumn) {
		this.filterColumn = filterColumn;
	}

	public String getFilterStr() {
		return filterStr;
	}

	public void setFilterStr(String filterStr) {
		this.filterStr = filterStr;
	}

	public String getSortColumn() {
		return sortColumn;
	}

	public void setSortColumn(String sortColumn) {
		this.sortColumn = sortColumn;
	}

	public String getSortClass() {
		return sortClass;
	}

	public void setSortClass(String sortClass) {
		this.sortClass = sortClass;
	}

	public boolean getDesc() {
		return desc;
	}

	public void setDesc(boolean desc) {
		this.desc = desc;
	}

	public int getBeginRecord() {
		return beginRecord;
	}

	public void setBeginRecord(int beginRecord) {
		this.beginRecord = beginRecord;
	}

	public int getEndRecord() {
		return endRecord;
	}

	public void setEndRecord(int endRecord) {
		this.endRecord = endRecord;
	}
}
