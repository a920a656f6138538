package com.meltara.common.base;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * Base class for implementing Data Access Objects
 */
public abstract class CommonDAO 
{
    /**
     * Shared by every subclass; SQL text is written only when debug logging is on.
     */
    public static Logger logger = Logger.getLogger(CommonDAO.class);
    
    public static final String AUDIT_INSERT = "I";
    public static final String AUDIT_UPDATE = "U";
    public static final String AUDIT_DELETE = "D";
    
    /**
     * Nothing in this class opens these statements; commitBatch and release act only on those that
     * are non-null.
     */
    protected PreparedStatement insertStmt;
    protected PreparedStatement updateStmt;
    protected PreparedStatement deleteStmt;
    /**
     * Only stored and read here; subclasses decide what it changes.
     */
    protected boolean batchMode = false;
    
    /**
     * Find and return single record
     * 
     * @param pConnection JDBC Connection
     * @param pSql Search clause in SQL
     * @return ICommonBean - Filled from the first record, if any
     * @throws SQLException 
     */
    public ICommonBean find(Connection pConnection, String pSql)
        throws SQLException
    {
        // Created before the query so find never returns null; with no matching row the caller
        // gets an unfilled entity and has to tell it apart itself. Only the first row is read; any
        // further rows are ignored.
        ICommonBean lKeyedEntity = getNewEntity();
        Statement lStatement = null;
        ResultSet lResultSet = null;
        
        try {
            lStatement = pConnection.createStatement();
            if (logger.isDebugEnabled()) logger.debug(pSql);
            lResultSet = lStatement.executeQuery(pSql);
            if (lResultSet.next()) {
                lKeyedEntity.fill(lResultSet);
            }
        } finally {
            // The result set is closed before its statement, and both closes run even when the
            // query throws.
            if (lResultSet != null) lResultSet.close();
            if (lStatement != null) lStatement.close();
        }
        return lKeyedEntity;
    }
    
    /**
     * Find and return collection of records
     * 
     * @param pConnection JDBC Connection
     * @param pSql Search clause in SQL
     * @return CommonCollection - Filled with the fetched records
     * @throws SQLException 
     */
    public CommonCollection findCollection(Connection pConnection, String pSql)
        throws SQLException
    {
        CommonCollection lCommonCollection = getNewCollection();
        // A count of 0 means no row limit.
        return findCollection(pConnection, pSql, lCommonCollection, 0);
    }
    
    /**
     * Find and return collection of records
     * 
     * @param pConnection JDBC Connection
     * @param pSql Search clause in SQL
     * @param pCommonCollection  CommonCollection already created
     * @return CommonCollection - Filled with the fetched records
     * @throws SQLException 
     */
    public CommonCollection findCollection(Connection pConnection, 
                                           String pSql, 
                                           CommonCollection pCommonCollection)
        throws SQLException
    {
        return findCollection(pConnection, pSql, pCommonCollection, 0);
    }
    
    /**
     * Find and return collection of records
     * 
     * @param pConnection JDBC Connection
     * @param pSql Search clause in SQL
     * @param pCount Maximum number of rows to fetch
     * @return CommonCollection - Filled with the fetched records
     * @throws SQLException 
     */
    public CommonCollection findCollection(Connection pConnection, 
                                           String pSql, 
                                           int pCount)
        throws SQLException
    {
        CommonCollection lCommonCollection = getNewCollection();
        return findCollection(pConnection, pSql, lCommonCollection, pCount);
    }
    
    /**
     * Find and return collection of records
     * 
     * @param pConnection JDBC Connection
     * @param pSql Search clause in SQL
     * @param pCommonCollection  CommonCollection already created
     * @param pCount Maximum number of rows to fetch
     * @return CommonCollection - Filled with the fetched records
     * @throws SQLException 
     */
    public CommonCollection findCollection(Connection pConnection, 
                                           String pSql, 
                                           CommonCollection pCommonCollection,
                                           int pCount)
        throws SQLException
    {
        Statement lStatement = null;
        ResultSet lResultSet = null;
        
        try {
            lStatement = pConnection.createStatement();
            // Only a positive count sets a limit; 0 or a negative value leaves the fresh statement
            // at its default of no limit, so every row is fetched.
            if (pCount > 0) {
                lStatement.setMaxRows(pCount);
            }
            if (logger.isDebugEnabled()) logger.debug(pSql);
            lResultSet = lStatement.executeQuery(pSql);
            // The supplied collection is filled and returned as the same object.
            pCommonCollection.fill(lResultSet);
        } finally {
            if (lResultSet != null) lResultSet.close();
            if (lStatement != null) lStatement.close();
        }
        return pCommonCollection;
    }
    
    public void insert(Connection pConnection, 
                       CommonCollection pCollection)
        throws SQLException
    {
        // Auto-fill defaults to true in both single-argument insert forms.
        insert(pConnection, pCollection, true);
    }
    
    public void insert(Connection pConnection, ICommonBean pKeyedEntity)
        throws SQLException
    {
        insert(pConnection, pKeyedEntity, true);
    }
    
    public void insert(Connection pConnection, 
                       CommonCollection pCollection,
                       boolean pAutoFill)
        throws SQLException
    {
        // Beans are written in index order. An SQLException stops the loop, so beans before the
        // failing one stay written unless the caller rolls back the connection. The other
        // collection loops below behave the same way.
        int lSize = pCollection.size();
        for (int lPtr = 0; lPtr < lSize; lPtr++) {
            ICommonBean lKeyedEntity = pCollection.getBean(lPtr);
            insert(pConnection, lKeyedEntity, pAutoFill);
        }
    }
    
    public void insertUsingPrepared(Connection pConnection, 
                       CommonCollection pCollection,
                       boolean pAutoFill)
        throws SQLException
    {
        int lSize = pCollection.size();
        for (int lPtr = 0; lPtr < lSize; lPtr++) {
            ICommonBean lKeyedEntity = pCollection.getBean(lPtr);
            insertUsingPrepared(pConnection, lKeyedEntity, pAutoFill);
        }
    }
    
    public void update(Connection pConnection, 
                       CommonCollection pCollection)
        throws SQLException
    {
        int lSize = pCollection.size();
        for (int lPtr = 0; lPtr < lSize; lPtr++) {
            ICommonBean lKeyedEntity = pCollection.getBean(lPtr);
            update(pConnection, lKeyedEntity);
        }
    }
    
    public void updateUsingPrepared(Connection pConnection, 
                       CommonCollection pCollection)
        throws SQLException
    {
        int lSize = pCollection.size();
        for (int lPtr = 0; lPtr < lSize; lPtr++) {
            ICommonBean lKeyedEntity = pCollection.getBean(lPtr);
            updateUsingPrepared(pConnection, lKeyedEntity);
        }
    }
    
    public void delete(Connection pConnection, 
                       CommonCollection pCollection)
        throws SQLException
    {
        int lSize = pCollection.size();
        for (int lPtr = 0; lPtr < lSize; lPtr++) {
            ICommonBean lKeyedEntity = pCollection.getBean(lPtr);
            delete(pConnection, lKeyedEntity);
        }
    }
    
    public void deleteUsingPrepared(Connection pConnection, 
                       CommonCollection pCollection)
        throws SQLException
    {
        int lSize = pCollection.size();
        for (int lPtr = 0; lPtr < lSize; lPtr++) {
            ICommonBean lKeyedEntity = pCollection.getBean(lPtr);
            deleteUsingPrepared(pConnection, lKeyedEntity);
        }
    }
    
    public void save(Connection pConnection, 
                       ICommonBean pKeyedEntity)
        throws SQLException
    {
        // A null primary key is taken as a new bean and inserted with auto-fill. Any non-null key
        // is taken as an existing row and updated.
        if (pKeyedEntity.getPrimaryKey() == null) {
            insert(pConnection, pKeyedEntity, true);
        } else {
            update(pConnection, pKeyedEntity);
        }
    }
    
    public void saveUsingPrepared(  Connection pConnection, 
                                    ICommonBean pKeyedEntity)
        throws SQLException
    {
        if (pKeyedEntity.getPrimaryKey() == null) {
            insertUsingPrepared(pConnection, pKeyedEntity, true);
        } else {
            updateUsingPrepared(pConnection, pKeyedEntity);
        }
    }
    
    public void save(Connection pConnection, 
                       CommonCollection pCollection)
        throws SQLException
    {
        int lSize = pCollection.size();
        for (int lPtr = 0; lPtr < lSize; lPtr++) {
            ICommonBean lKeyedEntity = pCollection.getBean(lPtr);
            save(pConnection, lKeyedEntity);
        }
    }
    
    public void saveUsingPrepared(  Connection pConnection, 
                                    CommonCollection pCollection)
        throws SQLException
    {
        int lSize = pCollection.size();
        for (int lPtr = 0; lPtr < lSize; lPtr++) {
            ICommonBean lKeyedEntity = pCollection.getBean(lPtr);
            saveUsingPrepared(pConnection, lKeyedEntity);
        }
    }
    
    public CommonCollection getNewCollection()
    {
        return new CommonCollection(getBeanClass());
    }
    
    /**
     * Creates a collection which is defaulted to list
     * @return CommonCollection
     */
    public CommonCollection getListCollection()
    {
        // List mode on and index mode off.
        return new CommonCollection(getBeanClass(), true, false);
    }
    
    /**
     * Returns new collection of this type of bean
     * 
     * @param pList Set the list mode
     * @param pIndexed Set the index mode
     * @return CommonCollection
     */
    public CommonCollection getNewCollection(boolean pList, boolean pIndexed)
    {
        return new CommonCollection(getBeanClass(), pList, pIndexed);
    }
    
    /**
     * find fills and returns whatever this gives, so it has to be a new bean on each call.
     */
    abstract public ICommonBean getNewEntity();
    abstract public Class getBeanClass();
    
    abstract public void insert(Connection pConnection, 
                       ICommonBean pKeyedEntity,
                       boolean pAutoFill)
        throws SQLException;
    
    abstract public void insertUsingPrepared(Connection pConnection, 
                       ICommonBean pKeyedEntity,
                       boolean pAutoFill)
        throws SQLException;
    
    abstract public void update(Connection pConnection, 
                       ICommonBean pKeyedEntity)
        throws SQLException;
    
    abstract public void updateUsingPrepared(Connection pConnection, 
                       ICommonBean pKeyedEntity)
        throws SQLException;
    
    abstract public void delete(Connection pConnection, 
                       ICommonBean pKeyedEntity)
        throws SQLException;
    
    abstract public void deleteUsingPrepared(Connection pConnection,    
                       ICommonBean pKeyedEntity)
        throws SQLException;

    /**
     * Returns status of batch mode
     * @return boolean
     */
    public boolean isBatchMode()
    {
        return batchMode;
    }

    /**
     * Defines whether batch mode is active or not
     * @param pBatchMode true if batch mode is to be switched on
     */
    public void setBatchMode(boolean pBatchMode)
    {
        batchMode = pBatchMode;
    }

    /**
     * Commit a group of batch statements
     * @throws SQLException for database errors
     */
    public void commitBatch()
        throws SQLException
    {
        // The order is fixed: inserts, then updates, then deletes. As a result, a batch can update
        // or delete rows added earlier in the same batch, but never the reverse. The statements
        // stay open afterwards until release is called.
        if (insertStmt != null) {
            insertStmt.executeBatch();
        }
        if (updateStmt != null) {
            updateStmt.executeBatch();
        }
        if (deleteStmt != null) {
            deleteStmt.executeBatch();
        }
    }
    
    /**
     * Frees up any resources (particularly from batch operations)
     * @throws SQLException
     */
    public void release()
        throws SQLException
    {
        // Each statement is set to null once closed, so a repeated release or a later commitBatch
        // skips it.
        if (insertStmt != null) {
            insertStmt.close();
            insertStmt = null;
        }
        if (updateStmt != null) {
            updateStmt.close();
            updateStmt = null;
        }
        if (deleteStmt != null) {
            deleteStmt.close();
            deleteStmt = null;
        }
    }
    
    public void insertAuditLog(Connection pConnection, ICommonBean pCommonBean, String pLoginId, String pAction)
        throws SQLException
    {
        
    }
}
