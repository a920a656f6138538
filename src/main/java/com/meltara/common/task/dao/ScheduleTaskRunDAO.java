/*
 * Stores ScheduleTaskRunBean rows in the scheduletaskrun table, and offers each write in two
 * forms. One form builds literal SQL text with DBHelper formatting and runs it on a new Statement.
 * The other binds values to a PreparedStatement that is cached on the DAO and rebuilt whenever the
 * caller passes a different Connection. Updates and deletes use optimistic locking: they match on
 * STRId plus the version the bean holds, and throw an SQLException when no row matches. Deletion
 * is soft, setting STRRecordVersion to 0, and findById skips such rows by requiring a version
 * above 0.
 */
package com.meltara.common.task.dao;

import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.task.bean.ScheduleTaskRunBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * insertStmt, updateStmt and deleteStmt are not declared here, so they come from CommonDAO. The
 * DAO instance keeps one cached statement of each kind, and every prepared call on that instance
 * shares it.
 */
public class ScheduleTaskRunDAO extends CommonDAO
{
	// gets new space for the object
	public ICommonBean getNewEntity() 
	{
		return new ScheduleTaskRunBean();
	}
	
	/**
	 * Class literal of the bean handled here, the same type getNewEntity creates.
	 */
	public Class getBeanClass() 
	{
		return ScheduleTaskRunBean.class;
	}
	
	// adds new object to the database
	public void insert(Connection pConnection, 
					   ICommonBean pCommonBean, 
					   boolean pAutoFill)
		   throws SQLException
	{
		// Every method casts to ScheduleTaskRunBean, so passing another ICommonBean type throws
		// ClassCastException before anything is written.
		ScheduleTaskRunBean lScheduleTaskRunBean = (ScheduleTaskRunBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		
		// With pAutoFill, the caller's bean gets a new id from DBHelper's counter keyed
		// ScheduleTaskRun.STRId, the current time as its creation stamp and version 1. Without it,
		// the caller must already have set the id and version.
		if (pAutoFill)
		{
			lScheduleTaskRunBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("ScheduleTaskRun.STRId")));
			lScheduleTaskRunBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			lScheduleTaskRunBean.setRecordVersion(new Long(1));		
		}
		
		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		
		// Values follow the 25-column list in the same order. Strings and timestamps go through
		// formatString and formatDate, while Long fields are appended as they are, so a null Long
		// becomes the text null, which SQL reads as NULL.
		lSQLStatement.append("INSERT INTO scheduletaskrun(STRId,STRSTId,STRParentSTRId,STRParam1,STRParam2,STRParam3,STRParam4,STRParam5,STRParam6,STRParam7,STRParam8,STRParam9,STRParam10,STRStartTime,STRActualStartTime,STREndTime,STRStatus,STRMessage,STRGeneral1,STRGeneral2,STRGeneral3,STRGeneral4,STRRecordCreator,STRRecordCreateTime,STRRecordVersion) VALUES (");
		lSQLStatement.append(lScheduleTaskRunBean.getId()).append(", ");
		lSQLStatement.append(lScheduleTaskRunBean.getSTId()).append(", ");
		lSQLStatement.append(lScheduleTaskRunBean.getParentSTRId()).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskRunBean.getParam1())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskRunBean.getParam2())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskRunBean.getParam3())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskRunBean.getParam4())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskRunBean.getParam5())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskRunBean.getParam6())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskRunBean.getParam7())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskRunBean.getParam8())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskRunBean.getParam9())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskRunBean.getParam10())).append(", ");
		lSQLStatement.append(lDBHelper.formatDate(lScheduleTaskRunBean.getStartTime())).append(", ");
		lSQLStatement.append(lDBHelper.formatDate(lScheduleTaskRunBean.getActualStartTime())).append(", ");
		lSQLStatement.append(lDBHelper.formatDate(lScheduleTaskRunBean.getEndTime())).append(", ");
		lSQLStatement.append(lScheduleTaskRunBean.getStatus()).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskRunBean.getMessage())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskRunBean.getGeneral1())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskRunBean.getGeneral2())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskRunBean.getGeneral3())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lScheduleTaskRunBean.getGeneral4())).append(", ");
		lSQLStatement.append(lScheduleTaskRunBean.getRecordCreator()).append(", ");
		lSQLStatement.append(lDBHelper.formatDate(lScheduleTaskRunBean.getRecordCreateTime())).append(", ");
		lSQLStatement.append(lScheduleTaskRunBean.getRecordVersion()).append(") ");
		
		try 
		{
			lStatement = pConnection.createStatement();
			// formatSQL is applied to the whole text just before execution, and the finally block
			// closes the statement whether or not the insert succeeds.
			lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
		} 
		finally 
		{
			if (lStatement != null) lStatement.close();
		}
	}

	// adds new object to the database using pre-compiled statement
	public void insertUsingPrepared(Connection pConnection, 
								    ICommonBean pCommonBean, 
								    boolean pAutoFill)
		   throws SQLException 
	{
		ScheduleTaskRunBean lScheduleTaskRunBean = (ScheduleTaskRunBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		
		if (pAutoFill)
		{
			lScheduleTaskRunBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("ScheduleTaskRun.STRId")));
			lScheduleTaskRunBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			lScheduleTaskRunBean.setRecordVersion(new Long(1));		
		}
		
		// The cached statement is reused only when it was prepared on pConnection. A call with
		// another connection prepares a new one and replaces the cache, so alternating between
		// connections re-prepares every time.
		if (insertStmt == null || insertStmt.getConnection() != pConnection)
		{
			// There are 25 placeholders, in the order setPreparedStatementValues binds them when
			// pInsert is true: the 22 shared fields, then creator, create time and version.
			String lSQLStatement = "INSERT INTO scheduletaskrun(STRId,STRSTId,STRParentSTRId,STRParam1,STRParam2,STRParam3,STRParam4,STRParam5,STRParam6,STRParam7,STRParam8,STRParam9,STRParam10,STRStartTime,STRActualStartTime,STREndTime,STRStatus,STRMessage,STRGeneral1,STRGeneral2,STRGeneral3,STRGeneral4,STRRecordCreator,STRRecordCreateTime,STRRecordVersion) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			insertStmt = pConnection.prepareStatement(lSQLStatement);
		}
			
		setPreparedStatementValues(insertStmt, lScheduleTaskRunBean, true);			
		
		// The cached statement is left open so the next call on the same connection can reuse it.
		insertStmt.execute();
	}

	// modifies existing object
	public void update(Connection pConnection, ICommonBean pCommonBean) throws SQLException 
	{
		ScheduleTaskRunBean lScheduleTaskRunBean = (ScheduleTaskRunBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		// The old version is kept for the WHERE clause. It is unboxed into a long, so the bean
		// must carry a non-null version.
		long lRecordVersion = lScheduleTaskRunBean.getRecordVersion();
		// The update time is stamped on the bean before the SQL is built, so the row and the bean
		// receive the same value.
		lScheduleTaskRunBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));

		lSQLStatement.append("UPDATE scheduletaskrun SET ");
		// STRId is written back with its own value, because the WHERE clause matches on that same
		// id.
		lSQLStatement.append("STRId = ").append(lScheduleTaskRunBean.getId()).append(",");
		lSQLStatement.append("STRSTId = ").append(lScheduleTaskRunBean.getSTId()).append(",");
		lSQLStatement.append("STRParentSTRId = ").append(lScheduleTaskRunBean.getParentSTRId()).append(",");
		lSQLStatement.append("STRParam1 = ").append(lDBHelper.formatString(lScheduleTaskRunBean.getParam1())).append(", ");
		lSQLStatement.append("STRParam2 = ").append(lDBHelper.formatString(lScheduleTaskRunBean.getParam2())).append(", ");
		lSQLStatement.append("STRParam3 = ").append(lDBHelper.formatString(lScheduleTaskRunBean.getParam3())).append(", ");
		lSQLStatement.append("STRParam4 = ").append(lDBHelper.formatString(lScheduleTaskRunBean.getParam4())).append(", ");
		lSQLStatement.append("STRParam5 = ").append(lDBHelper.formatString(lScheduleTaskRunBean.getParam5())).append(", ");
		lSQLStatement.append("STRParam6 = ").append(lDBHelper.formatString(lScheduleTaskRunBean.getParam6())).append(", ");
		lSQLStatement.append("STRParam7 = ").append(lDBHelper.formatString(lScheduleTaskRunBean.getParam7())).append(", ");
		lSQLStatement.append("STRParam8 = ").append(lDBHelper.formatString(lScheduleTaskRunBean.getParam8())).append(", ");
		lSQLStatement.append("STRParam9 = ").append(lDBHelper.formatString(lScheduleTaskRunBean.getParam9())).append(", ");
		lSQLStatement.append("STRParam10 = ").append(lDBHelper.formatString(lScheduleTaskRunBean.getParam10())).append(", ");
		lSQLStatement.append("STRStartTime = ").append(lDBHelper.formatDate(lScheduleTaskRunBean.getStartTime())).append(", ");
		lSQLStatement.append("STRActualStartTime = ").append(lDBHelper.formatDate(lScheduleTaskRunBean.getActualStartTime())).append(", ");
		lSQLStatement.append("STREndTime = ").append(lDBHelper.formatDate(lScheduleTaskRunBean.getEndTime())).append(", ");
		lSQLStatement.append("STRStatus = ").append(lScheduleTaskRunBean.getStatus()).append(",");
		lSQLStatement.append("STRMessage = ").append(lDBHelper.formatString(lScheduleTaskRunBean.getMessage())).append(", ");
		lSQLStatement.append("STRGeneral1 = ").append(lDBHelper.formatString(lScheduleTaskRunBean.getGeneral1())).append(", ");
		lSQLStatement.append("STRGeneral2 = ").append(lDBHelper.formatString(lScheduleTaskRunBean.getGeneral2())).append(", ");
		lSQLStatement.append("STRGeneral3 = ").append(lDBHelper.formatString(lScheduleTaskRunBean.getGeneral3())).append(", ");
		lSQLStatement.append("STRGeneral4 = ").append(lDBHelper.formatString(lScheduleTaskRunBean.getGeneral4())).append(", ");
		lSQLStatement.append("STRRecordUpdator = ").append(lScheduleTaskRunBean.getRecordUpdator()).append(",");
		lSQLStatement.append("STRRecordUpdateTime = ").append(lDBHelper.formatDate(lScheduleTaskRunBean.getRecordUpdateTime())).append(", ");
		// Example: a bean at version 3 writes STRRecordVersion = 4 WHERE STRId = id AND
		// STRRecordVersion = 3. If another writer has already moved the row to 4, or soft-deleted
		// it to 0, no row matches.
		lSQLStatement.append("STRRecordVersion = ").append(lRecordVersion + 1).append(" ");
		lSQLStatement.append(" WHERE STRId = ").append(lScheduleTaskRunBean.getId());
		lSQLStatement.append(" AND STRRecordVersion = ").append(lRecordVersion);
		
		try
		{
			lStatement = pConnection.createStatement();
			// Zero affected rows means the stored version differed from the bean's, so the
			// exception reports a stale bean. The bean's version is raised only after this check
			// passes.
			if (lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString())) < 1)
			{
				throw new SQLException("Stale record updation");
			}
			
			// setting updated version no. in the set parameter
			lScheduleTaskRunBean.setRecordVersion(new Long(lRecordVersion + 1));
		}
		finally
		{
			if (lStatement != null) lStatement.close();
		}
		
		lStatement.close();
	}

	// modifies existing object using pre-compiled statement
	public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean)
		   throws SQLException 
	{
		ScheduleTaskRunBean lScheduleTaskRunBean = (ScheduleTaskRunBean) pCommonBean;
		DBHelper.getInstance();
		// Unlike update, the bean's version is raised before binding. setPreparedStatementValues
		// binds getRecordVersion as the new value and getRecordVersion minus 1 as the WHERE
		// version, so a bean at 3 binds SET 4 and WHERE 3.
		long lRecordVersion = lScheduleTaskRunBean.getRecordVersion();
		lScheduleTaskRunBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
		lScheduleTaskRunBean.setRecordVersion(new Long(lRecordVersion + 1));
		    
		if (updateStmt == null || updateStmt.getConnection() != pConnection)
		{
			// There are 27 placeholders: the 22 shared fields, updator, update time and new
			// version in SET, then id and old version in WHERE. Creator and create-time columns
			// are absent, so an update leaves them as inserted.
			StringBuffer lSQLStatement = new StringBuffer("UPDATE scheduletaskrun SET ");
			lSQLStatement.append("STRId = ? ,");
			lSQLStatement.append("STRSTId = ? ,");
			lSQLStatement.append("STRParentSTRId = ? ,");
			lSQLStatement.append("STRParam1 = ? ,");
			lSQLStatement.append("STRParam2 = ? ,");
			lSQLStatement.append("STRParam3 = ? ,");
			lSQLStatement.append("STRParam4 = ? ,");
			lSQLStatement.append("STRParam5 = ? ,");
			lSQLStatement.append("STRParam6 = ? ,");
			lSQLStatement.append("STRParam7 = ? ,");
			lSQLStatement.append("STRParam8 = ? ,");
			lSQLStatement.append("STRParam9 = ? ,");
			lSQLStatement.append("STRParam10 = ? ,");
			lSQLStatement.append("STRStartTime = ? ,");
			lSQLStatement.append("STRActualStartTime = ? ,");
			lSQLStatement.append("STREndTime = ? ,");
			lSQLStatement.append("STRStatus = ? ,");
			lSQLStatement.append("STRMessage = ? ,");
			lSQLStatement.append("STRGeneral1 = ? ,");
			lSQLStatement.append("STRGeneral2 = ? ,");
			lSQLStatement.append("STRGeneral3 = ? ,");
			lSQLStatement.append("STRGeneral4 = ? ,");
			lSQLStatement.append("STRRecordUpdator = ? ,");
			lSQLStatement.append("STRRecordUpdateTime = ? ,");
			lSQLStatement.append("STRRecordVersion = ?  ");
			lSQLStatement.append(" WHERE STRId = ?");
			lSQLStatement.append(" AND STRRecordVersion = ?");
			
			updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
		}
			
		try
		{
			setPreparedStatementValues(updateStmt, lScheduleTaskRunBean, false);
			if (updateStmt.executeUpdate() < 1)
			{
				throw new SQLException("Stale record updation");
			}
		}
		catch (SQLException lSQLException)
		{
			// Any SQLException, whether from binding, execution or the stale check, puts the
			// bean's version back to its value on entry, so a retry starts from the version
			// actually read. The new update time stays on the bean.
			lScheduleTaskRunBean.setRecordVersion(new Long(lRecordVersion));
			throw lSQLException;
		}
	}

	// deletes existing object
	public void delete(Connection pConnection, ICommonBean pCommonBean) throws SQLException 
	{
		ScheduleTaskRunBean lScheduleTaskRunBean = (ScheduleTaskRunBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		Statement lStatement = null;
		
		// Version 0 marks the row as deleted, which the STRRecordVersion > 0 filter in findById
		// relies on. Matching on the bean's current version makes a stale delete fail the same way
		// a stale update does.
		String lSQLStatement = new String(new StringBuilder("UPDATE scheduletaskrun SET STRRecordVersion = 0 WHERE STRId = ").append(lScheduleTaskRunBean.getId()).append(" AND STRRecordVersion = ").append(lScheduleTaskRunBean.getRecordVersion()).toString());
		lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
		
		try
		{
			lStatement = pConnection.createStatement();
			// Zero rows means the row changed since the bean was read, or it had already been
			// deleted.
			if (lStatement.executeUpdate(lSQLStatement) < 1)
			{
				throw new SQLException("Stale record deletion");
			}
		}
		finally
		{
			if (lStatement != null) lStatement.close();
		}
	}

	// deletes existing object using pre-compiled statement
	public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException 
	{
		ScheduleTaskRunBean lScheduleTaskRunBean = (ScheduleTaskRunBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		
		if (deleteStmt == null || deleteStmt.getConnection() != pConnection)
		{
			// formatSQL runs on the placeholder text once, before preparing; the prepared
			// statement is then reused with only the two values rebound.
			String lSQLStatement = new String("UPDATE scheduletaskrun SET STRRecordVersion = 0 WHERE STRId = ? AND STRRecordVersion = ?");
			lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
			deleteStmt = pConnection.prepareStatement(lSQLStatement);
		}
		
		// getId and getRecordVersion are unboxed here, so both must be non-null. After a
		// successful delete, the bean still holds its old version, not 0.
		deleteStmt.setLong(1, lScheduleTaskRunBean.getId());
		deleteStmt.setLong(2, lScheduleTaskRunBean.getRecordVersion());
		if (deleteStmt.executeUpdate() < 1)
		{
			throw new SQLException("Stale record deletion");
		}
	}

	// binds the bean's values to the parameters of the prepared insert or update statement
	private void setPreparedStatementValues(PreparedStatement pStatement, 
		    								ScheduleTaskRunBean pScheduleTaskRunBean, 
		    								boolean pInsert)
			throws SQLException 
	{
		// lPtr walks the parameter index from 1. Each field uses exactly one index, whether it
		// binds a value or a typed NULL, so positions stay aligned with both column lists even
		// when fields are null.
		int lPtr = 1;

		// A null field is bound with setNull, using the JDBC type that matches its setter: BIGINT
		// for Long values, VARCHAR for strings and TIMESTAMP for times.
		if (pScheduleTaskRunBean.getId() != null)
		{
			pStatement.setLong(lPtr++, pScheduleTaskRunBean.getId().longValue());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		if (pScheduleTaskRunBean.getSTId() != null)
		{
			pStatement.setLong(lPtr++, pScheduleTaskRunBean.getSTId().longValue());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		if (pScheduleTaskRunBean.getParentSTRId() != null)
		{
			pStatement.setLong(lPtr++, pScheduleTaskRunBean.getParentSTRId().longValue());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		if (pScheduleTaskRunBean.getParam1() != null)
		{
			pStatement.setString(lPtr++, pScheduleTaskRunBean.getParam1());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		if (pScheduleTaskRunBean.getParam2() != null)
		{
			pStatement.setString(lPtr++, pScheduleTaskRunBean.getParam2());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		if (pScheduleTaskRunBean.getParam3() != null)
		{
			pStatement.setString(lPtr++, pScheduleTaskRunBean.getParam3());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		if (pScheduleTaskRunBean.getParam4() != null)
		{
			pStatement.setString(lPtr++, pScheduleTaskRunBean.getParam4());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		if (pScheduleTaskRunBean.getParam5() != null)
		{
			pStatement.setString(lPtr++, pScheduleTaskRunBean.getParam5());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		if (pScheduleTaskRunBean.getParam6() != null)
		{
			pStatement.setString(lPtr++, pScheduleTaskRunBean.getParam6());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		if (pScheduleTaskRunBean.getParam7() != null)
		{
			pStatement.setString(lPtr++, pScheduleTaskRunBean.getParam7());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		if (pScheduleTaskRunBean.getParam8() != null)
		{
			pStatement.setString(lPtr++, pScheduleTaskRunBean.getParam8());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		if (pScheduleTaskRunBean.getParam9() != null)
		{
			pStatement.setString(lPtr++, pScheduleTaskRunBean.getParam9());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		if (pScheduleTaskRunBean.getParam10() != null)
		{
			pStatement.setString(lPtr++, pScheduleTaskRunBean.getParam10());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		if (pScheduleTaskRunBean.getStartTime() != null)
		{
			pStatement.setTimestamp(lPtr++, pScheduleTaskRunBean.getStartTime());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.TIMESTAMP);
		}
		if (pScheduleTaskRunBean.getActualStartTime() != null)
		{
			pStatement.setTimestamp(lPtr++, pScheduleTaskRunBean.getActualStartTime());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.TIMESTAMP);
		}
		if (pScheduleTaskRunBean.getEndTime() != null)
		{
			pStatement.setTimestamp(lPtr++, pScheduleTaskRunBean.getEndTime());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.TIMESTAMP);
		}
		// Status is bound as a long, matching the way the text form appends it unquoted.
		if (pScheduleTaskRunBean.getStatus() != null)
		{
			pStatement.setLong(lPtr++, pScheduleTaskRunBean.getStatus().longValue());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		if (pScheduleTaskRunBean.getMessage() != null)
		{
			pStatement.setString(lPtr++, pScheduleTaskRunBean.getMessage());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		if (pScheduleTaskRunBean.getGeneral1() != null)
		{
			pStatement.setString(lPtr++, pScheduleTaskRunBean.getGeneral1());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		if (pScheduleTaskRunBean.getGeneral2() != null)
		{
			pStatement.setString(lPtr++, pScheduleTaskRunBean.getGeneral2());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		if (pScheduleTaskRunBean.getGeneral3() != null)
		{
			pStatement.setString(lPtr++, pScheduleTaskRunBean.getGeneral3());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		if (pScheduleTaskRunBean.getGeneral4() != null)
		{
			pStatement.setString(lPtr++, pScheduleTaskRunBean.getGeneral4());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		// Insert binds creator and create time at positions 23 and 24, and update binds updator
		// and update time there instead. The four blocks are separate ifs, but for a given pInsert
		// only one pair runs.
		if (pInsert)
		{
			if (pScheduleTaskRunBean.getRecordCreator() != null)
			{
				pStatement.setLong(lPtr++, pScheduleTaskRunBean.getRecordCreator().longValue());
			}
			else
			{
				pStatement.setNull(lPtr++, Types.BIGINT);
			}
		}
		if (pInsert)
		{
			if (pScheduleTaskRunBean.getRecordCreateTime() != null)
			{
				pStatement.setTimestamp(lPtr++, pScheduleTaskRunBean.getRecordCreateTime());
			}
			else
			{
				pStatement.setNull(lPtr++, Types.TIMESTAMP);
			}
		}
		if (!pInsert)
		{
			if (pScheduleTaskRunBean.getRecordUpdator() != null)
			{
				pStatement.setLong(lPtr++, pScheduleTaskRunBean.getRecordUpdator().longValue());
			}
			else
			{
				pStatement.setNull(lPtr++, Types.BIGINT);
			}
		}
		if (!pInsert)
		{
			if (pScheduleTaskRunBean.getRecordUpdateTime() != null)
			{
				pStatement.setTimestamp(lPtr++, pScheduleTaskRunBean.getRecordUpdateTime());
			}
			else
			{
				pStatement.setNull(lPtr++, Types.TIMESTAMP);
			}
		}
		// The version lands at position 25 in both modes: the stored initial version for insert,
		// and the already raised version for update.
		if (pScheduleTaskRunBean.getRecordVersion() != null)
		{
			pStatement.setLong(lPtr++, pScheduleTaskRunBean.getRecordVersion().longValue());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		
		// These are WHERE parameters 26 and 27, bound only for update. Both values are unboxed, so
		// id and version must be non-null here even though the earlier branches accept null. The
		// old version is recovered by subtracting 1 from the value updateUsingPrepared raised.
		if (!pInsert)
		{
			pStatement.setLong(lPtr++, pScheduleTaskRunBean.getId().longValue());
			pStatement.setLong(lPtr++, pScheduleTaskRunBean.getRecordVersion().longValue() - 1);
		}
	}

    /**
     * Builds a query for a live row with this id and hands it to CommonDAO's find, casting the
     * result to the bean type. Soft-deleted rows, at version 0, are excluded. The id is appended
     * as text, so a null pId yields STRId = null, which matches no row in SQL.
     */
    public ScheduleTaskRunBean findById(Connection pConnection, Long pId) throws Exception
    {
        String lSql = new StringBuilder("SELECT * FROM scheduletaskrun WHERE STRRecordVersion > 0 AND STRId = ").append(pId).toString();
        
        return (ScheduleTaskRunBean) find(pConnection, lSql);
    }
}
