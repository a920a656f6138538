/*
 * Stores user-to-role link rows in the appuserroles table and loads them into an in-memory table
 * for lookups. Each write comes in two forms. One builds a literal SQL string, runs it through
 * DBHelper.formatSQL and executes it on a new Statement. The other reuses a PreparedStatement
 * cached in a field, rebuilds it when it is missing, closed or tied to another connection, and
 * fills it through setPreparedStatementValues. Updates and deletes match on id plus the current
 * record version and throw a SQLException when no row matches. findById reads from the table
 * MemoryDBManager holds under the bean's entity name, not from the connection.
 */
package com.meltara.common.access.dao;

import com.meltara.common.access.bean.AppUserRolesBean;
import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Data access for AppUserRolesBean rows, with an integer record version used for optimistic
 * locking and as a soft-delete marker.
 */
public class AppUserRolesDAO extends CommonDAO
{

    public ICommonBean getNewEntity()
    {
        return new AppUserRolesBean();
    }

    public Class getBeanClass()
    {
        return AppUserRolesBean.class;
    }

    /**
     * Inserts the bean with one literal SQL statement; the Statement is closed in the finally
     * block even when the insert fails.
     */
    public void insert(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill)
        throws SQLException
    {
        AppUserRolesBean lAppUserRolesBean = (AppUserRolesBean)pCommonBean;
        DBHelper lDBHelper = DBHelper.getInstance();
        // With auto-fill the id comes from DBHelper's unique number for the key
        // AppUserRoles.AURId, the create time is now and the version starts at 1; without it the
        // bean's own values are written as they are.
        if(pAutoFill)
        {
            lAppUserRolesBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("AppUserRoles.AURId")));
            lAppUserRolesBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
            lAppUserRolesBean.setRecordVersion(new Long(1L));
        }
        Statement lStatement = null;
        StringBuffer lSQLStatement = new StringBuffer();
        lSQLStatement.append("INSERT INTO appuserroles(AURId,AURAUId,AURRMId,AURRecordCreator,AURRecordCreateTime,AURRecordVersion) VALUES (");
        lSQLStatement.append(lAppUserRolesBean.getId()).append(", ");
        lSQLStatement.append(lAppUserRolesBean.getAUId()).append(", ");
        lSQLStatement.append(lAppUserRolesBean.getRMId()).append(", ");
        // Values are appended through their string form, so a null Long becomes the word null in
        // the SQL text.
        lSQLStatement.append(lAppUserRolesBean.getRecordCreator()).append(", ");
        // Only the timestamp needs DBHelper.formatDate to become a SQL literal; the ids and
        // version are plain numbers.
        lSQLStatement.append(lDBHelper.formatDate(lAppUserRolesBean.getRecordCreateTime())).append(", ");
        lSQLStatement.append(lAppUserRolesBean.getRecordVersion()).append(") ");
        try
        {
            lStatement = pConnection.createStatement();
            lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
        }
        finally
        {
            if(lStatement != null)
                lStatement.close();
        }
    }

    /**
     * Same insert as above, but bound through the cached prepared statement, so values are not
     * pasted into the SQL text.
     */
    public void insertUsingPrepared(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill)
        throws SQLException
    {
        AppUserRolesBean lAppUserRolesBean = (AppUserRolesBean)pCommonBean;
        DBHelper lDBHelper = DBHelper.getInstance();
        if(pAutoFill)
        {
            lAppUserRolesBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("AppUserRoles.AURId")));
            lAppUserRolesBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
            lAppUserRolesBean.setRecordVersion(new Long(1L));
        }
        // The statement is prepared on the connection passed in and reused while later calls pass
        // the same one.
        if(insertStmt == null || insertStmt.isClosed() || insertStmt.getConnection() != pConnection)
        {
            String lSQLStatement = "INSERT INTO appuserroles(AURId,AURAUId,AURRMId,AURRecordCreator,AURRecordCreateTime,AURRecordVersion) VALUES (?,?,?,?,?,?)";
            insertStmt = pConnection.prepareStatement(lSQLStatement);
        }
        // True selects the insert layout of six parameters: id, user id, role id, creator, create
        // time and version.
        setPreparedStatementValues(insertStmt, lAppUserRolesBean, true);
        insertStmt.execute();
    }

    /**
     * Writes every column with a literal UPDATE guarded by the version the bean currently holds,
     * then advances the bean's version on success.
     */
    public void update(Connection pConnection, ICommonBean pCommonBean)
        throws SQLException
    {
        AppUserRolesBean lAppUserRolesBean = (AppUserRolesBean)pCommonBean;
        DBHelper lDBHelper = DBHelper.getInstance();
        Statement lStatement = null;
        StringBuffer lSQLStatement = new StringBuffer();
        // The version is read before anything changes so it can serve both as the WHERE guard and
        // as the base for the new value.
        long lRecordVersion = lAppUserRolesBean.getRecordVersion();
        lAppUserRolesBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
        lSQLStatement.append("UPDATE appuserroles SET ");
        lSQLStatement.append("AURId = ").append(lAppUserRolesBean.getId()).append(",");
        lSQLStatement.append("AURAUId = ").append(lAppUserRolesBean.getAUId()).append(",");
        lSQLStatement.append("AURRMId = ").append(lAppUserRolesBean.getRMId()).append(",");
        lSQLStatement.append("AURRecordUpdator = ").append(lAppUserRolesBean.getRecordUpdator()).append(",");
        lSQLStatement.append("AURRecordUpdateTime = ").append(lDBHelper.formatDate(lAppUserRolesBean.getRecordUpdateTime())).append(", ");
        // For a bean at version 3 the SET part writes 4 while the WHERE part below still requires
        // 3.
        lSQLStatement.append("AURRecordVersion = ").append(lRecordVersion + 1L).append(" ");
        lSQLStatement.append(" WHERE AURId = ").append(lAppUserRolesBean.getId());
        lSQLStatement.append(" AND AURRecordVersion = ").append(lRecordVersion);
        try
        {
            lStatement = pConnection.createStatement();
            // Zero affected rows means the id is gone or another writer has already moved the
            // version on, so the update is refused.
            if(lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString())) < 1)
                throw new SQLException("Stale record updation");
            // The bean's version is advanced only after the row was written, so a failed update
            // leaves the bean as it was.
            lAppUserRolesBean.setRecordVersion(new Long(lRecordVersion + 1L));
        }
        finally
        {
            if(lStatement != null)
                lStatement.close();
        }
        lStatement.close();
    }

    /**
     * Prepared form of update; unlike the literal form it bumps the bean's version first and
     * restores it if the statement fails.
     */
    public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean)
        throws SQLException
    {
        AppUserRolesBean lAppUserRolesBean = (AppUserRolesBean)pCommonBean;
        DBHelper.getInstance();
        long lRecordVersion = lAppUserRolesBean.getRecordVersion();
        lAppUserRolesBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
        // The bump must come before binding because setPreparedStatementValues derives the WHERE
        // version by subtracting 1 from the bean's value.
        lAppUserRolesBean.setRecordVersion(new Long(lRecordVersion + 1L));
        if(updateStmt == null || updateStmt.isClosed() || updateStmt.getConnection() != pConnection)
        {
            StringBuffer lSQLStatement = new StringBuffer("UPDATE appuserroles SET ");
            lSQLStatement.append("AURId = ? ,");
            lSQLStatement.append("AURAUId = ? ,");
            lSQLStatement.append("AURRMId = ? ,");
            lSQLStatement.append("AURRecordUpdator = ? ,");
            lSQLStatement.append("AURRecordUpdateTime = ? ,");
            lSQLStatement.append("AURRecordVersion = ?  ");
            lSQLStatement.append(" WHERE AURId = ?");
            lSQLStatement.append(" AND AURRecordVersion = ?");
            updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
        }
        try
        {
            // False selects the update layout of eight parameters: six SET values, then id and old
            // version for the WHERE clause.
            setPreparedStatementValues(updateStmt, lAppUserRolesBean, false);
            if(updateStmt.executeUpdate() < 1)
                throw new SQLException("Stale record updation");
        }
        catch(SQLException lSQLException)
        {
            // Restore the version that was bumped before the failed update
            lAppUserRolesBean.setRecordVersion(new Long(lRecordVersion));
            throw lSQLException;
        }
    }

    // Soft delete: a record version of 0 marks the row as removed
    public void delete(Connection pConnection, ICommonBean pCommonBean)
        throws SQLException
    {
        AppUserRolesBean lAppUserRolesBean = (AppUserRolesBean)pCommonBean;
        DBHelper lDBHelper = DBHelper.getInstance();
        Statement lStatement = null;
        // Guarded by the bean's current version, so deleting a record that changed since it was
        // read affects no row and fails below.
        String lSQLStatement = new String(new StringBuilder().append("UPDATE appuserroles SET AURRecordVersion = 0 WHERE AURId = ").append(lAppUserRolesBean.getId()).append(" AND AURRecordVersion = ").append(lAppUserRolesBean.getRecordVersion()).toString());
        lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
        try
        {
            lStatement = pConnection.createStatement();
            // The bean's own version is left unchanged after a successful delete.
            if(lStatement.executeUpdate(lSQLStatement) < 1)
                throw new SQLException("Stale record deletion");
        }
        finally
        {
            if(lStatement != null)
                lStatement.close();
        }
    }

    /**
     * Prepared form of delete; formatSQL is applied once when the statement is built, not on each
     * call.
     */
    public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean)
        throws SQLException
    {
        AppUserRolesBean lAppUserRolesBean = (AppUserRolesBean)pCommonBean;
        DBHelper lDBHelper = DBHelper.getInstance();
        if(deleteStmt == null || deleteStmt.isClosed() || deleteStmt.getConnection() != pConnection)
        {
            String lSQLStatement = new String("UPDATE appuserroles SET AURRecordVersion = 0 WHERE AURId = ? AND AURRecordVersion = ?");
            lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
            deleteStmt = pConnection.prepareStatement(lSQLStatement);
        }
        // The bean needs a non-null id and version here, because both are unboxed with
        // longValue().
        deleteStmt.setLong(1, lAppUserRolesBean.getId().longValue());
        deleteStmt.setLong(2, lAppUserRolesBean.getRecordVersion().longValue());
        if(deleteStmt.executeUpdate() < 1)
            throw new SQLException("Stale record deletion");
    }

    /**
     * Binds parameters in the exact order of the insert or update SQL, advancing lPtr once per
     * column, so the column order here must match those statements.
     */
    private void setPreparedStatementValues(PreparedStatement pStatement, AppUserRolesBean pAppUserRolesBean, boolean pInsert)
        throws SQLException
    {
        int lPtr = 1;
        if(pAppUserRolesBean.getId() != null)
            pStatement.setLong(lPtr++, pAppUserRolesBean.getId().longValue());
        else
            pStatement.setNull(lPtr++, -5);
        if(pAppUserRolesBean.getAUId() != null)
            pStatement.setLong(lPtr++, pAppUserRolesBean.getAUId().longValue());
        else
            pStatement.setNull(lPtr++, -5);
        if(pAppUserRolesBean.getRMId() != null)
            pStatement.setLong(lPtr++, pAppUserRolesBean.getRMId().longValue());
        else
            pStatement.setNull(lPtr++, -5);
        // Creator and create time are bound only for inserts, and updater and update time only for
        // updates, so each layout skips the other's audit columns.
        if(pInsert)
            if(pAppUserRolesBean.getRecordCreator() != null)
                pStatement.setLong(lPtr++, pAppUserRolesBean.getRecordCreator().longValue());
            else
                pStatement.setNull(lPtr++, -5);
        if(pInsert)
            if(pAppUserRolesBean.getRecordCreateTime() != null)
                pStatement.setTimestamp(lPtr++, pAppUserRolesBean.getRecordCreateTime());
            else
                pStatement.setNull(lPtr++, 93);
        if(!pInsert)
            if(pAppUserRolesBean.getRecordUpdator() != null)
                pStatement.setLong(lPtr++, pAppUserRolesBean.getRecordUpdator().longValue());
            else
                pStatement.setNull(lPtr++, -5);
        if(!pInsert)
            if(pAppUserRolesBean.getRecordUpdateTime() != null)
                pStatement.setTimestamp(lPtr++, pAppUserRolesBean.getRecordUpdateTime());
            else
                pStatement.setNull(lPtr++, 93);
        if(pAppUserRolesBean.getRecordVersion() != null)
            pStatement.setLong(lPtr++, pAppUserRolesBean.getRecordVersion().longValue());
        else
            pStatement.setNull(lPtr++, -5);
        if(!pInsert)
        {
            // WHERE clause: id and the version before the increment
            pStatement.setLong(lPtr++, pAppUserRolesBean.getId().longValue());
            // For a bean bumped from 3 to 4, parameter 7 is the id and parameter 8 is 3, the
            // version the row must still hold.
            pStatement.setLong(lPtr++, pAppUserRolesBean.getRecordVersion().longValue() - 1L);
        }
    }

    /**
     * Creates an empty table named after the bean's entity and fills it with the default query.
     */
    public MemoryTable getMemoryTable(Connection pConnection)
        throws Exception
    {
        MemoryTable lMemoryTable = new MemoryTable(AppUserRolesBean.ENTITY_NAME, com.meltara.common.access.bean.AppUserRolesBean.class);
        return getMemoryTable(pConnection, lMemoryTable);
    }

    public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable)
        throws Exception
    {
        // Rows with version 0 were soft-deleted, so only versions above 0 are loaded.
        return getMemoryTable(pConnection, pMemoryTable, "SELECT * FROM appuserroles WHERE AURRecordVersion > 0");
    }

    public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable, String pSql)
        throws Exception
    {
        MemoryTable lMemoryTable = pMemoryTable;
        // new int[1] holds a single 0, so the AURId index is given {0} while the user id index
        // below is given {1}.
        lMemoryTable.addIndex("AURId", true, new int[1]);
        lMemoryTable.addIndex("AURAUId", false, new int[] {
            1
        });
        CommonCollection lCollection = getNewCollection(true, false);
        // Any query passed in must return appuserroles rows, since each result is cast to
        // AppUserRolesBean and added as a row.
        findCollection(pConnection, pSql, lCollection);
        int lSize = lCollection.size();
        for(int lPtr = 0; lPtr < lSize; lPtr++)
        {
            AppUserRolesBean lAppUserRolesBean = (AppUserRolesBean)lCollection.getBean(lPtr);
            lMemoryTable.addRow(lAppUserRolesBean);
        }

        return lMemoryTable;
    }

    public AppUserRolesBean findById(Connection pConnection, Long pId)
        throws Exception
    {
        // The id is looked up in the shared in-memory table, so a row only appears once that table
        // has been loaded and registered; pConnection is not used.
        MemoryTable lAppUserRolesTable = MemoryDBManager.getInstance().getTable(AppUserRolesBean.ENTITY_NAME);
        AppUserRolesBean lAppUserRolesBean = (AppUserRolesBean)lAppUserRolesTable.selectSingleRow("AURId", new Long[] {
            pId
        });
        return lAppUserRolesBean;
    }
}
