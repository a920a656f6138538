/*
 * Reads and writes rows of the appuser table for AppUserBean through prepared statements whose
 * column lists and placeholders are built from AppUserBean.FIELD_NAMES, with setValue binding each
 * field by its declared type. Inserts can fill in the id, creation time and version. Updates and
 * deletes match both the id and the record version, so a row changed since the bean was read makes
 * them throw. Deletion only zeroes the version, and getMemoryTable loads only rows with a positive
 * version.
 */
package com.meltara.common.user.dao;

import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.user.bean.AppUserBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * DAO class for AppUserBean (table appuser). Every statement binds its values.
 */
public class AppUserDAO extends CommonDAO {

    /**
     * Indexed by the type codes in AppUserBean.FIELD_DATATYPES, so code 1 binds as VARCHAR and
     * code 2 as BIGINT; element 0 is a plain 0, not one of the listed types.
     */
    private static final int[] SQL_TYPES = { 0, Types.VARCHAR, Types.BIGINT, Types.DOUBLE, Types.TIMESTAMP, Types.TIMESTAMP, Types.TIMESTAMP };

    public ICommonBean getNewEntity() {
        return new AppUserBean();
    }

    public Class getBeanClass() {
        return AppUserBean.class;
    }

    public void insert(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {
        insertUsingPrepared(pConnection, pCommonBean, pAutoFill);
    }

    /**
     * With auto-fill the id comes from the "AppUser.AUId" sequence and the version starts at 1.
     */
    public void insertUsingPrepared(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {
        AppUserBean lAppUserBean = (AppUserBean) pCommonBean;
        // Without auto-fill, the id, creation time and version are written exactly as the bean
        // already holds them, nulls included.
        if (pAutoFill) {
            lAppUserBean.setId(DBHelper.getInstance().getUniqueNumber(pConnection, "AppUser.AUId"));
            lAppUserBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
            lAppUserBean.setRecordVersion(new Long(1));
        }
        StringBuffer lColumns = new StringBuffer();
        StringBuffer lValues = new StringBuffer();
        // Columns and placeholders come from the same FIELD_NAMES loop, so their counts always
        // match: three names give "a,b,c" and "?,?,?".
        for (int lPtr = 0; lPtr < AppUserBean.FIELD_NAMES.length; lPtr++) {
            lColumns.append(lPtr == 0 ? "" : ",").append(AppUserBean.FIELD_NAMES[lPtr]);
            lValues.append(lPtr == 0 ? "?" : ",?");
        }
        PreparedStatement lStatement = pConnection.prepareStatement("INSERT INTO appuser (" + lColumns + ") VALUES (" + lValues + ")");
        try {
            int lPos = 1;
            // Binds in the same order as the column list, starting at JDBC position 1.
            for (int lPtr = 0; lPtr < AppUserBean.FIELD_NAMES.length; lPtr++) {
                setValue(lStatement, lPos++, lAppUserBean, lPtr);
            }
            lStatement.executeUpdate();
        } finally {
            lStatement.close();
        }
    }

    public void update(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
        updateUsingPrepared(pConnection, pCommonBean);
    }

    /**
     * Writes every column but the id and the creation audit, if the row is still at the bean's
     * version; the bean's version then advances by one.
     */
    public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
        AppUserBean lAppUserBean = (AppUserBean) pCommonBean;
        // The version read before the bump is the one the WHERE clause must match.
        long lRecordVersion = lAppUserBean.getRecordVersion().longValue();

        lAppUserBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
        // The bean is advanced before the statement runs: a bean at version 3 writes 4, but only
        // where AUrecordVersion is still 3.
        lAppUserBean.setRecordVersion(new Long(lRecordVersion + 1));

        StringBuffer lSQLStatement = new StringBuffer("UPDATE appuser SET ");
        // Starts at 1, so field 0 is never placed in SET; the id is bound only in the WHERE
        // clause, after every SET value.
        for (int lPtr = 1; lPtr < AppUserBean.FIELD_NAMES.length; lPtr++) {
            if (isUpdated(lPtr)) {
                lSQLStatement.append(lPtr == 1 ? "" : ",").append(AppUserBean.FIELD_NAMES[lPtr]).append(" = ?");
            }
        }
        lSQLStatement.append(" WHERE AUId = ? AND AUrecordVersion = ?");
        PreparedStatement lStatement = pConnection.prepareStatement(lSQLStatement.toString());
        try {
            int lPos = 1;
            for (int lPtr = 1; lPtr < AppUserBean.FIELD_NAMES.length; lPtr++) {
                if (isUpdated(lPtr)) {
                    setValue(lStatement, lPos++, lAppUserBean, lPtr);
                }
            }
            lStatement.setLong(lPos++, lAppUserBean.getId().longValue());
            lStatement.setLong(lPos++, lRecordVersion);
            // No matching row means the row was changed or soft-deleted since it was read, and
            // this is reported as an SQLException.
            if (lStatement.executeUpdate() < 1) {
                throw new SQLException("Stale record updation");
            }
        } catch (SQLException lSQLException) {
            // Puts the version back to its value before the bump, so the bean again holds the
            // version it was read at; the update time set above stays.
            lAppUserBean.setRecordVersion(new Long(lRecordVersion));
            throw lSQLException;
        } finally {
            lStatement.close();
        }
    }

    public void delete(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
        deleteUsingPrepared(pConnection, pCommonBean);
    }

    /**
     * Soft delete: the version is set to 0, and the memory table load skips such rows.
     */
    public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
        AppUserBean lAppUserBean = (AppUserBean) pCommonBean;
        // Matches the bean's current version, so deleting a stale bean fails; the bean's own
        // version is left unchanged.
        PreparedStatement lStatement = pConnection.prepareStatement("UPDATE appuser SET AUrecordVersion = 0 WHERE AUId = ? AND AUrecordVersion = ?");
        try {
            lStatement.setLong(1, lAppUserBean.getId().longValue());
            lStatement.setLong(2, lAppUserBean.getRecordVersion().longValue());
            if (lStatement.executeUpdate() < 1) {
                throw new SQLException("Stale record deletion");
            }
        } finally {
            lStatement.close();
        }
    }

    /**
     * Creator and creation time are kept as inserted, so they never appear in an UPDATE.
     */
    private boolean isUpdated(int pFieldIndex) {
        return (pFieldIndex != AppUserBean.idx_RecordCreator) && (pFieldIndex != AppUserBean.idx_RecordCreateTime);
    }

    private void setValue(PreparedStatement pStatement, int pPos, AppUserBean pAppUserBean, int pFieldIndex) throws SQLException {
        Object lValue = pAppUserBean.getField(pFieldIndex);
        int lType = SQL_TYPES[AppUserBean.FIELD_DATATYPES[pFieldIndex]];
        // A null is bound with setNull and the column's SQL type rather than passed to setObject.
        if (lValue == null) {
            pStatement.setNull(pPos, lType);
        } else {
            pStatement.setObject(pPos, lValue, lType);
        }
    }

    /**
     * Creates the memory table of users, indexed on AUId and AULoginId, and fills it with the live
     * rows.
     */
    public MemoryTable getMemoryTable(Connection pConnection) throws Exception {
        return (getMemoryTable(pConnection, new MemoryTable(AppUserBean.ENTITY_NAME, AppUserBean.class)));
    }

    /**
     * Adds the id and login id indexes to the given table before any row goes in, then adds each
     * loaded bean and returns the same table.
     */
    public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable) throws Exception {
        pMemoryTable.addIndex(AppUserBean.f_Id, true, new int[] { AppUserBean.idx_Id });
        pMemoryTable.addIndex(AppUserBean.f_LoginId, true, new int[] { AppUserBean.idx_LoginId });

        CommonCollection lCollection = getNewCollection(true, false);
        // Rows at version 0, as deleteUsingPrepared leaves them, are not loaded.
        findCollection(pConnection, "SELECT * FROM appuser WHERE AUrecordVersion > 0", lCollection);
        for (int lPtr = 0; lPtr < lCollection.size(); lPtr++) {
            pMemoryTable.addRow((AppUserBean) lCollection.getBean(lPtr));
        }
        return (pMemoryTable);
    }
}
