package com.meltara.common.user.dao;

import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.user.bean.SecuritySettingBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * DAO class for the SecuritySetting table.
 */
@SuppressWarnings("rawtypes")
public class SecuritySettingDAO extends CommonDAO {
	/**
	 * The table name
	 */
	public static final String TABLENAME = "securitysettings";
	/**
	 * Cached prepared statements keep the table name that was set when they were first prepared.
	 * Calling setTableName later only affects the Statement-based methods.
	 */
	private String tableName = TABLENAME;

	/**
	 * The table name can be set to a different table via this method.
	 * 
	 * @param pTableName -
	 *            Table name
	 */
	public void setTableName(String pTableName) {
		tableName = pTableName;
	}

	/**
	 * Gets a new empty SecuritySettingBean
	 * 
	 * @return SecuritySettingBean
	 */
	public ICommonBean getNewEntity() {
		return new SecuritySettingBean();
	}

	/** Returns the corresponding Bean class */
	public Class getBeanClass() {
		return SecuritySettingBean.class;
	}

	/**
	 * Inserts the SecuritySetting bean
	 * 
	 * @param pConnection -
	 *            Database connection
	 * @param pCommonBean -
	 *            SecuritySettingBean
	 * @param pAutoFill -
	 *            Automatic fill the values
	 * @exception SQLException -
	 *                Database errors
	 */
	public void insert(Connection pConnection, ICommonBean pCommonBean,
			boolean pAutoFill) throws SQLException {
		// Local variables
		SecuritySettingBean lSecuritySettingBean = (SecuritySettingBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		// Auto fill initialization
		if (pAutoFill) {
			// A new record starts at version 1. Live rows must stay above 0, because delete marks
			// rows with 0 and the memory table loads only versions above 0.
			lSecuritySettingBean.setRecordCreateTime(new Timestamp(System
					.currentTimeMillis()));
			lSecuritySettingBean.setRecordVersion(new Long(1));
		}
		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		// Insert Statement buffer
		lSQLStatement.append("INSERT INTO " + tableName
				+ "(SSId,SSSetting,SSGeneral1,SSRecordCreator,SSRecordCreateTime,SSRecordVersion) VALUES (");
		lSQLStatement.append(lSecuritySettingBean.getId()).append(", ");

		lSQLStatement.append(
				lDBHelper.formatString(lSecuritySettingBean.getSetting()))
				.append(", ");
		lSQLStatement.append(
				lDBHelper.formatString(lSecuritySettingBean.getGeneral1()))
				.append(", ");

		// Numeric values are appended unquoted. A null creator is appended as the text null, which
		// the database reads as SQL NULL.
		lSQLStatement.append(lSecuritySettingBean.getRecordCreator()).append(
				", ");
		lSQLStatement.append(
				lDBHelper.formatDate(lSecuritySettingBean
						.getRecordCreateTime())).append(", ");

		lSQLStatement.append(lSecuritySettingBean.getRecordVersion()).append(
				") ");
		try {
			lStatement = pConnection.createStatement();
			lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement
					.toString()));
		} finally {
			if (lStatement != null)
				lStatement.close();
		}
	}

	/**
	 * Inserts the SecuritySetting bean using the cached prepared statement
	 * 
	 * @param pConnection -
	 *            Database connection
	 * @param pCommonBean -
	 *            SecuritySettingBean
	 * @param pAutoFill -
	 *            Automatic fill the values
	 * @exception SQLException -
	 *                Database errors
	 */
	public void insertUsingPrepared(Connection pConnection,
			ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {
		// Local variables
		SecuritySettingBean lSecuritySettingBean = (SecuritySettingBean) pCommonBean;
		DBHelper.getInstance();
		// Auto fill initialization
		if (pAutoFill) {
			lSecuritySettingBean.setRecordCreateTime(new Timestamp(System
					.currentTimeMillis()));
			lSecuritySettingBean.setRecordVersion(new Long(1));
		}
		// The statement is reused while later calls pass the same connection. Its six placeholders match setPreparedStatementValues with pInsert true.
		if (insertStmt == null || insertStmt.getConnection() != pConnection) {
			String lSQLStatement = "INSERT INTO "
					+ tableName
					+ "(SSId,SSSetting,SSGeneral1,SSRecordCreator,SSRecordCreateTime,SSRecordVersion) VALUES "
					+ "(?,?,?,?,?,?)";
			insertStmt = pConnection.prepareStatement(lSQLStatement);
		}
		setPreparedStatementValues(insertStmt, lSecuritySettingBean, true);
		insertStmt.execute();
	}

	/**
	 * Inserts the SecuritySetting bean with Audit trail
	 * 
	 * @param pConnection -
	 *            Database connection
	 * @param pCommonBean -
	 *            SecuritySettingBean
	 * @param pLoginId -
	 *            User Id
	 * @param pAction -
	 *            Type of action
	 * @exception SQLException -
	 *                Database errors
	 */
	public void insertAuditLog(Connection pConnection,
			ICommonBean pCommonBean, String pLoginId, String pAction)
			throws SQLException {
		// Local variables
		SecuritySettingBean lSecuritySettingBean = (SecuritySettingBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		// Audit Log Insert SQL stmt
		Timestamp lAuditTime = new Timestamp(System.currentTimeMillis());
		// There is no column list, so the values must follow the audit table's own column order:
		// id, setting, general1, creator, create time, updator, update time, version, action,
		// audit time, login id.
		lSQLStatement.append("INSERT INTO SecuritySettings_A VALUES (");

		lSQLStatement.append(lSecuritySettingBean.getId()).append(",");

		lSQLStatement.append(
				lDBHelper.formatString(lSecuritySettingBean.getSetting()))
				.append(",");
		lSQLStatement
				.append(
						lDBHelper.formatString(lSecuritySettingBean
								.getGeneral1())).append(",");

		lSQLStatement.append(lSecuritySettingBean.getRecordCreator()).append(
				",");
		lSQLStatement
				.append(
						lDBHelper.formatDate(lSecuritySettingBean
								.getRecordCreateTime())).append(",");

		lSQLStatement.append(lSecuritySettingBean.getRecordUpdator()).append(
				",");
		lSQLStatement
				.append(
						lDBHelper.formatDate(lSecuritySettingBean
								.getRecordUpdateTime())).append(",");
		lSQLStatement.append(lSecuritySettingBean.getRecordVersion()).append(
				",");
		lSQLStatement.append(lDBHelper.formatString(pAction)).append(",");
		lSQLStatement.append(lDBHelper.formatDate(lAuditTime)).append(",");
		lSQLStatement.append(lDBHelper.formatString(pLoginId)).append(")");
		try {
			lStatement = pConnection.createStatement();
			lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement
					.toString()));
		} finally {
			if (lStatement != null)
				lStatement.close();
		}
	}

	/**
	 * Update the SecuritySetting bean
	 * 
	 * @param pConnection -
	 *            Database connection
	 * @param pCommonBean -
	 *            SecuritySettingBean
	 * @exception SQLException -
	 *                Database errors
	 */
	public void update(Connection pConnection, ICommonBean pCommonBean)
			throws SQLException {
		// Local variables
		SecuritySettingBean lSecuritySettingBean = (SecuritySettingBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		// The bean must carry a record version. Unboxing a null version throws
		// NullPointerException before any SQL runs.
		long lRecordVersion = lSecuritySettingBean.getRecordVersion()
				.longValue();
		lSecuritySettingBean
				.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
		// Updates Statement buffer.
		lSQLStatement.append("UPDATE " + tableName + " SET ");
		lSQLStatement.append("SSId = ").append(lSecuritySettingBean.getId())
				.append(",");
		lSQLStatement.append("SSSetting = ").append(
				lDBHelper.formatString(lSecuritySettingBean.getSetting()))
				.append(", ");
		lSQLStatement.append("SSGeneral1 = ").append(
				lDBHelper.formatString(lSecuritySettingBean.getGeneral1()))
				.append(", ");
		lSQLStatement.append("SSRecordUpdator = ").append(
				lSecuritySettingBean.getRecordUpdator()).append(",");
		lSQLStatement.append("SSRecordUpdateTime = ").append(
				lDBHelper.formatDate(lSecuritySettingBean
						.getRecordUpdateTime())).append(", ");
		lSQLStatement.append("SSRecordVersion = ").append(
				(lRecordVersion + 1)).append(" ");
		// Optimistic lock: the row changes only if it still holds the version read into the bean.
		// For example, version 3 becomes 4 where SSRecordVersion = 3. If another writer already
		// moved the row to 4, zero rows match and the stale exception is thrown.
		lSQLStatement.append(" WHERE SSId = ").append(
				lSecuritySettingBean.getId());
		lSQLStatement.append(" AND SSRecordVersion = ").append(lRecordVersion);
		// Statement creation and execution
		try {
			lStatement = pConnection.createStatement();
			if (lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement
					.toString())) < 1)
				throw new SQLException("Stale record updation");
			// The bean's version advances only after the row was really updated, so a failed
			// update leaves the bean at its old version.
			lSecuritySettingBean.setRecordVersion(new Long(
					(lRecordVersion + 1)));
		} finally {
			if (lStatement != null)
				lStatement.close();
		}
		lStatement.close();
	}

	/**
	 * Update the SecuritySetting bean using cached prepared statement
	 * 
	 * @param pConnection -
	 *            Database connection
	 * @param pCommonBean -
	 *            SecuritySettingBean
	 * @exception SQLException -
	 *                Database errors
	 */
	public void updateUsingPrepared(Connection pConnection,
			ICommonBean pCommonBean) throws SQLException {
		// Local variables
		SecuritySettingBean lSecuritySettingBean = (SecuritySettingBean) pCommonBean;
		DBHelper.getInstance();
		long lRecordVersion = lSecuritySettingBean.getRecordVersion()
				.longValue();
		lSecuritySettingBean
				.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
		// The version is raised before binding because setPreparedStatementValues binds the bean's
		// version as the new SET value and that version minus 1 as the WHERE condition. The catch
		// below puts the old version back, so a failed update leaves the bean as it was.
		lSecuritySettingBean.setRecordVersion(new Long((lRecordVersion + 1)));
		// Updates Statement buffer.
		if (updateStmt == null || updateStmt.getConnection() != pConnection) {
			StringBuffer lSQLStatement = new StringBuffer("UPDATE " + tableName
					+ " SET ");
			lSQLStatement.append("SSId = ? ,");
			lSQLStatement.append("SSSetting = ? ,");
			lSQLStatement.append("SSGeneral1 = ? ,");
			lSQLStatement.append("SSRecordUpdator = ? ,");
			lSQLStatement.append("SSRecordUpdateTime = ? ,");
			lSQLStatement.append("SSRecordVersion = ?  ");
			lSQLStatement.append(" WHERE SSId = ?");
			lSQLStatement.append(" AND SSRecordVersion = ?");
			updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
		}
		// Statement creation and execution
		try {
			// Eight parameters are bound: id, setting, general1, updator, update time, new
			// version, then id and old version for the WHERE clause.
			setPreparedStatementValues(updateStmt, lSecuritySettingBean, false);
			if (updateStmt.executeUpdate() < 1)
				throw new SQLException("Stale record updation");
		} catch (SQLException lSQLException) {
			// Put back the old VERSION
			lSecuritySettingBean.setRecordVersion(new Long(lRecordVersion));
			throw lSQLException;
		}
	}

	/**
	 * Mark Delete the SecuritySetting bean
	 * 
	 * @param pConnection -
	 *            Database connection
	 * @param pCommonBean -
	 *            SecuritySettingBean
	 * @exception SQLException -
	 *                Database errors
	 */
	public void delete(Connection pConnection, ICommonBean pCommonBean)
			throws SQLException {
		// Local variables
		SecuritySettingBean lSecuritySettingBean = (SecuritySettingBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		Statement lStatement = null;
		// Mark-delete sets the version to 0 instead of removing the row. This variant does not
		// check the version, so any row with this id is marked. Zero rows means no row has this
		// id.
		String lSQLStatement = "UPDATE " + tableName
				+ " SET SSRecordVersion = 0" + ",SSRecordUpdator = "
				+ lSecuritySettingBean.getRecordUpdator()
				+ ",SSRecordUpdateTime = "
				+ lDBHelper.formatDate(lSecuritySettingBean
						.getRecordUpdateTime()) + " WHERE SSId = "
				+ lSecuritySettingBean.getId();
		lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
		// Statement creation and execution
		try {
			lStatement = pConnection.createStatement();
			if (lStatement.executeUpdate(lSQLStatement) < 1)
				throw new SQLException("Stale record deletion");
		} finally {
			if (lStatement != null)
				lStatement.close();
		}
	}

	/**
	 * Mark delete the SecuritySetting bean using cached prepared statement
	 * 
	 * @param pConnection -
	 *            Database connection
	 * @param pCommonBean -
	 *            SecuritySettingBean
	 * @exception SQLException -
	 *                Database errors
	 */
	public void deleteUsingPrepared(Connection pConnection,
			ICommonBean pCommonBean) throws SQLException {
		// Local variables
		SecuritySettingBean lSecuritySettingBean = (SecuritySettingBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		// Unlike delete, this matches only when the bean still carries the row's current version.
		// A stale version matches zero rows and throws.
		if (deleteStmt == null || deleteStmt.getConnection() != pConnection) {
			String lSQLStatement = "UPDATE " + tableName + " SET "
					+ " SSRecordVersion = 0" + " WHERE SSId = ?"
					+ " AND SSRecordVersion = ?";
			lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
			deleteStmt = pConnection.prepareStatement(lSQLStatement);
		}
		if (lSecuritySettingBean.getId() != null)
			deleteStmt.setLong(1, lSecuritySettingBean.getId().longValue());
		else
			deleteStmt.setNull(1, Types.BIGINT);
		// The record version must be non-null here. Unboxing null throws before execution.
		deleteStmt.setLong(2, lSecuritySettingBean.getRecordVersion()
				.longValue());
		// Prepare execution
		if (deleteStmt.executeUpdate() < 1)
			throw new SQLException("Stale record deletion");
	}

	/**
	 * Utility method to set value for the preparedStatement
	 */
	private void setPreparedStatementValues(PreparedStatement pStatement,
			SecuritySettingBean pSecuritySettingBean, boolean pInsert)
			throws SQLException {
		// Local Variables
		int lPtr = 1;
		// Column values
		if (pSecuritySettingBean.getId() != null)
			pStatement.setLong(lPtr++, pSecuritySettingBean.getId()
					.longValue());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);
		if (pSecuritySettingBean.getSetting() != null)
			pStatement.setString(lPtr++, pSecuritySettingBean.getSetting());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);
		if (pSecuritySettingBean.getGeneral1() != null)
			pStatement.setString(lPtr++, pSecuritySettingBean.getGeneral1());
		else
			pStatement.setNull(lPtr++, Types.VARCHAR);
		// Insert binds the creator columns and update binds the updator columns instead, so
		// positions shift. Insert binds 6 parameters and update binds 8. The order must match the
		// column order of the SQL each caller prepares.
		if (pInsert)
			if (pSecuritySettingBean.getRecordCreator() != null)
				pStatement.setLong(lPtr++, pSecuritySettingBean
						.getRecordCreator().longValue());
			else
				pStatement.setNull(lPtr++, Types.BIGINT);
		if (pInsert)
			if (pSecuritySettingBean.getRecordCreateTime() != null)
				pStatement.setTimestamp(lPtr++, pSecuritySettingBean
						.getRecordCreateTime());
			else
				pStatement.setNull(lPtr++, Types.TIMESTAMP);
		if (!pInsert)
			if (pSecuritySettingBean.getRecordUpdator() != null)
				pStatement.setLong(lPtr++, pSecuritySettingBean
						.getRecordUpdator().longValue());
			else
				pStatement.setNull(lPtr++, Types.BIGINT);
		if (!pInsert)
			if (pSecuritySettingBean.getRecordUpdateTime() != null)
				pStatement.setTimestamp(lPtr++, pSecuritySettingBean
						.getRecordUpdateTime());
			else
				pStatement.setNull(lPtr++, Types.TIMESTAMP);
		if (pSecuritySettingBean.getRecordVersion() != null)
			pStatement.setLong(lPtr++, pSecuritySettingBean.getRecordVersion()
					.longValue());
		else
			pStatement.setNull(lPtr++, Types.BIGINT);
		// These are the WHERE values for update. Here the id and version must be non-null, unlike
		// the SET bindings above, which accept null.
		if (!pInsert) {
			// Conditional values
			pStatement.setLong(lPtr++, pSecuritySettingBean.getId()
					.longValue());
			// This binds the version the row must still hold. For example, a bean read at version
			// 3 has already been raised to 4 above, so 4 is written and 3 is matched.
			pStatement.setLong(lPtr++, pSecuritySettingBean.getRecordVersion()
					.longValue() - 1);
		}
	}

	/**
	 * Returns The memory table
	 * 
	 * @param pConnection
	 *            Connection object
	 * @return MemoryTable
	 * @throws Exception
	 */
	public MemoryTable getMemoryTable(Connection pConnection) throws Exception {
		MemoryTable lMemoryTable = new MemoryTable(
				SecuritySettingBean.ENTITY_NAME, SecuritySettingBean.class);
		return getMemoryTable(pConnection, lMemoryTable);
	}

	/**
	 * Returns The memory table
	 * 
	 * @param pConnection
	 *            Connection
	 * @param pMemoryTable
	 *            MemoryTable
	 * @return MemoryTable
	 * @throws Exception
	 */
	public MemoryTable getMemoryTable(Connection pConnection,
			MemoryTable pMemoryTable) throws Exception {
		// The default filter leaves out mark-deleted rows, whose version is 0.
		String lSql = "SELECT * FROM " + tableName;
		// Default cache filter criteria
		lSql += " WHERE SSRecordVersion > 0";
		return getMemoryTable(pConnection, pMemoryTable, lSql);
	}

	/**
	 * Returns The memory table
	 * 
	 * @param pConnection
	 *            Connection
	 * @param pMemoryTable
	 *            MemoryTable
	 * @param pSql
	 *            To fetch records for the memory table
	 * @return MemoryTable
	 * @throws Exception
	 */
	public MemoryTable getMemoryTable(Connection pConnection,
			MemoryTable pMemoryTable, String pSql) throws Exception {
		// Rows are indexed on SSId, the column findById looks them up by.
		MemoryTable lMemoryTable = pMemoryTable;
		// Adds default index
		lMemoryTable.addIndex("SSId", true, new int[1]);
		// Fetch the data
		CommonCollection lCollection = this.getNewCollection(true, false);
		this.findCollection(pConnection, pSql, lCollection);
		int lSize = lCollection.size();
		for (int lPtr = 0; lPtr < lSize; lPtr++) {
			SecuritySettingBean lSecuritySettingBean = (SecuritySettingBean) lCollection
					.getBean(lPtr);
			lMemoryTable.addRow(lSecuritySettingBean);
		}
		return lMemoryTable;
	}

	public SecuritySettingBean findById(Connection pConnection, Long pId) throws Exception{
		// The lookup reads the memory table registered under ENTITY_NAME, not the database. It
		// sees only rows loaded there, and the connection argument is not used for it.
		MemoryTable lSecuritySettingTable = MemoryDBManager.getInstance().getTable(SecuritySettingBean.ENTITY_NAME);
		SecuritySettingBean lSecuritySettingBean = (SecuritySettingBean)lSecuritySettingTable.selectSingleRow("SSId", new Long[]{pId});
		return lSecuritySettingBean;
	}
}
