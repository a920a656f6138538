/*
 * Carries a message code and a map of named string parameters, and turns them into and out of one
 * pipe-delimited line. fill reads the line into the code and name=value pairs, and getAsString
 * rebuilds such a line from them. The getParameterAs methods read a stored value back as a number
 * or timestamp. The parameters map is the state all of these share, so values added with
 * setParameter appear in the next getAsString output.
 */
package com.meltara.common.base;

import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.FormatHelper;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Base class for Request Message Beans
 * Delimitted one on string with equal signs separating name/values
 * 
 */
public class CommonRequestMessageBean implements IMessageBean
{
    /**
     * Each parameter field is split at the first occurrence only, so a value may itself contain
     * this character.
     */
    public static String SEPARATOR = "=";
    public static String MESSAGE_CODE = "CRM";
    
    private String messageCode = MESSAGE_CODE;
    private HashMap parameters = new HashMap();
    
    @Override
    public String getMessageCode() 
    {
        return messageCode;
    }
    
    public void setMessageCode(String pMessageCode)
    {
        this.messageCode = pMessageCode;
    }
    
    public HashMap getParameters() 
    {
        return parameters;
    }
    
    public void setParameters(HashMap pParameters)
    {
        this.parameters = pParameters;
    }
    
    public String getParameter(String pName)
    {
        return (String) parameters.get(pName);
    }
    
    public void setParameter(String pName, String pValue)
    {
        parameters.put(pName, pValue);
    }
    
    @Override
    public void fill(String pMessage, UserFormatsBean pUserFormatsBean)
    {
        String lFields[] = CommonUtilities.splitString(pMessage, CommonConstants.COLUMN_SEPARATOR);
        // A null formats bean falls back to the shared default, which is used here only for the
        // message code.
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
        
        int lPtr = 0;
        int lCount = lFields.length;
        
        //
        // Fill message code
        //
        messageCode = FormatHelper.getString(lFields[lPtr++], pUserFormatsBean);
        
        //
        // Fill parameters
        //
        for (; lPtr < lCount; lPtr++) {
            // Fields without the separator are skipped without notice; for fields CRM, A=1, B=x=y
            // and C, the code becomes CRM, A maps to 1, B maps to x=y and C is dropped.
            int lPos = lFields[lPtr].indexOf(SEPARATOR);
            if (lPos < 0) continue;
            String lName = lFields[lPtr].substring(0, lPos);
            String lValue = lFields[lPtr].substring(lPos + 1);
            // The map is not cleared first, so a fill merges into whatever it already holds and a
            // repeated name keeps its last value.
            parameters.put(lName, lValue);
        }
    }
    
    @Override
    public void fill(String pFields[], UserFormatsBean pUserFormatsBean)
    {
        
    }
    
    @Override
    public String getAsString(UserFormatsBean pUserFormatsBean)
    {
        StringBuffer lMessage = new StringBuffer();
        
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
        
        //
        // Add Message Code
        //
        lMessage.append(FormatHelper.getDisplay(pUserFormatsBean.getStringFormat(), messageCode));
        lMessage.append(CommonConstants.COLUMN_SEPARATOR);
        
        //
        // Build parameter delimitted string
        //
        Iterator lKeys = parameters.keySet().iterator();
        // Every pair is followed by the column separator, so the output ends with a trailing pipe.
        // Pairs come in HashMap iteration order, not insertion order; code CRM with A=1 gives
        // CRM|A=1| when the code displays unchanged.
        while (lKeys.hasNext()) {
            String lName = (String) lKeys.next();
            String lValue = (String) parameters.get(lName);
            // Names and values are appended as they stand, while the message code goes through the
            // string format.
            lMessage.append(lName).append(SEPARATOR).append(lValue).append(CommonConstants.COLUMN_SEPARATOR);
        }

        return lMessage.toString();
    }
    
    /**
     * Return the parameter as a long
     * 
     * @param pParameterName
     * @return long
     */
    public Long getParameterAsLong(String pParameterName)
    {
        String lValue = getParameter(pParameterName);
        
        // Returns null when the parameter is missing or hasValue rejects it, before any parsing is
        // tried; each getter below opens with the same guard.
        if (!CommonUtilities.hasValue(lValue)) return null;
        
        // Parsing uses the shared default formats, not the formats bean passed to fill.
        return FormatHelper.getLong(lValue, CommonConstants.DEFAULT_FORMATS_BEAN);
    }
    
    /**
     * Return the parameter as a double
     * 
     * @param pParameterName
     * @return double
     */
    public Double getParameterAsDouble(String pParameterName)
    {
        String lValue = getParameter(pParameterName);
        
        if (!CommonUtilities.hasValue(lValue)) return null;
        
        return FormatHelper.getDouble(lValue, CommonConstants.DEFAULT_FORMATS_BEAN);
    }
    
    /**
     * Return the parameter as a date
     * 
     * @param pParameterName
     * @return date
     */
    public Timestamp getParameterAsDate(String pParameterName)
    {
        String lValue = getParameter(pParameterName);
        
        if (!CommonUtilities.hasValue(lValue)) return null;
        
        // The date, time and datetime getters differ only in which pattern of the default formats
        // they pass to getTimestamp.
        return FormatHelper.getTimestamp(lValue, CommonConstants.DEFAULT_FORMATS_BEAN.getDateFormat());        
    }
    
    /**
     * Return the parameter as a time
     * 
     * @param pParameterName
     * @return date
     */
    public Timestamp getParameterAsTime(String pParameterName)
    {
        String lValue = getParameter(pParameterName);
        
        if (!CommonUtilities.hasValue(lValue)) return null;
        
        return FormatHelper.getTimestamp(lValue, CommonConstants.DEFAULT_FORMATS_BEAN.getTimeFormat());        
    }
    
    /**
     * Return the parameter as a datetime
     * 
     * @param pParameterName
     * @return date
     */
    public Timestamp getParameterAsDateTime(String pParameterName)
    {
        String lValue = getParameter(pParameterName);
        
        if (!CommonUtilities.hasValue(lValue)) return null;
        
        return FormatHelper.getTimestamp(lValue, CommonConstants.DEFAULT_FORMATS_BEAN.getDateTimeFormat());        
    }
    
}
