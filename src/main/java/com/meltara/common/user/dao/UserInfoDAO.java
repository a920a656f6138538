/*
 * Maps UserInfoBean objects to the UserInfo table, or to the table set through setTableName, and
 * back. Each write has two forms: one splices DBHelper-formatted literals into a plain Statement,
 * and the other binds values into prepared statements that are cached in fields and rebuilt when
 * the connection changes. UIRecordVersion carries the record's state: an auto-filled insert sets
 * it to 1, each update raises it by one and checks the old value, and a delete sets it to 0. The
 * memory-table loader skips rows whose version is 0 or lower. findById then reads only that
 * in-memory copy through MemoryDBManager and never queries the database.
 */
package com.meltara.common.user.dao;

import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.user.bean.UserInfoBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class UserInfoDAO extends CommonDAO {
  
  public static final String TABLENAME = "UserInfo";
  private String tableName = TABLENAME;
  
  public UserInfoDAO() {
    
  }
  
  /**
   * Every SQL string built after this call uses the new name, and so does the memory-table load.
   * insertAuditLog still writes to UserInfo_A.
   */
  public void setTableName(String pTableName) {
    tableName = pTableName;
  }
  
  public ICommonBean getNewEntity() {
    return (ICommonBean) new UserInfoBean();
  }
  
  public Class getBeanClass() {
    return UserInfoBean.class;    
  }

  /**
   * With pAutoFill, the bean's id, create time and version are overwritten before the SQL is
   * built. The values are appended in column order, and numbers go in as plain text. For example,
   * id 42 and version 1 give "VALUES (42, <contacts>, <create time>, 1)". The statement is closed
   * in finally, even when the execute fails.
   */
  public void insert(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {
    UserInfoBean lUserInfoBean = (UserInfoBean) pCommonBean;
    DBHelper lDBHelper = DBHelper.getInstance();
    
    if (pAutoFill) {
      // The unique number is drawn under the key "<table>.UIId", which is "UserInfo.UIId" by
      // default. A different table name therefore uses a different key.
      lUserInfoBean.setId(lDBHelper.getUniqueNumber(pConnection, tableName + "." + "UIId"));
      lUserInfoBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
      lUserInfoBean.setRecordVersion(new Long(1));
    }  
    
    Statement lStatement = null;
    StringBuffer lSQLStatement = new StringBuffer();
    lSQLStatement.append("INSERT INTO " + tableName + "(UIId,UIContacts,UIRecordCreateTime,UIRecordVersion) VALUES (");

    lSQLStatement.append(lUserInfoBean.getId()).append(", "); 
    lSQLStatement.append(lDBHelper.formatString(lUserInfoBean.getContacts())).append(", ");
    lSQLStatement.append(lDBHelper.formatDate(lUserInfoBean.getRecordCreateTime())).append(", ");
    lSQLStatement.append(lUserInfoBean.getRecordVersion()).append(") ");  
			
	 try {
      lStatement = pConnection.createStatement();
      lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
	 } finally {
      if (lStatement != null) lStatement.close();
	 }
  }
  
  /**
   * The same auto-fill as insert is done here. setPreparedStatementValues in insert mode then
   * binds four parameters: id, contacts, create time and version. The statement is left open so
   * that later calls can reuse it.
   */
  public void insertUsingPrepared(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {
    UserInfoBean lUserInfoBean = (UserInfoBean) pCommonBean;
    DBHelper lDBHelper = DBHelper.getInstance();
    
    if (pAutoFill) {
      lUserInfoBean.setId(lDBHelper.getUniqueNumber(pConnection, tableName + "." + "UIId"));
      lUserInfoBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
      lUserInfoBean.setRecordVersion(new Long(1)); 
    }  

	// The statement is reused, with the table name it was built with, while later calls pass the
	// same connection.
	if (insertStmt == null || insertStmt.isClosed() || insertStmt.getConnection() != pConnection) {
      String lSQLStatement = "INSERT INTO " + tableName + "(UIId,UIContacts,UIRecordCreateTime,UIRecordVersion) VALUES ";
      lSQLStatement += "(?,?,?,?)";
				
      insertStmt = pConnection.prepareStatement(lSQLStatement);
	}
	setPreparedStatementValues(insertStmt, lUserInfoBean, true);   
	insertStmt.execute();
  }
  
  /**
   * The version is optimistic. SET writes the old version plus one, and WHERE matches only the old
   * version. For example, a bean at version 3 gives "SET ... UIRecordVersion = 4 WHERE UIId = ..
   * AND UIRecordVersion = 3".
   */
  public void update(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
    UserInfoBean lUserInfoBean = (UserInfoBean) pCommonBean;
    DBHelper lDBHelper = DBHelper.getInstance();
    
    Statement lStatement = null;
    StringBuffer lSQLStatement = new StringBuffer();

    long lRecordVersion = lUserInfoBean.getRecordVersion();
    // The update time is set on the bean before the statement runs. It stays changed even if the
    // update then fails.
    lUserInfoBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));

    lSQLStatement.append("UPDATE " + tableName + " SET ");				
    lSQLStatement.append("UIId = " + lUserInfoBean.getId());
	 lSQLStatement.append(",");
    lSQLStatement.append("UIContacts = " + lDBHelper.formatString(lUserInfoBean.getContacts()) + ", "); 
    lSQLStatement.append("UIRecordUpdator = " + lUserInfoBean.getRecordUpdator());
	 lSQLStatement.append(",");	
    lSQLStatement.append("UIRecordUpdateTime = " + lDBHelper.formatDate(lUserInfoBean.getRecordUpdateTime()) + ", "); 
    lSQLStatement.append("UIRecordVersion = " + (lRecordVersion + 1) + " "); 

    lSQLStatement.append(" WHERE UIId = " + lUserInfoBean.getId()); 
    lSQLStatement.append(" AND UIRecordVersion = " + lRecordVersion); 

    try {
      lStatement = pConnection.createStatement();
      // No matching row means another writer has already raised the version, or the row is gone.
      // The bean's version is only raised after this check passes.
      if (lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString())) < 1) {
        throw new SQLException("Stale record updation");  
      }
      lUserInfoBean.setRecordVersion(new Long(lRecordVersion + 1));
	}
	finally {
      if (lStatement != null) lStatement.close();
	 }
	 lStatement.close();
  }
  
  /**
   * The bean's version is raised before binding. setPreparedStatementValues binds it as the new
   * SET value and subtracts one to get the WHERE value. The catch block undoes the raise on any
   * SQLException, including a failure to bind.
   */
  public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
    UserInfoBean lUserInfoBean = (UserInfoBean) pCommonBean;
    DBHelper lDBHelper = DBHelper.getInstance();
    
    long lRecordVersion = lUserInfoBean.getRecordVersion();
    lUserInfoBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
    lUserInfoBean.setRecordVersion(new Long(lRecordVersion + 1));
		
    if (updateStmt == null || updateStmt.isClosed() || updateStmt.getConnection() != pConnection) {
      StringBuffer lSQLStatement = new StringBuffer();
      lSQLStatement.append("UPDATE " + tableName + " SET ");
				
      lSQLStatement.append("UIId = ? ,"); 

      lSQLStatement.append("UIContacts = ? ,");

      lSQLStatement.append("UIRecordUpdator = ? ,");	
      lSQLStatement.append("UIRecordUpdateTime = ? ,"); 
      lSQLStatement.append("UIRecordVersion = ?  "); 

      lSQLStatement.append(" WHERE UIId = ?"); 
      lSQLStatement.append(" AND UIRecordVersion = ?");
			
      updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
	}
	try {
      // Update mode binds seven parameters in this order: id, contacts, updator, update time, new
      // version, WHERE id, WHERE version.
      setPreparedStatementValues(updateStmt, lUserInfoBean, false);   
      if (updateStmt.executeUpdate() < 1) {
        throw new SQLException("Stale record updation");  
      }
    } catch( SQLException lSQLException ){
      // restore the version the bean had before the failed update
      lUserInfoBean.setRecordVersion(new Long(lRecordVersion));
      throw lSQLException;
    }
  }

  /**
   * This soft delete has no version check, so it marks the row deleted whatever its current
   * version is. It writes the updator and update time the bean already holds, because neither is
   * stamped here. An exception is thrown only when no row has that id.
   */
  public void delete(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
    UserInfoBean lUserInfoBean = (UserInfoBean) pCommonBean;
    DBHelper lDBHelper = DBHelper.getInstance();
    
    Statement lStatement = null;

    // soft delete: a record version of 0 marks the row as deleted
    String lSQLStatement = "UPDATE " + tableName + " SET UIRecordVersion = 0";
    lSQLStatement += ",UIRecordUpdator = " + lUserInfoBean.getRecordUpdator();
    lSQLStatement += ",UIRecordUpdateTime = " + lDBHelper.formatDate(lUserInfoBean.getRecordUpdateTime());
    lSQLStatement += " WHERE UIId = " + lUserInfoBean.getId();  
    lSQLStatement = lDBHelper.formatSQL(lSQLStatement);

    try {
       lStatement = pConnection.createStatement();
       if (lStatement.executeUpdate(lSQLStatement) < 1) {
         throw new SQLException("Stale record deletion");  
       }
    } finally {
      if (lStatement != null) lStatement.close();
    }
  }

  /**
   * Unlike delete, this form deletes only when the bean's version still matches the row's. It
   * leaves the updator and update time columns alone and does not change the bean's version.
   */
  public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
    UserInfoBean lUserInfoBean = (UserInfoBean) pCommonBean;
    DBHelper lDBHelper = DBHelper.getInstance();
    
    if (deleteStmt == null || deleteStmt.isClosed() || deleteStmt.getConnection() != pConnection) {
      String lSQLStatement = "UPDATE " + tableName + " SET " + " UIRecordVersion = 0";
      lSQLStatement += " WHERE UIId = ?" ; 
      lSQLStatement += " AND UIRecordVersion = ?";
      lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
      deleteStmt = pConnection.prepareStatement(lSQLStatement);
    }
		
    if (lUserInfoBean.getId() != null) {
      deleteStmt.setLong(1,lUserInfoBean.getId().longValue());
    } else {  	 	 	    
      deleteStmt.setNull(1,java.sql.Types.BIGINT); 	 	 	 	 
    }  
    // getRecordVersion() is unboxed here, so the bean must hold a version.
    deleteStmt.setLong(2,lUserInfoBean.getRecordVersion()); 	 	 	 
    if (deleteStmt.executeUpdate() < 1) {
      throw new SQLException("Stale record deletion");  
    }	 
  }
  
  /**
   * The insert has no column list, so the values must follow UserInfo_A's column order. That order
   * is the six bean columns, then the action, the audit time and pLoginId. The audit time is the
   * moment of this call, not a time taken from the bean.
   */
  public void insertAuditLog(Connection pConnection, ICommonBean pCommonBean, String pLoginId, String pAction) throws SQLException {
    UserInfoBean lUserInfoBean = (UserInfoBean) pCommonBean;
    DBHelper lDBHelper = DBHelper.getInstance();
    
    Statement lStatement = null;
    StringBuffer lSQLStatement = new StringBuffer();
    
    Timestamp lAuditTime = new Timestamp(System.currentTimeMillis());

    lSQLStatement.append("INSERT INTO UserInfo_A" + " VALUES (");
    lSQLStatement.append(lUserInfoBean.getId()).append(",");
    lSQLStatement.append(lDBHelper.formatString(lUserInfoBean.getContacts())).append(",");
    lSQLStatement.append(lDBHelper.formatDate(lUserInfoBean.getRecordCreateTime())).append(",");
    lSQLStatement.append(lUserInfoBean.getRecordUpdator()).append(",");
    lSQLStatement.append(lDBHelper.formatDate(lUserInfoBean.getRecordUpdateTime())).append(",");
    lSQLStatement.append(lUserInfoBean.getRecordVersion()).append(",");

    lSQLStatement.append(lDBHelper.formatString(pAction)).append(",");
    lSQLStatement.append(lDBHelper.formatDate(lAuditTime)).append(",");
    lSQLStatement.append(lDBHelper.formatString(pLoginId)).append(")");  
				
	 try {
      lStatement = pConnection.createStatement();
      lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
	 } finally {
      if (lStatement != null) lStatement.close();
	 }
  }
  
  /**
   * lPtr advances only for the fields bound in the current mode. The parameter indexes therefore
   * follow the placeholder order of the insert or the update SQL. A null field in the SET part is
   * bound as SQL NULL with a matching JDBC type.
   */
  private void setPreparedStatementValues(PreparedStatement pStatement, UserInfoBean pUserInfoBean, boolean pInsert) throws SQLException {
    int lPtr = 1;
    if(pUserInfoBean.getId() != null) {
      pStatement.setLong(lPtr++,pUserInfoBean.getId().longValue());
    } else {  	 	 	 
      pStatement.setNull(lPtr++,java.sql.Types.BIGINT); 		
    }  

    if(pUserInfoBean.getContacts() != null) {
      pStatement.setString(lPtr++,pUserInfoBean.getContacts());
    } else {  	 	 	 
      pStatement.setNull(lPtr++,java.sql.Types.VARCHAR); 		
    }  

    if (pInsert) {
      if(pUserInfoBean.getRecordCreateTime() != null) {
        pStatement.setTimestamp(lPtr++,pUserInfoBean.getRecordCreateTime());
      } else {  	 	 	 
        pStatement.setNull(lPtr++,java.sql.Types.TIMESTAMP); 		
      }  
    }
    if (!pInsert) {
      if(pUserInfoBean.getRecordUpdator() != null) {
        pStatement.setLong(lPtr++,pUserInfoBean.getRecordUpdator().longValue());
      } else {  	 	 	 
        pStatement.setNull(lPtr++,java.sql.Types.BIGINT); 		
      }  
    }

    if (!pInsert) {
      if(pUserInfoBean.getRecordUpdateTime() != null) {
        pStatement.setTimestamp(lPtr++,pUserInfoBean.getRecordUpdateTime());
      } else {  	 	 	 
        pStatement.setNull(lPtr++,java.sql.Types.TIMESTAMP); 		
      }  
    }
  
    if(pUserInfoBean.getRecordVersion() != null) {
      pStatement.setLong(lPtr++,pUserInfoBean.getRecordVersion().longValue());
    } else {  	 	 	 
      pStatement.setNull(lPtr++,java.sql.Types.BIGINT); 		
    }  

    if (!pInsert) {
      // WHERE clause: id and the version before the increment
      pStatement.setLong(lPtr++, pUserInfoBean.getId()); 	 	 	 
      // Both values are unboxed from Long, so a null id or version fails here and is not bound as
      // NULL. For example, a bean raised to version 4 matches WHERE UIRecordVersion = 3.
      pStatement.setLong(lPtr++, pUserInfoBean.getRecordVersion() - 1L); 	 	 	 
    }
  }
  
  public MemoryTable getMemoryTable(Connection pConnection) throws Exception {
    // A new table is created under UserInfoBean.ENTITY_NAME on each call.
    MemoryTable lMemoryTable = new MemoryTable(UserInfoBean.ENTITY_NAME, UserInfoBean.class);
    return getMemoryTable(pConnection, lMemoryTable);
  }
  
  public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable) throws Exception {
    String lSql = "SELECT * FROM " + tableName;
    // Soft-deleted rows, which have version 0, are left out of the load.
    lSql += " WHERE UIRecordVersion > 0";
    return getMemoryTable(pConnection, pMemoryTable, lSql);
   }   
   
  /**
   * pSql comes from the caller, so it decides which rows are loaded. The UIId index is added to
   * the given table before any rows go in. Rows are then added in the order the collection returns
   * them.
   */
  public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable, String pSql) throws Exception {
    MemoryTable lMemoryTable = pMemoryTable;
    lMemoryTable.addIndex("UIId", true, new int[] {0});

    CommonCollection lCollection = getNewCollection(true, false);
    findCollection(pConnection, pSql, lCollection);
    
    int lSize = lCollection.size();
    for(int lPtr = 0; lPtr < lSize; lPtr ++) {
      UserInfoBean lUserInfoBean = (UserInfoBean) lCollection.getBean(lPtr);
      lMemoryTable.addRow(lUserInfoBean);
    } 
    return lMemoryTable;
  }
  
  /**
   * The lookup is done in the table registered with MemoryDBManager, and pConnection is not used.
   * The result is only as current as the last load into that table.
   */
  public UserInfoBean findById(Connection pConnection,  Long pId) throws Exception {
    MemoryTable lUserInfoTable = MemoryDBManager.getInstance().getTable(UserInfoBean.ENTITY_NAME);
    UserInfoBean lUserInfoBean = (UserInfoBean) lUserInfoTable.selectSingleRow("UIId", new Long[] {pId});
    return lUserInfoBean;
  }
}
