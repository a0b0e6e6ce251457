/*
 * Gives callers JDBC access to the Derby database through a Proxool connection pool that is
 * registered when the class loads. Each instance keeps one connection, one prepared statement and
 * one result set in fields. The query methods get the connection through getConnection(), replace
 * the statement and result set, and return the result set; close() releases all three. Class-wide
 * flags guarded by the class monitor coordinate a central-manager restart: while
 * waitRestartInProce is set, getConnection() returns null, so every query method returns null.
 */
package com.peldara.iw.db;

import com.peldara.iw.LazyLog;
import com.peldara.iw.OcmConfig;
import com.peldara.iw.service.RequestController;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.logicalcobwebs.proxool.ConnectionInfoIF;
import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.admin.SnapshotIF;

public class DbUtil {
  public static String OLD_DB = "management";
  public static String INSTALL_DB = "management_install";
  public static String RUN_DB = "management_run";
  private static String driverName = "org.apache.derby.jdbc.ClientDriver";
  private static String uri = "jdbc:derby://localhost:1527/";
  private static String dbName = RUN_DB;
  public static final String alias = "central";
  public static final String poolAlias = "proxool." + alias;
  /**
   * The pool alias, the real driver class and the Derby URI with the database name are joined by
   * colons; the pool is registered under this URL and connections are later requested by
   * poolAlias.
   */
  public static final String poolUrl = poolAlias + ":" + driverName + ":" + uri
      + dbName;
  private String user = null;
  private String pwd = null;

  /**
   * Per-instance state shared by all query methods; close() releases the connection and whichever
   * statement and result set were stored last.
   */
  private Connection conn = null;

  private ResultSet rs = null;

  private PreparedStatement pstmt = null;
  private static boolean init = false;
  private static boolean waitPoolRestart = false;
  private static boolean waitCentralRestart = false;
  private static boolean waitRestartInProce = false;
  /**
   * Incremented by each failed connection retry in getConnection() and reset only by
   * restartCentralManager().
   */
  public static int restartPoolCount = 0;
  public static int loadDeviceCount = 0;
  public static int dbQueryCount = 0;
  public static boolean logConnectionStatus = true;
  
  public static long precallTime=0;

  static {
    // Registers the pool the first time the class is initialized.
    if (!init) {
      init = true;
      loadDriver();
    }
  }

  /**
   * Returns at most limit rows, or null when no connection is available or the SQL fails;
   * afterwards max rows is reset to 0, which means no limit.
   */
  public ResultSet queryLimit(String sql, int limit) {
    if (getConnection() == null) {
      return null;
    }
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setMaxRows(limit);
      rs = pstmt.executeQuery();
      pstmt.setMaxRows(0);
    } catch (SQLException e) {
      rs = null;
      e.printStackTrace();
    }
    return rs;
  }

  public ResultSet query(String sql) {
    if (getConnection() == null) {
      return null;
    }
    try {
      pstmt = conn.prepareStatement(sql);
      rs = pstmt.executeQuery();
    } catch (SQLException e) {
      rs = null;
      e.printStackTrace();
    }
    return rs;
  }

  /**
   * Binds param to the first ? placeholder; any exception, including SQL that has no placeholder,
   * yields null.
   */
  public ResultSet queryBy(String sql, String param) {
    if (getConnection() == null) {
      return null;
    }
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, param);
      rs = pstmt.executeQuery();
    } catch (Exception e) {
      rs = null;
      e.printStackTrace();
    }
    return rs;
  }

  /**
   * Combines queryBy and queryLimit: one bound parameter, at most limit rows, and null on any
   * failure.
   */
  public ResultSet queryLimitBy(String sql, String param, int limit) {
    if (getConnection() == null) {
      return null;
    }
    try {
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, param);

      pstmt.setMaxRows(limit);
      rs = pstmt.executeQuery();

      pstmt.setMaxRows(0);
    } catch (Exception e) {
      rs = null;
      e.printStackTrace();
    }

    return rs;
  }

  /**
   * Loads the Proxool driver and registers the pool with its sizing and house-keeping properties.
   * Returns false after logging a warning if loading or registration throws. The house-keeping
   * test query counts rows in the PROPERTY table.
   */
  public static boolean loadDriver() {

    try {
      init = true;
      Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
      Properties info = new Properties();
      // Note: any extra JDBC properties you place in this properties
      // object are set on the underlying connection allowing you to also
      // pass through properties such as "user" and "password"
      info.setProperty("proxool.maximum-connection-count", "2000");

      info.setProperty("proxool.minimum-connection-count", "200");
      info.setProperty("proxool.simultaneous-build-throttle", "2000");
      info.getProperty("proxool.simultaneous-build-throttle");
      info.setProperty("proxool.maximum-new-connections", "2000");
      info.setProperty("house-keeping-sleep-time", "90000");
      info.setProperty("prototype-count", "100");
      // 2 minutes, to prevent active connection, which is too lang, it will be
      // finish by force
      info.setProperty("maximum-active-time", "120000");
      info.setProperty("house-keeping-test-sql", "select count(*) from PROPERTY");
      info.setProperty("proxool.alias", poolAlias);
      ProxoolFacade.registerConnectionPool(poolUrl, info);
      return true;
    } catch (Exception e) {
      LazyLog.warning("DB.loadDriver", e.toString());
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Starts at most one restart; a call made while one is in progress only returns true. The flag
   * is set first, so getConnection() returns null until it is cleared. The counters are zeroed
   * before RequestController takes over, so the logged device count is 0.
   */
  public static synchronized boolean restartCentralManager() {
    if (isWaitRestartInProce()) {
      return true;
    }
    setWaitRestartInProce(true);
    restartPoolCount = 0;
    loadDeviceCount = 0;
    RequestController.restartCentralManager();
    LazyLog.warning("DbUtil.restartCentralManager", "Restart central Manager"
        + loadDeviceCount);
    return true;
  }

  /**
   * Probes Derby directly, without the pool: returns true only when a connection to the run
   * database both opens and closes without error. A missing driver class is only logged, and the
   * connection attempt then decides the result.
   */
  public boolean isDatabaseAviable() {
    try {
      Class.forName(driverName);
    } catch (ClassNotFoundException e1) {
      LazyLog
          .warning("Dbutil.isDatabaseAviable()", "Can't load odbc driver!");
      e1.printStackTrace();
    }
    Connection connect = null;
    try {
      connect = DriverManager.getConnection(uri + RUN_DB);
    } catch (SQLException e) {
      return false;
    }
    if (connect == null) {
      return false;
    }
    try {
      connect.close();
    } catch (SQLException e) {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Returns this instance's cached connection or borrows one from the pool. On a first failure it
   * logs the pool's connection list and retries once; if the retry also fails, it counts the
   * failure and returns null.
   */
  public Connection getConnection() {
    if (isWaitRestartInProce()) {
      return null;
    }
    if (conn != null) {
      return conn;
    }
    SnapshotIF snapshot = null;
    try {
      // The detailed snapshot feeds both the debug status line and the connection dump; it stays
      // null if the pool cannot be inspected.
      snapshot = ProxoolFacade.getSnapshot(alias, true);
    } catch (ProxoolException e1) {
      e1.printStackTrace();
      LazyLog.warning(this, "Get connection pool information fail!");
    }
    if (OcmConfig.isEnableDebug(OcmConfig.RD_DEBUG.RD_DEBUG_DB_CONN_POOL)) {
      if ((snapshot != null) && logConnectionStatus) {
        StringBuffer warningMsg = new StringBuffer();
        warningMsg.append("##connection poolStatusBusy conn=");
        warningMsg.append(snapshot.getActiveConnectionCount());
        warningMsg.append(", Free conn=");
        warningMsg.append(snapshot.getAvailableConnectionCount());
        warningMsg.append(", Max conn=");
        warningMsg.append(snapshot.getMaximumConnectionCount());
        warningMsg.append(", offline conn=");
        warningMsg.append(snapshot.getOfflineConnectionCount());
        warningMsg.append(", served conn=");
        warningMsg.append(snapshot.getServedCount());
        warningMsg.append(", refused conn=");
        warningMsg.append(snapshot.getRefusedCount());
        LazyLog.warning(this, warningMsg.toString());

      }
    }
    
    try {
      conn = DriverManager.getConnection(poolAlias);
    } catch (SQLException e) {
      logConnectionsStatus(snapshot);
      int FreeNumber = (snapshot != null) ? snapshot.getAvailableConnectionCount() : 0;
      try {
        conn = DriverManager.getConnection(poolAlias);
      } catch (Exception ex) 
      {
        // restartPoolCountAdd returns the count before incrementing. Failures that see 0, 1 and 2
        // log only the usual warning; the fourth failed retry sees 3 and also logs the
        // dead-database warning.
        if(restartPoolCountAdd()>=3)
        {
          LazyLog.warning(this, "Database maybe deaded, exception="+ex.toString());
        }
        LazyLog.warning(this, "getConnection exception="+ex.toString()+",restartPoolCount="+Integer.toString(restartPoolCount)+", FreePoolConnection="+Integer.toString(FreeNumber));
        if (conn == null) {
          return conn;
        }
      }
      // Reached only when the retry succeeded; the first error is still logged, and the new
      // connection is returned.
      LazyLog.warning(this, "GetConnection first time error=" + e.toString());
      e.printStackTrace();
    }
    if (conn == null) {
      LazyLog.warning(this, "DriverManager.getConnection is null");
    }
    return conn;
  }

  /**
   * Post-increment under the class lock returns the previous value, for example 3 on the fourth
   * call.
   */
  public static synchronized int restartPoolCountAdd() {
    return restartPoolCount++;
  }

  /**
   * Dumps each pooled connection's id, birth time, age, status, last active window with its
   * length, and its recorded SQL calls. It is logged at FINE, so it shows only at log_level 4 or
   * 5.
   */
  public void logConnectionsStatus(SnapshotIF snapshot) {
    if(!logConnectionStatus)
    {
      return;
    }
    if (snapshot != null) {
      ConnectionInfoIF[] connIF = snapshot.getConnectionInfos();
      StringBuffer fw = new StringBuffer();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      fw.append("==============connection list=========\n");
      for (int i = 0; i < connIF.length; i++) {
        ConnectionInfoIF connInfo = connIF[i];
        fw.append("ConnectionId:" + connInfo.getId() + "\n");
        fw
            .append("init time:"
                + sdf.format(new Date(connInfo.getBirthTime())) + "\n");
        fw.append("(mis):" + connInfo.getAge() + "\n");

        fw.append("status(active-2;available-1;null-0;offline-3):"
            + connInfo.getStatus() + "\n");
        fw.append("last active start:"
            + sdf.format(new Date(connInfo.getTimeLastStartActive())) + "\n");
        fw.append("last active end:"
            + sdf.format(new Date(connInfo.getTimeLastStopActive())) + "\n");
        fw.append("last active times(mis):"
            + (connInfo.getTimeLastStopActive() - connInfo
                .getTimeLastStartActive()) + "\n");
        String[] sqlCallsStrs = connInfo.getSqlCalls();;
        for (int j = 0; j < sqlCallsStrs.length; j++) {
          fw.append("last execute SQL \n");
          fw.append(sqlCallsStrs[j]);
          fw.append("\n");
        }
      }
      if (fw.length() > 0) {
        LazyLog.debug(this, fw.toString());
      }
    }
  }

  /**
   * Closes only the result set; the statement and connection stay open.
   */
  public void cleanCommand() {
    try {
      if (rs != null) {
        rs.close();
      }
    } catch (Exception e) {
      LazyLog.warning(this, "DbUtil cleanCommand - close rs error");
    }

  }

  /**
   * Closes the previous result set before preparing a new statement on this instance's connection;
   * returns null while no connection can be obtained.
   */
  public PreparedStatement getPS(String sql) {
    if (pstmt != null) {
      cleanCommand();
    }
    if (this.getConnection() == null) {
      return null;
    }
    try {
      pstmt = conn.prepareStatement(sql);
    } catch (SQLException e) {
      LazyLog.warning(this, "get connection exception=" + e.toString());
    }

    return pstmt;
  }

  /**
   * Closes in dependency order: result set, then statement, then connection. For a pooled
   * connection, close hands it back to Proxool. A failure at one step is logged, and the next step
   * still runs.
   */
  public void close() {
    cleanCommand();
    try {
      if (pstmt != null)
        pstmt.close();
    } catch (SQLException e) {
      LazyLog.warning(this, "close statement exception=" + e.toString());
    }
    try {
      if (conn != null)
        conn.close();

    } catch (SQLException e) {
      LazyLog.warning(this, "close connection exception=" + e.toString());
    }
  }

  /**
   * The flag accessors synchronize on the class, the same monitor that restartCentralManager and
   * restartPoolCountAdd use, so flag reads and writes are consistent across threads.
   */
  public static synchronized boolean isWaitPoolRestart() {
    return waitPoolRestart;
  }

  public static synchronized void setWaitPoolRestart(boolean waitPoolRestart) {
    DbUtil.waitPoolRestart = waitPoolRestart;
  }

  public static synchronized boolean isWaitCentralRestart() {
    return waitCentralRestart;
  }

  public static synchronized void setWaitCentralRestart(
      boolean waitCentralRestart) {
    DbUtil.waitCentralRestart = waitCentralRestart;
  }

  public static synchronized boolean isWaitRestartInProce() {
    return waitRestartInProce;
  }

  public static synchronized void setWaitRestartInProce(
      boolean waitRestartInProce) {
    DbUtil.waitRestartInProce = waitRestartInProce;
  }
}
