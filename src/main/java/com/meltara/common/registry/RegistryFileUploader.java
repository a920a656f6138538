/*
 * Loads the live registry nodes, entries and entry values into indexed in-memory tables when
 * constructed, then, in execute, writes the uploaded contents to disk and imports them line by
 * line. RegistryNodes lines create or update a dotted node path, RegistryEntries lines create any
 * missing nodes on the path and insert or update the entry under the last one, and
 * RegistryEntryValues lines attach values to the entry most recently handled. A line starting with
 * "{" deletes that entry's stored values and one starting with "}" clears it, so an entry line
 * must precede its value block. New and deleted rows are mirrored into the memory tables so later
 * lines see what earlier lines did, and the batch file record tracks status, counts and remarks
 * around the import.
 */
package com.meltara.common.registry;

import com.meltara.batch.FileUploadJob;
import com.meltara.batch.bean.BatchFileBean;
import com.meltara.batch.bean.FileRecordValidator;
import com.meltara.batch.bean.UploadResponseBean;
import com.meltara.batch.dao.BatchFileDAO;
import com.meltara.common.base.CommandException;
import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonConstants;
import com.meltara.common.base.FileParameter;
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
import com.meltara.common.utilities.DBHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Imports a registry file of pipe-separated lines into registry nodes, entries and values. Lines
 * are read in order, and state carries between lines: the entry that value lines attach to.
 */
public class RegistryFileUploader extends FileUploadJob {

	public static final String JOB_CODE = "IMPREG";
	public static final String CMD_UPLOAD = "UploadRegistry";

	private static final String VALUE_SEPARATOR = "=";
	
	public static Logger logger = Logger.getLogger(RegistryFileUploader.class);
	
	private FileRecordValidator fileRecordValidator = null;
	private MemoryTable nodesTable;
	private MemoryTable entriesTable;
	private MemoryTable entryValuesTable;
	
	/**
	 * Bean column indexes handed to fill for RegistryNodes lines; the array's length also decides
	 * in fillBean whether a trailing path field is cut off.
	 */
	private final int registryNodeFields[] = new int[] { 
			RegistryNodeBean.idx_Name,
			RegistryNodeBean.idx_Description,
			RegistryNodeBean.idx_RecordCreator
	};	 

	/**
	 * Column indexes filled from RegistryEntries lines, and also the columns copied onto an
	 * existing entry when a line updates it.
	 */
	private final int[] registryEntryFields = new int[] { 
		1,		
		3,
		4,
		5,
		6,
		7,
		8
	};	

	/**
	 * Column indexes filled from RegistryEntryValues lines.
	 */
	private final int[] registryEntryValueFields = new int[] { 
		2,
		3,
		4,
		5
	};	

	/**
	 * Never assigned in this class; fillBean substitutes CommonConstants.DEFAULT_FORMATS_BEAN for
	 * this null, while the update paths pass it unchanged to getAsString.
	 */
	private UserFormatsBean userFormatsBean = null;

	private RegistryNodeDAO registryNodeDAO = null;
	private RegistryEntryDAO registryEntryDAO = null;
	private RegistryEntryValueDAO registryEntryValueDAO = null;
	
	/**
	 * Per-import counters reset by importRegistry: totalCount counts recognised record lines,
	 * successCount those that saved something, and execute derives the error count as their
	 * difference.
	 */
	private int totalCount = 0;
	private int successCount = 0;
	

	/**
	 * The memory tables are filled here, before execute runs, so they reflect the database as it
	 * was at construction.
	 */
	public RegistryFileUploader(BatchFileBean pBatchFileBean, FileParameter pFileParameter) {
		super(pBatchFileBean, pFileParameter);

		registryNodeDAO = new RegistryNodeDAO();
		registryEntryDAO = new RegistryEntryDAO();
		registryEntryValueDAO = new RegistryEntryValueDAO();

		initialize();
	}

	/**
	 * Builds the three memory tables with their indexes and fills them from rows whose record
	 * version is above zero. Any failure is logged and swallowed, so construction still completes
	 * and a table not yet reached stays null.
	 */
	public void initialize(){
		Connection lConnection = null;
		try{
			nodesTable = new MemoryTable(RegistryNodeBean.ENTITY_NAME, RegistryNodeBean.class);
			nodesTable.addIndex(RegistryNodeBean.f_Id , true, new int[] { RegistryNodeBean.idx_Id });
			nodesTable.addIndex(RegistryNodeBean.f_ParentId , false, new int[] { RegistryNodeBean.idx_ParentId });
			nodesTable.addIndex(RegistryNodeBean.f_Name , false, new int[] { RegistryNodeBean.idx_Name });
			
			RegistryNodeDAO lRegistryNodeDAO = new RegistryNodeDAO();
			lConnection = DBHelper.getInstance().getConnection();
			CommonCollection lCollection = lRegistryNodeDAO.findCollection(
					lConnection, "SELECT * FROM registrynodes WHERE RNRECORDVERSION > 0 ORDER BY 1");
			nodesTable.addRows(lCollection);
			
			entriesTable = new MemoryTable(RegistryEntryBean.ENTITY_NAME, RegistryEntryBean.class);
			entriesTable.addIndex("REId" , true, new int[] { 0 });
			entriesTable.addIndex("RERNId" , false, new int[] { 2 });
			entriesTable.addIndex("REName" , false, new int[] { 1 });
			
			RegistryEntryDAO lRegistryEntryDAO = new RegistryEntryDAO();
			lCollection = lRegistryEntryDAO.findCollection(
					lConnection, "SELECT * FROM registryentries WHERE RERECORDVERSION > 0 ORDER BY 1");
			entriesTable.addRows(lCollection);
			
			entryValuesTable = new MemoryTable(RegistryEntryValueBean.ENTITY_NAME, RegistryEntryValueBean.class);
			entryValuesTable.addIndex("REVId" , true, new int[] { 0 });
			entryValuesTable.addIndex("REVREId" , false, new int[] { 1 });

			RegistryEntryValueDAO lRegistryEntryValueDAO = new RegistryEntryValueDAO();
			lCollection = lRegistryEntryValueDAO.findCollection(
					lConnection, "SELECT * FROM registryentryvalues WHERE REVRECORDVERSION > 0 ORDER BY 1");
			entryValuesTable.addRows(lCollection);
			
			setEntriesTable(entriesTable);
			setNodesTable(nodesTable);
			setEntryValuesTable(entryValuesTable);
		}catch (Exception lException) {
			logger.error("Error while initializing", lException);
		} finally {
			if (lConnection != null) {
				try {
					lConnection.close();
				} catch (Exception lCloseException) {
					logger.error("Error while closing connection", lCloseException);
				}
			}
		}
	}
	
	/**
	 * Marks the batch file as processing and stores that, validates the name, writes the uploaded
	 * contents to the upload folder, imports it, then records status and counts. The update in
	 * finally runs after success and failure alike, so the record always gets an end time.
	 */
	@Override
	public boolean checkHeader(String[] pHeader) throws Exception {
		return false;
	}

	@Override
	public void execute() throws Exception {
		BatchFileDAO lBatchFileDAO = new BatchFileDAO();

		//Update the bean with the status & time.
		this.batchFileBean.setStatus(BatchFileBean.STATUS_PROCESSING_LONG);
		this.batchFileBean.setBJLId(this.batchJobLogBean.getId());
		this.batchFileBean.setStartTime(new Timestamp(System.currentTimeMillis()));
		this.batchFileBean.setRecordUpdator(this.batchFileBean.getRecordCreator());
		
		// Auto-commit stays off until the finally block; the registry rows themselves are saved
		// through the separate connection importRegistry takes from DBHelper, not through this
		// one.
		this.connection.setAutoCommit(false);
		lBatchFileDAO.update(this.connection, this.batchFileBean);

		try {
			if(batchFileBean != null){
				validateFileName(batchFileBean.getFileName());
			}
			
			String lFilePath = getUploadFilePath() + File.separator + getUploadFileName();
			writeFile(lFilePath, this.fileParameter.getContents());

			importRegistry(lFilePath);
			
			// Status moves to success only if nothing changed it during the import, so a status
			// set elsewhere is kept.
			if(this.batchFileBean.getStatus().equals(BatchFileBean.STATUS_PROCESSING_LONG))
				this.batchFileBean.setStatus(BatchFileBean.STATUS_SUCCESS_LONG);

			// Counts are filled only where still null, keeping any set earlier; for example 10
			// counted lines with 7 saved give an error count of 3.
			if(this.batchFileBean.getTotalCount() == null)
				this.batchFileBean.setTotalCount(new Long(this.totalCount));
			if(this.batchFileBean.getSuccessCount() == null)
				this.batchFileBean.setSuccessCount(new Long(this.successCount));
			if(this.batchFileBean.getErrorCount() == null)
				this.batchFileBean.setErrorCount(new Long(this.totalCount - this.successCount));


			this.connection.commit();
			
			logToFile("Total Count   : " + this.batchFileBean.getTotalCount());
			logToFile("Success Count : " + this.batchFileBean.getSuccessCount());
			logToFile("Error Count   : " + this.batchFileBean.getErrorCount());
			logToFile("Status        : " + this.batchFileBean.getStatusDescription());
		} catch (Exception lException) {
			// Same rule as the success path: only a status still at processing becomes error.
			if(this.batchFileBean.getStatus().equals(BatchFileBean.STATUS_PROCESSING_LONG))
				this.batchFileBean.setStatus(BatchFileBean.STATUS_ERROR_LONG);

			// Remarks fall back from the exception message to its toString when the message is
			// null, then are cut to their first 250 characters.
			if(this.batchFileBean.getRemarks() == null)
				this.batchFileBean.setRemarks(lException.getMessage());
			if(this.batchFileBean.getRemarks() == null)
				this.batchFileBean.setRemarks(lException.toString());
			if(this.batchFileBean.getRemarks() != null && this.batchFileBean.getRemarks().length() > 250)
				this.batchFileBean.setRemarks(this.batchFileBean.getRemarks().substring(0, 250));

			// Counts are cleared on failure rather than reporting partial figures.
			this.batchFileBean.setTotalCount(null);
			this.batchFileBean.setSuccessCount(null);
			this.batchFileBean.setErrorCount(null);

			logger.error("Error while uploading file.", lException);
			throw lException;
		} finally {
			this.connection.setAutoCommit(true);
			batchFileBean.setEndTime(new Timestamp(System.currentTimeMillis()));
			lBatchFileDAO.update(this.connection, batchFileBean);
		}
	}

	@Override
	public String getFieldSeperator() {
		return null;
	}

	@Override
	public void initializeBeforeLoad() {
	}

	@Override
	public UploadResponseBean loadRecord(long pRecordCount, String[] pRecFields)
			throws Exception {
		return null;
	}
	
	/**
	 * Reads the file at pFileName line by line and applies each record to the database and the
	 * memory tables; a missing path or a directory makes it return with both counters at zero. The
	 * state carried across lines is the current entry, lParentEntryBean, on which value lines and
	 * the "{" block depend.
	 */
	public void importRegistry(String pFileName) throws Exception {
		this.totalCount = 0;
		this.successCount = 0;
		
		String lLine = null;
		File lFile = new File(pFileName);
		if (lFile.exists() && !lFile.isDirectory()) {
			FileReader lFileReader = new FileReader(lFile);
			BufferedReader lBufferedReader = new BufferedReader(lFileReader);
			
			RegistryNodeBean lParentNode = null;
			RegistryNodeBean lCurrentNode;
			RegistryEntryBean lParentEntryBean = null;
			RegistryEntryBean lCurrentEntryBean;
			RegistryNodeBean lRegistryNodeBean;

			int lCount = 0;
			// Every registry save and delete in this import goes through this connection, which
			// the finally block closes.
			Connection lConnection = DBHelper.getInstance().getConnection();
			try {
				while ((lLine = lBufferedReader.readLine()) != null) {
					lCurrentEntryBean = null;
					lCurrentNode = null;
					// lParentNode is reset on every line, so node resolution always starts again
					// from the root; lParentEntryBean is not reset, which is how value lines find
					// their entry.
					lParentNode = null;
					RegistryEntryValueBean lCurrentValueBean = null;

					String[] lFields = CommonUtilities.splitString(lLine, "|");
					if (lFields.length > 0) {
						if ("RegistryNodes".equals(lFields[0])) {
							this.totalCount++;

							lCurrentNode = new RegistryNodeBean();
							fillBean(lLine, registryNodeFields, lCurrentNode, userFormatsBean);

							// The last field is the dotted node path, for example "A.B.C".
							String[] lNodeTree = CommonUtilities.splitString(lFields[lFields.length -1], ".");
							
							// One element per path part, null where no node exists yet; for
							// "A.B.C" with only A stored this is [A, null, null].
							ArrayList<RegistryNodeBean> lNodeArray = getAllNodes(lNodeTree);
							
							int lSize = lNodeArray.size();
							boolean lNodeSaved = false;
							for (int lPtr = 0; lPtr < lSize; lPtr++) {

								lRegistryNodeBean = lNodeArray.get(lPtr);
								// A missing level is created: the last level uses the bean filled
								// from the line, any earlier one gets only its name from the path.
								if(lRegistryNodeBean == null) {
									if(lPtr == (lSize-1)) {
										lRegistryNodeBean = lCurrentNode;
									} else {
										lRegistryNodeBean = new RegistryNodeBean();
										lRegistryNodeBean.setName(lNodeTree[lPtr]);
									}
									
									// The first level becomes a root with parent id 0; deeper
									// levels take the id of the previous level's bean, which for a
									// node just created here is whatever id its save left on it.
									if(lParentNode == null) {
										lRegistryNodeBean.setParentId(new Long(0));
									} else {
										lRegistryNodeBean.setParentId(lParentNode.getId());
									}
									
									lRegistryNodeBean.setRecordCreator(new Long(0));
									registryNodeDAO.save(lConnection, lRegistryNodeBean);
									this.nodesTable.addRow(lRegistryNodeBean);
									// successCount counts lines, so a line that creates several
									// nodes adds one.
									lNodeSaved = true;
								} else if(lPtr == (lSize-1)) {
									// An existing last node has the line's node fields copied onto
									// it and is saved again; existing earlier levels are left as
									// they are.
									lRegistryNodeBean.fill(lCurrentNode.getAsString(userFormatsBean, registryNodeFields), null, registryNodeFields);
									registryNodeDAO.save(lConnection, lRegistryNodeBean);
									lNodeSaved = true;
								}
								// The resolved or created node becomes the parent for the next
								// level.
								lParentNode = lRegistryNodeBean;
							}
							if (lNodeSaved) {
								this.successCount++;
							}
						} else if ("RegistryEntries".equals(lFields[0])) {
							this.totalCount++;

							lCurrentEntryBean = new RegistryEntryBean();
							fillBean(lLine, registryEntryFields, lCurrentEntryBean, userFormatsBean);

							String[] lNodeTree = CommonUtilities.splitString(lFields[lFields.length -1], ".");							
							ArrayList<RegistryNodeBean> lNodeArray = getAllNodes(lNodeTree);

							// The last path element is the entry name, not a node
							int lSize = lNodeArray.size()- 1;
							// Tracks the previous level when creating missing nodes; the last path
							// part is looked up but never created as a node. A one-part path runs
							// no iterations, so the line counts toward totalCount only and the
							// current entry stays unchanged.
							RegistryNodeBean lPrevNode = null;
							for (int lPtr = 0; lPtr < lSize; lPtr++) {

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
									registryNodeDAO.save(lConnection, lRegistryNodeBean);
									this.nodesTable.addRow(lRegistryNodeBean);
								} 

								lParentNode = lRegistryNodeBean;
								lPrevNode = lRegistryNodeBean;
								
								// At the last node level the entry is looked up by name among the
								// entries linked to that node; the first name match wins.
								if(lPtr == (lSize-1)) {
								Vector<RegistryEntryBean> lRegistryEntries = entriesTable.selectRow("RERNId", new Long[] { lParentNode.getId() });
								
								RegistryEntryBean lRegistryEntryBean = null;
								for (RegistryEntryBean lEntryBean : lRegistryEntries) {
									if(lCurrentEntryBean.getName().equals(lEntryBean.getName())) {
										lRegistryEntryBean = lEntryBean;
										break;
									}
								}
								
								// No match: the bean filled from the line is saved as a new entry
								// under the node and added to the memory table.
								if(lRegistryEntryBean == null) {
									lRegistryEntryBean = lCurrentEntryBean;
									lRegistryEntryBean.setRnId(lParentNode.getId());
									lRegistryEntryBean.setRecordCreator(new Long(0));
									registryEntryDAO.save(lConnection, lRegistryEntryBean);
									this.entriesTable.addRow(lRegistryEntryBean);
									this.successCount++;
								} else {
									// Match: the node link is held before fill and restored after,
									// so the updated entry stays under the node it was found
									// under.
									Long lRnId = lRegistryEntryBean.getRnId();
									lRegistryEntryBean.fill(lCurrentEntryBean.getAsString(userFormatsBean, registryEntryFields), null, registryEntryFields);
									lRegistryEntryBean.setRnId(lRnId);
									registryEntryDAO.save(lConnection, lRegistryEntryBean);
									this.successCount++;
								}
								
								// The inserted or updated entry becomes the current entry for the
								// value lines and "{" block that follow.
								lParentEntryBean = lRegistryEntryBean;
								}
							}
						} else if ("RegistryEntryValues".equals(lFields[0])) {
							this.totalCount++;
							
							lCurrentValueBean = new RegistryEntryValueBean();
							fillBean(lLine, registryEntryValueFields, lCurrentValueBean, userFormatsBean);
							
							// Without a current entry, before any entry line or after "}", the
							// value line is counted in totalCount but not saved.
							if(lParentEntryBean != null) {
								lCurrentValueBean.setReId(lParentEntryBean.getId());
								lCurrentValueBean.setRecordCreator(new Long(0));
								registryEntryValueDAO.save(lConnection, lCurrentValueBean);
								this.entryValuesTable.addRow(lCurrentValueBean);
								this.successCount++;
							}
						} else if (lLine.startsWith("{")) {
							// Start of a value block: drop the existing values of the current entry
							if(lParentEntryBean != null) {
								// Both the stored rows and their memory-table copies are deleted,
								// so the value lines that follow replace the entry's values rather
								// than add to them.
								Vector lEntryValues = entryValuesTable.selectRow ("REVREId", new Long[]{ lParentEntryBean.getId() });
								int lSize = lEntryValues.size();
								for (int lPtr = 0; lPtr < lSize; lPtr++) {
									RegistryEntryValueBean lRegistryEntryValueBean = (RegistryEntryValueBean) lEntryValues.get(lPtr);
									registryEntryValueDAO.delete(lConnection, lRegistryEntryValueBean);
									entryValuesTable.deleteRow ("REVREId", lRegistryEntryValueBean);
								}
							}
						} else if (lLine.startsWith("}")) {
								// Closing the block detaches later value lines from the entry
								// until the next entry line.
								lParentEntryBean = null;
						} else if ("".equals(lLine)) {
								lParentNode = null;
						}
					}
				}
			} catch (Exception pException) {
				// The line being processed is printed before the exception propagates to execute.
				System.out.println(lLine);
				throw pException;
			} finally {
				lConnection.close();
				if (lFileReader != null) {
					lFileReader.close();
				}
			}
		}
	}
	
	/**
	 * Fills pGenericBean from a pipe-separated line using the given column indexes and formats; a
	 * null bean or a line without value leaves it untouched.
	 */
	public void fillBean(String pMessage, int pFields[],
			GenericBean pGenericBean, UserFormatsBean pUserFormatsBean)
	throws CommandException {

		Vector lEntries = null;
		String lMessage = null;
		int lIndex = -1;

		if (pUserFormatsBean == null) {
			pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
		}

		if (pGenericBean != null) {
			if (CommonUtilities.hasValue(pMessage)) {
				String[] lFields = CommonUtilities.splitString(pMessage, "|");
				// A trailing extra field holds the node path and is cut off before filling
				if(lFields.length-1 > pFields.length) {
					// Example: a RegistryNodes line that splits into five fields has 4 > 3 fields
					// past the type, so the text after the last "|" is dropped; with four fields
					// the whole line is used. If the last "|" is not found past position 0,
					// lMessage stays null and the bean is not filled.
					lIndex = pMessage.lastIndexOf("|");
					if(lIndex > 0) {
						lMessage = pMessage.substring(0, lIndex);
					}
				} else {
					lMessage = pMessage;
				}
				
				if(lMessage != null) {
					pGenericBean.fill(lMessage, pUserFormatsBean, pFields);
				}
			}
		}
	}

	
	/**
	 * Resolves a dotted path to stored nodes, one list element per path part in the same order,
	 * with null for any part not found. The first part is matched among root nodes and the rest by
	 * the overload below.
	 */
	public ArrayList<RegistryNodeBean> getAllNodes(String[] pNodePath) throws MemoryDBException {
	    ArrayList<RegistryNodeBean> lNodes = new ArrayList<RegistryNodeBean>();
	    RegistryNodeBean lRootNode = null;
	    
	    // An empty path returns an empty list.
	    if(pNodePath.length >= 1) {
	    	// The first name is looked up among the root nodes (parent id 0).
	    	Vector<RegistryNodeBean> lRootNodes = this.nodesTable.selectRow(RegistryNodeBean.f_ParentId, new Long[] {new Long(0)});
	    	for (RegistryNodeBean lRegistryNodeBean : lRootNodes) {
	    		if(lRegistryNodeBean.getName().equals(pNodePath[0])) {
	    			lRootNode = lRegistryNodeBean;
	    			break;
	    		}
	    	}
	    	// Added even when null, which keeps the list aligned with the path.
	    	lNodes.add(lRootNode);

	    	String[] lNewList = new String[pNodePath.length - 1]; 
	    	if (lNewList.length > 0) {
	    		System.arraycopy(pNodePath, 1, lNewList, 0, pNodePath.length - 1);
	    		
	    		ArrayList<RegistryNodeBean> lChids = getAllNodes(lNewList, lRootNode);
	    		for (RegistryNodeBean lRegistryNodeBean : lChids) {
	    			lNodes.add(lRegistryNodeBean);
				}
	    		return lNodes;
	    	}
	    }
	    return lNodes;
	}
	
	/**
	 * Resolves the remaining parts under pRootNode, matching each by name among the children of
	 * the previous match. Once a level is null every deeper call gets a null pRootNode, so all
	 * later elements are null; for "A.B.C" with B missing, the result under A is [null, null].
	 */
	public ArrayList<RegistryNodeBean> getAllNodes(String[] pNodePath, RegistryNodeBean pRootNode) throws MemoryDBException {
	    ArrayList<RegistryNodeBean> lNodes = new ArrayList<RegistryNodeBean>();
	    RegistryNodeBean lRootNode = null;
	    String[] lNewList = null;
	    
	    if(pNodePath.length >= 1) {
	    	if(pRootNode != null) {
		    	Vector<RegistryNodeBean> lRegistryNodes = this.nodesTable.selectRow(RegistryNodeBean.f_ParentId, new Long[] {pRootNode.getId()});
		    	for (RegistryNodeBean lRegistryNodeBean : lRegistryNodes) {
		    		if(lRegistryNodeBean.getName().equals(pNodePath[0])) {
		    			lRootNode = lRegistryNodeBean;
						break;
					}
				}
	    	}
	    	lNodes.add(lRootNode);

	    	lNewList = new String[pNodePath.length - 1]; 
	    	if (lNewList.length > 0) {
	    		System.arraycopy(pNodePath, 1, lNewList, 0, pNodePath.length - 1);

	    		ArrayList<RegistryNodeBean> lChids = getAllNodes(lNewList, lRootNode);
	    		for (RegistryNodeBean lRegistryNodeBean : lChids) {
	    			lNodes.add(lRegistryNodeBean);
				}
	    		return lNodes;
	    	}
	    }
	    return lNodes;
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
