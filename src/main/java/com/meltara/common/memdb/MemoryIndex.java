/*
 * Indexes table rows on one or more columns as a tree of nested Hashtables, one level per column,
 * with a single row (unique index) or a Vector of rows at the last level. addRow builds the path
 * for a row's key values. Select and delete calls walk it with either a full key or a leading
 * prefix of the columns. All keys first pass through getColumnValues, which reads values from a
 * row and may uppercase String values according to flags taken from the manager's
 * case-insensitivity setting. Those flags are computed on use and cached once a full key fixes
 * them.
 */
package com.meltara.common.memdb;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MemoryIndex
{

    public static final int MODE_SELECT = 1;
    public static final int MODE_ADD = 2;
    public static final int MODE_DELETE = 3;

    private String indexName;
    private boolean isUnique;
    private String[] columnNames;
    private int[] columnDataTypes;
    private int[] columnIndexes;
    private int columnCount;
    /**
     * Per-column flags for uppercasing String keys; they stay null until getColumnValues computes
     * and caches them, unless a constructor supplied them.
     */
    private boolean[] ignoreCase;
    /**
     * Root of the tree. For columns id and deptid, indexData.get(id).get(deptid) gives the leaf
     * value, which is a row when isUnique and a Vector otherwise.
     */
    private Hashtable indexData;

    /**
     * Name-based constructors leave columnIndexes null, so row values are read by column name.
     */
    public MemoryIndex( String pIndexName, boolean pIsUnique, String[] pColumnNames)
    {
        indexName = pIndexName;
        isUnique = pIsUnique;
        columnNames = pColumnNames;
        columnCount = columnNames.length;
        indexData = new Hashtable();
        ignoreCase = null; 
    }

    public MemoryIndex( String pIndexName, boolean pIsUnique, String[] pColumnNames, int[] pColumnDataTypes)
    {
        indexName = pIndexName;
        isUnique = pIsUnique;
        columnNames = pColumnNames;
        columnCount = columnNames.length;
        indexData = new Hashtable();
        ignoreCase = null; 
        this.columnDataTypes = pColumnDataTypes;
    }

    /**
     * Index-based constructors leave columnNames null, so rows are read by position and dbgPrint
     * prints the positions.
     */
    public MemoryIndex( String pIndexName, boolean pIsUnique, int[] pColumnIndexes)
    {
        indexName = pIndexName;
        isUnique = pIsUnique;
        columnIndexes = pColumnIndexes;
        columnCount = columnIndexes.length;
        indexData = new Hashtable();
        ignoreCase = null; 
    }

    /**
     * pIgnoreCase is used as given and needs at least as many entries as the values passed to any
     * lookup, because getColumnValues indexes it by value position.
     */
    public MemoryIndex( String pIndexName, boolean pIsUnique, int[] pColumnIndexes, boolean[] pIgnoreCase)
    {
        indexName = pIndexName;
        isUnique = pIsUnique;
        columnIndexes = pColumnIndexes;
        columnCount = columnIndexes.length;
        indexData = new Hashtable();
        ignoreCase = pIgnoreCase; 
    }

    public int[] getColumnIndexes()
    {
        return columnIndexes;
    }
    
    public String[] getColumnNames()
    {
        return columnNames;
    }
    
    public int[] getColumnDataTypes()
    {
        return columnDataTypes;
    }
    
    /**
     * Returns the live root, so changes made through it alter the index.
     */
    public Hashtable getIndexData()
    {
        return indexData;
    }

    /**
     * Walks every filter value except the last, one Hashtable level each, and returns the page
     * keyed by the last filtered column; with one value the loop does not run and the root is
     * returned. A missing level yields null when pConstruct is false and is created empty when it
     * is true, and any null value on the way throws.
     */
    private Hashtable getLeafPage( Object[] pFilterValues, boolean pConstruct) throws MemoryDBException
    {
        Hashtable lHash = indexData;
        Object lObject;

        for( int lPtr = 0; lPtr < pFilterValues.length - 1; lPtr++)
        {
            if( pFilterValues[ lPtr] == null)
                throw new MemoryDBException( "Null filter used to query index : " + indexName);
            
            lObject = lHash.get( pFilterValues[ lPtr]);
            if( lObject == null)
            {
                if( pConstruct == false)
                    return null;
                lObject = new Hashtable();
                lHash.put( pFilterValues[ lPtr], lObject);
            }
            lHash = (Hashtable) lObject;
        }
        return lHash;
        
    }
    
    /**
     * pPageLevel counts the columns consumed once pPageKey is applied. Below columnCount, pPageKey
     * leads to another Hashtable whose every key is visited; at columnCount it leads to a row or a
     * Vector. With pResult null the first match is returned; otherwise matches are appended and
     * null is returned.
     */
    private IMemoryTableRow getRemoveMatchingRows( Hashtable pPageHash, int pPageLevel, Object pPageKey, 
        IMemoryTableRow pMemoryTableRow, boolean pDelete, boolean pExact, Vector pResult) throws MemoryDBException
    {
        if( pPageLevel < columnCount) // Intermediate node page
        {
            Hashtable lHash;
            lHash = (Hashtable) pPageHash.get( pPageKey);
            if( lHash == null)
                return null;
            
            Enumeration lEnum = lHash.keys();
            Object lKey;
            boolean lDelete = pDelete;
            IMemoryTableRow lRow;
            
            // A non-exact delete unhooks the whole subtree from its parent at once and then walks
            // it with delete off, only to collect the rows. An exact delete keeps deleting row by
            // row, which can leave empty pages and Vectors in place.
            if( pDelete && pExact == false)
            {
                pPageHash.remove( pPageKey);
                lDelete = false;
        
            }
            
            while( lEnum.hasMoreElements())
            {
                lKey = lEnum.nextElement();
                lRow = getRemoveMatchingRows( lHash, pPageLevel + 1, lKey, pMemoryTableRow, lDelete, pExact, pResult);
                if( pResult == null && lRow != null)
                    return lRow;
            }
        }
        else 
        {
            IMemoryTableRow lRow;
            if( isUnique)
            {
                lRow = (IMemoryTableRow) pPageHash.get( pPageKey);
                if( lRow != null)
                {
                    if( pDelete)
                    {
                        // An exact delete removes only the very row object passed in, compared by
                        // identity rather than equals.
                        if( pExact == false || pMemoryTableRow == lRow)
                        {
                            pPageHash.remove( pPageKey);
                            if( pResult == null)
                                return lRow;
                            pResult.add( lRow);
                        }
                    }
                    else
                    {
                        if( pResult == null)
                            return lRow;
                        pResult.add( lRow);
                    }
                }
            }
            else
            {
                Vector lList = (Vector) pPageHash.get( pPageKey);
                if( lList != null)
                {
                    int lListSize = lList.size();
                    
                    // Walking from the end keeps remove(lPtr) from shifting entries that have not
                    // been visited yet.
                    for( int lPtr = lListSize - 1; lPtr >= 0; lPtr --)
                    {
                        lRow = (IMemoryTableRow) lList.get( lPtr);
                        if( lRow != null)
                        {
                            if( pDelete)
                            {
                                if( pExact == false || pMemoryTableRow == lRow)
                                {
                                    lList.remove( lPtr);
                                    if( pResult == null)
                                        return lRow;
                                    pResult.add( lRow);
                                }
                            }
                            else
                            {
                                if( pResult == null)
                                    return lRow;
                                pResult.add( lRow);
                            }
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * A filter shorter than columnCount is a prefix query: for columns id and deptid and filter
     * {1}, the root is returned, key 1 is looked up, and every deptid under it is collected.
     * Returns null when an intermediate level is missing, and an empty Vector when the last key is
     * absent.
     */
    private Vector getSetLeafNode( 
        Object[] pFilterValues, 
        IMemoryTableRow pMemoryTableRow, 
        boolean pDelete,
        boolean pExact) throws MemoryDBException
    {
        Hashtable lHash = getLeafPage( pFilterValues, false);
        if( lHash == null)
            return null;

        if( pFilterValues[ pFilterValues.length - 1] == null)
            throw new MemoryDBException( "Null filter used to query index : " + indexName);
            
        Vector lResult = new Vector();
        getRemoveMatchingRows( lHash, pFilterValues.length, pFilterValues[ pFilterValues.length - 1 ],
                pMemoryTableRow, pDelete, pExact, lResult);
        
        return lResult;
    }
    
    public Vector selectRow( Object[] pFilterValues) throws MemoryDBException
    {
        Object[] lFilterValues = getColumnValues( pFilterValues);
        return getSetLeafNode( lFilterValues, null, false, false);
    }

    public Vector selectRow( IMemoryTableRow pMemoryTableRow) throws MemoryDBException
    {
        Object[] lFilterValues = getColumnValues( pMemoryTableRow);
        return getSetLeafNode( lFilterValues, null, false, false);
    }
    
    /**
     * Same walk without a result vector, so it stops at the first match; when several rows match,
     * the one returned depends on Hashtable order, or is the last entry of a leaf Vector.
     */
    private IMemoryTableRow getSetLeafNodeForSingleRow( 
        Object[] pFilterValues, 
        IMemoryTableRow pMemoryTableRow, 
        boolean pDelete,
        boolean pExact) throws MemoryDBException
    {
        Hashtable lHash = getLeafPage( pFilterValues, false);
        if( lHash == null)
            return null;

        if( pFilterValues[ pFilterValues.length - 1] == null)
            throw new MemoryDBException( "Null filter used to query index : " + indexName);
            
        return getRemoveMatchingRows( lHash, pFilterValues.length, pFilterValues[ pFilterValues.length - 1 ],
                pMemoryTableRow, pDelete, pExact, null);
        
    }

    public IMemoryTableRow selectSingleRow( Object[] pFilterValues) throws MemoryDBException
    {
        Object[] lFilterValues = getColumnValues( pFilterValues);
        return getSetLeafNodeForSingleRow( lFilterValues, null, false, false);
    }

    public IMemoryTableRow selectSingleRow( IMemoryTableRow pMemoryTableRow) throws MemoryDBException
    {
        Object[] lFilterValues = getColumnValues( pMemoryTableRow);
        return getSetLeafNodeForSingleRow( lFilterValues, null, false, false);
    }

    /**
     * Order follows Hashtable enumeration at each level, not insertion order.
     */
    public Vector selectAllRows() throws MemoryDBException
    {
        Vector lResult = new Vector();
        appendAllRows( lResult, indexData);
        return lResult;
    }
    
    private void appendAllRows( Vector pVector, Hashtable pHash)
    {
        Enumeration lEnum = pHash.keys();
        Object lKey;
        Object lValue;
        
        while( lEnum.hasMoreElements())
        {
            lKey = lEnum.nextElement();
            lValue = pHash.get( lKey);
            if( lValue instanceof Vector)
            {
                pVector.addAll( (Vector) lValue);
            }
            else if( lValue instanceof Hashtable)
            {
                appendAllRows( pVector, (Hashtable) lValue);
            }
            else if( lValue instanceof IMemoryTableRow)
            {
                pVector.add( lValue);
            }
        }
    }
    
    /**
     * The path is created as needed. A unique index throws if the full key already holds a row,
     * listing each key value in the message. A non-unique index appends to the key's Vector
     * without checking, so the same row object can end up there twice.
     */
    public void addRow( IMemoryTableRow pMemoryTableRow) throws MemoryDBException
    {
        Object[] lFilterValues = getColumnValues( pMemoryTableRow);
        Hashtable lHash = getLeafPage( lFilterValues, true);
        Object lObject = null;

        if( lFilterValues[ lFilterValues.length - 1] == null)
            throw new MemoryDBException( "Null filter used to query index : " + indexName);
        
        lObject = lHash.get( lFilterValues[ lFilterValues.length - 1]);
        if( isUnique)
        {
            if( lObject != null)
            {
                StringBuffer lMessage = new StringBuffer();
                lMessage.append( "Unique Index Violation : " + indexName + ":");
                for( Object lFilter: lFilterValues)
                    lMessage.append( lFilter).append( ",");
                throw new MemoryDBException( lMessage.toString());
            }
            lHash.put( lFilterValues[ lFilterValues.length - 1], pMemoryTableRow);
        }
        else
        {
            if( lObject == null)
            {
                lObject = new Vector();
                lHash.put( lFilterValues[ lFilterValues.length - 1], lObject);
            }
            ((Vector) lObject).add( pMemoryTableRow);
        }
    }
    
    /**
     * No row is passed for comparison, so every row under the given key or prefix is removed: a
     * full key empties that key's entry, and a prefix unhooks the whole subtree.
     */
    public Vector deleteRow( Object[] pFilterValues) throws MemoryDBException
    {
        Object[] lFilterValues = getColumnValues( pFilterValues);
        return getSetLeafNode( lFilterValues, null, true, false);
    }
    
    /**
     * Matches by this row's key values, so it also removes other rows that share the same key.
     */
    public Vector deleteRow( IMemoryTableRow pMemoryTableRow) throws MemoryDBException
    {
        Object[] lFilterValues = getColumnValues( pMemoryTableRow);
        return getSetLeafNode( lFilterValues, null, true, false);
    }
    
    /**
     * With pExact true only this row object is removed, and other rows with the same key stay in
     * place.
     */
    public Vector deleteRow( IMemoryTableRow pMemoryTableRow, boolean pExact) throws MemoryDBException
    {
        Object[] lFilterValues = getColumnValues( pMemoryTableRow);
        return getSetLeafNode( lFilterValues, pMemoryTableRow, true, pExact);
    }
    
    /**
     * Reads one value per index column, by name when columnNames is set and otherwise by position,
     * and then normalizes them.
     */
    private Object[] getColumnValues(IMemoryTableRow pMemoryTableRow)
    {
        Object[] lValues = new Object[columnCount];
        for( int lPtr = 0; lPtr < columnCount; lPtr ++)
        {
        	if(columnNames != null)
        	{
        		lValues[lPtr] = pMemoryTableRow.getColumnValue(columnNames[lPtr]);
        	}
        	else
        	{
        		lValues[lPtr] = pMemoryTableRow.getColumnValue(columnIndexes[lPtr]);
        	}
        }
        
        return getColumnValues( lValues);
    }
    
    /**
     * Uppercases in place, so the caller's array is both changed and returned.
     */
    private Object[] getColumnValues(Object[] pColumnValues)
    {
        boolean[] lIgnoreCase = null;
        int lColumnCount = pColumnValues.length;
        
        // When no flags are stored, a column is marked for uppercasing only if the manager is
        // case-insensitive, the value was supplied and it is a String; for two columns and values
        // {"ab"} the flags are [true, false].
        if( ignoreCase == null)
        {
        	lIgnoreCase = new boolean[ columnCount];
        	// Creates and initializes the manager on first use if it does not exist yet.
        	boolean lCaseInsensitive = MemoryDBManager.getInstance().IsCaseInSensitive();
	    	for( int lPtr = 0; lPtr < columnCount; lPtr ++)
	    	{
	    		lIgnoreCase[ lPtr] = (lCaseInsensitive && 
	    								lPtr < lColumnCount && 
	    								pColumnValues[ lPtr] != null && 
	    								pColumnValues[ lPtr] instanceof String);
	    	}
        }
        else
        	lIgnoreCase = ignoreCase;
        
    	// With case-insensitivity on and two columns, a one-value lookup computes [true, false]
    	// without caching it, while the first full-key call, such as addRow, fixes the flags for
    	// all later calls, including turning uppercasing off for a column whose first value was
    	// not a String.
    	for( int lPtr = 0; lPtr < lColumnCount; lPtr ++)
    		if( lIgnoreCase[ lPtr] && pColumnValues[lPtr] != null)
				pColumnValues[ lPtr] = ((String) pColumnValues[lPtr]).toUpperCase();
    	
    	// Store the ignore case flags, only if the user was not passed an index level
    	// flag specification or if the ignore case settings used to determine the index
    	// was the one passed as input
    	if( ignoreCase == null && 
        	( MemoryDBManager.getInstance().IsCaseInSensitive() == false ||
        	lColumnCount == columnCount))
    		ignoreCase = lIgnoreCase;
    	
        return pColumnValues;
    }
    
    public String getIndexName()
    {
        return indexName;
    }

    /**
     * Prints the column names when columnIndexes is null, and otherwise the positions.
     */
    public void dbgPrint( String pMessage)
    {
        System.out.println( "-----------------------------");
        System.out.println( pMessage);
        System.out.println( "IndexName : " + indexName +
                            " Unique : " + ( isUnique ? "Yes" : "No") +
                            " ColCount : " + columnCount);
        System.out.print( "Index Columns:");
        for(int lPtr = 0; lPtr < columnCount; lPtr ++)
            System.out.print( ( columnIndexes == null ? 
                    columnNames[lPtr] : 
                    ( "" + columnIndexes[lPtr])) + ",");
        System.out.println( "");
        System.out.println( "IndexData : " + indexData);
    }
    
    
    /**
     * Builds a non-unique index on id and deptid, adds five rows, then looks up with only the
     * first column, which takes the prefix path and returns a single row found under that id.
     */
    public static void main( String[] args) throws MemoryDBException
    {
        MemoryIndex mi = new MemoryIndex( "idx1", false, new String[] {"id","deptid"});
        TestRow a = new TestRow( new Long(1), "one", new Long(1001), new Long(11));
        mi.addRow( a);
        TestRow b = new TestRow( new Long(1), "two", new Long(1002), new Long(11));
        mi.addRow( b);
        TestRow c = new TestRow( new Long(2), "three", new Long(1001), new Long(11));
        mi.addRow( c);
        TestRow d = new TestRow( new Long(2), "four", new Long(1002), new Long(22));
        mi.addRow( d);
        TestRow e = new TestRow( new Long(2), "five", new Long(1003), new Long(22));
        mi.addRow( e);
        mi.dbgPrint( "After add row 2");
        
        System.out.println( "SElect rows " + mi.selectSingleRow( new Object[] {new Long(1)}));
    }
}
