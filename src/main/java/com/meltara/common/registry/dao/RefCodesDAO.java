/*
 * Writes RefCodesBean records to the refcodes table and loads them into an in-memory table for
 * lookups. Each write has two forms: one builds a literal SQL string with DBHelper formatting, and
 * the other uses a prepared statement cached on this DAO and filled by setPreparedStatementValues.
 * Updates and deletes match on both RECId and RECRecordVersion, so a row changed since the bean
 * was read is reported as stale. Delete sets the version to 0, and the default load query keeps
 * only rows with a version above 0. findById and findByCode read the table MemoryDBManager holds
 * under RefCodesBean.ENTITY_NAME rather than the database, so they see only rows loaded there.
 */
package com.meltara.common.registry.dao;

import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.bean.RefCodesBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**
 *
 * DAO class wrapping the table refcodes corresponding to RefCodesBean
 */

public class RefCodesDAO extends CommonDAO
{
    public ICommonBean getNewEntity()
    {
        return new RefCodesBean();
    }
    
    public Class getBeanClass()
    {
        return RefCodesBean.class;
    }
    
    /**
     * With pAutoFill, assigns a new id from DBHelper's unique-number source for the key
     * RefCodes.RECId, stamps the creation time and sets version 1. Otherwise the bean's id, time
     * and version are written as they are.
     */
    public void insert(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill)
        throws SQLException
    {
        RefCodesBean lRefCodesBean = (RefCodesBean)pCommonBean;
               
        DBHelper lDBHelper = DBHelper.getInstance();
        if (pAutoFill)
        {
            lRefCodesBean.setId(
                lDBHelper.getUniqueNumber(pConnection, new String("RefCodes.RECId")));
            lRefCodesBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
            lRefCodesBean.setRecordVersion(new Long(1));
        }
        Statement lStatement = null;
        StringBuffer lSQLStatement = new StringBuffer(); 
        // The value order below must match this column list exactly.
        lSQLStatement.append("INSERT INTO refcodes(RECId,RECCode,RECCodeDesc,RECDataType,RECConfig,RECFlags,RECRecordCreator,RECRecordCreateTime,RECRecordVersion) VALUES (");
        lSQLStatement.append(lRefCodesBean.getId()).append(", ");
        lSQLStatement.append(lDBHelper.formatString(lRefCodesBean.getCode())).append(", ");
        lSQLStatement.append(lDBHelper.formatString(lRefCodesBean.getCodeDesc())).append(", ");
        lSQLStatement.append(lRefCodesBean.getDataType()).append(", ");
        lSQLStatement.append(lDBHelper.formatString(lRefCodesBean.getConfig())).append(", ");
        lSQLStatement.append(lRefCodesBean.getFlags()).append(", ");
        lSQLStatement.append(lRefCodesBean.getRecordCreator()).append(", ");
        lSQLStatement.append(lDBHelper.formatDate(lRefCodesBean.getRecordCreateTime())).append(", ");
        lSQLStatement.append(lRefCodesBean.getRecordVersion()).append(") ");
        try
        {
            lStatement = pConnection.createStatement();
            // The SQL passes through DBHelper.formatSQL before it runs, as in update and delete.
            lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
        }
        finally
        {
            // Closing in finally releases the statement even when executeUpdate throws.
            if (lStatement != null) lStatement.close();
        }
    }
    
    /**
     * Fills the bean the same way as insert, then binds with pInsert true, so creator and create
     * time are bound and updator fields are skipped. That gives nine values for the nine
     * placeholders.
     */
    public void insertUsingPrepared(
        Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill)
        throws SQLException
    {
        RefCodesBean lRefCodesBean = (RefCodesBean)pCommonBean;
               
        DBHelper lDBHelper = DBHelper.getInstance();
        if (pAutoFill)
        {
            lRefCodesBean.setId(
                lDBHelper.getUniqueNumber(pConnection, new String("RefCodes.RECId")));
            lRefCodesBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
            lRefCodesBean.setRecordVersion(new Long(1));
        }

        // The statement is prepared on the first call and reused by later calls on this DAO
        // that pass the same connection while the statement is still open.
        if (insertStmt == null || insertStmt.isClosed() || insertStmt.getConnection() != pConnection)
        {
            String lSQLStatement = "INSERT INTO refcodes(RECId,RECCode,RECCodeDesc,RECDataType,RECConfig,RECFlags,RECRecordCreator,RECRecordCreateTime,RECRecordVersion) VALUES (?,?,?,?,?,?,?,?,?)";
            insertStmt = pConnection.prepareStatement(lSQLStatement);
        }
        
        // The same cached statement is rebound on every call, so each call overwrites the
        // parameters of the previous one.
        setPreparedStatementValues(insertStmt, lRefCodesBean, true);
        insertStmt.execute();
    }

    /**
     * Optimistic update. With a stored version of 3, the SQL sets RECRecordVersion = 4 WHERE RECId
     * = id AND RECRecordVersion = 3. If no row matches because another writer changed it or it was
     * deleted to version 0, a SQLException is thrown.
     */
    public void update(Connection pConnection, ICommonBean pCommonBean)
        throws SQLException
    {
        RefCodesBean lRefCodesBean = (RefCodesBean)pCommonBean;
        
        DBHelper lDBHelper = DBHelper.getInstance();
        Statement lStatement = null;
        StringBuffer lSQLStatement = new StringBuffer();
        // The bean must carry a non-null record version, because longValue is called on it.
        long lRecordVersion = lRefCodesBean.getRecordVersion().longValue();
        // The update time is set on the bean before the statement runs, so it stays set even if
        // the update turns out stale.
        lRefCodesBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));

        lSQLStatement.append("UPDATE refcodes SET ");
        // RECId is rewritten with the same id used in the WHERE clause, so the key does not
        // change.
        lSQLStatement.append("RECId = ").append(lRefCodesBean.getId()).append(",");
        lSQLStatement.append("RECCode = ").append(lDBHelper.formatString(lRefCodesBean.getCode())).append(", ");
        lSQLStatement.append("RECCodeDesc = ").append(lDBHelper.formatString(lRefCodesBean.getCodeDesc())).append(", ");
        lSQLStatement.append("RECDataType = ").append(lRefCodesBean.getDataType()).append(",");
        lSQLStatement.append("RECConfig = ").append(lDBHelper.formatString(lRefCodesBean.getConfig())).append(", ");
        lSQLStatement.append("RECFlags = ").append(lRefCodesBean.getFlags()).append(",");
        lSQLStatement.append("RECRecordUpdator = ").append(lRefCodesBean.getRecordUpdator()).append(",");
        lSQLStatement.append("RECRecordUpdateTime = ").append(lDBHelper.formatDate(lRefCodesBean.getRecordUpdateTime())).append(", ");
        lSQLStatement.append("RECRecordVersion = ").append(lRecordVersion + 1).append(" ");
        lSQLStatement.append(" WHERE RECId = ").append(lRefCodesBean.getId());
        lSQLStatement.append(" AND RECRecordVersion = ").append(lRecordVersion);
        
        try 
        {   
            lStatement = pConnection.createStatement();
            // The bean's version is advanced only after at least one row was updated, which keeps
            // it equal to the stored value.
            if (lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString())) < 1)
                throw new SQLException("Stale record updation");
            else
                lRefCodesBean.setRecordVersion(new Long(lRecordVersion + 1));
        } 
        finally
        {
            if (lStatement != null) lStatement.close();
        }

        lStatement.close();
    }

    /**
     * Prepared form of update. It uses the same version check but advances the bean's version
     * before binding.
     */
    public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean)
        throws SQLException
    {
        RefCodesBean lRefCodesBean = (RefCodesBean)pCommonBean;
        DBHelper.getInstance();
        long lRecordVersion = lRefCodesBean.getRecordVersion().longValue();
        lRefCodesBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
        // Incremented first because setPreparedStatementValues binds this new value in SET and
        // subtracts one for the WHERE match. For example, old version 3 becomes 4 in SET, and the
        // WHERE clause uses 4 - 1 = 3.
        lRefCodesBean.setRecordVersion(new Long(lRecordVersion + 1));

        // Cached like insertStmt. It is prepared again when missing, closed or tied to a different
        // connection.
        if (updateStmt == null || updateStmt.isClosed() || updateStmt.getConnection() != pConnection)
        {
            StringBuffer lSQLStatement = new StringBuffer("UPDATE refcodes SET ");
            lSQLStatement.append("RECId = ? ,");
            lSQLStatement.append("RECCode = ? ,");
            lSQLStatement.append("RECCodeDesc = ? ,");
            lSQLStatement.append("RECDataType = ? ,");
            lSQLStatement.append("RECConfig = ? ,");
            lSQLStatement.append("RECFlags = ? ,");
            lSQLStatement.append("RECRecordUpdator = ? ,");
            lSQLStatement.append("RECRecordUpdateTime = ? ,");
            lSQLStatement.append("RECRecordVersion = ?  ");
            lSQLStatement.append(" WHERE RECId = ?");
            lSQLStatement.append(" AND RECRecordVersion = ?");
            updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
        }
        
        try
        {
            // Binding, execution and the stale check all sit inside the try, so every SQLException
            // restores the old version below.
            setPreparedStatementValues(updateStmt, lRefCodesBean, false);
            if (updateStmt.executeUpdate() < 1)
                throw new SQLException("Stale record updation");
        }
        catch (SQLException lSQLException)
        {
            // restore the version so the bean stays consistent with the database
            lRefCodesBean.setRecordVersion(new Long(lRecordVersion));
            throw lSQLException;
        }
    }

    /**
     * Soft delete: sets the row's version to 0 instead of removing it, which the default query in
     * getMemoryTable then excludes. The version must still match the bean's, or the deletion is
     * reported as stale.
     */
    public void delete(Connection pConnection, ICommonBean pCommonBean)
        throws SQLException
    {
        RefCodesBean lRefCodesBean = (RefCodesBean)pCommonBean;

        DBHelper lDBHelper = DBHelper.getInstance();
        Statement lStatement = null;
        // The bean's own version is left unchanged here.
        String lSQLStatement = 
            new String("UPDATE refcodes SET RECRecordVersion = 0 WHERE RECId = " + 
             lRefCodesBean.getId() + " AND RECRecordVersion = " + lRefCodesBean.getRecordVersion());
        lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
        try {
            lStatement = pConnection.createStatement();
            if (lStatement.executeUpdate(lSQLStatement) < 1)
                throw new SQLException("Stale record deletion");
        } finally {
            if (lStatement != null) lStatement.close();
        }
    }

    /**
     * Prepared form of delete, with the same version check and the same soft-delete effect.
     */
    public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean)
        throws SQLException
    {
        RefCodesBean lRefCodesBean = (RefCodesBean)pCommonBean; 
        DBHelper lDBHelper = DBHelper.getInstance();
      
        // Cached like the insert and update statements.
        if (deleteStmt == null || deleteStmt.isClosed() || deleteStmt.getConnection() != pConnection)
        {
            String lSQLStatement = 
            new String("UPDATE refcodes SET RECRecordVersion = 0 WHERE RECId = ? AND RECRecordVersion = ?");
            lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
            deleteStmt = pConnection.prepareStatement(lSQLStatement);
        }
        // Both id and version must be non-null, because longValue is called on each.
        deleteStmt.setLong(1, lRefCodesBean.getId().longValue());
        deleteStmt.setLong(2, lRefCodesBean.getRecordVersion().longValue());

        if (deleteStmt.executeUpdate() < 1)
            throw new SQLException("Stale record deletion");
    }

    /**
     * Binds the bean's fields in column order, with lPtr moving forward once per bound value so
     * positions follow the SQL text. An insert binds nine values: id, code, description, data
     * type, config, flags, creator, create time and version. An update binds eleven: the six
     * shared fields, updator, update time, version, then id and version minus one for the WHERE
     * clause.
     */
    private void setPreparedStatementValues(
        PreparedStatement pStatement, RefCodesBean pRefCodesBean, boolean pInsert)
        throws SQLException
    {
        int lPtr = 1;

        // A null field is bound with setNull and a JDBC type matching the column, because setLong
        // and setString cannot take null.
        if (pRefCodesBean.getId() != null)
            pStatement.setLong(lPtr++, pRefCodesBean.getId().longValue());
        else
            pStatement.setNull(lPtr++, Types.BIGINT);

        if (pRefCodesBean.getCode() != null)
            pStatement.setString(lPtr++, pRefCodesBean.getCode());
        else
            pStatement.setNull(lPtr++, Types.VARCHAR);

        if (pRefCodesBean.getCodeDesc() != null)
            pStatement.setString(lPtr++, pRefCodesBean.getCodeDesc());
        else
            pStatement.setNull(lPtr++, Types.VARCHAR);

        if (pRefCodesBean.getDataType() != null)
            pStatement.setLong(lPtr++, pRefCodesBean.getDataType().longValue());
        else
            pStatement.setNull(lPtr++, Types.BIGINT);

        if (pRefCodesBean.getConfig() != null)
            pStatement.setString(lPtr++, pRefCodesBean.getConfig());
        else
            pStatement.setNull(lPtr++, Types.VARCHAR);

        if (pRefCodesBean.getFlags() != null)
            pStatement.setLong(lPtr++, pRefCodesBean.getFlags().longValue());
        else
            pStatement.setNull(lPtr++, Types.BIGINT);

        // Each else binds to the inner null test, so when pInsert is false these values are
        // skipped and lPtr does not move.
        if (pInsert)
            if (pRefCodesBean.getRecordCreator() != null)
                pStatement.setLong(lPtr++, pRefCodesBean.getRecordCreator().longValue());
            else
                pStatement.setNull(lPtr++, Types.BIGINT);

        if (pInsert)
            if (pRefCodesBean.getRecordCreateTime() != null)
                pStatement.setTimestamp(lPtr++, pRefCodesBean.getRecordCreateTime());
            else
                pStatement.setNull(lPtr++, Types.TIMESTAMP);

        if (!pInsert)
            if (pRefCodesBean.getRecordUpdator() != null)
                pStatement.setLong(lPtr++, pRefCodesBean.getRecordUpdator().longValue());
            else
                pStatement.setNull(lPtr++, Types.BIGINT);

        if (!pInsert)
            if (pRefCodesBean.getRecordUpdateTime() != null)
                pStatement.setTimestamp(lPtr++, pRefCodesBean.getRecordUpdateTime());
            else
                pStatement.setNull(lPtr++, Types.TIMESTAMP);

        if (pRefCodesBean.getRecordVersion() != null)
            pStatement.setLong(lPtr++, pRefCodesBean.getRecordVersion().longValue());
        else
            pStatement.setNull(lPtr++, Types.BIGINT);

        // Unlike the SET values, the WHERE values have no null fallback. The update path
        // guarantees a non-null version because updateUsingPrepared sets it first.
        if (!pInsert)
        {
            // WHERE clause: id and the version before it was incremented
            pStatement.setLong(lPtr++, pRefCodesBean.getId().longValue());
            pStatement.setLong(lPtr++, pRefCodesBean.getRecordVersion().longValue() - 1);
        }
    }

    /**
     * Creates a fresh table named after RefCodesBean.ENTITY_NAME and fills it with the default
     * query.
     */
    public MemoryTable getMemoryTable(Connection pConnection)
        throws Exception
    {
        MemoryTable lMemoryTable = 
            new MemoryTable(RefCodesBean.ENTITY_NAME, RefCodesBean.class);
        return getMemoryTable(pConnection, lMemoryTable);
    }

    public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable)
        throws Exception
    {
        // Rows with version 0, which are soft-deleted, are left out.
        return getMemoryTable(pConnection, pMemoryTable,
            "SELECT * FROM refcodes WHERE RECRecordVersion > 0");
    }

    public MemoryTable
        getMemoryTable(Connection pConnection, MemoryTable pMemoryTable, String pSql)
        throws Exception
    {
        MemoryTable lMemoryTable = pMemoryTable;

        // The index names RECId and RECCode are the names findById and findByCode select by. They
        // cover columns 0 and 1 of the table.
        lMemoryTable.addIndex("RECId", true, new int[] { 0 });
        lMemoryTable.addIndex("RECCode", true, new int[] { 1 });

        CommonCollection lCollection = getNewCollection(true, false);
        // findCollection runs pSql on the connection and fills the collection with the resulting
        // beans, which are then copied into the table in query order.
        findCollection(pConnection, pSql, lCollection);

        int lSize = lCollection.size();
        for(int lPtr = 0; lPtr < lSize; lPtr++)
        {
            RefCodesBean lRefCodesBean = (RefCodesBean)lCollection.getBean(lPtr);
            lMemoryTable.addRow(lRefCodesBean);
        }
        
        return lMemoryTable;
    }

    /**
     * The connection argument is not used. The id is looked up through the RECId index of the
     * table registered with MemoryDBManager.
     */
    public RefCodesBean findById(Connection pConnection, Long pId)
        throws Exception
    {
        MemoryTable lRefCodesTable =
            MemoryDBManager.getInstance().getTable(RefCodesBean.ENTITY_NAME);
        RefCodesBean lRefCodesBean =
            (RefCodesBean)lRefCodesTable.selectSingleRow("RECId", new Long[] { pId });
        return lRefCodesBean;
    }

    /**
     * Looks up by code through the RECCode index, in the same shared table as findById.
     */
    public RefCodesBean findByCode(Connection pConnection, String pCode)
        throws Exception
    {
        MemoryTable lRefCodesTable =
            MemoryDBManager.getInstance().getTable(RefCodesBean.ENTITY_NAME);
        RefCodesBean lRefCodesBean =
            (RefCodesBean)lRefCodesTable.selectSingleRow("RECCode", new String[] { pCode });
        return lRefCodesBean;
    }
}
