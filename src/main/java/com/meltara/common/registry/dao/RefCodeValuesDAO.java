/*
 * Stores reference code value rows in the refcodevalues table and loads them into an in-memory
 * table. Each write comes in two forms: one builds literal SQL text run through DBHelper
 * formatting, and the other reuses a prepared statement kept in an inherited field. That statement
 * is rebuilt when it is missing, closed or bound to another connection. RCVRecordVersion serves as
 * an optimistic lock: inserts start it at 1, updates raise it by one only where the stored version
 * still matches, and deletes set it to 0, which the default load query filters out. findById reads
 * the shared memory table instead of the database.
 */
package com.meltara.common.registry.dao;

import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.bean.RefCodeValuesBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class RefCodeValuesDAO extends CommonDAO {

	@Override
	public ICommonBean getNewEntity() {
		return new RefCodeValuesBean();
	}

	@Override
	public Class getBeanClass() {
		return RefCodeValuesBean.class;
	}

	@Override
	public void insert(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {
		RefCodeValuesBean lRefCodeValuesBean = (RefCodeValuesBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		if (pAutoFill) {
			// With pAutoFill the key comes from DBHelper's unique number source for
			// "RefCodeValues.RCVId", the create time is now and the version starts at 1; without
			// it the caller must have set all three.
			lRefCodeValuesBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("RefCodeValues.RCVId")));
			lRefCodeValuesBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			lRefCodeValuesBean.setRecordVersion(new Long(1));
		}

		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		lSQLStatement.append("INSERT INTO ");
		lSQLStatement.append("refcodevalues");
		lSQLStatement.append("(");
		lSQLStatement.append("RCVId");
		lSQLStatement.append(",");
		lSQLStatement.append("RCVRECId");
		lSQLStatement.append(",");
		lSQLStatement.append("RCVSeqNo");
		lSQLStatement.append(",");
		lSQLStatement.append("RCVValue");
		lSQLStatement.append(",");
		lSQLStatement.append("RCVDesc");
		lSQLStatement.append(",");
		lSQLStatement.append("RCVRecordCreator");
		lSQLStatement.append(",");
		lSQLStatement.append("RCVRecordCreateTime");
		lSQLStatement.append(",");
		lSQLStatement.append("RCVRecordVersion");
		lSQLStatement.append(")");
		lSQLStatement.append(" VALUES ");
		lSQLStatement.append("(");
		// Numeric fields are appended through their text form, so a null Long becomes the word
		// null, which SQL reads as NULL; text and date fields go through DBHelper formatters
		// first.
		lSQLStatement.append(lRefCodeValuesBean.getId());
		lSQLStatement.append(", ");
		lSQLStatement.append(lRefCodeValuesBean.getRECId());
		lSQLStatement.append(", ");
		lSQLStatement.append(lRefCodeValuesBean.getSeqNo());
		lSQLStatement.append(", ");
		lSQLStatement.append(lDBHelper.formatString(lRefCodeValuesBean.getValue()));
		lSQLStatement.append(", ");
		lSQLStatement.append(lDBHelper.formatString(lRefCodeValuesBean.getDesc()));
		lSQLStatement.append(", ");
		lSQLStatement.append(lRefCodeValuesBean.getRecordCreator());
		lSQLStatement.append(", ");
		lSQLStatement.append(lDBHelper.formatDate(lRefCodeValuesBean.getRecordCreateTime()));
		lSQLStatement.append(", ");
		lSQLStatement.append(lRefCodeValuesBean.getRecordVersion());
		lSQLStatement.append(") ");

		try {
			lStatement = pConnection.createStatement();
			// formatSQL is applied to the whole finished statement just before it runs.
			lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
		} finally {
			if (lStatement != null) {
				lStatement.close();
			}
		}
	}

	@Override
	public void insertUsingPrepared(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {
		RefCodeValuesBean lRefCodeValuesBean = (RefCodeValuesBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		if (pAutoFill) {
			lRefCodeValuesBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("RefCodeValues.RCVId")));
			lRefCodeValuesBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			lRefCodeValuesBean.setRecordVersion(new Long(1));
		}

		// The cached statement is bound to one connection, so a call with a different connection,
		// or after the statement was closed, prepares a new one.
		if (insertStmt == null || insertStmt.isClosed() || insertStmt.getConnection() != pConnection) {
			String lSQLStatement = "INSERT INTO refcodevalues(RCVId,RCVRECId,RCVSeqNo,RCVValue,RCVDesc,RCVRecordCreator,RCVRecordCreateTime,RCVRecordVersion) VALUES (?,?,?,?,?,?,?,?)";
			insertStmt = pConnection.prepareStatement(lSQLStatement);
		}
		// true binds the eight insert parameters in column order: key, RECId, SeqNo, Value, Desc,
		// creator, create time and version.
		setPreparedStatementValues(insertStmt, lRefCodeValuesBean, true);
		insertStmt.execute();
	}

	@Override
	public void update(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
		RefCodeValuesBean lRefCodeValuesBean = (RefCodeValuesBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		// The version read here is the one the row must still have in the database; for example, 5
		// produces SET RCVRecordVersion = 6 ... WHERE RCVRecordVersion = 5.
		long lRecordVersion = lRefCodeValuesBean.getRecordVersion();

		// The update time is stamped on the bean before the SQL is built, so the row and the bean
		// carry the same value.
		lRefCodeValuesBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));

		lSQLStatement.append("UPDATE refcodevalues SET ");
		lSQLStatement.append("RCVId");
		lSQLStatement.append(" = ");
		lSQLStatement.append(lRefCodeValuesBean.getId());
		lSQLStatement.append(",");
		lSQLStatement.append("RCVRECId");
		lSQLStatement.append(" = ");
		lSQLStatement.append(lRefCodeValuesBean.getRECId());
		lSQLStatement.append(",");
		lSQLStatement.append("RCVSeqNo");
		lSQLStatement.append(" = ");
		lSQLStatement.append(lRefCodeValuesBean.getSeqNo());
		lSQLStatement.append(",");
		lSQLStatement.append("RCVValue");
		lSQLStatement.append(" = ");
		lSQLStatement.append(lDBHelper.formatString(lRefCodeValuesBean.getValue()));
		lSQLStatement.append(", ");
		lSQLStatement.append("RCVDesc");
		lSQLStatement.append(" = ");
		lSQLStatement.append(lDBHelper.formatString(lRefCodeValuesBean.getDesc()));
		lSQLStatement.append(", ");
		lSQLStatement.append("RCVRecordUpdator");
		lSQLStatement.append(" = ");
		lSQLStatement.append(lRefCodeValuesBean.getRecordUpdator());
		lSQLStatement.append(",");
		lSQLStatement.append("RCVRecordUpdateTime");
		lSQLStatement.append(" = ");
		lSQLStatement.append(lDBHelper.formatDate(lRefCodeValuesBean.getRecordUpdateTime()));
		lSQLStatement.append(", ");
		lSQLStatement.append("RCVRecordVersion");
		lSQLStatement.append(" = ");
		lSQLStatement.append(lRecordVersion + 1);
		lSQLStatement.append(" ");

		lSQLStatement.append(" WHERE RCVId = ");
		lSQLStatement.append(lRefCodeValuesBean.getId());
		lSQLStatement.append(" AND RCVRecordVersion = ");
		lSQLStatement.append(lRecordVersion);

		try {
			lStatement = pConnection.createStatement();
			// No matching row means another writer already changed the version or the row does not
			// exist, and the bean keeps its old version.
			if (lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString())) < 1) {
				throw new SQLException("Stale record updation");
			}
			// The bean's version is raised only after the row was updated, so it keeps matching
			// the stored row for the next update.
			lRefCodeValuesBean.setRecordVersion(new Long(lRecordVersion + 1));
		} finally {
			if (lStatement != null) lStatement.close();
		}

		lStatement.close();
	}

	@Override
	public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
		RefCodeValuesBean lRefCodeValuesBean = (RefCodeValuesBean) pCommonBean;
		DBHelper.getInstance();

		long lRecordVersion = lRefCodeValuesBean.getRecordVersion();
		lRefCodeValuesBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
		// The bean is raised before binding because setPreparedStatementValues derives the WHERE
		// version as the current version minus one.
		lRefCodeValuesBean.setRecordVersion(new Long(lRecordVersion + 1));

		if (updateStmt == null || updateStmt.isClosed() || updateStmt.getConnection() != pConnection) {
			StringBuffer lSQLStatement = new StringBuffer("UPDATE refcodevalues SET ");
			lSQLStatement.append("RCVId = ? ,");
			lSQLStatement.append("RCVRECId = ? ,");
			lSQLStatement.append("RCVSeqNo = ? ,");
			lSQLStatement.append("RCVValue = ? ,");
			lSQLStatement.append("RCVDesc = ? ,");
			lSQLStatement.append("RCVRecordUpdator = ? ,");
			lSQLStatement.append("RCVRecordUpdateTime = ? ,");
			lSQLStatement.append("RCVRecordVersion = ?  ");

			lSQLStatement.append(" WHERE RCVId = ?");
			lSQLStatement.append(" AND RCVRecordVersion = ?");

			updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
		}

		try {
			// false binds ten parameters: the eight SET values with updater fields in place of
			// creator fields, then the key and the old version for the WHERE clause.
			setPreparedStatementValues(updateStmt, lRefCodeValuesBean, false);
			if (updateStmt.executeUpdate() < 1) {
				throw new SQLException("Stale record updation");
			}
		} catch (SQLException lSQLException) {
			// Any failure, a stale row included, puts the bean's version back, so the caller can
			// retry or reload with the value the database still holds.
			lRefCodeValuesBean.setRecordVersion(new Long(lRecordVersion));
			throw lSQLException;
		}
	}

	@Override
	public void delete(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
		RefCodeValuesBean lRefCodeValuesBean = (RefCodeValuesBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		Statement lStatement = null;
		// A soft delete sets the version to 0 and matches on RCVId alone; the updater and update
		// time are taken from the bean as the caller set them.
		String lSQLStatement = new StringBuilder("UPDATE ")
				.append("refcodevalues")
				.append(" SET ")
				.append("RCVRecordVersion = 0").append(",")
				.append("RCVRecordUpdator").append(" = ").append(lRefCodeValuesBean.getRecordUpdator()).append(",")
				.append("RCVRecordUpdateTime").append(" = ").append(lDBHelper.formatDate(lRefCodeValuesBean.getRecordUpdateTime()))
				.append(" WHERE ")
				.append("RCVId = ").append(lRefCodeValuesBean.getId())
				.toString();
		lSQLStatement = lDBHelper.formatSQL(lSQLStatement);

		try {
			lStatement = pConnection.createStatement();
			if (lStatement.executeUpdate(lSQLStatement) < 1) {
				throw new SQLException("Stale record deletion");
			}
		} finally {
			if (lStatement != null) lStatement.close();
		}
	}

	@Override
	public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
		RefCodeValuesBean lRefCodeValuesBean = (RefCodeValuesBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		if (deleteStmt == null || deleteStmt.isClosed() || deleteStmt.getConnection() != pConnection) {
			// This form also requires the stored version to match the bean's, so a row changed
			// since it was read is not deleted.
			String lSQLStatement = new String("UPDATE refcodevalues SET RCVRecordVersion = 0 WHERE RCVId = ? AND RCVRecordVersion = ?");
			lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
			deleteStmt = pConnection.prepareStatement(lSQLStatement);
		}
		deleteStmt.setLong(1, lRefCodeValuesBean.getId());
		deleteStmt.setLong(2, lRefCodeValuesBean.getRecordVersion());

		// No affected row means the key is absent or its version has moved on.
		if (deleteStmt.executeUpdate() < 1) {
			throw new SQLException("Stale record deletion");
		}
	}

	@Override
	public void insertAuditLog(Connection pConnection, ICommonBean pCommonBean, String pLoginId, String pAction) throws SQLException {
		RefCodeValuesBean lRefCodeValuesBean = (RefCodeValuesBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		Timestamp lAuditTime = new Timestamp(System.currentTimeMillis());

		// No column list is given, so the thirteen values must match the column order of
		// refcodevalues_a: the row fields, then action, audit time and login id.
		lSQLStatement.append("INSERT INTO ")
		.append("refcodevalues_a")
		.append(" VALUES (")
		.append(lRefCodeValuesBean.getId()).append(",")
		.append(lRefCodeValuesBean.getRECId()).append(",")
		.append(lRefCodeValuesBean.getSeqNo()).append(",")
		.append(lDBHelper.formatString(lRefCodeValuesBean.getValue())).append(",")
		.append(lDBHelper.formatString(lRefCodeValuesBean.getDesc())).append(",")
		.append(lRefCodeValuesBean.getRecordCreator()).append(",")
		.append(lDBHelper.formatDate(lRefCodeValuesBean.getRecordCreateTime())).append(",")
		.append(lRefCodeValuesBean.getRecordUpdator()).append(",")
		.append(lDBHelper.formatDate(lRefCodeValuesBean.getRecordUpdateTime())).append(",")
		.append(lRefCodeValuesBean.getRecordVersion()).append(",")
		.append(lDBHelper.formatString(pAction)).append(",")
		.append(lDBHelper.formatDate(lAuditTime)).append(",")
		.append(lDBHelper.formatString(pLoginId)).append(")");

		try {
			lStatement = pConnection.createStatement();
			lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
		} finally {
			if (lStatement != null) lStatement.close();
		}
	}

	/**
	 * Binds parameters by position with a running counter, so the order of the checks below must
	 * match the placeholder order of the insert and update SQL; a null field is bound as SQL NULL
	 * of its column type.
	 */
	private void setPreparedStatementValues(PreparedStatement pStatement, RefCodeValuesBean pRefCodeValuesBean, boolean pInsert) throws SQLException {
		int lPtr = 1;
		if (pRefCodeValuesBean.getId() != null) {
			pStatement.setLong(lPtr++, pRefCodeValuesBean.getId().longValue());
		} else {
			pStatement.setNull(lPtr++, java.sql.Types.BIGINT);
		}
		if (pRefCodeValuesBean.getRECId() != null) {
			pStatement.setLong(lPtr++, pRefCodeValuesBean.getRECId().longValue());
		} else {
			pStatement.setNull(lPtr++, java.sql.Types.BIGINT);
		}
		if (pRefCodeValuesBean.getSeqNo() != null) {
			pStatement.setLong(lPtr++, pRefCodeValuesBean.getSeqNo().longValue());
		} else {
			pStatement.setNull(lPtr++, java.sql.Types.BIGINT);
		}
		if (pRefCodeValuesBean.getValue() != null) {
			pStatement.setString(lPtr++, pRefCodeValuesBean.getValue());
		} else {
			pStatement.setNull(lPtr++, java.sql.Types.VARCHAR);
		}
		if (pRefCodeValuesBean.getDesc() != null) {
			pStatement.setString(lPtr++, pRefCodeValuesBean.getDesc());
		} else {
			pStatement.setNull(lPtr++, java.sql.Types.VARCHAR);
		}
		// Creator fields are bound only for inserts and updater fields only for updates, which
		// keeps the update's placeholder count at ten.
		if (pInsert) {
			if (pRefCodeValuesBean.getRecordCreator() != null) {
				pStatement.setLong(lPtr++, pRefCodeValuesBean.getRecordCreator().longValue());
			} else {
				pStatement.setNull(lPtr++, java.sql.Types.BIGINT);
			}
		}
		if (pInsert) {
			if (pRefCodeValuesBean.getRecordCreateTime() != null) {
				pStatement.setTimestamp(lPtr++, pRefCodeValuesBean.getRecordCreateTime());
			} else {
				pStatement.setNull(lPtr++, java.sql.Types.TIMESTAMP);
			}
		}
		if (!pInsert) {
			if (pRefCodeValuesBean.getRecordUpdator() != null) {
				pStatement.setLong(lPtr++, pRefCodeValuesBean.getRecordUpdator());
			} else {
				pStatement.setNull(lPtr++, java.sql.Types.BIGINT);
			}
		}
		if (!pInsert) {
			if (pRefCodeValuesBean.getRecordUpdateTime() != null) {
				pStatement.setTimestamp(lPtr++, pRefCodeValuesBean.getRecordUpdateTime());
			} else {
				pStatement.setNull(lPtr++, java.sql.Types.TIMESTAMP);
			}
		}
		if (pRefCodeValuesBean.getRecordVersion() != null) {
			pStatement.setLong(lPtr++, pRefCodeValuesBean.getRecordVersion().longValue());
		} else {
			pStatement.setNull(lPtr++, java.sql.Types.BIGINT);
		}
		// For an update the WHERE clause gets the key and the version minus one; a bean already
		// raised from 3 to 4 matches stored version 3.
		if (!pInsert) {
			pStatement.setLong(lPtr++, pRefCodeValuesBean.getId());
			pStatement.setLong(lPtr++, pRefCodeValuesBean.getRecordVersion() - 1);
		}
	}

	/**
	 * Loads the active reference code values into a new MemoryTable.
	 * @param pConnection
	 * @return MemoryTable
	 * @throws Exception
	 */
	public MemoryTable getMemoryTable(Connection pConnection) throws Exception {
		MemoryTable lMemoryTable = new MemoryTable(RefCodeValuesBean.ENTITY_NAME, RefCodeValuesBean.class);
		return getMemoryTable(pConnection,lMemoryTable);
	}

	public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable) throws Exception {
		// RCVRecordVersion > 0 skips rows that a delete set to version 0.
		return getMemoryTable(pConnection,pMemoryTable,"SELECT * FROM refcodevalues WHERE RCVRecordVersion > 0");
	}

	public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable,String pSql) throws Exception {
		MemoryTable lMemoryTable = pMemoryTable;
		// Two indexes, RCVId over position 0 and RCVRECId over position 1, are added before rows
		// go in; the first is flagged true, the second false.
		lMemoryTable.addIndex("RCVId", true, new int[] { 0 });
		lMemoryTable.addIndex("RCVRECId", false, new int[] { 1 });
		
		// Every bean the query returns is copied into the memory table in the order the collection
		// holds them.
		CommonCollection lCollection = this.getNewCollection(true, false);
		findCollection(pConnection, pSql, lCollection);
		int lSize = lCollection.size();
		for (int lPtr = 0; lPtr < lSize; lPtr++) {
			RefCodeValuesBean lRefCodeValuesBean = (RefCodeValuesBean) lCollection.getBean(lPtr);
			lMemoryTable.addRow(lRefCodeValuesBean);
		}
		return lMemoryTable;
	}

	public RefCodeValuesBean findById(Connection pConnection, Long pId) throws Exception {
		MemoryTable lRefCodeValuesTable = MemoryDBManager.getInstance().getTable(RefCodeValuesBean.ENTITY_NAME);
		// The lookup uses the RCVId index of the shared table registered under ENTITY_NAME, so it
		// sees only rows loaded into that table and runs no SQL.
		RefCodeValuesBean lRefCodeValuesBean = (RefCodeValuesBean)lRefCodeValuesTable.selectSingleRow("RCVId", new Long[] { pId });
		return lRefCodeValuesBean;
	}
}
