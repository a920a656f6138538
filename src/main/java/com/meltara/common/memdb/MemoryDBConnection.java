/*
 * Adds transactions on top of the tables held by a MemoryDBManager. Inserts, deletes and
 * select-for-update calls change the live table or row at once, and while autoCommit is false each
 * affected row is also added to transactionLog. commitTransaction walks that log in order, commits
 * rows and hands entries for distributed or missing tables to distributeRow. rollbackTransaction
 * walks the log backwards: it removes inserted rows, restores updated rows from their backups and
 * re-adds deleted rows. autoCommit starts false, so a new connection logs every change until it is
 * switched on.
 */
package com.meltara.common.memdb;

import java.util.ArrayList;
import java.util.Vector;

public class MemoryDBConnection {
	/**
	 * TransactionLogEntry objects in the order the changes were made; emptied only by a commit or
	 * rollback that finishes.
	 */
	private ArrayList transactionLog = new ArrayList();
	private MemoryDBManager memoryDBManager;
	/**
	 * When true, changes are not logged and rows are not backed up, so rollbackTransaction cannot
	 * undo them.
	 */
	private boolean autoCommit;

	public MemoryDBConnection(MemoryDBManager pMemoryDBManager) {
		memoryDBManager = pMemoryDBManager;
		autoCommit = false;
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	/**
	 * The row goes into the table before it is logged, so an exception from the table leaves
	 * nothing in the log.
	 */
	public void addRow(String pTableName, IMemoryTableRow pMemoryTableRow) throws MemoryDBException {
		getMemoryTable(pTableName).addRow(pMemoryTableRow);
		if (autoCommit == false)
			transactionLog.add(new TransactionLogEntry(TransactionLogEntry.INSERT_ROW, pTableName, pMemoryTableRow));
	}

	/**
	 * A null result from the table counts as zero rows and is returned unchanged; each deleted row
	 * gets its own DELETE entry so rollback can re-add it.
	 */
	public Vector deleteRow(String pTableName, String pIndexName, Object[] pFilterValues) throws MemoryDBException {
		Vector lRows = getMemoryTable(pTableName).deleteRow(pIndexName, pFilterValues);
		int lSize = lRows != null ? lRows.size() : 0;
		if (autoCommit == false) {
			for (int lPtr = 0; lPtr < lSize; lPtr++) {
				transactionLog.add(new TransactionLogEntry(TransactionLogEntry.DELETE_ROW, pTableName, (IMemoryTableRow) lRows.get(lPtr)));
			}
			return lRows;
		} else {
			return lRows;
		}
	}

	public Vector deleteRow(String pTableName, String pIndexName, IMemoryTableRow pMemoryTableRow) throws MemoryDBException {
		Vector lRows = getMemoryTable(pTableName).deleteRow(pIndexName, pMemoryTableRow);
		int lSize = lRows != null ? lRows.size() : 0;
		if (autoCommit == false) {
			for (int lPtr = 0; lPtr < lSize; lPtr++) {
				transactionLog.add(new TransactionLogEntry(TransactionLogEntry.DELETE_ROW, pTableName, (IMemoryTableRow) lRows.get(lPtr)));
			}
			return lRows;
		} else {
			return lRows;
		}
	}

	/**
	 * pUseKey is passed through to the table unchanged; rollback of an insert uses the same
	 * overload with true.
	 */
	public Vector deleteRow(String pTableName, String pIndexName, IMemoryTableRow pMemoryTableRow, boolean pUseKey) throws MemoryDBException {
		Vector lRows = getMemoryTable(pTableName).deleteRow(pIndexName, pMemoryTableRow, pUseKey);
		int lSize = lRows != null ? lRows.size() : 0;
		if (autoCommit == false) {
			for (int lPtr = 0; lPtr < lSize; lPtr++) {
				transactionLog.add(new TransactionLogEntry(TransactionLogEntry.DELETE_ROW, pTableName, (IMemoryTableRow) lRows.get(lPtr)));
			}
			return lRows;
		} else {
			return lRows;
		}
	}

	public Vector selectRow(String pTableName, String pIndexName, Object[] pFilterValues) throws MemoryDBException {
		return getMemoryTable(pTableName).selectRow(pIndexName, pFilterValues);
	}

	public Vector selectRow(String pTableName, String pIndexName, IMemoryTableRow pMemoryTableRow) throws MemoryDBException {
		return getMemoryTable(pTableName).selectRow(pIndexName, pMemoryTableRow);
	}

	public IMemoryTableRow selectSingleRow(String pTableName, String pIndexName, Object[] pFilterValues) throws MemoryDBException {
		return getMemoryTable(pTableName).selectSingleRow(pIndexName, pFilterValues);
	}

	public IMemoryTableRow selectSingleRow(String pTableName, String pIndexName, IMemoryTableRow pMemoryTableRow) throws MemoryDBException {
		return getMemoryTable(pTableName).selectSingleRow(pIndexName, pMemoryTableRow);
	}

	public Vector selectRowForUpdate(String pTableName, String pIndexName, Object[] pFilterValues) throws MemoryDBException {
		Vector lRows = getMemoryTable(pTableName).selectRow(pIndexName, pFilterValues);
		int lSize = lRows != null ? lRows.size() : 0;
		if (autoCommit == false) {
			for (int lPtr = 0; lPtr < lSize; lPtr++) {
				IMemoryTableRow lRow = (IMemoryTableRow) lRows.get(lPtr);
				// Backup happens before logging, so rollback restores the row as it was when
				// selected; selecting it again keeps the first backup but logs it twice.
				if (!isLoggedForUpdate(lRow))
					lRow.backup();
				// Because one entry is added per call, a row selected twice gets two entries, and
				// commit, distribution and rollback each run twice for it.
				transactionLog.add(new TransactionLogEntry(TransactionLogEntry.UPDATE_ROW, pTableName, lRow));
			}
			return lRows;
		} else {
			return lRows;
		}
	}

	public Vector selectRowForUpdate(String pTableName, String pIndexName, IMemoryTableRow pMemoryTableRow) throws MemoryDBException {
		Vector lRows = getMemoryTable(pTableName).selectRow(pIndexName, pMemoryTableRow);
		int lSize = lRows != null ? lRows.size() : 0;
		if (autoCommit == false) {
			for (int lPtr = 0; lPtr < lSize; lPtr++) {
				IMemoryTableRow lRow = (IMemoryTableRow) lRows.get(lPtr);
				if (!isLoggedForUpdate(lRow))
					lRow.backup();
				transactionLog.add(new TransactionLogEntry(TransactionLogEntry.UPDATE_ROW, pTableName, lRow));
			}
			return lRows;
		} else {
			return lRows;
		}
	}

	/**
	 * Works on rows the caller has already fetched, so no table lookup or MemoryDBException
	 * happens; pRows must not be null.
	 */
	public Vector selectRowForUpdate(String pTableName, Vector pRows) {
		if (autoCommit == false) {
			for (int lPtr = 0; lPtr < pRows.size(); lPtr++) {
				IMemoryTableRow lRow = (IMemoryTableRow) pRows.get(lPtr);
				if (!isLoggedForUpdate(lRow))
					lRow.backup();
				transactionLog.add(new TransactionLogEntry(TransactionLogEntry.UPDATE_ROW, pTableName, lRow));
			}
			return pRows;
		} else {
			return pRows;
		}
	}

	public IMemoryTableRow selectSingleRowForUpdate(String pTableName, String pIndexName, Object[] pFilterValues) throws MemoryDBException {
		IMemoryTableRow lMemoryTableRow = getMemoryTable(pTableName).selectSingleRow(pIndexName, pFilterValues);
		// A null result, meaning no matching row, is neither backed up nor logged.
		if (autoCommit == false && lMemoryTableRow != null) {
			if (!isLoggedForUpdate(lMemoryTableRow))
				lMemoryTableRow.backup();
			transactionLog.add(new TransactionLogEntry(TransactionLogEntry.UPDATE_ROW, pTableName, lMemoryTableRow));
		}
		return lMemoryTableRow;
	}

	public IMemoryTableRow selectSingleRowForUpdate(String pTableName, String pIndexName, IMemoryTableRow pMemoryTableRow) throws MemoryDBException {
		IMemoryTableRow lMemoryTableRow = getMemoryTable(pTableName).selectSingleRow(pIndexName, pMemoryTableRow);
		if (autoCommit == false && lMemoryTableRow != null) {
			if (!isLoggedForUpdate(lMemoryTableRow))
				lMemoryTableRow.backup();
			transactionLog.add(new TransactionLogEntry(TransactionLogEntry.UPDATE_ROW, pTableName, lMemoryTableRow));
		}
		return lMemoryTableRow;
	}

	/**
	 * No table lookup happens, so the table name is only recorded; the row must be non-null while
	 * autoCommit is false.
	 */
	public IMemoryTableRow selectSingleRowForUpdate(String pTableName, IMemoryTableRow pMemoryTableRow) {
		if (autoCommit == false) {
			if (!isLoggedForUpdate(pMemoryTableRow))
				pMemoryTableRow.backup();
			transactionLog.add(new TransactionLogEntry(TransactionLogEntry.UPDATE_ROW, pTableName, pMemoryTableRow));
		}
		return pMemoryTableRow;
	}

	private MemoryTable getMemoryTable(String pTableName) throws MemoryDBException {
		MemoryTable lMemoryTable = memoryDBManager.getTable(pTableName);
		if (lMemoryTable == null) {
			throw (new MemoryDBException("Table " + pTableName + " does not exist"));
		}
		return lMemoryTable;
	}

	/**
	 * Matches by object identity and counts only UPDATE entries; a row inserted earlier in the
	 * same transaction is therefore still backed up on its first select-for-update. Each call
	 * scans the whole log.
	 */
	private boolean isLoggedForUpdate(IMemoryTableRow pRow) {
		for (int lPtr = 0; lPtr < transactionLog.size(); lPtr++) {
			TransactionLogEntry lEntry = (TransactionLogEntry) transactionLog.get(lPtr);
			if (lEntry.getTransactionType() == TransactionLogEntry.UPDATE_ROW && lEntry.getMemoryTableRow() == pRow)
				return true;
		}
		return false;
	}

	/**
	 * Entries are handled in log order, so distributed changes go out in the order they were made.
	 * If distributeRow throws, the earlier entries are already committed and the log is not
	 * cleared.
	 */
	public void commitTransaction() throws MemoryDBException {
		int lSize = transactionLog.size();
		for (int lPtr = 0; lPtr < lSize; lPtr++) {
			TransactionLogEntry lTransactionLogEntry = (TransactionLogEntry) transactionLog.get(lPtr);
			IMemoryTableRow lMemoryTableRow = lTransactionLogEntry.getMemoryTableRow();
			if (lTransactionLogEntry.getTransactionType() == TransactionLogEntry.INSERT_ROW) {
				lMemoryTableRow.commit();
			} else if (lTransactionLogEntry.getTransactionType() == TransactionLogEntry.UPDATE_ROW) {
				lMemoryTableRow.commit();
			}
			// DELETE entries skip commit() but are still distributed when their table is missing
			// or marked distributed.
			if (memoryDBManager.getTable(lTransactionLogEntry.getTableName()) == null || memoryDBManager.isDistributed(lTransactionLogEntry.getTableName()))
				memoryDBManager.distributeRow(lTransactionLogEntry);
		}
		transactionLog.clear();
	}

	public void rollbackTransaction() throws MemoryDBException {
		int lSize = transactionLog.size();
		// Works backwards so later changes are undone first: for a row inserted and then deleted,
		// the delete is undone by re-adding the row, then the insert is undone by removing it by
		// primary key, which leaves the table as it was.
		for (int lPtr = lSize - 1; lPtr >= 0; lPtr--) {
			TransactionLogEntry lTransactionLogEntry = (TransactionLogEntry) transactionLog.get(lPtr);
			if (lTransactionLogEntry.getTransactionType() == TransactionLogEntry.INSERT_ROW) {
				MemoryTable lMemoryTable = memoryDBManager.getTable(lTransactionLogEntry.getTableName());
				// An entry whose table no longer exists is skipped without error.
				if (lMemoryTable != null)
					lMemoryTable.deleteRow(lMemoryTable.getPrimaryKeyIndex(), lTransactionLogEntry.getMemoryTableRow(), true);
			} else if (lTransactionLogEntry.getTransactionType() == TransactionLogEntry.UPDATE_ROW) {
				lTransactionLogEntry.getMemoryTableRow().rollback();
			} else if (lTransactionLogEntry.getTransactionType() == TransactionLogEntry.DELETE_ROW) {
				MemoryTable lMemoryTable = memoryDBManager.getTable(lTransactionLogEntry.getTableName());
				if (lMemoryTable != null)
					lMemoryTable.addRow(lTransactionLogEntry.getMemoryTableRow());
			}
		}
		transactionLog.clear();
	}

	/**
	 * Appends without touching any table; commit and rollback then handle the entry like any
	 * other.
	 */
	public void addTransactionLogEntry(TransactionLogEntry pTransactionLogEntry) {
		transactionLog.add(pTransactionLogEntry);
	}

}
