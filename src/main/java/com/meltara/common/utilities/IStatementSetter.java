/*
 * Defines how SQL is supplied for a statement type, such as MultiThreadDataLoader's insert or
 * update, how an object's values are bound, and how a response code comes back.
 */
package com.meltara.common.utilities;

import com.meltara.common.base.CommonDAO;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface IStatementSetter
{
    public void setStatementValues(PreparedStatement pPreparedStatement,
            Long pStatementType,
            Object pObject) throws SQLException;

    public String [] getStatement(Long pStatementType);

    public void setResponse(int pResponse);

    public CommonDAO[] getDAO();

}
