/*
 * Holds rows in memory by registering each row in every index of the table, and answers lookups
 * through one index chosen by name. Indexes are added first with addIndex, which records each one
 * both in a name lookup and in an ordered list. addRow walks that list in order and reverts the
 * indexes that already accepted the row if a later one throws. Deletes go through one named index,
 * and the rows it returns are then removed from every other index too. The first unique index
 * added becomes the primary key index.
 */
package com.meltara.common.memdb;

import com.meltara.common.base.CommonCollection;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A table kept in memory, accessed through one or more indexes.
 */
public class MemoryTable {
    private String tableName;
    /**
     * Maps index name to MemoryIndex for lookups; a repeated name replaces the earlier entry here,
     * while indexList keeps both indexes, so rows still go into both.
     */
    private Hashtable indexes;
    /**
     * Indexes in the order they were added; this order drives addRow, its rollback and the delete
     * cascade.
     */
    private Vector indexList;
    private Class rowClass;
    /**
     * Name of the first unique index added; stays null if no unique index is ever added, and later
     * unique indexes never replace it.
     */
    private String primaryKeyIndex;

    public MemoryTable(String pTableName, Class pRowClass) {
        tableName = pTableName;
        rowClass = pRowClass;
        indexes = new Hashtable();
        indexList = new Vector();
    }

    public Class getRowClass() {
        return rowClass;
    }

    /**
     * Each addIndex overload builds a MemoryIndex from a different key description and registers
     * it in both the map and the list; nothing here copies rows added earlier into the new index.
     */
    public void addIndex(String pIndexName, boolean pIsUnique, String[] pColumnNames) {
        MemoryIndex lMemoryIndex = new MemoryIndex(pIndexName, pIsUnique, pColumnNames);
        indexes.put(pIndexName, lMemoryIndex);
        indexList.add(lMemoryIndex);
        if(pIsUnique && primaryKeyIndex == null) {
            primaryKeyIndex = pIndexName;
        }
    }

    public void addIndex(String pIndexName, boolean pIsUnique, String[] pColumnNames, int[] pColumnDataTypes) {
        MemoryIndex lMemoryIndex = new MemoryIndex(pIndexName, pIsUnique, pColumnNames, pColumnDataTypes);
        indexes.put(pIndexName, lMemoryIndex);
        indexList.add(lMemoryIndex);
        if(pIsUnique && primaryKeyIndex == null) {
            primaryKeyIndex = pIndexName;
        }
    }

    public void addIndex(String pIndexName, boolean pIsUnique, int[] pColumnIndexes) {
        MemoryIndex lMemoryIndex = new MemoryIndex(pIndexName, pIsUnique, pColumnIndexes);
        indexes.put(pIndexName, lMemoryIndex);
        indexList.add(lMemoryIndex);
        if(pIsUnique && primaryKeyIndex == null) {
            primaryKeyIndex = pIndexName;
        }
    }

    public void addIndex(String pIndexName, boolean pIsUnique, int[] pColumnIndexes, boolean[] pIgnoreCase) {
        MemoryIndex lMemoryIndex = new MemoryIndex(pIndexName, pIsUnique, pColumnIndexes, pIgnoreCase);
        indexes.put(pIndexName, lMemoryIndex);
        indexList.add(lMemoryIndex);
        if(pIsUnique && primaryKeyIndex == null) {
            primaryKeyIndex = pIndexName;
        }
    }

    /**
     * Adds the beans one at a time through addRow, so a failing row ends the loop with its error
     * while rows added before it stay in the table.
     */
    public void addRows(CommonCollection pCollection) throws MemoryDBException {
        int lCount = pCollection.size();
        for(int lPtr = 0 ; lPtr < lCount ; lPtr++) {
            addRow((IMemoryTableRow) pCollection.getBean(lPtr));
        }
    }

    public void addRows(List pRows) throws MemoryDBException {
        // A null list counts as zero rows, so the call does nothing.
        int lCount = (pRows == null) ? 0 : pRows.size();
        for(int lPtr = 0 ; lPtr < lCount ; lPtr++) {
            addRow((IMemoryTableRow) pRows.get(lPtr));
        }
    }
    
    public void addRow(IMemoryTableRow pMemoryTableRow) throws MemoryDBException {
        int lPtr = 0;

        try {
            for(lPtr = 0 ; lPtr < indexList.size() ; lPtr++) {
                MemoryIndex lMemoryIndex = (MemoryIndex) indexList.get(lPtr);
                lMemoryIndex.addRow(pMemoryTableRow);
            }
        } catch(MemoryDBException lMemoryDBException) {
            // lPtr still points at the index that threw, so it equals the number of indexes that
            // accepted the row: with three indexes and a failure in the second, lPtr is 1 and only
            // the first is reverted.
            int lAffectedCount = lPtr;

            // In case of an error, revert the results of actions done in previous steps
            for(lPtr = 0 ; lPtr < lAffectedCount ; lPtr++) {
                MemoryIndex lMemoryIndex = (MemoryIndex) indexList.get(lPtr);
                lMemoryIndex.deleteRow(pMemoryTableRow, true);
            }

            // The original exception is rethrown once earlier indexes are reverted; if a revert
            // itself throws, that exception propagates instead.
            throw lMemoryDBException;
        }
    }

    public IMemoryTableRow selectSingleRow(String pIndexName, Object[] pFilterValues) throws MemoryDBException {
        // An unknown index name yields null from the map and so a NullPointerException on the next
        // line; the same holds for every select and delete method that looks up an index by name.
        MemoryIndex lMemoryIndex = (MemoryIndex) indexes.get(pIndexName);
        return lMemoryIndex.selectSingleRow(pFilterValues);
    }

    public IMemoryTableRow selectSingleRow(String pIndexName, IMemoryTableRow pMemoryTableRow) throws MemoryDBException {
        MemoryIndex lMemoryIndex = (MemoryIndex) indexes.get(pIndexName);
        return lMemoryIndex.selectSingleRow(pMemoryTableRow);
    }

    public Vector selectRow(String pIndexName, Object[] pFilterValues) throws MemoryDBException {
        MemoryIndex lMemoryIndex = (MemoryIndex) indexes.get(pIndexName);
        return lMemoryIndex.selectRow(pFilterValues);
    }

    public Vector selectRow(String pIndexName, IMemoryTableRow pMemoryTableRow) throws MemoryDBException {
        MemoryIndex lMemoryIndex = (MemoryIndex) indexes.get(pIndexName);
        return lMemoryIndex.selectRow(pMemoryTableRow);
    }

    public Vector selectAllRows(String pIndexName) throws MemoryDBException {
        MemoryIndex lMemoryIndex = (MemoryIndex) indexes.get(pIndexName);
        return lMemoryIndex.selectAllRows();
    }

    /**
     * Deletes matching rows through the named index, then cascades each returned row to the other
     * indexes; a null result skips the cascade and is returned as is.
     */
    public Vector deleteRow(String pIndexName, Object[] pFilterValues) throws MemoryDBException {
        Vector lDeletedList;
        MemoryIndex lMainMemoryIndex = (MemoryIndex) indexes.get(pIndexName);
        lDeletedList = lMainMemoryIndex.deleteRow(pFilterValues);
        if(lDeletedList != null) {
            deleteFromOtherIndexes(lMainMemoryIndex, lDeletedList);
        }
        return lDeletedList;
    }

    public Vector deleteRow(String pIndexName, IMemoryTableRow pMemoryTableRow) throws MemoryDBException {
        Vector lDeletedList;
        MemoryIndex lMainMemoryIndex = (MemoryIndex) indexes.get(pIndexName);
        lDeletedList = lMainMemoryIndex.deleteRow(pMemoryTableRow);
        if(lDeletedList != null) {
            deleteFromOtherIndexes(lMainMemoryIndex, lDeletedList);
        }
        return lDeletedList;
    }

    /**
     * Forwards pExact only to the named index; the cascade always passes true to the others.
     */
    public Vector deleteRow(String pIndexName, IMemoryTableRow pMemoryTableRow, boolean pExact) throws MemoryDBException {
        Vector lDeletedList;
        MemoryIndex lMainMemoryIndex = (MemoryIndex) indexes.get(pIndexName);
        lDeletedList = lMainMemoryIndex.deleteRow(pMemoryTableRow, pExact);
        if(lDeletedList != null) {
            deleteFromOtherIndexes(lMainMemoryIndex, lDeletedList);
        }
        return lDeletedList;
    }

    /**
     * Skips the source index by identity and removes every deleted row from each remaining index;
     * with three indexes and two deleted rows this makes four deleteRow calls.
     */
    private void deleteFromOtherIndexes(MemoryIndex pMemoryIndex, Vector pDeletedList) throws MemoryDBException {
        MemoryIndex lMemoryIndex;

        for(int lPtr = 0 ; lPtr < indexList.size() ; lPtr++) {
            lMemoryIndex = (MemoryIndex) indexList.get(lPtr);
            if(lMemoryIndex != pMemoryIndex) {
                for(int lRowPtr = 0 ; lRowPtr < pDeletedList.size() ; lRowPtr++) {
                    lMemoryIndex.deleteRow((IMemoryTableRow) pDeletedList.get(lRowPtr), true);
                }
            }
        }
    }

    /**
     * Prints a banner and the table name, then each index's own dump, to standard output.
     */
    public void dbgPrint(String pMessage) {
        System.out.println("###########################");
        System.out.println(pMessage + " " + tableName);
        for(int lPtr = 0 ; lPtr < indexList.size() ; lPtr++) {
            ((MemoryIndex) indexList.get(lPtr)).dbgPrint("");
        }
    }

    /**
     * Main method for quick testing
     */
    public static void main(String[] args) throws MemoryDBException {
        // The non-unique index on id is added first, so the unique index on id and deptid is the
        // first unique one and becomes the primary key index.
        MemoryTable t = new MemoryTable("testtable", TestRow.class);
        t.addIndex("nonprimarykey", false, new String[] {TestRow.f_Id});
        t.addIndex("primarykey", true, new String[] {TestRow.f_Id, TestRow.f_DeptId});
        // Ids repeat across the five rows but every id and deptid pair differs, so duplicate keys
        // occur only in the non-unique index.
        TestRow[] rows = new TestRow[]{new TestRow(new Long(1), "one", new Long(1001), new Long(11)),
                new TestRow(new Long(2), "two", new Long(1001), new Long(11)),
                new TestRow(new Long(1), "two", new Long(1002), new Long(11)),
                new TestRow(new Long(2), "two", new Long(1002), new Long(11)),
                new TestRow(new Long(3), "three", new Long(1002), new Long(11))};

        try{
            t.addRow(rows[0]);
            t.addRow(rows[1]);
            t.addRow(rows[2]);
            t.addRow(rows[3]);
            t.addRow(rows[4]);
            t.dbgPrint("After adding");
        } catch(MemoryDBException ex) {
            // On failure the table is dumped to show its state after addRow's rollback.
            t.dbgPrint("After ERROR  ");
            ex.printStackTrace();
        }
    }

    public String getTableName() {
        return tableName;
    }
    
    public String getPrimaryKeyIndex() {
        return primaryKeyIndex;
    }
    
    public MemoryIndex getMemoryIndex(String pIndexName) {
        return (MemoryIndex) indexes.get(pIndexName);
    }

    public Vector getIndexList() {
        // Returns the internal Vector itself, so changes by callers alter the order used by addRow
        // and the delete cascade.
        return indexList;
    }
}
