/*
 * Carries schema and data from a source Derby database to a destination one through the network
 * client at localhost:1527. querySechmaToMap fills dstTablesMap from destination metadata (tables,
 * primary key names, columns). compareTableSechma then walks the source tables and adds, via ALTER
 * TABLE, any source column missing from a matching destination table. When isCopyData is set, it
 * also copies rows: PROPERTY by key-wise update or insert, other tables by Derby export and import
 * through a file. Metadata is read on srcConnection and dstConnection, while DDL, export, import
 * and table clearing run on the Tmp connections. Callers connect first (two-argument constructor
 * or createConnection) and call destory afterwards.
 */
package com.peldara.iw.windowsService;

import com.peldara.iw.utility.LazyLog;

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
     * Keyed by destination table name. It is filled by querySechmaToMap, gains columns in
     * compareTableSechma and is cleared by destory.
     */
    public final ConcurrentHashMap<String, tableStruct> dstTablesMap = new ConcurrentHashMap<String, tableStruct>();
    private static String driverName = "org.apache.derby.jdbc.ClientDriver";
    private static String uri = "jdbc:derby://localhost:1527/";
    private Connection srcConnection;
    private Connection dstConnection;
    private Connection srcConnectionTmp;
    private Connection dstConnectionTmp;
    public Document document;
    public Element root;
    public boolean isCopyData;

    /**
     * Only the no-argument constructor builds the XML document with root OnCellCentral, and that
     * constructor opens no connections.
     */
    public DbTransferTool(String src, String dst) {
        this.createConnection(src, dst);
        this.isCopyData = false;
    }

    public DbTransferTool() {
        this.isCopyData = false;
        this.document = DocumentHelper.createDocument();
        this.root = this.document.addElement("OnCellCentral");
    }

    /**
     * Opens connections in the order src, dst, srcTmp, dstTmp. A missing driver class is only
     * printed and still gives true, while an SQLException gives false and leaves the later fields
     * unassigned.
     */
    public boolean createConnection(String src, String dst) {
        try {


            Class.forName(this.driverName);
            this.srcConnection = DriverManager.getConnection(this.uri + src);
            this.dstConnection = DriverManager.getConnection(this.uri + dst);
            this.srcConnectionTmp = DriverManager.getConnection(this.uri + src);
            this.dstConnectionTmp = DriverManager.getConnection(this.uri + dst);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean destory() {

        this.dstTablesMap.clear();
        return this.closeconnection();
    }

    /**
     * Nulls all four fields after closing them, so the null checks in propertyProcess,
     * isInDstProperty and cleanTable then fail fast.
     */
    public boolean closeconnection() {
        try {

            this.srcConnection.close();
            this.dstConnection.close();
            this.srcConnectionTmp.close();
            this.dstConnectionTmp.close();

            this.srcConnection = null;
            this.dstConnection = null;
            this.srcConnectionTmp = null;
            this.dstConnectionTmp = null;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Views and source tables with no destination counterpart are skipped. For example, if source
     * ORDERS has a column NOTE that destination ORDERS lacks, NOTE is added to the map and ALTER
     * TABLE is run for it. If that DDL fails, NOTE is removed from the map again, so the map only
     * lists columns the destination really has.
     */
    public boolean compareTableSechma() {

        try {
            ResultSet rsDstcolumn = null;
            rsDstcolumn = this.querySechmaToMap();
            DatabaseMetaData mdSrc = this.srcConnection.getMetaData();
            DatabaseMetaData mdSrcTmp = this.srcConnectionTmp.getMetaData();
            ResultSet rsSrcTables = mdSrc.getTables(null, "APP", "%", null);
            while (rsSrcTables.next()) {
                String TableName = rsSrcTables.getString("TABLE_NAME");
                if ((TableName != null) && (!rsSrcTables.getString("TABLE_TYPE").equals("VIEW"))) {
                    tableStruct table = this.dstTablesMap.get(TableName);
                    if (table == null) {
                        continue;
                    }

                    ResultSet rsColumnTmp = mdSrcTmp.getColumns(null, "APP", TableName, "%");
                    while (rsColumnTmp.next()) {
                        String columnname = rsColumnTmp.getString("COLUMN_NAME");
                        columnStruct column = table.ColumnsMap.get(columnname);
                        // Columns the destination already has are skipped, so DDL is issued only
                        // for new ones.
                        if (table.ColumnsMap.get(columnname) != null)
                            continue;
                        column = addResIntoTableColumnMap(rsColumnTmp, table);
                        this.putColumnIntoMap(rsDstcolumn, this.dstTablesMap);
                        if (this.addColumntoDstTable(table.tableName, column) == false) {
                            table.ColumnsMap.remove(column.columnName);
                        }
                    }
                    // DEVICE_MODEL_NAME_FK is never copied. PROPERTY is merged row by row, so keys
                    // that exist only in the destination survive, while every other table is
                    // emptied and refilled.
                    if (this.isCopyData && (!table.tableName.equals("DEVICE_MODEL_NAME_FK"))) {
                        if (table.tableName.equals("PROPERTY")) {
                            this.propertyProcess();
                            continue;
                        } else {
                            this.copyDataFromSrcToDst(table);
                        }
                    }
                }
            }

            int placeholderCount = 100;

            placeholderCount = 10;


        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }


        return true;

    }

    /**
     * Reads every source P_KEY and P_VALUE pair, then updates the destination value when the key
     * exists and inserts it otherwise. Errors are only logged.
     */
    public boolean propertyProcess() {
        if (this.srcConnectionTmp == null)
            return false;

        try {
            String sql = "select * from PROPERTY";
            PreparedStatement pstmt;
            pstmt = this.srcConnectionTmp.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();


            while (rs.next()) {
                String key = rs.getString("P_KEY");
                String value = rs.getString("P_VALUE");

                if (this.isInDstProperty(key)) {
                    this.updateProperty(key, value);
                } else {
                    this.addProperty(key, value);
                }

            }
        } catch (Exception e) {
            LazyLog.warning(this, "sq1 exception, maintain  PROPERTY e=" + e.toString());
        }

        return false;
    }

    public boolean updateProperty(String key, String value) {
        try {
            String sql = "update property set P_VALUE = ? where P_KEY = ?";
            PreparedStatement pstmt = this.dstConnection.prepareStatement(sql);
            pstmt.setString(1, value);
            pstmt.setString(2, key);
            pstmt.executeUpdate();
            return true;
        } catch (Exception e) {
            LazyLog.warning(this, "update property e=" + e.toString());
            return false;
        }
    }

    public boolean addProperty(String key, String value) {
        try {
            // The column list puts P_VALUE first, matching the bind order below where value is
            // parameter 1.
            String sql = "insert into property(P_VALUE,P_KEY) values(?,?)";
            PreparedStatement pstmt = this.dstConnection.prepareStatement(sql);
            pstmt.setString(1, value);
            pstmt.setString(2, key);
            pstmt.executeUpdate();
            return true;
        } catch (Exception e) {
            LazyLog.warning(this, "update property e=" + e.toString());
            return false;
        }
    }

    /**
     * Returns true when at least one destination row has the key, and false when there is no row,
     * no connection or an SQL error.
     */
    public boolean isInDstProperty(String pKey) {
        if (this.dstConnection == null) {
            return false;
        }
        try {
            String sql = "select *  from PROPERTY where P_KEY = ? ";
            PreparedStatement pstmt = this.dstConnection.prepareStatement(sql);
            pstmt.setString(1, pKey);
            ResultSet rs = pstmt.executeQuery();
            if (rs.next() == false) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            LazyLog.warning(this, "sq1 exception, maintain  PROPERTY e= " + e.toString());
        }

        return false;
    }

    /**
     * Returns the column ResultSet after putColumnIntoMap has already read it to the end.
     */
    public ResultSet querySechmaToMap() throws SQLException {
        DatabaseMetaData mdDst = this.dstConnection.getMetaData();
        ResultSet rsDstTables = mdDst.getTables(null, "APP", "%", null);

        DatabaseMetaData matadDst = this.dstConnectionTmp.getMetaData();

        // create dstTable map
        while (rsDstTables.next()) {
            if (rsDstTables.getString("TABLE_TYPE").equals("VIEW"))
                continue;

            tableStruct tbs = new tableStruct(rsDstTables.getString("TABLE_NAME"), rsDstTables.getString("TABLE_TYPE"));
            ResultSet rsDstPrimaryKey = matadDst.getPrimaryKeys(null, "APP", rsDstTables.getString("TABLE_NAME"));
        
            while (rsDstPrimaryKey.next()) {
                // When several rows come back, primaryKey keeps the PK_NAME from the last one.
                tbs.primaryKey = rsDstPrimaryKey.getString("PK_NAME");
            }
            this.dstTablesMap.put(tbs.tableName, tbs);
        }

        //create dstTable column
        mdDst = this.dstConnection.getMetaData();
        // Reads the columns of all APP tables in one pass, and columns of tables not in the map
        // are ignored.
        ResultSet rsDstcolumn = mdDst.getColumns(null, "APP", "%", "%");
        this.putColumnIntoMap(rsDstcolumn, this.dstTablesMap);




        return rsDstcolumn;
    }

    /**
     * Only VARCHAR gets a length, and other types are used by name alone. For NOTE VARCHAR with
     * length 64 and IS_NULLABLE "NO", the statement is "ALTER TABLE ORDERS ADD COLUMN NOTE
     * VARCHAR(64)  NOT NULL DEFAULT 'N/A' ", and a non-null INTEGER gets DEFAULT 0 instead. The
     * defaults give existing rows a value for the new column.
     */
    private boolean addColumntoDstTable(String tableName, columnStruct column) throws SQLException {
        String SpaceStr = " ";

        String sql = "ALTER TABLE ";
        sql += tableName;
        sql += " ADD COLUMN ";
        sql += column.columnName + SpaceStr;
        boolean isVarchar = column.columnType.equals("VARCHAR");
        if (isVarchar) {
            sql += column.columnType + "(" + column.columnLength + ")" + SpaceStr;
        } else {
            sql += column.columnType + SpaceStr;
        }
        if (column.nullAble.equals("NO")) {
            if (isVarchar)
                sql += " NOT NULL DEFAULT 'N/A' ";
            else
                sql += " NOT NULL DEFAULT 0 ";
        }
        try {
            // The DDL runs in its own transaction on dstConnectionTmp and is rolled back on
            // failure. If the rollback itself throws, that exception reaches the caller.
            this.dstConnectionTmp.setAutoCommit(false);
            Statement pstmt;
            pstmt = this.dstConnectionTmp.createStatement();
            pstmt.executeUpdate(sql);
            pstmt.close();
            this.dstConnectionTmp.commit();
            return true;
        } catch (SQLException e) {
            this.dstConnectionTmp.rollback();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false when nothing was deleted, which includes an already empty table, so false does
     * not always mean an error.
     */
    public boolean cleanTable(String TableName) {
        if (this.dstConnectionTmp == null) {
            return false;
        }

        try {
            String sql = "DELETE FROM " + TableName;
            PreparedStatement pstmt = this.dstConnectionTmp.prepareStatement(sql);
            if (pstmt.executeUpdate() == 0) {
                return false;
            }
        } catch (Exception e) {
            LazyLog.warning(this, "sq1 exception, clean  " + TableName + " e=" + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Exports the selected columns of the source table to <table>.bakupFile; an export failure
     * returns false before the destination is touched. The import names its columns, so they are
     * matched by the same list.
     */
    private boolean copyDataFromSrcToDst(tableStruct table) throws SQLException {
        String tableName = table.tableName;
        String columnString = table.getColumnString(false);
        File file = new File(tableName + ".bakupFile");
        String ExportString = "select " + columnString + " from " + tableName;
        
        try {
            this.srcConnectionTmp.setAutoCommit(false);
            // The null delimiter and codeset arguments make Derby use its defaults.
            CallableStatement CSrcStat = this.srcConnectionTmp.prepareCall("CALL SYSCS_UTIL.SYSCS_EXPORT_QUERY(?, ?, null, null, null)");
            CSrcStat.setString(1, ExportString);
            CSrcStat.setString(2, file.getName());
            CSrcStat.execute();
            this.srcConnectionTmp.commit();
            CSrcStat.close();
        } catch (SQLException e) {
            this.srcConnectionTmp.rollback();
            e.printStackTrace();
            return false;
        }

        // Autocommit is off before cleanTable runs on the same connection, so the DELETE and the
        // import commit together. A failed import is rolled back along with the delete, which
        // keeps the old rows.
        this.dstConnectionTmp.setAutoCommit(false);
        this.cleanTable(tableName);
        try {
            this.dstConnectionTmp.setAutoCommit(false);
            // The final argument 0 makes Derby add the imported rows to the table instead of
            // replacing its contents.
            CallableStatement CDstStat = this.dstConnectionTmp.prepareCall("CALL SYSCS_UTIL.SYSCS_IMPORT_DATA(null,?,?,null,?, null, null, null, 0)");
            CDstStat.setString(1, tableName);
            CDstStat.setString(2, columnString);
            CDstStat.setString(3, file.getName());
            CDstStat.execute();
            this.dstConnectionTmp.commit();
            CDstStat.close();
            // The export file is deleted only after a successful import, so it remains after a
            // failure.
            file.delete();
            return true;
        } catch (SQLException e) {
            this.dstConnectionTmp.rollback();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each row is matched to a table by TABLE_NAME and its column entry added or replaced. Rows
     * for tables not in the map are skipped.
     */
    public boolean putColumnIntoMap(ResultSet rst, ConcurrentHashMap<String, tableStruct> tablesMap) {
        try {
            while (rst.next()) {
                tableStruct tb = tablesMap.get(rst.getString("TABLE_NAME"));
                if (tb == null)
                    continue;
                this.addResIntoTableColumnMap(rst, tb);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Builds the entry from TYPE_NAME, COLUMN_SIZE, IS_NULLABLE and IS_AUTOINCREMENT. isPrimaryKey
     * is true only when the table's primaryKey string equals this COLUMN_NAME, and put replaces
     * any entry with the same name.
     */
    private columnStruct addResIntoTableColumnMap(ResultSet rst, tableStruct tb) throws SQLException {
        columnStruct cloumn = new columnStruct(rst.getString("COLUMN_NAME"),
                rst.getString("TYPE_NAME"), rst.getInt("COLUMN_SIZE"));
        cloumn.nullAble = rst.getString("IS_NULLABLE");
        cloumn.setIsAutoIncreemant(rst.getString("IS_AUTOINCREMENT"));

        if ((tb.primaryKey != null) && (tb.primaryKey.equals(rst.getString("COLUMN_NAME")))) {
            cloumn.isPrimaryKey = true;
        } else {
            cloumn.isPrimaryKey = false;
        }

        tb.ColumnsMap.put(cloumn.columnName, cloumn);
        return cloumn;
    }

    public boolean compareDb() {

        return false;

    }
}
