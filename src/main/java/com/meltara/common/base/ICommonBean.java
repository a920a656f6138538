/*
 * Contract for entity beans: they name their entity and primary key, fill their fields from an
 * HTTP request, a command request, a form name or a JDBC result row, render themselves as text
 * using the user's formats, and reset to empty with clear.
 */
package com.meltara.common.base;

import com.meltara.common.user.bean.UserFormatsBean;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

/**
 * All JavaBeans implement this interface.
 */

public interface ICommonBean
{
    public String getEntityName();
    public String getPrimaryKey();
    public void fill(HttpServletRequest pRequest, String pFormName, UserFormatsBean pUserFormats);
    public void fill(CommandRequest pCommandRequest, String pFormName, UserFormatsBean pUserFormats);
    public void fill(String pFormName, UserFormatsBean pUserFormats);
    public void fill(ResultSet pResultSet) throws SQLException;
    public String getAsString(UserFormatsBean pUserFormats);
    public String getAsString(UserFormatsBean pUserFormats, String pSeparator);
    public void clear();
}
