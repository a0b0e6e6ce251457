/*
 * Brings the tables of a destination Derby database up to date with a source database on the same
 * local network server. compareTableSechma first loads the destination tables and columns into
 * dstTablesMap. It then walks the source tables and adds to the destination each column it lacks,
 * through ALTER TABLE. When isCopyData is set, it also replaces each matching table's rows through
 * a Derby export file, and merges PROPERTY key by key. createConnection must have opened all four
 * connections before any of this runs, and destory releases them.
 */
package com.iw.tool;

import com.peldara.iw.LazyLog;
import com.peldara.iw.windowsService.columnStruct;
import com.peldara.iw.windowsService.tableStruct;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DbTransferTool {
	/**
	 * Destination tables keyed by table name, each holding its columns keyed by column name;
	 * filled by querySechmaToMap, grown as columns are added, and cleared by destory.
	 */
	public final ConcurrentHashMap<String, tableStruct> dstTablesMap = new ConcurrentHashMap<String, tableStruct>();
	private static String driverName = "org.apache.derby.jdbc.ClientDriver";
	private static String uri = "jdbc:derby://localhost:1527/";
	 private Connection srcConnection;
	 private Connection dstConnection;
	 /**
	  * A second connection per database lets metadata queries run while a table result set on the
	  * first connection is still being read, and carries the manual-commit DDL, delete and
	  * import/export work.
	  */
	 private Connection srcConnectionTmp;
	 private Connection dstConnectionTmp;
	 /**
	  * Only the no-arg constructor creates the document and its "OnCellCentral" root; with the
	  * two-arg constructor both stay null.
	  */
	 public  Document document;
	 public  Element root;
	 /**
	  * When true, compareTableSechma also copies row data after aligning columns.
	  */
	 public boolean isCopyData; 
	
	/**
	 * Connection failures are only printed, so the object is built even when some connections are
	 * still null.
	 */
	public DbTransferTool(String src,String dst) {
		this.createConnection(src, dst);
		this.isCopyData = false;
	}
	
	/**
	 * Opens no connections; createConnection must be called before any database method.
	 */
	public DbTransferTool() {
		this.isCopyData = false;
		//create  xml 
		this.document =  DocumentHelper.createDocument();
		this.root = document.addElement("OnCellCentral"); 
	}
	
	/**
	 * open connections to the source and destination db 
	 * @return
	 */
	public boolean createConnection(String  src,String dst){
	        try {  
	            Class.forName(driverName);  
	            srcConnection = DriverManager.getConnection(uri+src);
	            dstConnection = DriverManager.getConnection(uri+dst);
	            srcConnectionTmp = DriverManager.getConnection(uri+src);
	            dstConnectionTmp = DriverManager.getConnection(uri+dst);
	            return true;
	     }catch (ClassNotFoundException e) {  
	            e.printStackTrace();  
	            return false;
	        } catch (SQLException e) {
	          	            e.printStackTrace();
	            return false;
	        }
	}
	
	public boolean destory(){
		//close database connection
		this.dstTablesMap.clear();
		// The map is cleared before closing, so it is empty even when a close fails.
		return this.closeconnection();
	}
	
	/**
	 * close all database connection 
	 * @return
	 */
	public boolean closeconnection(){
		// Connections are closed in order and the first SQLException stops the rest and returns
		// false.
		try {
			srcConnection.close();
			dstConnection.close();
			srcConnectionTmp.close();
			dstConnectionTmp.close();
			dstConnectionTmp = null;
			dstConnection = null;
			srcConnectionTmp = null;
			dstConnectionTmp = null;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	
	/**
	 * compare table secham,
	 * table in src db can contain table and column for new version 
	 * @return
	 */
	public boolean compareTableSechma(){
		// Loads the destination schema first so every source table and column can be looked up in
		// dstTablesMap; any SQLException aborts the remaining tables and returns false.
		try {
			/*
			 * first query table sechma, second upate column  feature 
			 */
			ResultSet rsDstcolumn = this.querySechmaToMap(); 
			//query table name form src Db for
			DatabaseMetaData mdSrc = srcConnection.getMetaData();
			DatabaseMetaData mdSrcTmp = srcConnectionTmp.getMetaData();
			// Only schema APP is examined, on both sides.
			ResultSet rsSrcTables = mdSrc.getTables(null, "APP", "%", null); 
			
			while (rsSrcTables.next()) {
				String TableName = rsSrcTables.getString("TABLE_NAME");
				if(TableName == null){
					continue;
				}
				
				// Views have no rows or columns to add, so they are skipped.
				if (rsSrcTables.getString("TABLE_TYPE").equals("VIEW")){
					continue;
				}
				
				tableStruct table = dstTablesMap.get(TableName);
				// Tables present only in the source are not created in the destination.
				if(table == null ){
					continue;
				}
				columnStruct column = null;
				/*
				 * check by column 
				 */
				ResultSet rsColumnTmp  = mdSrcTmp.getColumns(null, "APP", TableName, "%"); 
				while(rsColumnTmp.next()){
					String columnname = rsColumnTmp.getString("COLUMN_NAME");
					column = table.ColumnsMap.get(columnname);
					// Column names match by exact string key, so a column already in the
					// destination is left as it is.
					if (table.ColumnsMap.get(columnname) != null){
						continue;
					}
					/*
					 * here add column ,then refesh column Map,  add  src to dst table 
					 */
					column = addResIntoTableColumnMap(rsColumnTmp, table);
					putColumnIntoMap(rsDstcolumn, this.dstTablesMap);
					if(this.addColumntoDstTable(table.tableName, column) == false){
						// Removes the column again so the map keeps matching the real destination
						// table.
						table.ColumnsMap.remove(column.columnName); 
						continue;
					}
				}
				// DEVICE_MODEL_NAME_FK never has its data copied.
				if ( this.isCopyData == true && !table.tableName.equals("DEVICE_MODEL_NAME_FK")   ){
					if(table.tableName.equals("PROPERTY")){
						/*
						 * here same table do not update added 
						 * 
						 */
						this.propertyProcess();
						// PROPERTY is merged instead of wiped and re-imported, so keys found only
						// in the destination survive.
						continue;
					}
					
					this.copyDataFromSrcToDst(table) ;
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * merge PROPERTY rows from the src db into the dst db
	 * @return
	 */
	public boolean propertyProcess(){
		// Reads every source PROPERTY row and writes through dstConnection: an existing key is
		// updated, a missing one inserted; the first exception is logged and ends the loop.
		if(srcConnectionTmp == null){
			return false;
		}
		
		try {
			String sql="select * from PROPERTY";
			PreparedStatement pstmt = this.srcConnectionTmp.prepareStatement(sql);
			ResultSet rs = pstmt.executeQuery();
			while( rs.next()){
				String key = rs.getString("P_KEY");
				String value = rs.getString("P_VALUE");
				if (this.isInDstProperty(key)){
					this.updateProperty(key, value);
				}else{
					this.addProperty(key, value);
				}				
			}
		} catch (Exception e) {
			LazyLog.warning(this,"sq1 exception, matain  PROPERTY e="+e.toString());
		}
		return false;
	}
	
	
	public boolean updateProperty(String key,String value){
		try {
			// Value is bound to the first placeholder and key to the second, matching the SET and
			// WHERE order.
			String sql = "update property set P_VALUE = ? where P_KEY = ?";
			PreparedStatement pstmt = this.dstConnection.prepareStatement(sql);
			pstmt.setString(1, value);
			pstmt.setString(2, key);		
			pstmt.executeUpdate();
			return true;
		} catch (Exception e) {
			LazyLog.warning(this,"update property e="+e.toString());
		}
		return false;
	}
	
	public boolean addProperty(String key,String value){
		
		try {
			// The column list puts P_VALUE first, so the value is bound at index 1.
			String sql = "insert into property(P_VALUE,P_KEY) values(?,?)";
			PreparedStatement pstmt = this.dstConnection.prepareStatement(sql);
			pstmt.setString(1, value );
			pstmt.setString(2, key);
			pstmt.executeUpdate();
			return true;
		} catch (Exception e) {
			LazyLog.warning(this,"update property e="+e.toString());
		}
		
		return false;
	}
	
	public boolean isInDstProperty(String pKey){
		if(this.dstConnection == null){
			return false;
		}
		
		try {
			String sql = "select *  from PROPERTY where P_KEY = ? ";
			PreparedStatement pstmt = this.dstConnection.prepareStatement(sql);
			pstmt.setString(1, pKey);
			ResultSet rs = pstmt.executeQuery();
			// Any matching row counts as present.
			if (rs.next()){
				return true;
			}else{
				return false;
			}
		} catch (Exception e) {
			// A failed query falls through to false, so propertyProcess then tries an insert.
			LazyLog.warning(this,"sq1 exception, matain  PROPERTY e= "+e.toString());
		}
		
		return false;
	}
	
	
	public ResultSet querySechmaToMap() throws SQLException{
		
		ResultSet rsDstTables,rsDstPrimaryKey,rsDstcolumn;
		DatabaseMetaData mdDst = this.dstConnection.getMetaData();
		// Table rows come from dstConnection while the primary-key queries use dstConnectionTmp,
		// so the open table result set is not disturbed.
		rsDstTables =mdDst.getTables(null, "APP", "%", null);  
		DatabaseMetaData matadDst = this.dstConnectionTmp.getMetaData();
		while (rsDstTables.next()) {
			if (rsDstTables.getString("TABLE_TYPE").equals("VIEW"))
				continue;
			tableStruct tbs = new tableStruct(rsDstTables.getString("TABLE_NAME"),rsDstTables.getString("TABLE_TYPE"));
			rsDstPrimaryKey = matadDst.getPrimaryKeys(null, "APP", rsDstTables.getString("TABLE_NAME"));  
			// When several primary-key rows come back, the last row's PK_NAME is the one kept.
			while(rsDstPrimaryKey.next()){
				tbs.primaryKey = rsDstPrimaryKey.getString("PK_NAME");
			}
			this.dstTablesMap.put(tbs.tableName, tbs);
		}
		
		/*
		 * query for column info
		 */
		mdDst=this.dstConnection.getMetaData();
		// A single query for all columns of every APP table; putColumnIntoMap drops the rows whose
		// table is not in the map, and it reads this result set through before it is returned.
		rsDstcolumn = mdDst.getColumns(null, "APP", "%", "%");  
		this.putColumnIntoMap(rsDstcolumn, this.dstTablesMap);
		return rsDstcolumn;
	}
	
	/*
	 * add column into table
	 */
	private  boolean addColumntoDstTable(String tableName,columnStruct column) throws SQLException{
		// Builds DDL such as "ALTER TABLE USERS ADD COLUMN EMAIL VARCHAR(64)  NOT NULL DEFAULT
		// 'N/A' " for a non-nullable VARCHAR of size 64.
		Statement pstmt = null;
		String SpaceStr = " ";
		String sql ="ALTER TABLE ";	
		sql = sql+tableName;
		sql = sql+" ADD COLUMN ";
		sql = sql+column.columnName+SpaceStr;
		boolean isVarchar = column.columnType.equals("VARCHAR");
		if(isVarchar){
			sql = sql+column.columnType+"("+column.columnLength+")"+SpaceStr;
		}else{
			sql = sql+column.columnType+SpaceStr;
		}
		
		// A NOT NULL column needs a default for the rows already in the table: 'N/A' for VARCHAR,
		// 0 for any other type.
		if (column.nullAble.equals("NO"))
		{
			if(isVarchar){
				sql = sql+" NOT NULL DEFAULT 'N/A' ";
			}else{
				sql = sql+" NOT NULL DEFAULT 0 ";
			}
		}
		
		try {
			// Auto-commit is off so the ALTER is committed here or rolled back on failure; a
			// failure returns false, though an exception from rollback itself propagates.
			this.dstConnectionTmp.setAutoCommit(false);
			pstmt=dstConnectionTmp.createStatement();
			pstmt.executeUpdate(sql);
			pstmt.close();
			this.dstConnectionTmp.commit();
			return true;
		} catch (SQLException e) {
			this.dstConnectionTmp.rollback();
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean cleanTable(String TableName){
		PreparedStatement pstmt;
		if(this.dstConnectionTmp == null) return false;
		try {
			String sql = "DELETE FROM "+TableName;
			pstmt = this.dstConnectionTmp.prepareStatement(sql);
			// Returns false both when the table was already empty and on error;
			// copyDataFromSrcToDst ignores the result.
			if(pstmt.executeUpdate() == 0)
			{
				return false;
			}
			return true;			
		} catch (Exception e) {
			LazyLog.warning(this, "sq1 exception, clean  "+TableName+" e="+e.toString());
			return false;
		}
	}

	/**
	 * export the table from the src db to a file and import it into the dst db
	 * @param table
	 * @return
	 * @throws SQLException
	 */
	private boolean  copyDataFromSrcToDst(tableStruct table) throws SQLException{
		 
		CallableStatement CSrcStat,CDstStat;
		
		String tableName = table.tableName;
		// The same column list drives both the export query and the import, so the file's fields
		// line up with the destination columns by position.
		String columnString = table.getColumnString(false);
		
		// The export file is named after the table, e.g. PROPERTY.bakupFile, and is deleted only
		// after a successful import.
		File file = new File(tableName+".bakupFile");
		String ExportString = "select "+ columnString +" from " + tableName  ;

		try {
			this.srcConnectionTmp.setAutoCommit(false);
			// The three nulls use Derby's default column delimiter, character delimiter and
			// codeset.
			CSrcStat = this.srcConnectionTmp.prepareCall
	            ("CALL SYSCS_UTIL.SYSCS_EXPORT_QUERY(?, ?, null, null, null)");

	        	CSrcStat.setString( 1, ExportString);
	         	CSrcStat.setString( 2, file.getName()); 	  

		        CSrcStat.execute();
		        this.srcConnectionTmp.commit();
		        CSrcStat.close();
			 
		} catch (SQLException e) {
			this.srcConnectionTmp.rollback();
			e.printStackTrace();
			return false;
		}
		 
		// Auto-commit is turned off before cleanTable, so the delete is committed together with
		// the import and rolled back with it when the import fails.
		this.dstConnectionTmp.setAutoCommit(false);
		this.cleanTable(tableName);
		try {
			this.dstConnectionTmp.setAutoCommit(false);
			 // The final argument 0 selects append mode; the table was just emptied, so the result
			 // is a full copy of the exported rows.
			 CDstStat  = dstConnectionTmp.prepareCall
					          ("CALL SYSCS_UTIL.SYSCS_IMPORT_DATA(null,?,?,null,?, null, null, null, 0)");

			 		  
			   CDstStat.setString( 1, tableName ); 
			   CDstStat.setString( 2, columnString ); 
				    
			   CDstStat.setString( 3, file.getName()); 
			   CDstStat.execute();
		       this.dstConnectionTmp.commit();
		       CDstStat.close();	       
            file.delete();
            return true;
		}catch (SQLException e) {
			this.dstConnectionTmp.rollback();
			e.printStackTrace();
			return false;
		}
	}
	
	
	public boolean putColumnIntoMap (ResultSet rst,ConcurrentHashMap<String, tableStruct> tablesMap){
		try {
			tableStruct tb ;
			while(rst.next()){
				// Rows for tables missing from the map, such as views, are skipped.
				tb = tablesMap.get(rst.getString("TABLE_NAME"));
				if (tb == null){
					continue;
				}
				addResIntoTableColumnMap(rst,tb);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	private columnStruct addResIntoTableColumnMap(ResultSet rst, tableStruct tb) throws SQLException{
		// Reads the current row of a column metadata result set, so the caller must already have
		// moved the cursor onto a row.
		columnStruct cloumn = new columnStruct(rst.getString("COLUMN_NAME"),
				 rst.getString("TYPE_NAME"),rst.getInt("COLUMN_SIZE"));
		 
		 cloumn.nullAble = rst.getString("IS_NULLABLE");
		 cloumn.setIsAutoIncreemant(rst.getString("IS_AUTOINCREMENT"));
		 
		 // A column is marked primary key only when its name equals the table's stored primaryKey
		 // value.
		 if(tb.primaryKey != null && tb.primaryKey.equals(rst.getString("COLUMN_NAME")) ){
			 cloumn.isPrimaryKey = true;
		 }else{
			 cloumn.isPrimaryKey = false;
		 }
		 // Replaces any earlier entry of the same name.
		 tb.ColumnsMap.put(cloumn.columnName, cloumn);
		return cloumn;
	}
	
	public boolean compareDb(){
		
		return false;
	}
}
