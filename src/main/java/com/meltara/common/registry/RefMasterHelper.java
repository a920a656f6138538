/*
 * Loads reference codes and their values from the refcodes and refcodevalues tables into two
 * distributed in-memory tables, then answers lookups from those tables instead of the database.
 * getInstance builds the single instance under a class lock, fills the tables through initialize,
 * publishes the instance and registers it for the reload notification. A reload notification drops
 * both tables and the instance and rebuilds them, so later lookups see fresh rows. Lookups resolve
 * a code string to its refcodes row through the unique RECCode index, then fetch its values
 * through the non-unique RCVRECId index.
 */
package com.meltara.common.registry;

import com.meltara.common.base.CommonCollection;
import com.meltara.common.memdb.INotificationHandler;
import com.meltara.common.memdb.MemoryDBException;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.bean.RefCodeValuesBean;
import com.meltara.common.registry.bean.RefCodesBean;
import com.meltara.common.registry.dao.RefCodeValuesDAO;
import com.meltara.common.registry.dao.RefCodesDAO;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RefMasterHelper implements INotificationHandler
	{
		public static Logger logger=Logger.getLogger(RefMasterHelper.class);
		public static final String NOTIFICATION_RELOAD = "ReloadRefCodeMaster";
		/**
		 * Volatile so that a thread passing the unlocked first check in getInstance also sees
		 * everything initialize stored before the instance was published.
		 */
		private static volatile RefMasterHelper theInstance = null;
		private RefMasterHelper()
		{

		}
		public static RefMasterHelper getInstance()
		{
			if (theInstance == null)
			{
				synchronized(RefMasterHelper.class)
				{
					if (theInstance == null)
					{
					// The instance is fully loaded before it is assigned to theInstance, so the
					// unlocked check never hands out a half-built object.
					RefMasterHelper lRefMasterHelper = new RefMasterHelper();
					lRefMasterHelper.initialize();
					theInstance = lRefMasterHelper;
					MemoryDBManager.getInstance().addToNotifyOnlyList(NOTIFICATION_RELOAD, lRefMasterHelper);
					}
				}
			}
			return theInstance;
		}
		/**
		 * Clears the instance and both memory tables under the same lock getInstance uses, so the
		 * next getInstance call reloads everything from the database.
		 */
		public static void dropInstance()
		{
			synchronized(RefMasterHelper.class)
			{
				theInstance = null;
				MemoryDBManager.getInstance().dropTable(RefCodesBean.ENTITY_NAME); 
				MemoryDBManager.getInstance().dropTable(RefCodeValuesBean.ENTITY_NAME); 
			}
		}
		/**
		 * Ignores the table, transaction type and record it receives; any reload notification
		 * rebuilds both tables in full.
		 */
		@Override
		public void notifyRecord(String pTableName, int pTransactionType, String pRecord)
		{
			RefMasterHelper.dropInstance();
			RefMasterHelper.getInstance();
		}
		/**
		 * One connection serves both loads and is closed in finally; exceptions are logged, not
		 * thrown, so a failed load still lets getInstance return an instance whose tables may be
		 * absent or partly filled.
		 */
		public void initialize()
		{
			Connection lConnection = null;
			try
			{
				lConnection = DBHelper.getInstance().getConnection();
				MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
				CommonCollection lCollection;
				RefCodesBean lRefCodesBean;
				RefCodesDAO lRefCodesDAO = new RefCodesDAO();
				MemoryTable lMemoryTable = new MemoryTable(RefCodesBean.ENTITY_NAME, RefCodesBean.class);
				// Rows are read only when addDistributedTable returns true; otherwise no query
				// runs for this table.
				if (lMemoryDBManager.addDistributedTable(lMemoryTable))
				{
					lMemoryTable.addIndex("RECId", true, new int[] { 0 });
					lMemoryTable.addIndex("RECCode", true, new int[] { 1 });
					lCollection = lRefCodesDAO.findCollection(lConnection, "SELECT * FROM refcodes WHERE RECRecordVersion > 0");
					for (int lPtr = 0; lPtr < lCollection.size(); lPtr++)
					{
						lRefCodesBean = (RefCodesBean) lCollection.getBean(lPtr);
						lMemoryTable.addRow(lRefCodesBean);
					}
				}
				RefCodeValuesDAO lRefCodeValuesDAO = new RefCodeValuesDAO();
				lMemoryTable = new MemoryTable(RefCodeValuesBean.ENTITY_NAME, RefCodeValuesBean.class);
				if (lMemoryDBManager.addDistributedTable(lMemoryTable))
				{
					lMemoryTable.addIndex("RCVId", true, new int[] { 0 });
					lMemoryTable.addIndex("RCVRECId", false, new int[] { 1 });
					String lSql = "SELECT * FROM refcodevalues WHERE RCVRecordVersion > 0 ORDER BY RCVRECId,RCVSeqNo DESC ";
					lCollection = lRefCodeValuesDAO.findCollection(lConnection, lSql);
					lMemoryTable.addRows(lCollection);
				}
			}
			catch(Exception lException)
			{
				logger.error("Error while initializing RefMasterHelper ", lException);
			}
			finally
			{
				try
				{
					if (lConnection!=null) 
						lConnection.close();
				}
				catch (SQLException lSQLException)
				{
					logger.error("Error while closing connection", lSQLException);
				}
			}
		}
		/**
		 * Returns a new list, never null; it is empty when the id is null, the values table is
		 * absent or no value belongs to the id.
		 */
		public ArrayList<RefCodeValuesBean> getRefCodeValues(Long pRefCodeId) throws MemoryDBException
		{
			ArrayList<RefCodeValuesBean> lRefCodeValues = new ArrayList<RefCodeValuesBean>();
			MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
			MemoryTable lMemoryTable = lMemoryDBManager.getTable(RefCodeValuesBean.ENTITY_NAME);
			if (pRefCodeId != null && lMemoryTable != null)
			{
				Vector<RefCodeValuesBean> lValues = (Vector<RefCodeValuesBean>) lMemoryTable.selectRow("RCVRECId",
						new Long[] { pRefCodeId });
				if (lValues != null)
				{
					for (RefCodeValuesBean lRefCodeValuesBean : lValues)
					{
						lRefCodeValues.add(lRefCodeValuesBean);
					}
				}
			}
			return lRefCodeValues;
		}
		/**
		 * Resolves the code through the unique RECCode index and delegates to the id overload; a
		 * code failing CommonUtilities.hasValue or matching no row yields an empty list.
		 */
		public ArrayList<RefCodeValuesBean> getRefCodeValues(String pCode) throws MemoryDBException
		{
			ArrayList<RefCodeValuesBean> lRefCodeValues = new ArrayList<RefCodeValuesBean>();
			if (CommonUtilities.hasValue(pCode))
			{
				MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
				MemoryTable lMemoryTable = lMemoryDBManager.getTable(RefCodesBean.ENTITY_NAME);
				if (lMemoryTable != null)
				{
					RefCodesBean lRefCodesBean = (RefCodesBean) lMemoryTable.selectSingleRow("RECCode", new String[] { pCode });
					if (lRefCodesBean != null)
					{
						lRefCodeValues = getRefCodeValues(lRefCodesBean.getId());
					}
				}
			}
			return lRefCodeValues;
		}
		/**
		 * pDomain names the reference code and pCode is compared with each value's getValue,
		 * returning the first equal bean. For a domain with values "R" and "G", pCode "G" returns
		 * the "G" bean; no match, a domain failing hasValue or an absent codes table gives null.
		 */
		public RefCodeValuesBean getRefCodeValuesBean(String pCode, String pDomain) throws MemoryDBException
		{
			if (CommonUtilities.hasValue(pDomain))
			{
				MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
				MemoryTable lMemoryTable = lMemoryDBManager.getTable(RefCodesBean.ENTITY_NAME);
				MemoryTable lValuesTable = lMemoryDBManager.getTable(RefCodeValuesBean.ENTITY_NAME);
				if (lMemoryTable != null)
				{
					RefCodesBean lRefCodesBean = (RefCodesBean) lMemoryTable.selectSingleRow("RECCode", new String[] { pDomain });
					if (lRefCodesBean != null)
					{
						Vector<RefCodeValuesBean> lValues = (Vector<RefCodeValuesBean>) lValuesTable.selectRow("RCVRECId",
								new Long[] { lRefCodesBean.getId() });
						int lCount = (lValues == null) ? 0 : lValues.size();
						for (int lPtr = 0; lPtr < lCount; lPtr++)
						{
							RefCodeValuesBean lRefCodeValuesBean = lValues.get(lPtr);
							if (lRefCodeValuesBean.getValue().equals(pCode))
								return lRefCodeValuesBean;
						}
					}
				}
			}
			return null;
		}
		/**
		 * Fetches the value by its own id, then keeps it only if it belongs to the code named
		 * pCode. Example: a value with RECId 7 paired with a code whose id is 9 returns null, as
		 * does a code matching no row.
		 */
		public RefCodeValuesBean getRefCodeValuesBean(String pCode, Long pRCId) throws MemoryDBException
		{
			RefCodeValuesBean lRefCodeValuesBean = null;
			if (CommonUtilities.hasValue(pCode))
			{
				MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
				MemoryTable lMemoryTable = lMemoryDBManager.getTable(RefCodesBean.ENTITY_NAME);
				MemoryTable lRefValuesTable = lMemoryDBManager.getTable(RefCodeValuesBean.ENTITY_NAME);
				lRefCodeValuesBean = (RefCodeValuesBean)
						lRefValuesTable.selectSingleRow("RCVId", new Long[] { pRCId });
				if (lRefCodeValuesBean != null)
				{
					RefCodesBean lRefCodesBean = (RefCodesBean) lMemoryTable.selectSingleRow("RECCode", new String[] { pCode });
					if (lRefCodesBean != null)
					{
						// Long.equals compares numeric values, so ids outside the small boxed
						// cache still match.
						if (lRefCodesBean.getId().equals(lRefCodeValuesBean.getRECId()) == false)
						{
							lRefCodeValuesBean = null;
						}
					}
					else
					{
						lRefCodeValuesBean = null;
					}
				}
			}
			return lRefCodeValuesBean;
		}

		/**
		 * Builds a JavaScript array of two-element arrays with the value repeated in both places:
		 * values "A" and "B" give [["A","A"],["B","B"]], and no values give [].
		 */
		public String getRefValuesForJavaScript(Long pRefCodeId)
		{
			StringBuilder lJsOptionString = new StringBuilder();
			try
			{
				ArrayList<RefCodeValuesBean> lRefCodeValues = getRefCodeValues(pRefCodeId);
				if (lRefCodeValues != null)
				{
					for (RefCodeValuesBean lRefCodeValuesBean : lRefCodeValues)
					{
						lJsOptionString.append("[\"").append(lRefCodeValuesBean.getValue()).append("\",\"");
						lJsOptionString.append(lRefCodeValuesBean.getValue()).append("\"],");
					}
				}
			}
			catch(MemoryDBException pMemoryDBException)
			{
				// Lookup failures are logged and whatever was built so far is still returned.
				logger.info(pMemoryDBException);
			}
			if (lJsOptionString.length() > 0)
				lJsOptionString.setLength(lJsOptionString.length() - 1);// remove the last comma
			return new StringBuilder("[").append(lJsOptionString.toString()).append("]").toString();
		}
		/**
		 * Same format as the id overload, but the second element is the description: value "A"
		 * with description "Alpha" gives [["A","Alpha"]].
		 */
		public String getRefValuesForJavaScript(String pCode)
		{
			StringBuilder lJsOptionString = new StringBuilder();
			try
			{
				ArrayList<RefCodeValuesBean> lRefCodeValues = getRefCodeValues(pCode);
				if (lRefCodeValues != null)
				{
					for (RefCodeValuesBean lRefCodeValuesBean : lRefCodeValues)
					{
						lJsOptionString.append("[\"").append(lRefCodeValuesBean.getValue()).append("\",\"");
						lJsOptionString.append(lRefCodeValuesBean.getDesc()).append("\"],");
					}
				}
			}
			catch(MemoryDBException pMemoryDBException)
			{
				logger.info(pMemoryDBException);
			}
			if (lJsOptionString.length() > 0)
				lJsOptionString.setLength(lJsOptionString.length() - 1);// remove the last comma
			return new StringBuilder("[").append(lJsOptionString.toString()).append("]").toString();
		}
		// Config must be of the form n1=v1^n2=v2^...
		public void setConfigs(RefCodesBean pRefCodesBean)
		{
			// A null bean or one without a config leaves its config map untouched.
			if (pRefCodesBean == null || CommonUtilities.hasValue(pRefCodesBean.getConfig()) == false)
				return;
			HashMap<String,String> lMap = new HashMap<String, String>();
			String[] lValues = CommonUtilities.splitString(pRefCodesBean.getConfig(),"^");
			int lPos;
			for (String lPair : lValues)
			{
				// Pairs without "=" or starting with "=" are skipped, and the value keeps
				// everything after the first "=". Example: "a=1^b=x=y^=z^c" yields {a=1, b=x=y}; a
				// repeated name keeps its last value.
				lPos = lPair.indexOf("=");
				if (lPos > 0)
					lMap.put(lPair.substring(0,lPos),lPair.substring(lPos+1));
			}
			pRefCodesBean.setConfigMap(lMap);
		}

		public static void main(String[] args)
		{
		}
	
}
