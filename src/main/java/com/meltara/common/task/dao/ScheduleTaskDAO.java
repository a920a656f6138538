/*
 * Stores ScheduleTaskBean objects as rows of the scheduletask table, with two ways to write each
 * change: a plain Statement holding a SQL string built from the values, or a PreparedStatement
 * kept for reuse. STRecordVersion works as an optimistic lock and a soft-delete flag. Inserts
 * start it at 1, each update raises it by one but only where the stored value still matches, and
 * delete sets it to 0. findById returns only rows whose version is above 0. Each kept prepared
 * statement belongs to the connection it was prepared on and is rebuilt when a different
 * connection is passed; setPreparedStatementValues binds the bean's fields for both insert and
 * update.
 */
package com.meltara.common.task.dao;

import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.task.bean.ScheduleTaskBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import static java.sql.Types.BIGINT;
import static java.sql.Types.TIMESTAMP;
import static java.sql.Types.VARCHAR;

public class ScheduleTaskDAO extends CommonDAO
{
	/** Connections on which the cached prepared statements were prepared. */
	private Connection insertStmtConnection;
	private Connection updateStmtConnection;
	private Connection deleteStmtConnection;

	/** Closes a cached statement that is being replaced; errors are ignored. */
	private void closeQuietly(Statement pStatement)
	{
		// A null statement means nothing has been prepared yet, so there is nothing to close.
		if (pStatement == null)
			return;
		try
		{
			pStatement.close();
		}
		catch (SQLException lSQLException)
		{
			// the statement or its connection is already unusable
		}
	}
	/** 获取ScheduleTaskBean对象 */
	@Override
	public ICommonBean getNewEntity()
	{
		// Each call returns a new, empty bean.
		return new ScheduleTaskBean();
	}

	/** 获取ScheduleTaskBean对象Class */
	@Override
	public Class getBeanClass()
	{
		return ScheduleTaskBean.class;
	}

	/** 插入 */
	@Override
	public void insert(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException
	{
		// The cast throws ClassCastException if the caller passes any other bean type.
		ScheduleTaskBean lScheduleTaskBean = (ScheduleTaskBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		// 产生编号
		if (pAutoFill)
		{
			// With pAutoFill the id, creation time and version are set on the caller's bean before
			// the row is written. Starting the version at 1 matters: delete uses 0 as the deleted
			// marker, and findById skips such rows.
			lScheduleTaskBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("ScheduleTask.STId")));
			lScheduleTaskBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			lScheduleTaskBean.setRecordVersion(new Long(1));
		}
		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		// Values are written into the SQL text. The id, creator and version are appended as
		// objects, so a null one becomes the word null in the SQL; strings and the timestamp go
		// through DBHelper's formatters.
		lSQLStatement
				.append("INSERT INTO scheduletask(STId,STName,STClassName,STGeneral1,STGeneral2,STGeneral3,STGeneral4,STRecordCreator,STRecordCreateTime,STRecordVersion) VALUES (");
		lSQLStatement.append(lScheduleTaskBean.getId()).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskBean.getName())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskBean.getClassName())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskBean.getGeneral1())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskBean.getGeneral2())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskBean.getGeneral3())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskBean.getGeneral4())).append(", ");
		lSQLStatement.append(lScheduleTaskBean.getRecordCreator()).append(", ");
		lSQLStatement.append(lDBHelper.formatDate(lScheduleTaskBean.getRecordCreateTime())).append(", ");
		lSQLStatement.append(lScheduleTaskBean.getRecordVersion()).append(") ");

		try
		{
			lStatement = pConnection.createStatement();
			lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
		}
		finally
		{
			// The statement is closed even when executeUpdate throws.
			if (lStatement != null)
				lStatement.close();
		}
	}

	@Override
	public void insertUsingPrepared(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill)
			throws SQLException
	{
		ScheduleTaskBean lScheduleTaskBean = (ScheduleTaskBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		// 产生编号
		if (pAutoFill)
		{
			lScheduleTaskBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("ScheduleTask.STId")));
			lScheduleTaskBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			lScheduleTaskBean.setRecordVersion(new Long(1));
		}
		// The statement is prepared with the caller's connection and reused only while later calls
		// pass the same connection.
		if (insertStmt == null || insertStmtConnection != pConnection)
		{
			// The statement tied to the previous connection is closed before it is replaced, so
			// switching connections does not leave it open.
			closeQuietly(insertStmt);
			String lSQLStatement = "INSERT INTO scheduletask(STId,STName,STClassName,STGeneral1,STGeneral2,STGeneral3,STGeneral4,STRecordCreator,STRecordCreateTime,STRecordVersion) VALUES (?,?,?,?,?,?,?,?,?,?)";

			insertStmt = pConnection.prepareStatement(lSQLStatement);
			insertStmtConnection = pConnection;
		}

		// true binds the creator and create-time columns, giving the 10 values the INSERT
		// placeholders expect, in the same order.
		setPreparedStatementValues(insertStmt, lScheduleTaskBean, true);
		insertStmt.execute();
	}

	/** 修改 */
	@Override
	public void update(Connection pConnection, ICommonBean pCommonBean) throws SQLException
	{
		ScheduleTaskBean lScheduleTaskBean = (ScheduleTaskBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		// The version is read before the SQL is built, because it is needed both for the new value
		// and for the WHERE check.
		long lRecordVersion = lScheduleTaskBean.getRecordVersion();
		// The update time is set on the bean before the write, so it stays changed even if the
		// update is rejected.
		lScheduleTaskBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
		lSQLStatement.append("UPDATE scheduletask SET ");
		lSQLStatement.append("STId = ").append(lScheduleTaskBean.getId()).append(",");
		lSQLStatement.append("STName = ").append(lDBHelper.formatString(lScheduleTaskBean.getName())).append(", ");
		lSQLStatement.append("STClassName = ").append(lDBHelper.formatString(lScheduleTaskBean.getClassName()))
				.append(", ");
		lSQLStatement.append("STGeneral1 = ").append(lDBHelper.formatString(lScheduleTaskBean.getGeneral1()))
				.append(", ");
		lSQLStatement.append("STGeneral2 = ").append(lDBHelper.formatString(lScheduleTaskBean.getGeneral2()))
				.append(", ");
		lSQLStatement.append("STGeneral3 = ").append(lDBHelper.formatString(lScheduleTaskBean.getGeneral3()))
				.append(", ");
		lSQLStatement.append("STGeneral4 = ").append(lDBHelper.formatString(lScheduleTaskBean.getGeneral4()))
				.append(", ");
		lSQLStatement.append("STRecordUpdator = ").append(lScheduleTaskBean.getRecordUpdator()).append(",");
		lSQLStatement.append("STRecordUpdateTime = ")
				.append(lDBHelper.formatDate(lScheduleTaskBean.getRecordUpdateTime())).append(", ");
		// With a stored version of 5, the SQL reads SET STRecordVersion = 6 ... WHERE STId = id
		// AND STRecordVersion = 5.
		lSQLStatement.append("STRecordVersion = ").append(lRecordVersion + 1).append(" ");
		lSQLStatement.append(" WHERE STId = ").append(lScheduleTaskBean.getId());
		lSQLStatement.append(" AND STRecordVersion = ").append(lRecordVersion);
		try
		{
			lStatement = pConnection.createStatement();
			// No rows changed means the row is gone, was soft-deleted (version 0), or another
			// writer already raised its version.
			if (lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString())) < 1)
				throw new SQLException("Stale record updation");
			// The bean's version moves forward only after the database accepted the update.
			lScheduleTaskBean.setRecordVersion(new Long(lRecordVersion + 1));
		}
		finally
		{
			if (lStatement != null)
				lStatement.close();
		}
		lStatement.close();
	}

	@Override
	public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException
	{
		ScheduleTaskBean lScheduleTaskBean = (ScheduleTaskBean) pCommonBean;
		DBHelper.getInstance();
		long lRecordVersion = lScheduleTaskBean.getRecordVersion();
		lScheduleTaskBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
		// The bean is raised to the new version before binding. setPreparedStatementValues puts
		// that value in SET and recovers the old one for WHERE by subtracting 1. For example,
		// version 3 becomes SET 4 WHERE STRecordVersion = 3.
		lScheduleTaskBean.setRecordVersion(new Long(lRecordVersion + 1));
		// Same reuse rule as the insert statement: the statement is rebuilt when no statement is
		// kept yet or a different connection is given.
		if (updateStmt == null || updateStmtConnection != pConnection)
		{
			closeQuietly(updateStmt);
			StringBuffer lSQLStatement = new StringBuffer("UPDATE scheduletask SET ");
			lSQLStatement.append("STId = ? ,");
			lSQLStatement.append("STName = ? ,");
			lSQLStatement.append("STClassName = ? ,");
			lSQLStatement.append("STGeneral1 = ? ,");
			lSQLStatement.append("STGeneral2 = ? ,");
			lSQLStatement.append("STGeneral3 = ? ,");
			lSQLStatement.append("STGeneral4 = ? ,");
			lSQLStatement.append("STRecordUpdator = ? ,");
			lSQLStatement.append("STRecordUpdateTime = ? ,");
			lSQLStatement.append("STRecordVersion = ?  ");
			lSQLStatement.append(" WHERE STId = ?");
			lSQLStatement.append(" AND STRecordVersion = ?");
			updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
			updateStmtConnection = pConnection;
		}
		try
		{
			// false binds the updater and update-time columns and appends the two WHERE values, 12
			// parameters in total.
			setPreparedStatementValues(updateStmt, lScheduleTaskBean, false);
			if (updateStmt.executeUpdate() < 1)
				throw new SQLException("Stale record updation");
		}
		catch (SQLException lSQLException)
		{
			// Any failure, including the stale-row check, puts the bean's version back so a retry
			// uses the version still stored in the table.
			lScheduleTaskBean.setRecordVersion(new Long(lRecordVersion));
			throw lSQLException;
		}
	}

	/** 删除 */
	@Override
	public void delete(Connection pConnection, ICommonBean pCommonBean) throws SQLException
	{
		ScheduleTaskBean lScheduleTaskBean = (ScheduleTaskBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		Statement lStatement = null;
		// Delete is soft: the row stays, with its version set to 0, and only if the bean's version
		// still matches. The bean's own version is not changed.
		String lSQLStatement = new String("UPDATE scheduletask SET STRecordVersion = 0 WHERE STId = "
				+ lScheduleTaskBean.getId() + " AND STRecordVersion = " + lScheduleTaskBean.getRecordVersion());
		lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
		try
		{
			lStatement = pConnection.createStatement();
			// A zero count means the row no longer has the expected version, or does not exist.
			if (lStatement.executeUpdate(lSQLStatement) < 1)
				throw new SQLException("Stale record deletion");
		}
		finally
		{
			if (lStatement != null)
				lStatement.close();
		}
	}

	@Override
	public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException
	{
		ScheduleTaskBean lScheduleTaskBean = (ScheduleTaskBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		// Rebuilt under the same rule as the other kept statements.
		if (deleteStmt == null || deleteStmtConnection != pConnection)
		{
			closeQuietly(deleteStmt);
			String lSQLStatement = new String("UPDATE scheduletask SET STRecordVersion = 0 WHERE STId = ? AND STRecordVersion = ?");
			lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
			deleteStmt = pConnection.prepareStatement(lSQLStatement);
			deleteStmtConnection = pConnection;
		}
		// The id and version must be non-null here, or longValue throws NullPointerException.
		deleteStmt.setLong(1, lScheduleTaskBean.getId().longValue());
		deleteStmt.setLong(2, lScheduleTaskBean.getRecordVersion().longValue());
		if (deleteStmt.executeUpdate() < 1)
			throw new SQLException("Stale record deletion");
	}

	private void setPreparedStatementValues(PreparedStatement pStatement, ScheduleTaskBean pScheduleTaskBean,
			boolean pInsert) throws SQLException
	{
		// lPtr moves forward once per bound value, so each index follows the column order of the
		// SQL text. Inserts bind 10 values and updates bind 12.
		int lPtr = 1;
		// Each null field is bound as a SQL NULL of the column's type instead of being skipped, so
		// later indices stay in line.
		if (pScheduleTaskBean.getId() != null)
			pStatement.setLong(lPtr++, pScheduleTaskBean.getId().longValue());
		else
			pStatement.setNull(lPtr++, BIGINT);
		if (pScheduleTaskBean.getName() != null)
			pStatement.setString(lPtr++, pScheduleTaskBean.getName());
		else
			pStatement.setNull(lPtr++, VARCHAR);
		if (pScheduleTaskBean.getClassName() != null)
			pStatement.setString(lPtr++, pScheduleTaskBean.getClassName());
		else
			pStatement.setNull(lPtr++, VARCHAR);
		if (pScheduleTaskBean.getGeneral1() != null)
			pStatement.setString(lPtr++, pScheduleTaskBean.getGeneral1());
		else
			pStatement.setNull(lPtr++, VARCHAR);
		if (pScheduleTaskBean.getGeneral2() != null)
			pStatement.setString(lPtr++, pScheduleTaskBean.getGeneral2());
		else
			pStatement.setNull(lPtr++, VARCHAR);
		if (pScheduleTaskBean.getGeneral3() != null)
			pStatement.setString(lPtr++, pScheduleTaskBean.getGeneral3());
		else
			pStatement.setNull(lPtr++, VARCHAR);
		if (pScheduleTaskBean.getGeneral4() != null)
			pStatement.setString(lPtr++, pScheduleTaskBean.getGeneral4());
		else
			pStatement.setNull(lPtr++, VARCHAR);
		// The creator and create time exist only in the INSERT column list. Updates skip them, and
		// the update time then takes their place.
		if (pInsert)
			if (pScheduleTaskBean.getRecordCreator() != null)
				pStatement.setLong(lPtr++, pScheduleTaskBean.getRecordCreator().longValue());
			else
				pStatement.setNull(lPtr++, BIGINT);
		if (pInsert)
			if (pScheduleTaskBean.getRecordCreateTime() != null)
				pStatement.setTimestamp(lPtr++, pScheduleTaskBean.getRecordCreateTime());
			else
				pStatement.setNull(lPtr++, TIMESTAMP);
		if (!pInsert)
			if (pScheduleTaskBean.getRecordUpdator() != null)
				pStatement.setLong(lPtr++, pScheduleTaskBean.getRecordUpdator().longValue());
			else
				pStatement.setNull(lPtr++, BIGINT);
		if (!pInsert)
			if (pScheduleTaskBean.getRecordUpdateTime() != null)
				pStatement.setTimestamp(lPtr++, pScheduleTaskBean.getRecordUpdateTime());
			else
				pStatement.setNull(lPtr++, TIMESTAMP);
		// For updates this is already the raised version set by updateUsingPrepared.
		if (pScheduleTaskBean.getRecordVersion() != null)
			pStatement.setLong(lPtr++, pScheduleTaskBean.getRecordVersion().longValue());
		else
			pStatement.setNull(lPtr++, BIGINT);
		if (!pInsert)
		{
			// WHERE clause: id and the version before this update
			pStatement.setLong(lPtr++, pScheduleTaskBean.getId().longValue());
			// The version before this update. The bean's version was raised by one before this
			// call, so this value is the one still in the table.
			pStatement.setLong(lPtr++, pScheduleTaskBean.getRecordVersion().longValue() - 1);
		}
	}

	public ScheduleTaskBean findById(Connection pConnection, Long pId) throws Exception
	{
		// Soft-deleted rows, whose version is 0, are excluded. pId is added as text, so a null id
		// compares STId with NULL, and no row matches.
		String lSql = new StringBuilder("SELECT * FROM scheduletask WHERE STRecordVersion > 0 AND STId = ").append(pId)
				.toString();
		// The cast depends on find building its results from this DAO's bean type.
		return (ScheduleTaskBean) find(pConnection, lSql);
	}
}
