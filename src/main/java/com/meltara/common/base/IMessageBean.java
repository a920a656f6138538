/*
 * Contract for message beans identified by a message code: each is filled from a raw message or
 * from split fields and rendered back to text with the user's formats.
 */
package com.meltara.common.base;

import com.meltara.common.user.bean.UserFormatsBean;

/************************************************************************************
* MessageBean interface definition
*
************************************************************************************/
public interface IMessageBean
{
    public String getMessageCode();
    public void fill(String pMessage, UserFormatsBean pUserFormatsBean);
    /**
     * MessageBeanFactory passes the pipe-split message here, with the code in the first field and
     * null formats.
     */
    public void fill(String[] pFields, UserFormatsBean pUserFormatsBean);
    public String getAsString(UserFormatsBean pUserFormatsBean);
}
