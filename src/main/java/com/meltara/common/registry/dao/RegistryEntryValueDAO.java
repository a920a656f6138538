/*
 * Reads and writes registry entry value rows in the registryentryvalues table, and loads the live
 * rows into an in-memory table. Each write comes in two forms: one builds literal SQL as text and
 * runs it on a new Statement, and the other reuses a cached PreparedStatement. REVRecordVersion
 * serves as an optimistic lock. Updates and deletes match the row by id and its current version,
 * and when no row matches they throw a "Stale" SQLException. A logical delete sets the version to
 * 0, so only rows with a version above 0 are loaded into memory, and findById reads from that
 * memory table rather than from the database.
 */
package com.meltara.common.registry.dao;

import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.bean.RegistryEntryValueBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

public class RegistryEntryValueDAO extends CommonDAO {
	public ICommonBean getNewEntity() {
		return new RegistryEntryValueBean();
	}

	public Class getBeanClass() {
		return RegistryEntryValueBean.class;
	}

	/**
	 * Pass pAutoFill as true for a new bean; the bean then receives a generated id, the current
	 * time and version 1. With false, the caller must have set these fields already.
	 */
	public void insert(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {
		RegistryEntryValueBean lRegistryEntryValueBean = (RegistryEntryValueBean) pCommonBean;
		DBHelper lDBHelper = null;

		lDBHelper = DBHelper.getInstance();
		if (pAutoFill) {
			// The id comes from DBHelper.getUniqueNumber under the key
			// "RegistryEntryValues.REVId", using the same connection as the insert.
			lRegistryEntryValueBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("RegistryEntryValues.REVId")));
			lRegistryEntryValueBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			// New rows start at version 1 so that they pass the REVRecordVersion > 0 filter used
			// when loading into memory.
			lRegistryEntryValueBean.setRecordVersion(new Long(1L));
		}

		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();

		lSQLStatement.append("INSERT INTO registryentryvalues(REVId,REVREId,REVSeqNo,REVKey,REVValue,REVRecordCreator,REVRecordCreateTime,REVRecordVersion) VALUES (");
		// Numeric fields are appended as text through StringBuffer.append(Object), so a null Long
		// becomes the word null, which SQL reads as a NULL value.
		lSQLStatement.append(lRegistryEntryValueBean.getId()).append(", ");
		lSQLStatement.append(lRegistryEntryValueBean.getReId()).append(", ");
		lSQLStatement.append(lRegistryEntryValueBean.getSeqNo()).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lRegistryEntryValueBean.getKey())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lRegistryEntryValueBean.getValue())).append(", ");
		lSQLStatement.append(lRegistryEntryValueBean.getRecordCreator()).append(", ");
		lSQLStatement.append(lDBHelper.formatDate(lRegistryEntryValueBean.getRecordCreateTime())).append(", ");
		lSQLStatement.append(lRegistryEntryValueBean.getRecordVersion()).append(") ");
		// The statement is closed in finally, so it is released even when executeUpdate throws.
		try {
			lStatement = pConnection.createStatement();
			lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
		} finally {
			if (lStatement != null) lStatement.close();
		}
	}

	/**
	 * The statement is prepared on the connection passed in and reused while later calls pass the
	 * same one.
	 */
	public void insertUsingPrepared(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {
		RegistryEntryValueBean lRegistryEntryValueBean = (RegistryEntryValueBean) pCommonBean;
		DBHelper lDBHelper = null;

		lDBHelper = DBHelper.getInstance();
		if (pAutoFill) {
			lRegistryEntryValueBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("RegistryEntryValues.REVId")));
			lRegistryEntryValueBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			lRegistryEntryValueBean.setRecordVersion(new Long(1L));
		}

		// The statement is prepared again when there is none yet, when it has been closed, or when
		// it belongs to a different connection. A statement can only run on the connection that
		// created it.
		if (insertStmt == null || insertStmt.isClosed() || insertStmt.getConnection() != pConnection) {
			// createInsertPreparedStatement
			String lSQLStatement = "INSERT INTO registryentryvalues(REVId,REVREId,REVSeqNo,REVKey,REVValue,REVRecordCreator,REVRecordCreateTime,REVRecordVersion) VALUES (?,?,?,?,?,?,?,?)";
			insertStmt = pConnection.prepareStatement(lSQLStatement);
		}

		// applyValuesToInsertPreparedStatement
		setPreparedStatementValues(insertStmt, lRegistryEntryValueBean, true);

		// Binding fills the eight placeholders in column order: id, REId, SeqNo, key, value,
		// creator, create time and version.
		insertStmt.execute();
	}

	/**
	 * The SET clause rewrites every column, including REVId, with the bean's values. It writes
	 * version old+1, but only where the row still has the old version the bean holds.
	 */
	public void update(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
		RegistryEntryValueBean lRegistryEntryValueBean = (RegistryEntryValueBean) pCommonBean;
		DBHelper lDBHelper = null;

		lDBHelper = DBHelper.getInstance();

		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		// The version is unboxed into a long here, so the bean must carry a non-null record
		// version.
		long lRecordVersion = lRegistryEntryValueBean.getRecordVersion();

		lRegistryEntryValueBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));

		lSQLStatement.append("UPDATE registryentryvalues SET ");
		lSQLStatement.append("REVId = ").append(lRegistryEntryValueBean.getId()).append(",");
		lSQLStatement.append("REVREId = ").append(lRegistryEntryValueBean.getReId()).append(",");
		lSQLStatement.append("REVSeqNo = ").append(lRegistryEntryValueBean.getSeqNo()).append(",");
		lSQLStatement.append("REVKey = ").append(lDBHelper.formatString(lRegistryEntryValueBean.getKey())).append(", ");
		lSQLStatement.append("REVValue = ").append(lDBHelper.formatString(lRegistryEntryValueBean.getValue())).append(", ");
		lSQLStatement.append("REVRecordUpdator = ").append(lRegistryEntryValueBean.getRecordUpdator()).append(",");
		lSQLStatement.append("REVRecordUpdateTime = ").append(lDBHelper.formatDate(lRegistryEntryValueBean.getRecordUpdateTime())).append(", ");
		lSQLStatement.append("REVRecordVersion = ").append(lRecordVersion + 1).append(" ");
		lSQLStatement.append(" WHERE REVId = ").append(lRegistryEntryValueBean.getId());
		// With bean version 3, the SQL reads SET REVRecordVersion = 4 WHERE REVId = id AND
		// REVRecordVersion = 3. If another writer already moved the row to 4, no row matches.
		lSQLStatement.append(" AND REVRecordVersion = ").append(lRecordVersion);
		try {
			lStatement = pConnection.createStatement();
			if (lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString())) < 1) {
				throw new SQLException("Stale record updation");
			}
			// The bean's version is raised only after the update succeeds, so a failed update
			// leaves the bean unchanged.
			lRegistryEntryValueBean.setRecordVersion(new Long(lRecordVersion + 1));
		} finally {
			if (lStatement != null) lStatement.close();
		}
		lStatement.close();
	}

	public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
		RegistryEntryValueBean lRegistryEntryValueBean = (RegistryEntryValueBean) pCommonBean;
		DBHelper lDBHelper = null;

		lDBHelper = DBHelper.getInstance();

		long lRecordVersion = lRegistryEntryValueBean.getRecordVersion();

		lRegistryEntryValueBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
		// Unlike update, this method raises the version before binding. setPreparedStatementValues
		// then writes the raised value into SET and the raised value minus one into WHERE.
		lRegistryEntryValueBean.setRecordVersion(new Long(lRecordVersion + 1));

		// The cache rule is the same as for the insert statement. The ten placeholders are the
		// eight SET columns followed by the id and the old version.
		if (updateStmt == null || updateStmt.isClosed() || updateStmt.getConnection() != pConnection) {
			// createUpdatePreparedStatement
			StringBuffer lSQLStatement = new StringBuffer("UPDATE registryentryvalues SET ");

			lSQLStatement.append("REVId = ? ,");
			lSQLStatement.append("REVREId = ? ,");
			lSQLStatement.append("REVSeqNo = ? ,");
			lSQLStatement.append("REVKey = ? ,");
			lSQLStatement.append("REVValue = ? ,");
			lSQLStatement.append("REVRecordUpdator = ? ,");
			lSQLStatement.append("REVRecordUpdateTime = ? ,");
			lSQLStatement.append("REVRecordVersion = ?  ");
			lSQLStatement.append(" WHERE REVId = ?");
			lSQLStatement.append(" AND REVRecordVersion = ?");
			updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
		}
		try {
			// applyValuesToUpdatePreparedStatement
			setPreparedStatementValues(updateStmt, lRegistryEntryValueBean, false);
			// Fewer than one affected row means the id is missing or the version has moved on.
			if (updateStmt.executeUpdate() < 1) {
				throw new SQLException("Stale record updation");
			}
		} catch (SQLException lSQLException) {
			// Any SQLException, whether from binding, from the database or from the stale check,
			// restores the bean's original version before it is rethrown. For example, a bean at
			// version 3 returns to 3, not 4.
			lRegistryEntryValueBean.setRecordVersion(new Long(lRecordVersion));
			throw lSQLException;
		}
	}

	/**
	 * This delete is logical: the row stays in the table with version 0. That removes it from
	 * getMemoryTable loads and makes any later version match fail.
	 */
	public void delete(Connection pConnection, ICommonBean pCommonBean) throws SQLException {

		RegistryEntryValueBean lRegistryEntryValueBean = (RegistryEntryValueBean) pCommonBean;
		DBHelper lDBHelper = null;

		lDBHelper = DBHelper.getInstance();

		// perform logical deletion
		Statement lStatement = null;
		// The WHERE clause uses the bean's current version, so deleting with an outdated bean
		// fails as stale.
		String lSQLStatement = new String("UPDATE registryentryvalues SET REVRecordVersion = 0 WHERE REVId = " + lRegistryEntryValueBean.getId() + " AND REVRecordVersion = " + lRegistryEntryValueBean.getRecordVersion());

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

	public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
		RegistryEntryValueBean lRegistryEntryValueBean = (RegistryEntryValueBean) pCommonBean;
		DBHelper lDBHelper = null;

		lDBHelper = DBHelper.getInstance();
		if (deleteStmt == null || deleteStmt.isClosed() || deleteStmt.getConnection() != pConnection) {
			// createDeletePreparedStatement
			String lSQLStatement = new String("UPDATE registryentryvalues SET REVRecordVersion = 0 WHERE REVId = ? AND REVRecordVersion = ?");

			lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
			deleteStmt = pConnection.prepareStatement(lSQLStatement);
		}
		// applyValuesToDeletePreparedStatement
		deleteStmt.setLong(1, lRegistryEntryValueBean.getId());
		// Placeholder 1 is the id and placeholder 2 is the version the row must still have. The
		// bean's version is not changed, even after a successful delete.
		deleteStmt.setLong(2, lRegistryEntryValueBean.getRecordVersion());

		if (deleteStmt.executeUpdate() < 1) {
			throw new SQLException("Stale record deletion");
		}
	}

	/**
	 * The placeholder order depends on pInsert. An insert binds id, REId, SeqNo, key, value,
	 * creator, create time and version, eight in all. An update binds id, REId, SeqNo, key, value,
	 * updator, update time and version, then the id and version minus one for the WHERE clause,
	 * ten in all. lPtr advances once for each value bound.
	 */
	private void setPreparedStatementValues(PreparedStatement pStatement, RegistryEntryValueBean pRegistryEntryValueBean, boolean pInsert) throws SQLException {
		int lPtr = 1;
		if (pRegistryEntryValueBean.getId() != null) {
			pStatement.setLong(lPtr++, pRegistryEntryValueBean.getId().longValue());
		} else {
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		if (pRegistryEntryValueBean.getReId() != null) {
			pStatement.setLong(lPtr++, pRegistryEntryValueBean.getReId().longValue());
		} else {
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		if (pRegistryEntryValueBean.getSeqNo() != null) {
			pStatement.setLong(lPtr++, pRegistryEntryValueBean.getSeqNo().longValue());
		} else {
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		if (pRegistryEntryValueBean.getKey() != null) {
			pStatement.setString(lPtr++, pRegistryEntryValueBean.getKey());
		} else {
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		if (pRegistryEntryValueBean.getValue() != null) {
			pStatement.setString(lPtr++, pRegistryEntryValueBean.getValue());
		} else {
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		// Creator fields are bound only for inserts and updator fields only for updates, which
		// matches the columns each SQL statement lists.
		if (pInsert) {
			if (pRegistryEntryValueBean.getRecordCreator() != null) {
				pStatement.setLong(lPtr++, pRegistryEntryValueBean.getRecordCreator().longValue());
			} else {
				pStatement.setNull(lPtr++, Types.BIGINT);
			}
		}
		if (pInsert) {
			if (pRegistryEntryValueBean.getRecordCreateTime() != null) {
				pStatement.setTimestamp(lPtr++, pRegistryEntryValueBean.getRecordCreateTime());
			} else {
				pStatement.setNull(lPtr++, Types.TIMESTAMP);
			}
		}
		if (!pInsert) {
			if (pRegistryEntryValueBean.getRecordUpdator() != null) {
				pStatement.setLong(lPtr++, pRegistryEntryValueBean.getRecordUpdator().longValue());
			} else {
				pStatement.setNull(lPtr++, Types.BIGINT);
			}
		}
		if (!pInsert) {
			if (pRegistryEntryValueBean.getRecordUpdateTime() != null) {
				pStatement.setTimestamp(lPtr++, pRegistryEntryValueBean.getRecordUpdateTime());
			} else {
				pStatement.setNull(lPtr++, Types.TIMESTAMP);
			}
		}
		if (pRegistryEntryValueBean.getRecordVersion() != null) {
			pStatement.setLong(lPtr++, pRegistryEntryValueBean.getRecordVersion().longValue());
		} else {
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		// These two WHERE values are bound without a null check, so an update needs a non-null id
		// and version. The bean's version must already be the raised one, because the code
		// subtracts one here.
		if (!pInsert) {
			pStatement.setLong(lPtr++, pRegistryEntryValueBean.getId().longValue());
			pStatement.setLong(lPtr++, pRegistryEntryValueBean.getRecordVersion().longValue() - 1);
		}
	}

	/**
	 * Creates an empty table named after the bean's ENTITY_NAME and fills it through the overload
	 * below.
	 */
	public MemoryTable getMemoryTable(Connection pConnection) throws Exception {
		MemoryTable lMemoryTable = new MemoryTable(RegistryEntryValueBean.ENTITY_NAME, RegistryEntryValueBean.class);
		return getMemoryTable(pConnection, lMemoryTable);
	}

	public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable) throws Exception {
		MemoryTable lMemoryTable = pMemoryTable;

		// The table is indexed on REVId, which is the column findById selects on.
		lMemoryTable.addIndex("REVId", true, new int[1]);

		CommonCollection lCollection = getNewCollection(true, false);
		// Only live rows are loaded, with version above 0. They are ordered by entry id, then
		// sequence number, then key, so rows are added in that order.
		findCollection(pConnection, "SELECT * FROM registryentryvalues WHERE REVRecordVersion > 0 ORDER BY REVREId,REVSeqNo,REVKey", lCollection);
		int lSize = lCollection.size();

		for (int lPtr = 0; lPtr < lSize; lPtr++) {
			RegistryEntryValueBean lRegistryEntryValueBean = (RegistryEntryValueBean) lCollection.getBean(lPtr);
			lMemoryTable.addRow(lRegistryEntryValueBean);
		}
		return lMemoryTable;

	}

	/**
	 * The lookup goes to the table registered with MemoryDBManager under ENTITY_NAME, not to the
	 * connection. A row is found only if that table has been loaded, and writes made after loading
	 * are not reflected here.
	 */
	public RegistryEntryValueBean findById(Connection pConnection, Long pId) throws Exception {
		MemoryTable lRegistryEntryValueTable = MemoryDBManager.getInstance().getTable(RegistryEntryValueBean.ENTITY_NAME);
		RegistryEntryValueBean lRegistryEntryValueBean = (RegistryEntryValueBean) lRegistryEntryValueTable.selectSingleRow("REVId", new Long[] { pId });
		return lRegistryEntryValueBean;
	}
}
