/*
 * Persists IssueTrackerBean objects to a table whose name defaults to issuetracker, using JDBC
 * with optimistic locking on the ITRecordVersion column. Inserts start a record at version 1, each
 * update writes version n+1 only where the row still holds version n, and deletes are soft,
 * setting the version to 0 so that findById, which reads only rows with a positive version, no
 * longer returns them. Most operations come in two forms: one that prepares or creates a statement
 * and closes it within the call, and one that reuses a statement held in insertStmt, updateStmt or
 * deleteStmt for as long as the same connection is passed. setPreparedStatementValues binds the
 * shared column order for the reused insert and update forms and for insert, while update and
 * insertAuditLog bind through the null-aware bindNumber, bindString and bindTimestamp helpers.
 */
package com.meltara.common.other.dao;

import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.other.bean.IssueTrackerBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Maps IssueTrackerBean to the issuetracker table
 */
public class IssueTrackerDAO  extends CommonDAO
{
    /**
     * Default table name; the audit table issuetracker_a is named literally in insertAuditLog and
     * does not follow it.
     */
    public static final String TABLENAME="issuetracker";

    /**
     * Table used by every statement this DAO builds except the audit insert; statements already
     * cached keep the name they were prepared with.
     */
    private String tableName = TABLENAME;

    public IssueTrackerDAO(){}

    public void setTableName(String pTableName)
    {
        tableName = pTableName;
    }

    public ICommonBean getNewEntity()
    {
        return new IssueTrackerBean();
    }

    public Class getBeanClass()
    {
        return IssueTrackerBean.class;
    }

    /**
     * Inserts one row with 15 columns from the bean, preparing and closing a statement per call;
     * ITRecordUpdateTime is not in the column list, so it is not written here.
     */
    public void insert(Connection pConnection,ICommonBean pCommonBean, boolean pAutoFill)
    throws SQLException
    {
        IssueTrackerBean lIssueTrackerBean = (IssueTrackerBean)pCommonBean;
        DBHelper lDBHelper = DBHelper.getInstance();
        // With auto-fill the id, create time and version 1 are assigned before binding; without it
        // the caller must have set them, or NULL is bound for whichever is missing.
        if(pAutoFill)
        {
            // The key passed is the table name plus the column, e.g. issuetracker.ITId with the
            // default name, so a different table name passes a different key.
            lIssueTrackerBean.setId(lDBHelper.getUniqueNumber(pConnection,tableName+"."+"ITId"));
            lIssueTrackerBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
            lIssueTrackerBean.setRecordVersion(new Long(1L));
        }

        PreparedStatement lStatement = null;
        String lSQLStatement = "INSERT INTO "+tableName+"(ITId,ITIssueDesc,ITType,ITClassification1,ITClassification2,ITPriority,ITStatus,ITDevRemarks,ITDevStatus,ITDeveloper,ITReleaseDate,ITRecordCreator,ITRecordCreateTime,ITRecordUpdator,ITRecordVersion) VALUES "
            +"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try
        {
            // The SQL goes through DBHelper.formatSQL before it is prepared.
            lStatement = pConnection.prepareStatement(lDBHelper.formatSQL(lSQLStatement));
            setPreparedStatementValues(lStatement,lIssueTrackerBean,true);
            lStatement.executeUpdate();
        }
        finally
        {
            // Closing in finally releases the statement even when binding or the insert throws.
            if(lStatement != null) lStatement.close();
        }
    }

    /**
     * Same insert as insert, but the prepared statement stays open in insertStmt for the next call
     * instead of being closed here.
     */
    public void insertUsingPrepared(Connection pConnection,ICommonBean pCommonBean, boolean pAutoFill)
    throws SQLException
    {
        IssueTrackerBean lIssueTrackerBean = (IssueTrackerBean)pCommonBean;
        DBHelper lDBHelper = DBHelper.getInstance();
        if(pAutoFill)
        {
            lIssueTrackerBean.setId(lDBHelper.getUniqueNumber(pConnection,tableName+"."+"ITId"));
            lIssueTrackerBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
            lIssueTrackerBean.setRecordVersion(new Long(1L));
        }
        // The statement is reused, with the table name it was prepared with, while later calls
        // pass the same connection, so setTableName has no effect on it until then.
        if(insertStmt == null || insertStmt.isClosed() || insertStmt.getConnection() != pConnection)
        {
            String lSQLStatement = "INSERT INTO "+tableName+"(ITId,ITIssueDesc,ITType,ITClassification1,ITClassification2,ITPriority,ITStatus,ITDevRemarks,ITDevStatus,ITDeveloper,ITReleaseDate,ITRecordCreator,ITRecordCreateTime,ITRecordUpdator,ITRecordVersion) VALUES "
                +"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Prepared from the text as written, without the formatSQL step that insert applies.
            insertStmt = pConnection.prepareStatement(lSQLStatement);
        }
        setPreparedStatementValues(insertStmt,lIssueTrackerBean,true);
        insertStmt.execute();
    }

    /**
     * Updates every column but the create time, with a version check: the row changes only if
     * ITRecordVersion still equals the bean's version, and the version written is one higher. For
     * example a bean at version 3 sends SET ITRecordVersion = 4 WHERE ITId = id AND
     * ITRecordVersion = 3; if the row has already moved to 4, no row matches and a SQLException is
     * thrown.
     */
    public void update(Connection pConnection,ICommonBean pCommonBean) throws SQLException
    {
        IssueTrackerBean lIssueTrackerBean = (IssueTrackerBean)pCommonBean;
        DBHelper lDBHelper = DBHelper.getInstance();

        PreparedStatement lStatement = null;
        StringBuffer lSQLStatement = new StringBuffer();
        // Unboxed here, so a bean with a null version throws NullPointerException before any SQL
        // is sent; the value feeds both the new version and the WHERE check.
        long lRecordVersion = lIssueTrackerBean.getRecordVersion();
        // The update time is set on the bean even if the update later fails.
        lIssueTrackerBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
        lSQLStatement.append("UPDATE "+tableName+" SET ");

        lSQLStatement.append("ITId = ?,");
        lSQLStatement.append("ITIssueDesc = ?, ");
        lSQLStatement.append("ITType = ?,");
        lSQLStatement.append("ITClassification1 = ?,");
        lSQLStatement.append("ITClassification2 = ?,");
        lSQLStatement.append("ITPriority = ?,");
        lSQLStatement.append("ITStatus = ?,");
        lSQLStatement.append("ITDevRemarks = ?, ");
        lSQLStatement.append("ITDevStatus = ?,");
        lSQLStatement.append("ITDeveloper = ?, ");
        lSQLStatement.append("ITReleaseDate = ?, ");
        lSQLStatement.append("ITRecordCreator = ?, ");
        lSQLStatement.append("ITRecordUpdator = ?, ");
        lSQLStatement.append("ITRecordUpdateTime = ?, ");
        lSQLStatement.append("ITRecordVersion = ? ");
        lSQLStatement.append(" WHERE ITId = ?");
        lSQLStatement.append(" AND ITRecordVersion = ?");

        try
        {
            lStatement = pConnection.prepareStatement(lDBHelper.formatSQL(lSQLStatement.toString()));
            // Placeholders are numbered in the order appended above, 17 in all: 15 SET values,
            // then the id and old version for the WHERE clause.
            int lPtr = 1;
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getId());
            bindString(lStatement,lPtr++,lIssueTrackerBean.getIssueDesc());
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getType());
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getClassification1());
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getClassification2());
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getPriority());
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getStatus());
            bindString(lStatement,lPtr++,lIssueTrackerBean.getDevRemarks());
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getDevStatus());
            bindString(lStatement,lPtr++,lIssueTrackerBean.getDeveloper());
            bindTimestamp(lStatement,lPtr++,lIssueTrackerBean.getReleaseDate());
            bindString(lStatement,lPtr++,lIssueTrackerBean.getRecordCreator());
            bindString(lStatement,lPtr++,lIssueTrackerBean.getRecordUpdator());
            bindTimestamp(lStatement,lPtr++,lIssueTrackerBean.getRecordUpdateTime());
            lStatement.setLong(lPtr++,lRecordVersion+1);
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getId());
            lStatement.setLong(lPtr++,lRecordVersion);
            // Zero rows means no row has this id with this version, so the bean is treated as
            // stale.
            if(lStatement.executeUpdate() < 1)
            {
                throw new SQLException("Stale record updation");
            }
            // The bean's version is raised only after the row was written, so a failed call leaves
            // it at the old value.
            lIssueTrackerBean.setRecordVersion(new Long(lRecordVersion+1));
        }
        finally
        {
            if(lStatement != null) lStatement.close();
        }
        lStatement.close();
    }

    /**
     * Reused-statement form of update. It raises the bean's version before binding, because
     * setPreparedStatementValues writes the bean's version into SET and that version minus one
     * into the WHERE clause; a bean at 3 gives SET ITRecordVersion = 4 WHERE ITRecordVersion = 3.
     */
    public void updateUsingPrepared(Connection pConnection,ICommonBean pCommonBean) throws SQLException
    {
        IssueTrackerBean lIssueTrackerBean = (IssueTrackerBean)pCommonBean;
        DBHelper.getInstance();
        long lRecordVersion = lIssueTrackerBean.getRecordVersion();
        lIssueTrackerBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
        lIssueTrackerBean.setRecordVersion(new Long(lRecordVersion+1));
        // This is cached like insertStmt.
        if(updateStmt == null || updateStmt.isClosed() || updateStmt.getConnection() != pConnection)
        {
            StringBuffer lSQLStatement = new StringBuffer("UPDATE "+tableName+" SET ");
            lSQLStatement.append("ITId = ? ,");
            lSQLStatement.append("ITIssueDesc = ? ,");
            lSQLStatement.append("ITType = ? ,");
            lSQLStatement.append("ITClassification1 = ? ,");
            lSQLStatement.append("ITClassification2 = ? ,");
            lSQLStatement.append("ITPriority = ? ,");
            lSQLStatement.append("ITStatus = ? ,");
            lSQLStatement.append("ITDevRemarks = ? ,");
            lSQLStatement.append("ITDevStatus = ? ,");
            lSQLStatement.append("ITDeveloper = ? ,");
            lSQLStatement.append("ITReleaseDate = ? ,");
            lSQLStatement.append("ITRecordCreator = ? ,");
            lSQLStatement.append("ITRecordUpdator = ? ,");
            lSQLStatement.append("ITRecordUpdateTime = ? ,");
            lSQLStatement.append("ITRecordVersion = ?  ");
            lSQLStatement.append(" WHERE ITId = ?");
            lSQLStatement.append(" AND ITRecordVersion = ?");
            updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
        }
        try
        {
            // pInsert false binds the update time instead of the create time and appends the id
            // and old version, giving the 17 values this statement expects.
            setPreparedStatementValues(updateStmt,lIssueTrackerBean,false);
            if(updateStmt.executeUpdate() < 1)
            {
                throw new SQLException("Stale record updation");
            }
        }
        catch(SQLException lSQLException)
        {
            // Any SQLException, stale or from the driver, puts the bean back at its original
            // version so it again matches the row it was read with.
            lIssueTrackerBean.setRecordVersion(new Long(lRecordVersion));
            throw lSQLException;
        }
    }

    /**
     * Soft-deletes by setting ITRecordVersion to 0, which hides the row from findById; values are
     * written into the SQL text rather than bound. Unlike the update methods it checks only the
     * id, not the version, and it writes the bean's existing update time without setting a new
     * one.
     */
    public void delete(Connection pConnection,ICommonBean pCommonBean) throws SQLException
    {
        IssueTrackerBean lIssueTrackerBean = (IssueTrackerBean)pCommonBean;
        DBHelper lDBHelper = DBHelper.getInstance();
        Statement lStatement = null;
        // A null id becomes ITId = null, which matches no row and so ends in the stale-deletion
        // exception.
        String lSQLStatement = "UPDATE "+tableName+" SET ITRecordVersion = 0"
            +",ITRecordUpdateTime = "+lDBHelper.formatDate(lIssueTrackerBean.getRecordUpdateTime())
            +" WHERE ITId = "+lIssueTrackerBean.getId();
        lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
        try
        {
            lStatement = pConnection.createStatement();
            // Zero rows means no row has this id.
            if(lStatement.executeUpdate(lSQLStatement) < 1)
            {
                throw new SQLException("Stale record deletion");
            }
        }
        finally
        {
            if(lStatement != null) lStatement.close();
        }
    }

    /**
     * Reused-statement soft delete that, unlike delete, also requires the row to still hold the
     * bean's version and leaves ITRecordUpdateTime unchanged.
     */
    public void deleteUsingPrepared(Connection pConnection,ICommonBean pCommonBean) throws SQLException
    {
        IssueTrackerBean lIssueTrackerBean = (IssueTrackerBean)pCommonBean;
        DBHelper lDBHelper = DBHelper.getInstance();
        // This is cached like insertStmt.
        if(deleteStmt == null || deleteStmt.isClosed() || deleteStmt.getConnection() != pConnection)
        {
            String lSQLStatement = "UPDATE "+tableName+" SET "
                +"ITRecordVersion = 0"
                +" WHERE ITId = ?"
                +" AND ITRecordVersion = ?";
            lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
            deleteStmt = pConnection.prepareStatement(lSQLStatement);
        }
        // A null id is bound as NULL, which equals nothing in SQL, so the call ends in the
        // stale-deletion exception.
        if(lIssueTrackerBean.getId() != null)
        {
            deleteStmt.setLong(1,lIssueTrackerBean.getId().longValue());
        }
        else
        {
            deleteStmt.setNull(1,java.sql.Types.BIGINT);
        }
        // The version is unboxed, so it must be non-null; the bean keeps this version after its
        // row is set to 0.
        deleteStmt.setLong(2,lIssueTrackerBean.getRecordVersion());
        if(deleteStmt.executeUpdate() < 1)
        {
            throw new SQLException("Stale record deletion");
        }
    }

    /**
     * Writes a snapshot of the bean to issuetracker_a whatever setTableName chose. With no column
     * list the 19 values must follow that table's column order: the 16 bean columns in the main
     * table's order, both create and update time included, then the action, the audit time and the
     * login id.
     */
    public void insertAuditLog(Connection pConnection,ICommonBean pCommonBean,String pLoginId,String pAction)
    throws SQLException
    {
        IssueTrackerBean lIssueTrackerBean = (IssueTrackerBean)pCommonBean;
        DBHelper lDBHelper = DBHelper.getInstance();
        PreparedStatement lStatement = null;
        Timestamp lAuditTime = new Timestamp(System.currentTimeMillis());
        String lSQLStatement = "INSERT INTO issuetracker_a VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        try
        {
            lStatement = pConnection.prepareStatement(lDBHelper.formatSQL(lSQLStatement));
            int lPtr = 1;
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getId());
            bindString(lStatement,lPtr++,lIssueTrackerBean.getIssueDesc());
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getType());
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getClassification1());
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getClassification2());
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getPriority());
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getStatus());
            bindString(lStatement,lPtr++,lIssueTrackerBean.getDevRemarks());
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getDevStatus());
            bindString(lStatement,lPtr++,lIssueTrackerBean.getDeveloper());
            bindTimestamp(lStatement,lPtr++,lIssueTrackerBean.getReleaseDate());
            bindString(lStatement,lPtr++,lIssueTrackerBean.getRecordCreator());
            bindTimestamp(lStatement,lPtr++,lIssueTrackerBean.getRecordCreateTime());
            bindString(lStatement,lPtr++,lIssueTrackerBean.getRecordUpdator());
            bindTimestamp(lStatement,lPtr++,lIssueTrackerBean.getRecordUpdateTime());
            bindNumber(lStatement,lPtr++,lIssueTrackerBean.getRecordVersion());
            bindString(lStatement,lPtr++,pAction);
            bindTimestamp(lStatement,lPtr++,lAuditTime);
            bindString(lStatement,lPtr++,pLoginId);
            lStatement.executeUpdate();
        }
        finally
        {
            if(lStatement != null) lStatement.close();
        }
    }

    /**
     * Sends any Number as its longValue, so every numeric column is bound as a long, and null as a
     * BIGINT NULL.
     */
    private void bindNumber(PreparedStatement pStatement,int pIndex,Number pValue) throws SQLException
    {
        if(pValue != null)
        {
            pStatement.setLong(pIndex,pValue.longValue());
        }
        else
        {
            pStatement.setNull(pIndex,java.sql.Types.BIGINT);
        }
    }

    /**
     * Null strings are bound as a VARCHAR NULL rather than passed to setString.
     */
    private void bindString(PreparedStatement pStatement,int pIndex,String pValue) throws SQLException
    {
        if(pValue != null)
        {
            pStatement.setString(pIndex,pValue);
        }
        else
        {
            pStatement.setNull(pIndex,java.sql.Types.VARCHAR);
        }
    }

    /**
     * Null timestamps are bound as a TIMESTAMP NULL.
     */
    private void bindTimestamp(PreparedStatement pStatement,int pIndex,Timestamp pValue) throws SQLException
    {
        if(pValue != null)
        {
            pStatement.setTimestamp(pIndex,pValue);
        }
        else
        {
            pStatement.setNull(pIndex,java.sql.Types.TIMESTAMP);
        }
    }

    /**
     * Binds the bean in the column order shared by the insert statements and the reused update
     * statement, advancing lPtr once per placeholder. With pInsert true it binds 15 values, with
     * the create time before the updator; with pInsert false it skips the create time, adds the
     * update time after the updator, and appends the id and version minus one for the WHERE
     * clause, 17 values in all.
     */
    private void setPreparedStatementValues(PreparedStatement pStatement,IssueTrackerBean pIssueTrackerBean,boolean pInsert)
    throws SQLException
    {
        int lPtr=1;
        if(pIssueTrackerBean.getId() != null)
        {
            pStatement.setLong(lPtr++,pIssueTrackerBean.getId().longValue());
        }
        else
        {
            pStatement.setNull(lPtr++,java.sql.Types.BIGINT);
        }
        if(pIssueTrackerBean.getIssueDesc() != null)
        {
            pStatement.setString(lPtr++,pIssueTrackerBean.getIssueDesc());
        }
        else
        {
            pStatement.setNull(lPtr++,java.sql.Types.VARCHAR);
        }
        if(pIssueTrackerBean.getType() != null)
        {
            pStatement.setLong(lPtr++,pIssueTrackerBean.getType().longValue());
        }
        else
        {
            pStatement.setNull(lPtr++,java.sql.Types.BIGINT);
        }
        if(pIssueTrackerBean.getClassification1() != null)
        {
            pStatement.setLong(lPtr++,pIssueTrackerBean.getClassification1().longValue());
        }
        else
        {
            pStatement.setNull(lPtr++,java.sql.Types.BIGINT);
        }
        if(pIssueTrackerBean.getClassification2() != null)
        {
            pStatement.setLong(lPtr++,pIssueTrackerBean.getClassification2().longValue());
        }
        else
        {
            pStatement.setNull(lPtr++,java.sql.Types.BIGINT);
        }
        if(pIssueTrackerBean.getPriority() != null)
        {
            pStatement.setLong(lPtr++,pIssueTrackerBean.getPriority().longValue());
        }
        else
        {
            pStatement.setNull(lPtr++, java.sql.Types.BIGINT);
        }
        if(pIssueTrackerBean.getStatus() != null)
        {
            pStatement.setLong(lPtr++,pIssueTrackerBean.getStatus().longValue());
        }
        else
        {
            pStatement.setNull(lPtr++,java.sql.Types.BIGINT);
        }
        if(pIssueTrackerBean.getDevRemarks() != null)
        {
            pStatement.setString(lPtr++,pIssueTrackerBean.getDevRemarks());
        }
        else
        {
            pStatement.setNull(lPtr++,java.sql.Types.VARCHAR);
        }
        if(pIssueTrackerBean.getDevStatus() != null)
        {
            pStatement.setLong(lPtr++,pIssueTrackerBean.getDevStatus().longValue());
        }
        else
        {
            pStatement.setNull(lPtr++,java.sql.Types.BIGINT);
        }
        if(pIssueTrackerBean.getDeveloper() != null)
        {
            pStatement.setString(lPtr++,pIssueTrackerBean.getDeveloper());
        }
        else
        {
            pStatement.setNull(lPtr++,java.sql.Types.VARCHAR);
        }
        if(pIssueTrackerBean.getReleaseDate() != null)
        {
            pStatement.setTimestamp(lPtr++,pIssueTrackerBean.getReleaseDate());
        }
        else
        {
            pStatement.setNull(lPtr++,java.sql.Types.TIMESTAMP);
        }
        if(pIssueTrackerBean.getRecordCreator() != null)
        {
            pStatement.setString(lPtr++,pIssueTrackerBean.getRecordCreator());
        }
        else
        {
            pStatement.setNull(lPtr++,java.sql.Types.VARCHAR);
        }
        // Only the insert statements have a create-time column, so this slot exists only when
        // pInsert is true.
        if(pInsert)
        {
            if(pIssueTrackerBean.getRecordCreateTime() != null)
            {
                pStatement.setTimestamp(lPtr++,pIssueTrackerBean.getRecordCreateTime());
            }
            else
            {
                pStatement.setNull(lPtr++,java.sql.Types.TIMESTAMP);
            }
        }
        if(pIssueTrackerBean.getRecordUpdator() != null)
        {
            pStatement.setString(lPtr++,pIssueTrackerBean.getRecordUpdator());
        }
        else
        {
            pStatement.setNull(lPtr++,java.sql.Types.VARCHAR);
        }
        // Only the update statement sets the update time, placed right after the updator.
        if(!pInsert)
        {
            if(pIssueTrackerBean.getRecordUpdateTime() != null)
            {
                pStatement.setTimestamp(lPtr++,pIssueTrackerBean.getRecordUpdateTime());
            }
            else
            {
                pStatement.setNull(lPtr++,java.sql.Types.TIMESTAMP);
            }
        }
        // On update this is the already raised version, which becomes the new ITRecordVersion.
        if(pIssueTrackerBean.getRecordVersion() != null)
        {
            pStatement.setLong(lPtr++,pIssueTrackerBean.getRecordVersion());
        }
        else
        {
            pStatement.setNull(lPtr++, java.sql.Types.BIGINT);
        }
        // The WHERE values assume the caller raised the bean's version by one beforehand, as
        // updateUsingPrepared does; the id and version are unboxed here without null checks, so
        // both must be set.
        if(!pInsert)
        {
            pStatement.setLong(lPtr++,pIssueTrackerBean.getId().longValue());
            pStatement.setLong(lPtr++,pIssueTrackerBean.getRecordVersion()-1);
        }
    }
    
    /**
     * Looks up the row with this id only while its version is positive, so rows soft-deleted to
     * version 0 are not found. The id is written into the SQL text; a null id gives ITId = null,
     * which matches no row.
     */
    public IssueTrackerBean findById(Connection pConnection, Long pId) throws Exception
	{
		String lSql = "SELECT * FROM "+tableName+" WHERE ITRecordVersion > 0 AND ITId = "+pId;
		return (IssueTrackerBean)find(pConnection,lSql);
	}
}
