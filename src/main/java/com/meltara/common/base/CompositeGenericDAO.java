/*
 * Pairs each CommonDAO with the GenericBean at the same array position, so a composite built by
 * getNewCompositeGenericBean lines up index for index with these DAOs. Reads run one SQL string
 * and fill every member bean from each row, while writes loop over the DAOs in array order and
 * hand each one its matching bean. Nothing here opens or ends a transaction, so if one DAO throws,
 * the writes already made by earlier DAOs are not undone here.
 */
package com.meltara.common.base;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class CompositeGenericDAO {

	/**
	 * The SQL text is logged at debug level before each query.
	 */
	public static Logger logger = Logger.getLogger(CompositeGenericDAO.class);

	private CommonDAO[] commonDAOs;

	public CompositeGenericDAO(CommonDAO[] pCommonDAOs) {
		commonDAOs = pCommonDAOs;
	}

	/**
	 * Each getNewEntity result is cast to GenericBean, so every DAO must produce one.
	 */
	public CompositeGenericBean getNewCompositeGenericBean() {
		int lCount = commonDAOs.length;
		GenericBean[] lGenericBeans = new GenericBean[lCount];
		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			lGenericBeans[lPtr] = (GenericBean)commonDAOs[lPtr].getNewEntity();
		}
		return new CompositeGenericBean(lGenericBeans);
	}

	public CompositeGenericBean find(Connection pConnection,
									 String pSql) throws SQLException {

		CompositeGenericBean lCompositeBean = getNewCompositeGenericBean();
		Statement lStatement = null;
		ResultSet lResultSet = null;
		int lCount = commonDAOs.length;

		try {
			lStatement = pConnection.createStatement();

			if (logger.isDebugEnabled()) {
				logger.debug(pSql);
			}

			lResultSet = lStatement.executeQuery(pSql);

			// Only the first row is read; when there are no rows, the freshly created, unfilled
			// composite is returned rather than null.
			if (lResultSet.next()) {
				lCompositeBean.fill(lResultSet);
			}
		} finally {
			// The result set is closed before its statement, and both are closed even when the
			// query throws.
			if (lResultSet != null) {
				lResultSet.close();
			}
			if (lStatement != null) {
				lStatement.close();
			}
		}

		return lCompositeBean;

	}

	public ArrayList<CompositeGenericBean> findCollection(Connection pConnection,
														  String pSql,
														  int pCount) throws SQLException {

		ArrayList<CompositeGenericBean> lCollection = new ArrayList<CompositeGenericBean>();
		Statement lStatement = null;
		ResultSet lResultSet = null;
		CompositeGenericBean lCompositeGenericBean = null;

		try {
			lStatement = pConnection.createStatement();

			// A count of zero or less leaves the row limit unset.
			if (pCount > 0) {
				lStatement.setMaxRows(pCount);
			}

			if (logger.isDebugEnabled()) {
				logger.debug(pSql);
			}

			lResultSet = lStatement.executeQuery(pSql);

			boolean lFirst = true;
			int[][] lFieldIds = null;

			while (lResultSet.next()) {

				lCompositeGenericBean = getNewCompositeGenericBean();

				// The column-to-field mapping is worked out once from the first row's metadata and
				// reused for every later row, since all rows share the same columns. For each bean
				// it keeps, in column order, the non-negative field ids that getFieldId returns
				// for the column names, so unknown columns are skipped. Example: columns NAME and
				// CODE, where only bean 1 knows CODE, give bean 1 a one-entry array and bean 0 an
				// empty one.
				if (lFirst) {
					int lCount = commonDAOs.length;
					lFieldIds = new int[lCount][];
					GenericBean[] lGenericBeans = lCompositeGenericBean.getGenericBeans();
					ResultSetMetaData lResultSetMetaData = lResultSet.getMetaData();
					int lColumnCount = lResultSetMetaData.getColumnCount();

					for (int lPtr = 0; lPtr < lCount; lPtr++) {
						ArrayList lFieldIdList = new ArrayList();
						for (int lColPtr = 0; lColPtr < lColumnCount; lColPtr++) {
							int lFieldId = lGenericBeans[lPtr].getFieldId(lResultSetMetaData.getColumnName(lColPtr + 1));
							if (lFieldId >= 0) {
								lFieldIdList.add(new Integer(lFieldId));
							}
						}
						int lFieldCount = lFieldIdList.size();
						lFieldIds[lPtr] = new int[lFieldCount];
						for (int lFieldPtr = 0; lFieldPtr < lFieldCount; lFieldPtr++) {
							lFieldIds[lPtr][lFieldPtr] = ((Integer)lFieldIdList.get(lFieldPtr)).intValue();
						}
					}
					lFirst = false;
				}

				if (lFieldIds != null) {
					// This uses the per-bean layout that fill expects, where lFieldIds[i] holds
					// the field ids for bean i.
					lCompositeGenericBean.fill(lResultSet, lFieldIds);
				} else {
					lCompositeGenericBean.fill(lResultSet);
				}

				lCollection.add(lCompositeGenericBean);

			}
		} finally {
			if (lResultSet != null) {
				lResultSet.close();
			}
			if (lStatement != null) {
				lStatement.close();
			}
		}

		return lCollection;

	}

	/**
	 * Each DAO saves its matching bean in array order, so the composite's bean array must be at
	 * least as long as the DAO array.
	 */
	public void save(Connection pConnection,
					 CompositeGenericBean pCompositeGenericBean) throws SQLException {

		int lCount = commonDAOs.length;
		GenericBean[] lGenericBeans = pCompositeGenericBean.getGenericBeans();

		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			commonDAOs[lPtr].save(pConnection, lGenericBeans[lPtr]);
		}

	}


	/**
	 * Uses the same order and pairing as save, through each DAO's prepared-statement variant.
	 */
	public void saveUsingPrepared(Connection pConnection,
								  CompositeGenericBean pCompositeGenericBean) throws SQLException {


		int lCount = commonDAOs.length;
		GenericBean[] lGenericBeans = pCompositeGenericBean.getGenericBeans();

		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			commonDAOs[lPtr].saveUsingPrepared(pConnection, lGenericBeans[lPtr]);
		}

	}

	/**
	 * pAutoFill is passed unchanged to the insert of every DAO.
	 */
	public void insert(Connection pConnection,
					   CompositeGenericBean pCompositeGenericBean,
					   boolean pAutoFill) throws SQLException {

		int lCount = commonDAOs.length;
		GenericBean[] lGenericBeans = pCompositeGenericBean.getGenericBeans();

		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			commonDAOs[lPtr].insert(pConnection, lGenericBeans[lPtr], pAutoFill);
		}

	}

	public void insertUsingPrepared(Connection pConnection,
									CompositeGenericBean pCompositeGenericBean,
									boolean pAutoFill) throws SQLException {

		int lCount = commonDAOs.length;
		GenericBean[] lGenericBeans = pCompositeGenericBean.getGenericBeans();

		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			commonDAOs[lPtr].insertUsingPrepared(pConnection, lGenericBeans[lPtr], pAutoFill);
		}

	}

	public void update(Connection pConnection,
					   CompositeGenericBean pCompositeGenericBean) throws SQLException {

		int lCount = commonDAOs.length;
		GenericBean[] lGenericBeans = pCompositeGenericBean.getGenericBeans();

		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			commonDAOs[lPtr].update(pConnection, lGenericBeans[lPtr]);
		}

	}

	public void updateUsingPrepared(Connection pConnection,
									CompositeGenericBean pCompositeGenericBean) throws SQLException {

		int lCount = commonDAOs.length;
		GenericBean[] lGenericBeans = pCompositeGenericBean.getGenericBeans();

		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			commonDAOs[lPtr].updateUsingPrepared(pConnection, lGenericBeans[lPtr]);
		}

	}

	/**
	 * Beans are deleted in the same order as they are inserted, starting with the first array
	 * position.
	 */
	public void delete(Connection pConnection,
					   CompositeGenericBean pCompositeGenericBean) throws SQLException {

		int lCount = commonDAOs.length;
		GenericBean[] lGenericBeans = pCompositeGenericBean.getGenericBeans();

		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			commonDAOs[lPtr].delete(pConnection, lGenericBeans[lPtr]);
		}

	}

	public void deleteUsingPrepared(Connection pConnection,
									CompositeGenericBean pCompositeGenericBean) throws SQLException {

		int lCount = commonDAOs.length;
		GenericBean[] lGenericBeans = pCompositeGenericBean.getGenericBeans();

		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			commonDAOs[lPtr].deleteUsingPrepared(pConnection, lGenericBeans[lPtr]);
		}

	}

}
