package com.peldara.iw.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A paging result for Flex: the rows of the requested page, the number of rows that match the
 * filter on all pages, and the request it answers.
 */
@SuppressWarnings("rawtypes")
public class filterListContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	public List records = new ArrayList();
	/**
	 * totalCount is for all matching rows, while records holds only the current page. With 20 rows
	 * a page and totalCount 45, there are three pages.
	 */
	public int totalCount = 0;
	/**
	 * This field stays null until the request being answered is set.
	 */
	public filterContainer filterData = null;

	public List getRecords() {
		return records;
	}

	public void setRecords(List records) {
		this.records = records;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public filterContainer getFilterData() {
		return filterData;
	}

	public void setFilterData(filterContainer filterData) {
		this.filterData = filterData;
	}
}
