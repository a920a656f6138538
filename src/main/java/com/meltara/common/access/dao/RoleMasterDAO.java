package com.meltara.common.access.dao;

import com.meltara.common.access.bean.RoleMasterBean;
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
import java.sql.Types;

/**
 * <p>DAO class for the Entity: Role Master. </p>
 */
public class RoleMasterDAO extends CommonDAO {

	/**
	 * <p>Instantiate a new, empty RoleMaster Bean. </p>
	 *
	 * @return      the new RoleMaster bean
	 */
	@Override
	public ICommonBean getNewEntity() {
		return new RoleMasterBean();
	}

	@Override
	public Class getBeanClass() {
		return RoleMasterBean.class;
	}

	/**
	 * Insert one row into the database for the given RoleMasterBean using a simple statement.
	 *
	 * @param     pConnection   the Connection to use for executing the database commands
	 * @param     pCommonBean   the Bean containing the attributes to insert into the table
	 * @param     pAutoFill     should the creation info fields be filled by the DAO
	 *
	 * @exception  SQLException
	 */
	@Override
	public void insert(
					   Connection       pConnection,
					   ICommonBean pCommonBean,
					   boolean          pAutoFill)
				throws SQLException {

		RoleMasterBean lRoleMasterBean = (RoleMasterBean) pCommonBean;

		DBHelper lDBHelper = DBHelper.getInstance();

		// Generate the Id and creation info when auto fill is requested
		if (pAutoFill) {
			lRoleMasterBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("RoleMaster.RMId")));
			lRoleMasterBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			lRoleMasterBean.setRecordVersion(new Long(1));
		}

		Statement      lStatement  = null;
		StringBuffer   lSQLStatement = new StringBuffer();

		lSQLStatement.append("INSERT INTO rolemaster" + "(RMId,RMName,RMCategory,RMOwner,RMDesc,RMStatus,RMRecordCreator,RMRecordCreateTime,RMRecordVersion) VALUES (");

		lSQLStatement.append(lRoleMasterBean.getId()) .append(", ");
		lSQLStatement.append(lDBHelper.formatString(lRoleMasterBean.getName())) .append(", ");
		lSQLStatement.append(lDBHelper.formatString(lRoleMasterBean.getCategory())) .append(", ");
		lSQLStatement.append(lDBHelper.formatString(lRoleMasterBean.getOwner())) .append(", ");
		lSQLStatement.append(lDBHelper.formatString(lRoleMasterBean.getDesc())) .append(", ");
		lSQLStatement.append(lRoleMasterBean.getStatus()) .append(", ");
		lSQLStatement.append(lRoleMasterBean.getRecordCreator()) .append(", ");
		lSQLStatement.append(lDBHelper.formatDate(lRoleMasterBean.getRecordCreateTime())) .append(", ");
		lSQLStatement.append(lRoleMasterBean.getRecordVersion()) .append(") ");

		try {
			lStatement = pConnection.createStatement();
			lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
		} finally {
			if (lStatement != null) lStatement.close();
		}
	}

	/**
	 * Insert one row into the database for the given RoleMasterBean using a prepared statement.
	 *
	 * @param     pConnection   the Connection to use for executing the database commands
	 * @param     pCommonBean   the Bean containing the attributes to insert into the table
	 * @param     pAutoFill     should the creation info fields be filled by the DAO
	 *
	 * @exception  SQLException
	 */
	@Override
	public void insertUsingPrepared(
					   Connection       pConnection,
					   ICommonBean pCommonBean,
					   boolean          pAutoFill)
				throws SQLException {

		RoleMasterBean lRoleMasterBean = (RoleMasterBean) pCommonBean;

		DBHelper lDBHelper = DBHelper.getInstance();

		// Generate the Id and creation info when auto fill is requested
		if (pAutoFill) {
			lRoleMasterBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("RoleMaster.RMId")));
			lRoleMasterBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			lRoleMasterBean.setRecordVersion(new Long(1));
		}

		if (insertStmt == null || insertStmt.isClosed() || insertStmt.getConnection() != pConnection)		{
			String lSQLStatement = "INSERT INTO rolemaster" + "(RMId,RMName,RMCategory,RMOwner,RMDesc,RMStatus,RMRecordCreator,RMRecordCreateTime,RMRecordVersion) VALUES (?,?,?,?,?,?,?,?,?)";
			insertStmt = pConnection.prepareStatement(lSQLStatement);
		}
		setPreparedStatementValues(insertStmt, lRoleMasterBean, true);
		insertStmt.execute();

	}

	/**
	 * Update the corresponding row in the table, with the values of the given
	 * RoleMasterBean using a simple statement.
	 *
	 * @param     pConnection   the Connection to use for executing the database commands
	 * @param     pCommonBean   the Bean containing the attributes to update in the table
	 *
	 * @exception  SQLException
	 */
	@Override
	public void update(
					   Connection      pConnection,
					   ICommonBean pCommonBean)
				throws SQLException {

		RoleMasterBean lRoleMasterBean = (RoleMasterBean) pCommonBean;

		DBHelper lDBHelper = DBHelper.getInstance();

		Statement    lStatement  = null;

		StringBuffer lSQLStatement = new StringBuffer();
		long lRecordVersion = lRoleMasterBean.getRecordVersion();
		lRoleMasterBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));

		lSQLStatement.append("UPDATE rolemaster SET ");

		lSQLStatement.append("RMId = ").append(lRoleMasterBean.getId()).append(",");
		lSQLStatement.append("RMName = ") .append(lDBHelper.formatString(lRoleMasterBean.getName())) .append(", ");
		lSQLStatement.append("RMCategory = ") .append(lDBHelper.formatString(lRoleMasterBean.getCategory())) .append(", ");
		lSQLStatement.append("RMOwner = ") .append(lDBHelper.formatString(lRoleMasterBean.getOwner())) .append(", ");
		lSQLStatement.append("RMDesc = ") .append(lDBHelper.formatString(lRoleMasterBean.getDesc())) .append(", ");
		lSQLStatement.append("RMStatus = ").append(lRoleMasterBean.getStatus()).append(",");
		lSQLStatement.append("RMRecordUpdator = ").append(lRoleMasterBean.getRecordUpdator()).append(",");
		lSQLStatement.append("RMRecordUpdateTime = ").append(lDBHelper.formatDate(lRoleMasterBean.getRecordUpdateTime())).append(", ");
		lSQLStatement.append("RMRecordVersion = ").append(lRecordVersion + 1).append(" ");

		lSQLStatement.append(" WHERE RMId = ") .append(lRoleMasterBean.getId());
		lSQLStatement.append(" AND RMRecordVersion = ") .append(lRecordVersion);

		try {
			lStatement = pConnection.createStatement();
			if(lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString())) < 1)
				throw new SQLException("Stale record updation");
			lRoleMasterBean.setRecordVersion(new Long(lRecordVersion + 1));
		} finally {
			if (lStatement != null) lStatement.close();
		}
		lStatement.close();

	}

	/**
	 * Update the corresponding row in the table, with the values of the given
	 * RoleMasterBean using a prepared statement.
	 *
	 * @param     pConnection   the Connection to use for executing the database commands
	 * @param     pCommonBean   the Bean containing the attributes to update in the table
	 *
	 * @exception  SQLException
	 */
	@Override
	public void updateUsingPrepared(
					   Connection      pConnection,
					   ICommonBean pCommonBean)
				throws SQLException {

		RoleMasterBean lRoleMasterBean = (RoleMasterBean) pCommonBean;

		DBHelper lDBHelper = DBHelper.getInstance();

		long lRecordVersion = lRoleMasterBean.getRecordVersion();
		lRoleMasterBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
		lRoleMasterBean.setRecordVersion(new Long(lRecordVersion + 1));

		if (updateStmt == null || updateStmt.isClosed() || updateStmt.getConnection() != pConnection)		{
			StringBuffer lSQLStatement = new StringBuffer("UPDATE rolemaster SET ");
			lSQLStatement.append("RMId = ? ,");
			lSQLStatement.append("RMName = ? ,");
			lSQLStatement.append("RMCategory = ? ,");
			lSQLStatement.append("RMOwner = ? ,");
			lSQLStatement.append("RMDesc = ? ,");
			lSQLStatement.append("RMStatus = ? ,");
			lSQLStatement.append("RMRecordUpdator = ? ,");
			lSQLStatement.append("RMRecordUpdateTime = ? ,");
			lSQLStatement.append("RMRecordVersion = ?  ");
		
			lSQLStatement.append(" WHERE RMId = ?");
			lSQLStatement.append(" AND RMRecordVersion = ?");
			updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
		}
		try {
			setPreparedStatementValues(updateStmt, lRoleMasterBean, false);
			if(updateStmt.executeUpdate() < 1)
				throw new SQLException("Stale record updation");
		} catch(SQLException lSQLException) {
			// Restore the version number on failure
			lRoleMasterBean.setRecordVersion(new Long(lRecordVersion));
			throw lSQLException;
		}
	}

	/**
	 * Delete the specified record from the table using a simple statement.
	 *
	 * @param     pConnection   the Connection to use for executing the database commands
	 * @param     pCommonBean   the Bean containing the id of the record to be deleted
	 *
	 * @exception  SQLException
	 */
	@Override
	public void delete(
						Connection      pConnection,
						ICommonBean pCommonBean)
				throws SQLException {

		RoleMasterBean lRoleMasterBean = (RoleMasterBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		Statement lStatement = null;

		String    lSQLStatement = new String("UPDATE rolemaster SET RMRecordVersion = 0"
		                                     + " WHERE RMId = " + lRoleMasterBean.getId()
		                                     + " AND RMRecordVersion = " + lRoleMasterBean.getRecordVersion());
		lSQLStatement = lDBHelper.formatSQL(lSQLStatement);

		try {
			lStatement = pConnection.createStatement();
			if(lStatement.executeUpdate(lSQLStatement) < 1)
				throw new SQLException("Stale record deletion");
		} finally {
			if (lStatement != null) lStatement.close();
		}

	}

	/**
	 * Delete the specified record from the table using a prepared statement.
	 *
	 * @param     pConnection   the Connection to use for executing the database commands
	 * @param     pCommonBean   the Bean containing the id of the record to be deleted
	 *
	 * @exception  SQLException
	 */
	@Override
	public void deleteUsingPrepared(
						Connection      pConnection,
						ICommonBean pCommonBean)
				throws SQLException {

		RoleMasterBean lRoleMasterBean = (RoleMasterBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		if (deleteStmt == null || deleteStmt.isClosed() || deleteStmt.getConnection() != pConnection)		{
			String lSQLStatement = new String("UPDATE rolemaster SET RMRecordVersion = 0"
		                                     + " WHERE RMId = ? AND RMRecordVersion = ?");
			lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
			deleteStmt = pConnection.prepareStatement(lSQLStatement);
		}
		deleteStmt.setLong(1, lRoleMasterBean.getId());
		deleteStmt.setLong(2, lRoleMasterBean.getRecordVersion());
		if(deleteStmt.executeUpdate() < 1)
			throw new SQLException("Stale record deletion");


	}

	/**
	 * Set the values of the bean in the prepared statement. The boolean input
	 * is used to control if this is an insert operation or update operation.
	 *
	 * @param     pStatement   the PreparedStatement to set the Values
	 * @param     pRoleMasterBean   the Bean containing the attributes to update in the prepared statement
	 * @param     pInsert  control if this is an insert operation or update operation.
	 *
	 * @exception  SQLException
	 */
	private void setPreparedStatementValues(
							PreparedStatement pStatement,
							RoleMasterBean pRoleMasterBean,
							boolean		  pInsert)
						throws SQLException {

		int lPtr = 1;

		if (pRoleMasterBean.getId() != null) pStatement.setLong(lPtr++, pRoleMasterBean.getId());
		else pStatement.setNull(lPtr++, Types.BIGINT);
		if (pRoleMasterBean.getName() != null) pStatement.setString(lPtr++, pRoleMasterBean.getName());
		else pStatement.setNull(lPtr++, Types.VARCHAR);
		if (pRoleMasterBean.getCategory() != null) pStatement.setString(lPtr++, pRoleMasterBean.getCategory());
		else pStatement.setNull(lPtr++, Types.VARCHAR);
		if (pRoleMasterBean.getOwner() != null) pStatement.setString(lPtr++, pRoleMasterBean.getOwner());
		else pStatement.setNull(lPtr++, Types.VARCHAR);
		if (pRoleMasterBean.getDesc() != null) pStatement.setString(lPtr++, pRoleMasterBean.getDesc());
		else pStatement.setNull(lPtr++, Types.VARCHAR);
		if (pRoleMasterBean.getStatus() != null) pStatement.setLong(lPtr++, pRoleMasterBean.getStatus().longValue());
		else pStatement.setNull(lPtr++, Types.BIGINT);
		if(pInsert) {
			if (pRoleMasterBean.getRecordCreator() != null) pStatement.setLong(lPtr++, pRoleMasterBean.getRecordCreator());
			else pStatement.setNull(lPtr++, Types.BIGINT);
		}
		if(pInsert) {
			if (pRoleMasterBean.getRecordCreateTime() != null) pStatement.setTimestamp(lPtr++, pRoleMasterBean.getRecordCreateTime());
			else pStatement.setNull(lPtr++, Types.TIMESTAMP);
		}
		if(!pInsert) {
			if (pRoleMasterBean.getRecordUpdator() != null) pStatement.setLong(lPtr++, pRoleMasterBean.getRecordUpdator());
			else pStatement.setNull(lPtr++, Types.BIGINT);
		}
		if(!pInsert) {
			if (pRoleMasterBean.getRecordUpdateTime() != null) pStatement.setTimestamp(lPtr++, pRoleMasterBean.getRecordUpdateTime());
			else pStatement.setNull(lPtr++, Types.TIMESTAMP);
		}
		if (pRoleMasterBean.getRecordVersion() != null) pStatement.setLong(lPtr++, pRoleMasterBean.getRecordVersion());
		else pStatement.setNull(lPtr++, Types.BIGINT);

		// WHERE clause values of the update: id and the previous version
		if(!pInsert) {
			pStatement.setLong(lPtr++, pRoleMasterBean.getId());
			pStatement.setLong(lPtr++, pRoleMasterBean.getRecordVersion() - 1L);
		}
	}

	/**
	 * Read all rows of RoleMaster table as per the filter condition
	 * The filter condition used here is "RMRecordVersion > 0" to fetch the active rows
	 * The table structure is stored inside the memory with RMId Index
	 *
	 * @param  pConnection        the Connection to use for executing the database commands
	 * @return                    populated MemoryTable instance
	 * @throws java.lang.Exception
	 */
	public MemoryTable getMemoryTable(Connection pConnection)
			throws Exception {
		MemoryTable lMemoryTable = new MemoryTable(RoleMasterBean.ENTITY_NAME, RoleMasterBean.class);
		return getMemoryTable(pConnection, lMemoryTable);
	}

	/**
	 * Populate the pMemoryTable with all rows of RoleMaster table as per the filter condition
	 * The filter condition used here is "RMRecordVersion > 0" to fetch the active rows
	 * The table structure is stored inside the memory with RMId Index
	 *
	 * @param  pConnection        the Connection to use for executing the database commands
	 * @param  pMemoryTable        memory table instance to be populated
	 * @return                    populated MemoryTable instance
	 * @throws java.lang.Exception
	 */
	public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable)
			throws Exception {
		return getMemoryTable(pConnection, pMemoryTable, "SELECT * FROM " + "rolemaster" + " WHERE " + "RMRecordVersion > 0");
	}

	/**
	 * Populate the pMemoryTable with all rows of RoleMaster table as per the filter condition
	 * The table structure is stored inside the memory with RMId Index
	 *
	 * @param  pConnection        the Connection to use for executing the database commands
	 * @param  pMemoryTable        memory table instance to be populated
	 * @return                    populated MemoryTable instance
	 * @throws java.lang.Exception
	 */
	public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable, String pSql)
			throws Exception {
		MemoryTable lMemoryTable = pMemoryTable;
		lMemoryTable.addIndex("RMId", true, new int[1]);
		CommonCollection lCollection = getNewCollection(true, false);
		this.findCollection(pConnection, pSql, lCollection);

		int lSize = lCollection.size();
		for (int lPtr = 0; lPtr < lSize; lPtr++) {
			RoleMasterBean lRoleMasterBean = (RoleMasterBean) lCollection.getBean(lPtr);
			lMemoryTable.addRow(lRoleMasterBean);
		}
		return lMemoryTable;
	}

	/**
	 * Find the RoleMaster for the given RMId
	 *
	 * @param  pConnection        the Connection to use for executing the database commands
	 * @param  pId				  RMId
	 * @return                    RoleMaster instance
	 * @throws java.lang.Exception
	 */
	public RoleMasterBean findById(Connection pConnection, Long pId)
			throws Exception {
		MemoryTable lRoleMasterTable = MemoryDBManager.getInstance().getTable(RoleMasterBean.ENTITY_NAME);
		RoleMasterBean lRoleMasterBean = (RoleMasterBean) lRoleMasterTable.selectSingleRow("RMId", new Long[]{pId});
		return lRoleMasterBean;
	}
}
