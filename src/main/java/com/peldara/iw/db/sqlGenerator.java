/*
 * Assembles Derby SELECT text for paged, filtered table listings. Callers set the table, optional
 * columns, where clauses, order and a filterContainer, then call getQuery for the rows or
 * getCountQuery for the total. getQuery numbers rows with ROW_NUMBER in a derived table and, when
 * a range is set, wraps it again to keep only rownum values from limitStart to limitEnd inclusive.
 * setFilterColumnAndString reads the filter column's type from database metadata to choose a LIKE
 * or an equality clause. checkInLimit lets a caller decide row by row whether a fetched row falls
 * inside the page.
 */
package com.peldara.iw.db;

import com.peldara.iw.LazyLog;
import com.peldara.iw.ModelViewMapping;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.model.filterContainer;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

//SQL Derby Generator
public class sqlGenerator {
	/**
	 * Per-row verdict from checkInLimit: skip the row, stop reading, or keep it.
	 */
	public static enum limitStatus {
		continueLoop, breakLoop, continueSave
	};

	public String sqlSpace = " ";
	public String selectColumn = "";
	public String selectTable = "";
	public String pageLimit = "";
	public String sql = "";
	/**
	 * Each entry is one condition already padded with spaces; getQuery and getCountQuery join them
	 * with AND, and nothing here removes them.
	 */
	public ArrayList<String> whereArr = new ArrayList<String>();
	public String orderBy = "";

	/**
	 * -1 means no paging; both must be 0 or more for getQuery to add the rownum range.
	 */
	public int limitStart = -1;
	public int limitEnd = -1;
	/**
	 * Read once at construction; when on, each generated query is logged.
	 */
	public boolean sqlDebug = OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_SQL);
	/**
	 * Controls whether getQuery adds the ORDER BY derived from applyfilter.
	 */
	public boolean filterOrderBy = true;
	public filterContainer applyfilter = null;

	public String sortingColumn = "";
	public String sortingClass = "";

	/**
	 * Example: table T, no columns set, one where c = 1, no order, range 1..20 gives SELECT * FROM
	 * ( SELECT ROW_NUMBER () OVER() AS rownum, DATA_TMP.* FROM ( SELECT T.* FROM T WHERE c = 1 )
	 * AS DATA_TMP ) AS TMP2 WHERE rownum >= 1 and rownum <= 20, spacing aside.
	 */
	public String getQuery() {

		boolean hasWhere = false;

		StringBuilder strBuildtmp = new StringBuilder();

		strBuildtmp.delete(0, strBuildtmp.length());
		strBuildtmp.append(sqlSpace); // initial space
		strBuildtmp.append("SELECT ROW_NUMBER () OVER() AS rownum, DATA_TMP.* FROM ( SELECT ");

		// Select
		if (selectColumn.length() > 0) {
			strBuildtmp.append(selectColumn);
		}
		else {
			strBuildtmp.append(selectTable);
			strBuildtmp.append(".");
			strBuildtmp.append("*");
		}

		strBuildtmp.append(sqlSpace);

		// from
		strBuildtmp.append("FROM ");
		strBuildtmp.append(selectTable);
		strBuildtmp.append(sqlSpace);

		// where
		if (hasWhere == false && whereArr.size() > 0) {
			hasWhere = true;
			strBuildtmp.append("WHERE ");
		}

		if (whereArr.size() > 0) {
			for (int i = 0; i < whereArr.size(); i++) {
				if (i != 0) {
					strBuildtmp.append("AND ");
				}

				strBuildtmp.append(whereArr.get(i));
				strBuildtmp.append(sqlSpace);
			}
		}

		// sort order from the applied filter
		if (filterOrderBy) {
			strBuildtmp.append(getOrderByString());
		}

		// sorting
		if (orderBy.length() > 0) {
			strBuildtmp.append(orderBy);
			strBuildtmp.append(sqlSpace);

		}

		strBuildtmp.append(" ) AS DATA_TMP");

		// Both bounds are inclusive: 11 and 20 keep rows 11 through 20, ten rows in all.
		if (limitStart >= 0 && limitEnd >= 0) {
			String limitSql = "SELECT * FROM ( %s ) AS TMP2 WHERE rownum >= %d and rownum <= %d";
			sql = String.format(limitSql, strBuildtmp.toString(), limitStart, limitEnd);
		}
		else {
			sql = strBuildtmp.toString();
		}

		if (sqlDebug) {

			LazyLog.trace(this, sql);

			LazyLog.warning(this, "[SQL][GEN]" + sql.toString());
		}

		return sql;
	}

	/**
	 * Same FROM and WHERE as getQuery but without ordering or paging, so the single totalCount row
	 * counts every match.
	 */
	public String getCountQuery() {

		boolean hasWhere = false;
		StringBuilder strBuildtmp = new StringBuilder();

		strBuildtmp.append(sqlSpace); // initial space
		strBuildtmp.append("SELECT ");

		strBuildtmp.append(sqlSpace);
		strBuildtmp.append("count(*) as totalCount");

		strBuildtmp.append(sqlSpace);

		// from
		strBuildtmp.append("FROM ");
		strBuildtmp.append(selectTable);
		strBuildtmp.append(sqlSpace);

		// where
		if (hasWhere == false && whereArr.size() > 0) {
			hasWhere = true;
			strBuildtmp.append("WHERE ");
		}

		if (whereArr.size() > 0) {
			for (int i = 0; i < whereArr.size(); i++) {
				if (i != 0) {
					strBuildtmp.append("AND ");
				}

				strBuildtmp.append(whereArr.get(i));
				strBuildtmp.append(sqlSpace);
			}
		}
		return strBuildtmp.toString();
	}

	// Set order by column declare
	private String getOrderByString() {

		StringBuilder sql = new StringBuilder("");

		if (applyfilter == null) {
			return "";
		}

		if (applyfilter.sortColumn.length() <= 0) {// No declare sort column
			return "";
		}

		// The table name maps to a model class and the view column maps to that class's column;
		// any empty lookup drops the ORDER BY.
		String className = ModelViewMapping.getClassName(selectTable.toUpperCase());
		if (className.length() <= 0) {
			return "";
		}

		// convert to table define columnName
		String colName = ModelViewMapping.view2model(className, applyfilter.sortColumn.toUpperCase());
		if (colName.length() <= 0) {
			return "";
		}

		sql.append(sqlSpace);
		sql.append(" order by ");
		sql.append(colName);
		sql.append(sqlSpace);

		// A set desc flag sorts descending; otherwise the order is ascending.
		if (applyfilter.desc) {
			sql.append("desc");
		}
		else {
			sql.append("asc");
		}
		sql.append(sqlSpace);
		return sql.toString();
	}

	// Set filter column
	public void setFilterColumnAndString(filterContainer filter) {

		// A null argument keeps the filter set earlier.
		if (filter != null) {
			applyfilter = filter;
		}

		if (applyfilter == null) {
			return;
		}

		// Set next row offset
		setLimitRange(filter.getBeginRecord(), filter.getEndRecord());

		if (filter.filterStr == null) {
			return;
		}

		if (filter.filterColumn == null) {
			return;
		}

		// No filter string
		if (filter.filterStr.length() <= 0) {
			return;
		}
		// No filter Column
		if (filter.filterColumn.length() <= 0) {
			return;
		}

		// look up the filter column's type
		DbUtil dbutil = new DbUtil();
		Connection con = dbutil.getConnection();
		String columnType = "";

		try {
			DatabaseMetaData meta = con.getMetaData();

			// Tries schema APP with upper-case names first, then other case combinations, since
			// metadata lookups match identifiers in their stored case.
			ResultSet res = meta.getColumns(null, "APP", selectTable.toUpperCase(), filter.filterColumn.toUpperCase());

			if (res.next()) {
				columnType = res.getString("TYPE_NAME");
			}

			if (columnType == "") {
				res = meta.getColumns(null, "APP", selectTable.toUpperCase(), filter.filterColumn.toLowerCase());
				if (res.next()) {
					columnType = res.getString("TYPE_NAME");
				}
			}

			if (columnType == "") {
				res = meta.getColumns(null, "APP", selectTable.toLowerCase(), filter.filterColumn.toUpperCase());
				if (res.next()) {
					columnType = res.getString("TYPE_NAME");
				}
			}

			if (columnType == "") {
				res = meta.getColumns(null, "APP", selectTable.toLowerCase(), filter.filterColumn.toUpperCase());
				if (res.next()) {
					columnType = res.getString("TYPE_NAME");
				}
			}

			res.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		finally {
			dbutil.close();
		}

		if (columnType == "") { // can't get column type
			return;
		}

		// Text columns get a substring match: filter abc on column c becomes c like '%abc%'.
		if (columnType.equals("VARCHAR")) {

			// MAC filter values are matched in lower case

			if (filter.filterColumn.toUpperCase().equals("MAC_ADDRESS")) {
				filter.filterStr = filter.filterStr.toLowerCase();
			}

			if (filter.filterColumn.toUpperCase().equals("MAC")) {
				filter.filterStr = filter.filterStr.toLowerCase();
			}

			// escape quotes so the value stays inside the literal
			setWhere(filter.filterColumn + " like '%" + filter.filterStr.replace("'", "''") + "%' ");
		}
		else {
			String filterValue;
			try {
				// Numeric text is normalized, so 1e3 becomes 1000; anything else is compared as a
				// quoted string, so O'Neil becomes 'O''Neil'.
				filterValue = new BigDecimal(filter.filterStr.trim()).toPlainString();
			}
			catch (NumberFormatException e) {
				filterValue = "'" + filter.filterStr.replace("'", "''") + "'";
			}
			setWhere(filter.filterColumn + " = " + filterValue);
		}
	}

	// Set data capture range
	public void setLimitRange(int from, int end) {
		limitStart = from;
		limitEnd = end;
	}

	public String getSelectColumn() {
		return selectColumn;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setSelectColumn(String selectColumn) {
		this.selectColumn = selectColumn;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/**
	 * Pads with spaces so adjacent clauses and the AND keyword stay separated.
	 */
	public void setWhere(String whereStr) {
		whereStr = " " + whereStr + " ";
		whereArr.add(whereStr);
	}

	public String getSelectTable() {
		return selectTable;
	}

	/**
	 * Same effect as setSelectTable.
	 */
	public void setfromTable(String selectTable) {
		this.selectTable = selectTable;
	}

	public void setSelectTable(String selectTable) {
		this.selectTable = selectTable;
	}

	/**
	 * Expects rs on a row of getQuery's output so the rownum column is present; with limits 11 and
	 * 20, rownum 5 gives continueLoop, 15 continueSave and 21 breakLoop.
	 */
	public sqlGenerator.limitStatus checkInLimit(ResultSet rs) {

		if (rs == null) {
			return limitStatus.breakLoop;
		}

		// check limit start and limit end
		if (limitStart == -1 || limitEnd == -1) {
			return limitStatus.continueSave; // always real save data
		}

		int rowNumber = -1;

		try {
			// check with limit and start
			rowNumber = rs.getInt("rownum");
		}
		catch (SQLException e) {
			e.printStackTrace();
			return limitStatus.continueSave;
		}

		if (rowNumber < limitStart) {
			return limitStatus.continueLoop;
		}

		if (rowNumber > limitEnd) { // in current page maximum record
			return limitStatus.breakLoop;
		}

		return limitStatus.continueSave;
	}

	/**
	 * Turning this off keeps applyfilter's sort out of getQuery while the caller's orderBy still
	 * applies.
	 */
	public void setfilterOrderBy(boolean enable) {
		filterOrderBy = enable;
	}
}
