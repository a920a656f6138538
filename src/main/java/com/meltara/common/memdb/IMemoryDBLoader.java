/*
 * Contract for loading a table, optionally lazily, and for receiving notice of a changed record by
 * key.
 */
package com.meltara.common.memdb;

public interface IMemoryDBLoader {
	public void loadTable(String pTableName, boolean pLazyLoad) throws Exception;
	public void notifyRecord(String pTableName, int pAction, String pPK) throws Exception;
}
