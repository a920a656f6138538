/*
 * Runs four named commands on ref code records. One lists rows held in the in-memory table. One
 * lists id and code pairs read from the database for a list of values. The other two save or
 * delete a record in the database and then mirror that change in the in-memory table.
 * executeCommand picks the handler by command name, and each handler writes a text response whose
 * rows are pipe separated and end in a tilde.
 */
package com.meltara.common.registry.command;

import com.meltara.common.base.BaseCommand;
import com.meltara.common.base.CommandCache;
import com.meltara.common.base.CommandContext;
import com.meltara.common.base.CommandException;
import com.meltara.common.base.CommandRequest;
import com.meltara.common.base.CommonCollection;
import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.RefMasterHelper;
import com.meltara.common.registry.bean.RefCodesBean;
import com.meltara.common.registry.dao.RefCodesDAO;
import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.util.Vector;

import org.apache.log4j.Logger;

public class RefCodesCmdGroup implements BaseCommand {

	public static Logger logger = Logger.getLogger(RefCodesCmdGroup.class);

	public static final String CMD_LISTREFCODESS = "ListRefCodess";

	public static final String CMD_DELETEREFCODES = "DeleteRefCodes";

	public static final String CMD_SAVEREFCODES = "SaveRefCodes";

	public static final String CMD_LISTREFCODESSFORLOV = "ListRefCodessForLOV";

	private RefMasterHelper refMasterHelper = null;

	/*
	 * (non-Javadoc)
	 * @see com.meltara.common.base.BaseCommand#init
	 */
	@Override
	public void init() {

		refMasterHelper = RefMasterHelper.getInstance();
	}

	/*
	 * (non-Javadoc)
	 * @see com.meltara.common.base.BaseCommand#executeCommand(
	 *            com.meltara.common.base.CommandContext)
	 */
	@Override
	public void executeCommand(final CommandContext pCommandContext) throws Exception {

		// Names are compared exactly, and a name that matches none of the four constants falls
		// through without running a handler or setting any response text.
		if (CMD_LISTREFCODESS.equals(pCommandContext.getCommandName())) {

			listRefCodess(pCommandContext);
		}
		else if (CMD_LISTREFCODESSFORLOV.equals(pCommandContext.getCommandName())) {

			listRefCodessForLOV(pCommandContext);
		}
		else if (CMD_SAVEREFCODES.equals(pCommandContext.getCommandName())) {

			saveRefCodes(pCommandContext);
		}
		else if (CMD_DELETEREFCODES.equals(pCommandContext.getCommandName())) {

			deleteRefCodes(pCommandContext);
		}
	}

	/*
	 * To list all the records that are present in memory.
	 */
	@SuppressWarnings("unchecked")
	private void listRefCodess(final CommandContext pCommandContext) throws Exception {

		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		DBHelper.getInstance();
		UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();

		RefCodesBean lFilterBean = new RefCodesBean();
		lFilterBean.fill(lCommandRequest, null, lUserFormatsBean);
		String lFieldIds = lCommandRequest.getParameter("FieldIds");
		int[] lIntFieldIds = null;

		// FieldIds is optional: "1,3" becomes {1, 3}, and when it is absent lIntFieldIds stays
		// null and is passed to getAsStringWoHeader as null.
		if (CommonUtilities.hasValue(lFieldIds)) {
			lIntFieldIds = CommonUtilities.splitStringAsInt(lFieldIds, ",");
		}

		MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
		MemoryTable lRefCodeTable = lMemoryDBManager.getTable(RefCodesBean.ENTITY_NAME);
		// Rows come from the in-memory table rather than the database, so no database connection
		// is used here; that is why isTransactionRequired returns false for this command.
		Vector<RefCodesBean> lRefCodess = lRefCodeTable.selectAllRows("RECId");

		StringBuffer lResponse = new StringBuffer();
		// The header is status 0, an empty field and the row count, so three rows give "0||3~",
		// followed by one tilde-ended row per bean.
		lResponse.append(0).append("|");
		lResponse.append("|");
		lResponse.append(lRefCodess.size()).append("~");

		RefCodesBean lRefCodesBean = null;

		for (int lPtr = 0; lPtr < lRefCodess.size(); lPtr++) {
			lRefCodesBean = lRefCodess.get(lPtr);
			lResponse.append(lRefCodesBean.getAsStringWoHeader(lUserFormatsBean, "|", lIntFieldIds));
			lResponse.append("~");
		}

		pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
	}

	/*
	 * To list all the records that are present in the repository for LOV.
	 */
	private void listRefCodessForLOV(final CommandContext pCommandContext) throws Exception {

		RefCodesDAO lRefCodesDAO = new RefCodesDAO();
		Connection lConnection = pCommandContext.getConnection(this);

		// Only rows whose RECRecordVersion is above zero are returned, in RECId order, and each is
		// written as "id|code~", for example "5|ABC~".
		CommonCollection lRefCodess = lRefCodesDAO
			.findCollection(lConnection, "SELECT RECId,RECCode FROM refcodes WHERE RECRecordVersion > 0 ORDER BY RECId");

		StringBuffer lResponse = new StringBuffer();
		lResponse.append(0).append("|");
		lResponse.append("|");
		lResponse.append(lRefCodess.size()).append("~");

		for (int lPtr = 0; lPtr < lRefCodess.size(); lPtr++) {
			RefCodesBean lRefCodesBean = (RefCodesBean)lRefCodess.getBean(lPtr);
			lResponse.append(lRefCodesBean.getId()).append("|");
			lResponse.append(lRefCodesBean.getCode()).append("~");
		}

		pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
	}

	/*
	 * To save a record into the repository and to update it in memory.
	 */
	private void saveRefCodes(final CommandContext pCommandContext) throws Exception {

		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();

		RefCodesBean lRefCodesBean = new RefCodesBean();
		UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();
		IUserBean lUserBean = CommandCache.getInstance().getLoggedInUserBean(pCommandContext);

		RefCodesDAO lRefCodesDAO = new RefCodesDAO();
		Connection lConnection = pCommandContext.getConnection(this);
		MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();

		lRefCodesBean.fill(lCommandRequest, null, lUserFormatsBean);

		// A null id marks a new record, which is stamped with the logged-in user as creator; any
		// other id is treated as an update of an existing row.
		if (lRefCodesBean.getId() == null) {
			lRefCodesBean.setRecordCreator(lUserBean.getId());
		}
		else {

			String lFieldIds = lCommandRequest.getParameter("FieldIds");

			RefCodesBean lOldRefCodesBean = null;

			// With FieldIds, the stored row is reread by both id and the submitted record version.
			// Only the listed fields are copied onto it, and the rest keep their stored values.
			// Without FieldIds, the submitted bean is saved as it stands.
			if (CommonUtilities.hasValue(lFieldIds)) {

				int[] lIntFieldIds = null;
				lIntFieldIds = CommonUtilities.splitStringAsInt(lFieldIds, ",");

				// Matching on RECRecordVersion as well as RECId means a row changed since the
				// client read it is not found, which triggers the exception below.
				String lSql = new StringBuilder("SELECT * FROM refcodes WHERE RECId = ")
					.append(lRefCodesBean.getId())
					.append(" AND RECRecordVersion = ")
					.append(lRefCodesBean.getRecordVersion())
					.toString();

				lOldRefCodesBean = (RefCodesBean)lRefCodesDAO.find(lConnection, lSql);

				// A null result or a bean without an id both mean no row matched the id and
				// version pair.
				if (lOldRefCodesBean == null || lOldRefCodesBean.getId() == null) {
					throw new CommandException("Record does not exist or has been already modified.");
				}

				lOldRefCodesBean.copyFrom(lRefCodesBean, lIntFieldIds);
			}
			else {
				lOldRefCodesBean = lRefCodesBean;
			}

			// Continue with the stored record merged with the submitted fields
			lRefCodesBean = lOldRefCodesBean;

			lRefCodesBean.setRecordUpdator(lUserBean.getId());

			// The old copy is removed from the in-memory table by RECId before the save, so that
			// the addRow below leaves one row for this id rather than two.
			lMemoryDBConnection.deleteRow(RefCodesBean.ENTITY_NAME, "RECId", lRefCodesBean);
		}

		// The same save call handles both new and updated beans; the in-memory row is added only
		// after it returns.
		lRefCodesDAO.save(lConnection, lRefCodesBean);
		lMemoryDBConnection.addRow(RefCodesBean.ENTITY_NAME, lRefCodesBean);

		pCommandContext.getCommandResponse().setResponseText("0|Saved Successfully");
	}

	/*
	 * To delete a record from the repository and from memory.
	 */
	private void deleteRefCodes(final CommandContext pCommandContext) throws Exception {

		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();

		RefCodesBean lRefCodesBean = new RefCodesBean();
		UserFormatsBean lUserFormatsBean = CommandCache.getInstance().getUserFormatsBean();

		lRefCodesBean.fill(lCommandRequest, null, lUserFormatsBean);

		// Both the id and the record version must be supplied; a missing one raises
		// CommandException code 3 with the missing column name.
		if (lRefCodesBean.getId() == null) {
			throw new CommandException(3, new String[] {"RECId"});
		}

		if (lRefCodesBean.getRecordVersion() == null) {
			throw new CommandException(3,
								new String[] {"RECRecordVersion"});
		}

		RefCodesDAO lRefCodesDAO = new RefCodesDAO();
		Connection lConnection = pCommandContext.getConnection(this);
		MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();

		// The database row is deleted first, and only then is the in-memory row removed by RECId.
		lRefCodesDAO.delete(lConnection, lRefCodesBean);
		lMemoryDBConnection.deleteRow(RefCodesBean.ENTITY_NAME, "RECId", lRefCodesBean);

		pCommandContext.getCommandResponse().setResponseText("0|Deleted Successfully");
	}

	/*
	 * Login is required for all commands.
	 */
	@Override
	public boolean isLoginRequired(final CommandContext pCommandContext) {
		// Every command in this group returns true, whatever its name.
		return true;
	}

	/*
	 * A transaction is required for all commands except the in-memory listing.
	 */
	@Override
	public boolean isTransactionRequired(final CommandContext pCommandContext) {

		// The in-memory listing is the only command without a transaction; the list of values,
		// save and delete commands all read or write the database through the context connection.
		if (CMD_LISTREFCODESS.equals(pCommandContext.getCommandName())) {
			return false;
		}
		else {
			return true;
		}
	}
}
