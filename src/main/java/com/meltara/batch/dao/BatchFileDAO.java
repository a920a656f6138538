/*
 * Reads and writes batch-file rows in the batchfiles table for BatchFileBean objects, in two
 * styles: literal SQL assembled with DBHelper formatting and run on a fresh Statement, or
 * PreparedStatements cached on the DAO and reused while the same open connection keeps being
 * passed. Optimistic locking runs through every update and delete. Each one matches both BFId and
 * BFRecordVersion and throws SQLException when no row is affected. Updates move the version up by
 * one, deletes set it to 0, and findById reads only rows with a version above 0.
 * setPreparedStatementValues binds the prepared parameters in the column order shared by the
 * insert and update SQL.
 */
package com.meltara.batch.dao;

import com.meltara.batch.bean.BatchFileBean;
import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * <p>
 * Title: BatchFileDAO
 * </p>
 */

public class BatchFileDAO extends CommonDAO {

	/**
	 * @return ICommonBean
	 * 
	 * This method returns a new entity object
	 * 
	 */
	public ICommonBean getNewEntity() {
		return new BatchFileBean();
	}

	/**
	 * @return Class
	 * 
	 * This method returns the bean class
	 * 
	 */
	public Class getBeanClass() {
		return BatchFileBean.class;
	}

	/**
	 * @param pConnection
	 * @param pCommonBean
	 * @param pAutoFill
	 * @throws SQLException
	 * 
	 * This method executes an insert to the respective table using the passed
	 * object
	 * 
	 */
	public void insert(Connection pConnection, ICommonBean pCommonBean,
			boolean pAutoFill) throws SQLException {

		// The cast throws ClassCastException for any other bean type, so callers must pass a
		// BatchFileBean.
		BatchFileBean lBatchFileBean = (BatchFileBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		// Auto fill the id, create time and version if requested
		if (pAutoFill) {
			// Auto fill overwrites any id, create time and version already on the bean, so the
			// caller's bean afterwards holds exactly what was written. New rows start at version
			// 1, which keeps them visible to findById and distinct from the 0 that delete writes.
			lBatchFileBean.setId(lDBHelper.getUniqueNumber(pConnection,
					(new String("BatchFiles.BFId"))));
			lBatchFileBean.setRecordCreateTime(new Timestamp(System
					.currentTimeMillis()));
			lBatchFileBean.setRecordVersion(new Long(1));
		}

		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();

		// Values are appended in the same order as the column list; numeric fields are appended as
		// objects, so a null Long becomes the text null and is stored as SQL NULL, while text and
		// timestamp fields go through DBHelper.formatString and formatDate first.
		lSQLStatement
				.append("INSERT INTO batchfiles(BFId,BFDirection,BFFileType,BFFileName,BFDate,BFBatchNumber,BFStatus,BFAEId,BFAUId,BFRemarks,BFBJLId,BFStartTime,BFEndTime,BFTotalCount,BFSuccessCount,BFErrorCount,BFRecordCreator,BFRecordCreateTime,BFRecordVersion) VALUES (");
		lSQLStatement.append(lBatchFileBean.getId()).append(", ");
		lSQLStatement.append(lBatchFileBean.getDirection()).append(", ");
		lSQLStatement.append(
				lDBHelper.formatString(lBatchFileBean.getFileType())).append(
				", ");
		lSQLStatement.append(
				lDBHelper.formatString(lBatchFileBean.getFileName())).append(
				", ");
		lSQLStatement.append(lDBHelper.formatDate(lBatchFileBean.getDate())).append(", ");
		lSQLStatement.append(lBatchFileBean.getBatchNumber()).append(", ");
		lSQLStatement.append(lBatchFileBean.getStatus()).append(", ");
		lSQLStatement.append(lBatchFileBean.getAEId()).append(", ");
		lSQLStatement.append(lBatchFileBean.getAUId()).append(", ");
		lSQLStatement.append(
				lDBHelper.formatString(lBatchFileBean.getRemarks())).append(
				", ");
		lSQLStatement.append(lBatchFileBean.getBJLId()).append(", ");
		lSQLStatement.append(
				lDBHelper.formatDate(lBatchFileBean.getStartTime())).append(
				", ");
		lSQLStatement
				.append(lDBHelper.formatDate(lBatchFileBean.getEndTime()))
				.append(", ");
		lSQLStatement.append(lBatchFileBean.getTotalCount()).append(", ");
		lSQLStatement.append(lBatchFileBean.getSuccessCount()).append(", ");
		lSQLStatement.append(lBatchFileBean.getErrorCount()).append(", ");
		lSQLStatement.append(lBatchFileBean.getRecordCreator()).append(", ");
		lSQLStatement.append(
				lDBHelper.formatDate(lBatchFileBean.getRecordCreateTime()))
				.append(", ");
		lSQLStatement.append(lBatchFileBean.getRecordVersion()).append(") ");

		try {

			// The statement is closed in the finally block even when executeUpdate throws, so each
			// call opens and releases its own Statement.
			lStatement = pConnection.createStatement();
			lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement
					.toString()));
		} finally {
			if (lStatement != null)
				lStatement.close();
		}
	}

	/**
	 * @param pConnection
	 * @param pCommonBean
	 * @param pAutoFill
	 * @throws SQLException
	 * 
	 * This method executes a prepared insert into the respective table using
	 * the passed object
	 * 
	 */
	public void insertUsingPrepared(Connection pConnection,
			ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {

		BatchFileBean lBatchFileBean = (BatchFileBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		// Auto fill the id, create time and version if requested
		if (pAutoFill) {
			lBatchFileBean.setId(lDBHelper.getUniqueNumber(pConnection,
					(new String("BatchFiles.BFId"))));
			lBatchFileBean.setRecordCreateTime(new Timestamp(System
					.currentTimeMillis()));
			lBatchFileBean.setRecordVersion(new Long(1));
		}

		// The cached statement is prepared again when none exists yet, when it has been closed, or
		// when it belongs to a different connection than the one passed; otherwise it is reused,
		// so alternating connections between calls re-prepares each time.
		if (insertStmt == null || insertStmt.isClosed() || insertStmt.getConnection() != pConnection) {
			// Nineteen placeholders, one per column, filled by setPreparedStatementValues in this
			// exact column order.
			String lSQLStatement = ("INSERT INTO batchfiles(BFId,BFDirection,BFFileType,BFFileName,BFDate,BFBatchNumber,BFStatus,BFAEId,BFAUId,BFRemarks,BFBJLId,BFStartTime,BFEndTime,BFTotalCount,BFSuccessCount,BFErrorCount,BFRecordCreator,BFRecordCreateTime,BFRecordVersion) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			insertStmt = pConnection.prepareStatement(lSQLStatement);
		}
		// Passing true binds the creator and create time instead of the updator fields: 16 data
		// columns, then 2 audit columns, then the version, for 19 parameters.
		this.setPreparedStatementValues(insertStmt, lBatchFileBean, true);

		// The affected row count is not checked here; a failed insert surfaces only as an
		// SQLException from the driver.
		insertStmt.execute();
	}

	/**
	 * @param pConnection
	 * @param pCommonBean
	 * @throws SQLException
	 * 
	 * This method executes an update statement on the respective table using
	 * the passed object
	 * 
	 */
	public void update(Connection pConnection, ICommonBean pCommonBean)
			throws SQLException {

		BatchFileBean lBatchFileBean = (BatchFileBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		// Unboxing throws NullPointerException if the bean has no version; the value read here is
		// the one the WHERE clause must still find in the row.
		long lRecordVersion = lBatchFileBean.getRecordVersion();

		// The update time is set on the bean first so the value written to the row and the value
		// left on the bean are the same.
		lBatchFileBean
				.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));

		lSQLStatement.append("UPDATE batchfiles SET ");
		// BFId is rewritten with its own value, since the WHERE clause already pins the row to
		// that id.
		lSQLStatement.append("BFId = ").append(lBatchFileBean.getId()).append(
				",");
		lSQLStatement.append("BFDirection = ").append(
				lBatchFileBean.getDirection()).append(",");
		lSQLStatement.append("BFFileType = ").append(
				lDBHelper.formatString(lBatchFileBean.getFileType())).append(
				", ");
		lSQLStatement.append("BFFileName = ").append(
				lDBHelper.formatString(lBatchFileBean.getFileName())).append(
				", ");
		lSQLStatement.append("BFDate = ").append(
				lDBHelper.formatDate(lBatchFileBean.getDate())).append(", ");
		lSQLStatement.append("BFBatchNumber = ").append(
				lBatchFileBean.getBatchNumber()).append(",");
		lSQLStatement.append("BFStatus = ").append(lBatchFileBean.getStatus())
				.append(",");
		lSQLStatement.append("BFAEId = ").append(lBatchFileBean.getAEId())
				.append(",");
		lSQLStatement.append("BFAUId = ").append(lBatchFileBean.getAUId())
				.append(",");
		lSQLStatement.append("BFRemarks = ").append(
				lDBHelper.formatString(lBatchFileBean.getRemarks())).append(
				", ");
		lSQLStatement.append("BFBJLId = ").append(lBatchFileBean.getBJLId())
				.append(",");
		lSQLStatement.append("BFStartTime = ").append(
				lDBHelper.formatDate(lBatchFileBean.getStartTime())).append(
				", ");
		lSQLStatement.append("BFEndTime = ").append(
				lDBHelper.formatDate(lBatchFileBean.getEndTime())).append(", ");
		lSQLStatement.append("BFTotalCount = ").append(
				lBatchFileBean.getTotalCount()).append(",");
		lSQLStatement.append("BFSuccessCount = ").append(
				lBatchFileBean.getSuccessCount()).append(",");
		lSQLStatement.append("BFErrorCount = ").append(
				lBatchFileBean.getErrorCount()).append(",");
		lSQLStatement.append("BFRecordUpdator = ").append(
				lBatchFileBean.getRecordUpdator()).append(",");
		lSQLStatement.append("BFRecordUpdateTime = ").append(
				lDBHelper.formatDate(lBatchFileBean.getRecordUpdateTime()))
				.append(", ");
		// The row gets the old version plus one; for example a bean at version 3 writes 4, but
		// only where the row still holds 3.
		lSQLStatement
				.append("BFRecordVersion = ").append(lRecordVersion + 1)
				.append(" ");
		lSQLStatement.append(" WHERE BFId = ").append(lBatchFileBean.getId());
		lSQLStatement.append(" AND BFRecordVersion = ").append(lRecordVersion);

		try {

			lStatement = pConnection.createStatement();

			// Fewer than one affected row means no row has this id with this version, for instance
			// after another update or a delete set it to 0; the bean then keeps its old version,
			// because the increment happens only in the else branch.
			if (lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement
					.toString())) < 1) {
				throw new SQLException("Stale record updation");
			} else {
				lBatchFileBean.setRecordVersion(new Long(lRecordVersion + 1));
			}
		} finally {
			if (lStatement != null)
				lStatement.close();
		}
		lStatement.close();
	}

	/**
	 * @param pConnection
	 * @param pCommonBean
	 * @throws SQLException
	 * 
	 * This method executes a prepared update statement on the respective table
	 * using the passed object
	 * 
	 */
	public void updateUsingPrepared(Connection pConnection,
			ICommonBean pCommonBean) throws SQLException {

		BatchFileBean lBatchFileBean = (BatchFileBean) pCommonBean;

		DBHelper.getInstance();
		long lRecordVersion = lBatchFileBean.getRecordVersion();

		lBatchFileBean
				.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
		// Unlike update, the bean's version is raised before execution, because
		// setPreparedStatementValues binds the new version in SET and derives the WHERE version by
		// subtracting 1: a bean at 3 becomes 4, SET writes 4 and WHERE matches 3.
		lBatchFileBean.setRecordVersion(new Long(lRecordVersion + 1));

		// Same reuse rule as for the insert statement: prepare again only when missing, closed or
		// tied to another connection.
		if (updateStmt == null || updateStmt.isClosed() || updateStmt.getConnection() != pConnection) {
			StringBuffer lSQLStatement = new StringBuffer(
					("UPDATE batchfiles SET "));
			lSQLStatement.append("BFId = ? ,");
			lSQLStatement.append("BFDirection = ? ,");
			lSQLStatement.append("BFFileType = ? ,");
			lSQLStatement.append("BFFileName = ? ,");
			lSQLStatement.append("BFDate = ? ,");
			lSQLStatement.append("BFBatchNumber = ? ,");
			lSQLStatement.append("BFStatus = ? ,");
			lSQLStatement.append("BFAEId = ? ,");
			lSQLStatement.append("BFAUId = ? ,");
			lSQLStatement.append("BFRemarks = ? ,");
			lSQLStatement.append("BFBJLId = ? ,");
			lSQLStatement.append("BFStartTime = ? ,");
			lSQLStatement.append("BFEndTime = ? ,");
			lSQLStatement.append("BFTotalCount = ? ,");
			lSQLStatement.append("BFSuccessCount = ? ,");
			lSQLStatement.append("BFErrorCount = ? ,");
			lSQLStatement.append("BFRecordUpdator = ? ,");
			lSQLStatement.append("BFRecordUpdateTime = ? ,");
			lSQLStatement.append("BFRecordVersion = ?  ");
			lSQLStatement.append(" WHERE BFId = ?");
			lSQLStatement.append(" AND BFRecordVersion = ?");

			updateStmt = pConnection
					.prepareStatement(lSQLStatement.toString());
		}
		try {
			// Passing false binds the updator and update time, then the id and the previous
			// version for the WHERE clause, for 21 parameters.
			this.setPreparedStatementValues(updateStmt, lBatchFileBean, false);
			int lUpdateCount = updateStmt.executeUpdate();
			// No matching row means the bean's version is out of date or the row was deleted, and
			// the stale case is turned into an SQLException so the catch below also restores the
			// version.
			if (lUpdateCount < 1)
				throw new SQLException("Stale record updation");
		} catch (SQLException lSQLException) {
			// Restore the original version when the update did not go through
			lBatchFileBean.setRecordVersion(new Long(lRecordVersion));
			// The catch covers binding errors as well as the stale case, so the bean's version is
			// rolled back for any SQLException before the caller sees it.
			throw lSQLException;
		}
	}

	/**
	 * @param pConnection
	 * @param pCommonBean
	 * @throws SQLException
	 * 
	 * This method marks the record of the passed object as deleted in the
	 * respective table by setting its record version to 0
	 * 
	 */
	public void delete(Connection pConnection, ICommonBean pCommonBean)
			throws SQLException {

		BatchFileBean lBatchFileBean = (BatchFileBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		Statement lStatement = null;
		// The row is kept and only marked with version 0, which hides it from findById; matching
		// the bean's current version makes deletion of an outdated copy fail. The bean's own
		// version is left unchanged.
		String lSQLStatement = new String("UPDATE batchfiles SET "
				+ "BFRecordVersion = 0 " + "WHERE BFId = "
				+ lBatchFileBean.getId() + " AND BFRecordVersion = "
				+ lBatchFileBean.getRecordVersion());

		lSQLStatement = lDBHelper.formatSQL(lSQLStatement);

		try {
			lStatement = pConnection.createStatement();

			// Zero affected rows means no live row with this id and version, so the deletion is
			// reported as stale.
			if (lStatement.executeUpdate(lSQLStatement) < 1) {
				throw new SQLException("Stale record deletion");
			}
		} finally {
			if (lStatement != null)
				lStatement.close();
		}
	}

	/**
	 * @param pConnection
	 * @param pCommonBean
	 * @throws SQLException
	 * 
	 * This method marks the record of the passed object as deleted in the
	 * respective table by setting its record version to 0, using a prepared
	 * statement
	 * 
	 */
	public void deleteUsingPrepared(Connection pConnection,
			ICommonBean pCommonBean) throws SQLException {

		BatchFileBean lBatchFileBean = (BatchFileBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		if (deleteStmt == null || deleteStmt.isClosed() || deleteStmt.getConnection() != pConnection) {
			String lSQLStatement = new String("UPDATE batchfiles SET "
					+ "BFRecordVersion = 0 " + "WHERE BFId = ? "
					+ "AND BFRecordVersion = ?");

			// formatSQL is applied once, to the placeholder text, when the statement is prepared
			// rather than on each call.
			lSQLStatement = lDBHelper.formatSQL(lSQLStatement);

			deleteStmt = pConnection
					.prepareStatement(lSQLStatement);
		}
		// A null id or version throws NullPointerException here, through longValue or unboxing,
		// before anything is executed.
		deleteStmt.setLong(1, lBatchFileBean.getId().longValue());
		deleteStmt.setLong(2, lBatchFileBean.getRecordVersion());

		if (deleteStmt.executeUpdate() < 1) {
			throw new SQLException("Stale record deletion");
		}
	}

	/**
	 * @param pStatement
	 * @param pBatchFileBean
	 * @param pInsert
	 * @throws SQLException
	 * 
	 * This method populates the respective attributes into the prepared
	 * statement
	 * 
	 */
	private void setPreparedStatementValues(PreparedStatement pStatement,
			BatchFileBean pBatchFileBean, boolean pInsert) throws SQLException {

		// lPtr advances once per column whether a value or a null is bound, keeping each value
		// aligned with its placeholder; reordering these blocks would shift every later column in
		// both the insert and the update SQL.
		int lPtr = 1;

		if (pBatchFileBean.getId() != null)
			pStatement.setLong(lPtr++, pBatchFileBean.getId().longValue());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);

		if (pBatchFileBean.getDirection() != null)
			pStatement.setLong(lPtr++, pBatchFileBean.getDirection()
					.longValue());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);

		if (pBatchFileBean.getFileType() != null)
			pStatement.setString(lPtr++, pBatchFileBean.getFileType());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);

		if (pBatchFileBean.getFileName() != null)
			pStatement.setString(lPtr++, pBatchFileBean.getFileName());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);

		if (pBatchFileBean.getDate() != null)
			pStatement.setTimestamp(lPtr++, pBatchFileBean.getDate());
		else
			pStatement.setNull(lPtr++, Types.TIMESTAMP);

		if (pBatchFileBean.getBatchNumber() != null)
			pStatement.setLong(lPtr++, pBatchFileBean.getBatchNumber()
					.longValue());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);

		if (pBatchFileBean.getStatus() != null)
			pStatement.setLong(lPtr++, pBatchFileBean.getStatus().longValue());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);

		if (pBatchFileBean.getAEId() != null)
			pStatement.setLong(lPtr++, pBatchFileBean.getAEId().longValue());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);

		if (pBatchFileBean.getAUId() != null)
			pStatement.setLong(lPtr++, pBatchFileBean.getAUId().longValue());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);

		if (pBatchFileBean.getRemarks() != null)
			pStatement.setString(lPtr++, pBatchFileBean.getRemarks());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);

		if (pBatchFileBean.getBJLId() != null)
			pStatement.setLong(lPtr++, pBatchFileBean.getBJLId().longValue());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);

		if (pBatchFileBean.getStartTime() != null)
			pStatement.setTimestamp(lPtr++, pBatchFileBean.getStartTime());
		else
			pStatement.setNull(lPtr++, Types.TIMESTAMP);

		if (pBatchFileBean.getEndTime() != null)
			pStatement.setTimestamp(lPtr++, pBatchFileBean.getEndTime());
		else
			pStatement.setNull(lPtr++, Types.TIMESTAMP);

		if (pBatchFileBean.getTotalCount() != null)
			pStatement.setLong(lPtr++, pBatchFileBean.getTotalCount()
					.longValue());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);

		if (pBatchFileBean.getSuccessCount() != null)
			pStatement.setLong(lPtr++, pBatchFileBean.getSuccessCount()
					.longValue());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);

		if (pBatchFileBean.getErrorCount() != null)
			pStatement.setLong(lPtr++, pBatchFileBean.getErrorCount()
					.longValue());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);

		// Positions 17 and 18 hold either the creator and create time for inserts or, in the two
		// blocks below, the updator and update time for updates; the version always lands at
		// position 19.
		if (pInsert) {
			if (pBatchFileBean.getRecordCreator() != null)
				pStatement.setLong(lPtr++, pBatchFileBean.getRecordCreator()
						.longValue());
			else
				pStatement.setNull(lPtr++, Types.BIGINT);
		}
		if (pInsert) {
			if (pBatchFileBean.getRecordCreateTime() != null)
				pStatement.setTimestamp(lPtr++, pBatchFileBean
						.getRecordCreateTime());
			else
				pStatement.setNull(lPtr++, Types.TIMESTAMP);
		}
		if (!pInsert) {
			if (pBatchFileBean.getRecordUpdator() != null)
				pStatement.setLong(lPtr++, pBatchFileBean.getRecordUpdator()
						.longValue());
			else
				pStatement.setNull(lPtr++, Types.BIGINT);
		}
		if (!pInsert) {
			if (pBatchFileBean.getRecordUpdateTime() != null)
				pStatement.setTimestamp(lPtr++, pBatchFileBean
						.getRecordUpdateTime());
			else
				pStatement.setNull(lPtr++, Types.TIMESTAMP);
		}
		if (pBatchFileBean.getRecordVersion() != null)
			pStatement.setLong(lPtr++, pBatchFileBean.getRecordVersion()
					.longValue());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);

		// WHERE clause of the update: id and the version before the increment
		if (!pInsert) {
			// These bind positions 20 and 21. Unlike the SET part above, the id and version must
			// both be non-null here or longValue throws. The subtraction assumes the caller has
			// already raised the version by one, as updateUsingPrepared does.
			pStatement.setLong(lPtr++, pBatchFileBean.getId().longValue());
			pStatement.setLong(lPtr++,
					(pBatchFileBean.getRecordVersion().longValue() - 1));
		}
	}

	/**
	 * Only rows with a version above 0 are returned, so soft-deleted rows stay hidden; the id is
	 * appended as text, and a null pId gives BFId = null, which in SQL matches no row.
	 */
	public BatchFileBean findById(Connection pConnection, Long pId)
			throws Exception {
		
		String lSql = new StringBuilder("SELECT * FROM batchfiles WHERE ").append(
				"BFRecordVersion > 0 AND BFId = ").append(pId).toString();
		return (BatchFileBean) find(pConnection, lSql);
	}

}
