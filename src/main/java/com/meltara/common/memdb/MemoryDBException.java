/*
 * Checked exception for in-memory database errors, such as an unknown table name in
 * MemoryDBConnection.
 */
package com.meltara.common.memdb;

public class MemoryDBException extends Exception {
	
	public MemoryDBException() {
		super();
	}
	
	public MemoryDBException(String pMessage) {
		super(pMessage);
	}

}
