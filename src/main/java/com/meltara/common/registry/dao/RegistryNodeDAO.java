/*
 * Persists registry node beans in the registrynodes table and loads live rows into an in-memory
 * table used for lookups by id. Each write comes in two forms: one builds literal SQL text through
 * DBHelper formatting, the other binds values to a PreparedStatement through
 * setPreparedStatementValues. RNRecordVersion acts as an optimistic lock, because updates and
 * deletes match the version the bean holds and zero affected rows raises a stale-record
 * SQLException. Deletion is logical and sets the version to 0. getMemoryTable loads only rows
 * whose version is above 0, so findById, which reads that in-memory table rather than the
 * database, sees no deleted nodes.
 */
package com.meltara.common.registry.dao;

import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.bean.RegistryNodeBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Database abstraction for entity RegistryNodeBean which is associated with the Table 'registrynodes'
 */
public class RegistryNodeDAO extends CommonDAO
{

	public ICommonBean getNewEntity()
	{
		return new RegistryNodeBean();
	}

	public Class getBeanClass()
	{
		return RegistryNodeBean.class;
	}

	public void insert(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException
	{
		RegistryNodeBean lRegistryNodeBean = (RegistryNodeBean) pCommonBean;

		// get utility reference
		DBHelper lDBHelper = DBHelper.getInstance();

		// With auto-fill, the id is drawn from DBHelper's number source under the key
		// RegistryNodes.RNId, the create time is set to now and the version starts at 1. Without
		// it, the caller must have set these, since they are written as they stand.
		if (pAutoFill)
		{
			lRegistryNodeBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("RegistryNodes.RNId")));
			lRegistryNodeBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			lRegistryNodeBean.setRecordVersion(new Long(1));
		}

		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		// Values are appended as literal text. Strings and the timestamp go through DBHelper
		// formatting, while numeric fields are appended directly, so a null Long appears in the
		// SQL as the text null.
		lSQLStatement.append("INSERT INTO registrynodes(RNId,RNName,RNParentId,RNDescription,RNRecordCreator,RNRecordCreateTime,RNRecordVersion) VALUES (");
		lSQLStatement.append(lRegistryNodeBean.getId()).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lRegistryNodeBean.getName())).append(", ");
		lSQLStatement.append(lRegistryNodeBean.getParentId()).append(", ");
		lSQLStatement.append(lDBHelper.formatString(lRegistryNodeBean.getDescription())).append(", ");
		lSQLStatement.append(lRegistryNodeBean.getRecordCreator()).append(", ");
		lSQLStatement.append(lDBHelper.formatDate(lRegistryNodeBean.getRecordCreateTime())).append(", ");
		lSQLStatement.append(lRegistryNodeBean.getRecordVersion()).append(") ");
		try
		{
			lStatement = pConnection.createStatement();
			// The assembled text passes through formatSQL once more before it is executed.
			lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString()));
		} finally
		{
			if (lStatement != null) lStatement.close();
		}
	}

	public void insertUsingPrepared(Connection pConnection, ICommonBean pCommonBean, boolean pAutoFill) throws SQLException
	{
		RegistryNodeBean lRegistryNodeBean = (RegistryNodeBean) pCommonBean;
		// get utility reference
		DBHelper lDBHelper = DBHelper.getInstance();

		if (pAutoFill)
		{
			lRegistryNodeBean.setId(lDBHelper.getUniqueNumber(pConnection, new String("RegistryNodes.RNId")));
			lRegistryNodeBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
			lRegistryNodeBean.setRecordVersion(new Long(1));
		}

		// The statement is prepared on the connection of each call and closed after it runs.
		String lSQLStatement = "INSERT INTO registrynodes(RNId,RNName,RNParentId,RNDescription,RNRecordCreator,RNRecordCreateTime,RNRecordVersion) VALUES (?,?,?,?,?,?,?)";
		PreparedStatement lInsertStmt = pConnection.prepareStatement(lSQLStatement);
		try
		{
			// assign values to the statement variables
			setPreparedStatementValues(lInsertStmt, lRegistryNodeBean, true);
			lInsertStmt.execute();
		} finally
		{
			lInsertStmt.close();
		}
	}

	public void update(Connection pConnection, ICommonBean pCommonBean) throws SQLException
	{
		RegistryNodeBean lRegistryNodeBean = (RegistryNodeBean) pCommonBean;

		// get utility reference
		DBHelper lDBHelper = DBHelper.getInstance();

		Statement lStatement = null;
		StringBuffer lSQLStatement = new StringBuffer();
		// The version is captured before the text is built, so the SET clause writes version plus
		// one while the WHERE clause still matches the old value. A bean at version 4 changes the
		// row only if the row still holds 4, and leaves it at 5.
		long lRecordVersion = lRegistryNodeBean.getRecordVersion();
		// The update time is stamped on the bean before the SQL runs, so it stays set even if the
		// update then fails as stale.
		lRegistryNodeBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));

		lSQLStatement.append("UPDATE registrynodes SET ");
		lSQLStatement.append("RNId = ").append(lRegistryNodeBean.getId()).append(",");
		lSQLStatement.append("RNName = ").append(lDBHelper.formatString(lRegistryNodeBean.getName())).append(", ");
		lSQLStatement.append("RNParentId = ").append(lRegistryNodeBean.getParentId()).append(",");
		lSQLStatement.append("RNDescription = ").append(lDBHelper.formatString(lRegistryNodeBean.getDescription())).append(", ");
		lSQLStatement.append("RNRecordUpdator = ").append(lRegistryNodeBean.getRecordUpdator()).append(",");
		lSQLStatement.append("RNRecordUpdateTime = ").append(lDBHelper.formatDate(lRegistryNodeBean.getRecordUpdateTime())).append(", ");
		lSQLStatement.append("RNRecordVersion = ").append(lRecordVersion + 1).append(" ");
		lSQLStatement.append(" WHERE RNId = ").append(lRegistryNodeBean.getId());
		lSQLStatement.append(" AND RNRecordVersion = ").append(lRecordVersion);

		try
		{
			lStatement = pConnection.createStatement();
			// No affected row means the id is gone or another writer changed the version since
			// this bean was read.
			if (lStatement.executeUpdate(lDBHelper.formatSQL(lSQLStatement.toString())) < 1)
			{
				throw new SQLException("Stale record updation");
			}
			// The bean's version is advanced only after the row was changed, which keeps it equal
			// to the stored version.
			lRegistryNodeBean.setRecordVersion(new Long(lRecordVersion + 1));
		} finally
		{
			if (lStatement != null) lStatement.close();
		}
		lStatement.close();
	}

	public void updateUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException
	{

		RegistryNodeBean lRegistryNodeBean = (RegistryNodeBean) pCommonBean;

		// get utility reference
		DBHelper lDBHelper = DBHelper.getInstance();

		// Unlike update, the bean's version is raised before binding. setPreparedStatementValues
		// writes the bean's version into the SET clause and that version minus one into the WHERE
		// clause.
		long lRecordVersion = lRegistryNodeBean.getRecordVersion();
		lRegistryNodeBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
		lRegistryNodeBean.setRecordVersion(new Long(lRecordVersion + 1));

		// The prepared statement is held in updateStmt and reused across calls. It is rebuilt only
		// when it is absent, closed or tied to a different connection, and this method does not
		// close it.
		if (updateStmt == null || updateStmt.isClosed() || updateStmt.getConnection() != pConnection)
		{
			StringBuffer lSQLStatement = new StringBuffer("UPDATE registrynodes SET ");
			lSQLStatement.append("RNId = ? ,");
			lSQLStatement.append("RNName = ? ,");
			lSQLStatement.append("RNParentId = ? ,");
			lSQLStatement.append("RNDescription = ? ,");
			lSQLStatement.append("RNRecordUpdator = ? ,");
			lSQLStatement.append("RNRecordUpdateTime = ? ,");
			lSQLStatement.append("RNRecordVersion = ?  ");
			lSQLStatement.append(" WHERE RNId = ?");
			lSQLStatement.append(" AND RNRecordVersion = ?");
			updateStmt = pConnection.prepareStatement(lSQLStatement.toString());
		}

		// assign values to the statement variables
		try
		{
			setPreparedStatementValues(updateStmt, lRegistryNodeBean, false);
			if (updateStmt.executeUpdate() < 1)
			{
				throw new SQLException("Stale record updation");
			}
		} catch (SQLException lSQLException)
		{
			// On any failure, including the stale case, the bean's version is restored, so a retry
			// binds the same old value again.
			lRegistryNodeBean.setRecordVersion(new Long(lRecordVersion));
			throw lSQLException;
		}

	}

	public void delete(Connection pConnection, ICommonBean pCommonBean) throws SQLException
	{
		RegistryNodeBean lRegistryNodeBean = (RegistryNodeBean) pCommonBean;
		DBHelper lDBHelper = DBHelper.getInstance();

		Statement lStatement = null;
		// The row stays in the table, but its version becomes 0, and only if the bean's version
		// still matches the stored one.
		String lSQLStatement = new String("UPDATE registrynodes SET RNRecordVersion = 0 WHERE RNId = " + lRegistryNodeBean.getId() + " AND RNRecordVersion = " + lRegistryNodeBean.getRecordVersion());
		lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
		try
		{
			lStatement = pConnection.createStatement();
			if (lStatement.executeUpdate(lSQLStatement) < 1)
			{
				throw new SQLException("Stale record deletion");
			}
		} finally
		{
			if (lStatement != null) lStatement.close();
		}
	}

	public void deleteUsingPrepared(Connection pConnection, ICommonBean pCommonBean) throws SQLException
	{

		RegistryNodeBean lRegistryNodeBean = (RegistryNodeBean) pCommonBean;

		// get utility reference
		DBHelper lDBHelper = DBHelper.getInstance();

		// The same reuse rule as for updateStmt applies: the statement in deleteStmt is prepared
		// again only when it is absent, closed or on another connection.
		if (deleteStmt == null || deleteStmt.isClosed() || deleteStmt.getConnection() != pConnection)
		{
			String lSQLStatement = new String("UPDATE registrynodes SET RNRecordVersion = 0 WHERE RNId = ? AND RNRecordVersion = ?");
			lSQLStatement = lDBHelper.formatSQL(lSQLStatement);
			deleteStmt = pConnection.prepareStatement(lSQLStatement);
		}

		deleteStmt.setLong(1, lRegistryNodeBean.getId());
		deleteStmt.setLong(2, lRegistryNodeBean.getRecordVersion());

		// The bean keeps its version after a successful delete; only the stored row is set to 0.
		if (deleteStmt.executeUpdate() < 1)
		{
			throw new SQLException("Stale record deletion");
		}
	}

	/**
	 * Binds parameters in the column order of the two prepared SQL texts. Insert takes seven
	 * values: id, name, parent id, description, creator, create time and version. Update takes
	 * nine: id, name, parent id, description, updator, update time and version, then id and
	 * version minus one for the WHERE clause. Null fields are bound as SQL NULL with a matching
	 * type, and lPtr advances on every branch so positions stay aligned.
	 */
	private void setPreparedStatementValues(PreparedStatement pStatement, RegistryNodeBean pRegistryNodeBean, boolean pInsert) throws SQLException
	{

		int lPtr = 1;
		if (pRegistryNodeBean.getId() != null)
		{
			pStatement.setLong(lPtr++, pRegistryNodeBean.getId().longValue());
		} else
		{
			pStatement.setNull(lPtr++, java.sql.Types.BIGINT);
		}
		if (pRegistryNodeBean.getName() != null)
		{
			pStatement.setString(lPtr++, pRegistryNodeBean.getName());
		} else
		{
			pStatement.setNull(lPtr++, java.sql.Types.VARCHAR);
		}
		if (pRegistryNodeBean.getParentId() != null)
		{
			pStatement.setLong(lPtr++, pRegistryNodeBean.getParentId().longValue());
		} else
		{
			pStatement.setNull(lPtr++, java.sql.Types.BIGINT);
		}
		if (pRegistryNodeBean.getDescription() != null)
		{
			pStatement.setString(lPtr++, pRegistryNodeBean.getDescription());
		} else
		{
			pStatement.setNull(lPtr++, java.sql.Types.VARCHAR);
		}
		if (pInsert)
		{
			if (pRegistryNodeBean.getRecordCreator() != null)
			{
				pStatement.setLong(lPtr++, pRegistryNodeBean.getRecordCreator().longValue());
			} else
			{
				pStatement.setNull(lPtr++, java.sql.Types.BIGINT);
			}
		}
		if (pInsert)
		{
			if (pRegistryNodeBean.getRecordCreateTime() != null)
			{
				pStatement.setTimestamp(lPtr++, pRegistryNodeBean.getRecordCreateTime());
			} else
			{
				pStatement.setNull(lPtr++, java.sql.Types.TIMESTAMP);
			}
		}
		if (!pInsert)
		{
			if (pRegistryNodeBean.getRecordUpdator() != null)
			{
				pStatement.setLong(lPtr++, pRegistryNodeBean.getRecordUpdator().longValue());
			} else
			{
				pStatement.setNull(lPtr++, java.sql.Types.BIGINT);
			}
		}
		if (!pInsert)
		{
			if (pRegistryNodeBean.getRecordUpdateTime() != null)
			{
				pStatement.setTimestamp(lPtr++, pRegistryNodeBean.getRecordUpdateTime());
			} else
			{
				pStatement.setNull(lPtr++, java.sql.Types.TIMESTAMP);
			}
		}
		if (pRegistryNodeBean.getRecordVersion() != null)
		{
			pStatement.setLong(lPtr++, pRegistryNodeBean.getRecordVersion().longValue());
		} else
		{
			pStatement.setNull(lPtr++, java.sql.Types.BIGINT);
		}
		// These two trailing values fill the WHERE clause. The minus one assumes the caller
		// already raised the bean's version, so a bean raised from 4 to 5 matches a row still at
		// 4.
		if (!pInsert)
		{
			pStatement.setLong(lPtr++, pRegistryNodeBean.getId().longValue());
			pStatement.setLong(lPtr++, pRegistryNodeBean.getRecordVersion() - 1);
		}
	}

	/**
	 * Fills the given table, or a new one named after the bean's entity when none is given, with
	 * every live row. Before loading, it registers an index on the id field, which findById later
	 * queries.
	 */
	public com.meltara.common.memdb.MemoryTable getMemoryTable(Connection pConnection, com.meltara.common.memdb.MemoryTable pMemoryTable) throws Exception
	{
		MemoryTable lMemoryTable = pMemoryTable;
		if(lMemoryTable == null)
		{
			lMemoryTable = new MemoryTable(RegistryNodeBean.ENTITY_NAME, RegistryNodeBean.class);
		}
		
		lMemoryTable.addIndex(RegistryNodeBean.f_Id, true, new int[]{RegistryNodeBean.idx_Id});
		
		// Version 0 marks logically deleted rows, so they never enter the in-memory table.
		CommonCollection lCollection = findCollection(pConnection, "SELECT * FROM registrynodes WHERE RNRecordVersion > 0");
		int lSize = lCollection.size();
		for (int lPtr=0; lPtr < lSize; lPtr++)
		{
			RegistryNodeBean lRegistryNodeBean = (RegistryNodeBean)lCollection.getBean(lPtr);
			lMemoryTable.addRow(lRegistryNodeBean);
		}
		
		return lMemoryTable;
	}


	public RegistryNodeBean findById(Connection pConnection, Long pId) throws Exception
	{
		// The lookup reads the table registered with MemoryDBManager under the entity name rather
		// than the database. It reflects what was loaded into that table, and no query runs on the
		// connection.
		MemoryTable lRegistryNodeTable = MemoryDBManager.getInstance().getTable(RegistryNodeBean.ENTITY_NAME);
		// The id is wrapped in a one-element array to match the single-field index registered on
		// f_Id in getMemoryTable.
		RegistryNodeBean lRegistryNodeBean = (RegistryNodeBean)lRegistryNodeTable.selectSingleRow(RegistryNodeBean.f_Id, new Long[] {pId});
		return lRegistryNodeBean;
	}
}
