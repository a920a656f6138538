/*
 * Holds an incoming command call: the command name, session key, message id, caller address and
 * mode, on top of the parameters kept by its parent class, plus an optional list of message beans.
 * Mode starts at 1. The bean list is created only on the first addMessageBean, so getMessageBeans
 * returns null until then.
 */
package com.meltara.common.base;

import java.util.ArrayList;
import java.util.Iterator;

public class CommandRequest extends CommonParameterWrapper
{
    private String sessionKey;
    private String commandName;
    private String messageId;
    private String ipAddress;
    private Long mode = new Long(1);

    private ArrayList messageBeans;

    public void addMessageBean(IMessageBean pMessageBean)
    {
        if (messageBeans == null)
        {
            messageBeans = new ArrayList();
        }
        messageBeans.add(pMessageBean);
    }

    public ArrayList getMessageBeans()
    {
        return messageBeans;
    }

    public String getCommandName()
    {
        return this.commandName;
    }

    public String getSessionKey()
    {
        return this.sessionKey;
    }

    public String getIpAddress()
    {
        return this.ipAddress;
    }

    public Long getMode()
    {
        return this.mode;
    }

    public String getMessageId()
    {
        return messageId;
    }

    public void setMessageId(String pMessageId)
    {
        messageId = pMessageId;
    }

    /**
     * Builds pipe-separated key=value pairs, for example
     * "messageId=7|commandName=x|loginKey=k|ids=1,2,|". Each array element is followed by a comma,
     * and a parameter whose value is not a String[] prints with nothing after the equals sign.
     */
    public String toString()
    {
        StringBuffer lBuffer = new StringBuffer();
        lBuffer.append("messageId").append("=").append(messageId).append("|");
        lBuffer.append("commandName").append("=").append(commandName).append("|");
        lBuffer.append("loginKey").append("=").append(sessionKey).append("|");
        String[] lValues;
        String lKey;
        Object lValueObj;
        Iterator lIterator = parameters.keySet().iterator();
        while(lIterator.hasNext())
        {
            lKey = (String) lIterator.next();
            lValueObj = parameters.get(lKey);
            if (lValueObj instanceof  String[])
            {
                lValues = (String[]) lValueObj;
            }
            else
            {
                lValues = null;
            }
            lBuffer.append(lKey).append("=");
            for(int lPtr=0;(lValues != null) && lPtr < lValues.length;lPtr++)
            {
                lBuffer.append(lValues[lPtr]).append(",");
            }
            lBuffer.append("|");
        }
        return lBuffer.toString();
    }

    public void setCommandName(String pCommandName)
    {
        this.commandName = pCommandName;
    }

    public void setIpAddress(String pIpAddress)
    {
        this.ipAddress = pIpAddress;
    }

    /**
     * Sets the same field that toString labels loginKey.
     */
    public void setSessionKey(String pLoginKey)
    {
        this.sessionKey = pLoginKey;
    }

    public void setMode(Long pMode)
    {
        this.mode = pMode;
    }
}
