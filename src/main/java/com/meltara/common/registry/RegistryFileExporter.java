/*
 * Exports part of the registry as text: the constructor copies every registry node, entry and
 * entry value with a positive record version into three private in-memory tables, and the export
 * methods read only those copies. A caller sets the entry id with setRegistryEntry, calls
 * generateFile, then reads getName for the entry's name. Node walks and entry rendering append to
 * the shared registryExport buffer, which exportRegistry resets at the start of each export. Each
 * node or entry line holds its selected fields, a "|" and a dotted path built from node names up
 * to the root.
 */
package com.meltara.common.registry;

import com.meltara.common.base.CommonCollection;
import com.meltara.common.memdb.MemoryDBException;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.bean.RegistryEntryBean;
import com.meltara.common.registry.bean.RegistryEntryValueBean;
import com.meltara.common.registry.bean.RegistryNodeBean;
import com.meltara.common.registry.dao.RegistryEntryDAO;
import com.meltara.common.registry.dao.RegistryEntryValueDAO;
import com.meltara.common.registry.dao.RegistryNodeDAO;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.util.Collections;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RegistryFileExporter
	{
		public static Logger logger=Logger.getLogger(RegistryFileExporter.class);
		public static final String FILETYPE = "EXPREG";
		private MemoryTable nodesTable;
		private MemoryTable entriesTable;
		private MemoryTable entryValuesTable;
		/**
		 * Field indexes handed to getAsString when a node line is written; the two arrays below
		 * play the same role for entries and entry values.
		 */
		private final int[] registryNodeFields = 
		{
			RegistryNodeBean.idx_Name,
			RegistryNodeBean.idx_Description,
			RegistryNodeBean.idx_RecordCreator
		};
		private final int[] registryEntryFields = 
		{
			1,
			3,
			4,
			5,
			6,
			7,
			8
		};
		private final int[] registryEntryValueFields = 
		{
			2,
			3,
			4,
			5
		};
		/**
		 * Never assigned in this class, so each getAsString call receives null.
		 */
		private UserFormatsBean userFormatsBean = null;
		private RegistryNodeDAO registryNodeDAO = null;
		private RegistryEntryDAO registryEntryDAO = null;
		private RegistryEntryValueDAO registryEntryValueDAO = null;
		private Long registryNode = null;
		private Long registryEntry = null;
		private StringBuilder registryExport = new StringBuilder();
		private String fileName = null;

		public String getName()
		{
			return this.fileName;
		}
		public void setRegistryNode(Long pRegistryNode)
		{
			this.registryNode = pRegistryNode;
		}
		public void setRegistryEntry(Long pRegistryEntry)
		{
			this.registryEntry = pRegistryEntry;
		}
		public RegistryFileExporter()
		{
			registryNodeDAO = new RegistryNodeDAO();
			registryEntryDAO = new RegistryEntryDAO();
			registryEntryValueDAO = new RegistryEntryValueDAO();
			initialize();
		}
		/**
		 * One connection serves all three loads and is closed in finally; an exception is logged,
		 * not thrown, so tables after the failing step stay unset.
		 */
		public void initialize()
		{
			Connection lConnection = null;
			try
			{
				nodesTable = new MemoryTable(RegistryNodeBean.ENTITY_NAME, RegistryNodeBean.class);
				nodesTable.addIndex(RegistryNodeBean.f_Id,       true, new int[]{RegistryNodeBean.idx_Id});
				nodesTable.addIndex(RegistryNodeBean.f_ParentId, false,new int[]{RegistryNodeBean.idx_ParentId});
				nodesTable.addIndex(RegistryNodeBean.f_Name,     false,new int[]{RegistryNodeBean.idx_Name});
				RegistryNodeDAO lRegistryNodeDAO = new RegistryNodeDAO();
				lConnection = DBHelper.getInstance().getConnection();
				CommonCollection lCollection = lRegistryNodeDAO.findCollection(lConnection, "SELECT * FROM registrynodes WHERE RNRECORDVERSION > 0 ORDER BY 1");
				nodesTable.addRows(lCollection);
				entriesTable = new MemoryTable(RegistryEntryBean.ENTITY_NAME, RegistryEntryBean.class);
				entriesTable.addIndex("REId",       true, new int[]{0});
				entriesTable.addIndex("RERNId",    false, new int[]{2});
				entriesTable.addIndex("REName",    false, new int[]{1});
				RegistryEntryDAO lRegistryEntryDAO = new RegistryEntryDAO();
				lCollection = lRegistryEntryDAO.findCollection(lConnection, "SELECT * FROM registryentries WHERE RERECORDVERSION > 0 ORDER BY 1");
				entriesTable.addRows(lCollection);
				entryValuesTable = new MemoryTable(RegistryEntryValueBean.ENTITY_NAME, RegistryEntryValueBean.class);
				entryValuesTable.addIndex("REVId",    true, new int[]{0});
				entryValuesTable.addIndex("REVREId", false, new int[]{1});
				RegistryEntryValueDAO lRegistryEntryValueDAO = new RegistryEntryValueDAO();
				lCollection = lRegistryEntryValueDAO.findCollection(lConnection, "SELECT * FROM registryentryvalues WHERE REVRECORDVERSION > 0 ORDER BY 1");
				entryValuesTable.addRows(lCollection);
				setEntriesTable(entriesTable);
				setNodesTable(nodesTable);
				setEntryValuesTable(entryValuesTable);
			}
			catch(Exception lException)
			{
				logger.error("Error while initializing", lException);
			}
			finally
			{
				if(lConnection != null)
				{
					try
					{
						lConnection.close();
					}
					catch(Exception lCloseException)
					{
						logger.error("Error while closing connection", lCloseException);
					}
				}
			}
		}
		public String getFileType()
		{
			return FILETYPE;
		}
		/**
		 * When registryEntry matches an entry, exports only that entry and sets fileName to its
		 * name; otherwise the buffer is returned as it stands and fileName keeps its previous
		 * value.
		 */
		public String generateFile() throws Exception
		{
			Vector lEntries = null;
			boolean lIsRegistryNode = nodesTable.selectRow(RegistryNodeBean.f_Id, new Long[] {this.registryNode}).size() > 0;
			boolean lIsRegistryEntry = entriesTable.selectRow("REId", new Long[] {this.registryEntry}).size() > 0;
			if(lIsRegistryEntry) 
			{
				lEntries = (Vector) entriesTable.selectRow("REId", new Long[] {this.registryEntry});
				RegistryEntryBean lRegistryEntryBean = ((RegistryEntryBean)lEntries.get(0));
				exportRegistry(lRegistryEntryBean.getId(), false);
				fileName = lRegistryEntryBean.getName();
			}
			return registryExport.toString();
		}

		/**
		 * pFlag true walks the subtree under pNode; false treats pNode as an entry id and writes
		 * just that entry.
		 */
		public void exportRegistry(Long pNode, boolean pFlag) throws Exception
		{
			Long lNode = pNode;
			registryExport = new StringBuilder();
			if(pFlag)
				getAllNodes(lNode);
			else
				registryExport.append(getRegistryEntries(lNode, false));
		}
		public void exportRegistry(String pFileName)
		{
		}
		/**
		 * pFlag true selects every entry under node pNodeId through RERNId; false selects the
		 * single entry with id pNodeId through REId. Exceptions are printed and the text built so
		 * far is returned.
		 */
		public String getRegistryEntries(Long pNodeId, boolean pFlag)
		{
			Long lNodeId = pNodeId;
			StringBuilder lEntryString = new StringBuilder();
			try
			{
				Vector lEntries = null;
				if(pFlag)
					lEntries = (Vector) entriesTable.selectRow("RERNId", new Long[] {lNodeId});
				else
					lEntries = (Vector) entriesTable.selectRow("REId", new Long[] {lNodeId});
				RegistryEntryBean lRegistryEntryBean; 
				int lCount = lEntries.size();
				String lBasePath = null;
				for(int lPtr = 0; lPtr < lCount; lPtr++)
				{
					lRegistryEntryBean = (RegistryEntryBean) lEntries.get(lPtr);
					// The path is computed once from the first entry; entries selected through
					// RERNId all share that node.
					if(lBasePath == null)
						lBasePath = getPath(lRegistryEntryBean.getRnId());
					lEntryString.append(lRegistryEntryBean.getAsString(userFormatsBean, registryEntryFields));
						// Appends "|" and the entry's full dotted name: with node path "app.ui"
						// and entry "theme" it writes "|app.ui.theme", and with no path just
						// "|theme".
						lEntryString.append("|").append(lBasePath == null ? "" : lBasePath).append((CommonUtilities.hasValue(lBasePath) ? "." : "")).append(lRegistryEntryBean.getName());
						lEntryString.append("\n");
					boolean isStructure = (lRegistryEntryBean.getDatatType().intValue() == 0) ? true:false;
					// When bit value 1 or 2 of the flags is set, the entry's values follow its
					// line, sorted by their natural order and wrapped in lines holding "{" and
					// "}"; flags 3 sets both, flags 0 writes no block.
					boolean isMultiValue = (lRegistryEntryBean.getFlags().intValue() & 1) > 0;
					boolean isKeyedValue = (lRegistryEntryBean.getFlags().intValue() & 2) > 0;
					Vector<RegistryEntryValueBean> valueBeans = null;
					try
					{
						if((isMultiValue) || (isKeyedValue))
						{
							valueBeans = (Vector<RegistryEntryValueBean>) entryValuesTable.selectRow("REVREId", new Long[] {lRegistryEntryBean.getId()});
							Collections.sort(valueBeans);
							lEntryString.append("{"); lEntryString.append("\n");
							for(RegistryEntryValueBean lRegistryEntryValueBean: valueBeans)
							{
								lEntryString.append(lRegistryEntryValueBean.getAsString(userFormatsBean, registryEntryValueFields));
								lEntryString.append("\n");
							}
							lEntryString.append("}"); lEntryString.append("\n");
						}
					}
					catch(Exception lException)
					{
						lException.printStackTrace();
					}
				}// for-loop
			}
			catch(Exception lException)
			{
				lException.printStackTrace();
			}
			return lEntryString.toString();
		}
		/**
		 * Builds a dotted path by recursing through parent ids until an id that is null, zero or
		 * has no row. Example: node 5 "ui" with parent 2 "app" whose parent is 0 gives "app.ui"; a
		 * null, zero or unknown id gives null.
		 */
		public String getPath(Long pNodeId) throws MemoryDBException
		{
			String lPath = null;
			if (pNodeId == null || pNodeId.intValue() == 0)
				return lPath;
			RegistryNodeBean lRegistryNodeBean = (RegistryNodeBean) nodesTable.selectSingleRow(RegistryNodeBean.f_Id, new Long[] {pNodeId});
			if(lRegistryNodeBean != null)
			{
				lPath = getPath(lRegistryNodeBean.getParentId());
				if(lPath==null) lPath = "";
				lPath = lPath + (CommonUtilities.hasValue(lPath) ? "." : "") + lRegistryNodeBean.getName();
			}
			return lPath;
		}
		/**
		 * Writes each child of pNode as its fields, "|" and its path, then recurses into it before
		 * the next child, so descendants follow their parent; the entries of pNode come after all
		 * its descendants, then a blank line. pNode itself gets no node line.
		 */
		private void getAllNodes(Long pNode)
		{
			Long lNodeId = pNode;
			Vector lChildNodes = null;
			if(lNodeId != null)
			{
				try
				{
					lChildNodes = nodesTable.selectRow(RegistryNodeBean.f_ParentId, new Long[] {lNodeId});
					RegistryNodeBean lRegistryNodeBean = null; 
					int lCount = lChildNodes.size();
					String lBasePath = null;
					for(int lPtr = 0; lPtr < lCount; lPtr++)
					{
						lRegistryNodeBean = (RegistryNodeBean) lChildNodes.get(lPtr);
						lBasePath = getPath(lRegistryNodeBean.getId());
						{
							String lBeanString = lRegistryNodeBean.getAsString(userFormatsBean, registryNodeFields);
							registryExport.append(lBeanString);
							registryExport.append("|").append(lBasePath);
							registryExport.append("\n");
						}
						// Recurse into the child node
						getAllNodes(lRegistryNodeBean.getId());
					}
					registryExport.append(getRegistryEntries(lNodeId, true));
					registryExport.append("\n");
				}
				catch(Exception lException)
				{
					lException.printStackTrace();
				}
			}
		}
		/**
		 * Replaces the table read by later exports; initialize passes in the tables it has just
		 * built.
		 */
		public void setNodesTable(MemoryTable pNodesTable)
		{
			this.nodesTable = pNodesTable;
		}
		public void setEntriesTable(MemoryTable pEntriesTable)
		{
			this.entriesTable = pEntriesTable;
		}
		public void setEntryValuesTable(MemoryTable pEntryValuesTable)
		{
			this.entryValuesTable = pEntryValuesTable;
		}
	}
