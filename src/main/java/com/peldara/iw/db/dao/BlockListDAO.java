/*
 * Reads and writes rows of the BLOCK_ACTION table, each mapped to a BlockClient with a group id, a
 * start and end LAN address, a mode and a description. Bulk insertion has three static steps:
 * prepare the insert statement, queue one row per call with addBlockActionBatch, then run and
 * commit the batch in executeBatchAndCommit. addBlockActionMutiple drives these steps in that
 * order on a connection with auto-commit off. The read and delete methods each open their own
 * connection through a new DbUtil and release it with util.close() in a finally block, logging
 * failures through LazyLog and returning false or null.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.model.BlockClient;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Filter Traffic - Block List
 *
 */

public class BlockListDAO {
	
	/**
	 * The five placeholders follow the column order that addBlockActionBatch fills, so changing
	 * the column list means changing that method too. The caller owns the returned statement and
	 * must close it.
	 */
	public static PreparedStatement prepareAddBlockActionStatement(Connection con) throws SQLException{
		String sql = "INSERT INTO BLOCK_ACTION(GROUP_ID, LAN_IP_START, LAN_IP_END, MODE, DESCRIPTION)"
				+" VALUES(?,?,?,?,?)";

		PreparedStatement ps = con.prepareStatement(sql);
		return ps;
	}
	/**
	 * Passes false, so the connection is left with auto-commit off after the batch runs.
	 */
	public static boolean executeBatchAndCommit(Connection conn,PreparedStatement ps) {
		return executeBatchAndCommit(conn,ps,false);
	}
	/**
	 * Runs every queued insert and commits them together. A BatchUpdateException logs the details,
	 * rolls back and gives false. Any other SQLException is logged and gives false without a
	 * rollback call. The finally block sets auto-commit to the given flag and empties the batch so
	 * the statement can be reused, and a failure to clear the batch also gives false.
	 */
	public static boolean executeBatchAndCommit(Connection conn,PreparedStatement ps,boolean autoCommit) {
		boolean ret = true;
		if (conn == null) {
			LazyLog.warning("executeBatchAndCommit","[DB]null conn");
			return false;
		}
		if (ps == null) {
			LazyLog.warning("executeBatchAndCommit","[DB]null psmt");
			return false;
		}
		try {
			ps.executeBatch();
			conn.commit();
		} catch (BatchUpdateException b) {
			StringBuffer strBuf = new StringBuffer();
			strBuf.append("SQLException: " + b.getMessage());
			strBuf.append("SQLState: " + b.getSQLState());
			strBuf.append("Message: " + b.getMessage());
			strBuf.append("Vendor error code: " + b.getErrorCode());
			strBuf.append("Update counts: ");
			// getUpdateCounts gives one entry per batched command the driver processed, so the log
			// shows how far the batch got.
			int[] updateCounts = b.getUpdateCounts();
			for (int i = 0; i < updateCounts.length; i++) {
				strBuf.append(updateCounts[i] + " ");
			}
			LazyLog.warning("executeBatchAndCommit", strBuf.toString());
			try {
				conn.rollback();
			} catch (SQLException r) {
				LazyLog.warning("executeBatchAndCommit", r.toString());
			}
			ret = false;
		} catch (SQLException e) {
			LazyLog.warning("executeBatchAndCommit", e.toString());
			ret = false;
		}
		finally {
			try {
				if (conn != null)
					conn.setAutoCommit(autoCommit);
			} catch (SQLException e) {				
				e.printStackTrace();
			} 			
			try {
				if (ps != null)
					ps.clearBatch();
			} catch (SQLException e) {
				LazyLog.warning("executeBatchAndCommit", e.toString());
				ret = false;
			}
		}
		return ret;
	}
	/**
	 * Binds one BlockClient to the five parameters in column order and queues it, so nothing is
	 * written until the batch is executed. A null client or statement is logged and gives false
	 * without queuing anything.
	 */
	public static boolean addBlockActionBatch(PreparedStatement ps,BlockClient blockClient)throws SQLException {
		if(blockClient==null){
			LazyLog.warning("addBLOCK_ACTIONBatch", "[DB]Null BLOCK_ACTION");
			return false;
		}
		if(ps==null){
			LazyLog.warning("addBLOCK_ACTIONtBatch", "[DB]["+blockClient.getLan_IP_start()+"]Null PS");
			return false;
		}
		int argu=1;
		ps.setInt(argu++,blockClient.getGroup_ID());
		ps.setString(argu++, blockClient.getLan_IP_start());
		ps.setString(argu++, blockClient.getLan_IP_end());
		ps.setInt(argu++, blockClient.getMode());
		ps.setString(argu++, blockClient.getDescription());

		ps.addBatch();
		return true;
	}
	
	/**
	 * Add multiple blockList into DB at once
	 * <p>
	 * @param list List<BlockClient>
	 * @return true: success; false: fail.
	 */
	public boolean addBlockActionMutiple(List<BlockClient> list) {
		DbUtil util = new DbUtil();
		Connection con = null;
		PreparedStatement ps = null;
		boolean ret = false;
		try {
			con = util.getConnection();
			if(con==null)
				return ret;
			// Auto-commit is off so that every queued row lands in the single commit made by
			// executeBatchAndCommit.
			con.setAutoCommit(false);
			ps = prepareAddBlockActionStatement(con);

			// A null entry stops the loop and returns false before the batch runs, so nothing is
			// committed. An empty list skips the loop and still executes an empty batch.
			for(int i=0;i<list.size();i++) {
				ret = addBlockActionBatch(ps,list.get(i));
				if(!ret) {
					return ret;
				}
			}
			ret = executeBatchAndCommit(con,ps);
			return ret;
		} catch (SQLException e) {
			LazyLog.warning(this,e.toString());
			ret = false;
		} finally {
			// Runs even after an early return, closing the statement and restoring auto-commit
			// before util.close() releases the connection.
			try {
				if( ps != null )
					ps.close();
				if( con != null )
					con.setAutoCommit(true);
			} catch (SQLException e) {				
				e.printStackTrace();
			}
			util.close();
		}
		return ret;
	}
	
	/**
	 * Set blockList each time from DB.
	 * <p>
	 * @param  rs	java.sql.ResultSet
	 *            	Each blockList.
	 * @return      com.peldara.iw.model.BlockClient
	 *           	blockList.
	 */
	public BlockClient setBlockAction(ResultSet rs) {
		// Reads the current row by column name, and any read failure gives null so that the caller
		// can skip that row.
		if(rs==null)
			return null;
		try {
			BlockClient blockList = new BlockClient();
			
			blockList.setGroup_ID(rs.getInt("GROUP_ID"));
			blockList.setLan_IP_start(rs.getString("LAN_IP_START"));
			blockList.setLan_IP_end(rs.getString("LAN_IP_END"));
			blockList.setMode(rs.getInt("MODE"));
			blockList.setDescription(rs.getString("DESCRIPTION"));

			return blockList;
		} catch (Exception e) {
			LazyLog.warning(this, "SET_BLOCK_ACTION e="+e.toString());
			return null;
		}
	}    
	
	/**
	 * Get all blockList from DB
	 * @return List<BlockClient>
	 */
	public List<BlockClient> getAllBlockAction(){
		DbUtil util = new DbUtil();
		
		List<BlockClient> list = new ArrayList<BlockClient>();
		BlockClient blockClient = new BlockClient();
		
		String sql = "SELECT * FROM BLOCK_ACTION";
		
		try{		
				Connection con = util.getConnection();
				PreparedStatement  pstmt = con.prepareStatement(sql);
				ResultSet rs = pstmt.executeQuery();

				// Rows that setBlockAction cannot map are skipped, so the list may be shorter than
				// the table. An empty table gives an empty list, while any exception gives null.
				while(rs.next()){
					blockClient = setBlockAction(rs);
					if(blockClient==null){
						continue;
					}
								
					list.add(blockClient);
				}
				return list;
		}catch (Exception e){
			LazyLog.warning(this,e.toString());
			return null;
		}finally{
			util.close();
		}
	}
	
	/**
	 * Delete all blockList from DB
	 * @return true: success; false: fail.
	 */
	public boolean delAllBlockAction(){
		DbUtil util = new DbUtil();
		Connection con = null;
		
		String sql = "DELETE FROM BLOCK_ACTION";
		
		try{		
				con = util.getConnection();
				PreparedStatement  pstmt = con.prepareStatement(sql);
				
				// Commits only when at least one row was deleted, so an already empty table
				// returns false.
				if( pstmt.executeUpdate() > 0 ){
					con.commit();
					return true;
				}else{			
					return false;
				}

		}catch (Exception e){
			LazyLog.warning(this,e.toString());
			try {
				if(con != null)
					con.rollback();
				return false;
			} catch (SQLException e1) {
				e1.printStackTrace();
				return false;
			}
		}finally{
			util.close();
		}
	}
	
	/**
	 * Delete BlockAction from DB by IP
	 * <p>
	 * @param  tmpIP   IP of the data
	 * @return true: success; false: fail.
	 */
	public boolean delBlockActionByIP(String tmpIP){
		DbUtil util = new DbUtil();
		Connection con = null;
		
		String sql = "DELETE FROM BLOCK_ACTION WHERE LAN_IP_START = ?" ;
		
		try{		
				con = util.getConnection();
				PreparedStatement  pstmt = con.prepareStatement(sql);
				pstmt.setString(1,tmpIP);
				
				// Matches LAN_IP_START exactly, so a range is found by its start address and every
				// row with that start is removed. The method returns false when no row matches.
				if( pstmt.executeUpdate() > 0 ){
					con.commit();
					return true;
				}else{			
					return false;
				}
		}catch (Exception e){
			LazyLog.warning(this,e.toString());
			try {
				if(con != null)
					con.rollback();
				return false;
			} catch (SQLException e1) {
				e1.printStackTrace();
				return false;
			}
		}finally{
			util.close();
		}
	}
	
}
