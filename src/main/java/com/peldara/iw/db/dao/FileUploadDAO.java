/*
 * Stores and reads FILE_UPLOAD rows that hold a file name, publish path, creation time and
 * description. Inserts use a statement built by prepareAddFileUploadStatement and filled by
 * addFileUploadBatch. addFileUploadRow runs them as a one-item batch with auto-commit off, and the
 * static pair also lets a caller holding its own connection queue several files on one statement.
 * The creation time is kept as epoch milliseconds in a numeric column, and setFileUpload turns it
 * back into a Timestamp.
 */
package com.peldara.iw.db.dao;

import com.peldara.iw.LazyLog;
import com.peldara.iw.db.DbUtil;
import com.peldara.iw.model.UploadFile;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FileUploadDAO {
	
public static PreparedStatement prepareAddFileUploadStatement(Connection con) throws SQLException{
	String sql = "INSERT INTO FILE_UPLOAD(FILE_NAME, PUBLISH_PATH, CREATE_TIME, DESCRIPTION) VALUES(?,?,?,?)";
	PreparedStatement ps = con.prepareStatement(sql);
	return ps;
}
	
/**
 * Binds the four columns in statement order and adds them to the batch without executing. Returns
 * false, leaving the batch untouched, for a null file or a null statement; a null create time
 * throws NullPointerException.
 */
public static boolean addFileUploadBatch(PreparedStatement ps, UploadFile file) throws SQLException
{
	if(file == null)
	{
		LazyLog.warning("addFileUploadBatch", "[DB]Null UploadFile");
		return false;
	}
	if(ps == null)
	{
		LazyLog.warning("addFileUploadBatch", "[DB]["+file.getFilename()+"]Null PS");
		return false;
	}

	int argu = 1;
	ps.setString(argu++, file.getFilename());
	ps.setString(argu++, file.getPublishPath());
	// Stored as milliseconds: a Date 1.5 seconds after the epoch becomes 1500.
	ps.setBigDecimal(argu++, new BigDecimal(file.getCreatetime().getTime()));
	ps.setString(argu++, file.getDescription());
	ps.addBatch();
	return true;
}

	/**
	 * Returns true only if the row was bound and the batch ran without SQLException.
	 */
	public boolean addFileUploadRow(UploadFile file) {
		
		DbUtil util = new DbUtil();
		boolean ret = false;
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = util.getConnection();
			if (con == null)
				return ret;
			con.setAutoCommit(false);
			ps = prepareAddFileUploadStatement(con);
			ret = addFileUploadBatch(ps, file);
			if(!ret){
				return ret;
			}
			ps.executeBatch();
		} catch (SQLException e) {
			LazyLog.warning(this, e.toString());
			ret =false;
		} finally {
			 try {
				 if(ps != null) ps.close();
				 // switching auto-commit back on commits the pending insert
				 if(con != null) con.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			util.close();
		}
		return ret;
	}

	public UploadFile setFileUpload(ResultSet rs) {
		if (rs == null)
			return null;
		try {
			UploadFile file = new UploadFile();
			file.setFilename(rs.getString("FILE_NAME"));
			file.setPublishPath(rs.getString("PUBLISH_PATH"));
			// longValueExact throws if the stored number has a fraction or does not fit in a long,
			// and a null column throws too; in either case the row maps to null.
			file.setCreatetime(new Timestamp(new Date(rs.getBigDecimal("CREATE_TIME").longValueExact()).getTime()));
			file.setDescription(rs.getString("DESCRIPTION"));
			return file;
		} catch (Exception e) {
			LazyLog.warning(this, "SET_FILE_UPLOAD e=" + e.toString());
			return null;
		}
	}

	/**
	 * Any exception returns null instead of the rows read so far, so callers must check for null;
	 * rows that cannot be mapped are skipped.
	 */
	public List<UploadFile> getAllFileUpload() {

		DbUtil util = new DbUtil();
		List<UploadFile> list = new ArrayList<UploadFile>();
		UploadFile file = new UploadFile();
		try {
			String sql = "SELECT * FROM FILE_UPLOAD";
			Connection con = util.getConnection();
			PreparedStatement pstmt = con.prepareStatement(sql);
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				file = setFileUpload(rs);
				if (file == null)
					continue;
				list.add(file);
			}
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			return null;
		} finally {
			util.close();
		}

		return list;
	}

	/**
	 * Deletes every row with this file name, commits, and rolls back on error; returns false when
	 * no row matched.
	 */
	public boolean delFileUploadByName(String name) {
		DbUtil util = new DbUtil();
		Connection con = null;
		try {
			con = util.getConnection();
			String sql = "DELETE FROM FILE_UPLOAD WHERE FILE_NAME = ?";
			PreparedStatement pstmt = con.prepareStatement(sql);
			pstmt.setString(1, name);
			if (pstmt.executeUpdate() > 0) {
				con.commit();
				return true;
			}
			return false;
		} catch (Exception e) {
			LazyLog.warning(this, e.toString());
			try {
				if (con != null)
					con.rollback();
				return false;
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			util.close();
		}
		return false;
	}
}
