/*
 * Stores and reads batch job log rows in the batchjoblog table for BatchJobLogBean objects,
 * offering each write two ways: SQL text built from formatted values and run on a short-lived
 * Statement, or a PreparedStatement cached per connection and filled by
 * setPreparedStatementValues. Writes use optimistic locking on BJLRecordVersion: an auto-filled
 * insert starts it at 1, each update matches the old version and writes one more, and a write that
 * touches no row throws SQLException. Deletion is soft and sets the version to 0, and findById
 * only reads rows whose version is above 0. Cached statements stay open between calls and are
 * rebuilt only when missing, closed, or bound to another connection.
 */
package com.meltara.batch.dao;

import com.meltara.batch.bean.BatchJobLogBean;
import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * 
 * BatchJobLog data access object class.
 * 
 */
public class BatchJobLogDAO extends CommonDAO {

	/**
	 * Ties this DAO to BatchJobLogBean by handing out a new empty bean of that type.
	 */
	@Override
	public ICommonBean getNewEntity() {
		return new BatchJobLogBean();
	}

	/**
	 * Class object of the bean type this DAO reads and writes.
	 */
	@Override
	public Class getBeanClass() {
		return BatchJobLogBean.class;
	}

	/**
	 * Builds the INSERT as literal SQL text, so each value goes through DBHelper formatting
	 * instead of parameter binding, and the statement is closed even when execution fails.
	 */
	@Override
	public void insert(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {
		BatchJobLogBean lBatchJobLogBean = (BatchJobLogBean)pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		// With auto-fill the bean is changed in place before the SQL is built, so the caller can
		// read the new id afterwards; without it the bean must already carry an id and a version.
		if (pAutoFill) {
			// The key string selects which counter getUniqueNumber draws from; the same key is
			// used by insertUsingPrepared so both paths share one id sequence.
			lBatchJobLogBean.setId(lDBHelper.getUniqueNumber(pConnection, "BatchJobLog.BJLId"));
			// A new row starts at version 1; version 0 is reserved for soft-deleted rows, which
			// findById skips.
			lBatchJobLogBean.setRecordVersion(new Long(1L));
		}

		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		lSQLStatement.append("INSERT INTO batchjoblog(BJLId,BJLJobCode,BJLStartTime,BJLEndTime,BJLStatus,BJLAUId,BJLArgument1,BJLArgument2,BJLArgument3,BJLArgument4,BJLArgument5,BJLArgument6,BJLArgument7,BJLArgument8,BJLArgument9,BJLArgument10,BJLRemarks,BJLRecordVersion) VALUES (");
		// Numeric fields are appended as they are, so a null Long here becomes the text null in
		// the SQL.
		lSQLStatement.append(lBatchJobLogBean.getId()).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lBatchJobLogBean.getJobCode())).append(", ");
		lSQLStatement.append(lDBHelper.formatDate(lBatchJobLogBean.getStartTime())).append(", ");
		lSQLStatement.append(lDBHelper.formatDate(lBatchJobLogBean.getEndTime())).append(", ");
		lSQLStatement.append(lBatchJobLogBean.getStatus()).append(", ");
		lSQLStatement.append(lBatchJobLogBean.getAUId()).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lBatchJobLogBean.getArgument1())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lBatchJobLogBean.getArgument2())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lBatchJobLogBean.getArgument3())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lBatchJobLogBean.getArgument4())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lBatchJobLogBean.getArgument5())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lBatchJobLogBean.getArgument6())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lBatchJobLogBean.getArgument7())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lBatchJobLogBean.getArgument8())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lBatchJobLogBean.getArgument9())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lBatchJobLogBean.getArgument10())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lBatchJobLogBean.getRemarks())).append(", ");
		// The column list above and this value list must stay in the same order and count (18
		// each).
		lSQLStatement.append(lBatchJobLogBean.getRecordVersion()).append(") ");

		try {
			lStatement = pConnection.createStatement();
			lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
		} finally {
			if (lStatement != null) lStatement.close();
		}
	}

	/**
	 * Same insert as insert, but through a PreparedStatement that is kept in insertStmt after the
	 * call and not closed here.
	 */
	@Override
	public void insertUsingPrepared(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {
		BatchJobLogBean lBatchJobLogBean = (BatchJobLogBean)pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		if (pAutoFill) {
			lBatchJobLogBean.setId(lDBHelper.getUniqueNumber(pConnection, "BatchJobLog.BJLId"));
			lBatchJobLogBean.setRecordVersion(new Long(1L));
		}
				
		// The cached statement is reused while later calls pass the same connection.
		if (insertStmt == null || insertStmt.isClosed() || insertStmt.getConnection() != pConnection) {
			String lSQLStatement = "INSERT INTO batchjoblog(BJLId,BJLJobCode,BJLStartTime,BJLEndTime,BJLStatus,BJLAUId,BJLArgument1,BJLArgument2,BJLArgument3,BJLArgument4,BJLArgument5,BJLArgument6,BJLArgument7,BJLArgument8,BJLArgument9,BJLArgument10,BJLRemarks,BJLRecordVersion) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			insertStmt = pConnection.prepareStatement(lSQLStatement);
		}
		// true binds only the 18 column values; the update path adds two WHERE parameters.
		setPreparedStatementValues(insertStmt, lBatchJobLogBean, true);
		insertStmt.execute();	
	}

	/**
	 * Optimistic-lock update: the WHERE clause only matches a row still at the version the bean
	 * holds, and the SET writes that version plus one.
	 */
	@Override
	public void update(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
		BatchJobLogBean lBatchJobLogBean = (BatchJobLogBean)pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		// Unboxing to long means the bean's record version must not be null here.
		long lRecordVersion = lBatchJobLogBean.getRecordVersion();
		
		lSQLStatement.append("UPDATE batchjoblog SET ");
		// BJLId is rewritten with its own value, because the WHERE clause already limits the row
		// to that id.
		lSQLStatement.append("BJLId = ").append(lBatchJobLogBean.getId()).append(",");
		lSQLStatement.append("BJLJobCode = ").append(lDBHelper.formatString(lBatchJobLogBean.getJobCode())).append(", ");
		lSQLStatement.append("BJLStartTime = ").append(lDBHelper.formatDate(lBatchJobLogBean.getStartTime())).append(", ");
		lSQLStatement.append("BJLEndTime = ").append(lDBHelper.formatDate(lBatchJobLogBean.getEndTime())).append(", ");
		lSQLStatement.append("BJLStatus = ").append(lBatchJobLogBean.getStatus()).append(",");
		lSQLStatement.append("BJLAUId = ").append(lBatchJobLogBean.getAUId()).append(",");
		lSQLStatement.append("BJLArgument1 = ").append(lDBHelper.formatString(lBatchJobLogBean.getArgument1())).append(", ");
		lSQLStatement.append("BJLArgument2 = ").append(lDBHelper.formatString(lBatchJobLogBean.getArgument2())).append(", ");
		lSQLStatement.append("BJLArgument3 = ").append(lDBHelper.formatString(lBatchJobLogBean.getArgument3())).append(", ");
		lSQLStatement.append("BJLArgument4 = ").append(lDBHelper.formatString(lBatchJobLogBean.getArgument4())).append(", ");
		lSQLStatement.append("BJLArgument5 = ").append(lDBHelper.formatString(lBatchJobLogBean.getArgument5())).append(", ");
		lSQLStatement.append("BJLArgument6 = ").append(lDBHelper.formatString(lBatchJobLogBean.getArgument6())).append(", ");
		lSQLStatement.append("BJLArgument7 = ").append(lDBHelper.formatString(lBatchJobLogBean.getArgument7())).append(", ");
		lSQLStatement.append("BJLArgument8 = ").append(lDBHelper.formatString(lBatchJobLogBean.getArgument8())).append(", ");
		lSQLStatement.append("BJLArgument9 = ").append(lDBHelper.formatString(lBatchJobLogBean.getArgument9())).append(", ");
		lSQLStatement.append("BJLArgument10 = ").append(lDBHelper.formatString(lBatchJobLogBean.getArgument10())).append(", ");
		lSQLStatement.append("BJLRemarks = ").append(lDBHelper.formatString(lBatchJobLogBean.getRemarks())).append(", ");
		// Example: a bean at version 3 produces SET BJLRecordVersion = 4 ... WHERE BJLId = id AND
		// BJLRecordVersion = 3.
		lSQLStatement.append("BJLRecordVersion = ").append(lRecordVersion + 1).append(" ");
		lSQLStatement.append(" WHERE BJLId = " ).append(lBatchJobLogBean.getId());
		lSQLStatement.append(" AND BJLRecordVersion = " ).append(lRecordVersion);
		try {
			lStatement = pConnection.createStatement();
			// Zero rows updated means another writer changed the row first, or it was soft-deleted
			// with version 0, so the update is reported as stale.
			if(lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString())) < 1)
				throw new SQLException("Stale record updation");
			// The bean's version moves forward only after the row was really updated, so a failed
			// update leaves the bean as it was.
			lBatchJobLogBean.setRecordVersion(new Long(lRecordVersion + 1));
		} finally {
			if (lStatement != null) lStatement.close();
		}
		lStatement.close();
	}

	/**
	 * Prepared variant of update that changes the bean's version before executing and restores it
	 * if anything fails.
	 */
	@Override
	public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
		BatchJobLogBean lBatchJobLogBean = (BatchJobLogBean)pCommonBean;
		DBHelper.getInstance();
		long lRecordVersion = lBatchJobLogBean.getRecordVersion();
		// The increment happens first because setPreparedStatementValues binds the bean's current
		// version as the new value and derives the old one by subtracting 1.
		lBatchJobLogBean.setRecordVersion(new Long(lRecordVersion + 1));
		
		// Cached like insertStmt.
		if (updateStmt == null || updateStmt.isClosed() || updateStmt.getConnection() != pConnection) {
			StringBuffer lSQLStatement = new StringBuffer("UPDATE batchjoblog SET ");
			lSQLStatement.append("BJLId = ? ,");
			lSQLStatement.append("BJLJobCode = ? ,");
			lSQLStatement.append("BJLStartTime = ? ,");
			lSQLStatement.append("BJLEndTime = ? ,");
			lSQLStatement.append("BJLStatus = ? ,");
			lSQLStatement.append("BJLAUId = ? ,");
			lSQLStatement.append("BJLArgument1 = ? ,");
			lSQLStatement.append("BJLArgument2 = ? ,");
			lSQLStatement.append("BJLArgument3 = ? ,");
			lSQLStatement.append("BJLArgument4 = ? ,");
			lSQLStatement.append("BJLArgument5 = ? ,");
			lSQLStatement.append("BJLArgument6 = ? ,");
			lSQLStatement.append("BJLArgument7 = ? ,");
			lSQLStatement.append("BJLArgument8 = ? ,");
			lSQLStatement.append("BJLArgument9 = ? ,");
			lSQLStatement.append("BJLArgument10 = ? ,");
			lSQLStatement.append("BJLRemarks = ? ,");
			lSQLStatement.append("BJLRecordVersion = ?  ");
			// The two WHERE parameters are positions 19 and 20, after the 18 SET parameters.
			lSQLStatement.append(" WHERE BJLId = ?");
			lSQLStatement.append(" AND BJLRecordVersion = ?");
			updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
		}
		
		try {
			setPreparedStatementValues(updateStmt, lBatchJobLogBean, false);
			// As in update, no matching row means the version held by the bean is out of date.
			if (updateStmt.executeUpdate() < 1)
				throw new SQLException("Stale record updation");
		} catch (SQLException lSQLException) {
			// Set the record version to its original value.
			lBatchJobLogBean.setRecordVersion(new Long(lRecordVersion));
			// Rethrowing the same exception keeps the caller's view of the failure while the bean
			// is back at the version it had on entry.
			throw lSQLException;
		}
	}

	/**
	 * Soft delete: sets the version to 0 rather than removing the row, and only when the bean's
	 * version still matches the stored one.
	 */
	@Override
	public void delete(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
		BatchJobLogBean lBatchJobLogBean = (BatchJobLogBean)pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		Statement lStatement = null;
		String lSQLStatement = new String("UPDATE batchjoblog SET BJLRecordVersion = 0 WHERE BJLId = " + lBatchJobLogBean.getId() + " AND BJLRecordVersion = " + lBatchJobLogBean.getRecordVersion());
		lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
		try {
			lStatement = pConnection.createStatement();
			
			// A mismatch, or a row already at version 0, updates nothing and is reported as a
			// stale deletion.
			if(lStatement.executeUpdate(lSQLStatement) < 1)
				throw new SQLException("Stale record deletion");
		} finally {
			if (lStatement != null) lStatement.close();
		}
	}

	/**
	 * Prepared form of delete, with the statement kept in deleteStmt for later calls on the same
	 * connection.
	 */
	@Override
	public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
		BatchJobLogBean lBatchJobLogBean = (BatchJobLogBean)pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		if (deleteStmt == null || deleteStmt.isClosed() || deleteStmt.getConnection() != pConnection) {
			// Same soft delete as delete, cached like insertStmt.
			String lSQLStatement = new String("UPDATE batchjoblog SET BJLRecordVersion = 0 WHERE BJLId = ? AND BJLRecordVersion = ?");
			lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
			deleteStmt = pConnection.prepareStatement(lSQLStatement);
		}
		// Both values are unboxed, so the bean needs a non-null id and version.
		deleteStmt.setLong(1, lBatchJobLogBean.getId());
		deleteStmt.setLong(2, lBatchJobLogBean.getRecordVersion());
		if(deleteStmt.executeUpdate() < 1)
			throw new SQLException("Stale record deletion");
	}

	/**
	 * Binds bean fields to parameters in the exact column order of both prepared INSERT and
	 * UPDATE; lPtr advances once per field whether the value is set or null, so positions never
	 * shift.
	 */
	private void setPreparedStatementValues(PreparedStatement pStatement, BatchJobLogBean pBatchJobLogBean, boolean pInsert) throws SQLException {
		int lPtr = 1;
		
		// A null field is bound with setNull and a matching SQL type, because unboxing it for
		// setLong or setString would fail.
		if(pBatchJobLogBean.getId() != null)
			pStatement.setLong(lPtr++, pBatchJobLogBean.getId());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);
		
		if(pBatchJobLogBean.getJobCode() != null)
			pStatement.setString(lPtr++, pBatchJobLogBean.getJobCode());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);
		
		if(pBatchJobLogBean.getStartTime() != null)
			pStatement.setTimestamp(lPtr++, pBatchJobLogBean.getStartTime());
		else
			pStatement.setNull(lPtr++, Types.TIMESTAMP);
		
		if(pBatchJobLogBean.getEndTime() != null)
			pStatement.setTimestamp(lPtr++, pBatchJobLogBean.getEndTime());
		else
			pStatement.setNull(lPtr++, Types.TIMESTAMP);
		
		if(pBatchJobLogBean.getStatus() != null)
			pStatement.setLong(lPtr++, pBatchJobLogBean.getStatus());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);
		
		if(pBatchJobLogBean.getAUId() != null)
			pStatement.setLong(lPtr++, pBatchJobLogBean.getAUId());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);
		
		if(pBatchJobLogBean.getArgument1() != null)
			pStatement.setString(lPtr++, pBatchJobLogBean.getArgument1());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);
		
		if(pBatchJobLogBean.getArgument2() != null)
			pStatement.setString(lPtr++, pBatchJobLogBean.getArgument2());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);
		
		if(pBatchJobLogBean.getArgument3() != null)
			pStatement.setString(lPtr++, pBatchJobLogBean.getArgument3());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);
		
		if(pBatchJobLogBean.getArgument4() != null)
			pStatement.setString(lPtr++, pBatchJobLogBean.getArgument4());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);
		
		if(pBatchJobLogBean.getArgument5() != null)
			pStatement.setString(lPtr++, pBatchJobLogBean.getArgument5());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);
		
		if(pBatchJobLogBean.getArgument6() != null)
			pStatement.setString(lPtr++, pBatchJobLogBean.getArgument6());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);
		
		if(pBatchJobLogBean.getArgument7() != null)
			pStatement.setString(lPtr++, pBatchJobLogBean.getArgument7());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);
		
		if(pBatchJobLogBean.getArgument8() != null)
			pStatement.setString(lPtr++, pBatchJobLogBean.getArgument8());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);
		
		if(pBatchJobLogBean.getArgument9() != null)
			pStatement.setString(lPtr++, pBatchJobLogBean.getArgument9());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);
		
		if(pBatchJobLogBean.getArgument10() != null)
			pStatement.setString(lPtr++, pBatchJobLogBean.getArgument10());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);
		
		if(pBatchJobLogBean.getRemarks() != null)
			pStatement.setString(lPtr++, pBatchJobLogBean.getRemarks());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);
		
		// For updates this is already the incremented version, so it becomes the new
		// BJLRecordVersion value.
		if(pBatchJobLogBean.getRecordVersion() != null)
			pStatement.setLong(lPtr++, pBatchJobLogBean.getRecordVersion());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);
		
		// Only the UPDATE has the WHERE parameters, and both assume a non-null id and version.
		if (!pInsert) {
			pStatement.setLong(lPtr++, pBatchJobLogBean.getId());
			// updateUsingPrepared already raised the bean's version by one, so subtracting 1 gives
			// the version the row must still have; with bean version 4, the row must hold 3.
			pStatement.setLong(lPtr++, (pBatchJobLogBean.getRecordVersion() - 1));
		}
	}
	
	/**
	 * Builds the query text with the id in it and hands it to the inherited find; the version test
	 * hides rows that delete or deleteUsingPrepared set to 0.
	 */
	public BatchJobLogBean findById(Connection pConnection, Long pId) throws Exception {
		String lSql = "SELECT * FROM batchjoblog WHERE " + "BJLRecordVersion > 0 AND BJLId = " + pId;
		return (BatchJobLogBean)find(pConnection, lSql);
	}
}
