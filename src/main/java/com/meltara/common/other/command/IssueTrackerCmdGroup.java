/*
 * Serves four commands on the issuetracker table, chosen by command name: a filtered list, a short
 * id and description list for lookups, save and delete. Each handler reads parameters from the
 * context's request, works through IssueTrackerDAO on the connection the context hands out, and
 * writes a pipe- and tilde-delimited text into the command response. Both list queries return only
 * rows whose ITRecordVersion is above zero. Login is never required, while a transaction is
 * required for every command except ListIssueTrackers.
 */
package com.meltara.common.other.command;

import com.meltara.common.base.BaseCommand;
import com.meltara.common.base.CommandCache;
import com.meltara.common.base.CommandContext;
import com.meltara.common.base.CommandException;
import com.meltara.common.base.CommandRequest;
import com.meltara.common.base.CommonCollection;
import com.meltara.common.other.bean.IssueTrackerBean;
import com.meltara.common.other.dao.IssueTrackerDAO;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

public class IssueTrackerCmdGroup implements BaseCommand
{

	public static Logger logger = Logger.getLogger(IssueTrackerCmdGroup.class);
	/**
	 * Command names are matched with equals against the context's command name, so matching is
	 * exact and case-sensitive.
	 */
	public static final String CMD_LISTISSUETRACKERS = "ListIssueTrackers";
	public static final String CMD_DELETEISSUETRACKER = "DeleteIssueTracker";
	public static final String CMD_SAVEISSUETRACKER = "SaveIssueTracker";
	public static final String CMD_LISISSUETRACKERSFORLOV = "ListIssueTrackersForLOV";

	public void init()
	{

	}

	public void executeCommand(CommandContext pCommandContext) throws Exception
	{
		// ListIssueTrackers is tested by its own if, apart from the else-if chain; its name equals
		// none of the later three, so a known name runs exactly one handler and an unknown name
		// runs none and leaves the response untouched.
		if (CMD_LISTISSUETRACKERS.equals(pCommandContext.getCommandName())){
			listIssueTrackers(pCommandContext);
		}

		if (CMD_LISISSUETRACKERSFORLOV.equals(pCommandContext.getCommandName())){
			listIssueTrackersForLOV(pCommandContext);
		} else if (CMD_SAVEISSUETRACKER.equals(pCommandContext.getCommandName())){
			saveIssueTracker(pCommandContext);
		} else if (CMD_DELETEISSUETRACKER.equals(pCommandContext.getCommandName())){
			deleteIssueTracker(pCommandContext);
		}
	}


	/**
	 * Starts from the base SELECT and appends one AND clause for each request parameter that is
	 * present; a null parameter adds nothing, so a request with no filters lists every row with
	 * ITRecordVersion above zero. Ids and codes are appended as numbers, text goes through
	 * DBHelper.formatString and dates through formatDate.
	 */
	private void listIssueTrackers(CommandContext pCommandContext) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		Long lId = lCommandRequest.getParameterAsLong("ITId");
		String lIssueDesc = lCommandRequest.getParameter("ITIssueDesc");
		Long lType = lCommandRequest.getParameterAsLong("ITType");
		Long lClassification1 = lCommandRequest.getParameterAsLong("ITClassification1");
		Long lClassification2 = lCommandRequest.getParameterAsLong("ITClassification2");
		Long lPriority = lCommandRequest.getParameterAsLong("ITPriority");
		Long lStatus = lCommandRequest.getParameterAsLong("ITStatus");
		String lDevRemarks = lCommandRequest.getParameter("ITDevRemarks");
		Long lDevStatus = lCommandRequest.getParameterAsLong("ITDevStatus");
		String lDeveloper = lCommandRequest.getParameter("ITDeveloper");
		Timestamp lReleaseDate1 = lCommandRequest.getParameterAsDate("ITReleaseDate1");
		Timestamp lReleaseDate2 = lCommandRequest.getParameterAsDate("ITReleaseDate2");
		String lRecordCreator = lCommandRequest.getParameter("ITRecordCreator");
		Timestamp lRecordCreateTime1 = lCommandRequest.getParameterAsDateTime("ITRecordCreateTime1");
		Timestamp lRecordCreateTime2 = lCommandRequest.getParameterAsDateTime("ITRecordCreateTime2");
		String lRecordUpdator = lCommandRequest.getParameter("ITRecordUpdator");
		Timestamp lRecordUpdateTime1 = lCommandRequest.getParameterAsDateTime("ITRecordUpdateTime1");
		Timestamp lRecordUpdateTime2 = lCommandRequest.getParameterAsDateTime("ITRecordUpdateTime2");

		DBHelper lDBHelper = DBHelper.getInstance();
		StringBuffer lSql = new StringBuffer("SELECT * FROM issuetracker WHERE ITRecordVersion>0 ");

		if (lId != null) {
			lSql.append(" AND ITId = ").append(lId);
		}

		if (lIssueDesc != null) {
			// Description and developer remarks match as substrings, so "login" becomes the
			// pattern %login%; developer, creator and updator must match exactly.
			lSql.append(" AND ITIssueDesc LIKE ").append(lDBHelper.formatString("%"+lIssueDesc+"%"));
		}

		if (lType != null) {
			lSql.append(" AND ITType = ").append(lType);
		}

		if (lClassification1 != null) {
			lSql.append(" AND ITClassification1 = ").append(lClassification1);
		}

		if (lClassification2 != null) {
			lSql.append(" AND ITClassification2 = ").append(lClassification2);
		}

		if (lPriority != null) {
			lSql.append(" AND ITPriority = ").append(lPriority);
		}

		if (lStatus != null) {
			lSql.append(" AND ITStatus = ").append(lStatus);
		}

		if (lDevRemarks != null) {
			lSql.append(" AND ITDevRemarks LIKE ").append(lDBHelper.formatString("%"+lDevRemarks+"%"));
		}

		if (lDevStatus != null) {
			lSql.append(" AND ITDevStatus = ").append(lDevStatus);
		}

		if (lDeveloper != null) {
			lSql.append(" AND ITDeveloper = ").append(lDBHelper.formatString(lDeveloper));
		}

		if (lReleaseDate1 != null) {
			// Each numbered pair forms an inclusive range; giving only ITReleaseDate1 sets a lower
			// bound with no upper bound.
			lSql.append(" AND ITReleaseDate >= ").append(lDBHelper.formatDate(lReleaseDate1));
		}

		if (lReleaseDate2 != null) {
			lSql.append(" AND ITReleaseDate <= ").append(lDBHelper.formatDate(lReleaseDate2));
		}

		if (lRecordCreator != null) {
			lSql.append(" AND ITRecordCreator = ").append(lDBHelper.formatString(lRecordCreator));
		}

		if (lRecordCreateTime1 != null) {
			lSql.append(" AND ITRecordCreateTime >= ").append(lDBHelper.formatDate(lRecordCreateTime1));
		}

		if (lRecordCreateTime2 != null) {
			lSql.append(" AND ITRecordCreateTime <= ").append(lDBHelper.formatDate(lRecordCreateTime2));
		}

		if (lRecordUpdator != null) {
			lSql.append(" AND ITRecordUpdator = ").append(lDBHelper.formatString(lRecordUpdator));
		}

		if (lRecordUpdateTime1 != null) {
			lSql.append(" AND ITRecordUpdateTime >= ").append(lDBHelper.formatDate(lRecordUpdateTime1));
		}

		if (lRecordUpdateTime2 != null) {
			lSql.append(" AND ITRecordUpdateTime <= ").append(lDBHelper.formatDate(lRecordUpdateTime2));
		}

		IssueTrackerDAO lIssueTrackerDAO = new IssueTrackerDAO();
		UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();
		Connection lConnection = pCommandContext.getConnection(this);
		// ORDER BY has to follow every WHERE condition, so it is appended only after all filters
		// are in place.
		lSql.append(" ORDER BY ITId");
		CommonCollection lIssueTrackers = lIssueTrackerDAO.findCollection(lConnection, lSql.toString());

		StringBuffer lResponse = new StringBuffer();
		// The response is "0", an empty field, the row count and then one block per row; two rows
		// give "0||2~<row1>|~<row2>|~".
		lResponse.append(0).append("|");
		lResponse.append("|");
		lResponse.append(lIssueTrackers.size()).append("~");

		for (int lPtr = 0; lPtr < lIssueTrackers.size(); lPtr++)
		{
			IssueTrackerBean lIssueTrackerBean = (IssueTrackerBean) lIssueTrackers.getBean(lPtr);
			// Each row's text comes from getAsString using the cached user formats and is followed
			// by "|~".
			lResponse.append(lIssueTrackerBean.getAsString(lUserFormatsBean)).append("|");
			lResponse.append("~");
		}

		pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
	}


	/**
	 * Runs a fixed query with no filters and returns only id and description per row, for example
	 * "0||2~5|Login fails~7|Crash~".
	 */
	private void listIssueTrackersForLOV(CommandContext pCommandContext) throws Exception
	{
		IssueTrackerDAO lIssueTrackerDAO = new IssueTrackerDAO();
		Connection lConnection = pCommandContext.getConnection(this);
		CommonCollection lIssueTrackers = lIssueTrackerDAO.findCollection(lConnection, "SELECT ITId,ITIssueDesc FROM issuetracker WHERE ITRecordVersion > 0 ORDER BY ITId");
		StringBuffer lResponse = new StringBuffer();
		lResponse.append(0).append("|");
		lResponse.append("|");
		lResponse.append(lIssueTrackers.size()).append("~");

		for (int lPtr = 0; lPtr < lIssueTrackers.size(); lPtr++)
		{
			IssueTrackerBean lIssueTrackerBean = (IssueTrackerBean) lIssueTrackers.getBean(lPtr);
			lResponse.append(lIssueTrackerBean.getId()).append("|");
			lResponse.append(lIssueTrackerBean.getIssueDesc()).append("~");
		}

		pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
	}


	/**
	 * Fills a new bean from the request with the cached user formats and hands it to
	 * IssueTrackerDAO.save; no id or version check is made here, unlike delete, so the choice
	 * between a new and an existing record is not taken in this method.
	 */
	private void saveIssueTracker(CommandContext pCommandContext) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		IssueTrackerBean lIssueTrackerBean = new IssueTrackerBean();
		UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();
		CommandCache.getInstance().getLoggedInUserBean(pCommandContext);
		IssueTrackerDAO lIssueTrackerDAO = new IssueTrackerDAO();
		Connection lConnection = pCommandContext.getConnection(this);
		lIssueTrackerBean.fill(lCommandRequest, null, lUserFormatsBean);
		lIssueTrackerBean.getId();
		lIssueTrackerDAO.save(lConnection, lIssueTrackerBean);
		pCommandContext.getCommandResponse().setResponseText("0|Saved Successfully");
	}


	/**
	 * Requires both the id and the record version from the request; a missing one raises
	 * CommandException with code 3 and the field name, and since the checks run before a
	 * connection is taken, such a request never reaches the database.
	 */
	private void deleteIssueTracker(CommandContext pCommandContext) throws Exception
	{
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		IssueTrackerBean lIssueTrackerBean = new IssueTrackerBean();
		UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();
		lIssueTrackerBean.fill(lCommandRequest, null, lUserFormatsBean);

		if (lIssueTrackerBean.getId() == null){
			throw new CommandException(3, new String[] { "Id" });
		}

		// Checked after the id, so a request lacking both reports only "Id".
		if (lIssueTrackerBean.getRecordVersion() == null){
			throw new CommandException(3, new String[] { "ITRecordVersion" });
		}

		IssueTrackerDAO lIssueTrackerDAO = new IssueTrackerDAO();
		Connection lConnection = pCommandContext.getConnection(this);
		lIssueTrackerDAO.delete(lConnection, lIssueTrackerBean);
		pCommandContext.getCommandResponse().setResponseText("0|Deleted Successfully");
	}

	/**
	 * Every command in this group runs without a logged-in user.
	 */
	public boolean isLoginRequired(CommandContext pCommandContext)
	{
		return false;
	}


	/**
	 * Only the full list runs without a transaction; the lookup list, save and delete all require
	 * one.
	 */
	public boolean isTransactionRequired(CommandContext pCommandContext)
	{
		if (CMD_LISTISSUETRACKERS.equals(pCommandContext.getCommandName())){
			return false;
		}
		return true;
	}

}
