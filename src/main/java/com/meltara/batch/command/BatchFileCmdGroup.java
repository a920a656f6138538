/*
 * Runs the batch-file commands: listing stored batch-file records, listing their distinct file
 * types, saving and deleting a record, and uploading a file into a per-type server folder.
 * executeCommand picks a private handler by command name, and each handler writes its result as
 * response text. The list, save and delete handlers work on the batchfiles table through
 * BatchFileDAO and look up users in the in-memory AppUser table. The upload handler reads its
 * folder and allowed extensions from the registry and answers with a small HTML page that calls
 * setValue on a variable in the parent window.
 */
package com.meltara.batch.command;

import com.meltara.batch.bean.BatchFileBean;
import com.meltara.batch.dao.BatchFileDAO;
import com.meltara.common.base.BaseCommand;
import com.meltara.common.base.CommandCache;
import com.meltara.common.base.CommandContext;
import com.meltara.common.base.CommandException;
import com.meltara.common.base.CommandRequest;
import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.FileParameter;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.CommonUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import org.apache.log4j.Logger;

public class BatchFileCmdGroup implements BaseCommand
{
	public static Logger logger = Logger.getLogger(BatchFileCmdGroup.class);
	public static final String CMD_LISTBATCHFILES = "ListBatchFiles";
	public static final String CMD_DELETEBATCHFILE = "DeleteBatchFile";
	public static final String CMD_SAVEBATCHFILE = "SaveBatchFile";
	public static final String CMD_LISBATCHFILESFORLOV = "ListBatchFilesForLOV";
	public static final String CMD_UPLOADFILE = "UploadFile";

	public static final String PARAM_FILE = "filecontent";
	public static final String PARAM_FILETYPE = "filetype";
	public static final String PARAM_VARNAME = "varname";

	/**
	 * Registry structure holding one entry per upload file type, looked up by the filetype request
	 * parameter.
	 */
	public static final String REGISTRY_FILEUPLOADS = "server.other.uploadconfig";
	public static final String ATTRIBUTE_UPLOADPATH = "uploadpath";
	/**
	 * Holds the allowed extensions as one string; uploadFile splits it on any run of characters
	 * other than lowercase letters and digits.
	 */
	public static final String ATTRIBUTE_EXTENTIONS = "extentions";
	public static final String FILENAME_SEPERATOR = "_";

	/**
	 * Default constructor
	 */
	public BatchFileCmdGroup()
	{

	}

	/**
	 * Initializes the command group. Nothing needs to be initialized here.
	 */
	public void init()
	{

	}

	/**
	 * Compares the command name against each constant in turn; a name matching none of them does
	 * nothing and leaves the response untouched.
	 */
	public void executeCommand(CommandContext pCommandContext) throws Exception
	{
		if (CMD_LISTBATCHFILES.equals(pCommandContext.getCommandName()))
		{
			listBatchFiles(pCommandContext);
		} else if (CMD_LISBATCHFILESFORLOV.equals(pCommandContext
				.getCommandName()))
		{
			listBatchFilesForLOV(pCommandContext);
		} else if (CMD_SAVEBATCHFILE.equals(pCommandContext.getCommandName()))
		{
			saveBatchFile(pCommandContext);
		} else if (CMD_DELETEBATCHFILE.equals(pCommandContext.getCommandName()))
		{
			deleteBatchFile(pCommandContext);
		} else if (CMD_UPLOADFILE.equals(pCommandContext.getCommandName()))
		{
			uploadFile(pCommandContext);
		}
	}

	/**
	 * Builds the SELECT as text in a fixed order: record-version filter, date range, user-code
	 * filter, restriction to the caller's own rows, the bean's filter clause, then ordering by
	 * BFId descending.
	 */
	private void listBatchFiles(CommandContext pCommandContext)
			throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		UserFormatsBean lUserFormatsBean = CommandCache.getInstance()
						.getUserFormatsBean();
		Connection lConnection = pCommandContext.getConnection(this);
		IUserBean lLoggedInUserBean = CommandCache.getInstance()
						.getLoggedInUserBean(pCommandContext);

		/* Fill the given Filter Criteria into the Filter Bean */
		BatchFileBean lFilterBean = new BatchFileBean();
		// Request parameters named BF41 and BF42 bound BFDate inclusively; either may be absent,
		// and each is appended only when present.
		lFilterBean.fill(lCommandRequest, null, lUserFormatsBean);
		Timestamp lStartDate = lCommandRequest.getParameterAsDate("BF41");
		Timestamp lEndDate = lCommandRequest.getParameterAsDate("BF42");
		String lFieldIds = lCommandRequest.getParameter("FieldIds");
		int[] lIntFieldIds = null;
		// FieldIds is a comma-separated list such as "1,4,7" that limits which fields each row
		// writes to the response; when absent the array stays null.
		if (CommonUtilities.hasValue(lFieldIds))
			lIntFieldIds = CommonUtilities.splitStringAsInt(lFieldIds, ",");

		/* Create the query string */
		StringBuffer lSql = new StringBuffer(
						"SELECT * FROM batchfiles WHERE BFRecordVersion>0 ");
		if (lStartDate != null)
		{
			lSql.append(" AND ")
							.append("BFDate")
							.append(" >= '")
							.append(lStartDate)
							.append("'");
		}
		if (lEndDate != null)
		{
			lSql.append(" AND ")
							.append("BFDate")
							.append(" <= '")
							.append(lEndDate)
							.append("'");
		}
		String lUserCode = lFilterBean.getAUCode();
		if (CommonUtilities.hasValue(lUserCode))
		{
			MemoryTable lMemoryTable = MemoryDBManager.getInstance().getTable(
							"AppUser");
			IUserBean lAppUserBean = (IUserBean) lMemoryTable
							.selectSingleRow(
											"AULoginId",
											new String[]
											{
											lUserCode });
			// A login id with no matching AppUser row becomes an owner filter of -1, so the query
			// still gets an owner condition instead of dropping the filter.
			if (lAppUserBean != null && lAppUserBean.getId() != null)
			{
				lFilterBean.setAUId(lAppUserBean.getId());
			} else
			{
				lFilterBean.setAUId(new Long(-1));
			}
			if (lFilterBean.getAUId() != null)
			{
				lSql.append(" AND ")
								.append("BFAUId")
								.append(" = ")
								.append(lFilterBean.getAUId());
			}

			// Both values are cleared after the owner condition is appended and before
			// getSQLFilterClause is called.
			lFilterBean.setAUCode(null);
			lFilterBean.setAUId(null);
		}

		MemoryTable lAppUserTable = MemoryDBManager.getInstance().getTable(
						"AppUser");
		IUserBean lUserBean = (IUserBean) lAppUserTable.selectSingleRow(
						"AUId",
						new Long[]
						{ lLoggedInUserBean.getId() });
		// A logged-in user whose type is not 1 only sees rows whose BFAUId equals their own id;
		// when no AppUser row matches, no such restriction is added.
		if (lUserBean != null
						&& !lUserBean
										.getType().equals(new Long(1)))
		{
			lSql.append(" AND ")
							.append("BFAUId")
							.append(" = ")
							.append(lUserBean.getId());
		}

		lSql.append(lFilterBean.getSQLFilterClause());
		lSql.append(" ORDER BY ").append("BFId")
						.append(" desc ");
		/* Fire the Query & Get Collection */
		BatchFileDAO lBatchFileDAO = new BatchFileDAO();
		CommonCollection lBatchFiles = lBatchFileDAO.findCollection(lConnection,
						lSql.toString());

		// The response starts with "0||" and the row count, then one "|"-separated row per record,
		// each ended by "~"; two records give "0||2~row1~row2~".
		StringBuffer lResponse = new StringBuffer();
		lResponse.append(0).append("|");
		lResponse.append("|");
		lResponse.append(lBatchFiles.size()).append("~");
		for (int lPtr = 0; lPtr < lBatchFiles.size(); lPtr++)
		{
			BatchFileBean lBatchFileBean = (BatchFileBean) lBatchFiles
							.getBean(lPtr);
			MemoryTable lMemoryTable = MemoryDBManager.getInstance().getTable(
							"AppUser");
			IUserBean lAppUserBean = (IUserBean) lMemoryTable
							.selectSingleRow(
											"AUId",
											new Long[]
											{ lBatchFileBean.getAUId() });
			// Fills in the owner's login id for display when the owner id is found in the AppUser
			// table; otherwise the row keeps whatever code the bean already had.
			if (lAppUserBean != null && lAppUserBean.getId() != null)
			{
				lBatchFileBean.setAUCode(lAppUserBean.getLoginId());
			}
			lResponse.append(lBatchFileBean.getAsStringWoHeader(lUserFormatsBean,
							"|", lIntFieldIds));
			lResponse.append("~");
		}
		pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
	}

	/**
	 * Each distinct file type is written twice, as value and label, e.g. "0||1~CSV|CSV~".
	 */
	private void listBatchFilesForLOV(CommandContext pCommandContext)
			throws Exception
	{
		BatchFileDAO lBatchFileDAO = new BatchFileDAO();
		Connection lConnection = pCommandContext.getConnection(this);

		CommonCollection lBatchFiles = lBatchFileDAO.findCollection(lConnection,
						"SELECT DISTINCT(BFFileType) FROM batchfiles WHERE BFRecordVersion > 0",
						lBatchFileDAO.getListCollection());

		StringBuffer lResponse = new StringBuffer();
		lResponse.append(0).append("|");
		lResponse.append("|");
		lResponse.append(lBatchFiles.size()).append("~");
		BatchFileBean lBatchFileBean = null;
		for (int lPtr = 0; lPtr < lBatchFiles.size(); lPtr++)
		{
			lBatchFileBean = (BatchFileBean) lBatchFiles.getBean(lPtr);
			lResponse.append(lBatchFileBean.getFileType()).append("|");
			lResponse.append(lBatchFileBean.getFileType()).append("~");
			lBatchFileBean = null;
		}
		pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
	}

	private void saveBatchFile(CommandContext pCommandContext) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		BatchFileBean lBatchFileBean = new BatchFileBean();
		UserFormatsBean lUserFormatsBean = CommandCache.getInstance()
						.getUserFormatsBean();
		IUserBean lUserBean = CommandCache.getInstance().getLoggedInUserBean(
						pCommandContext);
		BatchFileDAO lBatchFileDAO = new BatchFileDAO();
		Connection lConnection = pCommandContext.getConnection(this);

		lBatchFileBean.fill(lCommandRequest, null, lUserFormatsBean);
		// A bean without an id is stamped with the caller as creator; one with an id is stamped as
		// updator.
		if (lBatchFileBean.getId() == null)
			lBatchFileBean.setRecordCreator(lUserBean.getId());
		else
			lBatchFileBean.setRecordUpdator(lUserBean.getId());
		lBatchFileDAO.save(lConnection, lBatchFileBean);
		pCommandContext.getCommandResponse().setResponseText("0|Saved Successfully");
	}

	private void deleteBatchFile(CommandContext pCommandContext)
			throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		BatchFileBean lBatchFileBean = new BatchFileBean();
		UserFormatsBean lUserFormatsBean = CommandCache.getInstance()
						.getUserFormatsBean();

		lBatchFileBean.fill(lCommandRequest, null, lUserFormatsBean);
		// Both id and record version must come from the request before anything is looked up or
		// deleted.
		if (lBatchFileBean.getId() == null)
			throw new CommandException(3,
							new String[]
							{ "BFId" });
		if (lBatchFileBean.getRecordVersion() == null)
			throw new CommandException(3,
							new String[]
							{ "BFRecordVersion" });

		BatchFileDAO lBatchFileDAO = new BatchFileDAO();
		Connection lConnection = pCommandContext.getConnection(this);
		IUserBean lLoggedInUserBean = CommandCache.getInstance()
						.getLoggedInUserBean(pCommandContext);
		MemoryTable lAppUserTable = MemoryDBManager.getInstance().getTable(
						"AppUser");
		IUserBean lUserBean = (IUserBean) lAppUserTable.selectSingleRow(
						"AUId",
						new Long[]
						{ lLoggedInUserBean.getId() });
		// A caller whose type is not 1 may delete only a record whose stored BFAUId, read fresh by
		// id, equals their own id.
		if (lUserBean != null
						&& !lUserBean
										.getType().equals(new Long(1)))
		{
			if (!lUserBean.getId().equals(lBatchFileDAO.findById(lConnection,
							lBatchFileBean.getId()).getAUId()))
				throw new CommandException("Not authorised to delete this record");
		}
		lBatchFileDAO.delete(lConnection, lBatchFileBean);
		pCommandContext.getCommandResponse().setResponseText("0|Deleted Successfully");
	}

	/**
	 * Any failure inside the outer try, including validation errors, is turned into an HTML page
	 * instead of being thrown to the caller.
	 */
	private void uploadFile(CommandContext pCommandContext) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		CommandCache.getInstance().getUserFormatsBean();
		FileParameter lFileParameter = lCommandRequest
						.getParameterAsFileParameter(PARAM_FILE);
		String lFileType = lCommandRequest.getParameter(PARAM_FILETYPE);
		String lVarName = lCommandRequest.getParameter(PARAM_VARNAME);
		try
		{
			if (!CommonUtilities.hasValue(lFileType))
				throw new CommandException(3);

			HashMap lConfig = RegistryHelper.getInstance()
							.getStructureUsingKey(REGISTRY_FILEUPLOADS,
											lFileType);
			if (lConfig == null)
				throw new CommandException("Invalid file type");

			// The name is split at the last dot: "report.tar.gz" gives extension "gz" and name
			// "report.tar"; a name with no dot leaves both empty.
			int lTempIndex = -1;
			String lUploadPath = (String) lConfig.get(ATTRIBUTE_UPLOADPATH);
			String lExtensionList = (String) lConfig.get(ATTRIBUTE_EXTENTIONS);
			String lFileName = lFileParameter.getFileNameWithoutPath();
			String lFileNameOnly = "";
			String lExtension = "";
			lTempIndex = lFileName.lastIndexOf('.');
			if (lTempIndex > -1)
			{
				lTempIndex = lTempIndex + 1;
				lExtension = lFileName.substring(lTempIndex);
				lFileNameOnly = lFileName.substring(0, lTempIndex - 1);
			}
			
			/* If allowed extension is specified then file extension should be in the list */
			if (CommonUtilities.hasValue(lExtensionList))
			{
				if (!CommonUtilities.hasValue(lExtension))
					throw new CommandException("Disallowed blank file extension.");
				boolean lAllowed = false;
				String[] lAllowedExtensions = lExtensionList.toLowerCase().split(
								"[^a-z0-9]+");
				for (int lPtr = 0; lPtr < lAllowedExtensions.length; lPtr++)
				{
					if (lAllowedExtensions[lPtr].equals(lExtension.toLowerCase()))
						lAllowed = true;
				}
				if (!lAllowed)
					throw new CommandException("Disallowed file extension "
									+ lExtension);
			}

			FileOutputStream lFileOutputStream = null;
			try
			{	
				// The filename is made unique as
				// originalfile_timestamp_random.ext
				DateFormat lDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			
				// The stored name is the base name, a 14-digit yyyyMMddHHmmss timestamp and a
				// random number from 0 to 99, joined by underscores, e.g.
				// "report_<timestamp>_42.csv".
				lFileName = lFileNameOnly + FILENAME_SEPERATOR + 
						lDateFormat.format(Calendar.getInstance().getTime()) + FILENAME_SEPERATOR + 
						new Random().nextInt(100) + "." + lExtension;
				
				lFileOutputStream = new FileOutputStream(lUploadPath
								+ File.separator + lFileName);
				lFileOutputStream.write(lFileParameter.getContents());
			} catch (Exception lException)
			{
				// The underlying error is logged only by location and replaced with a generic
				// CommandException, which the outer catch shows to the user.
				logger.error("Error while saving file " + lFileName
								+ " of type " + lFileType + " in folder "
								+ lUploadPath);
				throw new CommandException("Error while saving file on server");
			} finally
			{
				// The stream is closed whether or not the write succeeded.
				if (lFileOutputStream != null)
					lFileOutputStream.close();
			}

			// Both the variable path and the stored file name go through the script-escaping
			// helpers before being placed inside the onload attribute.
			StringBuilder lResponse = new StringBuilder();
			lResponse.append("<html><body "
							+ "onload=\"javascript:window.parent").append(
							toScriptAccessor(lVarName)).append(
							".setValue('").append(toScriptString(lFileName)).append("')\""
							+ "></body></html>");

			pCommandContext.getCommandResponse()
							.setResponseText(lResponse.toString());

		} catch (Exception lException)
		{
			StringBuilder lResponse = new StringBuilder();
			lResponse.append("<html><body>");
			// Only CommandException messages are shown, HTML-escaped; any other exception shows a
			// fixed text.
			if (lException instanceof CommandException)
				lResponse.append(escapeHtml(lException.getMessage()));
			else
				lResponse.append("Application Error!!");
			// The X button clears the parent window's variable by calling setValue with an empty
			// string.
			lResponse.append("<input type=button value=X "
							+ "onClick=\"javascript:window.parent").append(
							toScriptAccessor(lVarName)).append(
							".setValue('')\""
											+ " />");
			lResponse.append("</body></html>");
			pCommandContext.getCommandResponse()
							.setResponseText(lResponse.toString());
		}
	}

	/**
	 * Turns a dotted path into bracket accessors: "form.file" gives "['form']['file']".
	 */
	private static String toScriptAccessor(String pPath)
	{
		StringBuilder lAccessor = new StringBuilder();
		// String.valueOf turns a null path into the text "null"; the -1 limit keeps empty
		// segments, so "a." gives "['a']['']".
		String[] lSegments = String.valueOf(pPath).split("\\.", -1);
		for (int lPtr = 0; lPtr < lSegments.length; lPtr++)
		{
			lAccessor.append("['").append(toScriptString(lSegments[lPtr]))
							.append("']");
		}
		return lAccessor.toString();
	}

	private static String toScriptString(String pValue)
	{
		if (pValue == null)
			return "";
		StringBuilder lResult = new StringBuilder();
		for (int lPtr = 0; lPtr < pValue.length(); lPtr++)
		{
			char lChar = pValue.charAt(lPtr);
			if ((lChar >= 'a' && lChar <= 'z') || (lChar >= 'A' && lChar <= 'Z')
							|| (lChar >= '0' && lChar <= '9') || lChar == '_'
							|| lChar == '-' || lChar == '.' || lChar == ' ')
				lResult.append(lChar);
			else
				lResult.append(String.format("\\u%04x", (int) lChar));
		}
		return lResult.toString();
	}

	/**
	 * Replaces the five characters & < > " ' with entities and copies every other character as it
	 * is; null gives an empty string.
	 */
	private static String escapeHtml(String pValue)
	{
		if (pValue == null)
			return "";
		StringBuilder lResult = new StringBuilder();
		for (int lPtr = 0; lPtr < pValue.length(); lPtr++)
		{
			char lChar = pValue.charAt(lPtr);
			switch (lChar)
			{
				case '&': lResult.append("&amp;"); break;
				case '<': lResult.append("&lt;"); break;
				case '>': lResult.append("&gt;"); break;
				case '"': lResult.append("&quot;"); break;
				case '\'': lResult.append("&#39;"); break;
				default: lResult.append(lChar);
			}
		}
		return lResult.toString();
	}

	/**
	 * Checks if user login is required for executing the Command given in the
	 * context. This method should return false if the command needs to be
	 * executed even without the user being logged in. Otherwise it should
	 * return true.
	 */
	public boolean isLoginRequired(CommandContext pCommandContext)
	{
		// Only the upload command is allowed without a logged-in user.
		if (CMD_UPLOADFILE.equals(pCommandContext.getCommandName()))
		{
			return false;
		} else
		{
			return true;
		}
	}

	/**
	 * Checks if transaction is required while executing the Command given in
	 * the context. This method should return false if the command is of readonly
	 * nature and the database connection should not be started in transaction
	 * mode. Otherwise it should return true and the connection would be started
	 * in transaction mode.
	 */
	public boolean isTransactionRequired(CommandContext pCommandContext)
	{
		// Only the full listing runs without a transaction; the file-type listing, like save,
		// delete and upload, gets one.
		if (CMD_LISTBATCHFILES.equals(pCommandContext.getCommandName()))
		{
			return false;
		} else
		{
			return true;
		}
	}
}
