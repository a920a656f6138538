package com.meltara.common.user.dao;

import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.user.bean.OneTimePasswordBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * This class performs database operations of the OneTimePassword record <BR>
 * 
 */
public class OneTimePasswordDAO extends CommonDAO
{
	public static final String TABLENAME = "OneTimePasswords";
	
	private String tableName = TABLENAME;
	
	/**
	 * Changes the table used by SQL built after this call, but not by a prepared statement this
	 * instance has already cached. The audit table name stays fixed.
	 */
	public void setTableName(String pTableName)
	{
		this.tableName = pTableName;
	}

	public OneTimePasswordDAO() 
	{	
	}

	public ICommonBean getNewEntity()
	{
		return new OneTimePasswordBean();
	}

	public Class getBeanClass()
	{
		return OneTimePasswordBean.class;
	}

	/**
	 * insert is called when a new OneTimePassword record has to be inserted.
	 * 
	 *
     * @param pConnection  SQL Connetion on which insert will be done.
     * @param pCommonBean  OneTimePasswordBean instance which has to be inserted.
     * @param pAutoFill  boolean, if true, this method will set the value of RecordCreateTime,
     *                           RecordVersion fields to current timestamp and 1 respectively.
	 * @exception java.sql.SQLException The insertion of "particular record" in the table, 
	 *                                  can throw SQLException.
	 * @see com.meltara.common.base.ICommonBean
	 * @see com.meltara.common.user.bean.OneTimePasswordBean
	 */
	public void insert(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill)
	throws SQLException {

		OneTimePasswordBean lOneTimePasswordBean = (OneTimePasswordBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		// With pAutoFill false the caller must already have set the id, create time and version,
		// since they are written as given.
		if (pAutoFill)
		{
			// OneTimePassword ID.
			lOneTimePasswordBean.setId(
				lDBHelper.getUniqueNumber(pConnection, this.tableName + "." + "OTPId"));
			// Time, When record is inserted.
			lOneTimePasswordBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			// ReordVersion will be 1, as it is new record.
			lOneTimePasswordBean.setRecordVersion(new Long(1));
		}

		Statement lStatement = null;

		StringBuffer lSQLStatement = new StringBuffer();
		lSQLStatement.append("INSERT INTO "+this.tableName+"("
			+ "OTPId" + ","
			+ "OTPAUId" + ","
			+ "OTPKey" + ","
			+ "OTPValidTill" + ","
			+ "OTPRetryCount" + ","
			+ "OTPRecordCreateTime" + ","
			+ "OTPRecordVersion" + ") VALUES (");

		lSQLStatement.append(lOneTimePasswordBean.getId()).append(", ");
		lSQLStatement.append(lOneTimePasswordBean.getAUId()).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lOneTimePasswordBean.getKey())).append(", ");
		lSQLStatement.append(lDBHelper.formatDate(lOneTimePasswordBean.getValidTill())).append(", ");
		lSQLStatement.append(lOneTimePasswordBean.getRetryCount()).append(", ");
		lSQLStatement.append(lDBHelper.formatDate(lOneTimePasswordBean.getRecordCreateTime())).append(", ");
		lSQLStatement.append(lOneTimePasswordBean.getRecordVersion()).append(") ");

		try
		{
			lStatement = pConnection.createStatement();
			lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));				
		}
		finally
		{
			if (lStatement != null) lStatement.close();
		}
	}

	/**
	 * insert is called when a new OneTimePassword record has to be inserted.
	 * 
	 *
     * @param pConnection  SQL Connetion on which insert will be done.
     * @param pCommonBean  OneTimePasswordBean instance which has to be inserted.
     * @param pAutoFill  boolean, if true, this method will set the value of RecordCreateTime,
     *                           RecordVersion fields to current timestamp and 1 respectively.
	 * @exception java.sql.SQLException The insertion of "particular record" in the table, 
	 *                                  can throw SQLException.
	 * @see com.meltara.common.base.ICommonBean
	 * @see com.meltara.common.user.bean.OneTimePasswordBean
	 */
	public void insertUsingPrepared(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill)
	throws SQLException {

		OneTimePasswordBean lOneTimePasswordBean = (OneTimePasswordBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		if (pAutoFill)
		{
			// OneTimePassword ID.
			lOneTimePasswordBean.setId(
				lDBHelper.getUniqueNumber(pConnection, this.tableName + "." + "OTPId"));
			// Time, When record is inserted.
			lOneTimePasswordBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			// ReordVersion will be 1, as it is new record.
			lOneTimePasswordBean.setRecordVersion(new Long(1));
		}

    	// The statement is reused while later calls pass the same connection, with the table name
    	// it was prepared with, so setTableName has no effect on it until then.
    	if (insertStmt == null || insertStmt.isClosed() || insertStmt.getConnection() != pConnection)
        {
			String lSQLStatement = "INSERT INTO "+this.tableName+"("
								 + "OTPId" 
								 + "," + "OTPAUId" 
								 + "," + "OTPKey" 
								 + "," + "OTPValidTill" 
								 + "," + "OTPRetryCount" 
								 + "," + "OTPRecordCreateTime" 
								 + "," + "OTPRecordVersion" 
								 + ") VALUES " + "(?,?,?,?,?,?,?)";
            insertStmt = pConnection.prepareStatement(lSQLStatement);
	    }
    	setPreparedStatementValues(insertStmt, lOneTimePasswordBean, true);
	    insertStmt.execute();
	}

	
	/**
	 * update is called when OneTimePassword Bean has to update the particular OneTimePassword.
	 * 
	 *
     * @param pConnection  SQL Connetion on which update will be done.
     * @param pCommonBean  OneTimePasswordBean instance which has to be updated.
	 * @exception java.sql.SQLException The updation of "particular record" in the table, 
	 *                                  can throw SQLException.
	 * @see com.meltara.common.base.ICommonBean
	 * @see com.meltara.common.user.bean.OneTimePasswordBean
	 */

	public void update(Connection pConnection, ICommonBean pCommonBean)
	throws SQLException {
		
		OneTimePasswordBean lOneTimePasswordBean = (OneTimePasswordBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();

		// The version read here is both the optimistic lock in the WHERE clause and the base of
		// the new version; the bean is only moved to version plus one once the row count confirms
		// the update.
		long lRecordVersion = lOneTimePasswordBean.getRecordVersion();

		// Set Time of the updation.
		lOneTimePasswordBean.setRecordUpdateTime(
			new Timestamp(System.currentTimeMillis()));

		lSQLStatement.append("UPDATE "+this.tableName+" SET ");
		lSQLStatement.append("OTPId"+" = ").append(lOneTimePasswordBean.getId()).append(",");
		lSQLStatement.append("OTPAUId"+" = ").append(lOneTimePasswordBean.getAUId()).append(",");
		lSQLStatement.append("OTPKey"+" = ").append(lDBHelper.formatString(lOneTimePasswordBean.getKey())).append(", ");
		lSQLStatement.append("OTPRetryCount"+" = ").append(lOneTimePasswordBean.getRetryCount()).append(",");
		lSQLStatement.append("OTPRecordUpdator"+" = ").append(lOneTimePasswordBean.getRecordUpdator()).append(",");
		lSQLStatement.append("OTPRecordUpdateTime"+" = ").append(lDBHelper.formatDate(lOneTimePasswordBean.getRecordUpdateTime())).append(", ");
		// OTPValidTill and the create time are not part of this SET, so an update keeps their
		// stored values.
		lSQLStatement.append("OTPRecordVersion"+" = ").append(lRecordVersion + 1).append(" ");

		lSQLStatement.append(" WHERE "+"OTPId"+" = ").append(lOneTimePasswordBean.getId());
		lSQLStatement.append(" AND "+"OTPRecordVersion"+" = ").append(lRecordVersion);

		try
		{
			lStatement = pConnection.createStatement();
			// No matching row means the id is unknown or the stored version differs from the
			// bean's, so the update is reported as stale.
			if (lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString())) < 1)
			{
				throw new SQLException("Stale record updation");			
			}
			else
			{
				lOneTimePasswordBean.setRecordVersion(new Long(lRecordVersion + 1));
			}				
		}
		finally
		{
			if (lStatement != null) lStatement.close();
		}
		lStatement.close();
	}

	/**
	 * update is called when OneTimePassword Bean has to update the particular OneTimePassword.
	 * 
	 *
     * @param pConnection  SQL Connetion on which update will be done.
     * @param pCommonBean  OneTimePasswordBean instance which has to be updated.
	 * @exception java.sql.SQLException The updation of "particular record" in the table, 
	 *                                  can throw SQLException.
	 * @see com.meltara.common.base.ICommonBean
	 * @see com.meltara.common.user.bean.OneTimePasswordBean
	 */

	public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean)
	throws SQLException {
		OneTimePasswordBean lOneTimePasswordBean = (OneTimePasswordBean) pCommonBean;
		DBHelper.getInstance();

		long lRecordVersion = lOneTimePasswordBean.getRecordVersion();

		// Set Time of the updation.
		lOneTimePasswordBean.setRecordUpdateTime(
			new Timestamp(System.currentTimeMillis()));
		// The version is bumped before binding since setPreparedStatementValues computes the old
		// version as the new one minus one; it is put back in the catch block so a failed or stale
		// update leaves the bean as it was.
		lOneTimePasswordBean.setRecordVersion(new Long(lRecordVersion + 1));

    	// The statement is reused as is, table name included, while later calls pass the same
    	// connection.
    	if (updateStmt == null || updateStmt.isClosed() || updateStmt.getConnection() != pConnection)
        {
			StringBuffer lSQLStatement = new StringBuffer();
            lSQLStatement.append("UPDATE "+this.tableName+" SET ");
            
            lSQLStatement.append("OTPId"+" = ? ,");
            lSQLStatement.append("OTPAUId"+" = ? ,");
            lSQLStatement.append("OTPKey"+" = ? ,");
            lSQLStatement.append("OTPRetryCount"+" = ? ,");
            lSQLStatement.append("OTPRecordUpdator"+" = ? ,");
            lSQLStatement.append("OTPRecordUpdateTime"+" = ? ,");
            lSQLStatement.append("OTPRecordVersion"+" = ?  ");
            
            
            lSQLStatement.append(" WHERE "+"OTPId"+" = ?");
            lSQLStatement.append(" AND "+"OTPRecordVersion"+" = ?");
            updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
        }
        try
        {
        	setPreparedStatementValues(updateStmt, lOneTimePasswordBean, false);
        
			// Zero rows means another writer changed the row or its version since it was read, so
			// the optimistic check failed.
			if (updateStmt.executeUpdate() < 1)
			{
				throw new SQLException("Stale record updation");
			}            	
        }
        catch(SQLException lSQLException)
        {
			lOneTimePasswordBean.setRecordVersion(new Long(lRecordVersion));
        	throw lSQLException;
        }	
	}

	/**
	 * delete is called when OneTimePassword Bean has to delete the particular OneTimePassword.
	 * 
	 *
     * @param pConnection  SQL Connetion on which update will be done.
     * @param pCommonBean  OneTimePasswordBean instance which has to be deleted.
	 * @exception java.sql.SQLException The delete of "particular record" in the table, 
	 *                                  can throw SQLException.
	 * @see com.meltara.common.base.ICommonBean
	 * @see com.meltara.common.user.bean.OneTimePasswordBean
	 */

	public void delete(Connection pConnection, ICommonBean pCommonBean) throws SQLException
	{
		OneTimePasswordBean lOneTimePasswordBean = (OneTimePasswordBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		Statement lStatement = null;
		// Delete is a soft delete: the version is set to 0, and getMemoryTable only loads rows
		// with version greater than 0. This form matches on id alone, without a version check.
		String lSQLStatement = "";			

		// Fire an update SQL to set the OneTimePassword Record Version to 0 and set the
		// the record updation time.
		lSQLStatement = "UPDATE "+this.tableName
					  + " SET "
					  + "OTPRecordVersion"+" = "
					  +  0 + "," 					
					  + "OTPRecordUpdator"+" = " + ((OneTimePasswordBean)pCommonBean).getRecordUpdator() + ","
					  + "OTPRecordUpdateTime"+" = " + lDBHelper.formatDate(lOneTimePasswordBean.getRecordUpdateTime()) + " WHERE "
					  + "OTPId"+" = " + lOneTimePasswordBean.getId();
		lSQLStatement = lDBHelper.formatSQL(lSQLStatement);

		try
		{
			lStatement = pConnection.createStatement();
			// Zero rows means no record with this id exists.
			if (lStatement.executeUpdate(lSQLStatement) < 1 )
			{
				throw new SQLException("Stale record deletion");			
			}				
		}
		finally
		{
			if (lStatement != null) lStatement.close();
		}
	}

	/**
	 * delete is called when OneTimePassword Bean has to delete the particular OneTimePassword.
	 * 
	 *
     * @param pConnection  SQL Connetion on which update will be done.
     * @param pCommonBean  OneTimePasswordBean instance which has to be deleted.
	 * @exception java.sql.SQLException The delete of "particular record" in the table, 
	 *                                  can throw SQLException.
	 * @see com.meltara.common.base.ICommonBean
	 * @see com.meltara.common.user.bean.OneTimePasswordBean
	 */
	public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException 
	{
		
		OneTimePasswordBean lOneTimePasswordBean = (OneTimePasswordBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

    	// Cached like the other statements. Unlike delete, it also
    	// requires the stored version to equal the bean's.
    	if (deleteStmt == null || deleteStmt.isClosed() || deleteStmt.getConnection() != pConnection)
        {
        	String lSQLStatement = 
				"UPDATE "+this.tableName+" SET " 
				+ " " + "OTPRecordVersion" + " = 0"
				+ " WHERE " + "OTPId" + " = ?"
				+ " AND " + "OTPRecordVersion" + " = ?";
			lSQLStatement = lDBHelper.formatSQL(lSQLStatement);

            deleteStmt = pConnection.prepareStatement(lSQLStatement);
        }

        if (lOneTimePasswordBean.getId() != null)
        {
	        deleteStmt.setLong(1, lOneTimePasswordBean.getId().longValue());
        }
        else
        {
	        deleteStmt.setNull(1, Types.BIGINT);
        }
        deleteStmt.setLong(2, lOneTimePasswordBean.getRecordVersion());

        // Zero rows means the id is unknown or the version has moved on since the bean was read.
        if (deleteStmt.executeUpdate() < 1)
        {
            throw new SQLException("Stale record deletion");
        }
	}

	/**
	 * insertAuditLog is called when all the database operations with respect to the OneTimePassword
	 * Bean are logged into the Audit Table.
	 * 
	 *
     * @param pConnection  SQL Connetion on which update will be done.
     * @param pCommonBean  OneTimePasswordBean instance which has to be logged into audit table.
	 * @exception java.sql.SQLException The insertion of "particular record" in the AuditTable,
	 *                                  can throw SQLException.
	 * @see com.meltara.common.base.ICommonBean
	 * @see com.meltara.common.user.bean.OneTimePasswordBean
	 */

	public void insertAuditLog(Connection pConnection, ICommonBean pCommonBean, String pLoginId, String pAction)
	throws SQLException
	{

		OneTimePasswordBean lOneTimePasswordBean = (OneTimePasswordBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		Statement lStatement = null;

		StringBuffer lSQLStatement = new StringBuffer();
		// One timestamp is taken per call so the audit row records when it was logged, separate
		// from the record's own create and update times.
		Timestamp lAuditTime = new Timestamp(System.currentTimeMillis());
		// There is no column list, so the 12 values below must follow the column order of
		// OneTimePasswords_A exactly: the record fields, then action, audit time and login id.
		lSQLStatement.append("INSERT INTO OneTimePasswords_A VALUES (");
		lSQLStatement.append(lOneTimePasswordBean.getId()).append(",");
		lSQLStatement.append(lOneTimePasswordBean.getAUId()).append(",");
		lSQLStatement.append(lDBHelper.formatString(lOneTimePasswordBean.getKey())).append(",");
		lSQLStatement.append(lDBHelper.formatDate(lOneTimePasswordBean.getValidTill())).append(",");
		lSQLStatement.append(lOneTimePasswordBean.getRetryCount()).append(",");
		lSQLStatement.append(lDBHelper.formatDate(lOneTimePasswordBean.getRecordCreateTime())).append(",");
		lSQLStatement.append(lOneTimePasswordBean.getRecordUpdator()).append(",");
		lSQLStatement.append(lDBHelper.formatDate(lOneTimePasswordBean.getRecordUpdateTime())).append(",");
		lSQLStatement.append(lOneTimePasswordBean.getRecordVersion()).append(",");
		lSQLStatement.append(lDBHelper.formatString(pAction)).append(",");
		lSQLStatement.append(lDBHelper.formatDate(lAuditTime)).append(",");
		lSQLStatement.append(lDBHelper.formatString(pLoginId)).append(")");

		try
		{
			lStatement = pConnection.createStatement();
			lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));				
		}
		finally
		{
			if (lStatement != null) lStatement.close();
		}
	}
	
	/**
	 * Binds the bean's fields in the exact order of the placeholders built by insertUsingPrepared
	 * (pInsert true, 7 values) or updateUsingPrepared (pInsert false, 9 values), so a column added
	 * to either SQL text must be added here at the same position.
	 */
	private void setPreparedStatementValues(PreparedStatement pStatement,OneTimePasswordBean pOneTimePasswordBean, boolean pInsert) 
	throws SQLException
	{
		int lPtr = 1;
		//  ID.
		if (pOneTimePasswordBean.getId() != null)
		{
			pStatement.setLong(lPtr++, pOneTimePasswordBean.getId().longValue());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		// Associated User ID.
		if (pOneTimePasswordBean.getAUId() != null)
		{
			pStatement.setLong(lPtr++, pOneTimePasswordBean.getAUId().longValue());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		// Key.
		if (pOneTimePasswordBean.getKey() != null)
		{
			pStatement.setString(lPtr++, pOneTimePasswordBean.getKey());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.VARCHAR);
		}
		// OTPValidTill and the create time are only bound on insert, matching the SQL of both
		// paths, so an update never changes them.
		if (pInsert)
		{
			// Valid Till.
			if (pOneTimePasswordBean.getValidTill() != null)
			{
				pStatement.setTimestamp(lPtr++, pOneTimePasswordBean.getValidTill());
			}
			else
			{
				pStatement.setNull(lPtr++, Types.TIMESTAMP);
			}
		}
		// Retry Count.
		if (pOneTimePasswordBean.getRetryCount() != null)
		{
			pStatement.setLong(lPtr++, pOneTimePasswordBean.getRetryCount().longValue());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		// Record Creation Time
		if (pInsert)
		{
			if (pOneTimePasswordBean.getRecordCreateTime() != null)
			{
				pStatement.setTimestamp(lPtr++, pOneTimePasswordBean.getRecordCreateTime());
			}
			else
			{
				pStatement.setNull(lPtr++, Types.TIMESTAMP);
			}
		}
		
		// Record Updator.
		if (!pInsert)
		{
			if (pOneTimePasswordBean.getRecordUpdator() != null)
			{
				pStatement.setLong(lPtr++, pOneTimePasswordBean.getRecordUpdator());
			}
			else
			{
				pStatement.setNull(lPtr++, Types.BIGINT);
			}
		}
		
		// Record Updation Time
		if (!pInsert)
		{
			if (pOneTimePasswordBean.getRecordUpdateTime() != null)
			{
				pStatement.setTimestamp(lPtr++, pOneTimePasswordBean.getRecordUpdateTime());
			}
			else
			{
				pStatement.setNull(lPtr++, Types.TIMESTAMP);
			}
		}
		
		// Record Version.
		if (pOneTimePasswordBean.getRecordVersion() != null)
		{
			pStatement.setLong(lPtr++, pOneTimePasswordBean.getRecordVersion().longValue());
		}
		else
		{
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		
		if (!pInsert)
		{
	        pStatement.setLong(lPtr++, pOneTimePasswordBean.getId().longValue());
	        // The update's WHERE version is derived as the bean version minus one, because
	        // updateUsingPrepared has already incremented it; e.g. a row read at version 3 is
	        // bound as SET version 4 WHERE version 3. A null Id or version here throws rather than
	        // binding NULL.
	        pStatement.setLong(lPtr++, pOneTimePasswordBean.getRecordVersion() - 1);
		}
	
	}
    
    public MemoryTable getMemoryTable(Connection pConnection) 
    throws Exception
    {
        MemoryTable lMemoryTable = new MemoryTable(OneTimePasswordBean.ENTITY_NAME, OneTimePasswordBean.class);
        return this.getMemoryTable(pConnection, lMemoryTable);
    }
    
    public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable) 
    throws Exception
    {
        // Rows with version 0 are soft deleted and are left out of the in-memory table.
        String lSql = "SELECT * FROM "+this.tableName;
        lSql += " WHERE " + "OTPRecordVersion" + " > 0";
        return this.getMemoryTable(pConnection, pMemoryTable, lSql);
    }
    
    /**
     * Loads every bean that pSql returns into pMemoryTable and returns that same table.
     */
    public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable, String pSql) 
    throws Exception
    {   
        MemoryTable lMemoryTable = pMemoryTable;
        
        // findById looks rows up through this OTPId index, so its name must stay in step with that
        // lookup.
        lMemoryTable.addIndex("OTPId", true, new int[] {0});
        
		CommonCollection lCollection = this.getNewCollection(true, false);
        this.findCollection(pConnection, pSql, lCollection);
		int lSize = lCollection.size();
		for (int lPtr=0; lPtr<lSize; lPtr++)
		{
		    OneTimePasswordBean lOneTimePasswordBean = (OneTimePasswordBean)lCollection.getBean(lPtr);
			lMemoryTable.addRow(lOneTimePasswordBean);
		}
		return lMemoryTable;
    }    
    
    
	/**
	 * Reads from the in-memory table registered under ENTITY_NAME, not from the database, so rows
	 * written after that table was loaded are only seen if it was refreshed. pConnection is not
	 * used.
	 */
	public OneTimePasswordBean findById(Connection pConnection, Long pId)
	throws Exception
    {
	    OneTimePasswordBean lOneTimePasswordBean = null;
        MemoryTable lOneTimePasswordTable = MemoryDBManager.getInstance().getTable(OneTimePasswordBean.ENTITY_NAME);
        lOneTimePasswordBean = (OneTimePasswordBean)lOneTimePasswordTable.selectSingleRow("OTPId", new Long[] {pId});
        return lOneTimePasswordBean;
    }
}
