package com.peldara.iw.windowsService;

/**
 * Scheme of one DB column, read from the DB meta data (DbTransferTool).
 */
public class columnStruct {
	public String columnName;
	public String columnType;
	public int columnLength;
	/**
	 * Counts as nullable until set otherwise.
	 */
	public String nullAble = "YES";
	public boolean isPrimaryKey = false;
	public boolean isAutoIncreemant = false;

	public columnStruct(String columnName, String columnType, int columnLength) {
		this.columnName = columnName;
		this.columnType = columnType;
		this.columnLength = columnLength;
	}

	/**
	 * Only exactly "YES" gives true; null, "yes" or "NO" give false.
	 */
	public void setIsAutoIncreemant(String isAutoIncreemant) {
		this.isAutoIncreemant = "YES".equals(isAutoIncreemant);
	}
}
