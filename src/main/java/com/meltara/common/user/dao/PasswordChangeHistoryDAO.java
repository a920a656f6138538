/*
 * Maps password change history records to the passwordchangehistory table. Each write comes in two
 * forms: one builds literal SQL text with DBHelper formatting and runs a plain Statement, the
 * other binds values into a PreparedStatement held in an inherited field and reused while the same
 * connection is passed. Rows carry a version number for optimistic locking: inserts start it at 1,
 * and updates and deletes must match the version the bean holds. A delete sets the version to 0
 * instead of removing the row, and findById reads only rows whose version is above 0.
 */
package com.meltara.common.user.dao;

import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.user.bean.PasswordChangeHistoryBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Every method casts the ICommonBean it receives to PasswordChangeHistoryBean, so passing another
 * bean type fails with a ClassCastException.
 */
public class PasswordChangeHistoryDAO extends CommonDAO {

	/**
	    returns a New ICommonBean
	     
	    @return ICommonBean The CommonBean  
	    
	   */
	@Override
	public ICommonBean getNewEntity() {
		return new PasswordChangeHistoryBean();
	}//End

	/**
	    returns the bean Class
	     
	    @return Class The bean class  
	    
	   */
	@Override
	public Class getBeanClass() {
		return PasswordChangeHistoryBean.class;
	}

	/**
	    Saves the ICommonBean passed
	     
	    @param	pConnection	java.sql.Connection
	    @param	pCommonBean	ICommonBean
	    @param	pAutoFill 	Boolean
	    @throws	SQLException
	    
	   */
	@Override
	public void insert(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {

		PasswordChangeHistoryBean lPasswordChangeHistoryBean =(PasswordChangeHistoryBean)pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
	
		// With auto-fill, the bean is changed in place: it gets a new id from DBHelper's
		// unique-number source keyed by table and column, the current time as creation time, and
		// version 1. Without auto-fill, the caller must already have set these, since they go into
		// the SQL as they stand.
		if (pAutoFill) {
			lPasswordChangeHistoryBean.setId(lDBHelper.getUniqueNumber(pConnection,new String("PasswordChangeHistory.PCHId")));
			lPasswordChangeHistoryBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			lPasswordChangeHistoryBean.setRecordVersion(new Long(1));
		}// End of if

		Statement lStatement=null;

		StringBuffer lSQLStatement = new StringBuffer();
		// The column list and the VALUES list below must stay in the same order; the creator is
		// taken from the bean as is and is never filled here.
		lSQLStatement.append("INSERT INTO passwordchangehistory(PCHId,PCHAUId,PCHPassword,PCHPassword2,PCHRecordCreator,PCHRecordCreateTime,PCHRecordVersion) ");

		lSQLStatement.append("VALUES (");
		lSQLStatement.append(lPasswordChangeHistoryBean.getId()).append(", ");
		lSQLStatement.append(lPasswordChangeHistoryBean.getAUId()).append(", ");
		// Strings and timestamps pass through DBHelper.formatString and formatDate to become SQL
		// literals, while numeric fields are appended directly, so a null number appears as the
		// text null.
		lSQLStatement.append(lDBHelper.formatString(lPasswordChangeHistoryBean.getPassword())).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lPasswordChangeHistoryBean.getPassword2())).append(", ");
		lSQLStatement.append(lPasswordChangeHistoryBean.getRecordCreator()).append(", ");
		lSQLStatement.append(lDBHelper.formatDate(lPasswordChangeHistoryBean.getRecordCreateTime())).append(", ");
		lSQLStatement.append(lPasswordChangeHistoryBean.getRecordVersion()).append(") ");

		try{
			lStatement = pConnection.createStatement();
			// formatSQL is applied to the whole text just before execution, and the finally block
			// closes the statement even when executeUpdate throws.
			lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
		}finally {
			if (lStatement != null)
				lStatement.close();
		}// End of finally
	}//End


	/**
	    Saves the ICommonBean passed using the PreparedStatement
	     
	    @param	pConnection	java.sql.Connection
	    @param	pCommonBean	ICommonBean
	    @param	pAutoFill 	Boolean
	    @throws	SQLException
	    
	   */
	@Override
	public void insertUsingPrepared(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {

		PasswordChangeHistoryBean lPasswordChangeHistoryBean =(PasswordChangeHistoryBean)pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		if (pAutoFill) {
			lPasswordChangeHistoryBean.setId(lDBHelper.getUniqueNumber(pConnection,new String("PasswordChangeHistory.PCHId")));
			lPasswordChangeHistoryBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			lPasswordChangeHistoryBean.setRecordVersion(new Long(1));
		}// End of if

		// The statement is prepared on the connection passed and reused while later calls pass
		// that same connection.
		if (insertStmt==null || insertStmt.getConnection() != pConnection) {
			String lSQLStatement = "INSERT INTO passwordchangehistory(PCHId,PCHAUId,PCHPassword,PCHPassword2,PCHRecordCreator,PCHRecordCreateTime,PCHRecordVersion) VALUES (?,?,?,?,?,?,?)";
			insertStmt = pConnection.prepareStatement(lSQLStatement);
		}//End of if

		// Passing true binds the seven insert values in placeholder order: id, AUId, both
		// passwords, creator, create time and version.
		setPreparedStatementValues(insertStmt, lPasswordChangeHistoryBean, true);
		insertStmt.execute();
	}//End

	/**
	    Updates the ICommonBean passed 
	     
	    @param	pConnection	java.sql.Connection
	    @param	pCommonBean	ICommonBean
	    @throws	SQLException
	    
	   */
	@Override
	public void update(Connection pConnection, ICommonBean pCommonBean) throws SQLException {

		PasswordChangeHistoryBean lPasswordChangeHistoryBean =(PasswordChangeHistoryBean)pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		Statement lStatement=null;

		StringBuffer lSQLStatement = new StringBuffer();
		// The version read here is both the WHERE match and the base for the new value: a bean at
		// version 3 writes version 4 only where the row still has version 3.
		long lRecordVersion = lPasswordChangeHistoryBean.getRecordVersion();
		// The update time is set on the bean before the SQL is built, so it stays set even if the
		// update then fails.
		lPasswordChangeHistoryBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));

		lSQLStatement.append("UPDATE passwordchangehistory SET ");
		lSQLStatement.append("PCHId = ").append(lPasswordChangeHistoryBean.getId()).append(",");
		lSQLStatement.append("PCHAUId = ").append(lPasswordChangeHistoryBean.getAUId()).append(",");
		lSQLStatement.append("PCHPassword = ").append(lDBHelper.formatString(lPasswordChangeHistoryBean.getPassword())).append(", ");
		lSQLStatement.append("PCHPassword2 = ").append(lDBHelper.formatString(lPasswordChangeHistoryBean.getPassword2())).append(", ");
		lSQLStatement.append("PCHRecordUpdator = ").append(lPasswordChangeHistoryBean.getRecordUpdator()).append(",");
		lSQLStatement.append("PCHRecordUpdateTime = ").append(lDBHelper.formatDate(lPasswordChangeHistoryBean.getRecordUpdateTime())).append(", ");
		lSQLStatement.append("PCHRecordVersion = ").append(lRecordVersion + 1).append(" ");

		lSQLStatement.append(" WHERE PCHId = ").append(lPasswordChangeHistoryBean.getId());
		lSQLStatement.append(" AND PCHRecordVersion = ").append(lRecordVersion);

		try{
			lStatement = pConnection.createStatement();
			// When no row changes, the id is absent or its version no longer matches, so an
			// SQLException is thrown and the bean keeps its old version; the bean moves to the new
			// version only on success.
			if (lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString())) < 1)
				throw new SQLException("Stale record updation");
			else
				lPasswordChangeHistoryBean.setRecordVersion(new Long(lRecordVersion + 1));
		}// End of try
		finally {
			if (lStatement != null)
				lStatement.close();
		}// End of finally
		lStatement.close();
	}//End


	/**
	    Updates the ICommonBean passed using PreparedStatement
	     
	    @param	pConnection	java.sql.Connection
	    @param	pCommonBean	ICommonBean
	    @throws	SQLException
	    
	   */
	@Override
	public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException {

		PasswordChangeHistoryBean lPasswordChangeHistoryBean =(PasswordChangeHistoryBean)pCommonBean;
		DBHelper.getInstance();
		long lRecordVersion = lPasswordChangeHistoryBean.getRecordVersion();
		lPasswordChangeHistoryBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
		// Unlike update, the bean moves to the new version before binding, because
		// setPreparedStatementValues binds getRecordVersion() as the SET value and
		// getRecordVersion() - 1 as the WHERE match.
		lPasswordChangeHistoryBean.setRecordVersion(new Long(lRecordVersion + 1));

		// The statement is prepared once per connection and has nine placeholders: seven SET
		// values, then the id and the old version.
		if (updateStmt==null || updateStmt.getConnection() != pConnection) {
			StringBuffer lSQLStatement = new StringBuffer("UPDATE passwordchangehistory SET ");
			lSQLStatement.append("PCHId = ? ,");
			lSQLStatement.append("PCHAUId = ? ,");
			lSQLStatement.append("PCHPassword = ? ,");
			lSQLStatement.append("PCHPassword2 = ? ,");
			lSQLStatement.append("PCHRecordUpdator = ? ,");
			lSQLStatement.append("PCHRecordUpdateTime = ? ,");
			lSQLStatement.append("PCHRecordVersion = ?  ");

			lSQLStatement.append(" WHERE PCHId = ?");
			lSQLStatement.append(" AND PCHRecordVersion = ?");

			updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
		}//End of if

		try{
			setPreparedStatementValues(updateStmt, lPasswordChangeHistoryBean, false);
			if (updateStmt.executeUpdate() < 1)
				throw new SQLException("Stale record updation");
		}//End of try
		catch(SQLException lSQLException) {
			// Any SQLException, including the stale-row one thrown just above, puts the bean back
			// to its old version, so a retry starts from the version it read.
			lPasswordChangeHistoryBean.setRecordVersion(new Long(lRecordVersion));
			throw lSQLException;
		}//End of catch
	}//End

	/**
	    Deletes the ICommonBean passed 
	     
	    @param	pConnection	java.sql.Connection
	    @param	pCommonBean	ICommonBean
	    @throws	SQLException
	    
	   */
	@Override
	public void delete(Connection pConnection, ICommonBean pCommonBean) throws SQLException {

		PasswordChangeHistoryBean lPasswordChangeHistoryBean =(PasswordChangeHistoryBean)pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();
		Statement lStatement=null;

		// Deletion is soft: the row stays and its version becomes 0, which findById filters out.
		// Matching on the bean's current version means deleting a stale bean changes no rows.
		String lSQLStatement = new String(new StringBuilder("UPDATE passwordchangehistory SET PCHRecordVersion = 0 WHERE PCHId = ").append(lPasswordChangeHistoryBean.getId()).append(" AND PCHRecordVersion = ").append(lPasswordChangeHistoryBean.getRecordVersion()).toString());
		lSQLStatement = lDBHelper.formatSQL(lSQLStatement);

		try{
			lStatement = pConnection.createStatement();
			// When no row changes, the id is absent or the version has moved on, and this is
			// reported as an SQLException.
			if (lStatement.executeUpdate(lSQLStatement) < 1)
				throw new SQLException("Stale record deletion");
		}//End of try
		finally {
			if (lStatement != null)
				lStatement.close();
		}//End of finally
	}//End

	/**
	    Deletes the ICommonBean passed using PreparedStatement
	     
	    @param	pConnection	java.sql.Connection
	    @param	pCommonBean	ICommonBean
	    @throws	SQLException
	    
	   */
	@Override
	public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException {

		PasswordChangeHistoryBean lPasswordChangeHistoryBean =(PasswordChangeHistoryBean)pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		// The statement is reused like the other prepared statements while the same connection
		// comes in; unlike insert and update, its SQL text goes through formatSQL before
		// preparing.
		if (deleteStmt==null || deleteStmt.getConnection() != pConnection) {
			String lSQLStatement = new String("UPDATE passwordchangehistory SET PCHRecordVersion = 0 WHERE PCHId = ? AND PCHRecordVersion = ?");
			lSQLStatement = lDBHelper.formatSQL(lSQLStatement);

			deleteStmt = pConnection.prepareStatement(lSQLStatement);
		}//End of if

		// The bean's version is not changed after a successful soft delete, so the bean still
		// holds the version it had before the delete.
		deleteStmt.setLong(1, lPasswordChangeHistoryBean.getId());
		deleteStmt.setLong(2, lPasswordChangeHistoryBean.getRecordVersion());
		if (deleteStmt.executeUpdate() < 1)
			throw new SQLException("Stale record deletion");
	}//End

	/*
	    sets the values for inserting or updating a record.
	    
	    @param pStatement PreparedStatement.
	    @param pPasswordChangeHistoryBean PasswordChangeHistoryBean.
	    @param pInsert boolean value is true if statement is for an insert operation, false if it is for update. 
	    @throws	SQLException 
	   */
	private void setPreparedStatementValues(PreparedStatement pStatement, PasswordChangeHistoryBean pPasswordChangeHistoryBean, boolean pInsert) throws SQLException {

		// lPtr advances once per bound value, so each parameter index depends on which branches
		// run: an insert binds 7 values and an update binds 9.
		int lPtr = 1;
		if (pPasswordChangeHistoryBean.getId() != null)
			pStatement.setLong(lPtr++, pPasswordChangeHistoryBean.getId().longValue());
		else
			pStatement.setNull(lPtr++, java.sql.Types.BIGINT);

		if (pPasswordChangeHistoryBean.getAUId() != null)
			pStatement.setLong(lPtr++, pPasswordChangeHistoryBean.getAUId().longValue());
		else
			pStatement.setNull(lPtr++, java.sql.Types.BIGINT);

		if (pPasswordChangeHistoryBean.getPassword() != null)
			pStatement.setString(lPtr++, pPasswordChangeHistoryBean.getPassword());
		else
			pStatement.setNull(lPtr++, java.sql.Types.VARCHAR);

		if (pPasswordChangeHistoryBean.getPassword2() != null)
			pStatement.setString(lPtr++, pPasswordChangeHistoryBean.getPassword2());
		else
			pStatement.setNull(lPtr++, java.sql.Types.VARCHAR);

		// Creator and create time are bound only for insert, and updator and update time only for
		// update, matching the column list of each statement.
		if (pInsert) {
			if (pPasswordChangeHistoryBean.getRecordCreator() != null)
				pStatement.setLong(lPtr++, pPasswordChangeHistoryBean.getRecordCreator().longValue());
			else
				pStatement.setNull(lPtr++, java.sql.Types.BIGINT);
		}//End of if

		if (pInsert) {
			if (pPasswordChangeHistoryBean.getRecordCreateTime() != null)
				pStatement.setTimestamp(lPtr++, pPasswordChangeHistoryBean.getRecordCreateTime());
			else
				pStatement.setNull(lPtr++, java.sql.Types.TIMESTAMP);
		}//End of if

		if (!pInsert) {
			if (pPasswordChangeHistoryBean.getRecordUpdator() != null)
				pStatement.setLong(lPtr++, pPasswordChangeHistoryBean.getRecordUpdator().longValue());
			else
				pStatement.setNull(lPtr++, java.sql.Types.BIGINT);
		}//End of if

		if (!pInsert) {
			if (pPasswordChangeHistoryBean.getRecordUpdateTime() != null)
				pStatement.setTimestamp(lPtr++, pPasswordChangeHistoryBean.getRecordUpdateTime());
			else
				pStatement.setNull(lPtr++, java.sql.Types.TIMESTAMP);
		}//End of if

		// For an update, this is the version updateUsingPrepared has already incremented, used as
		// the SET value.
		if (pPasswordChangeHistoryBean.getRecordVersion() != null)
			pStatement.setLong(lPtr++, pPasswordChangeHistoryBean.getRecordVersion().longValue());
		else
			pStatement.setNull(lPtr++, java.sql.Types.BIGINT);

		// These are the update's WHERE values: the id again and the version before the increment.
		// For example, a bean at version 4 binds 4 to SET and 3 to WHERE.
		if (!pInsert) {
			pStatement.setLong(lPtr++, pPasswordChangeHistoryBean.getId());
			pStatement.setLong(lPtr++, pPasswordChangeHistoryBean.getRecordVersion() - 1);
		}//End of if
	}//End

	/**
	    Returns a PasswordChangeHistoryBean using the given parameters
	     
	    @param	pConnection	java.sql.Connection
	    @param	pId	Long
	    @throws Exception 
	    @return PasswordChangeHistoryBean 
	   */
	public PasswordChangeHistoryBean findById(Connection pConnection, Long pId) throws Exception {

		// Rows with version 0, left behind by delete, are excluded. The id is appended as text,
		// the query goes to the inherited find, and its result is cast to this bean type.
		String lSql = new StringBuilder("SELECT * FROM passwordchangehistory WHERE PCHRecordVersion > 0 AND PCHId = ").append(pId).toString();
		return (PasswordChangeHistoryBean)find(pConnection, lSql);
	}//End


}//End of PasswordChangeHistoryDAO
