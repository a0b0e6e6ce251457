/*
 * Runs SQL against a Derby network database through a Proxool connection pool that the no-argument
 * constructor registers the first time it runs, using a static flag. Each instance caches one
 * connection and keeps the last prepared statement and result set in fields, so query, queryBy and
 * getPS replace the references to the previous ones. Callers read a returned result set, then call
 * cleanCommand() to close the statement and result set, or close() to also close the connection.
 */
package com.peldara.iw.db.dao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.logicalcobwebs.proxool.ProxoolFacade;

public class DbUtil {

	public static String OLD_DB = "management";
	public static String INSTALL_DB = "management_install";
	public static String RUN_DB = "management_run";
	public static String BACK_DB = "management_backup";
		
	private static String driverName = "org.apache.derby.jdbc.ClientDriver";
	private static String uri = "jdbc:derby://localhost:1527/";
		
	private String dbName = RUN_DB;

	private Connection conn = null;
	private ResultSet rs = null;
	private PreparedStatement pstmt = null;
	
	private static boolean init = false;
		
	/**
	 * Assigns the static driver and URI, which affects every instance; the pool is built from
	 * these values only if loadDriver() runs afterwards.
	 */
	public DbUtil(String driver, String URI, String dbName, String user, String pwd) {
		driverName = driver;
		uri = URI;
		this.dbName = dbName;
	}
	
	public DbUtil() {
		if(!init) {
			init = true;
			loadDriver();
		}
	}
	
	public ResultSet query(String sql) {
	
		if (getConnection() == null) {
			return null;
		}

		try {
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
		} catch (SQLException e) {

			e.printStackTrace();
		}
		
		return rs;
		
	}

	public ResultSet queryBy(String sql, String param) {
	

		if (getConnection() == null) {
			return null;
		}

		try {
			pstmt = conn.prepareStatement(sql);
			// Binds param to the first placeholder in sql.
			pstmt.setString(1, param);
			rs = pstmt.executeQuery();
			pstmt.getMetaData();
		} catch (Exception e) {}
		
		return rs;
		
	}

	public boolean loadDriver() {

		try {
						
			Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
			Properties info = new Properties();
			info.setProperty("proxool.maximum-connection-count", "100");
			info.setProperty("proxool.minimum-connection-count", "10");
			info.setProperty("proxool.simultaneous-build-throttle", "10");
			info.setProperty("house-keeping-sleep-time", "90000");
			info.setProperty("prototype-count", "5");
			info.setProperty("maximum-active-time", "30000");
			info.setProperty("proxool.house-keeping-test-sql", "select count(*) from PROPERTY"); 

			String alias = "central_tool";
			String url = "proxool." + alias + ":" + driverName + ":" + uri + dbName;
			
			ProxoolFacade.registerConnectionPool(url, info);

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public Connection getConnection() {
				
		// The connection is fetched once per instance and reused until close().
		if (conn != null) {
			return conn;
		}

		// The pool is registered under this alias by loadDriver(); retry once on failure.
		try {			
			// The alias must match the one registered in loadDriver().
			conn = DriverManager.getConnection("proxool.central_tool");
			
		} catch (SQLException e) {
			
			e.printStackTrace();
			
			try {
				conn = DriverManager.getConnection("proxool.central_tool");
			} catch (Exception e1) {}
			
		}		
		
		return conn;
	}

	public void cleanCommand() {
				
		try {
			if (rs != null)
				rs.close();
		} catch (Exception e) {}
		
		try {
			if (pstmt != null)
				pstmt.close();
		} catch (Exception e) {}
		
	}
	
	public PreparedStatement getPS(String sql) {
				
		if (pstmt != null) {
			// Closes the previous statement and its result set before preparing the next one.
			cleanCommand();
		}

		try {
			pstmt = getConnection().prepareStatement(sql);
		} catch (SQLException e) {}

		return pstmt;
	}

	public void close() {

		// Closes the statement and result set before the connection they depend on.
		cleanCommand();
		
		try {		
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
		} 

	}
}
