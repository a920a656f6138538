/*
 * Lets an object build a grid display message from data and indices.
 */
package com.meltara.common.base;

import com.meltara.common.user.bean.UserFormatsBean;

public interface IGridDisplayable
{
    public String getGridDisplayMessage(UserFormatsBean pUserFormatsBean, String pData, int[] pIndices);
}
