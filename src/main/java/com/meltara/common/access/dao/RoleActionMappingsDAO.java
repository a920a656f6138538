package com.meltara.common.access.dao;

import com.meltara.common.access.bean.RoleActionMappingsBean;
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

public class RoleActionMappingsDAO extends CommonDAO {
	/**
	 * This method returns a new instance of the bean handled by this DAO
	 * @return com/meltara/common/base/ICommonBean
	 */
	@Override
	public ICommonBean getNewEntity(){
		return new RoleActionMappingsBean();
	}
	/**
	 * This method returns the corresponding bean class of this DAO
	 * @return Class
	 */
	@Override
	public Class getBeanClass(){
		return RoleActionMappingsBean.class;
	}
	/**
	 * This method is used to insert a record into the bean into the database. It uses the connection parameter
	 * and does not use precompiled SQL statements.
	 * @param pConnection java.sql.Connection
	 * @param pCommonBean ICommonBean
	 * @param pAutoFill boolean
	 * @exception java.sql.SQLException
	 */
	@Override
	public void insert(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException{
		RoleActionMappingsBean lRoleActionMappingsBean = ((RoleActionMappingsBean) pCommonBean);
		DBHelper lDBHelper = DBHelper.getInstance();
		if(pAutoFill){
			// With auto-fill on, the id comes from the unique-number source keyed
			// "RoleActionMappings.RAMId" and the version starts at 1. Delete writes 0, so a live
			// row must start above it.
			lRoleActionMappingsBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("RoleActionMappings." + "RAMId")));
			lRoleActionMappingsBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			lRoleActionMappingsBean.setRecordVersion(new Long(1));
		}
		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		// Values are appended as their string forms, so a null field is written as the bare word
		// null. The value order must follow the column list.
		lSQLStatement.append("INSERT INTO roleactionmappings" + "(" + "RAMId,RAMRMId,RAMActionId,RAMRecordCreator,RAMRecordCreateTime,RAMRecordVersion" + ") VALUES (");
		lSQLStatement.append(lRoleActionMappingsBean.getId()).append(", ");
		lSQLStatement.append(lRoleActionMappingsBean.getRMId()).append(", ");
		lSQLStatement.append(lRoleActionMappingsBean.getActionId()).append(", ");
		lSQLStatement.append(lRoleActionMappingsBean.getRecordCreator()).append(", ");
		lSQLStatement.append(lDBHelper.formatDate(lRoleActionMappingsBean.getRecordCreateTime())).append(", ");
		lSQLStatement.append(lRoleActionMappingsBean.getRecordVersion()).append(") ");
		try{
			lStatement = pConnection.createStatement();
			lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
		} finally{
			if (lStatement != null) lStatement.close();
		}
	}
	/**
	 * This method is used to insert a record into the bean into the database. It uses a locally
	 * created precompiled SQL statement.
	 * @param pConnection java.sql.Connection
	 * @param pCommonBean ICommonBean
	 * @param pAutoFill boolean
	 * @exception java.sql.SQLException
	 */
	@Override
	public void insertUsingPrepared(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException{
		RoleActionMappingsBean lRoleActionMappingsBean = ((RoleActionMappingsBean) pCommonBean);
		DBHelper lDBHelper = DBHelper.getInstance();
		if(pAutoFill){
			lRoleActionMappingsBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("RoleActionMappings." + "RAMId")));
			lRoleActionMappingsBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			lRoleActionMappingsBean.setRecordVersion(new Long(1));
		}
		//Check if a PreparedStatement has already been prepared.
		if(insertStmt == null || insertStmt.isClosed() || insertStmt.getConnection() != pConnection){
			String lSQLStatement = "INSERT INTO roleactionmappings" + "(" + "RAMId,RAMRMId,RAMActionId,RAMRecordCreator,RAMRecordCreateTime,RAMRecordVersion" + ") VALUES (?,?,?,?,?,?)";
			insertStmt = pConnection.prepareStatement(lSQLStatement);
		}
		// The insert binding fills six parameters in column order: id, RMId, action id, creator,
		// create time, version.
		setPreparedStatementValues(insertStmt, lRoleActionMappingsBean, true);
		insertStmt.execute();
	}
	/**
	 * This method is used to update a record in the database. It uses a connection to update 
	 * the corresponding record in the database.
	 * @param pConnection java.sql.Connection
	 * @param pCommonBean ICommonBean
	 * @exception java.sql.SQLException thrown if no record gets updated.
	 */
	@Override
	public void update(Connection pConnection, ICommonBean pCommonBean) throws SQLException{
		RoleActionMappingsBean lRoleActionMappingsBean = ((RoleActionMappingsBean) pCommonBean);
		DBHelper lDBHelper = DBHelper.getInstance();
		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		//Get the present record version of the bean
		long lRecordVersion = ((Long) lRoleActionMappingsBean.getRecordVersion()).longValue();
		// The time is stamped on the bean before the SQL is built, so the written value and the
		// bean's value are the same.
		lRoleActionMappingsBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
		lSQLStatement.append("UPDATE roleactionmappings SET ");
		lSQLStatement.append("RAMId = ").append(lRoleActionMappingsBean.getId()).append(",");
		lSQLStatement.append("RAMRMId = ").append(lRoleActionMappingsBean.getRMId()).append(",");
		lSQLStatement.append("RAMActionId = ").append(lRoleActionMappingsBean.getActionId()).append(",");
		lSQLStatement.append("RAMRecordUpdator = ").append(lRoleActionMappingsBean.getRecordUpdator()).append(",");
		lSQLStatement.append("RAMRecordUpdateTime = ").append(lDBHelper.formatDate(lRoleActionMappingsBean.getRecordUpdateTime())).append(", ");
		lSQLStatement.append("RAMRecordVersion = ").append(lRecordVersion + 1).append(" ");
		lSQLStatement.append(" WHERE RAMId = ").append(lRoleActionMappingsBean.getId());
		lSQLStatement.append(" AND RAMRecordVersion = ").append(lRecordVersion);
		try{
			lStatement = pConnection.createStatement();
			// Zero affected rows means the row was changed or soft-deleted since the bean was
			// read. The bean keeps its old version in that case.
			if(lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString())) < 1){
				throw new SQLException("Stale record updation");
			}
			//Update the new value of the record version for the bean.
			lRoleActionMappingsBean.setRecordVersion(new Long(lRecordVersion + 1));
		} finally{
			if (lStatement != null) lStatement.close();
		}
		lStatement.close();
	}
	/**
	 * This method is used to update a record in the database. It uses locally created precompiled 
	 * statement to do updation.
	 * @param pConnection java.sql.Connection
	 * @param pCommonBean ICommonBean
	 * @exception java.sql.SQLException thrown if no record gets updated.
	 */
	@Override
	public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException{
		RoleActionMappingsBean lRoleActionMappingsBean = ((RoleActionMappingsBean) pCommonBean);
		DBHelper lDBHelper = DBHelper.getInstance();
		//Get the present record version of the bean
		long lRecordVersion = ((Long) lRoleActionMappingsBean.getRecordVersion()).longValue();
		lRoleActionMappingsBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
		// The bean version is raised before binding because setPreparedStatementValues binds the
		// new version in SET and takes the old one as version minus 1 for the WHERE clause.
		lRoleActionMappingsBean.setRecordVersion(new Long(lRecordVersion + 1));
		// Construct the update statement
		// Check if a PreparedStatement has already been prepared.
		if(updateStmt == null || updateStmt.isClosed() || updateStmt.getConnection() != pConnection){
			StringBuffer lSQLStatement = new StringBuffer("UPDATE roleactionmappings SET ");
			lSQLStatement.append("RAMId = ? ,");
			lSQLStatement.append("RAMRMId = ? ,");
			lSQLStatement.append("RAMActionId = ? ,");
			lSQLStatement.append("RAMRecordUpdator = ? ,");
			lSQLStatement.append("RAMRecordUpdateTime = ? ,");
			lSQLStatement.append("RAMRecordVersion = ?  ");
			lSQLStatement.append(" WHERE RAMId = ?");
			lSQLStatement.append(" AND RAMRecordVersion = ?");
			updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
		}
		try{
			setPreparedStatementValues(updateStmt, lRoleActionMappingsBean, false);
			if(updateStmt.executeUpdate() < 1){
				throw new SQLException("Stale record updation");
			}
		} catch(SQLException lSQLException){
			// On any failure the bean goes back to its prior version, so it still matches the
			// stored row and can be retried.
			lRoleActionMappingsBean.setRecordVersion(new Long(lRecordVersion));
			throw lSQLException;
		}
	}
	/**
	 * This method is used to delete a record from the database. It uses a connection to mark 
	 * the corresponding record as deleted by setting its record version to 0.
	 * Since this method uses a connection this function does not use a PreparedStatement.
	 * @param pConnection java.sql.Connection
	 * @param pCommonBean ICommonBean
	 * @exception java.sql.SQLException thrown if no record gets deleted.
	 */
	@Override
	public void delete(Connection pConnection, ICommonBean pCommonBean) throws SQLException{
		RoleActionMappingsBean lRoleActionMappingsBean = ((RoleActionMappingsBean) pCommonBean);
		DBHelper lDBHelper = DBHelper.getInstance();
		Statement lStatement = null;
		// Deletion is soft: the row stays and its version becomes 0, which the default
		// memory-table query filters out. Matching on the bean's current version makes a stale
		// bean fail instead of deleting a row that was changed after it was read.
		String lSQLStatement = new String("UPDATE roleactionmappings SET RAMRecordVersion = 0 WHERE RAMId = " + lRoleActionMappingsBean.getId() + " AND RAMRecordVersion = " + lRoleActionMappingsBean.getRecordVersion());
		lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
		try{
			lStatement = pConnection.createStatement();
			if(lStatement.executeUpdate(lSQLStatement) < 1){
				throw new SQLException("Stale record deletion");
			}
		} finally{
			if (lStatement != null) lStatement.close();
		}
	}
	/**
	 * This method is used to delete a record from the database. It uses a locally created Prepared 
	 * Statement to mark the record as deleted by setting its record version to 0.
	 * @param pConnection java.sql.Connection
	 * @param pCommonBean ICommonBean
	 * @exception java.sql.SQLException thrown if no record gets deleted.
	 */
	@Override
	public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException{
		RoleActionMappingsBean lRoleActionMappingsBean = ((RoleActionMappingsBean) pCommonBean);
		DBHelper lDBHelper = DBHelper.getInstance();
		//Check if a PreparedStatement has already been prepared.
		if(deleteStmt == null || deleteStmt.isClosed() || deleteStmt.getConnection() != pConnection){
			String lSQLStatement = new String("UPDATE roleactionmappings SET RAMRecordVersion = 0 WHERE RAMId = ? AND RAMRecordVersion = ?");
			lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
			deleteStmt = pConnection.prepareStatement(lSQLStatement);
		}
		// The bean's version is not changed here, so after success it still holds the pre-delete
		// value while the row holds 0.
		deleteStmt.setLong(1, lRoleActionMappingsBean.getId().longValue());
		deleteStmt.setLong(2, lRoleActionMappingsBean.getRecordVersion().longValue());
		if(deleteStmt.executeUpdate() < 1){
			throw new SQLException("Stale record deletion");
		}
	}
	/**
	 * This method sets the attributes of a bean into a PreparedStatment, based on whether the 
	 * insert is being performed or the update is being performed
	 * @param pStatement java.sql.PreparedStatement
	 * @param pRoleActionMappingsBean RoleActionMappingsBean
	 * @param pInsert boolean
	 * @exception java.sql.SQLException
	 */
	private void setPreparedStatementValues(PreparedStatement pStatement, RoleActionMappingsBean pRoleActionMappingsBean, boolean pInsert) throws SQLException{
		// lPtr advances once per bound value, so each branch must bind exactly one parameter to
		// keep positions aligned with the SQL text. Insert binds 6 positions and update binds 8.
		int lPtr = 1;
		if(pRoleActionMappingsBean.getId() != null){
			pStatement.setLong(lPtr++, pRoleActionMappingsBean.getId().longValue());
		} else{
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		if(pRoleActionMappingsBean.getRMId() != null){
			pStatement.setLong(lPtr++, pRoleActionMappingsBean.getRMId().longValue());
		} else{
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		if(pRoleActionMappingsBean.getActionId() != null){
			pStatement.setLong(lPtr++, pRoleActionMappingsBean.getActionId().longValue());
		} else{
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		//For an insert, ignore Record updator and Record update time as these would be null.
		if(pInsert){
			if(pRoleActionMappingsBean.getRecordCreator() != null){
				pStatement.setLong(lPtr++, pRoleActionMappingsBean.getRecordCreator().longValue());
			} else{
				pStatement.setNull(lPtr++, Types.BIGINT);
			}
		}
		if(pInsert){
			if(pRoleActionMappingsBean.getRecordCreateTime() != null){
				pStatement.setTimestamp(lPtr++, pRoleActionMappingsBean.getRecordCreateTime());
			} else{
				pStatement.setNull(lPtr++, Types.TIMESTAMP);
			}
		}
		//For an update, ignore Record creator and Record create time.
		if(!pInsert){
			if(pRoleActionMappingsBean.getRecordUpdator() != null){
				pStatement.setLong(lPtr++, pRoleActionMappingsBean.getRecordUpdator().longValue());
			} else{
				pStatement.setNull(lPtr++, Types.BIGINT);
			}
		}
		if(!pInsert){
			if(pRoleActionMappingsBean.getRecordUpdateTime() != null){
				pStatement.setTimestamp(lPtr++, pRoleActionMappingsBean.getRecordUpdateTime());
			} else{
				pStatement.setNull(lPtr++, Types.TIMESTAMP);
			}
		}
		if(pRoleActionMappingsBean.getRecordVersion() != null){
			pStatement.setLong(lPtr++, pRoleActionMappingsBean.getRecordVersion().longValue());
		} else{
			pStatement.setNull(lPtr++, Types.BIGINT);
		}
		//For an update, set the id and the previous record version for the WHERE clause.
		if(!pInsert){
			pStatement.setLong(lPtr++, pRoleActionMappingsBean.getId().longValue());
			pStatement.setLong(lPtr++, (pRoleActionMappingsBean.getRecordVersion().longValue() - 1));
		}
	}
	/**
	 * This method creates and populates MemoryTable for this entity.
	 * @param pConnection java.sql.Connection
	 * @exception Exception
	 */
	public MemoryTable getMemoryTable(Connection pConnection) throws Exception {
		MemoryTable lMemoryTable = new MemoryTable(RoleActionMappingsBean.ENTITY_NAME, RoleActionMappingsBean.class);
		return getMemoryTable(pConnection, lMemoryTable);
	}
	/**
	 * This method populates and returns the MemoryTable passed to it.
	 * @param pConnection java.sql.Connection
	 * @param pMemoryTable MemoryTable
	 * @exception Exception
	 */
	public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable) throws Exception {
		// Only rows with a version above 0 are loaded, so soft-deleted mappings never enter the
		// memory table.
		return getMemoryTable(pConnection, pMemoryTable, "SELECT * FROM roleactionmappings WHERE RAMRecordVersion > 0");
	}
	/**
	 * This method populates and returns the MemoryTable passed to it.
	 * @param pConnection java.sql.Connection
	 * @param pMemoryTable MemoryTable
	 * @param pSql String
	 * @exception Exception
	 */
	public MemoryTable getMemoryTable(Connection pConnection, MemoryTable pMemoryTable, String pSql) throws Exception {
		MemoryTable lMemoryTable = pMemoryTable;
		// RAMId is indexed on position 0 and RAMRMId on position 1, with different flags; findById
		// looks rows up through the RAMId index.
		lMemoryTable.addIndex("RAMId", true, new int[]{0});
		lMemoryTable.addIndex("RAMRMId", false, new int[]{1});
		CommonCollection lCollection = getNewCollection(true, false);
		findCollection(pConnection, pSql, lCollection);
		int lSize = lCollection.size();
		for(int lPtr = 0; lPtr < lSize; lPtr++){
			RoleActionMappingsBean lRoleActionMappingsBean = (RoleActionMappingsBean) lCollection.getBean(lPtr);
			lMemoryTable.addRow(lRoleActionMappingsBean);
		}
		return lMemoryTable;
	}
	/**
	 * This method finds the record with a particular ID in the in-memory table.
	 * @param pConnection java.sql.Connection
	 * @param pId Long
	 * @exception Exception
	 */
	public RoleActionMappingsBean findById(Connection pConnection, Long pId)throws Exception{
		// The lookup reads the shared in-memory table, not the database, so the result reflects
		// what was loaded into it, and the connection does not take part.
		MemoryTable lRoleActionMappingsTable = MemoryDBManager.getInstance().getTable(RoleActionMappingsBean.ENTITY_NAME);
		RoleActionMappingsBean lRoleActionMappingsBean = (RoleActionMappingsBean) lRoleActionMappingsTable.selectSingleRow("RAMId", new Long[]{pId});
		return lRoleActionMappingsBean;
	}
}
