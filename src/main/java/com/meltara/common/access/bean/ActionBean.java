package com.meltara.common.access.bean;

import com.meltara.common.base.CommandRequest;
import com.meltara.common.base.CommonConstants;
import com.meltara.common.base.ICommonBean;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.FormatHelper;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * This class defines the Bean class for entity ActionBean
 */

public class ActionBean implements ICommonBean {

    // Class Constants
    public static String ENTITY_NAME = "ActionBean";
    /**
     * Default for messageCode. fill(String[]) replaces it with whatever the first array entry
     * holds.
     */
    public static final String MESSAGE_CODE = "ActionBean";

    // Fields
    public String messageCode = MESSAGE_CODE;
    private Long id;
    private Long seqNo;
    private String name;
    private Long groupId;
    private String userTypeList;
    private String guiResList;
    private String svrResList;
    private Long recordVersion;

    /**
     * Request parameter names looked up by both request-based fill methods, with the optional
     * suffix appended.
     */
    public final static String f_Id = "ANId";
    public final static String f_SeqNo = "ANSeqNo";
    public final static String f_Name = "ANName";
    public final static String f_GroupId = "ANGroupId";
    public final static String f_UserTypeList = "ANUserTypeList";
    public final static String f_GuiResList = "ANGuiResList";
    public final static String f_SvrResList = "ANSvrResList";
    public final static String f_RecordVersion = "ANRecordVersion";

    private Long []userTypesArray = null;
    private String []guiResArray = null;
    private String []svrResArray = null;

    // Access methods for data fields
    public String getMessageCode() { return messageCode; }
    public Long getId() { return id; }
    public Long getSeqNo() { return seqNo; }
    public String getName() { return name; }
    public Long getGroupId() { return groupId; }
    public String getUserTypeList() { return userTypeList; }
    public String getGuiResourceList() { return guiResList; }
    public String getSvrResourceList() { return svrResList; }
    public Long getRecordVersion() { return recordVersion; }

    public void setMessageCode(String pMessageCode) { messageCode = pMessageCode; }
    public void setId(Long pId) { id = pId; }
    public void setSeqNo(Long pSeqNo) { seqNo = pSeqNo; }
    public void setName(String pName) { name = pName; }
    public void setGroupId(Long pGroupId) { groupId = pGroupId; }
    public void setUserTypeList(String pUserTypeList) { userTypeList = pUserTypeList; }
    public void setGuiResourceList(String pGuiResList) { guiResList = pGuiResList; }
    public void setSvrResourceList(String pSvrResList) { svrResList = pSvrResList; }
    public void setRecordVersion(Long pRecordVersion) { recordVersion = pRecordVersion; }

    /** Default constructor */
    public ActionBean() { }

    /**
     * Clear all data fields of this object
     */
    public void clear() {
        // Only the eight data fields are reset. messageCode keeps its current value.
        id = null;
        seqNo = null;
        name = null;
        groupId = null;
        userTypeList = null;
        guiResList = null;
        svrResList = null;
        recordVersion = null;
    }

    /**
     * Fill the data fields using values from HttpServletRequest
     * @param pRequest   The HttpServletRequest object
     * @param pSuffix    A fixed suffix string to be appended to the request parameter name
     * @param pUserFormatsBean    The UserFormatsBean instance
     */
    public void fill(HttpServletRequest pRequest, String pSuffix,
            UserFormatsBean pUserFormatsBean) {
        
        // A null suffix means the plain parameter names. A suffix such as "_2" makes this read
        // "ANId_2", "ANSeqNo_2" and so on, so several beans can be filled from one request.
        // messageCode is not read from the request here.
        if (pSuffix == null) pSuffix = "";
        // Without a formats bean, values are parsed with the shared default formats.
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
        // Fill fields...

        id = FormatHelper.getLong (pRequest.getParameter(f_Id + pSuffix),
            pUserFormatsBean);
        seqNo = FormatHelper.getLong (pRequest.getParameter(f_SeqNo + pSuffix),
            pUserFormatsBean);
        name = FormatHelper.getString (pRequest.getParameter(f_Name + pSuffix),
            pUserFormatsBean);
        groupId = FormatHelper.getLong (pRequest.getParameter(f_GroupId + pSuffix),
            pUserFormatsBean);
        userTypeList = FormatHelper.getString (pRequest.getParameter(f_UserTypeList + pSuffix),
            pUserFormatsBean);
        guiResList = FormatHelper.getString (pRequest.getParameter(f_GuiResList + pSuffix),
            pUserFormatsBean);
        svrResList = FormatHelper.getString (pRequest.getParameter(f_SvrResList + pSuffix),
            pUserFormatsBean);
        recordVersion = FormatHelper.getLong (pRequest.getParameter(f_RecordVersion + pSuffix),
            pUserFormatsBean);
    }

    /**
     * Fill the data fields using values from CommandRequest
     * @param pRequest   The CommandRequest object
     * @param pSuffix    A fixed suffix string to be appended to the request parameter name
     * @param pUserFormatsBean    The UserFormatsBean instance
     */
    public  void fill(CommandRequest pRequest, String pSuffix,
            UserFormatsBean pUserFormatsBean) {
        
        // Same parameter names and suffix rule as the HttpServletRequest variant, so the two must
        // be kept in step.
        if (pSuffix == null) pSuffix = "";
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
        
        // Fill fields...
        id = FormatHelper.getLong (pRequest.getParameter(f_Id + pSuffix),
            pUserFormatsBean);
        seqNo = FormatHelper.getLong (pRequest.getParameter(f_SeqNo + pSuffix),
            pUserFormatsBean);
        name = FormatHelper.getString (pRequest.getParameter(f_Name + pSuffix),
            pUserFormatsBean);
        groupId = FormatHelper.getLong (pRequest.getParameter(f_GroupId + pSuffix),
            pUserFormatsBean);
        userTypeList = FormatHelper.getString (pRequest.getParameter(f_UserTypeList + pSuffix),
            pUserFormatsBean);
        guiResList = FormatHelper.getString (pRequest.getParameter(f_GuiResList + pSuffix),
            pUserFormatsBean);
        svrResList = FormatHelper.getString (pRequest.getParameter(f_SvrResList + pSuffix),
            pUserFormatsBean);
        recordVersion = FormatHelper.getLong (pRequest.getParameter(f_RecordVersion + pSuffix),
            pUserFormatsBean);
    }

    /**
     * Fill the data fields using values from a delimited string
     * @param pMessage    The string from which the values are to be extracted
     *                    The string must be delimited using the character '|'
     * @param pUserFormatsBean   The UserFormatsBean instance
     */
    public void fill(String pMessage, UserFormatsBean pUserFormatsBean) {
        // This reads the layout produced by getAsString(pUserFormatsBean), which joins with the
        // same '|' separator.
        String []lFields = CommonUtilities.splitString(pMessage, "|");
        fill(lFields, pUserFormatsBean);
    }

    /**
     * Fill the data fields using values from a string array
     * @param pFields    A String array holding the values in it
     * @param pUserFormatsBean    The UserFormatsBean instance
     */
    public void fill(String []pFields, UserFormatsBean pUserFormatsBean) {
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;

        int lPtr = 0;
        // The array is positional and must follow the order getAsString writes: the message code
        // first, then the eight data fields, nine entries in all. With fewer entries an
        // ArrayIndexOutOfBoundsException is thrown partway through, and the fields assigned before
        // it keep their new values. Extra entries are ignored.
        messageCode = FormatHelper.getString(pFields[lPtr++], pUserFormatsBean);
        // Fill fields...
        id = FormatHelper.getLong (pFields[lPtr++],
            pUserFormatsBean);
        seqNo = FormatHelper.getLong (pFields[lPtr++],
            pUserFormatsBean);
        name = FormatHelper.getString (pFields[lPtr++],
            pUserFormatsBean);
        groupId = FormatHelper.getLong (pFields[lPtr++],
            pUserFormatsBean);
        userTypeList = FormatHelper.getString (pFields[lPtr++],
            pUserFormatsBean);
        guiResList = FormatHelper.getString (pFields[lPtr++],
            pUserFormatsBean);
        svrResList = FormatHelper.getString (pFields[lPtr++],
            pUserFormatsBean);
        recordVersion = FormatHelper.getLong (pFields[lPtr++],
            pUserFormatsBean);
    }

    /**
     * This bean is not filled from a ResultSet; the method does nothing.
     * @param pResultSet  The ResultSet holding the values
     */
    public void fill(ResultSet pResultSet) throws SQLException {
    }

    /**
     * Return all data fields of this object as a delimited string (using '|')
     * @param pUserFormatsBean  The UserFormatsBean instance
     * @return The formatted String
     */
    public String getAsString(UserFormatsBean pUserFormatsBean) {
        return getAsString(pUserFormatsBean, "|");
    }

    /**
     * Return all data fields of this object as a delimited string
     * @param pUserFormatsBean  The UserFormatsBean instance
     * @param pColumnSeparator  The column separator string to be used
     * @return The formatted String
     */
    public String getAsString(UserFormatsBean pUserFormatsBean, String pColumnSeparator) {
        // A null formats bean falls back to the shared default, as in the fill methods.
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;

        StringBuilder lMessage = new StringBuilder();
        // The message code comes first and the other fields follow in the order fill(String[])
        // reads them. Any reordering or new field here must be matched there, or a round trip puts
        // values in the wrong fields.
        lMessage.append(FormatHelper.getDisplay(pUserFormatsBean.getStringFormat(), messageCode)).append(pColumnSeparator);
        // Append fields...
        lMessage.append(FormatHelper.getDisplay(pUserFormatsBean.getLongFormat(), id)).append(pColumnSeparator);
        lMessage.append(FormatHelper.getDisplay(pUserFormatsBean.getLongFormat(), seqNo)).append(pColumnSeparator);
        lMessage.append(FormatHelper.getDisplay(pUserFormatsBean.getStringFormat(), name)).append(pColumnSeparator);
        lMessage.append(FormatHelper.getDisplay(pUserFormatsBean.getLongFormat(), groupId)).append(pColumnSeparator);
        lMessage.append(FormatHelper.getDisplay(pUserFormatsBean.getStringFormat(), userTypeList)).append(pColumnSeparator);
        lMessage.append(FormatHelper.getDisplay(pUserFormatsBean.getStringFormat(), guiResList)).append(pColumnSeparator);
        lMessage.append(FormatHelper.getDisplay(pUserFormatsBean.getStringFormat(), svrResList)).append(pColumnSeparator);
        // The last field has no trailing separator, so nine values give eight separators.
        lMessage.append(FormatHelper.getDisplay(pUserFormatsBean.getLongFormat(), recordVersion));
        return lMessage.toString();
    }

    public String getEntityName() {
        return ENTITY_NAME;
    }

    public String getPrimaryKey() {
        // Returns null until an id has been set or filled, so callers get null rather than the
        // text "null".
        if (id == null) return null;
        return id.toString();
    }

} // End of class ActionBean
