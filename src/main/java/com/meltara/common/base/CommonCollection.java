/*
 * Holds beans of one class in up to two stores chosen at construction: a Hashtable keyed by
 * primary key (indexed) and a Vector in insertion order (list). add writes to whichever stores
 * exist, so the two stay parallel. Reads by key use the table, while reads by position, sorting
 * and string output use the vector. The fill methods create beans by reflection from the bean
 * class and populate them from a servlet request, a command request, a ~-separated message or a
 * JDBC result set, stopping early if a bean cannot be created.
 */
package com.meltara.common.base;

import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class CommonCollection
{

    //-------------------------------------------------------------------------
    // ATTRIBUTES
    //-------------------------------------------------------------------------
    private Hashtable keyedCollection;

    private Vector orderedCollection;

    private Class beanClass;

    private boolean list;

    private boolean indexed;

    //-------------------------------------------------------------------------
    // CONSTRUCTORS
    //-------------------------------------------------------------------------
    public CommonCollection(Class pBeanClass)
    {
        this(pBeanClass, true, true);
    }

    /**
     * With both flags false neither store exists: adds are dropped, size is 0 and lookups return
     * null.
     */
    public CommonCollection(Class pBeanClass, boolean pList, boolean pIndexed)
    {
        beanClass = pBeanClass;
        list = pList;
        indexed = pIndexed;
        if (list)
        {
            orderedCollection = new Vector();
        }
        if (indexed)
        {
            keyedCollection = new Hashtable();
        }
    }

    //-------------------------------------------------------------------------
    // PUBLIC METHODS
    //-------------------------------------------------------------------------
    public ICommonBean getNewBean()
    {
        // Needs a public no-argument constructor; any failure, including a class that is not an
        // ICommonBean, gives null, which the fill loops treat as a stop signal.
        try
        {
            return (ICommonBean) beanClass.newInstance();
        }
        catch (Exception lException)
        {
            return null;
        }
    }

    public void add(ICommonBean pEntity)
    {
        String lKey = pEntity.getPrimaryKey();
        add(lKey, pEntity);
    }

    /**
     * Hashtable rejects a null key or bean, so an indexed collection throws NullPointerException
     * on those. A repeated key replaces the table entry but the vector keeps both beans, so the
     * two stores can then differ in size.
     */
    public void add(String pKey, ICommonBean pEntity)
    {
        if (keyedCollection != null)
        {
            keyedCollection.put(pKey, pEntity);
        }
        if (orderedCollection != null)
        {
            orderedCollection.add(pEntity);
        }
    }

    /**
     * The table lookup uses the exact key, while the vector is searched with a case-insensitive
     * match on primary key and only its first match is removed; pKey must be a String when the
     * collection is a list.
     */
    public void remove(Object pKey)
    {
        if (keyedCollection != null && keyedCollection.containsKey(pKey))
        {
            keyedCollection.remove(pKey);
        }
        if (orderedCollection != null)
        {
            ICommonBean lTempKeyedEntity;
            for (int lCount = 0; lCount < orderedCollection.size(); lCount++)
            {
                lTempKeyedEntity = (ICommonBean) orderedCollection.elementAt(lCount);
                if (lTempKeyedEntity != null && lTempKeyedEntity.getPrimaryKey().equalsIgnoreCase((String) pKey))
                {
                    orderedCollection.remove(lCount);
                    break;
                }
            }
        }
    }

    public ICommonBean getBean(Object pKey)
    {
        if (keyedCollection == null)
        {
            return null;
        }

        return (ICommonBean) keyedCollection.get(pKey);
    }

    public ICommonBean getBean(int pIndex)
    {
        if (orderedCollection == null)
        {
            return null;
        }

        // An index at or past the end gives null rather than an exception.
        if (pIndex < orderedCollection.size())
        {
            return (ICommonBean) orderedCollection.elementAt(pIndex);
        }

        return null;
    }

    public void clear()
    {
        if (keyedCollection != null)
        {
            keyedCollection.clear();
        }
        if (orderedCollection != null)
        {
            orderedCollection.removeAllElements();
        }
    }

    /**
     * Enumerates the table's values, in no set order; null when the collection is not indexed.
     */
    public Enumeration elements()
    {
        if (keyedCollection != null)
        {
            return keyedCollection.elements();
        }

        return null;
    }

    /**
     * Counts the vector when present, since it keeps duplicates; otherwise counts the table.
     */
    public int size()
    {
        if (orderedCollection != null)
        {
            return orderedCollection.size();
        }

        if (keyedCollection != null)
        {
            return keyedCollection.size();
        }
        return 0;
    }

    public boolean contains(ICommonBean pKeyedEntity)
    {
        if (keyedCollection == null)
        {
            return false;
        }

        // Checks the beans stored as values, not the keys.
        return keyedCollection.contains(pKeyedEntity);
    }

    public boolean containsKey(String pKey)
    {

        if (keyedCollection == null)
        {
            return false;
        }

        return keyedCollection.containsKey(pKey);
    }

    /**
     * Fills up to pRowCount beans, passing each its row number as a string suffix ("0", "1", ...)
     * so it can read its own row of request fields; returns how many were added.
     */
    public int fill(HttpServletRequest pRequest, int pRowCount, UserFormatsBean pUserPreferenceBean)
    {
        ICommonBean lKeyedEntity = null;
        int lFillCount = 0;

        for (int lPtr = 0; lPtr < pRowCount; lPtr++)
        {
            lKeyedEntity = getNewBean();
            if (lKeyedEntity == null)
            {
                break;
            }
            lKeyedEntity.fill(pRequest, lPtr + "", pUserPreferenceBean);
            add(lKeyedEntity);
            lFillCount++;
        }
        return lFillCount;
    }

    public int fill(CommandRequest pRequest, int pRowCount, UserFormatsBean pUserPreferenceBean)
    {
        ICommonBean lKeyedEntity = null;
        int lFillCount = 0;

        for (int lPtr = 0; lPtr < pRowCount; lPtr++)
        {
            lKeyedEntity = getNewBean();
            if (lKeyedEntity == null)
            {
                break;
            }
            lKeyedEntity.fill(pRequest, lPtr + "", pUserPreferenceBean);
            add(lKeyedEntity);
            lFillCount++;
        }
        return lFillCount;
    }

    /**
     * Splits the message into records on ~ and skips the first pOffset of them; for example, if
     * "a~b~c" splits into a, b and c, offset 1 fills two beans from b and c.
     */
    public int fill(String pMessage, UserFormatsBean pUserPreferenceBean, int pOffset)
    {
        String[] lRecords = CommonUtilities.splitString(pMessage, "~");
        ICommonBean lKeyedEntity = null;
        int lFillCount = 0;
        for (int lPtr = pOffset; lPtr < lRecords.length; lPtr++)
        {
            lKeyedEntity = getNewBean();
            if (lKeyedEntity == null)
            {
                break;
            }
            lKeyedEntity.fill(lRecords[lPtr], pUserPreferenceBean);
            add(lKeyedEntity);
            lFillCount++;
        }
        return lFillCount;
    }

    public int fill(ResultSet pResultSet) throws SQLException
    {
        ICommonBean lKeyedEntity = null;
        int lFillCount = 0;
        GenericBean lGenericBean;
        ResultSetMetaData lResultSetMetaData;
        int lColumnCount;
        boolean lFirst = true;
        int[] lFieldIds = null;
        while (pResultSet.next())
        {
            lKeyedEntity = getNewBean();
            if (lKeyedEntity == null)
            {
                break;
            }
            // The column mapping is worked out once, from the first row's bean, and reused for
            // every later row.
            if (lFirst)
            {
                if (lKeyedEntity instanceof GenericBean)
                {
                    lGenericBean = (GenericBean) lKeyedEntity;
                    lResultSetMetaData = pResultSet.getMetaData();
                    lColumnCount = pResultSet.getMetaData().getColumnCount();
                    lFieldIds = new int[lColumnCount];
                    for (int lPtr = 0; lPtr < lColumnCount; lPtr++)
                    {
                        // JDBC columns are numbered from 1, hence lPtr + 1. A negative id means
                        // the column name matched no field, so the column label is tried next;
                        // with 3 columns, lFieldIds gets 3 ids in column order.
                        lFieldIds[lPtr] = lGenericBean.getFieldId(lResultSetMetaData.getColumnName(lPtr + 1));
                        if (lFieldIds[lPtr] < 0)
                        {
                            lFieldIds[lPtr] = lGenericBean.getFieldId(lResultSetMetaData.getColumnLabel(lPtr + 1));
                        }
                    }
                }
                lFirst = false;
            }
            // Only GenericBean rows use the precomputed ids; other bean types read the row
            // themselves.
            if (lFieldIds != null)
            {
                ((GenericBean) lKeyedEntity).fill(pResultSet, lFieldIds);
            }
            else
            {
                lKeyedEntity.fill(pResultSet);
            }
            add(lKeyedEntity);
            lFillCount++;
        }
        return lFillCount;
    }

    public boolean isIndexed()
    {
        return indexed;
    }

    /**
     * Like setList, this changes only the flag; the stores created in the constructor are neither
     * created nor dropped.
     */
    public void setIndexed(boolean indexed)
    {
        this.indexed = indexed;
    }

    public boolean isList()
    {
        return list;
    }

    public void setList(boolean list)
    {
        this.list = list;
    }

    public Hashtable getKeyedCollection()
    {
        return keyedCollection;
    }

    public Vector getOrderedCollection()
    {
        return orderedCollection;
    }
    
    /**
     * Requires list mode and GenericBean elements. Each bean's text is followed by ~, the last one
     * too, so two beans give "A~B~"; a null or empty field list uses each bean's full form.
     */
    public String getAsString(UserFormatsBean pUserFormatsBean,int[] pFieldIds)
    {
        StringBuffer lResponse = new StringBuffer();
        GenericBean lGenericBean;
        for(int lPtr=0;lPtr < orderedCollection.size();lPtr++)
        {
            lGenericBean = (GenericBean) orderedCollection.get(lPtr);
            if (pFieldIds == null || pFieldIds.length == 0)
            {
                lResponse.append(lGenericBean.getAsString(pUserFormatsBean));
            }
            else
            {
                lResponse.append(lGenericBean.getAsString(pUserFormatsBean,pFieldIds));                
            }
            lResponse.append("~");
        }
        return lResponse.toString();
    }
    
    /**
     * The field mask is chosen once, on the first bean, as either the caller's list or that bean's
     * default mask, and is used for every row; a null or empty separator falls back to |.
     */
    public String getAsStringWoHeader(UserFormatsBean pUserFormatsBean,String pColumnSeperator,int[] pFieldIds)
    {
        StringBuffer lResponse = new StringBuffer();
        GenericBean lGenericBean;
        int[] lFieldIds = null;
        int lSize = orderedCollection.size();
        if (pColumnSeperator == null || pColumnSeperator.length() == 0)
        {
            pColumnSeperator = "|";                
        }
        for(int lPtr=0;lPtr < lSize;lPtr++)
        {
            lGenericBean = (GenericBean) orderedCollection.get(lPtr);
            if (lFieldIds == null)
            {
                if (pFieldIds == null || pFieldIds.length == 0)
                {
                    lFieldIds = lGenericBean.getDefaultFieldMask();
                }
                else
                {
                    lFieldIds = pFieldIds;
                }
            }
            lResponse.append(lGenericBean.getAsStringWoHeader(pUserFormatsBean,pColumnSeperator,lFieldIds));
            lResponse.append("~");
        }
        return lResponse.toString();
    }
    
    /**
     * Reorders only the vector; the table is unaffected, and without list mode nothing happens.
     */
    public void sort(int[] pFieldId,boolean pAscending)
    {
        if (orderedCollection != null)
        {
            GenericBeanComparer lGenericBeanComparer = new GenericBeanComparer(pFieldId,pAscending);
            Collections.sort(orderedCollection,lGenericBeanComparer);
        }
    }
}
