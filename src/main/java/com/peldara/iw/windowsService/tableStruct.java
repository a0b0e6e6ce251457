package com.peldara.iw.windowsService;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scheme of one DB table, read from the DB meta data (DbTransferTool).
 */
public class tableStruct {
	public String tableName;
	public String tableType;
	public String primaryKey = null;
	public ConcurrentHashMap<String, columnStruct> ColumnsMap = new ConcurrentHashMap<String, columnStruct>();

	public tableStruct(String tableName, String tableType) {
		this.tableName = tableName;
		this.tableType = tableType;
	}

	/**
	 * Column names separated by ",", auto increment columns only when withAutoIncrement.
	 */
	public String getColumnString(boolean withAutoIncrement) {
		StringBuilder columns = new StringBuilder();
		Iterator<columnStruct> it = ColumnsMap.values().iterator();
		while (it.hasNext()) {
			columnStruct column = it.next();
			if (column.isAutoIncreemant && !withAutoIncrement) {
				continue;
			}
			if (columns.length() > 0) {
				columns.append(",");
			}
			columns.append(column.columnName);
		}
		return columns.toString();
	}
}
