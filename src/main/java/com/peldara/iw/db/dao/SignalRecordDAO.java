/*
 * Writes and reads device signal history in the HISTORY table, with record times kept as epoch
 * milliseconds in a numeric column. Writing is static and runs in three calls:
 * prepareAddHistoryStatement builds the insert, addHistoryBatch queues a device's buffered samples
 * on it and empties them, and executeBatchAndCommit runs and commits the queue. Reading and
 * deleting are instance methods; each creates its own DbUtil, runs one statement and closes the
 * DbUtil in finally. Rows are turned into SignalRecord objects by setRecord.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.def.ValueDefinition;
import com.peldara.iw.model.Device;
import com.peldara.iw.model.SignalRecord;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SignalRecordDAO {
    /**
     * Shared switch; when false, addHistoryBatch queues nothing and returns false, and the
     * device's sample lists are left uncleared.
     */
    public static boolean enable = true;

    /* *****************************************************************
     * Public Method
     * ****************************************************************/
    public static PreparedStatement prepareAddHistoryStatement(Connection con)
            throws SQLException {
        // The column order here fixes the nine parameter indexes that addHistoryBatch sets, one
        // per placeholder.
        String sql = "INSERT INTO HISTORY(MAC_ADDRESS, RECORD_TIME, LOCATION, "
                + "RSSI, SNR, CELLULAR_MODE, DEVICE_STATUS, WAN_TX_COUNT, WAN_RX_COUNT)"
                + " VALUES(?,?,?,?,?,?,?,?,?)";
        PreparedStatement ps = con.prepareStatement(sql);
        return ps;
    }

    public static boolean executeBatchAndCommit(Connection conn,
            PreparedStatement ps) {
        // Passes false, so the connection is left in manual-commit mode after the batch.
        return executeBatchAndCommit(conn, ps, false);
    }

    public static boolean executeBatchAndCommit(Connection conn,
            PreparedStatement ps, boolean autoCommit) {
        // Null arguments return false before any database call.
        if (conn == null) {
            LazyLog.warning("executeBatchAndCommit", "[DB]null conn");
            return false;
        }
        if (ps == null) {
            LazyLog.warning("executeBatchAndCommit", "[DB]null psmt");
            return false;
        }

        boolean ret = true;
        try {
            // The commit covers every row queued since the last clearBatch, so the samples of many
            // devices can go in one transaction.
            ps.executeBatch();
            // Commit
            conn.commit();
        } catch (BatchUpdateException b) {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("SQLException: " + b.getMessage());
            strBuf.append("SQLState: " + b.getSQLState());
            strBuf.append("Message: " + b.getMessage());
            strBuf.append("Vendor error code: " + b.getErrorCode());

            strBuf.append("Update counts: ");
            // Holds per-statement results up to or past the failure, as the driver reports them,
            // so the log shows how far the batch got.
            int[] updateCounts = b.getUpdateCounts();

            for (int i = 0; i < updateCounts.length; i++) {
                strBuf.append(updateCounts[i] + " ");
            }
            LazyLog.warning("executeBatchAndCommit", strBuf.toString());
            ret = false;
            try {
                conn.rollback();
            } catch (SQLException e) {
                LazyLog.warning("executeBatchAndCommit", e.toString());
            }
        } catch (SQLException e) {
            LazyLog.warning("executeBatchAndCommit", e.toString());
            ret = false;
        } finally {
            if (conn != null) {
                try {
                    // Runs on success and failure alike, restoring the commit mode the caller
                    // asked for.
                    conn.setAutoCommit(autoCommit);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (ps != null) {
                try {
                    // Empties the queue so failed rows are not sent again on the next call; a
                    // failure here also makes the result false.
                    ps.clearBatch();
                } catch (SQLException e) {
                    LazyLog.warning("executeBatchAndCommit", e.toString());
                    ret = false;
                }
            }
        }

        return ret;
    }

    /**
     * Only queues rows; nothing reaches the database until executeBatchAndCommit. Returns false
     * with nothing queued for a null device, a disabled writer, a null statement or no buffered
     * samples.
     */
    public static boolean addHistoryBatch(PreparedStatement ps, Device device)
            throws SQLException {
        int argu = 1;
        if (device == null) {
            LazyLog.warning("addHistoryBatch", "[DB]Null device");
            return false;
        }

        // SKIP write DB if enable=false
        if (!enable) {
            return false;
        }

        if (ps == null) {
            LazyLog.warning("addHistoryBatch", "[DB][" + device.getMacAddress()
                    + "]Null PS");
            return false;
        }

        if (device.timestampArray.isEmpty()) {
            return false;
        }
        /**
         * We assume all the history related ArrayList are "syncronized" the
         * size should "synchronizedly" increase
         **/
        for (int i = 0; i < device.timestampArray.size(); i++) {
            // Reset for each row, since every row sets all nine parameters again from index 1.
            argu = 1;
            ps.setString(argu++, device.getMacAddress());
            // Epoch milliseconds; a time 1.5 seconds after the epoch is stored as 1500.
            ps.setBigDecimal(argu++,
                    new BigDecimal(device.timestampArray.get(i).getTime()));
            ps.setString(argu++, "N/A");
            // Index i is read from each of the five lists, so rssiArray, cellularModeArray,
            // txArray and rxArray must be at least as long as timestampArray or get throws.
            ps.setInt(argu++, device.rssiArray.get(i).intValue());
            // SNR and DEVICE_STATUS take the device's current values, so every row in one call
            // gets the same figures, unlike the per-sample columns.
            ps.setInt(argu++, device.getSignalLevel());
            ps.setInt(argu++, device.cellularModeArray.get(i).intValue());
            ps.setInt(argu++, device.isOnLine() ? 1 : 0);
            ps.setLong(argu++, device.txArray.get(i).longValue());
            ps.setLong(argu++, device.rxArray.get(i).longValue());
            ps.addBatch();
        }
        // Cleared only after every row is queued; if a setter throws, the exception propagates and
        // the samples stay buffered for a later call.
        device.timestampArray.clear();
        device.rssiArray.clear();
        device.cellularModeArray.clear();
        device.txArray.clear();
        device.rxArray.clear();

        return true;
    }

    /**
     * Maps the row the cursor is on; any failure returns null instead of throwing, which the query
     * loops treat as a row to skip.
     */
    public SignalRecord setRecord(ResultSet rs) {
        if (rs == null) {
            return null;
        }
        try {
            SignalRecord record = new SignalRecord();
            record.setMacAddress(rs.getString("MAC_ADDRESS"));
            // longValueExact throws ArithmeticException if the stored time has a fraction, and a
            // null RECORD_TIME fails too; both end in the catch and a null result.
            record.setRecordTime(new Timestamp(new Date(rs.getBigDecimal(
                    "RECORD_TIME").longValueExact()).getTime()));
            record.setLocation(rs.getString("LOCATION"));
            record.setRssi(rs.getInt("RSSI"));
            record.setSnr(rs.getInt("SNR"));
            record.setCellularMode(rs.getInt("CELLULAR_MODE"));
            record.setCellularModeStr(ValueDefinition
                    .getCellularModeString(rs.getInt("CELLULAR_MODE")));
            record.setOnLine(rs.getInt("DEVICE_STATUS"));
            record.setWanTX(rs.getLong("WAN_TX_COUNT"));
            record.setWanRX(rs.getLong("WAN_RX_COUNT"));

            return record;
        } catch (Exception e) {
            LazyLog.warning(this, "setRecord e=" + e.toString());
            return null;
        }
    }

    /**
     * Returns the device's rows oldest first, an empty list when none match, and null if the query
     * itself fails.
     */
    public List<SignalRecord> getHistorybyMAC(String macAddress) {
        DbUtil util = new DbUtil();
        List<SignalRecord> list = new ArrayList<SignalRecord>();
        SignalRecord record = new SignalRecord();

        try {
            String sql = "SELECT * FROM HISTORY WHERE MAC_ADDRESS = ? ORDER BY RECORD_TIME";
            Connection con = util.getConnection();
            PreparedStatement pstmt = con.prepareStatement(sql);
            pstmt.setString(1, macAddress);
            ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                record = setRecord(rs);
                if (record == null) {
                    continue;
                    // skip if exception
                }
                list.add(record);
            }

            rs.close();
            return list;
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return null;
        } finally {
            // Runs before either return, so the connection is released on the null path too.
            util.close();
        }
    }

    /**
     * Bounds are given max first, min second; both are inclusive.
     */
    public List<SignalRecord> getHistorybyMACfilterTime(String macAddress,
            Timestamp maxTime, Timestamp minTime) {
        DbUtil util = new DbUtil();
        List<SignalRecord> list = new ArrayList<SignalRecord>();
        SignalRecord record = new SignalRecord();

        try {
            String sql = "SELECT * FROM HISTORY WHERE MAC_ADDRESS = ? AND "
                    + "(RECORD_TIME BETWEEN ? AND ?) ORDER BY RECORD_TIME";
            Connection con = util.getConnection();
            PreparedStatement pstmt = con.prepareStatement(sql);
            pstmt.setString(1, macAddress);
            // The lower bound goes first because BETWEEN needs it there; a min later than the max
            // matches no rows. A null bound throws inside the try, giving a null result.
            pstmt.setBigDecimal(2, new BigDecimal(minTime.getTime()));
            pstmt.setBigDecimal(3, new BigDecimal(maxTime.getTime()));
            ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                record = setRecord(rs);
                if (record == null) {
                    continue;
                    // skip if exception
                }
                list.add(record);
            }

            rs.close();
            return list;
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return null;
        } finally {
            util.close();
        }
    }

    /**
     * Counts rows of all devices inside the inclusive range; a failure returns 0, the same as an
     * empty range.
     */
    public int getHistoryCount(Timestamp maxTime, Timestamp minTime) {
        DbUtil util = new DbUtil();
        int count = 0;

        try {
            String sql = "SELECT count(*) AS COUNT_HISTORY FROM HISTORY "
                    + "WHERE RECORD_TIME BETWEEN ? AND ?";
            Connection con = util.getConnection();
            PreparedStatement pstmt = con.prepareStatement(sql);
            pstmt.setBigDecimal(1, new BigDecimal(minTime.getTime()));
            pstmt.setBigDecimal(2, new BigDecimal(maxTime.getTime()));
            ResultSet rs = pstmt.executeQuery();

            // count(*) yields one row, so the loop reads it once.
            while (rs.next()) {
                count = rs.getInt("COUNT_HISTORY");
            }

            rs.close();
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            return count;
        } finally {
            util.close();
        }
        return count;
    }

    /**
     * True only when at least one row was deleted and committed.
     */
    public boolean delHistoryByTime(Timestamp maxTime, Timestamp minTime) {
        DbUtil util = new DbUtil();
        Connection con = null;

        try {
            con = util.getConnection();
            String sql = "DELETE FROM HISTORY WHERE RECORD_TIME "
                    + "BETWEEN ? AND ?";
            PreparedStatement pstmt = con.prepareStatement(sql);
            pstmt.setBigDecimal(1, new BigDecimal(minTime.getTime()));
            pstmt.setBigDecimal(2, new BigDecimal(maxTime.getTime()));
            // Returning here skips the commit, so a delete of zero rows leaves nothing to commit
            // and reports false.
            if (pstmt.executeUpdate() <= 0) {
                return false;
            }
            con.commit();
            return true;
        } catch (Exception e) {
            LazyLog.warning(this, "delHistoryByTime:" + e.toString());
            return false;
        } finally {
            util.close();
        }
    }

    /**
     * Deletes every history row of one device; false when it had none or the statement failed.
     */
    public boolean delHistoryByMac(String mac) {
        DbUtil util = new DbUtil();
        Connection con = null;

        try {
            con = util.getConnection();
            String sql = "DELETE FROM HISTORY WHERE MAC_ADDRESS = ?";
            PreparedStatement pstmt = con.prepareStatement(sql);
            pstmt.setString(1, mac);
            if (pstmt.executeUpdate() <= 0) {
                return false;
            }
            con.commit();
            return true;
        } catch (Exception e) {
            LazyLog.warning(this, e.toString());
            try {
                if (con != null) {
                    // con stays null if getConnection threw, so the rollback is guarded.
                    con.rollback();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            return false;
        } finally {
            util.close();
        }
    }
}
