/*
 * Contract for a row of an in-memory table: filled from and written to a string with user formats,
 * read by column name or index, and taken through the backup, rollback and commit cycle that
 * MemoryDBConnection uses for its transactions.
 */
package com.meltara.common.memdb;

import com.meltara.common.user.bean.UserFormatsBean;

public interface IMemoryTableRow {
	public int ACTION_INSERT = 1;
	public int ACTION_UPDATE = 2;
	public int ACTION_DELETE = 3;
	
	public String getEntityName();
	public void fill(String pValue, UserFormatsBean pUserFormatsBean);
	public String getAsString(UserFormatsBean pUserFormatsBean);
	public Object getColumnValue(String pColumnName);
	public Object getColumnValue(int pColumnIndex);
	public void backup();
	public void rollback();
	public void commit();
}
