/*
 * Carries one operation for a named table: an operation code plus either a row or a text message,
 * with a no-argument constructor and setters so it can also be filled field by field.
 */
package com.meltara.common.memdb;

public class TransactionLogEntry {
    /**
     * Operation codes stored in transactionType; nothing here checks that a stored type is one of
     * them.
     */
    public static int INSERT_ROW = 1;
    public static int UPDATE_ROW = 2;
    public static int DELETE_ROW = 3;
    public static int RELOAD_TABLE = 11;
    public static int PING_REQUEST = 98;
    public static int PING_RESPONSE = 99;
    
    private int transactionType;
    private String tableName;
    private IMemoryTableRow memoryTableRow;
    private String message;
    
    public TransactionLogEntry() {
    }
    
    /**
     * Row-based entry; message stays null.
     */
    public TransactionLogEntry(int pTransactionType, String pTableName, IMemoryTableRow pMemoryTableRow) {
        transactionType = pTransactionType;
        tableName = pTableName;
        memoryTableRow = pMemoryTableRow;
    }

    /**
     * Message-based entry; memoryTableRow stays null.
     */
    public TransactionLogEntry(int pTransactionType, String pTableName, String pMessage) {
        transactionType = pTransactionType;
        tableName = pTableName;
        message = pMessage;
    }

    public IMemoryTableRow getMemoryTableRow() {
        return memoryTableRow;
    }

    public void setMemoryTableRow(IMemoryTableRow pMemoryTableRow) {
        memoryTableRow = pMemoryTableRow;
    }
    
    public String getTableName() {
        return tableName;
    }
    
    public void setTableName(String pTableName) {
        tableName = pTableName;
    }
    
    public int getTransactionType() {
        return transactionType;
    }
    
    public void setTransactionType(int pTransactionType) {
        transactionType = pTransactionType;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String pMessage) {
        message = pMessage;
    }
}
