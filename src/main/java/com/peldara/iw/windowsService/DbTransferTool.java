/*
 * Connects to two Derby databases on the local network server, loads the destination's tables,
 * primary keys and columns into dstTablesMap, then walks the source's tables. For each table both
 * databases share, any source column the destination lacks is added with ALTER TABLE. When
 * isCopyData is set, the same pass also copies rows: PROPERTY rows are merged key by key, and
 * other tables are exported from the source to a file and imported into the emptied destination
 * table. Each database is reached through two connections, and the queries below are split between
 * them. createConnection must have opened all four connections before compareTableSechma runs, and
 * destory closes them.
 */
package com.peldara.iw.windowsService;

import com.peldara.iw.LazyLog;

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

/**
 * Manage Derby DB, compare table scheme between a source DB
 * and a destination DB. 
 * 
 *
 */
public class DbTransferTool {
	
	/**
	 * Keyed by TABLE_NAME exactly as the destination metadata reports it, so lookups with source
	 * table names are case-sensitive; filled by querySechmaToMap, read by compareTableSechma, and
	 * cleared only by destory.
	 */
	public final  ConcurrentHashMap<String, tableStruct> dstTablesMap = new ConcurrentHashMap<String, tableStruct>();;
	private static String driverName = "org.apache.derby.jdbc.ClientDriver";	
	
	private static String uri = "jdbc:derby://localhost:1527/";
	
	
	/**
	 * The plain connections list tables, read destination columns and write PROPERTY; the Tmp ones
	 * read primary keys, source columns and source PROPERTY, and run ALTER, DELETE, export and
	 * import. All four are null until createConnection assigns them.
	 */
	private Connection srcConnection;
	private Connection dstConnection;
	private Connection srcConnectionTmp;
	private Connection dstConnectionTmp;

	/**
	 * Built only by the no-argument constructor, as an empty XML document with an OnCellCentral
	 * root; the two-argument constructor leaves both null.
	 */
	public Document document;
	public Element root;
	/**
	 * False after either constructor; when true, compareTableSechma copies rows after aligning
	 * each shared table's columns.
	 */
	public boolean isCopyData;
	
	/************************************************************************************************************************/
	public DbTransferTool(String src,String dst)
	{
		// createConnection's result is not passed on, so a failed connection shows up later as a
		// null connection field.
		createConnection(src, dst);
		isCopyData = false;
	}
	
	/**
	 * Leaves all connections null; createConnection must be called before any database method.
	 */
	public DbTransferTool()
	{
		isCopyData = false;
		document = DocumentHelper.createDocument();  
		root = document.addElement("OnCellCentral");
	}
	
	/************************************************************************************************************************/
	public boolean createConnection(String src,String dst)
	{
        try { 
			// Opens the four connections in field order; if one throws SQLException the method
			// returns false, and the connections opened before it stay assigned.
			Class.forName(driverName);
			srcConnection = DriverManager.getConnection(uri+src);
			dstConnection = DriverManager.getConnection(uri+dst);
			srcConnectionTmp =  DriverManager.getConnection(uri+src);
			dstConnectionTmp = DriverManager.getConnection(uri+dst);
        } catch (ClassNotFoundException e) { 
           e.printStackTrace(); 
       } catch(SQLException  e2 ) {
    	   e2.printStackTrace(); 
    	   return false;
       }
        return true;
	}
	
	public boolean destory()
	{
		// Emptying the map first means a later compare on new connections rebuilds the table list
		// from scratch.
		dstTablesMap.clear();
		return closeconnection();
	}
	
	public boolean closeconnection()
	{
		try
		{
			// Requires all four connections to be set. If a close throws, the later connections
			// stay open, all four fields keep their values and false is returned.
			srcConnection.close();
			dstConnection.close();
			srcConnectionTmp.close();
			dstConnectionTmp.close();
			srcConnection=null;
			dstConnection=null;
			srcConnectionTmp = null;
			dstConnectionTmp = null;
		} catch(SQLException  e2 ) {
    	   e2.printStackTrace(); 
    	   return false;
       }
		return true;
	}
	
	/**
	 * Load and compare schemes in two versions of Derby. 
	 * @return
	 */
	public boolean compareTableSechma()
	{
		//get column between table for dst
		try {
			// Must run first: it fills dstTablesMap with the destination's tables and columns,
			// which the loop below uses to decide which source tables and columns already exist
			// there.
			ResultSet rsDstcolumn = querySechmaToMap();
			DatabaseMetaData mdSrc = srcConnection.getMetaData();
			DatabaseMetaData mdSrcTmp = srcConnectionTmp.getMetaData();
			// Returns all objects in the source's APP schema; views are skipped below, and so is
			// any table missing from the destination, so no table is ever created.
			ResultSet rsSrcTables = mdSrc.getTables(null, "APP", "%",  
					null);
			while (rsSrcTables.next()) {  
				
		        String TableName = rsSrcTables.getString("TABLE_NAME");
		        if(TableName == null){
		        	continue;
		        }
		        String tableType = rsSrcTables.getString("TABLE_TYPE");
		        if(tableType.equals("VIEW")){
		        	continue;
		        }
		        //get is exist in dst db
		        tableStruct table = dstTablesMap.get(TableName);
		        if(table == null){
		        	//not in dst db, skip it.
		        	continue;
		        }
		        
		        ResultSet rsColumnTmp = mdSrcTmp.getColumns(null, "APP", TableName, "%");
		        
		        // For each source column not already in the destination map (exact name match),
		        // its metadata is copied into the table's map and an ALTER TABLE is issued.
		        while(rsColumnTmp.next()) {
		               String columnname  = rsColumnTmp.getString("COLUMN_NAME");
		               columnStruct column = table.ColumnsMap.get(columnname);
		               if(table.ColumnsMap.get(columnname) != null){
		            	 //find in dst column,
		            	 //do nothing
		            	 continue;
		              }
		              //can't find the column in dst table 
		            column = addResIntoTableColumnMap(rsColumnTmp, table);
		            putColumnIntoMap(rsDstcolumn, dstTablesMap);
		            //something wrong, add column fail. skip this column
		            if(addColumntoDstTable(table.tableName,column) == false ){
		            	// Removing the entry keeps ColumnsMap listing only columns the destination
		            	// really has.
		            	table.ColumnsMap.remove(column.columnName);		            
		            	
		            }

		         }
		        
		        //move data from src to dst 
		        if(isCopyData){
		        	//DeviceModelName refer to this table, do nothing
		        	if(table.tableName.equals("DEVICE_MODEL_NAME_FK")){
		        		continue;
		        	}
		        	
		        	if(table.tableName.equals("PROPERTY")){
		        		// PROPERTY is merged row by row instead of going through
		        		// copyDataFromSrcToDst, so destination keys absent from the source are
		        		// kept rather than wiped by cleanTable.
		        		propertyProcess(); 
		        		continue;		        		
		        	}
		        	copyDataFromSrcToDst(table);
		        	
		        }
		        
			}
		} catch (SQLException e) {
			// An SQLException escaping any step ends the pass with false; work already committed
			// for earlier tables stays.
			e.printStackTrace();
			return false;
		}
		return true;
		
	}
	
	public boolean isInDstProperty(String pKey)
	{
		// Returns false when the key is absent, when there is no connection, and when the query
		// fails, so propertyProcess treats all three as a new key and tries an insert.
		if(dstConnection == null){
			return false;
		}
		try {
			String sql = "select *  from PROPERTY where P_KEY = ? ";
			PreparedStatement  pstmt = dstConnection.prepareStatement(sql);

			pstmt.setString(1, pKey);

			ResultSet   rs = pstmt.executeQuery();
			if(rs.next() == false){
				return false;
			}
		} catch (Exception e) {
			LazyLog.warning(
					this,
					"sq1 exception, maintain  PROPERTY e= " + e.toString());
			return false;
		}
		return true;
	}
	
	public boolean addProperty(String key,String value)
	{
		try {
			String sql = "insert into property(P_VALUE,P_KEY) values(?,?)";
			// dstConnection is never taken out of JDBC's default auto-commit mode here, so each
			// insert commits on its own; any failure, such as a constraint violation, is logged
			// and returns false.
			PreparedStatement  pstmt = dstConnection.prepareStatement(sql);
			pstmt.setString(1, value);
			pstmt.setString(2, key);
			pstmt.executeUpdate();

		} catch (Exception e) {
			LazyLog.warning(
					this,
					"update property e="
							+ e.toString());
			return false;
		}
		return true;
	}
	
	public boolean updateProperty(String key,String value)
	{
		try {
			// Changes every row with this P_KEY; a key with no rows changes nothing and still
			// returns true, because the update count is not checked.
			String sql = "update property set P_VALUE = ? where P_KEY = ?";
			PreparedStatement  pstmt = dstConnection.prepareStatement(sql);
			pstmt.setString(1, value);
			pstmt.setString(2, key);
			pstmt.executeUpdate();

		} catch (Exception e) {
			LazyLog.warning(
					this,
					"update property e="
							+ e.toString());
			return false;
		}
		return true;
	}
	
	public boolean propertyProcess()
	{
		if(srcConnectionTmp == null){
			return false;
		}
		try {
			String sql = "select * from PROPERTY";
			PreparedStatement  pstmt = srcConnectionTmp.prepareStatement(sql);

			ResultSet   rs = pstmt.executeQuery();
			// Each source row is checked against the destination first: an existing key has its
			// value overwritten, a new one is inserted. Each write commits by itself, so a failure
			// midway leaves earlier rows applied.
			while (rs.next()) {
					//check if this key is in dst property table
					String key = rs.getString("P_KEY");
					String value = rs.getString("P_VALUE");
					if(isInDstProperty(key)){
						//update
						updateProperty(key, value);
					}else{
						//add
						addProperty(key, value);							
					}
			}
		} catch (Exception e) {
			LazyLog.warning(
					this,
					"sq1 exception, maintain  PROPERTY e="
							+ e.toString());
		}
			return false;
	}
	
	/**
	 * load Derby scheme from dst db.
	 * @return
	 * @throws SQLException
	 */
	public ResultSet querySechmaToMap()throws SQLException
	{
        // get table and primaryKey schema to Map
        DatabaseMetaData mdDst = dstConnection.getMetaData();
        // get table schema from Derby
		ResultSet rsDstTables = mdDst.getTables(null, "APP", "%",  
				null);
       // Primary keys are read through the second destination connection while rsDstTables is
       // still open on the first.
       DatabaseMetaData matadDst  = dstConnectionTmp.getMetaData();
       // add table to dstMap
       while (rsDstTables.next()) {     
       	String tableType = rsDstTables.getString("TABLE_TYPE");  
           if(tableType.equals("VIEW")){
           	continue;
           }
           tableStruct tbs = new tableStruct(rsDstTables.getString("TABLE_NAME"),rsDstTables.getString("TABLE_TYPE"));
           ResultSet rsDstPrimaryKey = matadDst.getPrimaryKeys(null, "APP",rsDstTables.getString("TABLE_NAME"));
           while(rsDstPrimaryKey.next()){
           	// getPrimaryKeys returns one row per key column, all with the same PK_NAME, so a
           	// multi-column key still leaves a single name here.
           	tbs.primaryKey = rsDstPrimaryKey.getString("PK_NAME");   
           }
           // A repeated run puts a new struct under each name, replacing the earlier one and its
           // columns.
           dstTablesMap.put(tbs.tableName, tbs);
       }
       // get column scheme
       mdDst = dstConnection.getMetaData();
       // One query returns the columns of every APP table and view; putColumnIntoMap drops rows
       // whose table is not in the map, which is how view columns are left out.
       ResultSet rsDstcolumn = mdDst.getColumns(null, "APP", "%", "%");
       putColumnIntoMap(rsDstcolumn,this.dstTablesMap);
              
      
		 // putColumnIntoMap has already read this result set to its end.
		 return rsDstcolumn;
	}
	
	/**
	 * Create sql scheme for add column to dst table. copy table property from src DB.
	 * @param tableName
	 * @param column
	 * @return
	 * @throws SQLException
	 */
	private boolean addColumntoDstTable(String tableName,columnStruct column)throws SQLException
	{
		final String SpaceStr = " ";
		String sql="ALTER TABLE ";
		sql +=tableName;
		sql +=" ADD COLUMN ";
		sql +=column.columnName+SpaceStr;
		// Only VARCHAR gets a length: column CODE, type VARCHAR, size 32 gives ALTER TABLE T ADD
		// COLUMN CODE VARCHAR(32), while a type such as INTEGER is written bare.
		boolean isVarchar =  column.columnType.equals("VARCHAR");
		if(isVarchar){
			sql +=column.columnType+"("+column.columnLength+")"+SpaceStr;
		}else{
			sql +=column.columnType+SpaceStr;
		}

			// A NOT NULL column needs a default so rows already in the table get a value: 'N/A'
			// for VARCHAR and 0 for every other type. With IS_NULLABLE NO, the example above ends
			// in VARCHAR(32) NOT NULL DEFAULT 'N/A'.
			if(column.nullAble.equals("NO")){
				if(isVarchar){
					sql +=" NOT NULL DEFAULT 'N/A' ";
				}else{
					sql +=" NOT NULL DEFAULT 0 ";
				}
			}
		try {
			// Auto-commit is switched off here and never turned back on, so later work on
			// dstConnectionTmp, cleanTable included, stays uncommitted until an explicit commit.
			dstConnectionTmp.setAutoCommit(false);
			Statement pstmt = dstConnectionTmp.createStatement();
			pstmt.executeUpdate(sql);
			pstmt.close();
			dstConnectionTmp.commit();
		   
		} catch(SQLException  e2 ) {
			// If rollback itself throws, the SQLException propagates to compareTableSechma and
			// ends its pass.
			dstConnectionTmp.rollback();
	    	   e2.printStackTrace(); 
	    	   return false;
	       }
		return true;
	}
	
	/**
	 * clean the table before import from binery files.
	 * @param TableName
	 * @return
	 */
	public boolean cleanTable(String TableName)
	{
		if(dstConnectionTmp == null){
			return false;
		}
		try {
			// The table name is concatenated rather than bound because identifiers cannot be
			// statement parameters; here it always comes from database metadata.
			String sql = "DELETE FROM " + TableName;
			PreparedStatement  pstmt = dstConnectionTmp.prepareStatement(sql);
			int nuDel = pstmt.executeUpdate();
			// Deleting zero rows returns false, so an already empty table also reads as failure.
			if(nuDel == 0){
				return false;
			}

		} catch (Exception e) {
			LazyLog.warning(
					this,
					"sq1 exception, clean  " + TableName + " e="
							+ e.toString());
			return false;
		}
		return true;
	}
	
	/**
	 * Copy data from src DB into dst Db, through binery file.
	 * @param table
	 * @return
	 * @throws SQLException
	 */
	private boolean copyDataFromSrcToDst(tableStruct table)throws SQLException
	{
		String tableName = table.tableName;
		String columnString = table.getColumnString(false);
		File file = new File(tableName+".bakupFile");
		// The same column list goes to the import below, so the file's fields line up with
		// destination columns in order.
		String ExportString="select "+columnString+" from "+tableName ;
		// The three nulls keep Derby's default column delimiter, character delimiter and codeset;
		// only the bare file name is passed, for example PROPERTY.bakupFile.
		String sql = "CALL SYSCS_UTIL.SYSCS_EXPORT_QUERY(?, ?, null, null, null)";		
		try {
			srcConnectionTmp.setAutoCommit(false);
		    CallableStatement CSrcStat = srcConnectionTmp.prepareCall(sql);
			CSrcStat.setString(1, ExportString);
			CSrcStat.setString(2, file.getName());
			CSrcStat.execute();
			srcConnectionTmp.commit();
			CSrcStat.close();			
		} catch(SQLException  e2 ) {
			srcConnectionTmp.rollback();
	        e2.printStackTrace(); 
	    	   return false;
	       }
		dstConnectionTmp.setAutoCommit(false);
		// With auto-commit off, this delete stays uncommitted until the commit after a successful
		// import, and the rollback on failure undoes it along with the import.
		cleanTable(tableName);
		// The final 0 makes the import insert rows rather than replace the table's contents, which
		// is why the table is emptied first.
		sql = "CALL SYSCS_UTIL.SYSCS_IMPORT_DATA(null,?,?,null,?, null, null, null, 0)";
		try {
			dstConnectionTmp.setAutoCommit(false);
		    CallableStatement CDstStat = dstConnectionTmp.prepareCall(sql);
		    CDstStat.setString(1, tableName);
		    CDstStat.setString(2, columnString);
		    CDstStat.setString(3, file.getName());
		    CDstStat.execute();
		    dstConnectionTmp.commit();	    
		    CDstStat.close();
		    // The file is deleted only after a successful import; on failure it stays on disk.
		    file.delete();
		} catch(SQLException  e2 ) {
			dstConnectionTmp.rollback();
			e2.printStackTrace(); 
			return false;
	       }
		return true;
	}
	
	/*
	 * get table scheme to Map from DBMatdata
	 */
	public boolean putColumnIntoMap(ResultSet rst , ConcurrentHashMap<String, tableStruct> tablesMap)
	{
        try {
        	// Each row becomes a columnStruct in its table's map, replacing one with the same
        	// name; if reading fails partway, rows read so far stay added and false is returned.
        	while (rst.next()) {
        		//check If not exist in the table..
        		//skip this column.
        		tableStruct tb = tablesMap.get(rst.getString("TABLE_NAME"));
        		if(tb == null){
        			continue;
        		}
               // add cloumn to tables map
        		addResIntoTableColumnMap(rst, tb);
        	}
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
  
        return true;
	}


	private columnStruct addResIntoTableColumnMap(ResultSet rst,
			tableStruct tb) throws SQLException {
		// Reads the current row of a JDBC getColumns result; COLUMN_SIZE becomes the length used
		// for VARCHAR in ALTER TABLE.
		columnStruct cloumn = new columnStruct(rst.getString("COLUMN_NAME"), rst.getString("TYPE_NAME"), rst.getInt("COLUMN_SIZE"));
		cloumn.nullAble = rst.getString("IS_NULLABLE");
		cloumn.setIsAutoIncreemant(rst.getString("IS_AUTOINCREMENT"));
		// A column is flagged only when its name equals tb.primaryKey exactly; a null primaryKey
		// leaves every column unflagged.
		if(tb.primaryKey != null && tb.primaryKey.equals(rst.getString("COLUMN_NAME"))){
		   cloumn.isPrimaryKey = true;
		}else{
		   cloumn.isPrimaryKey = false;
		}
		tb.ColumnsMap.put(cloumn.columnName,cloumn);
		return cloumn;
	}
	
	public boolean compareDb()
	{
		return false;
	}
	
}
