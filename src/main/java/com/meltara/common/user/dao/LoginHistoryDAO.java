/*
 * Writes login history records to the loginhistory table and answers lookups from an in-memory
 * table instead of the database. Insert, update and delete each come in two forms: one builds SQL
 * text through DBHelper formatting and runs it on a new Statement, the other binds values into a
 * PreparedStatement kept in the insertStmt, updateStmt or deleteStmt field and reused while the
 * same connection is passed. LHRecordVersion carries optimistic locking: updates match the old
 * version and write old plus one, and deletes are soft, setting the version to 0. getMemoryTable
 * loads successful, not yet logged-out, non-deleted rows and indexes them; findById and
 * findBySessionKey read from the table that MemoryDBManager holds under ENTITY_NAME.
 */
package com.meltara.common.user.dao;

import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.user.bean.LoginHistoryBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * DAO class for LoginHistoryBean
 * 
 * 
 */
public class LoginHistoryDAO extends CommonDAO {

    /*
     * (non-Javadoc)
     * @see com.meltara.common.base.CommonDAO#getNewEntity()
     */
    public ICommonBean getNewEntity() {
        return new LoginHistoryBean();
    }

    /*
     * (non-Javadoc)
     * @see com.meltara.common.base.CommonDAO#getBeanClass()
     */
    public Class getBeanClass() {
        return LoginHistoryBean.class;
    }

    /*
     * (non-Javadoc)
     * @see com.meltara.common.base.CommonDAO#insert(java.sql.Connection,
     *      com.meltara.common.base.ICommonBean, boolean)
     */
    public void insert(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws java.sql.SQLException {
        Statement lStatement;
        LoginHistoryBean lLoginHistoryBean;
        StringBuffer lSQLStatement;
        DBHelper lDBHelper;

        lLoginHistoryBean = (LoginHistoryBean) pCommonBean;
        lDBHelper = DBHelper.getInstance();
        // With pAutoFill the id comes from DBHelper's unique number source keyed
        // "LoginHistory.LHId", the create time is now and the version starts at 1; without it
        // these are written exactly as the caller left them on the bean.
        if (pAutoFill) {
            lLoginHistoryBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("LoginHistory.LHId")));
            lLoginHistoryBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));

            lLoginHistoryBean.setRecordVersion(new Long(1));
        }

        lStatement = null;

        lSQLStatement = new StringBuffer();
        // The column list and the values appended below must stay in the same order, twelve of
        // each, or values land in the wrong columns.
        lSQLStatement.append("INSERT INTO loginhistory"
                + "(LHId,LHAUId,LHIPAddress,LHMode,LHStatus,LHReason,LHSessionKey,LHLogoutTime,LHMacAddress,LHRecordCreator,LHRecordCreateTime,LHRecordVersion"
                + ") VALUES (");
        lSQLStatement.append(lLoginHistoryBean.getId()).append(", ");
        // Numeric wrapper values are appended directly through StringBuffer.append(Object), so a
        // null id or number becomes the text "null", which SQL reads as NULL; strings and dates go
        // through formatString and formatDate instead.
        lSQLStatement.append(lLoginHistoryBean.getAUId()).append(", ");
        lSQLStatement.append(lDBHelper.formatString(lLoginHistoryBean.getIPAddress())).append(", ");
        lSQLStatement.append(lLoginHistoryBean.getMode()).append(", ");
        lSQLStatement.append(lLoginHistoryBean.getStatus()).append(", ");
        lSQLStatement.append(lDBHelper.formatString(lLoginHistoryBean.getReason())).append(", ");
        lSQLStatement.append(lDBHelper.formatString(lLoginHistoryBean.getSessionKey())).append(", ");
        lSQLStatement.append(lDBHelper.formatDate(lLoginHistoryBean.getLogoutTime())).append(", ");
        lSQLStatement.append(lDBHelper.formatString(lLoginHistoryBean.getMacAddress())).append(", ");
        lSQLStatement.append(lLoginHistoryBean.getRecordCreator()).append(", ");
        lSQLStatement.append(lDBHelper.formatDate(lLoginHistoryBean.getRecordCreateTime())).append(", ");
        // The last value closes the VALUES list; nothing follows it, so any new column needs a
        // comma added here.
        lSQLStatement.append(lLoginHistoryBean.getRecordVersion()).append(") ");

        try {
            lStatement = pConnection.createStatement();
            // The finished text passes through formatSQL before it runs, and the finally block
            // closes the statement even when executeUpdate throws.
            lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
        } finally {
            if (lStatement != null) {
                lStatement.close();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.meltara.common.base.CommonDAO#insertUsingPrepared(java.sql.Connection,
     * com.meltara.common.base.ICommonBean, boolean)
     */
    public void insertUsingPrepared(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws java.sql.SQLException {
        LoginHistoryBean lLoginHistoryBean;
        DBHelper lDBHelper;

        lLoginHistoryBean = (LoginHistoryBean) pCommonBean;
        lDBHelper = DBHelper.getInstance();
        if (pAutoFill) {
            // Same auto-fill as the text-built insert, so both paths give a new row an id, a
            // create time and version 1.
            lLoginHistoryBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("LoginHistory.LHId")));
            lLoginHistoryBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));

            lLoginHistoryBean.setRecordVersion(new Long(1));
        }

        // The prepared statement is reused while later calls pass the same connection.
        if (insertStmt == null || insertStmt.getConnection() != pConnection) {
            String lSQLStatement;

            lSQLStatement = "INSERT INTO loginhistory"
                    + "(LHId,LHAUId,LHIPAddress,LHMode,LHStatus,LHReason,LHSessionKey,LHLogoutTime,LHMacAddress,LHRecordCreator,LHRecordCreateTime,LHRecordVersion"
                    + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            // The prepared statement stays open in the field after this method returns, ready for
            // the next call on the same connection.
            insertStmt = pConnection.prepareStatement(lSQLStatement);
        }

        // Passing true binds creator and create time and no WHERE values, which fills the twelve
        // placeholders above in order.
        setPreparedStatementValues(insertStmt, lLoginHistoryBean, true);
        insertStmt.execute();
    }

    /*
     * (non-Javadoc)
     * @see com.meltara.common.base.CommonDAO#update(java.sql.Connection,
     *      com.meltara.common.base.ICommonBean)
     */
    public void update(Connection pConnection, ICommonBean pCommonBean) throws java.sql.SQLException {
        LoginHistoryBean lLoginHistoryBean;
        DBHelper lDBHelper;
        long lRecordVersion;

        Statement lStatement;
        StringBuffer lSQLStatement;

        lLoginHistoryBean = (LoginHistoryBean) pCommonBean;

        lDBHelper = DBHelper.getInstance();

        lStatement = null;
        lSQLStatement = new StringBuffer();
        // The version read before any change is used twice: as the WHERE match and, plus one, as
        // the new stored value.
        lRecordVersion = lLoginHistoryBean.getRecordVersion();

        // The update time is set on the bean first so the SQL writes the same value the bean keeps
        // afterwards.
        lLoginHistoryBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));

        lSQLStatement.append("UPDATE loginhistory SET ");
        lSQLStatement.append("LHId = ").append(lLoginHistoryBean.getId()).append(",");
        lSQLStatement.append("LHAUId = ").append(lLoginHistoryBean.getAUId()).append(",");
        lSQLStatement.append("LHIPAddress = ").append(lDBHelper.formatString(lLoginHistoryBean.getIPAddress())).append(", ");
        lSQLStatement.append("LHMode = ").append(lLoginHistoryBean.getMode()).append(",");
        lSQLStatement.append("LHStatus = ").append(lLoginHistoryBean.getStatus()).append(",");
        lSQLStatement.append("LHReason = ").append(lDBHelper.formatString(lLoginHistoryBean.getReason())).append(", ");
        lSQLStatement.append("LHSessionKey = ").append(lDBHelper.formatString(lLoginHistoryBean.getSessionKey())).append(", ");
        lSQLStatement.append("LHLogoutTime = ").append(lDBHelper.formatDate(lLoginHistoryBean.getLogoutTime())).append(", ");
        lSQLStatement.append("LHMacAddress = ").append(lDBHelper.formatString(lLoginHistoryBean.getMacAddress())).append(", ");
        lSQLStatement.append("LHRecordUpdator = ").append(lLoginHistoryBean.getRecordUpdator()).append(",");
        lSQLStatement.append("LHRecordUpdateTime = ").append(lDBHelper.formatDate(lLoginHistoryBean.getRecordUpdateTime())).append(", ");
        // Example: a bean at version 3 gives SET LHRecordVersion = 4 ... WHERE LHId = id AND
        // LHRecordVersion = 3; if another writer already moved the row to 4, no row matches.
        lSQLStatement.append("LHRecordVersion = ").append(lRecordVersion + 1).append(" ");
        lSQLStatement.append(" WHERE LHId = ").append(lLoginHistoryBean.getId());
        lSQLStatement.append(" AND LHRecordVersion = ").append(lRecordVersion);

        try {
            lStatement = pConnection.createStatement();
            // Zero rows updated means the id is gone or the version moved on, and it is reported
            // as a "Stale record updation" SQLException with the bean's version left unchanged.
            if (lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString())) < 1) {
                throw new SQLException("Stale record updation");
            }
            // The bean's version is advanced only after the row was written, so on failure it
            // still matches the row it was read from.
            lLoginHistoryBean.setRecordVersion(new Long(lRecordVersion + 1));
        } finally {
            if (lStatement != null) {
                lStatement.close();
            }
        }
        lStatement.close();
    }

    /*
     * (non-Javadoc)
     * @see com.meltara.common.base.CommonDAO#updateUsingPrepared(java.sql.Connection,
     *      com.meltara.common.base.ICommonBean)
     */
    public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws java.sql.SQLException {
        LoginHistoryBean lLoginHistoryBean;
        DBHelper lDBHelper;
        long lRecordVersion;

        lLoginHistoryBean = (LoginHistoryBean) pCommonBean;

        lDBHelper = DBHelper.getInstance();

        // The version on entry is kept so the catch block below can restore it.
        lRecordVersion = lLoginHistoryBean.getRecordVersion();

        lLoginHistoryBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
        // The bean is moved to the new version before binding because setPreparedStatementValues
        // binds getRecordVersion() as the new value and getRecordVersion() minus 1 as the WHERE
        // match; example: 3 becomes 4, giving SET version 4 WHERE version 3.
        lLoginHistoryBean.setRecordVersion(new Long(lRecordVersion + 1));

        if (updateStmt == null || updateStmt.getConnection() != pConnection) {
            StringBuffer lSQLStatement = new StringBuffer("UPDATE loginhistory SET ");
            lSQLStatement.append("LHId = ? ,");
            lSQLStatement.append("LHAUId = ? ,");
            lSQLStatement.append("LHIPAddress = ? ,");
            lSQLStatement.append("LHMode = ? ,");
            lSQLStatement.append("LHStatus = ? ,");
            lSQLStatement.append("LHReason = ? ,");
            lSQLStatement.append("LHSessionKey = ? ,");
            lSQLStatement.append("LHLogoutTime = ? ,");
            lSQLStatement.append("LHMacAddress = ? ,");
            lSQLStatement.append("LHRecordUpdator = ? ,");
            lSQLStatement.append("LHRecordUpdateTime = ? ,");
            // These fourteen placeholders must follow the bind order of setPreparedStatementValues
            // with pInsert false: nine data columns, updator, update time, new version, then id
            // and old version.
            lSQLStatement.append("LHRecordVersion = ?  ");
            lSQLStatement.append(" WHERE LHId = ?");
            lSQLStatement.append(" AND LHRecordVersion = ?");
            updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
        }

        try {
            setPreparedStatementValues(updateStmt, lLoginHistoryBean, false);

            // As in update, zero rows changed is turned into a "Stale record updation"
            // SQLException.
            if (updateStmt.executeUpdate() < 1) {
                throw new SQLException("Stale record updation");
            }
        } catch (SQLException lSQLException) {
            // Any SQLException, including the stale one just thrown, restores the version the bean
            // had on entry before rethrowing; the update time set above is not restored.
            lLoginHistoryBean.setRecordVersion(new Long(lRecordVersion));

            throw (lSQLException);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.meltara.common.base.CommonDAO#delete(java.sql.Connection,
     *      com.meltara.common.base.ICommonBean)
     */
    public void delete(Connection pConnection, ICommonBean pCommonBean) throws java.sql.SQLException {
        LoginHistoryBean lLoginHistoryBean;
        Statement lStatement;
        DBHelper lDBHelper;
        String lSQLStatement;

        lLoginHistoryBean = (LoginHistoryBean) pCommonBean;

        lDBHelper = DBHelper.getInstance();

        lStatement = null;
        // The delete is soft: the row stays and its version becomes 0, which the "LHRecordVersion
        // > 0" filter in getMemoryTable excludes. It matches on both id and the bean's current
        // version, so a bean holding an outdated version deletes nothing.
        lSQLStatement = new String("UPDATE loginhistory SET LHRecordVersion = 0 WHERE LHId = " + lLoginHistoryBean.getId()
                + " AND LHRecordVersion = " + lLoginHistoryBean.getRecordVersion());
        lSQLStatement = lDBHelper.formatSQL(lSQLStatement);

        try {
            lStatement = pConnection.createStatement();
            // No row changed means the record was missing or already changed, reported as "Stale
            // record deletion"; the bean itself is left untouched.
            if (lStatement.executeUpdate(lSQLStatement) < 1) {
                throw new SQLException("Stale record deletion");
            }
        } finally {
            if (lStatement != null) {
                lStatement.close();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.meltara.common.base.CommonDAO#deleteUsingPrepared(java.sql.Connection,
     * com.meltara.common.base.ICommonBean)
     */
    public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws java.sql.SQLException {
        LoginHistoryBean lLoginHistoryBean;
        DBHelper lDBHelper;
        String lSQLStatement;

        lLoginHistoryBean = (LoginHistoryBean) pCommonBean;

        lDBHelper = DBHelper.getInstance();

        if (deleteStmt == null || deleteStmt.getConnection() != pConnection) {
            // The same soft delete as delete, built once per connection and passed through
            // formatSQL before it is prepared.
            lSQLStatement = new String("UPDATE loginhistory SET LHRecordVersion = 0 WHERE LHId = ? AND LHRecordVersion = ?");
            lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
            deleteStmt = pConnection.prepareStatement(lSQLStatement);
        }

        // Both values are unboxed directly, so a bean with a null id or version raises
        // NullPointerException here rather than binding NULL.
        deleteStmt.setLong(1, lLoginHistoryBean.getId().longValue());
        deleteStmt.setLong(2, lLoginHistoryBean.getRecordVersion().longValue());

        if (deleteStmt.executeUpdate() < 1) {
            throw new SQLException("Stale record deletion");
        }
    }

    /**
     * setPreparedStatementValues
     * 
     * @param pStatement
     *            PreparedStatement
     * @param pLoginHistoryBean
     *            LoginHistoryBean
     * @param pInsert
     *            boolean
     * @throws SQLException
     */
    private void setPreparedStatementValues(PreparedStatement pStatement, LoginHistoryBean pLoginHistoryBean, boolean pInsert) throws SQLException {
        // lPtr advances once per bound value, so positions depend on pInsert: an insert binds
        // twelve (nine data columns, creator, create time, version), an update fourteen (nine data
        // columns, updator, update time, version, id, version minus 1).
        int lPtr = 1;
        // Each null field is bound with setNull and the SQL type of its column, since a primitive
        // setter cannot take null.
        if (pLoginHistoryBean.getId() != null) {
            pStatement.setLong(lPtr++, pLoginHistoryBean.getId().longValue());
        } else {
            pStatement.setNull(lPtr++, Types.BIGINT);
        }
        if (pLoginHistoryBean.getAUId() != null) {
            pStatement.setLong(lPtr++, pLoginHistoryBean.getAUId().longValue());
        } else {
            pStatement.setNull(lPtr++, Types.BIGINT);
        }
        if (pLoginHistoryBean.getIPAddress() != null) {
            pStatement.setString(lPtr++, pLoginHistoryBean.getIPAddress());
        } else {
            pStatement.setNull(lPtr++, Types.VARCHAR);
        }
        if (pLoginHistoryBean.getMode() != null) {
            pStatement.setLong(lPtr++, pLoginHistoryBean.getMode().longValue());
        } else {
            pStatement.setNull(lPtr++, Types.BIGINT);
        }
        if (pLoginHistoryBean.getStatus() != null) {
            pStatement.setLong(lPtr++, pLoginHistoryBean.getStatus().longValue());
        } else {
            pStatement.setNull(lPtr++, Types.BIGINT);
        }
        if (pLoginHistoryBean.getReason() != null) {
            pStatement.setString(lPtr++, pLoginHistoryBean.getReason());
        } else {
            pStatement.setNull(lPtr++, Types.VARCHAR);
        }
        if (pLoginHistoryBean.getSessionKey() != null) {
            pStatement.setString(lPtr++, pLoginHistoryBean.getSessionKey());
        } else {
            pStatement.setNull(lPtr++, Types.VARCHAR);
        }
        if (pLoginHistoryBean.getLogoutTime() != null) {
            pStatement.setTimestamp(lPtr++, pLoginHistoryBean.getLogoutTime());
        } else {
            pStatement.setNull(lPtr++, Types.TIMESTAMP);
        }
        if (pLoginHistoryBean.getMacAddress() != null) {
            pStatement.setString(lPtr++, pLoginHistoryBean.getMacAddress());
        } else {
            pStatement.setNull(lPtr++, Types.VARCHAR);
        }
        // Creator and create time are bound only for inserts, and updator and update time below
        // only for updates, matching the columns each statement names.
        if (pInsert) {
            if (pLoginHistoryBean.getRecordCreator() != null) {
                pStatement.setLong(lPtr++, pLoginHistoryBean.getRecordCreator().longValue());
            } else {
                pStatement.setNull(lPtr++, Types.BIGINT);
            }
        }
        if (pInsert) {
            if (pLoginHistoryBean.getRecordCreateTime() != null) {
                pStatement.setTimestamp(lPtr++, pLoginHistoryBean.getRecordCreateTime());
            } else {
                pStatement.setNull(lPtr++, Types.TIMESTAMP);
            }
        }
        if (!pInsert) {
            if (pLoginHistoryBean.getRecordUpdator() != null) {
                pStatement.setLong(lPtr++, pLoginHistoryBean.getRecordUpdator().longValue());
            } else {
                pStatement.setNull(lPtr++, Types.BIGINT);
            }
        }
        if (!pInsert) {
            if (pLoginHistoryBean.getRecordUpdateTime() != null) {
                pStatement.setTimestamp(lPtr++, pLoginHistoryBean.getRecordUpdateTime());
            } else {
                pStatement.setNull(lPtr++, Types.TIMESTAMP);
            }
        }
        // For an update this is already the new version, because updateUsingPrepared increments
        // the bean before calling here.
        if (pLoginHistoryBean.getRecordVersion() != null) {
            pStatement.setLong(lPtr++, pLoginHistoryBean.getRecordVersion().longValue());
        } else {
            pStatement.setNull(lPtr++, Types.BIGINT);
        }
        if (!pInsert) {
            // The WHERE values of an update: the id, and the version minus 1, which is the version
            // the row had when read; example: bean at 4 gives WHERE LHRecordVersion = 3. A null id
            // or version throws NullPointerException here.
            pStatement.setLong(lPtr++, pLoginHistoryBean.getId().longValue());
            pStatement.setLong(lPtr++, pLoginHistoryBean.getRecordVersion().longValue() - 1);
        }
    }

    /**
     * Creates the memory table for login history and fills it from the database.
     * 
     * @param pConnection
     *            Connection
     * @throws Exception
     * @return MemoryTable
     */
    public MemoryTable getMemoryTable(Connection pConnection) throws Exception {
        MemoryTable lMemoryTable;

        // The table is named by ENTITY_NAME and typed by the bean class, then indexed and filled
        // by the overload below.
        lMemoryTable = new MemoryTable(LoginHistoryBean.ENTITY_NAME, LoginHistoryBean.class);
        return (getMemoryTable(pConnection, lMemoryTable));
    }

    /**
     * This method fetch the data for the given memory table from the database.
     * 
     * @param pConnection
     *            Connection
     * @param pMemoryTable
     *            MemoryTable
     * @throws Exception
     * @return MemoryTable
     */
    public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable) throws Exception {
        MemoryTable lMemoryTable;

        lMemoryTable = pMemoryTable;

        // index arrays hold the column positions of the indexed fields
        lMemoryTable.addIndex("LHId", true, new int[] { 0 });
        // Positions 0, 1 and 6 are LHId, LHAUId and LHSessionKey in the column order used by the
        // inserts; the flag is true for the id and session key indexes and false for LHAUId.
        lMemoryTable.addIndex("LHAUId", false, new int[] { 1 });
        lMemoryTable.addIndex("LHSessionKey", true, new int[] { 6 });

        {
            CommonCollection lCollection;
            int lSize;
            int lPtr;

            lCollection = getNewCollection(true, false);
            // Only rows with successful status, no logout time and a version above 0 are loaded,
            // so soft-deleted rows and logged-out logins never enter the table.
            findCollection(pConnection, "SELECT * FROM loginhistory WHERE LHStatus = " + LoginHistoryBean.STATUS_SUCCESS
                    + " AND LHLogoutTime is null AND LHRecordVersion > 0", lCollection);
            lSize = lCollection.size();
            // Each bean from the query is added as one row, in the order the collection returns
            // them.
            for (lPtr = 0; lPtr < lSize; lPtr++) {
                LoginHistoryBean lLoginHistoryBean;
                lLoginHistoryBean = (LoginHistoryBean) lCollection.getBean(lPtr);
                lMemoryTable.addRow(lLoginHistoryBean);
            }
        }

        return (lMemoryTable);
    }

    /**
     * findById
     * 
     * @param pConnection
     *            Connection
     * @param pId
     *            Long
     * @return LoginHistoryBean
     * @throws Exception
     */
    public LoginHistoryBean findById(Connection pConnection, Long pId) throws Exception {
        MemoryTable lLoginHistoryTable;
        LoginHistoryBean lLoginHistoryBean;

        // The lookup reads only the in-memory table held by MemoryDBManager; pConnection is not
        // used, so rows the load query filtered out cannot be found here.
        lLoginHistoryTable = MemoryDBManager.getInstance().getTable(LoginHistoryBean.ENTITY_NAME);

        lLoginHistoryBean = (LoginHistoryBean) lLoginHistoryTable.selectSingleRow("LHId", new Long[] { pId });
        return (lLoginHistoryBean);
    }

    /**
     * findBySessionKey
     * 
     * @param pConnection
     *            Connection
     * @param pSessionKey
     *            String
     * @return LoginHistoryBean
     * @throws Exception
     */
    public LoginHistoryBean findBySessionKey(Connection pConnection, String pSessionKey) throws Exception {
        MemoryTable lLoginHistoryTable;
        LoginHistoryBean lLoginHistoryBean;

        lLoginHistoryTable = MemoryDBManager.getInstance().getTable(LoginHistoryBean.ENTITY_NAME);

        // Uses the LHSessionKey index built in getMemoryTable, with the same in-memory-only
        // behaviour as findById.
        lLoginHistoryBean = (LoginHistoryBean) lLoginHistoryTable.selectSingleRow("LHSessionKey", new String[] { pSessionKey });
        return (lLoginHistoryBean);
    }
}
