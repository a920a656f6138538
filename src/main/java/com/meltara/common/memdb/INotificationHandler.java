/*
 * Callback that receives a table name, an action code and a primary key for each changed record.
 */
package com.meltara.common.memdb;

public interface INotificationHandler {
	public void notifyRecord(String pTableName, int pAction, String pPK);
}
