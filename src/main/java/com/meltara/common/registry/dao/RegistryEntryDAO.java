/*
 * Stores registry entry beans in the registryentries table and reads them back through an
 * in-memory table. Each write comes in two forms: a one-shot statement that is closed after use,
 * and a "UsingPrepared" form that keeps its statement in a field and prepares it again only when
 * it is closed or the connection differs. Writes use optimistic locking on RERecordVersion:
 * updates match the old version and store the next one, and deletes set the version to 0 instead
 * of removing the row. getMemoryTable loads only rows with a version above 0, and findById and
 * findByName read the table registered with MemoryDBManager, not the database.
 */
package com.meltara.common.registry.dao;

import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.bean.RegistryEntryBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * DB Layer for registry entries
 */
public class RegistryEntryDAO extends CommonDAO{

    /** Returns an empty bean instance */
    public ICommonBean getNewEntity(){
        return new RegistryEntryBean();
    }

    /** Returns the class of the bean */
    public Class getBeanClass(){
        return RegistryEntryBean.class;
    }

    /**
     * Inserts one row built from the bean and closes the statement afterwards. The 11 placeholders
     * follow the order of setPreparedStatementValues with pInsert true: the eight data columns,
     * then creator, create time and version.
     */
    public void insert(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException{
        RegistryEntryBean lRegistryEntryBean = (RegistryEntryBean)pCommonBean;

        DBHelper lDBHelper = DBHelper.getInstance();

        PreparedStatement lStatement = null;
        // With pAutoFill the id comes from DBHelper's unique-number source for
        // "RegistryEntries.REId", the create time is now and the version starts at 1. Without it
        // the caller must fill these in, and any null is bound as SQL NULL.
        if(pAutoFill){
            lRegistryEntryBean.setId(
                lDBHelper.getUniqueNumber(
                    pConnection, new String("RegistryEntries.REId")));
            lRegistryEntryBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
            lRegistryEntryBean.setRecordVersion(new Long(1));
        }

        StringBuffer lSQLStatement = new StringBuffer();

        lSQLStatement.append("INSERT INTO registryentries(REId,\"REName\",RERNId,REDataType,REStructureRNId,REFlags,REValue,REDescription,RERecordCreator,RERecordCreateTime,RERecordVersion) VALUES (");
        lSQLStatement.append("?,?,?,?,?,?,?,?,?,?,?) ");

        try{
            lStatement= pConnection.prepareStatement(lDBHelper.formatSQL(lSQLStatement.toString()));
            setPreparedStatementValues(lStatement, lRegistryEntryBean, true);
            lStatement.executeUpdate();
        }finally{
            if(lStatement != null){
                lStatement.close();
            }
        }
    }

    /**
     * Does the same insert as insert but reuses the cached insertStmt across calls and leaves it
     * open. Unlike insert, the SQL text is not passed through formatSQL.
     */
    public void insertUsingPrepared(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException{
        RegistryEntryBean lRegistryEntryBean = (RegistryEntryBean)pCommonBean;

        DBHelper lDBHelper = DBHelper.getInstance();

        if(pAutoFill){
            lRegistryEntryBean.setId(
                lDBHelper.getUniqueNumber(
                    pConnection,new String("RegistryEntries.REId")));
            lRegistryEntryBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
            lRegistryEntryBean.setRecordVersion(new Long(1));
        }

        // The cached statement is prepared again when the connection changes. Its column order must
        // match setPreparedStatementValues with pInsert true.
        if(insertStmt ==null || insertStmt.isClosed() || insertStmt.getConnection() != pConnection){
            String lSQLStatement = "INSERT INTO registryentries(REId,\"REName\",RERNId,REDataType,REStructureRNId,REFlags,REValue,REDescription,RERecordCreator,RERecordCreateTime,RERecordVersion) VALUES (?,?,?,?,?,?,?,?,?,?,?)" ;
            insertStmt = pConnection.prepareStatement(lSQLStatement);
        }

        setPreparedStatementValues(insertStmt, lRegistryEntryBean,true);
        insertStmt.execute();

    }

    /**
     * Updates every column except REName, using a one-shot statement. The bean's version must be
     * non-null because it is unboxed to a long.
     */
    public void update(Connection pConnection, ICommonBean pCommonBean) throws SQLException{
        RegistryEntryBean lRegistryEntryBean = (RegistryEntryBean)pCommonBean;

        DBHelper lDBHelper = DBHelper.getInstance();

        PreparedStatement lStatement = null;
        StringBuffer lSQLStatement = new StringBuffer();
        long lRecordVersion = lRegistryEntryBean.getRecordVersion();
        // The update time is set on the bean before binding, so the bean keeps it even if the
        // update later fails as stale.
        lRegistryEntryBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));

        lSQLStatement.append("UPDATE registryentries SET ");
        lSQLStatement.append("REId = ?,");
        lSQLStatement.append("RERNId = ?,");
        lSQLStatement.append("REDataType = ?,");
        lSQLStatement.append("REStructureRNId = ?,");
        lSQLStatement.append("REFlags = ?,");
        lSQLStatement.append("REValue = ?, ");
        lSQLStatement.append("REDescription = ?, ");
        lSQLStatement.append("RERecordUpdator = ?,");
        lSQLStatement.append("RERecordUpdateTime = ?, ");
        lSQLStatement.append("RERecordVersion = ? ");
        lSQLStatement.append(" WHERE REId = ?");
        lSQLStatement.append(" AND RERecordVersion = ?");

        try{
            lStatement= pConnection.prepareStatement(lDBHelper.formatSQL(lSQLStatement.toString()));
            // Binds 10 SET values and 2 WHERE values by hand, not through
            // setPreparedStatementValues. For a bean at version 4 it writes version 5 with "WHERE
            // REId = id AND RERecordVersion = 4".
            int lPtr = 1;
            setLongOrNull(lStatement, lPtr++, lRegistryEntryBean.getId());
            setLongOrNull(lStatement, lPtr++, lRegistryEntryBean.getRnId());
            setLongOrNull(lStatement, lPtr++, lRegistryEntryBean.getDatatType());
            setLongOrNull(lStatement, lPtr++, lRegistryEntryBean.getStructureRnId());
            setLongOrNull(lStatement, lPtr++, lRegistryEntryBean.getFlags());
            setStringOrNull(lStatement, lPtr++, lRegistryEntryBean.getValue());
            setStringOrNull(lStatement, lPtr++, lRegistryEntryBean.getDescription());
            setLongOrNull(lStatement, lPtr++, lRegistryEntryBean.getRecordUpdator());
            lStatement.setTimestamp(lPtr++, lRegistryEntryBean.getRecordUpdateTime());
            lStatement.setLong(lPtr++, lRecordVersion + 1);
            setLongOrNull(lStatement, lPtr++, lRegistryEntryBean.getId());
            lStatement.setLong(lPtr++, lRecordVersion);
            // No matched row means another write already changed the version, or the row was
            // soft-deleted to version 0. The bean then keeps its old version.
            if(lStatement.executeUpdate()<1){
                throw (new java.sql.SQLException("Stale record updation"));
            }

            // The bean's version moves to the stored value only after the row was written. In the
            // example above the bean goes from 4 to 5.
            lRegistryEntryBean.setRecordVersion(new Long(lRecordVersion+1));
        }finally{
            if (lStatement != null) lStatement.close();
        }

        lStatement.close();
    }

    /**
     * Unlike update, this form also writes REName. The bean's version is raised before binding
     * because setPreparedStatementValues binds getRecordVersion() as the new value and
     * getRecordVersion() - 1 in the WHERE clause.
     */
    public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException{
        RegistryEntryBean lRegistryEntryBean = (RegistryEntryBean)pCommonBean;

        DBHelper.getInstance();

        long lRecordVersion = lRegistryEntryBean.getRecordVersion();
        lRegistryEntryBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
        // Example: a bean at version 4 is set to 5, so the SET binds 5 and the WHERE matches 4.
        lRegistryEntryBean.setRecordVersion(new Long(lRecordVersion+1));

        // The cached statement is prepared again when the connection changes. Its column order must
        // match setPreparedStatementValues with pInsert false.
        if(updateStmt ==null || updateStmt.isClosed() || updateStmt.getConnection() != pConnection){
            StringBuffer lSQLStatement = new StringBuffer("UPDATE registryentries SET ");
            lSQLStatement.append("REId = ? ,");
            lSQLStatement.append("\"REName\" = ? ,");
            lSQLStatement.append("RERNId = ? ,");
            lSQLStatement.append("REDataType = ? ,");
            lSQLStatement.append("REStructureRNId = ? ,");
            lSQLStatement.append("REFlags = ? ,");
            lSQLStatement.append("REValue = ? ,");
            lSQLStatement.append("REDescription = ? ,");
            lSQLStatement.append("RERecordUpdator = ? ,");
            lSQLStatement.append("RERecordUpdateTime = ? ,");
            lSQLStatement.append("RERecordVersion = ?  ");
            lSQLStatement.append(" WHERE REId = ?");
            lSQLStatement.append(" AND RERecordVersion = ?");
            updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
        }

        try{
            setPreparedStatementValues(updateStmt, lRegistryEntryBean,false);
            if(updateStmt.executeUpdate()<1){
                throw (new java.sql.SQLException("Stale record updation"));
            }
        }catch(SQLException lSQLException){
            lRegistryEntryBean.setRecordVersion(new Long(lRecordVersion));
            throw lSQLException;
        }
    }

    /**
     * Soft-deletes the row by setting its version to 0, but only if the id and the bean's current
     * version both still match. The values are written into the SQL text, not bound as parameters.
     */
    public void delete(Connection pConnection, ICommonBean pCommonBean) throws SQLException{
        RegistryEntryBean lRegistryEntryBean = (RegistryEntryBean)pCommonBean;

        DBHelper lDBHelper = DBHelper.getInstance();

        Statement lStatement = null;
        String lSQLStatement = new String(new StringBuilder("UPDATE registryentries SET ").append("RERecordVersion = 0 WHERE REId = ").append(lRegistryEntryBean.getId()).append(" AND RERecordVersion = ").append(lRegistryEntryBean.getRecordVersion()).toString());

        lSQLStatement = lDBHelper.formatSQL(lSQLStatement);

        try{
            lStatement= pConnection.createStatement();
            // A count below 1 means the version in the database no longer matches, or the row is
            // already deleted. The bean itself is not changed in either case.
            if(lStatement.executeUpdate(lSQLStatement)<1){
                throw (new java.sql.SQLException("Stale record deletion"));
            }
        }finally{
            if (lStatement != null) lStatement.close();
        }
    }

    /**
     * Does the same soft delete as delete but with a cached parameterised statement. setLong
     * unboxes, so the id and version must both be non-null.
     */
    public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException{
        RegistryEntryBean lRegistryEntryBean = (RegistryEntryBean)pCommonBean;

        DBHelper lDBHelper = DBHelper.getInstance();

        // The statement is prepared on the connection passed in and then kept. It is prepared
        // again when a later call passes a different connection.
        if(deleteStmt == null || deleteStmt.isClosed() || deleteStmt.getConnection() != pConnection){
            String lSQLStatement = new String("UPDATE registryentries SET RERecordVersion = 0 WHERE REId = ? AND RERecordVersion = ?");

            lSQLStatement = lDBHelper.formatSQL(lSQLStatement);

            deleteStmt = pConnection.prepareStatement(lSQLStatement);
        }

        deleteStmt.setLong(1,lRegistryEntryBean.getId());
        deleteStmt.setLong(2,lRegistryEntryBean.getRecordVersion());

        // Leaves deleteStmt open for later calls, as the other cached statements are.
        if(deleteStmt.executeUpdate()<1){
            throw (new java.sql.SQLException("Stale record deletion"));
        }
    }

    /**
     * Binds a Long, or a BIGINT NULL when the value is null. update uses this and the next helper
     * so that null fields do not fail on unboxing.
     */
    private static void setLongOrNull(PreparedStatement pStatement, int pIndex, Long pValue) throws SQLException{
        if(pValue != null){
            pStatement.setLong(pIndex, pValue);
        }else{
            pStatement.setNull(pIndex, java.sql.Types.BIGINT);
        }
    }

    private static void setStringOrNull(PreparedStatement pStatement, int pIndex, String pValue) throws SQLException{
        if(pValue != null){
            pStatement.setString(pIndex, pValue);
        }else{
            pStatement.setNull(pIndex, java.sql.Types.VARCHAR);
        }
    }

    /**
     * Binds every column in the order shared by the insert SQL and the cached update SQL. pInsert
     * picks creator and create time for inserts, or updater and update time for updates. With
     * pInsert false it also binds the two WHERE values, so the insert binds 11 values and the
     * update binds 13.
     */
    private void setPreparedStatementValues(PreparedStatement pStatement, RegistryEntryBean pRegistryEntryBean, boolean pInsert) throws SQLException{
        int lPtr=1;
        // Field REId is primary key
        if(pRegistryEntryBean.getId()!= null){
            pStatement.setLong(lPtr++,pRegistryEntryBean.getId());
        }else{
            pStatement.setNull(lPtr++,java.sql.Types.BIGINT);
        }
        if(pRegistryEntryBean.getName()!= null){
            pStatement.setString(lPtr++,pRegistryEntryBean.getName());
        }else{
            pStatement.setNull(lPtr++,java.sql.Types.VARCHAR);
        }
        if(pRegistryEntryBean.getRnId()!= null){
            pStatement.setLong(lPtr++,pRegistryEntryBean.getRnId());
        }else{
            pStatement.setNull(lPtr++,java.sql.Types.BIGINT);
        }
        if(pRegistryEntryBean.getDatatType()!= null){
            pStatement.setLong(lPtr++,pRegistryEntryBean.getDatatType());
        }else{
            pStatement.setNull(lPtr++,java.sql.Types.BIGINT);
        }
        if(pRegistryEntryBean.getStructureRnId()!= null){
            pStatement.setLong(lPtr++,pRegistryEntryBean.getStructureRnId());
        }else{
            pStatement.setNull(lPtr++,java.sql.Types.BIGINT);
        }
        if(pRegistryEntryBean.getFlags()!= null){
            pStatement.setLong(lPtr++,pRegistryEntryBean.getFlags());
        }else{
            pStatement.setNull(lPtr++,java.sql.Types.BIGINT);
        }
        if(pRegistryEntryBean.getValue()!= null){
            pStatement.setString(lPtr++,pRegistryEntryBean.getValue());
        }else{
            pStatement.setNull(lPtr++,java.sql.Types.VARCHAR);
        }
        if(pRegistryEntryBean.getDescription()!= null){
            pStatement.setString(lPtr++,pRegistryEntryBean.getDescription());
        }else{
            pStatement.setNull(lPtr++,java.sql.Types.VARCHAR);
        }
        if (pInsert){
            if(pRegistryEntryBean.getRecordCreator()!= null){
                pStatement.setLong(lPtr++,pRegistryEntryBean.getRecordCreator());
            }else{
                pStatement.setNull(lPtr++,java.sql.Types.BIGINT);
            }
        }
        if (pInsert){
            if(pRegistryEntryBean.getRecordCreateTime()!= null){
                pStatement.setTimestamp(lPtr++,pRegistryEntryBean.getRecordCreateTime());
            }else{
                pStatement.setNull(lPtr++,java.sql.Types.TIMESTAMP);
            }
        }
        if(!pInsert){
            if(pRegistryEntryBean.getRecordUpdator()!= null){
                pStatement.setLong(lPtr++,pRegistryEntryBean.getRecordUpdator());
            }else{
                pStatement.setNull(lPtr++,java.sql.Types.BIGINT);
            }
        }
        if(!pInsert){
            if(pRegistryEntryBean.getRecordUpdateTime()!= null){
                pStatement.setTimestamp(lPtr++,pRegistryEntryBean.getRecordUpdateTime());
            }else{
                pStatement.setNull(lPtr++,java.sql.Types.TIMESTAMP);
            }
        }
        // On update the bean's version has already been raised, so this binds the new version that
        // gets stored.
        if(pRegistryEntryBean.getRecordVersion()!= null){
            pStatement.setLong(lPtr++,pRegistryEntryBean.getRecordVersion());
        }else{
            pStatement.setNull(lPtr++,java.sql.Types.BIGINT);
        }

        if(!pInsert){
            // set values for unique indices in WHERE clause
            pStatement.setLong(lPtr++,pRegistryEntryBean.getId());
            // The bean was raised from the old version by one, so subtracting one recovers the
            // version to match. A bean now at 5 matches rows at 4. This unboxes, so a null version
            // fails here.
            pStatement.setLong(lPtr++,pRegistryEntryBean.getRecordVersion() - 1);
        }
    }

    /**
     * Returns a new MemoryTable containing all records from RegistryEntry.
     */
    public MemoryTable getMemoryTable(Connection pConnection) throws Exception{
        // Creates a table under the bean's entity name and fills it through the overload below.
        MemoryTable lMemoryTable = new MemoryTable(RegistryEntryBean.ENTITY_NAME, RegistryEntryBean.class);
        return getMemoryTable(pConnection, lMemoryTable);
    }

    /**
     * Retrieves all the records from RegistryEntry and loads them into an existing MemoryTable.
     */
    public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable) throws Exception{
        MemoryTable lMemoryTable = pMemoryTable;

        // The index names "REId" and "REName" are the keys that findById and findByName pass to
        // selectSingleRow.
        lMemoryTable.addIndex("REId",true, new int[]{0});
        lMemoryTable.addIndex("REName",true, new int[]{1});

        CommonCollection lCollection = (CommonCollection) getNewCollection(true, false);
        // Soft-deleted rows have version 0 and are left out. Live rows start at 1 and only go up.
        String lSQL = "SELECT * FROM registryentries WHERE RERecordVersion > 0";
        findCollection(pConnection, lSQL, lCollection);
        RegistryEntryBean lRegistryEntryBean = null;
        int lSize = lCollection.size();
        // Copies each loaded bean into the table as a row, in the order the collection returned
        // them.
        for (int lPtr=0; lPtr < lSize ; lPtr++){
            lRegistryEntryBean = (RegistryEntryBean)lCollection.getBean(lPtr);
            lMemoryTable.addRow(lRegistryEntryBean);
        }
        return lMemoryTable;
    }

    /**
     * pConnection is not used. The lookup reads the table that MemoryDBManager holds under the
     * entity name, so rows written through this DAO appear only if that table is reloaded.
     */
    public RegistryEntryBean findById(Connection pConnection, Long pId) throws Exception{
        MemoryTable lRegistryEntryTable = MemoryDBManager.getInstance().getTable(RegistryEntryBean.ENTITY_NAME);
        // The key is passed as a one-element array because the "REId" index covers a single
        // column. The result is cast to a registry entry bean.
        RegistryEntryBean lRegistryEntryBean = (RegistryEntryBean)lRegistryEntryTable.selectSingleRow("REId", new Long[]{pId});
        return lRegistryEntryBean;
    }


    public RegistryEntryBean findByName(Connection pConnection, String pName) throws Exception{
        MemoryTable lRegistryEntryTable = MemoryDBManager.getInstance().getTable(RegistryEntryBean.ENTITY_NAME);
        // Looks up by the "REName" index in the same way. Only updateUsingPrepared and the inserts
        // write REName; update leaves it unchanged.
        RegistryEntryBean lRegistryEntryBean = (RegistryEntryBean)lRegistryEntryTable.selectSingleRow("REName", new String[]{pName});
        return lRegistryEntryBean;
    }


}
