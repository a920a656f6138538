/*
 * Persists MessageDataBean rows to a configurable table, by default MessageData, through SQL text
 * built by concatenation and through prepared statements that are cached on the DAO and reused
 * while the connection stays the same. Updates use optimistic locking on MDRecordVersion: the
 * WHERE clause matches the version the bean holds and the row gets that version plus one, so an
 * update that touches no row is reported as a stale-record SQLException. Deletes set
 * MDRecordVersion to 0 instead of removing the row, and findById only returns rows whose version
 * is above 0. Audit rows go to MessageData_A with the action, time and login added.
 */
package com.meltara.common.messaging.dao;

import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.messaging.bean.MessageDataBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

public class MessageDataDAO extends CommonDAO {
  public static final String TABLENAME = "MessageData";
  
  /**
   * Table that every statement here targets except the audit insert, which always writes to
   * MessageData_A.
   */
  private String tableName = TABLENAME;
  
  /**
   * Statements already cached keep the table name they were prepared with, because the reuse
   * checks look only at whether a statement exists, is closed, or has another connection.
   */
  public void setTableName(String pTableName) {
    tableName = pTableName;
  }
  
  /**
   * Returns a fresh, empty MessageDataBean on each call.
   */
  public ICommonBean getNewEntity() {
    return new MessageDataBean();
  }

  public Class getBeanClass() {
    return MessageDataBean.class;
  }

  /**
   * Builds one INSERT as literal text and runs it on a new Statement, which the finally block
   * closes even when the update fails. MDRecordUpdator is not in the column list, so an insert
   * never writes it.
   */
  public void insert(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {
    MessageDataBean lMessageDataBean = (MessageDataBean) pCommonBean;
    DBHelper         lDBHelper       = DBHelper.getInstance();

    // With pAutoFill the bean gets its id from DBHelper.getUniqueNumber under the key tableName +
    // ".MDId" ("MessageData.MDId" by default) and starts at version 1, so its first update matches
    // version 1 and writes 2. Without it, the id and version already on the bean are used as they
    // are.
    if (pAutoFill) {
      lMessageDataBean.setId(lDBHelper.getUniqueNumber(pConnection, tableName + "." + "MDId"));
      lMessageDataBean.setRecordVersion(new Long(1));
    }

    Statement    lStatement    = null;
    StringBuffer lSQLStatement = new StringBuffer();
    // The column order here must match the order of the appends below: twelve columns and twelve
    // values.
    lSQLStatement.append("INSERT INTO " + tableName + "(MDId,MDReferenceKey,MDType,MDData1,MDData2,MDData3,MDTemplate,MDStatus,MDCount,MDRecordCreator,MDRecordTime,MDRecordVersion) VALUES (");
    lSQLStatement.append(lMessageDataBean.getId()).append(", ");
    lSQLStatement.append(lDBHelper.formatString(lMessageDataBean.getReferenceKey())).append(", ");
    lSQLStatement.append(lDBHelper.formatString(lMessageDataBean.getType())).append(", ");
    lSQLStatement.append(lDBHelper.formatString(lMessageDataBean.getData1())).append(", ");
    lSQLStatement.append(lDBHelper.formatString(lMessageDataBean.getData2())).append(", ");
    lSQLStatement.append(lDBHelper.formatString(lMessageDataBean.getData3())).append(", ");
    lSQLStatement.append(lDBHelper.formatString(lMessageDataBean.getTemplate())).append(", ");
    lSQLStatement.append(lDBHelper.formatString(lMessageDataBean.getStatus())).append(", ");
    // Count, creator and version are appended without formatting; a null one becomes the text
    // null, which SQL reads as NULL.
    lSQLStatement.append(lMessageDataBean.getCount()).append(", ");
    lSQLStatement.append(lMessageDataBean.getRecordCreator()).append(", ");
    lSQLStatement.append(lDBHelper.formatDate(lMessageDataBean.getRecordTime())).append(", ");
    lSQLStatement.append(lMessageDataBean.getRecordVersion()).append(") ");

    try {
      lStatement = pConnection.createStatement();
      lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
    } finally {
      if (lStatement != null) lStatement.close();
    }
  }

  /**
   * Same insert as insert(), but bound through the cached insertStmt, which stays open after
   * executing so the next call on the same connection can reuse it.
   */
  public void insertUsingPrepared(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException {
    MessageDataBean lMessageDataBean = (MessageDataBean) pCommonBean;
    DBHelper         lDBHelper       = DBHelper.getInstance();

    if (pAutoFill) {
      lMessageDataBean.setId(lDBHelper.getUniqueNumber(pConnection, tableName + "." + "MDId"));
      lMessageDataBean.setRecordVersion(new Long(1));
    }

    // Prepares again when no statement exists yet, it was closed, or it belongs to another
    // connection, since a PreparedStatement runs only on the connection that created it.
    if (insertStmt == null || insertStmt.isClosed() || insertStmt.getConnection() != pConnection) {
      String lSQLStatement = "INSERT INTO " + tableName + "(MDId,MDReferenceKey,MDType,MDData1,MDData2,MDData3,MDTemplate,MDStatus,MDCount,MDRecordCreator,MDRecordTime,MDRecordVersion) VALUES " 
        + "("
      + "?,?,?,?,?,?,?,?,?,?,?,?"
     
        + ")";
      insertStmt = pConnection.prepareStatement(lSQLStatement);
    }

    // With pInsert true, twelve values are bound: the creator goes in slot 10 to match
    // MDRecordCreator, and no updator is bound.
    setPreparedStatementValues(insertStmt, lMessageDataBean, true);
    insertStmt.execute();
  }

  /**
   * Optimistic update: for a bean at version 3 the text ends with MDRecordVersion = 4 WHERE MDId =
   * id AND MDRecordVersion = 3. If another writer has already moved the row to 4, or a delete set
   * it to 0, no row matches, the count is 0 and a Stale record updation SQLException is thrown
   * while the bean keeps 3. On success the bean moves to 4 so it matches the row for its next
   * update.
   */
  public void update(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
    MessageDataBean lMessageDataBean = (MessageDataBean) pCommonBean;
    DBHelper         lDBHelper       = DBHelper.getInstance();

    Statement    lStatement    = null;
    StringBuffer lSQLStatement = new StringBuffer();
    // The bean must carry a version; a null one throws NullPointerException before any SQL is
    // built.
    long         lRecordVersion = lMessageDataBean.getRecordVersion().longValue();

    lSQLStatement.append("UPDATE " + tableName + " SET ");
    lSQLStatement.append("MDId = ").append(lMessageDataBean.getId()).append(",");
    lSQLStatement.append("MDReferenceKey = ").append(lDBHelper.formatString(lMessageDataBean.getReferenceKey())).append(", ");
    lSQLStatement.append("MDType = ").append(lDBHelper.formatString(lMessageDataBean.getType())).append(", ");
    lSQLStatement.append("MDData1 = ").append(lDBHelper.formatString(lMessageDataBean.getData1())).append(", ");
    lSQLStatement.append("MDData2 = ").append(lDBHelper.formatString(lMessageDataBean.getData2())).append(", ");
    lSQLStatement.append("MDData3 = ").append(lDBHelper.formatString(lMessageDataBean.getData3())).append(", ");
    lSQLStatement.append("MDTemplate = ").append(lDBHelper.formatString(lMessageDataBean.getTemplate())).append(", ");
    lSQLStatement.append("MDStatus = ").append(lDBHelper.formatString(lMessageDataBean.getStatus())).append(", ");
    lSQLStatement.append("MDCount = ").append(lMessageDataBean.getCount()).append(",");
    // The updator and time are rewritten, but MDRecordCreator keeps the value written at insert.
    lSQLStatement.append("MDRecordUpdator = ").append(lMessageDataBean.getRecordUpdator()).append(",");
    lSQLStatement.append("MDRecordTime = ").append(lDBHelper.formatDate(lMessageDataBean.getRecordTime())).append(", ");
    lSQLStatement.append("MDRecordVersion = ").append(lRecordVersion + 1).append(" ");
    
    lSQLStatement.append(" WHERE MDId = ").append(lMessageDataBean.getId());
    lSQLStatement.append(" AND MDRecordVersion = ").append(lRecordVersion);

    try {
      lStatement = pConnection.createStatement();
      if (lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString())) < 1) {
        throw new SQLException("Stale record updation");
      } else {
        lMessageDataBean.setRecordVersion(new Long(lRecordVersion + 1));
      }
    } finally {
      if (lStatement != null) lStatement.close();
    }
    lStatement.close();
  }

  /**
   * Bumps the bean's version before binding, because setPreparedStatementValues binds the bean's
   * version as the new value and that value minus one as the expected one: from version 3, slot 12
   * gets 4 and slot 14 gets 3.
   */
  public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
    MessageDataBean lMessageDataBean = (MessageDataBean) pCommonBean;
    DBHelper.getInstance();
    long             lRecordVersion = lMessageDataBean.getRecordVersion().longValue();

    lMessageDataBean.setRecordVersion(new Long(lRecordVersion + 1));

    // Prepared again under the same null, closed or other-connection rule as insertStmt.
    if (updateStmt == null || updateStmt.isClosed() || updateStmt.getConnection() != pConnection) {
      StringBuffer lSQLStatement = new StringBuffer("UPDATE " + tableName + " SET ");
      lSQLStatement.append("MDId = ? ,");
      lSQLStatement.append("MDReferenceKey = ? ,");
      lSQLStatement.append("MDType = ? ,");
      lSQLStatement.append("MDData1 = ? ,");
      lSQLStatement.append("MDData2 = ? ,");
      lSQLStatement.append("MDData3 = ? ,");
      lSQLStatement.append("MDTemplate = ? ,");
      lSQLStatement.append("MDStatus = ? ,");
      lSQLStatement.append("MDCount = ? ,");
      lSQLStatement.append("MDRecordUpdator = ? ,");
      lSQLStatement.append("MDRecordTime = ? ,");
      // Fourteen placeholders: twelve SET values, then the id and old version for the WHERE
      // clause, in the order setPreparedStatementValues fills them.
      lSQLStatement.append("MDRecordVersion = ?  ");
      lSQLStatement.append(" WHERE MDId = ?");
      lSQLStatement.append(" AND MDRecordVersion = ?");

      updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
    }

    try {
      setPreparedStatementValues(updateStmt, lMessageDataBean, false);
      if (updateStmt.executeUpdate() < 1) {
        throw new SQLException("Stale record updation");
      }
    } catch (SQLException lSQLException) {
      lMessageDataBean.setRecordVersion(new Long(lRecordVersion));
      throw lSQLException;
    }
  }

  /**
   * Marks the row deleted by setting MDRecordVersion to 0 and recording the updator. The WHERE
   * clause matches on MDId alone, so the bean's version is not checked and a row already at 0
   * still counts as updated. Zero rows, as when no row has that id, throws Stale record deletion.
   */
  public void delete(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
    MessageDataBean lMessageDataBean = (MessageDataBean) pCommonBean;
    DBHelper         lDBHelper       = DBHelper.getInstance();

    Statement lStatement    = null;
    String    lSQLStatement = "UPDATE " + tableName + " SET MDRecordVersion = 0" + ",MDRecordUpdator = " + lMessageDataBean.getRecordUpdator() + " WHERE MDId = " + lMessageDataBean.getId();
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
   * Prepared form of the delete that also requires the row to be at the bean's version, so a row
   * changed since the bean was read is left alone and Stale record deletion is thrown. It does not
   * write MDRecordUpdator, and the bean keeps its old version after the row moves to 0.
   */
  public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException {
    MessageDataBean lMessageDataBean = (MessageDataBean) pCommonBean;
    DBHelper         lDBHelper       = DBHelper.getInstance();

    if (deleteStmt == null || deleteStmt.isClosed() || deleteStmt.getConnection() != pConnection) {
      String lSQLStatement = "UPDATE " + tableName + " SET " + " MDRecordVersion = 0" + " WHERE MDId = ?" + " AND MDRecordVersion = ?";
      lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
      deleteStmt = pConnection.prepareStatement(lSQLStatement);
    }

    if (lMessageDataBean.getId() != null) {
      deleteStmt.setLong(1, lMessageDataBean.getId().longValue());
    } else {
      deleteStmt.setNull(1, Types.BIGINT);
    }
    // The version must be non-null; unlike the id, it has no setNull branch.
    deleteStmt.setLong(2, lMessageDataBean.getRecordVersion().longValue());

    if (deleteStmt.executeUpdate() < 1) {
      throw new SQLException("Stale record deletion");
    }
  }

  /**
   * Writes a snapshot of the bean plus pAction, the current time and pLoginId into MessageData_A.
   * No column names are given, so the sixteen values must follow that table's column order
   * exactly: thirteen bean values including both creator and updator, then action, audit time and
   * login.
   */
  public void insertAuditLog(Connection pConnection, ICommonBean pCommonBean, String pLoginId, String pAction) throws SQLException {
    MessageDataBean lMessageDataBean = (MessageDataBean) pCommonBean;
    DBHelper         lDBHelper       = DBHelper.getInstance();

    Statement    lStatement    = null;
    StringBuffer lSQLStatement = new StringBuffer();
    // The audit time comes from this JVM's clock at call time, not from the bean's MDRecordTime.
    Timestamp    lAuditTime    = new Timestamp(System.currentTimeMillis());

    lSQLStatement.append("INSERT INTO MessageData_A VALUES (");
    lSQLStatement.append(lMessageDataBean.getId()).append(",");
    lSQLStatement.append(lDBHelper.formatString(lMessageDataBean.getReferenceKey())).append(",");
    lSQLStatement.append(lDBHelper.formatString(lMessageDataBean.getType())).append(",");
    lSQLStatement.append(lDBHelper.formatString(lMessageDataBean.getData1())).append(",");
    lSQLStatement.append(lDBHelper.formatString(lMessageDataBean.getData2())).append(",");
    lSQLStatement.append(lDBHelper.formatString(lMessageDataBean.getData3())).append(",");
    lSQLStatement.append(lDBHelper.formatString(lMessageDataBean.getTemplate())).append(",");
    lSQLStatement.append(lDBHelper.formatString(lMessageDataBean.getStatus())).append(",");
    lSQLStatement.append(lMessageDataBean.getCount()).append(",");
    lSQLStatement.append(lMessageDataBean.getRecordCreator()).append(",");
    lSQLStatement.append(lMessageDataBean.getRecordUpdator()).append(",");
    lSQLStatement.append(lDBHelper.formatDate(lMessageDataBean.getRecordTime())).append(",");
    lSQLStatement.append(lMessageDataBean.getRecordVersion()).append(",");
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
   * Fills parameters in column order, with lPtr counting from 1; each null field is bound through
   * setNull with its SQL type so that later slots never shift. pInsert selects the creator for
   * inserts or the updator for updates in slot 10, and for updates adds the WHERE values in slots
   * 13 and 14.
   */
  private void setPreparedStatementValues(PreparedStatement pStatement, MessageDataBean pMessageDataBean, boolean pInsert) throws SQLException {
    int lPtr = 1;

    if (pMessageDataBean.getId() != null) {
      pStatement.setLong(lPtr++, pMessageDataBean.getId().longValue());
    } else {
      pStatement.setNull(lPtr++, Types.BIGINT);
    }

    if (pMessageDataBean.getReferenceKey() != null) {
      pStatement.setString(lPtr++, pMessageDataBean.getReferenceKey());
    } else {
      pStatement.setNull(lPtr++, Types.VARCHAR);
    }

    if (pMessageDataBean.getType() != null) {
      pStatement.setString(lPtr++, pMessageDataBean.getType());
    } else {
      pStatement.setNull(lPtr++, Types.VARCHAR);
    }

    if (pMessageDataBean.getData1() != null) {
      pStatement.setString(lPtr++, pMessageDataBean.getData1());
    } else {
      pStatement.setNull(lPtr++, Types.VARCHAR);
    }

    if (pMessageDataBean.getData2() != null) {
      pStatement.setString(lPtr++, pMessageDataBean.getData2());
    } else {
      pStatement.setNull(lPtr++, Types.VARCHAR);
    }

    if (pMessageDataBean.getData3() != null) {
      pStatement.setString(lPtr++, pMessageDataBean.getData3());
    } else {
      pStatement.setNull(lPtr++, Types.VARCHAR);
    }

    if (pMessageDataBean.getTemplate() != null) {
      pStatement.setString(lPtr++, pMessageDataBean.getTemplate());
    } else {
      pStatement.setNull(lPtr++, Types.VARCHAR);
    }

    if (pMessageDataBean.getStatus() != null) {
      pStatement.setString(lPtr++, pMessageDataBean.getStatus());
    } else {
      pStatement.setNull(lPtr++, Types.VARCHAR);
    }

    if (pMessageDataBean.getCount() != null) {
      pStatement.setLong(lPtr++, pMessageDataBean.getCount().longValue());
    } else {
      pStatement.setNull(lPtr++, Types.BIGINT);
    }

    if (pInsert) {
      if (pMessageDataBean.getRecordCreator() != null) {
        pStatement.setLong(lPtr++, pMessageDataBean.getRecordCreator().longValue());
      } else {
        pStatement.setNull(lPtr++, Types.BIGINT);
      }
    }

    if (!pInsert) {
      if (pMessageDataBean.getRecordUpdator() != null) {
        pStatement.setLong(lPtr++, pMessageDataBean.getRecordUpdator().longValue());
      } else {
        pStatement.setNull(lPtr++, Types.BIGINT);
      }
    }

    if (pMessageDataBean.getRecordTime() != null) {
      pStatement.setTimestamp(lPtr++, pMessageDataBean.getRecordTime());
    } else {
      pStatement.setNull(lPtr++, Types.TIMESTAMP);
    }

    if (pMessageDataBean.getRecordVersion() != null) {
      pStatement.setLong(lPtr++, pMessageDataBean.getRecordVersion().longValue());
    } else {
      pStatement.setNull(lPtr++, Types.BIGINT);
    }
    // The expected version is the bean's version minus one because updateUsingPrepared has already
    // incremented it; the id must be non-null here, unlike in slot 1.
    if (!pInsert) {
      pStatement.setLong(lPtr++, pMessageDataBean.getId().longValue());
      pStatement.setLong(lPtr++, pMessageDataBean.getRecordVersion().longValue() - 1);
    }
  }

  /**
   * Rows at version 0, which both delete methods produce, are excluded. A null pId makes the text
   * MDId = null, which matches no row.
   */
  public MessageDataBean findById(Connection pConnection, Long pId) throws Exception {
    String lSql = "SELECT * FROM " + tableName + " WHERE MDRecordVersion > 0 AND MDId = " + pId;
    return (MessageDataBean) super.find(pConnection, lSql);
  }
}
