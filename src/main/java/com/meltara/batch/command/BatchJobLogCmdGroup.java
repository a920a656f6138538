/*
 * Handles the batch job log commands by matching the command name to a handler. Each handler reads
 * request parameters, loads or changes batchjoblog rows (and related batchfiles rows) through DAOs
 * on the context's connection, and writes a text response. The list and detail replies share one
 * format: a "0|" status, an empty message field, then records separated by "~" with fields joined
 * by "|". The two download commands return the text of a file as a CSV attachment, with the file
 * name and folder worked out by FileUploadJob. Every command requires login, and every command
 * except the plain list asks for a transaction.
 */
package com.meltara.batch.command;

import com.meltara.batch.BaseBatchJob;
import com.meltara.batch.FileUploadJob;
import com.meltara.batch.bean.BatchFileBean;
import com.meltara.batch.bean.BatchJobLogBean;
import com.meltara.batch.dao.BatchFileDAO;
import com.meltara.batch.dao.BatchJobLogDAO;
import com.meltara.common.base.BaseCommand;
import com.meltara.common.base.CommandCache;
import com.meltara.common.base.CommandContext;
import com.meltara.common.base.CommandException;
import com.meltara.common.base.CommandRequest;
import com.meltara.common.base.CommonCollection;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.DBHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class BatchJobLogCmdGroup implements BaseCommand
{
	public static Logger				logger						= Logger.getLogger(BatchJobLogCmdGroup.class);

	/**
	 * Command names that executeCommand compares against the context's command name; both download
	 * names lead to the same handler.
	 */
	public static final String			CMD_LISTBATCHJOBLOGS		= "ListBatchJobLogs";
	public static final String			CMD_DELETEBATCHJOBLOG		= "DeleteBatchJobLog";
	public static final String			CMD_SAVEBATCHJOBLOG			= "SaveBatchJobLog";
	public static final String			CMD_LISBATCHJOBLOGSFORLOV	= "ListBatchJobLogsForLOV";
	public static final String			CMD_GETBATCHJOBLOGDETAILS	= "GetBatchJobLogDetails";
	public static final String			CMD_DOWNLOADRESPONSEFILE	= "DownloadResponseFile";
	public static final String			CMD_DOWNLOADUPLOADEDFILE	= "DownloadUploadedFile";

	public void init()
	{
	}

	/**
	 * Process the Command
	 */
	public void executeCommand(CommandContext pCommandContext) throws Exception
	{
		// The branches are checked in order and at most one handler runs. A name that matches none
		// of them returns without setting any response text. The boolean passed to downloadFile
		// picks the response file (true) or the uploaded file (false).
		if (CMD_LISTBATCHJOBLOGS.equals(pCommandContext.getCommandName()))
			listBatchJobLogs(pCommandContext);
		else if (CMD_GETBATCHJOBLOGDETAILS.equals(pCommandContext.getCommandName()))
			getBatchJobLogDetails(pCommandContext);
		else if (CMD_LISBATCHJOBLOGSFORLOV.equals(pCommandContext.getCommandName()))
			listBatchJobLogsForLOV(pCommandContext);
		else if (CMD_SAVEBATCHJOBLOG.equals(pCommandContext.getCommandName()))
			saveBatchJobLog(pCommandContext);
		else if (CMD_DELETEBATCHJOBLOG.equals(pCommandContext.getCommandName()))
			deleteBatchJobLog(pCommandContext);
		else if (CMD_DOWNLOADRESPONSEFILE.equals(pCommandContext.getCommandName()))
			downloadFile(pCommandContext, true);
		else if (CMD_DOWNLOADUPLOADEDFILE.equals(pCommandContext.getCommandName()))
			downloadFile(pCommandContext, false);
	}

	// ================= Commands =============================================

	private void getBatchJobLogDetails(CommandContext pCommandContext) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		// The log id arrives as request parameter "BJL0" and is parsed as a Long before the DAO
		// lookup by id.
		Long lId = lCommandRequest.getParameterAsLong("BJL0");

		BatchJobLogDAO lBatchJobLogDAO = new BatchJobLogDAO();
		UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();
		Connection lConnection = pCommandContext.getConnection(this);
		BatchJobLogBean lBatchJobLogBean = (BatchJobLogBean) lBatchJobLogDAO.findById(lConnection, lId);

		// The reply is the header "0||~", then the bean's fields joined by "|", then "~" and the
		// raw log file text, for example "0||~f1|f2|...~log text".
		StringBuffer lResponse = new StringBuffer();
		lResponse.append("0").append("|");
		lResponse.append("").append("|");
		lResponse.append("~");
		lResponse.append(lBatchJobLogBean.getAsStringWoHeader(lUserFormatsBean, "|", null));
		lResponse.append("~");
		// The log file name is derived from the loaded bean, so the lookup above must run first.
		lResponse.append(BaseBatchJob.getLogFileContents(BaseBatchJob.getLogFileName(lBatchJobLogBean)));

		pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
	}

	private void listBatchJobLogs(CommandContext pCommandContext) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		Long lId = lCommandRequest.getParameterAsLong("BJL0");
		String lJobCode = lCommandRequest.getParameter("BJL1");
		// "BJL21" and "BJL22" bound the start time as an inclusive range. Either one may be
		// absent, which leaves that end of the range open.
		Timestamp lStartTime1 = lCommandRequest.getParameterAsDateTime("BJL21");
		Timestamp lStartTime2 = lCommandRequest.getParameterAsDateTime("BJL22");
		Long lStatus = lCommandRequest.getParameterAsLong("BJL4");

		DBHelper lDBHelper = DBHelper.getInstance();
		// Only rows with a positive record version are listed. Each parameter that is present adds
		// one AND clause, so a request with no filters returns every such row.
		StringBuffer lSql = new StringBuffer("SELECT * FROM batchjoblog WHERE BJLRecordVersion>0 ");
		if (lId != null)
			lSql.append(" AND BJLId = ").append(lId);
		if (lJobCode != null)
			lSql.append(" AND BJLJobCode = ").append(lDBHelper.formatString(lJobCode));
		if (lStartTime1 != null)
			lSql.append(" AND BJLStartTime >= ").append(lDBHelper.formatDate(lStartTime1));
		if (lStartTime2 != null)
			lSql.append(" AND BJLStartTime <= ").append(lDBHelper.formatDate(lStartTime2));
		if (lStatus != null)
			lSql.append(" AND BJLStatus = ").append(lStatus);
		BatchJobLogDAO lBatchJobLogDAO = new BatchJobLogDAO();
		UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();
		Connection lConnection = pCommandContext.getConnection(this);
		// The list command runs on a connection without a transaction, as isTransactionRequired
		// returns false for it.
		CommonCollection lBatchJobLogs = lBatchJobLogDAO.findCollection(lConnection, lSql.toString());

		StringBuffer lResponse = new StringBuffer();
		lResponse.append("0").append("|");
		lResponse.append("").append("|");
		// The row count comes before the rows so the client knows how many "~"-separated records
		// follow. For example, two logs give "0||2~row1~row2~", and no logs give "0||0~".
		lResponse.append(lBatchJobLogs.size()).append("~");
		for (int lPtr = 0; lPtr < lBatchJobLogs.size(); lPtr++)
		{
			BatchJobLogBean lBatchJobLogBean = (BatchJobLogBean) lBatchJobLogs.getBean(lPtr);
			lResponse.append(lBatchJobLogBean.getAsStringWoHeader(lUserFormatsBean, "|", null));
			lResponse.append("~");
		}
		pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
	}

	private void listBatchJobLogsForLOV(CommandContext pCommandContext) throws Exception
	{
		BatchJobLogDAO lBatchJobLogDAO = new BatchJobLogDAO();
		Connection lConnection = pCommandContext.getConnection(this);
		// Only the id and job code are selected, ordered by id, and each entry is written as
		// "id|jobCode~".
		CommonCollection lBatchJobLogs = lBatchJobLogDAO.findCollection(lConnection,
				"SELECT BJLId,BJLJobCode FROM batchjoblog WHERE BJLRecordVersion > 0 ORDER BY BJLId");

		StringBuffer lResponse = new StringBuffer();
		lResponse.append("0").append("|");
		lResponse.append("").append("|");
		lResponse.append(lBatchJobLogs.size()).append("~");
		for (int lPtr = 0; lPtr < lBatchJobLogs.size(); lPtr++)
		{
			BatchJobLogBean lBatchJobLogBean = (BatchJobLogBean) lBatchJobLogs.getBean(lPtr);
			lResponse.append(lBatchJobLogBean.getId()).append("|");
			lResponse.append(lBatchJobLogBean.getJobCode()).append("~");
		}
		pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
	}

	private void saveBatchJobLog(CommandContext pCommandContext) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		BatchJobLogBean lBatchJobLogBean = new BatchJobLogBean();
		UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();
		CommandCache.getInstance().getLoggedInUserBean(pCommandContext);

		BatchJobLogDAO lBatchJobLogDAO = new BatchJobLogDAO();
		Connection lConnection = pCommandContext.getConnection(this);

		// The bean is filled from the request parameters using the cached user formats. The DAO's
		// save then writes the bean as filled, and the reply is always the same fixed success
		// text.
		lBatchJobLogBean.fill(lCommandRequest, null, lUserFormatsBean);

		lBatchJobLogBean.getId();
		lBatchJobLogDAO.save(lConnection, lBatchJobLogBean);

		pCommandContext.getCommandResponse().setResponseText("0|Saved Successfully");
	}

	private void deleteBatchJobLog(CommandContext pCommandContext) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		BatchJobLogBean lBatchJobLogBean = new BatchJobLogBean();
		UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();

		lBatchJobLogBean.fill(lCommandRequest, null, lUserFormatsBean);

		// A delete needs both the id and the record version. If either is missing, the method
		// throws CommandException code 3 naming the missing column, before any connection is
		// taken.
		if (lBatchJobLogBean.getId() == null)
			throw new CommandException(3, new String[]
			{ "BJLId" });
		if (lBatchJobLogBean.getRecordVersion() == null)
			throw new CommandException(3, new String[]
			{ "BJLRecordVersion" });

		BatchJobLogDAO lBatchJobLogDAO = new BatchJobLogDAO();
		Connection lConnection = pCommandContext.getConnection(this);
		// The whole filled bean, including its record version, is handed to the DAO's delete.
		lBatchJobLogDAO.delete(lConnection, lBatchJobLogBean);
		pCommandContext.getCommandResponse().setResponseText("0|Deleted Successfully");
	}

	private void downloadFile(CommandContext pCommandContext, boolean pResponseFile) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		Long lBFId = lCommandRequest.getParameterAsLong("BF0");
		Long lBJLId = lCommandRequest.getParameterAsLong("BJL0");
		CommandCache.getInstance().getLoggedInUserBean(pCommandContext);

		BatchJobLogDAO lBatchJobLogDAO = new BatchJobLogDAO();
		BatchFileDAO lBatchFileDAO = new BatchFileDAO();
		Connection lConnection = pCommandContext.getConnection(this);
		BatchJobLogBean lBatchJobLogBean = null;
		BatchFileBean lBatchFileBean = null;
		// A positive "BJL0" takes precedence: the log is loaded first and the batch file is then
		// found by its BFBJLId. Otherwise a positive "BF0" loads the file first and then its log
		// through getBJLId. If neither id is positive, both beans stay null when they are passed
		// to FileUploadJob below.
		if (lBJLId != null && lBJLId > 0)
		{
			lBatchJobLogBean = (BatchJobLogBean) lBatchJobLogDAO.findById(lConnection, lBJLId);
			lBatchFileBean = (BatchFileBean) lBatchFileDAO.find(lConnection,
					"SELECT * FROM batchfiles WHERE BFRecordVersion > 0 AND BFBJLId = "
							+ (lBatchJobLogBean.getId().toString()));
		}
		else if (lBFId != null && lBFId > 0)
		{
			lBatchFileBean = (BatchFileBean) lBatchFileDAO.findById(lConnection, lBFId);
			lBatchJobLogBean = (BatchJobLogBean) lBatchJobLogDAO.findById(lConnection, lBatchFileBean.getBJLId());
		}

		StringBuffer lResponse = new StringBuffer();

		String lFileName = null;
		String lFolder = null;
		// Response files and uploaded files each get their own name and folder from FileUploadJob.
		// The folder depends only on the log bean, while the name uses both beans.
		if (pResponseFile)
		{
			lFileName = FileUploadJob.getDownloadFileName(lBatchFileBean, lBatchJobLogBean);
			lFolder = FileUploadJob.getDownloadFilePath(lBatchJobLogBean);
		}
		else
		{
			lFileName = FileUploadJob.getUploadFileName(lBatchFileBean, lBatchJobLogBean);
			lFolder = FileUploadJob.getUploadFilePath(lBatchJobLogBean);
		}
		// The file is read from folder plus the platform separator plus name, using the same
		// reader as the log files.
		lResponse.append(BaseBatchJob.getLogFileContents(lFolder + File.separator + lFileName));
		pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
		// The text/csv MIME type and the attachment content-disposition header make the client
		// save the reply as a file named after the computed file name.
		pCommandContext.getCommandResponse().setMimeType("text/csv");
		pCommandContext.getCommandResponse().addHeader("content-disposition",
				"attachment; filename=" + lFileName);
	}

	// ====================== Base Command methods ============================
	public boolean isLoginRequired(CommandContext pCommandContext)
	{
		// Every command in this group runs only for a logged-in user.
		return true;
	}

	public boolean isTransactionRequired(CommandContext pCommandContext)
	{
		// Only the plain list command skips a transaction. Reads such as the detail, LOV and
		// download commands still return true.
		if (CMD_LISTBATCHJOBLOGS.equals(pCommandContext.getCommandName()))
			return false;
		else
			return true;
	}
}
