/*
 * Exports a registry subtree, held as nodes, entries and entry values in three in-memory tables,
 * to a pipe-delimited text file, and imports such a file back. Export walks the node tree depth
 * first from a start node, writing each node line with its dotted path, then the node's entries,
 * each followed by a brace-wrapped block of values for multi-value or keyed entries. Import reads
 * the file line by line, resolves each dotted path against the node table, and saves new or
 * refilled rows through the DAOs while adding them to the same tables, so later lines see nodes
 * and entries made by earlier ones. The three tables must be set through the setters before either
 * direction is used, since every lookup reads them.
 */
package com.meltara.common.registry.gui;

import com.meltara.common.base.CommonConstants;
import com.meltara.common.base.GenericBean;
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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;
import java.util.regex.Pattern;

public class RegistryExportHelper {

	/**
	 * Shared by export and import; import adds rows here as it saves them, so a path repeated
	 * further down the file resolves to the node already created.
	 */
	private MemoryTable nodesTable;
	private MemoryTable entriesTable;
	private MemoryTable entryValuesTable;

	/**
	 * Rebuilt at the start of each exportRegistry call and filled by the recursive node walk.
	 */
	private StringBuilder registryExport = null;

	/**
	 * Columns written for each node and read back on import; export and import use this same array
	 * so the columns line up.
	 */
	private final int[] registryNodeFields =
		new int[] {
			RegistryNodeBean.idx_Name, 
			RegistryNodeBean.idx_Description, 
			RegistryNodeBean.idx_RecordCreator};

	/**
	 * Column indexes of an entry bean written and read back; both directions share this array, so
	 * changing it changes the file format.
	 */
	private final int[] registryEntryFields =
			new int[] {1, 3, 4, 5, 6, 7, 8};

	private final int[] registryEntryValueFields =
		new int[] {2, 3, 4, 5};

	private UserFormatsBean userFormatsBean  = new UserFormatsBean();

	private RegistryNodeDAO registryNodeDAO = null;
	private RegistryEntryDAO registryEntryDAO = null;
	private RegistryEntryValueDAO registryEntryValueDAO = null;

	public RegistryExportHelper() {

		registryNodeDAO = new RegistryNodeDAO();
		registryEntryDAO = new RegistryEntryDAO();
		registryEntryValueDAO = new RegistryEntryValueDAO();

	}

	/**
	 * Writes the children of pNode, not pNode itself, each as one line ending in its dotted path,
	 * recursing into each child before moving to the next sibling. Errors are printed and the walk
	 * stops at that level.
	 */
	private void getAllNodes(Long pNode) {

		Long lNodeId = pNode;
		try {
			if (lNodeId != null) {
				Vector lChildNodes = nodesTable.selectRow(RegistryNodeBean.f_ParentId, new Long[]{lNodeId});
				int lCount = lChildNodes.size();

				String lBasePath = null;
				for (int lPtr = 0; lPtr < lCount; lPtr++) {
					RegistryNodeBean lRegistryNodeBean = (RegistryNodeBean) lChildNodes.get(lPtr);

					lBasePath = getPath(lRegistryNodeBean.getId());
					String lBeanString = lRegistryNodeBean.getAsString(this.userFormatsBean, registryNodeFields);
					registryExport.append(lBeanString);
					registryExport.append("|").append(lBasePath);
					registryExport.append("\n");
					// Depth first: a child's whole subtree is written before its next sibling.
					getAllNodes(lRegistryNodeBean.getId());
				}
				// pNode's own entries come after all its descendants, and the blank line after
				// them is what import uses to clear its current parent node.
				registryExport.append(getRegistryEntries(lNodeId, true));
				registryExport.append("\n");
			}
		} catch (Exception lException) {
			lException.printStackTrace();
		}
	}

	/**
	 * With pFlag true, pNodeId is a node id and all entries of that node are listed; with false it
	 * is an entry id, so at most the matching entry is listed.
	 */
	public String getRegistryEntries(Long pNodeId, boolean pFlag) {
		Long lNodeId = pNodeId;
		StringBuilder lEntryString = new StringBuilder();
		try {
			Vector lEntries = null;
			if (pFlag) {
				lEntries = entriesTable.selectRow("RERNId", new Long[]{lNodeId});
			} else {
				lEntries = entriesTable.selectRow("REId", new Long[]{lNodeId});
			}
			int lCount = lEntries.size();

			String lBasePath = null;

			for (int lPtr = 0; lPtr < lCount; lPtr++) {
				RegistryEntryBean lRegistryEntryBean = (RegistryEntryBean)lEntries.get(lPtr);

				// The path is looked up once from the first entry, since every entry selected here
				// belongs to one node; an entry line then ends in that path plus its own name, for
				// example "A.B.size".
				if (lBasePath == null) {
					lBasePath = this.getPath(lRegistryEntryBean.getRnId());
				}

				lEntryString.append(lRegistryEntryBean.getAsString(this.userFormatsBean, registryEntryFields));
				lEntryString.append("|").append(lBasePath == null ? "" : lBasePath);
				// No dot is added when the path is empty, so an entry under no node ends in its
				// bare name.
				lEntryString.append(CommonUtilities.hasValue(lBasePath) ? "." : "").append(lRegistryEntryBean.getName());

				lEntryString.append("\n");

				boolean isStructure = lRegistryEntryBean.getDatatType().intValue() == 0;
				// Bit 1 of the flags marks a multi-value entry and bit 2 a keyed one; flags of 3
				// set both, flags of 0 set neither and no value block is written.
				boolean isMultiValue = ((lRegistryEntryBean.getFlags().intValue() & 1) > 0);
				boolean isKeyedValue = ((lRegistryEntryBean.getFlags().intValue() & 2) > 0);

				Vector<RegistryEntryValueBean> valueBeans = null;
				try {
					if(isMultiValue || isKeyedValue) {
						valueBeans = entryValuesTable.selectRow("REVREId", new Long[] {lRegistryEntryBean.getId()});
						// The values are sorted by their own natural ordering so the written order
						// does not depend on table order.
						Collections.sort(valueBeans);

						// The braces bound the value block; import deletes the entry's stored
						// values when it reads the opening brace and stops attaching values when
						// it reads the closing one.
						lEntryString.append("{");
						lEntryString.append("\n");
						for(RegistryEntryValueBean lRegistryEntryValueBean : valueBeans) {
							lEntryString.append(lRegistryEntryValueBean.getAsString(this.userFormatsBean, registryEntryValueFields));
							lEntryString.append("\n");
						}
						lEntryString.append("}");
						lEntryString.append("\n");
					}
				} catch (Exception lException) {
					lException.printStackTrace();
				}

			}
		} catch (Exception lException) {
			lException.printStackTrace();
		}
		return lEntryString.toString();
	}

	public void exportRegistry(Long pNode, boolean pFlag, String pFile) {
		// pFlag true exports the subtree under pNode; false exports the single entry whose id is
		// pNode.
		this.registryExport = new StringBuilder();
		if(pFlag) {
			getAllNodes(pNode);
		} else {
			registryExport.append(getRegistryEntries(pNode,false));
		}
		// Nothing is written when the export came out empty, so an existing file is left
		// untouched.
		if(CommonUtilities.hasValue(this.registryExport.toString())) {

			try {
				writeToFile(pFile, this.registryExport.toString());
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Drops the first element, e.g. ["RegistryNodes","a","b"] becomes ["a","b"]; a null or empty
	 * array gives an empty one.
	 */
	public String[] removeEntityName(String[] pBeanData) {
		if(pBeanData == null || pBeanData.length == 0) {
			return new String[0];
		}

		String[] lTempNames = new String[pBeanData.length - 1];
		System.arraycopy(pBeanData, 1, lTempNames, 0, pBeanData.length - 1);

		return lTempNames;
	}

	public String removeEntityName(String pBeanData, String pEntityName) {
		if(!CommonUtilities.hasValue(pBeanData))
			return null;

		// Pattern.quote makes the name and the pipe match literally, and only the first occurrence
		// is removed.
		return pBeanData.replaceFirst(Pattern.quote(pEntityName + "|"), "");
	}

	/**
	 * Does nothing when the file is missing or is a directory.
	 */
	public void importRegistry(String pFileName, Connection pConnection) throws Exception {

		File lFile = new File(pFileName);
		if (lFile.exists() && ! lFile.isDirectory()) {
			FileReader lFileReader = new FileReader(lFile);
			BufferedReader lBufferedReader = new BufferedReader(lFileReader);
			String lLine = null;

			// lParentNode carries over from one line to the next and is cleared only by a blank
			// line; lParentEntryBean is the entry that following value lines attach to.
			RegistryNodeBean lParentNode = null;
			RegistryEntryBean lParentEntryBean = null;

			try {
				while ((lLine = lBufferedReader.readLine()) != null) {

					RegistryEntryBean lCurrentEntryBean = null;
					RegistryNodeBean lCurrentNodeBean = null;
					RegistryEntryValueBean lCurrentValueBean = null;

					String[] lFields = CommonUtilities.splitString(lLine, "|");
					if (lFields.length > 0) {
						if ("RegistryNodes".equals(lFields[0])) {
							lCurrentNodeBean = new RegistryNodeBean();
							fillBean(lLine, registryNodeFields, lCurrentNodeBean, this.userFormatsBean);

							// The last field is the dotted path; getAllNodes returns one slot per
							// path element, null where that level is not stored yet.
							String[] lNodeTree = CommonUtilities.splitString(lFields[lFields.length - 1], ".");
							ArrayList<RegistryNodeBean> lNodeArray =  getAllNodes(lNodeTree);

							int lSize = lNodeArray.size();
							for(int lPtr = 0; lPtr < lSize; lPtr++) {
								RegistryNodeBean lRegistryNodeBean = lNodeArray.get(lPtr);
								if(lRegistryNodeBean == null) {
									// A missing last level is the node being imported and takes
									// the parsed fields; a missing middle level is created with
									// only its name.
									if(lPtr == lSize - 1) {
										lRegistryNodeBean = lCurrentNodeBean;
									} else {
										lRegistryNodeBean = new RegistryNodeBean();
										lRegistryNodeBean.setName(lNodeTree[lPtr]);
									}
									if(lParentNode == null) {
										lRegistryNodeBean.setParentId(new Long(0));
									} else {
										lRegistryNodeBean.setParentId(lParentNode.getId());
									}
									lRegistryNodeBean.setRecordCreator(new Long(0));
									registryNodeDAO.save(pConnection, lRegistryNodeBean);
									nodesTable.addRow(lRegistryNodeBean);
								} else if(lPtr == lSize - 1) {
									// An existing last node is refilled from the parsed fields and
									// saved again, so importing the same file twice updates rows
									// instead of duplicating them.
									lRegistryNodeBean.fill(lCurrentNodeBean.getAsString(this.userFormatsBean, registryNodeFields), null, registryNodeFields);
									registryNodeDAO.save(pConnection, lRegistryNodeBean);
								}
								// Each level becomes the parent of the next, so a created node
								// hangs under the node resolved just before it.
								lParentNode = lRegistryNodeBean;
							}

						} else if ("RegistryEntries".equals(lFields[0])) {
							lCurrentEntryBean = new RegistryEntryBean();
							fillBean(lLine, registryEntryFields, lCurrentEntryBean, this.userFormatsBean);

							String[] lNodeTree = CommonUtilities.splitString(lFields[lFields.length - 1], ".");
							ArrayList<RegistryNodeBean> lNodeArray = getAllNodes(lNodeTree);
							RegistryNodeBean lRegistryNodeBean = null;
							RegistryNodeBean lPrevNode = null;
							// the last path element is the entry itself, only the nodes before it are walked
							int lSize = lNodeArray.size() - 1;
							for(int lPtr = 0; lPtr < lSize; lPtr++) {
								lRegistryNodeBean = lNodeArray.get(lPtr);
								if(lRegistryNodeBean == null) {
									lRegistryNodeBean = new RegistryNodeBean();
									lRegistryNodeBean.setName(lNodeTree[lPtr]);
									if(lPrevNode == null) {
										lRegistryNodeBean.setParentId(new Long(0));
									} else {
										lRegistryNodeBean.setParentId(lPrevNode.getId());
									}
									lRegistryNodeBean.setRecordCreator(new Long(0));
									registryNodeDAO.save(pConnection, lRegistryNodeBean);
									nodesTable.addRow(lRegistryNodeBean);
								}
								lParentNode = lRegistryNodeBean;
								lPrevNode = lRegistryNodeBean;
								if(lPtr == lSize - 1) {
									// Entries are matched by name within the resolved node: an
									// existing one is updated, otherwise the parsed entry is
									// inserted under that node.
									Vector<RegistryEntryBean> lRegistryEntries = entriesTable.selectRow("RERNId", new Long[] { lParentNode.getId() });
									RegistryEntryBean lRegistryEntryBean = null;
									for(RegistryEntryBean lEntryBean : lRegistryEntries) {
										if(lCurrentEntryBean.getName().equals(lEntryBean.getName())) {
											lRegistryEntryBean = lEntryBean;
											break;
										}
									}
									if(lRegistryEntryBean == null) {
										lRegistryEntryBean = lCurrentEntryBean;
										lRegistryEntryBean.setRnId(lParentNode.getId());
										lRegistryEntryBean.setRecordCreator(new Long(0));
										registryEntryDAO.save(pConnection, lRegistryEntryBean);
										entriesTable.addRow(lRegistryEntryBean);
									} else {
										// The node id is kept across fill and set back, so the
										// refilled entry stays under the node it was found in.
										Long lRnId = lRegistryEntryBean.getRnId();
										lRegistryEntryBean.fill(lCurrentEntryBean.getAsString(this.userFormatsBean, registryEntryFields), 
												null, registryEntryFields);
										lRegistryEntryBean.setRnId(lRnId);
										registryEntryDAO.save(pConnection, lRegistryEntryBean);
									}
									lParentEntryBean = lRegistryEntryBean;
								}
							}
						} else if ("RegistryEntryValues".equals(lFields[0])) {
							lCurrentValueBean = new RegistryEntryValueBean();
							fillBean(lLine, registryEntryValueFields, lCurrentValueBean, this.userFormatsBean);

							// Value lines outside an entry's brace block are skipped because
							// lParentEntryBean is null there.
							if(lParentEntryBean != null) {
								lCurrentValueBean.setReId(lParentEntryBean.getId());
								lCurrentValueBean.setRecordCreator(new Long(0));
								registryEntryValueDAO.save(pConnection, lCurrentValueBean);
								entryValuesTable.addRow(lCurrentValueBean);
							}
						} else if (lLine.startsWith("{")) {
							if(lParentEntryBean != null) {
								// The opening brace clears every stored value of the current entry
								// from the database and the table, so the value lines that follow
								// replace the old set.
								Vector lEntryValues = entryValuesTable.selectRow("REVREId", new Long[] {lParentEntryBean.getId()});
								int lSize = lEntryValues.size();
								for(int lPtr = 0; lPtr < lSize; lPtr++) {
									RegistryEntryValueBean lRegistryEntryValueBean = (RegistryEntryValueBean)lEntryValues.get(lPtr);
									registryEntryValueDAO.delete(pConnection, lRegistryEntryValueBean);
									entryValuesTable.deleteRow("REVREId", lRegistryEntryValueBean);
								}
							}
						} else if (lLine.startsWith("}")) {
							lParentEntryBean = null;
						} else if ("".equals(lLine)) {
							lParentNode = null;
						}
					}
				}
			} catch(Exception pException) {
				// The line being read is printed so the one that failed can be found before the
				// exception is rethrown.
				System.out.println(lLine);
				if (lFileReader != null) {
					lFileReader.close();
				}
				throw pException;
			} finally {
				lFileReader.close();
			}
		}
	}

	/**
	 * Fills pGenericBean from a file line, falling back to the default formats; nothing is filled
	 * when the bean is null or the line has no value.
	 */
	public void fillBean(String pMessage, int[] pFields, GenericBean pGenericBean, UserFormatsBean pUserFormatsBean) {

		if(pUserFormatsBean == null) {
			pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
		}

		if(pGenericBean != null && CommonUtilities.hasValue(pMessage)) {
			String lMessage = null;
			String[] lFields = CommonUtilities.splitString(pMessage, "|");
			// a trailing path column beyond the bean fields is cut off before filling
			if((lFields.length - 1) > pFields.length) {
				int lIndex = pMessage.lastIndexOf("|");
				if(lIndex > 0) {
					lMessage = pMessage.substring(0,lIndex);
				}
			} else {
				lMessage = pMessage;
			}

			if(lMessage != null) {
				pGenericBean.fill(lMessage, pUserFormatsBean, pFields);
			}
		}
	}

	/**
	 * Resolves a dotted path to nodes: the first name is searched among nodes with parent id 0,
	 * and each later name among the children of the node found before it. Once a level is missing,
	 * every deeper slot is null too, for example ["A","B","C"] with only A stored gives [A, null,
	 * null]; an empty path gives an empty list.
	 */
	public ArrayList<RegistryNodeBean> getAllNodes(String[] pNodePath) throws MemoryDBException {

		ArrayList<RegistryNodeBean> lNodes = new ArrayList<RegistryNodeBean>();
		RegistryNodeBean  lRootNode = null;

		if(pNodePath.length >= 1) {
			Vector<RegistryNodeBean> lRootNodes = nodesTable.selectRow(RegistryNodeBean.f_ParentId, new Long[] {new Long(0)});
			for (RegistryNodeBean lRegistryNodeBean : lRootNodes) {
				if(lRegistryNodeBean.getName().equals(pNodePath[0])) {
					lRootNode = lRegistryNodeBean;
					break;
				}
			}
			lNodes.add(lRootNode);
			String[] lNewList = new String[pNodePath.length - 1];
			if(lNewList.length > 0) {
				System.arraycopy(pNodePath, 1, lNewList, 0, (pNodePath.length - 1));
				ArrayList<RegistryNodeBean> lChids = getAllNodes(lNewList,lRootNode);
				for (RegistryNodeBean lRegistryNodeBean : lChids) {
					lNodes.add(lRegistryNodeBean);
				}
				return lNodes;
			}
		}

		return lNodes;
	}

	/**
	 * Same lookup below pRootNode; a null pRootNode skips the search, so each slot for the
	 * remaining names is null.
	 */
	public ArrayList<RegistryNodeBean> getAllNodes(String[] pNodePath, RegistryNodeBean pRootNode) throws MemoryDBException {
		ArrayList<RegistryNodeBean> lNodes = new ArrayList<RegistryNodeBean>();

		RegistryNodeBean lRootNode = null;
		String[] lNewList = null;

		if(pNodePath.length >= 1) {
			if(pRootNode != null) {
				Vector<RegistryNodeBean> lRegistryNodes = nodesTable.selectRow(RegistryNodeBean.f_ParentId, new Long[] {pRootNode.getId()});
				for (RegistryNodeBean lRegistryNodeBean : lRegistryNodes) {
					if(lRegistryNodeBean.getName().equals(pNodePath[0])) {
						lRootNode = lRegistryNodeBean;
						break;
					}
				}
			}
			lNodes.add(lRootNode);
			lNewList = new String[pNodePath.length - 1];	
			if(lNewList.length > 0) {
				System.arraycopy(pNodePath, 1, lNewList, 0, (pNodePath.length - 1));
				ArrayList<RegistryNodeBean> lChids = getAllNodes(lNewList,lRootNode);
				for (RegistryNodeBean lRegistryNodeBean : lChids) {
					lNodes.add(lRegistryNodeBean);
				}
				return lNodes;
			}
		}
		return lNodes;
	}

	/**
	 * Builds the dotted path by recursing up the parent chain until a parent id of 0 or an unknown
	 * id, for example C under B under A gives "A.B.C". Returns null for a null or 0 id, or when
	 * the node is not in the table.
	 */
	public String getPath(Long pNodeId) throws MemoryDBException {

		String lPath = null;

		if(pNodeId != null && pNodeId.intValue() != 0) {

			RegistryNodeBean lRegistryNodeBean = (RegistryNodeBean) nodesTable.selectSingleRow(RegistryNodeBean.f_Id, new Long[] { pNodeId});

			if(lRegistryNodeBean != null) {
				lPath = getPath(lRegistryNodeBean.getParentId());
				if(lPath == null) {
					lPath = "";
				}
				lPath = lPath + (CommonUtilities.hasValue(lPath) ? "." : "") + lRegistryNodeBean.getName();
			}
		}
		return lPath;
	}


	/**
	 * The node's description holds entry ids separated by "^"; each is looked up and ids with no
	 * matching entry are skipped. A part that is not a number makes new Long throw.
	 */
	private ArrayList getStructureEntries(Long pStructureId) throws Exception {

		ArrayList lStructureEntries = new ArrayList();
		RegistryEntryBean lRegistryEntryBean = null;

		RegistryNodeBean lNodeBean = (RegistryNodeBean) nodesTable.selectSingleRow(RegistryNodeBean.f_Id, new Long[] { pStructureId });

		String[] lFieldIds = CommonUtilities.splitString(lNodeBean.getDescription(), "^");

		for(int lPtr = 0; lPtr < lFieldIds.length; lPtr++) {

			lRegistryEntryBean = (RegistryEntryBean) entriesTable.selectSingleRow("REId", new Long[] { new Long(lFieldIds[lPtr])});
			if(lRegistryEntryBean != null) {
				lStructureEntries.add(lRegistryEntryBean);
			}
		}

		return lStructureEntries;

	}

	/**
	 * Overwrites pFile with pData using the platform default character set; the writer is closed
	 * even when writing fails.
	 */
	public void writeToFile(String pFile, String pData) throws IOException {

		FileWriter lFileWriter = null;
		try {
			lFileWriter = new FileWriter(pFile);
			lFileWriter.write(pData);
			lFileWriter.flush();
		} finally {
			if (lFileWriter != null) {
				lFileWriter.close();
			}
		}

	}

	public void setNodesTable(MemoryTable pNodesTable) {
		this.nodesTable = pNodesTable;
	}

	public void setEntriesTable(MemoryTable pEntriesTable) {
		this.entriesTable = pEntriesTable;
	}

	public void setEntryValuesTable(MemoryTable pEntryValuesTable) {
		this.entryValuesTable = pEntryValuesTable;
	}
}
