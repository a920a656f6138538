/*
 * Runs the reference code value commands by matching the context's command name to one of five
 * handlers: get, list, list for LOV, save and delete. Reads go to the database through
 * RefCodeValuesDAO or to RefMasterHelper. Save and delete write through the DAO and then repeat
 * the change in the in-memory RefCodeValues table through the context's MemoryDBConnection, so the
 * database and the memory table stay in step. Results go back either as message beans or as one
 * text string where "|" separates fields and "~" ends each record. Only the plain list command
 * runs without a transaction.
 */
package com.meltara.common.registry.command;

import com.meltara.common.base.BaseCommand;
import com.meltara.common.base.CommandCache;
import com.meltara.common.base.CommandContext;
import com.meltara.common.base.CommandException;
import com.meltara.common.base.CommandRequest;
import com.meltara.common.base.CommandResponse;
import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonRequestMessageBean;
import com.meltara.common.base.IMessageBean;
import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.RefMasterHelper;
import com.meltara.common.registry.bean.RefCodeValuesBean;
import com.meltara.common.registry.bean.RefCodesBean;
import com.meltara.common.registry.dao.RefCodeValuesDAO;
import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Commands for handling RefCodeValues
 *
 */
public class RefCodeValuesCmdGroup implements BaseCommand {

    public static Logger logger = Logger.getLogger(RefCodeValuesCmdGroup.class);

    /**
     * executeCommand compares these with a case-sensitive equals, so a client must send exactly
     * these strings, including the doubled "s" in the list names.
     */
    public static final String CMD_LISTREFCODEVALUESS = "ListRefCodeValuess";
    public static final String CMD_DELETEREFCODEVALUES = "DeleteRefCodeValues";
    public static final String CMD_SAVEREFCODEVALUES = "SaveRefCodeValues";
    public static final String CMD_LISTREFCODEVALUESSFORLOV = "ListRefCodeValuessForLOV";
    public static final String CMD_GETREFCODEVALUES = "GetRefCodeValues";

    private RefMasterHelper refMasterHelper = null;

    /**
     * initialises the ref master helper
     */
    public void init() {
        refMasterHelper = RefMasterHelper.getInstance();
    }


    /**
     * runs the command matching the command name of the context
     *
     * @param pCommandContext CommandContext object
     */
    public void executeCommand(CommandContext pCommandContext) throws Exception {
        // A name that matches none of the five constants falls through every branch and does
        // nothing, with no error and no response text.
        if (CMD_LISTREFCODEVALUESS.equals(pCommandContext.getCommandName())) {
            listRefCodeValuess(pCommandContext);
        } else if (CMD_LISTREFCODEVALUESSFORLOV.equals(pCommandContext.getCommandName())) {
            listRefCodeValuessForLOV(pCommandContext);
        } else if (CMD_SAVEREFCODEVALUES.equals(pCommandContext.getCommandName())) {
            saveRefCodeValues(pCommandContext);
        } else if (CMD_DELETEREFCODEVALUES.equals(pCommandContext.getCommandName())) {
            deleteRefCodeValues(pCommandContext);
        } else
            if (CMD_GETREFCODEVALUES.equals(pCommandContext.getCommandName())) {
                getRefCodeValues(pCommandContext);
            }
    }

    /**
     * used for getting the ref code values for the given code
     * <p/>
     * Input : commonrequest - RECCode
     */
    private void getRefCodeValues(CommandContext pCommandContext) throws Exception {
        CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
        ArrayList lMessageBeans = lCommandRequest.getMessageBeans();
        // Assumes the first message bean is a CommonRequestMessageBean. An empty bean list makes
        // get(0) throw, and any other bean type fails the cast.
        CommonRequestMessageBean lBean = (CommonRequestMessageBean) lMessageBeans.get(0);
        String lRefCode = lBean.getParameter("RECCode");

        // The whole list is handed to the response as one message bean rather than one bean per
        // value.
        ArrayList<RefCodeValuesBean> lValues =
                RefMasterHelper.getInstance().getRefCodeValues(lRefCode);
        CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
        lCommandResponse.setSplitSize(200);
        lCommandResponse.addMessageBean(lValues);

    }


    /**
     * this method is used to list all the RefCodeValuesBean list based on the search criteria
     *
     * @param pCommandContext CommandContext
     * @throws Exception
     */
    private void listRefCodeValuess(CommandContext pCommandContext) throws Exception {

        CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
        DBHelper lDBHelper = DBHelper.getInstance();
        // This is used to format according to the user formats and also get correct values from TWS
        UserFormatsBean lUserFormatsBean = CommandCache.getInstance().
                getUserFormatsBean();

        // First populate RefCodeValuesBean
        RefCodeValuesBean lFilterBean = new RefCodeValuesBean();
        // The filter bean takes its values from the request parameters. Its SQL filter clause is
        // read further down, after the TWS branch may have changed its RECId.
        lFilterBean.fill(lCommandRequest, null, lUserFormatsBean);

        String lFieldIds = lCommandRequest.getParameter("FieldIds");
        int[] lIntFieldIds = null;
        // FieldIds is a comma-separated list such as "1,3,5", giving {1,3,5}. When it is absent,
        // lIntFieldIds stays null and is passed to getAsStringWoHeader as null.
        if (CommonUtilities.hasValue(lFieldIds)) {
            lIntFieldIds = CommonUtilities.splitStringAsInt(lFieldIds, ",");
        }
        String lRefCode = null;
        boolean lFromTWS = false;
        ArrayList lMessageBeans = lCommandRequest.getMessageBeans();
        // Any message bean in the request switches the method to message-bean output. Only the
        // first CommonRequestMessageBean is read, and its RCVRECId replaces whatever RECId fill()
        // set on the filter.
        if (lMessageBeans != null && lMessageBeans.size() > 0) {
            // request from TWS
            lFromTWS = true;
            for (int lPtr = 0; lMessageBeans != null && lPtr < lMessageBeans.size(); lPtr++) {
                IMessageBean lMessageBean = (IMessageBean) lMessageBeans.get(lPtr);
                if (lMessageBean.getMessageCode().equals(CommonRequestMessageBean.MESSAGE_CODE)) {
                    // Read the Ref Code from the request
                    CommonRequestMessageBean lBean = (CommonRequestMessageBean) lMessageBean;
                    lFilterBean.setRECId(lBean.getParameterAsLong("RCVRECId"));
                    lRefCode = lBean.getParameter("RECCode");
                    break;
                }
            }
        }

        // Memory table for looking up the ref codes
        MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
        MemoryTable lRefCodeTable = lMemoryDBManager.getTable(RefCodesBean.ENTITY_NAME);

        // Rows with a record version of 0 or less are left out. The filter bean's clause is
        // appended next, then an optional subquery that keeps only values whose ref code has the
        // given RECCode. The code is passed through formatString rather than concatenated raw.
        StringBuffer lSql = new StringBuffer("SELECT * FROM refcodevalues WHERE RCVRecordVersion>0 ");
        RefCodeValuesDAO lRefCodeValuesDAO = new RefCodeValuesDAO();
        lSql.append(lFilterBean.getSQLFilterClause());
        if (CommonUtilities.hasValue(lRefCode)) {
            lSql.append(" AND RCVRECId IN (SELECT RECId FROM refcodes WHERE RECRecordVersion > 0 AND RECCode = ");
            lSql.append(lDBHelper.formatString(lRefCode));
            lSql.append(")");
        }
        // The ORDER BY comes last because the filter clause and the subquery must both sit inside
        // the WHERE part before it.
        lSql.append(" ORDER BY RCVSeqNo");

        Connection lConnection = pCommandContext.getConnection(this);
        CommonCollection lCollection = lRefCodeValuesDAO.findCollection(lConnection, lSql.toString(), lRefCodeValuesDAO.getListCollection());

        RefCodesBean lRECIdRefCodesBean = null;

        StringBuffer lResponse = new StringBuffer();
        // The text response starts with a header of status, empty field and row count, and every
        // row ends with "~". With two rows it reads "0||2~row1~row2~".
        if (!lFromTWS) {
            lResponse.append(0).append("|");
            lResponse.append("|");
            lResponse.append(lCollection.size()).append("~");
        }
        RefCodeValuesBean lRefCodeValuesBean = null;
        for (int lPtr = 0; lPtr < lCollection.size(); lPtr++) {
            lRefCodeValuesBean = (RefCodeValuesBean) lCollection.getBean(lPtr);
            if (!lFromTWS) {
                if (lRefCodeValuesBean.getRECId() != null) {
                    // Fills in the display code by finding the parent ref code in the in-memory
                    // table. If no row matches, RECIdCode is left unset and the row is still
                    // written.
                    Vector lValues = lRefCodeTable.selectRow("RECId", new Long[]{lRefCodeValuesBean.getRECId()});
                    if (lValues != null && lValues.size() > 0) {
                        RefCodesBean lRefCodesBean = (RefCodesBean) lValues.get(0);
                        lRefCodeValuesBean.setRECIdCode(lRefCodesBean.getCode());
                    }
                }
                lResponse.append(lRefCodeValuesBean.getAsStringWoHeader(lUserFormatsBean, "|", lIntFieldIds));
                lResponse.append("~");
            } else {
                // In TWS mode each bean is added to the response on its own, and no response text
                // is set.
                pCommandContext.getCommandResponse().addMessageBean(lRefCodeValuesBean);
            }
        }

        if (!lFromTWS) {
            pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
        }
    }

    private void listRefCodeValuessForLOV(CommandContext pCommandContext) throws Exception {

        RefCodeValuesDAO lRefCodeValuesDAO = new RefCodeValuesDAO();
        Connection lConnection = pCommandContext.getConnection(this);
        // Only the id and RECId columns are selected, ordered by id. The same header format is
        // used, and each record is written as "id|recid~".
        CommonCollection lRefCodeValuess = lRefCodeValuesDAO.findCollection(lConnection, "SELECT RCVId,RCVRECId FROM refcodevalues WHERE RCVRecordVersion > 0 ORDER BY RCVId");

        // build the response and send it back to client
        StringBuffer lResponse = new StringBuffer();
        lResponse.append(0).append("|");
        lResponse.append("|");
        lResponse.append(lRefCodeValuess.size()).append("~");
        for (int lPtr = 0; lPtr < lRefCodeValuess.size(); lPtr++) {
            RefCodeValuesBean lRefCodeValuesBean = (RefCodeValuesBean) lRefCodeValuess.getBean(lPtr);
            lResponse.append(lRefCodeValuesBean.getId()).append("|");
            lResponse.append(lRefCodeValuesBean.getRECId()).append("~");
        }
        pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
    }

    /**
     * this method is used to save the RefCodeValuesBean
     *
     * @param pCommandContext CommandContext
     * @throws Exception
     */
    private void saveRefCodeValues(CommandContext pCommandContext) throws Exception {
        CommandRequest lCommandRequest = pCommandContext.getCommandRequest();

        // populate RefCodeValuesBean
        RefCodeValuesBean lRefCodeValuesBean = new RefCodeValuesBean();
        UserFormatsBean lUserFormatsBean = CommandCache.getInstance().
                getUserFormatsBean();
        IUserBean lUserBean = CommandCache.getInstance().getLoggedInUserBean(pCommandContext);
        MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();
        lRefCodeValuesBean.fill(lCommandRequest, null, lUserFormatsBean);

        MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
        MemoryTable lRefCodeTable = lMemoryDBManager.getTable(RefCodesBean.ENTITY_NAME);
        MemoryTable lRefCodeValuesTable = lMemoryDBManager.getTable(RefCodeValuesBean.ENTITY_NAME);

        RefCodeValuesDAO lRefCodeValuesDAO = new RefCodeValuesDAO();
        Connection lConnection = pCommandContext.getConnection(this);

        // Checking for RECId - if there is a value then validate it and throws error if not valid
        Vector lValues = lRefCodeTable.selectRow("RECId", new Long[]{lRefCodeValuesBean.getRECId()});
        if (lValues != null) {
            RefCodesBean lRECIdRefCodesBean = lValues.isEmpty() ? null : (RefCodesBean) lValues.get(0);
            if (lRECIdRefCodesBean == null ||
                    lRECIdRefCodesBean.getId() == null) {
                throw new CommandException("Invalid value for field : Reference Code");
            }
            lRefCodeValuesBean.setRECId(lRECIdRefCodesBean.getId());
        }

        // A bean with no id is a new record, so it is inserted with the user as creator. A bean
        // with an id updates the existing row.
        if (lRefCodeValuesBean.getId() == null) {
            lRefCodeValuesBean.setRecordCreator(lUserBean.getId());
            lRefCodeValuesDAO.insert(lConnection, lRefCodeValuesBean);
        } else {
            String lFieldIds = lCommandRequest.getParameter("FieldIds");
            // The current row is taken from the memory table, not the database. An empty result is
            // reported as missing or already changed.
            Vector lValues1 = lRefCodeValuesTable.selectRow("RCVId", new Long[]{lRefCodeValuesBean.getId()});
            if (lValues1.isEmpty()) {
                throw new CommandException("Record does not exist or has been already modified.");
            }
            RefCodeValuesBean lOldRefCodeValuesBean = (RefCodeValuesBean) lValues1.get(0);

            // With FieldIds, only the listed fields are copied from the request onto the cached
            // bean, so fields not listed keep their current values. Without FieldIds, the request
            // bean replaces the whole row.
            if (CommonUtilities.hasValue(lFieldIds)) {
                int[] lIntFieldIds = CommonUtilities.splitStringAsInt(lFieldIds, ",");
                lOldRefCodeValuesBean.copyFrom(lRefCodeValuesBean, lIntFieldIds);
            } else {
                lOldRefCodeValuesBean = lRefCodeValuesBean;
            }
            // save the merged bean
            lRefCodeValuesBean = lOldRefCodeValuesBean;
            lRefCodeValuesBean.setRecordUpdator(lUserBean.getId());
            lRefCodeValuesDAO.update(lConnection, lRefCodeValuesBean);
            // The old memory row is removed here so that the addRow below, which both the insert
            // and the update path reach, leaves exactly one row for this id.
            lMemoryDBConnection.deleteRow(RefCodeValuesBean.ENTITY_NAME, "RCVId", lRefCodeValuesBean);

        }
        lMemoryDBConnection.addRow(RefCodeValuesBean.ENTITY_NAME, lRefCodeValuesBean);
        // The text starts with "0", the same leading field that the list responses use.
        pCommandContext.getCommandResponse().setResponseText("0|Saved Successfully");
    }

    /**
     * this method is used for deleting RefCodeValuesBean
     *
     * @param pCommandContext CommandContext
     * @throws Exception
     */
    private void deleteRefCodeValues(CommandContext pCommandContext) throws Exception {
        CommandRequest lCommandRequest = pCommandContext.getCommandRequest();

        // populate RefCodeValuesBean
        RefCodeValuesBean lRefCodeValuesBean = new RefCodeValuesBean();
        UserFormatsBean lUserFormatsBean = CommandCache.getInstance().
                getUserFormatsBean();
        lRefCodeValuesBean.fill(lCommandRequest, null, lUserFormatsBean);

        // the id is required for deleting
        if (lRefCodeValuesBean.getId() == null) {
            // Error code 3 is raised with the field name RCVId. This happens before any connection
            // is taken or anything is deleted.
            throw new CommandException(3, new String[]{"RCVId"});
        }

        RefCodeValuesDAO lRefCodeValuesDAO = new RefCodeValuesDAO();
        Connection lConnection = pCommandContext.getConnection(this);
        MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();
        // The database delete runs first. If it throws, the memory row is not removed, and the
        // command's transaction covers the database side.
        lRefCodeValuesDAO.delete(lConnection, lRefCodeValuesBean);
        lMemoryDBConnection.deleteRow(RefCodeValuesBean.ENTITY_NAME, "RCVId", lRefCodeValuesBean);
        pCommandContext.getCommandResponse().setResponseText("0|Deleted Successfully");
    }

    public boolean isLoginRequired(CommandContext pCommandContext) {
        // Every command in this group needs a logged-in user, whatever its name.
        return true;
    }

    public boolean isTransactionRequired(CommandContext pCommandContext) {

        // Only the plain list returns false. Get, LOV listing, save, delete and any unknown name
        // all return true.
        if (CMD_LISTREFCODEVALUESS.equals(pCommandContext.getCommandName())) {
            return false;
        } else {
            return true;
        }
    }

}
