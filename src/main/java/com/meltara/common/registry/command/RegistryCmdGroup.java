/*
 * Keeps an in-memory copy of the registry: nodes, entries and entry values, each keyed by id, plus
 * a map from entry name to data type. These are loaded from three database tables when init runs.
 * executeCommand routes each named command to a private handler. The read handlers build delimited
 * text, or a bracketed array for the tree, from the maps alone. Save and delete write through the
 * DAOs and then patch the maps, and reload builds fresh maps and swaps them in only when loading
 * succeeds. Upload queues a batch file record for an uploader, and download returns exporter
 * output as a text attachment. init must run before any command, because it creates the maps and
 * the DAOs.
 */
package com.meltara.common.registry.command;

import com.meltara.batch.bean.BatchFileBean;
import com.meltara.batch.bean.BatchJobLogBean;
import com.meltara.batch.dao.BatchFileDAO;
import com.meltara.common.base.BaseCommand;
import com.meltara.common.base.CommandCache;
import com.meltara.common.base.CommandContext;
import com.meltara.common.base.CommandException;
import com.meltara.common.base.CommandRequest;
import com.meltara.common.base.CommandResponse;
import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.FileParameter;
import com.meltara.common.registry.RegistryFileExporter;
import com.meltara.common.registry.RegistryFileUploader;
import com.meltara.common.registry.bean.RegistryEntryBean;
import com.meltara.common.registry.bean.RegistryEntryValueBean;
import com.meltara.common.registry.bean.RegistryNodeBean;
import com.meltara.common.registry.dao.RegistryEntryDAO;
import com.meltara.common.registry.dao.RegistryEntryValueDAO;
import com.meltara.common.registry.dao.RegistryNodeDAO;
import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;
import com.meltara.common.utilities.FormatHelper;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Command group that lists, reads, saves, deletes, reloads, uploads and downloads
 * registry nodes, entries and entry values, kept in a server-side cache
 */
public class RegistryCmdGroup implements BaseCommand
{
	/**
	 * logger, used for logging 
	 * */
	public static Logger logger = Logger.getLogger(RegistryCmdGroup.class);
    /**
     * Job code used for Registry File Import Batch
     */
    public static final String JOB_CODE_REGISTRY = "IMPREG";
    /**
     * Defines the command Name for Upload File. 
     */
    public static final String CMD_UPLOAD_REGISTRY = "UploadRegistry";
    /**
     * Constant value for the Upload JSP response
     */
    public static final String JSP_UPLOAD_RESPONSE = "/html/CommonUploadResponse.jsp";
    /**
     * Defines the name for the FileParameter (<input type="FILE" ...) 
     */
    public static final String FILE_PARAMETER      = "txtFile";
    /**
     * Constant value for the Registry File Export Path
     */
    public static final String REGISTRY_EXPORTFILESPATH = "server.upload.exportfilespath";
    private static final int BUFFER_SIZE = 1024;
    
	/**
	 * Defines the command name to look up Registry
	 */
	public static final String CMD_LISTREGISTRYVALUES = "ListRegistryValues";
	/**
	 * Defines the command name to Read Registry Entry Values
	 */
	public static final String  CMD_GETREGISTRYENTRYVALUES = "GetRegistryEntryValues";
	/**
	 * Defines the command name to Save Registry Entry Values
	 */
	public static final String  CMD_SAVEREGISTRYENTRYVALUES = "SaveRegistryEntryValues";
	/**
	 * Defines the command name to list Registry Entry Values
	 */
	public static final String  CMD_LISTREGISTRYENTRYVALUES = "ListRegistryEntryValues";
	/**
	 * Defines the command name to delete Registry Entry Values
	 */
	public static final String  CMD_DELREGISTRYENTRYVALUES = "DeleteRegistryEntryValues";
	/**
	 * Defines the command name to reload Registry Entry Values
	 */
	public static final String  CMD_RELOADREGISTRYENTRYVALUES = "ReloadRegistryEntryValues";
	
	/**
	 * Defines the command name to Upload Registry Entry Values
	 */
	public static final String  CMD_UPLOAD = "Upload";
	/**
	 * Defines the command name to Download Registry Entry Values
	 */
	public static final String  CMD_DOWNLOAD = "Download";
    
	/**
	 * Cache of nodes keyed by node id. listRegistryValues walks it to build the tree, and the grid
	 * handlers use it to find the structure node of a composite entry.
	 */
	private HashMap<Long,RegistryNodeBean> registryNodes; 
	/**
	 * Cache of entries keyed by entry id. Save adds new entries to it and delete removes them, and
	 * the grid handlers look up the parent entry here by the "REId" parameter.
	 */
	private HashMap<Long,RegistryEntryBean> registryEntries;
	/**
	 * Cache of entry values keyed by value id. The grid handlers copy and sort its keys, so rows
	 * come out in ascending id order.
	 */
	private HashMap<Long,RegistryEntryValueBean> registryEntryValues;
	/**
	 * Maps each entry name to its data type, and validateData looks up submitted field names here.
	 * When two loaded entries share a name, the one loaded later overwrites the earlier.
	 */
	private HashMap<String,Long> dataTypes;
	
	/**
	 * The DAOs are static so that the static initializeRegistry can use them. They are shared
	 * across instances, and each call to init replaces them.
	 */
	private static RegistryNodeDAO registryNodeDAO;
	private static RegistryEntryDAO registryEntryDAO;
	private static RegistryEntryValueDAO registryEntryValueDAO; 
	
	/**
	 * Seperator used to seperate the key-value pairs
	 */
	public static final String PAIR_SEPARATOR = "^";
	/**
	 * Seperator used to seperate the key and value
	 */
	public static final String VALUE_SEPARATOR = "=";
	
	
	/**
	 * Method to initialize Registry Entries
	 */
	@Override
	public void init()
	{
		// The maps start empty, so the load below passes false and skips clearing.
		registryNodes = new HashMap<Long,RegistryNodeBean>(); 
		registryEntries = new HashMap<Long,RegistryEntryBean>();
		registryEntryValues = new HashMap<Long,RegistryEntryValueBean>();
		dataTypes = new HashMap<String,Long>();

		// The DAOs must be assigned before initializeRegistry runs, because it reads these static
		// fields.
		registryNodeDAO =  new RegistryNodeDAO();
		registryEntryDAO = new RegistryEntryDAO();
		registryEntryValueDAO  = new RegistryEntryValueDAO(); 
		
		// The return code is ignored here. If loading fails, the trace is printed and the maps
		// keep whatever rows were added before the exception.
		initializeRegistry(new Object[]{registryNodes,registryEntries,registryEntryValues,dataTypes},false);
	}
	
	/**
	 * This is the main method that dispatches the command to its handler
	 * @param pCommandContext The <code>CommandContext</code> that has information about the command 
	 * @exception Exception Generic Exception 
	 */
	@Override
	public synchronized void executeCommand(CommandContext pCommandContext) throws Exception
	{
		// The name is compared with each command constant in turn, and an unmatched name does
		// nothing and sets no response. The method is synchronized, so on one instance the
		// handlers run one at a time over the plain HashMaps they share.
		if (CMD_LISTREGISTRYVALUES.equals(pCommandContext.getCommandName()))
			listRegistryValues(pCommandContext);
		else if (CMD_GETREGISTRYENTRYVALUES.equals(pCommandContext.getCommandName()))
			getRegistryEntryValues(pCommandContext);
		else if (CMD_SAVEREGISTRYENTRYVALUES.equals(pCommandContext.getCommandName()))
			saveRegistryEntryValues(pCommandContext);
		else if (CMD_LISTREGISTRYENTRYVALUES.equals(pCommandContext.getCommandName()))
			listRegistryEntryValues(pCommandContext);
		else if (CMD_DELREGISTRYENTRYVALUES.equals(pCommandContext.getCommandName()))
			delRegistryEntryValues(pCommandContext);
		else if (CMD_RELOADREGISTRYENTRYVALUES.equals(pCommandContext.getCommandName()))
			reloadRegistryEntryValues(pCommandContext);
		else if (CMD_UPLOAD.equals(pCommandContext.getCommandName()))
			uploadRegistryEntryValues(pCommandContext);
		else if (CMD_DOWNLOAD.equals(pCommandContext.getCommandName()))
			downloadRegistryEntryValues(pCommandContext);
	}
	
	/**
	 * Method to load the Registry nodes, entries and entry values from the database into the given maps
	 * @param pMaps the node, entry, entry value and data type maps, in that order
	 * @param pFlag whether the maps are cleared before loading
	 * @return 0 on success, 1 on failure
	 */
	private static int initializeRegistry(Object[] pMaps, boolean pFlag) 
	{
		// try-with-resources closes the connection on both paths. Any exception inside, including
		// one from a DAO, is caught below and becomes return code 1.
		try (Connection lConnection = DBHelper.getInstance().getConnection())
		{
			// Each slot is cast to a raw HashMap and used as one particular map, so callers must
			// pass them in the order nodes, entries, values, data types. A wrong order is not
			// detected here, because the generic types are erased.
			HashMap<Long,RegistryNodeBean> lRegisterNodes = (HashMap)pMaps[0];
			HashMap<Long,RegistryEntryBean> lRegisterEntries = (HashMap)pMaps[1];
			HashMap<Long,RegistryEntryValueBean> lRegistryEntryValues = (HashMap)pMaps[2];
			HashMap<String,Long> lDataTypes = (HashMap)pMaps[3];
			CommonCollection lCollection;
			RegistryNodeBean lRegistryNodeBean;
			RegistryEntryBean lRegistryEntryBean;
			RegistryEntryValueBean lRegistryEntryValueBean;
			
			// Reload passes true, but its maps are new and empty, so the clear has no effect on
			// that path.
			if (pFlag)
			{
				lRegisterNodes.clear();
				lRegisterEntries.clear();
				lRegistryEntryValues.clear();
				lDataTypes.clear();
			}
			
			// Only rows with a record version above zero are loaded. The same filter is applied to
			// entries and values below.
			lCollection = registryNodeDAO.findCollection(lConnection, "SELECT * FROM registrynodes WHERE RNRecordVersion > 0");
			for (int lPtr=0; lPtr < lCollection.size(); lPtr++)
			{
				lRegistryNodeBean = (RegistryNodeBean)lCollection.getBean(lPtr);
				lRegisterNodes.put(lRegistryNodeBean.getId(),lRegistryNodeBean);
			}

			// Each entry fills both the entry map and the name-to-type map.
			lCollection = registryEntryDAO.findCollection(lConnection, "SELECT * FROM registryentries WHERE RERecordVersion > 0");
			for (int lPtr=0; lPtr < lCollection.size(); lPtr++)
			{
				lRegistryEntryBean = (RegistryEntryBean)lCollection.getBean(lPtr);
				lRegisterEntries.put(lRegistryEntryBean.getId(),lRegistryEntryBean);
				lDataTypes.put(lRegistryEntryBean.getName(),lRegistryEntryBean.getDatatType());
			}

			// Values are loaded last. Nothing here checks that a value's parent entry id exists in
			// the entry map.
			lCollection = registryEntryValueDAO.findCollection(lConnection, "SELECT * FROM registryentryvalues WHERE REVRECORDVERSION > 0");
			for (int lPtr=0; lPtr < lCollection.size(); lPtr++)
			{
				lRegistryEntryValueBean = (RegistryEntryValueBean)lCollection.getBean(lPtr);
				lRegistryEntryValues.put(lRegistryEntryValueBean.getId(),lRegistryEntryValueBean);
			}
		}
		catch(Exception e)
		{
			// Returning 1 lets reloadRegistryEntryValues keep its old cache instead of swapping in
			// partly filled maps.
			e.printStackTrace();
			return 1;
		}
		
		return 0;
	}
	
	
	/**
	 * Method to download registry entry values, to a text file onto the client
	 * @param pCommandContext The <code>CommandContext</code> that has information about the command 
	 * @exception Exception Generic Exception 
	 */
	private void downloadRegistryEntryValues(CommandContext pCommandContext) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
		
		// Both ids are passed unchanged to the exporter, which builds the text. Its getName
		// supplies the base of the attachment file name.
		Long lRegistryNode = lCommandRequest.getParameterAsLong("Parent");
		Long lRegistryEntry = lCommandRequest.getParameterAsLong("Entry");
		
		RegistryFileExporter lRegistryFileExporter = new RegistryFileExporter();
		lRegistryFileExporter.setRegistryNode(lRegistryNode);
		lRegistryFileExporter.setRegistryEntry(lRegistryEntry);
		
		String lFileContents = lRegistryFileExporter.generateFile();
		// The content-disposition header makes the client save the reply as "<name>.txt" rather
		// than show it.
		lCommandResponse.setMimeType("text");
		lCommandResponse.addHeader("content-disposition", "attachment; filename=" + lRegistryFileExporter.getName() + ".txt");
		
		ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream();
		byte[] lBuffer;
		
		try
		{
			// getBytes() with no argument encodes using the platform default charset, so non-ASCII
			// characters depend on the server's setting.
			lBuffer = lFileContents.getBytes();
			lByteArrayOutputStream.write(lBuffer, 0, lBuffer.length);
		}
		finally
		{
			try
			{
				// Closing a ByteArrayOutputStream has no effect, so toByteArray below still
				// returns the written bytes.
				lByteArrayOutputStream.close();
			}
			catch (Exception pException)
			{
				pException.printStackTrace();
			}
		}
		// The whole file is held in memory and handed to the response as a single byte array.
		lCommandResponse.setResponseBytes(lByteArrayOutputStream.toByteArray());
	}
	
	/**
	 * Method to import registry entries from an uploaded file
	 * @param pCommandContext The <code>CommandContext</code> that has information about the command 
	 * @exception Exception Generic Exception 
	 */ 
	private void uploadRegistryEntryValues(CommandContext pCommandContext) throws Exception 
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		// The file comes from the "txtFile" form input. The user is taken from the command cache,
		// and isLoginRequired returns true for the upload command.
		FileParameter lFileParameter = lCommandRequest.getParameterAsFileParameter(FILE_PARAMETER);
		IUserBean lLoggedInUserBean = CommandCache.getInstance().getLoggedInUserBean(pCommandContext);
		BatchFileDAO lBatchFileDAO = new BatchFileDAO();
		BatchFileBean lBatchFileBean = new BatchFileBean();
		BatchJobLogBean lBatchJobLogBean = new BatchJobLogBean();
		
		//-- Firstly add the FILE to the BATCH file queue 
		lBatchFileBean.setDirection(BatchFileBean.DIRECTION_INBOUND_LONG);
		// The record is marked inbound and pending, with job code IMPREG, the logged-in user as
		// creator and an AEId of 0. It is inserted through the context's connection before the
		// uploader is built from the same bean.
		lBatchFileBean.setFileName(lFileParameter.getFileNameWithoutPath());
		lBatchFileBean.setDate(CommonUtilities.getCurrentDate());
		lBatchFileBean.setStatus(BatchFileBean.STATUS_PENDING_LONG);
		lBatchFileBean.setAUId(lLoggedInUserBean.getId());
		lBatchFileBean.setAEId(new Long(0));
		lBatchFileBean.setRecordCreator(lLoggedInUserBean.getId());
		lBatchFileBean.setFileType(JOB_CODE_REGISTRY);
		lBatchFileDAO.insert(pCommandContext.getConnection(this), lBatchFileBean);

		// The uploader receives the inserted batch record and the file. After newThread is called,
		// its job log bean is read back for the reply.
		RegistryFileUploader lRegistryFileUploader = new RegistryFileUploader(lBatchFileBean,lFileParameter);
		lRegistryFileUploader.newThread("Registry");
		lBatchJobLogBean = lRegistryFileUploader.getBatchJobLogBean();

		StringBuffer lResponse = new StringBuffer();
		
		// The reply is "0|" as the code, an empty message, "1~" as the grid count, and then the
		// log bean as one '|'-separated row. It is forwarded to the upload JSP under the log
		// bean's entity name.
		lResponse.append(0).append("|"); //Return Code
		lResponse.append("|"); //Return Message
		lResponse.append("1").append("~"); //Single Grid Data
		lResponse.append(lBatchJobLogBean.getAsStringWoHeader(new UserFormatsBean(),"|",null));
		
		HashMap lResponseParam = new HashMap();
		lResponseParam.put(BatchJobLogBean.ENTITY_NAME,lResponse.toString());
		pCommandContext.getCommandResponse().setForwardDetails(JSP_UPLOAD_RESPONSE,lResponseParam);
	}
	
	/**
	 * Method to reload the server-side cache of registry entries
	 * @param pCommandContext The <code>CommandContext</code> that has information about the command 
	 * @exception Exception Generic Exception 
	 */
	private void reloadRegistryEntryValues(CommandContext pCommandContext) throws Exception
	{
		// The registry is loaded into new maps rather than the live ones. A failed load then
		// leaves the current cache untouched.
		HashMap<Long,RegistryNodeBean> lRegistryNodes = new HashMap<Long,RegistryNodeBean>();
		HashMap<Long,RegistryEntryBean> lRegistryEntries = new HashMap<Long,RegistryEntryBean>();
		HashMap<Long,RegistryEntryValueBean> lRegistryEntryValues = new HashMap<Long,RegistryEntryValueBean>();
		HashMap<String,Long> lDataTypes = new HashMap<String,Long>();
		int lSuccess = initializeRegistry(new Object[]{lRegistryNodes,lRegistryEntries,lRegistryEntryValues,lDataTypes},true);
		
		// initializeRegistry only returns 0 or 1, so these two branches cover every outcome.
		if (lSuccess == 0)
		{
			registryNodes = lRegistryNodes;
			registryEntries = lRegistryEntries;
			registryEntryValues = lRegistryEntryValues;
			dataTypes = lDataTypes;
			pCommandContext.getCommandResponse().setResponseText("0|Reloaded Successfully");
		}
		else if (lSuccess == 1)
			pCommandContext.getCommandResponse().setResponseText("1|Failed to Reload Registry");
	}
	
	/**
	 * Method to delete a registry entry
	 * @param pCommandContext The <code>CommandContext</code> that has information about the command 
	 * @exception Exception Generic Exception 
	 */
	private void delRegistryEntryValues(CommandContext pCommandContext) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
	    CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
	    UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();
	    // A separate connection from DBHelper is used, not the context connection, and the finally
	    // block closes it even when a delete throws.
	    Connection lConnection = DBHelper.getInstance().getConnection();	    
	    try
	    {
	    Long lId = lCommandRequest.getParameterAsLong("Id");
	    Long lParentId = lCommandRequest.getParameterAsLong("REId");
	    
	    RegistryEntryBean lRegistryEntryBean = registryEntries.get(lParentId);
	    // When Id equals REId, the entry itself is deleted, which is the same convention
	    // listRegistryEntryValues uses for its single record. Otherwise Id names a value row. For
	    // example, Id=7 with REId=7 deletes entry 7, while Id=12 with REId=7 deletes value 12.
	    if ( (lId != null) && lId.equals(lParentId))
	    {
	    	RegistryEntryBean lRegistryEntry = (RegistryEntryBean)registryEntries.get(lParentId);
	    	// The database delete runs before the cache removal, so if the DAO throws, the cached
	    	// row remains.
	    	registryEntryDAO.delete(lConnection, lRegistryEntry);
	    	registryEntries.remove(lRegistryEntry.getId());
	    }
    	else
    	{
    		RegistryEntryValueBean lRegistryEntryValueBean = registryEntryValues.get(lId);
    		registryEntryValueDAO.delete(lConnection, lRegistryEntryValueBean);	    		
    		registryEntryValues.remove(lRegistryEntryValueBean.getId());
    	}
			    
	    lCommandResponse.setResponseText("0|Deleted Successfully");
	    }
	    finally
	    {
	    	lConnection.close();
	    }
	}

    /**
	 * Method to List available key-value pairs for a particular registry entry 
	 * in a Grid Display
	 * @param pCommandContext The <code>CommandContext</code> that has information about the command 
	 * @exception Exception Generic Exception 
	 */
	private void listRegistryEntryValues(CommandContext pCommandContext) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
	    CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
	    UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();
	    
	    Long lId = lCommandRequest.getParameterAsLong("Id");
	    Long lParentId = lCommandRequest.getParameterAsLong("REId");

	    // The parent entry comes from the cache by "REId". Every grid starts with the columns Id
	    // and RecordVersion, and later offsets depend on those two leading columns.
	    RegistryEntryBean lRegistryEntryBean = registryEntries.get(lParentId);
	    
	    ArrayList<String> lGridCols = new ArrayList<String>();
	    lGridCols.add("Id");
	    lGridCols.add("RecordVersion");
	    
	    // Data type 0 marks a composite entry. The description of its structure node holds
	    // caret-separated entry ids, and each id's entry name becomes a column. For example, "4^9"
	    // adds the names of entries 4 and 9. Flag 1 adds a Seq column before them and flag 2 adds
	    // a Key column.
	    if (lRegistryEntryBean.getDatatType() == 0L)
	    {
	    	RegistryNodeBean lRegistryNodeBean = registryNodes.get(lRegistryEntryBean.getStructureRnId());
	    	String lDescription = lRegistryNodeBean.getDescription();
	    	int[] lIndex = CommonUtilities.splitStringAsInt(lDescription,PAIR_SEPARATOR);
	    	
	    	if (lRegistryEntryBean.getFlags() == 1L)
	    		lGridCols.add("Seq");
	    	else if (lRegistryEntryBean.getFlags() == 2L)
	    		lGridCols.add("Key");
	    	for (int lPtr1 = 0; lPtr1 < lIndex.length; lPtr1++)
	    	{
	    		RegistryEntryBean lRegistryEntry = registryEntries.get(new Long(lIndex[lPtr1]));
	    		lGridCols.add(lRegistryEntry.getName());
	    	}
	    }
	    else if (lRegistryEntryBean.getDatatType() > 0L)
	    {
	    	if (lRegistryEntryBean.getFlags() == 1L)
	    		lGridCols.add("Seq");
	    	else if (lRegistryEntryBean.getFlags() == 2L)
	    		lGridCols.add("Key");
			lGridCols.add(lRegistryEntryBean.getName());
	    }
	    
	    ArrayList <String> lValues = new ArrayList<String>();
	    //Code to get the value of the single record.
	    if ( (lId != null) && lId.equals(lParentId))
	    {
		    if (lRegistryEntryBean.getDatatType() == 0L)
		    {
			    String[] lEntryValues = CommonUtilities.splitString(lRegistryEntryBean.getValue(),PAIR_SEPARATOR);
			    String[] lColumns = new String[lEntryValues.length];
			    
			    for (int lPtr1 = 0; lPtr1 < lEntryValues.length; lPtr1++)
			    {
			    	String[] lValue = CommonUtilities.splitString(lEntryValues[lPtr1],VALUE_SEPARATOR);
			    	int lPtr2 = lGridCols.indexOf(lValue[0]);
			    	if (lPtr2 < 0) continue;
			    	lColumns[lPtr2-2] = (lValue.length > 1) ? lValue[1] : "";
			    }
			    StringBuffer lCol = new StringBuffer();
			    lCol.append(lRegistryEntryBean.getId()).append("|");
			    lCol.append(lRegistryEntryBean.getRecordVersion()).append("|");
			    for (int lPtr1 = 0; lPtr1 < lColumns.length; lPtr1++)
			    	lCol.append(lColumns[lPtr1]+((lPtr1 == lColumns.length-1)?"":"|"));
			    lValues.add(lCol.toString());
		    }
		    else
		    {
		    	lValues.add(lRegistryEntryBean.getId()+"|"+lRegistryEntryBean.getRecordVersion()+"|"+lRegistryEntryBean.getValue());
		    }
	    }
	    else 
	    {
	    	//code to get the values from the table.
		    if (lId != null)
		    {
		    	int lPtr = 0;
			    Set<Long> lRegistryEntryValues = registryEntryValues.keySet();
			    List<Long> list = new ArrayList<Long>(lRegistryEntryValues);
			    Collections.sort(list);
			    Iterator<Long> lIterator = list.iterator();
			    while (lIterator.hasNext())
			    {
			    	Long lID = (Long)lIterator.next();
			    	RegistryEntryValueBean lRegistryEntryValueBean = registryEntryValues.get(lID);
			    	if (lRegistryEntryValueBean.getReId().equals(lRegistryEntryBean.getId()))
			    	{
			    		lPtr++;
				    	if (lRegistryEntryValueBean.getId().equals(lId))
				    	{
						    if (lRegistryEntryBean.getDatatType() == 0L)
						    {
							    String[] lEntryValues = CommonUtilities.splitString(lRegistryEntryValueBean.getValue(),PAIR_SEPARATOR);
							    String[] lColumns = new String[lEntryValues.length];
							    
							    for (int lPtr1 = 0; lPtr1 < lEntryValues.length; lPtr1++)
							    {
							    	String[] lValue = CommonUtilities.splitString(lEntryValues[lPtr1],VALUE_SEPARATOR);
							    	int lPtr2 = lGridCols.indexOf(lValue[0]);
							    	if (lPtr2 < 0) continue;
							    	// The offset here is 3, skipping Id, RecordVersion and the Seq
							    	// or Key column. For example, with columns
							    	// Id,RecordVersion,Key,Host, the pair "Host=a" fills slot 0.
							    	lColumns[lPtr2-3] = (lValue.length > 1) ? lValue[1] : "";
							    }
							    StringBuffer lCol = new StringBuffer();
							    lCol.append(lRegistryEntryValueBean.getId()).append("|");
							    lCol.append(lRegistryEntryValueBean.getRecordVersion()).append("|");
							    // Keyed entries (flag 2) show the stored key. All other flags show
							    // the position lPtr, even flag 1, whose single-type branch below
							    // shows the stored sequence number instead.
							    if (!(lRegistryEntryBean.getFlags() == 2L))
							    	lCol.append(lPtr).append("|");
							    if (lRegistryEntryBean.getFlags() == 2L)
							    	lCol.append(lRegistryEntryValueBean.getKey()).append("|");
							    for (int lPtr1 = 0; lPtr1 < lColumns.length; lPtr1++)
							    	lCol.append(lColumns[lPtr1]+((lPtr1 == lColumns.length-1)?"":"|"));
							    lValues.add(lCol.toString());
						    } 
						    else
						    {
						    	if (lRegistryEntryBean.getFlags() == 2L)
						    		lValues.add(lRegistryEntryValueBean.getId().toString()+"|"+lRegistryEntryValueBean.getRecordVersion()+"|"+lRegistryEntryValueBean.getKey()+"|"+lRegistryEntryValueBean.getValue());
						    	else if (lRegistryEntryBean.getFlags() == 1L)
						    		lValues.add(lRegistryEntryValueBean.getId().toString()+"|"+lRegistryEntryValueBean.getRecordVersion()+"|"+lRegistryEntryValueBean.getSeqNo()+"|"+lRegistryEntryValueBean.getValue());
						    	else
						    		lValues.add(lRegistryEntryValueBean.getId().toString()+"|"+lRegistryEntryValueBean.getRecordVersion()+"|"+lPtr+"|"+lRegistryEntryValueBean.getValue());
						    }
						    // Ids are unique, so the scan stops at the first match.
						    break;
				    	}
			    	}
			    }
		    }
	    }
	    
	    // The reply is "0|", then "dataType^flags|", then "2~", then the columns joined by '|' and
	    // a '~', then each row followed by '~'. An example is
	    // "0|0^2|2~Id|RecordVersion|Key|Host~5|1|k1|a~". When Id is absent, only the header is
	    // sent.
	    StringBuffer lResponse = new StringBuffer();
	    lResponse.append(0).append("|"); //Return Code
	    lResponse.append(lRegistryEntryBean.getDatatType()+PAIR_SEPARATOR+lRegistryEntryBean.getFlags()).append("|"); //Return Message
	    lResponse.append(2).append("~"); //Single Grid Data
	    for (int lPtr1 = 0; lPtr1 < lGridCols.size(); lPtr1++)
	    {
	    	lResponse.append(lGridCols.get(lPtr1));
	    	if (lPtr1 < lGridCols.size()-1)
	    		lResponse.append("|");
	    }
	    lResponse.append("~");
	    if ((lId != null))
	    {
		    for (int lPtr1 = 0; lPtr1 < lValues.size(); lPtr1++)
		    {
		    	lResponse.append(lValues.get(lPtr1));
		    	lResponse.append("~");
		    }
	    }
	    
		lCommandResponse.setResponseText(lResponse.toString());
	}
	
	/**
	 * Method to validate a value against the data type of its field
	 * @param pDataTypes map of field names to data types
	 * @param pParameter the field name
	 * @param pValue the value to check
	 * @return an error message, or an empty string if the value is valid
	 */
	private static String validateData(HashMap pDataTypes,String pParameter, String pValue)
	{
		// An empty result means the value passed. Callers treat any non-empty text as the error
		// message to throw.
		String lReturn = "";
		// The type is looked up by field name, so a name missing from the map gives null, and
		// longValue() then throws a NullPointerException. A type that matches none of the
		// constants below passes with "".
		Long lDataType = (Long)pDataTypes.get(pParameter);
		
		if (lDataType.longValue() == RegistryEntryBean.DATATTYPE_STRING)
		{
			// Each branch treats a null from the FormatHelper parser as invalid input for that
			// type.
			if (FormatHelper.getString(pValue,null) == null)
				lReturn = "Please enter only alphanumeric values for the field "+pParameter;
		}
		else if (lDataType.longValue() == RegistryEntryBean.DATATTYPE_LONG)
		{
			if (FormatHelper.getLong(pValue,null) == null)
				lReturn = "Please enter only a numeric value for the field "+pParameter;
		}
		else if (lDataType.longValue() == RegistryEntryBean.DATATTYPE_DOUBLE)
		{
			if (FormatHelper.getDouble(pValue,null) == null)
				lReturn = "Please enter only a numeric value for the field "+pParameter;
		}
		else if (lDataType.longValue() == RegistryEntryBean.DATATTYPE_DATETIME)
		{
			if (FormatHelper.getObject(pValue,null,4) == null)
				lReturn = "Please enter a valid Date and Time for the field "+pParameter;
		}
		else if (lDataType.longValue() == RegistryEntryBean.DATATTYPE_DATE)
		{
			if (FormatHelper.getObject(pValue,null,5) == null)
				lReturn = "Please enter a valid Date for the field "+pParameter;
		}
		else if (lDataType.longValue() == RegistryEntryBean.DATATTYPE_TIME)
		{
			if (FormatHelper.getObject(pValue,null,6) == null)
				lReturn = "Please enter a valid Time for the field "+pParameter;
		}
		
		return lReturn;
	}
	
	/**
	 * Method to save the data to the composite table (key -values pairs) and save 
	 * the data to the Server-side Registry Cache for future requests.
	 * @param pCommandContext The <code>CommandContext</code> that has information about the command 
	 * @exception Exception Generic Exception 
	 */
	private void saveRegistryEntryValues(CommandContext pCommandContext) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
	    CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
		UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();
		
		IUserBean lUserBean = CommandCache.getInstance().getLoggedInUserBean(pCommandContext);
	    // Like delete, this uses its own connection and closes it in finally.
	    Connection lConnection = DBHelper.getInstance().getConnection();
	    
	    try
	    {
	    // A null Id means insert and a non-null Id means update. REFlags and Nos are unboxed
	    // without null checks, so both parameters must be present.
	    Long lId = lCommandRequest.getParameterAsLong("Id");
	    Long lRecordVersion = lCommandRequest.getParameterAsLong("RecordVersion");
	    Long lParentId = lCommandRequest.getParameterAsLong("REId");
	    Long lRnId = lCommandRequest.getParameterAsLong("RERNId");
	    Long lDataType = lCommandRequest.getParameterAsLong("REDataType");
	    Long lFlags = lCommandRequest.getParameterAsLong("REFlags");
	    Long lStructureRnId = lCommandRequest.getParameterAsLong("REStructureRNId");
	    Long lNos = lCommandRequest.getParameterAsLong("Nos");	    
	    
	    // Flag 0 saves the entry's own value into the entry table. Any other flag saves a row in
	    // the values table under the parent REId.
	    if (lFlags.longValue() == 0L)
	    {
		    RegistryEntryBean lRegistryEntryBean = null;
		    
		    // When updating, the bean is the cached object itself, so the changes below apply to
		    // the cache directly and no put is needed after update.
		    if (lId == null)
		    	lRegistryEntryBean = new RegistryEntryBean();
		    else
		    	lRegistryEntryBean = registryEntries.get(lId);
		
		    lRegistryEntryBean.setId(lId);
		    lRegistryEntryBean.setRecordVersion(lRecordVersion);
		    lRegistryEntryBean.setRnId(lRnId);
		    lRegistryEntryBean.setStructureRnId(lStructureRnId);
		    lRegistryEntryBean.setDatatType(lDataType);
		    lRegistryEntryBean.setFlags(lFlags);
		    
		    StringBuffer lValue = new StringBuffer();
		    // For field i, "Param<i>" gives the field name and the parameter of that name gives
		    // its value. For example, Nos=2 with Param0=Host, Host=a, Param1=Port and Port=80
		    // builds "Host=a^Port=80" for data type 0. For other types the values are joined with
		    // no separator. Empty values skip validation.
		    for (int lPtr = 0; lPtr < lNos.longValue(); lPtr++)
		    {
		    	String lParameter = lCommandRequest.getParameter("Param"+lPtr);
		    	String lVal = lCommandRequest.getParameter(lParameter);
		    	lVal = (lVal==null)?"":lVal;
		    	
		    	if (lVal.length() > 0)
		    	{
		    		String lReturn = validateData(dataTypes,lParameter,lVal);
		    		if (lReturn.length() > 0)
		    		{		    			
		    			// A validation error is thrown before any DAO call, so nothing is written
		    			// to the database.
		    			throw new CommandException(lReturn);
		    		}
		    	}
		    	
		    	if (lDataType.longValue() == 0L)
		    	{
		    		lValue.append(lParameter+VALUE_SEPARATOR+lVal);
		    		if (lPtr < lNos.longValue()-1)
		    			lValue.append(PAIR_SEPARATOR);
		    	}
		    	else
		    	{
		    		lValue.append(lVal);
		    	}
		    }
		    lRegistryEntryBean.setValue(lValue.toString());
		    
		    // After insert, the bean's id is used as the cache key. An update keeps the bean
		    // already in the cache.
		    if (lId == null)
		    {
		    	lRegistryEntryBean.setRecordCreator(lUserBean.getId());
		    	registryEntryDAO.insert(lConnection, lRegistryEntryBean);
		    	registryEntries.put(lRegistryEntryBean.getId(),lRegistryEntryBean);
		    }
		    else
		    {
		    	lRegistryEntryBean.setRecordUpdator(lUserBean.getId());
		    	registryEntryDAO.update(lConnection, lRegistryEntryBean);
		    }
	    }
	    else
	    {
	    	// A value row belongs to the parent entry given by "REId". Its Key and Seq fields are
	    	// handled apart from the value text.
	    	RegistryEntryValueBean lRegistryEntryValueBean = null;
	    	
	    	if (lId == null)
	    		lRegistryEntryValueBean = new RegistryEntryValueBean();
		    else
		    	lRegistryEntryValueBean = registryEntryValues.get(lId);
	    	
	    	lRegistryEntryValueBean.setId(lId);
	    	lRegistryEntryValueBean.setRecordVersion(lRecordVersion);
	    	
	    	RegistryEntryBean lRegistryEntryBean = registryEntries.get(lParentId);
	    	lRegistryEntryValueBean.setReId(lParentId);
	    	
	    	StringBuffer lValue = new StringBuffer();
		    for (int lPtr = 0; lPtr < lNos.longValue(); lPtr++)
		    {
		    	String lParameter = lCommandRequest.getParameter("Param"+lPtr);
		    	String lVal = lCommandRequest.getParameter(lParameter);
		    	lVal = (lVal==null)?"":lVal;
		    	// For keyed entries, the Key field is checked against other live rows under the
		    	// same parent. When updating, the row's own id is excluded. The parent id is
		    	// appended as a number and the key is passed through DBHelper.formatString. If the
		    	// first result bean has a non-null key, the key is taken and a CommandException is
		    	// thrown. The key is stored in its own field and not added to the value text.
		    	if (lFlags.longValue() == 2L && lParameter.equals("Key"))
		    	{
		    		// Keys must be unique within the parent entry
		    		StringBuffer lSql = new StringBuffer(" SELECT REVKey FROM registryentryvalues WHERE REVRecordVersion>0 ");
		    		lSql.append(" AND ").append("REVREId").append(" = ").append(lParentId);
		    		lSql.append(" AND ").append("REVKey").append(" = ").append(DBHelper.getInstance().formatString(lVal));
		    		if (lId != null)
		    			lSql.append(" AND ").append("REVId").append(" != ").append(lId);
		    		CommonCollection lCollection = (CommonCollection)registryEntryValueDAO.findCollection(lConnection, lSql.toString(), registryEntryValueDAO.getListCollection());
					RegistryEntryValueBean lDBRegistryEntryValueBean = (RegistryEntryValueBean)lCollection.getBean(0);
					if ((lDBRegistryEntryValueBean != null ) && (lDBRegistryEntryValueBean.getKey() != null))
						throw new CommandException("Value entered for field Key already exists. Please enter unique values only.");
					lRegistryEntryValueBean.setKey(lVal);
		    	}
		    	else if (lFlags.longValue() == 1L && lParameter.equals("Seq"))
		    	{
		    		// When updating, a Seq field is parsed with Long.parseLong, so non-numeric
		    		// text throws a NumberFormatException. A new row ignores Seq here and gets its
		    		// number below.
		    		if (lId != null)
		    			lRegistryEntryValueBean.setSeqNo(Long.parseLong(lVal));
		    	}
		    	else
		    	{
		    		if (lVal.length() > 0)
			    	{
			    		String lReturn = validateData(dataTypes,lParameter,lVal);
			    		if (lReturn.length() > 0)
			    		{		    			
			    			throw new CommandException(lReturn);
			    		}
			    	}
		    		if (lDataType.longValue() == 0L)
		    		{
		    			lValue.append(lParameter+VALUE_SEPARATOR+lVal);
		    			if (lPtr < lNos.longValue()-1)
		    				lValue.append(PAIR_SEPARATOR);
		    		}
		    		else
		    		{
		    			lValue.append(lVal);
		    		}
		    	}
		    }
		    lRegistryEntryValueBean.setValue(lValue.toString());
		    
		    if (lId == null)
		    {
		    	// A new sequenced row takes the highest live sequence number under the parent plus
		    	// one, or 1 when there is none. For example, an existing maximum of 4 gives 5.
		    	if (lFlags.longValue() == 1L)
		    	{
		    		// New sequenced values go after the highest existing sequence number
		    		StringBuffer lSql = new StringBuffer(" SELECT max(REVSeqNo) AS REVSeqNo FROM registryentryvalues WHERE REVRecordVersion>0");
		    		lSql.append(" AND ").append("REVREId").append(" = ").append(lParentId);
		    		
		    		CommonCollection lCollection = (CommonCollection)registryEntryValueDAO.findCollection(lConnection, lSql.toString(), registryEntryValueDAO.getListCollection());
					RegistryEntryValueBean lDBRegistryEntryValueBean = (RegistryEntryValueBean)lCollection.getBean(0);
					Long lSeqno = lDBRegistryEntryValueBean.getSeqNo();
					lRegistryEntryValueBean.setSeqNo((lSeqno==null)?new Long(1):new Long(lSeqno.longValue()+1));
		    	}
		    	else if (lFlags.longValue() == 2L)
		    	{
		    		// Keyed rows are not sequenced and always store 0.
		    		lRegistryEntryValueBean.setSeqNo(0L);
		    	}
		    	lRegistryEntryValueBean.setRecordCreator(lUserBean.getId());
		    	registryEntryValueDAO.insert(lConnection, lRegistryEntryValueBean);
		    	registryEntryValues.put(lRegistryEntryValueBean.getId(),lRegistryEntryValueBean);
		    }
		    else
		    {
		    	lRegistryEntryValueBean.setRecordUpdator(lUserBean.getId());
		    	registryEntryValueDAO.update(lConnection, lRegistryEntryValueBean);
		    }
	    }
	    
	    lCommandResponse.setResponseText("0|Saved Successfully");
	    }
	    finally
	    {
	    	lConnection.close();
	    }
	}
	
	/**
	 * Method to get data to be displayed on the Grid.
	 * @param pCommandContext The <code>CommandContext</code> that has information about the command 
	 * @exception Exception Generic Exception 
	 */
	private void getRegistryEntryValues(CommandContext pCommandContext) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
	    CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
	    UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();
	    
	    // The entry is chosen by "REId". This grid has no RecordVersion column, so its offsets are
	    // one lower than in listRegistryEntryValues.
	    Long lId = lCommandRequest.getParameterAsLong("REId");
	    Long lRnId = lCommandRequest.getParameterAsLong("RERNId");
	    
	    RegistryEntryBean lRegistryEntryBean = registryEntries.get(lId);
	    
	    ArrayList<String> lGridCols = new ArrayList<String>();
	    lGridCols.add("Id");
	    
	    int lPtr = 0;
	    // Collects one "name^description" string per value column. These are sent after the rows
	    // so the client can label the fields.
	    ArrayList<String> lFieldDesc = new ArrayList<String>();
	    
	    if (lRegistryEntryBean.getDatatType() == 0L)
	    {
	    	RegistryNodeBean lRegistryNodeBean = registryNodes.get(lRegistryEntryBean.getStructureRnId());
	    	String lDescription = lRegistryNodeBean.getDescription();
	    	int[] lIndex = CommonUtilities.splitStringAsInt(lDescription,PAIR_SEPARATOR);
	    	
	    	if (lRegistryEntryBean.getFlags() == 1L)
	    		lGridCols.add("Seq");
	    	else if (lRegistryEntryBean.getFlags() == 2L)
	    		lGridCols.add("Key");
	    	for (int lPtr1 = 0; lPtr1 < lIndex.length; lPtr1++)
	    	{
	    		RegistryEntryBean lRegistryEntry = registryEntries.get(new Long(lIndex[lPtr1]));
	    		lGridCols.add(lRegistryEntry.getName());
	    		lFieldDesc.add(lRegistryEntry.getName()+PAIR_SEPARATOR+lRegistryEntry.getDescription());
	    	}
	    }
	    else if (lRegistryEntryBean.getDatatType() > 0L)
	    {
	    	if (lRegistryEntryBean.getFlags() == 1L)
	    		lGridCols.add("Seq");
	    	else if (lRegistryEntryBean.getFlags() == 2L)
	    		lGridCols.add("Key");
	    	lGridCols.add(lRegistryEntryBean.getName());
	    	lFieldDesc.add(lRegistryEntryBean.getName()+PAIR_SEPARATOR+lRegistryEntryBean.getDescription());
	    }
	    
	    ArrayList <String> lValues = new ArrayList <String>();
	    
	    // Values are scanned in ascending id order. lPtr counts the rows of this entry and is
	    // shown as the position in non-keyed rows.
	    Set<Long> lRegistryEntryValues = registryEntryValues.keySet();
	    List<Long> list = new ArrayList<Long>(lRegistryEntryValues);
	    Collections.sort(list);
	    Iterator<Long> lIterator = list.iterator();
	    while (lIterator.hasNext())
	    {
	    	Long lID = (Long)lIterator.next();
	    	RegistryEntryValueBean lRegistryEntryValueBean = registryEntryValues.get(lID);
	    	if (lRegistryEntryValueBean.getReId().equals(lRegistryEntryBean.getId()))
	    	{
	    		lPtr++;
			    if (lRegistryEntryBean.getDatatType() == 0L)
			    {
				    String[] lEntryValues = CommonUtilities.splitString(lRegistryEntryValueBean.getValue(),PAIR_SEPARATOR);
				    String[] lColumns = new String[lEntryValues.length];
				    
				    for (int lPtr1 = 0; lPtr1 < lEntryValues.length; lPtr1++)
				    {
				    	String[] lValue = CommonUtilities.splitString(lEntryValues[lPtr1],VALUE_SEPARATOR);
				    	int lPtr2 = lGridCols.indexOf(lValue[0]);
				    	if (lPtr2 < 0) continue;
				    	// The offset is 2, skipping Id and the Seq or Key column. For example,
				    	// with columns Id,Key,Host, the pair "Host=a" fills slot 0.
				    	lColumns[lPtr2-2] = (lValue.length > 1) ? lValue[1] : "";
				    }
				    StringBuffer lCol = new StringBuffer();
				    lCol.append(lRegistryEntryValueBean.getId().toString()).append("|");
				    if (lRegistryEntryBean.getFlags() != 2L)
				    	lCol.append(lPtr).append("|");
				    if (lRegistryEntryBean.getFlags() == 2L)
				    	lCol.append(lRegistryEntryValueBean.getKey()).append("|");
				    for (int lPtr1 = 0; lPtr1 < lColumns.length; lPtr1++)
				    	lCol.append(lColumns[lPtr1]+((lPtr1 == lColumns.length-1)?"":"|"));
				    lValues.add(lCol.toString());
			    } 
			    else
			    {
			    	if (lRegistryEntryBean.getFlags() == 2L)
			    		lValues.add(lRegistryEntryValueBean.getId().toString()+"|"+lRegistryEntryValueBean.getKey()+"|"+lRegistryEntryValueBean.getValue());
			    	else if (lRegistryEntryBean.getFlags() == 1L)
			    		lValues.add(lRegistryEntryValueBean.getId().toString()+"|"+lRegistryEntryValueBean.getSeqNo()+"|"+lRegistryEntryValueBean.getValue());
			    	else
			    		lValues.add(lRegistryEntryValueBean.getId().toString()+"|"+lPtr+"|"+lRegistryEntryValueBean.getValue());

			    }
	    	}
	    }
	    
	    // Code to handle case where the RegistryEntry has a Value and not Key-Value pairs
	    if (lRegistryEntryBean.getFlags() == 0L)
	    {
	    	lPtr = 1;
	    	if (lRegistryEntryBean.getDatatType() == 0L)
	    	{
	    		String[] lEntryValues = CommonUtilities.splitString(lRegistryEntryBean.getValue(),PAIR_SEPARATOR);
		    	String[] lColumns = new String[lEntryValues.length];
		    	
		    	for (int lPtr1 = 0; lPtr1 < lEntryValues.length; lPtr1++)
		    	{
		    		String[] lValue = CommonUtilities.splitString(lEntryValues[lPtr1],VALUE_SEPARATOR);
		    		int lPtr2 = lGridCols.indexOf(lValue[0]);
		    		if (lPtr2 < 0) continue;
		    		lColumns[lPtr2-1] = (lValue.length > 1) ? lValue[1] : "";
		    	}
		    	StringBuffer lCol = new StringBuffer();
		    	lCol.append(lRegistryEntryBean.getId().toString()).append("|");
		    	for (int lPtr1 = 0; lPtr1 < lColumns.length; lPtr1++)
		    		lCol.append(lColumns[lPtr1]+((lPtr1 == lColumns.length-1)?"":"|"));
		    	lValues.add(lCol.toString());
	    	}
	    	else
	    	{
	    		lValues.add(lRegistryEntryBean.getId()+"|"+lRegistryEntryBean.getValue());
	    	}
	    }
	    
	    // The reply is "0|structureRnId|(lPtr+1)~", then the columns, each row followed by '~',
	    // and then the field descriptions joined by '|'. For example, three value rows give "4~",
	    // while an entry with flag 0 always gives "2~".
	    StringBuffer lResponse = new StringBuffer();
	    lResponse.append(0).append("|"); //Return Code
	    lResponse.append(lRegistryEntryBean.getStructureRnId()).append("|"); //Return Message
	    lResponse.append(lPtr+1).append("~"); //Single Grid Data
	    
	    for (int lPtr1 = 0; lPtr1 < lGridCols.size(); lPtr1++)
	    {
	    	lResponse.append(lGridCols.get(lPtr1));
	    	if (lPtr1 < lGridCols.size()-1)
	    		lResponse.append("|");
	    }
	    lResponse.append("~");
	    
	    for (int lPtr1 = 0; lPtr1 < lValues.size(); lPtr1++)
	    {
	    	lResponse.append(lValues.get(lPtr1));
	    	lResponse.append("~");
	    }
	    
	    for (int lPtr1 = 0; lPtr1 < lFieldDesc.size(); lPtr1++)
	    {
	    	lResponse.append(lFieldDesc.get(lPtr1));
	    	if (lPtr1 < lFieldDesc.size()-1)
	    		lResponse.append("|");
	    }
	    
	    lCommandResponse.setResponseText(lResponse.toString());
	}
	
	/**
	 * Method to generate the main tree to be displayed on the Registry Manager
	 * 
	 * @param pCommandContext The <code>CommandContext</code> that has information about the command 
	 * @exception Exception Generic Exception
	 */
	private void listRegistryValues(CommandContext pCommandContext) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
	    CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
	    UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();

	    // Builds a bracketed array of [type,id,parent,"name"] tuples. The order follows HashMap
	    // iteration, not sorted ids.
	    StringBuilder lResponse = new StringBuilder("[");
	    StringBuilder lDomainData = new StringBuilder();
	    Set lRegistryNodes = registryNodes.keySet();
	    
	    Iterator lIterator = lRegistryNodes.iterator();
	    while (lIterator.hasNext())
	    {
	    	Long lId = (Long)lIterator.next();
	    	RegistryNodeBean lRegistryNodeBean = registryNodes.get(lId);
	    	lDomainData.append("[");
	    	// A node whose parent id is 0 is written as type 1 with a parent of null. Any other
	    	// node is written as type 2 with its parent id.
	    	lDomainData.append(lRegistryNodeBean.getParentId() == 0?1:2); // Block Type Parent/Child
	    	lDomainData.append(",").append(lRegistryNodeBean.getId());
	    	// The conditional has type Long, so its null goes to append(Object) and is written as
	    	// the literal text null.
	    	lDomainData.append(",").append(lRegistryNodeBean.getParentId() == 0?null:lRegistryNodeBean.getParentId()); // null when Parent ID is 0
	    	lDomainData.append(",\"").append(lRegistryNodeBean.getName()).append("\"");
	    	lDomainData.append("]");
	    	if (lIterator.hasNext())
	    		lDomainData.append(",");
	    }
	    
	    // The two groups are joined by a comma only when both are non-empty. If either map is
	    // empty, no stray comma is written.
	    if (!registryNodes.isEmpty() && !registryEntries.isEmpty())
	    	lDomainData.append(",");
	    
	    Set lRegistryEntries = registryEntries.keySet();	    
	    lIterator = lRegistryEntries.iterator();
	    while (lIterator.hasNext())
	    {
	    	Long lId = (Long)lIterator.next();
	    	RegistryEntryBean lRegistryEntryBean = registryEntries.get(lId);
	    	lDomainData.append("[");
	    	// An entry is type 3 when its node's parent is itself a cached node, and type 2
	    	// otherwise. Its parent field is always the node id.
	    	RegistryNodeBean lRegistryNodeBean  = registryNodes.get(lRegistryEntryBean.getRnId());
	    	if (registryNodes.get(lRegistryNodeBean.getParentId()) != null)
	    		lDomainData.append(3);
	    	else { lDomainData.append(2);}
	    	lDomainData.append(",").append(lRegistryEntryBean.getId());
	    	lDomainData.append(",").append(lRegistryEntryBean.getRnId());
	    	lDomainData.append(",\"").append(lRegistryEntryBean.getName()).append("\"");
	    	lDomainData.append("]");
	    	if (lIterator.hasNext())
	    		lDomainData.append(",");
	    }
	    
	    lResponse.append(lDomainData.toString());
	    lResponse.append("]");
	    
		lCommandResponse.setResponseText(lResponse.toString());
	}

	/**
	 * @see com.meltara.common.base.BaseCommand#isLoginRequired(com.meltara.common.base.CommandContext)
	 */
	@Override
	public boolean isLoginRequired(CommandContext pCommandContext)
	{
		//Only the commands that change registry data require the user to be logged in
		String lCommandName = pCommandContext.getCommandName();
		// Returns true for the save, delete, reload and upload commands. The other commands can
		// run without a login.
		return CMD_SAVEREGISTRYENTRYVALUES.equals(lCommandName) || CMD_DELREGISTRYENTRYVALUES.equals(lCommandName)
			|| CMD_RELOADREGISTRYENTRYVALUES.equals(lCommandName) || CMD_UPLOAD.equals(lCommandName);
	}
	
	/**
	 * @see com.meltara.common.base.BaseCommand#isTransactionRequired(com.meltara.common.base.CommandContext)
	 */
	@Override
	public boolean isTransactionRequired(CommandContext pCommandContext)
	{
		//This command does not require any DB transaction
		return false;
	}
}
