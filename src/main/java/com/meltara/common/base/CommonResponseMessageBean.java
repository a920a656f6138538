/*
 * Holds a message code, an integer response code and a response message, and turns them into and
 * out of a pipe-delimited line of those three fields in that order. fill and getAsString mirror
 * each other. The code and message go through the string format, while the response code is
 * written and parsed as a plain integer.
 */
package com.meltara.common.base;

import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.FormatHelper;

/**
 * Base class for Response Message Beans
 * Delimitted string of message code, response code and response message
 * 
 */
public class CommonResponseMessageBean implements IMessageBean
{
    public static String MESSAGE_CODE = "100";
    
    /**
     * An unset responseCode is 0, which equals RESPONSECODE_SUCCESS.
     */
    public static int RESPONSECODE_SUCCESS = 0;
    public static int RESPONSECODE_ERROR = 1;
    
    private String messageCode = MESSAGE_CODE;
    private int responseCode;
    private String responseMessage;

    @Override
    public String getMessageCode() 
    {
        return messageCode;
    }
    
    public void setMessageCode(String pMessageCode)
    {
        this.messageCode = pMessageCode;
    }
    
    public int getResponseCode() 
    {
        return responseCode;
    }
    
    public void setResponseCode(int pResponseCode)
    {
        this.responseCode = pResponseCode;
    }
    
    public String getResponseMessage() 
    {
        return responseMessage;
    }
    
    public void setResponseMessage(String pResponseMessage)
    {
        this.responseMessage = pResponseMessage;
    }
    
    @Override
    public void fill(String pMessage, UserFormatsBean pUserFormatsBean)
    {
        String lFields[] = CommonUtilities.splitString(pMessage, CommonConstants.COLUMN_SEPARATOR);
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
        
        // Expects at least three fields; fewer raise ArrayIndexOutOfBoundsException, a non-numeric
        // second field raises NumberFormatException, and any fields past the third are ignored.
        int lPtr = 0;
        
        //
        // Fill message code
        //
        messageCode = FormatHelper.getString(lFields[lPtr++], pUserFormatsBean);
        
        //
        // Fill response code
        //
        responseCode = Integer.parseInt(lFields[lPtr++]);
        
        //
        // Fill response message
        //
        responseMessage = FormatHelper.getString(lFields[lPtr++], pUserFormatsBean);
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
        // Add response code
        //
        lMessage.append(responseCode);
        // Unlike the request bean, no separator follows the message; code 100, response 1 and
        // message Failed yield 100|1|Failed when the strings display unchanged.
        lMessage.append(CommonConstants.COLUMN_SEPARATOR);
        
        //
        // Add response Message
        //
        lMessage.append(FormatHelper.getDisplay(pUserFormatsBean.getStringFormat(), responseMessage));

        return lMessage.toString();
    }
    
}
