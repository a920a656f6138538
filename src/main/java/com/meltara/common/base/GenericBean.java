/*
 * Holds one record as a fixed array of field values whose names and type codes come from subclass
 * hooks, and converts it to and from HTTP and command request parameters, maps, pipe-separated
 * messages, JDBC rows, a compact binary layout and SQL fragments. Every converter walks the
 * parallel arrays fields, fieldNames and fieldDataTypes by index, in many cases through an array
 * of field ids that selects and orders the fields, with negative ids skipped in several paths.
 * Type codes drive parsing and formatting: 1 String, 2 Long, 3 Double, 4, 5 and 6 Timestamp (shown
 * as date-time, date and time), 10 BigDecimal. The message code leads each message and binary
 * image and is replaced when one is read. backup, rollback and commit keep a second bean as an
 * undo copy.
 */
package com.meltara.common.base;

import com.meltara.common.memdb.IMemoryTableRow;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;
import com.meltara.common.utilities.FormatHelper;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Base for record beans: a subclass supplies field names, type codes, a message code and a factory
 * for fresh instances, and inherits every conversion below; ordering goes by primary key through
 * compareTo.
 */
public abstract class GenericBean implements ICommonBean,IMemoryTableRow, IMessageBean, Comparable{
    /* This bit indicates if the field is null or not */
    public final static byte FIELD_NULL = -1;
    /**
     * One marker byte precedes each field in the binary image; on reading, only FIELD_NULL means
     * null and any other byte means a value follows.
     */
    public final static byte FIELD_NOTNULL = 0;

    /**
     * These initializers run while GenericBean is being constructed, before any subclass
     * constructor or field initializer, so the overridden hooks must not rely on subclass instance
     * state; the values array is sized from the names and starts all null.
     */
    protected Object[] fields = new Object[getFieldNames().length];
    
    protected String[] fieldNames = getFieldNames();
    
    /**
     * Must be parallel to fieldNames with one type code per field, since every loop indexes both
     * arrays with the same position.
     */
    protected int[] fieldDataTypes = getFieldDataTypes();
    
    /**
     * Starts as the subclass's code but is overwritten by setActualMessageCode, by the
     * message-reading fill methods and by readFromByteArray, so it can differ from
     * getMessageCode().
     */
    protected String messageCode = getMessageCode();
    
    /**
     * Undo copy created lazily by backup() through getNewBean() and reused on every later backup.
     */
    protected GenericBean backupBean = null;
    
    /**
     * Stores the reference as given with no check against the field's type code; a mismatched
     * object surfaces later as a ClassCastException in the casts of copyToByteArray or
     * getFieldForDisplay.
     */
    public void setField(Object pObject, int pPos){
        fields[pPos] = pObject;
    }
    
    public Object getField(int pPos){
        return fields[pPos];
    }
    
	/**
	 * Setter method for messageCode
	 * @param pMessageCode The messageCode to set.
	 */
	public void setActualMessageCode(String pMessageCode) {
		messageCode = pMessageCode;
	}

	/**
	 * Getter method for messageCode
	 * @return Returns the messageCode.
	 */
	public String getActualMessageCode() {
		return messageCode;
	}

    /**
     * Each field is looked up first by name plus suffix and then by message code, field index and
     * suffix; for code MC, field 2 and suffix _1 the fallback key is MC22_1... precisely "MC" + 2
     * + "_1", that is MC2_1. The raw text, possibly null, is parsed according to the field's type
     * code.
     */
    public void fill(HttpServletRequest pRequest, String pSuffix, UserFormatsBean pUserFormatsBean){
        if (pSuffix == null) pSuffix = "";
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
        String lMessageCode = getMessageCode();
        for (int lPtr=0; lPtr < fieldNames.length; lPtr++){
            // A null suffix was replaced by an empty string above, so the lookup key is never the
            // field name followed by the text "null".
            String lValue = pRequest.getParameter(fieldNames[lPtr]+pSuffix);
            if (lValue == null) lValue = pRequest.getParameter(lMessageCode+lPtr+pSuffix);
            fields[lPtr] = FormatHelper.getObject(lValue, pUserFormatsBean, fieldDataTypes[lPtr]);        
        }
    }

    /**
     * Same lookup order as the request version, but map values may be any object: a non-String
     * such as a Long 42 is turned into the text "42" and then parsed by the field's type code.
     */
    public void fill(Map<String, Object> pMap, String pSuffix, UserFormatsBean pUserFormatsBean) {
        if (pSuffix == null) pSuffix = "";
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
        String lMessageCode = getMessageCode();
        for (int lPtr=0; lPtr < fieldNames.length; lPtr++){
            Object lObject = pMap.get(fieldNames[lPtr]+pSuffix);
            if (lObject == null) lObject = pMap.get(lMessageCode+lPtr+pSuffix);
            String lValue = lObject == null ? null : (lObject instanceof String ? (String) lObject : lObject.toString());
            fields[lPtr] = FormatHelper.getObject(lValue, pUserFormatsBean, fieldDataTypes[lPtr]);        
        }
    }

    /**
     * Adds a third lookup keyed by the current messageCode field, which matters when that code was
     * changed by setActualMessageCode or by reading a message and no longer equals
     * getMessageCode().
     */
    public void fill(CommandRequest pRequest, String pSuffix, UserFormatsBean pUserFormatsBean){
        if (pSuffix == null) pSuffix = "";
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
        String lMessageCode = getMessageCode();
        for (int lPtr=0; lPtr < fieldNames.length; lPtr++){
            String lValue = pRequest.getParameter(fieldNames[lPtr]+pSuffix);
            if (lValue == null) lValue = pRequest.getParameter(lMessageCode+lPtr+pSuffix);
        	if (lValue == null) lValue = pRequest.getParameter(getActualMessageCode()+lPtr+pSuffix);
            fields[lPtr] = FormatHelper.getObject(lValue, pUserFormatsBean, fieldDataTypes[lPtr]);        
        }
    }

    /**
     * With no default mask the message is read positionally into every field; with a mask the
     * parts go to the listed field ids, so a subclass mask shapes reading here and writing in
     * getAsString(UserFormatsBean) the same way.
     */
    public void fill(String pMessage, UserFormatsBean pUserFormatsBean){
    	int lDefaultFieldMask[] = getDefaultFieldMask();
    	if (lDefaultFieldMask == null) {
	        String[] lFields = CommonUtilities.splitString(pMessage, "|");
	        fill(lFields, pUserFormatsBean);
    	}
    	else {
    		fill(pMessage, pUserFormatsBean, lDefaultFieldMask);
    	}
    }

    /**
     * Element 0 is the message code and element i+1 fills field i; extra elements are ignored and
     * fields without an element are set to null. Example: {"MC","a","b"} on a four-field bean sets
     * fields 0 and 1 and nulls fields 2 and 3.
     */
    public void fill(String[] pFields, UserFormatsBean pUserFormatsBean){
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
        messageCode = FormatHelper.getString(pFields[0], pUserFormatsBean);
        int lPtr = 0;
        int lCount = pFields.length - 1;
        // Caps the copy at the field count so surplus message parts cannot index past the fields
        // array.
        if (lCount > fieldNames.length) lCount = fieldNames.length; 
        for (; lPtr < lCount; lPtr++){
            fields[lPtr] = FormatHelper.getObject(pFields[lPtr+1], pUserFormatsBean, fieldDataTypes[lPtr]);
        }
        lCount = fieldNames.length;
        for (; lPtr < lCount; lPtr++){
            fields[lPtr] = null;
        }
    }
    
    /**
     * Part i+1 of the message goes to field pFieldIds[i]; fields not named in the id array keep
     * their current values rather than being cleared. Example: "MC|x|y" with ids {3,0,5} gives
     * lCount 2, so field 3 gets x, field 0 gets y and field 5 is untouched.
     */
    public void fill(String pMessage, UserFormatsBean pUserFormatsBean, int[] pFieldIds){
        String[] lFields = CommonUtilities.splitString(pMessage, "|");
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
        messageCode = FormatHelper.getString(lFields[0], pUserFormatsBean);
        int lFldPtr;
        int lCount = lFields.length - 1;        
        lCount = (lCount < pFieldIds.length) ? lCount : pFieldIds.length;
        for (int lPtr = 0; lPtr < lCount; lPtr++){
        	lFldPtr = pFieldIds[lPtr];
        	fields[lFldPtr] = FormatHelper.getObject(lFields[lPtr+1], pUserFormatsBean, fieldDataTypes[lFldPtr]);
        }
    }

    /**
     * Reads only the listed fields, each by its field name as the column label, and skips negative
     * ids; a type code outside the switch leaves that field as it was.
     */
    public void fill(ResultSet pResultSet, int[] pFieldIds) throws SQLException{
        int lFldPtr;
        for (int lPtr = 0; lPtr < pFieldIds.length; lPtr++){
            lFldPtr = pFieldIds[lPtr];
            if (lFldPtr < 0) continue;
            try{
                switch (fieldDataTypes[lFldPtr]){
                    case 1:
                        fields[lFldPtr] = pResultSet.getString(fieldNames[lFldPtr]);
                        break;
                    case 2:
                        fields[lFldPtr] = new Long(pResultSet.getLong(fieldNames[lFldPtr]));
                        break;
                    case 3:
                        fields[lFldPtr] = new Double(pResultSet.getDouble(fieldNames[lFldPtr]));
                        break;
                    case 4:
                    case 5:
                    case 6:
                        fields[lFldPtr] = pResultSet.getTimestamp(fieldNames[lFldPtr]);
                        break;
                    case 10:
                        fields[lFldPtr] = pResultSet.getBigDecimal(fieldNames[lFldPtr]);
                        break;
                }
                // getLong and getDouble return 0 for SQL NULL, so wasNull is what turns those
                // columns back into a null field instead of a zero.
                if (pResultSet.wasNull()) fields[lFldPtr] = null;
            }
            catch(SQLException e){
            }
        }
    }

    /**
     * Same column-by-name reading as the id version, applied to every field in declaration order.
     */
    public void fill(ResultSet pResultSet) throws SQLException{
        int lPtr;
        for (lPtr = 0; lPtr < fieldNames.length; lPtr++){
            try{
                switch (fieldDataTypes[lPtr]){
                    case 1:
                        fields[lPtr] = pResultSet.getString(fieldNames[lPtr]);
                        break;
                    case 2:
                        fields[lPtr] = new Long(pResultSet.getLong(fieldNames[lPtr]));
                        break;
                    case 3:
                        fields[lPtr] = new Double(pResultSet.getDouble(fieldNames[lPtr]));
                        break;
                    case 4:
                    case 5:
                    case 6:
                        fields[lPtr] = pResultSet.getTimestamp(fieldNames[lPtr]);
                        break;
                    case 10:
                        fields[lPtr] = pResultSet.getBigDecimal(fieldNames[lPtr]);
                        break;
                }
                if (pResultSet.wasNull()) fields[lPtr] = null;
            }
            catch(SQLException e){
            }
        }
    }

    /**
     * Uses the subclass default mask, so a bean written here can be read back by fill(String,
     * UserFormatsBean) with the same field layout.
     */
    public String getAsString(UserFormatsBean pUserFormatsBean){
        return getAsString(pUserFormatsBean, "|", getDefaultFieldMask());
    }
    
    public String getAsString(UserFormatsBean pUserFormatsBean, int[] pFieldIds){
        return getAsString(pUserFormatsBean, "|", pFieldIds);
    }

    /**
     * Passing null ids selects all fields in order while keeping the custom separator.
     */
    public String getAsString(UserFormatsBean pUserFormatsBean, String pColumnSeparator){
        return getAsString(pUserFormatsBean, pColumnSeparator, null);
    }

    /**
     * Formats the selected fields and puts name-to-text entries into the given map, or into a new
     * HashMap when none is given; the caller's map is changed in place. Negative ids and fields
     * whose formatted text is null add no entry.
     */
    public Map<String, Object> getAsMap(UserFormatsBean pUserFormatsBean, Map<String, Object> pMap, int[] pFieldIds){
    	Map<String, Object> lMap = pMap;
    	if (lMap == null) {
    		lMap = new HashMap<String, Object>();
    	}
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
        int lFldPtr;
        int lFldCount = (pFieldIds == null) ? fields.length : pFieldIds.length;
        for (int lPtr = 0; lPtr < lFldCount; lPtr++){
            lFldPtr = (pFieldIds == null) ? lPtr : pFieldIds[lPtr];
            String lFieldName = null;
            String lFieldValue = null;
            if (lFldPtr >= 0){
            	lFieldName = getFieldNames()[lFldPtr];
                lFieldValue = getFieldForDisplay(lFldPtr, pUserFormatsBean);
            }
        	
            if ((lFieldName != null) && (lFieldValue !=  null)) lMap.put(lFieldName, lFieldValue);
        }
        return lMap;
    }

    /**
     * copyToByteArray starts at offset 0, so the end offset it returns is also the image length;
     * the buffer must be large enough and must be backed by an accessible array, because array()
     * throws for buffers that have none.
     */
    public byte[] getAsBytes(ByteBuffer pEmptyBuffer){
    	int lLength = copyToByteArray(pEmptyBuffer, 0);
    	byte[] lBytes = new byte[lLength];
    	System.arraycopy(pEmptyBuffer.array(), 0, lBytes, 0, lLength);
    	return lBytes;
    }
    
    /**
     * Wraps the bytes without copying and reads from offset 0; the array must hold an image
     * written for a bean with the same field types in the same order.
     */
    public void setAsBytes(byte[] pBytes){
    	ByteBuffer lByteBuffer = ByteBuffer.wrap(pBytes);
    	readFromByteArray(lByteBuffer,0);
    }

    /* Layout: message code length (short) and bytes, then per field a null marker followed by the value; a BigDecimal travels as its text, like a String */
    public int copyToByteArray(ByteBuffer pBuffer, int pOffset){
        // Absolute puts are used throughout, so the buffer's position is never moved and the
        // returned offset is the only record of how much was written.
        int lFldCount = fields.length;
        int lOffset = pOffset;
        
        // getBytes() and new String(byte[]) both use the platform default charset, so an image
        // round-trips only between JVMs with the same default.
        byte[] lMsgCdBytes = messageCode.getBytes();
        int lMsgCdLen = lMsgCdBytes.length;
        pBuffer.putShort(lOffset,(short)lMsgCdLen);
        lOffset += 2;
        // Worked layout: code "AB", then a String "xy", then a Long gives a short 2 at offsets
        // 0-1, code bytes at 2-3, marker at 4, short 2 at 5-6, string bytes at 7-8, marker at 9,
        // eight long bytes at 10-17, and a return value of 18.
        for (int lPtr1 = 0; (lMsgCdLen > 0) && (lPtr1 < lMsgCdLen); lPtr1++,lOffset++) pBuffer.put(lOffset, lMsgCdBytes[lPtr1]);
        for (int lPtr = 0; lPtr < lFldCount; lPtr ++){
            if (fields[lPtr] == null){
                pBuffer.put(lOffset++,FIELD_NULL);
            }
            else{
                pBuffer.put(lOffset++,FIELD_NOTNULL);
                switch (fieldDataTypes[lPtr]){
                    case 10:
                    case 1:
                        // A BigDecimal is written as its toString text, and readFromByteArray
                        // rebuilds it with new BigDecimal on that text.
                        byte[] lBytes = fields[lPtr].toString().getBytes();
                        int lLen = lBytes.length;
                        pBuffer.putShort(lOffset,(short)lLen);
                        lOffset += 2;
                        for (int lPtr1 = 0; (lLen > 0) && (lPtr1 < lLen); lPtr1++,lOffset++) pBuffer.put(lOffset,lBytes[lPtr1]);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 2:
                        // Longs and all three Timestamp codes share the same eight-byte slot; a
                        // Timestamp is stored as its epoch milliseconds.
                        long lLongValue = 0l;
                        if (fieldDataTypes[lPtr]==2) {
                            lLongValue = ((Long)(fields[lPtr])).longValue();
                        } else {
                            lLongValue = ((Timestamp)(fields[lPtr])).getTime();
                        }
                        pBuffer.putLong(lOffset,lLongValue);
                        lOffset += 8;
                        break;
                    case 3:
                        pBuffer.putDouble(lOffset,((Double)(fields[lPtr])).doubleValue());
                        lOffset += 8;
                        break;
                }
            }
        }
        return(lOffset);
    }
    
    /**
     * Mirrors copyToByteArray field by field; the reader must use exactly the type codes used by
     * the writer, because the offsets depend on them and nothing in the image records the types.
     */
    public void readFromByteArray (ByteBuffer pBuffer, int pOffset){
        int lFldCount = fields.length;
        int lOffset = pOffset;
        short lMsgCdLen = pBuffer.getShort(lOffset);
        lOffset += 2;
        byte[] lMsgCdString = new byte[lMsgCdLen];
        for (int lPtr1 = 0; (lMsgCdLen > 0) && (lPtr1 < lMsgCdLen); lPtr1++,lOffset++) lMsgCdString[lPtr1] = pBuffer.get(lOffset);
        messageCode = new String(lMsgCdString);
        
        for (int lPtr = 0; lPtr < lFldCount; lPtr ++){
            byte lNullField = pBuffer.get(lOffset++);
            if (lNullField == FIELD_NULL){
                fields[lPtr]=null;
            }
            else{
                switch (fieldDataTypes[lPtr]){
                    case 10:
                    case 1:
                        short lLen = pBuffer.getShort(lOffset);
                        lOffset += 2;
                        byte[] lString = new byte[lLen];
                        for (int lPtr1 = 0; (lLen > 0) && (lPtr1 < lLen); lPtr1++,lOffset++) lString[lPtr1] = pBuffer.get(lOffset);
                        fields[lPtr] = fieldDataTypes[lPtr] == 10 ? new BigDecimal(new String(lString)) : new String(lString);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 2:
                        long lLongValue = 0l;
                        lLongValue = pBuffer.getLong(lOffset);
                        lOffset += 8;
                        if (fieldDataTypes[lPtr] == 2){
                            fields[lPtr] = new Long(lLongValue);
                        }
                        else {
                            Timestamp lTimestamp = null;
                            // A stored time of zero or less is read back as a null Timestamp even
                            // though the marker said not-null, so an epoch-0 value does not
                            // survive the round trip.
                            if (lLongValue > 0l){
                                lTimestamp = new Timestamp(lLongValue);
                            }
                            fields[lPtr] = lTimestamp;
                        }
                        break;
                    case 3:
                        fields[lPtr] = new Double(pBuffer.getDouble(lOffset));
                        lOffset += 8;
                        break;
                }
            }
        }        
    }

    /**
     * Like getAsString but with no message code in front and no size optimisation, so every
     * selected field produces one column.
     */
    public String getAsStringWoHeader(UserFormatsBean pUserFormatsBean, String pColumnSeparator, int[] pFieldIds){
        StringBuffer lMessage = new StringBuffer();
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
        int lFldPtr;
        int lFldCount = (pFieldIds == null) ? fields.length : pFieldIds.length;
        for (int lPtr = 0; lPtr < lFldCount; lPtr++){
            lFldPtr = (pFieldIds == null) ? lPtr : pFieldIds[lPtr];
            String lFieldValue = getFieldForDisplay(lFldPtr, pUserFormatsBean);
            if (lPtr > 0) lMessage.append(pColumnSeparator);
            lMessage.append(lFieldValue);
        }
        return lMessage.toString();
    }

    /**
     * Writes the message code, a separator, then the selected fields formatted for display; a
     * negative id gives an empty column. With size optimisation the trailing empty columns are
     * dropped: fields a, empty, b, empty, empty after code MC give MC|a||b, while without it the
     * result is MC|a||b||.
     */
    public String getAsString(UserFormatsBean pUserFormatsBean, String pColumnSeparator, int[] pFieldIds){
        StringBuffer lMessage = new StringBuffer();
        StringBuffer lTempBuffer = new StringBuffer();
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
        lMessage.append(FormatHelper.getDisplay(pUserFormatsBean.getStringFormat(), messageCode));
        lMessage.append(pColumnSeparator);
        int lFldPtr;
        int lFldCount = (pFieldIds == null) ? fields.length : pFieldIds.length;
        // The optimisation flag is a global setting read from DBHelper on every call, so the same
        // bean can produce different strings under different settings.
        boolean lOptimize = DBHelper.getInstance().isOptimizeMessageSize();
        for (int lPtr = 0; lPtr < lFldCount; lPtr++){
            lFldPtr = (pFieldIds == null) ? lPtr : pFieldIds[lPtr];
            String lFieldValue = null;
            if (lFldPtr >= 0) lFieldValue = getFieldForDisplay(lFldPtr, pUserFormatsBean);
            if (lOptimize){
                // Separators are held back until a non-empty value follows, so trailing empty fields are dropped
                if ((lFieldValue != null) && (lFieldValue.length() > 0)){
                    if (lTempBuffer.length() > 0) lMessage.append(lTempBuffer);
                    lMessage.append(lFieldValue);
                    lTempBuffer.setLength(0);
                }
                lTempBuffer.append(pColumnSeparator);
            }
            else{
                if (lFieldValue != null) lMessage.append(lFieldValue);
                if (lPtr < (lFldCount-1)) lMessage.append(pColumnSeparator);
            }
        }
        return lMessage.toString();
    }

    /**
     * Builds a change message against an older copy, always with the default formats and a pipe
     * separator. Fields up to the freeze id are always sent; others are sent only when non-null
     * and either the old value is null or compareTo differs. Returns null when no field past the
     * freeze id changed.
     */
    public String getAsString(GenericBean pOldGenericBean, int[] pFieldIds){
        StringBuilder lMessage = new StringBuilder();
        StringBuilder lTempBuffer = new StringBuilder();
        UserFormatsBean lUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
        lMessage.append(FormatHelper.getDisplay(lUserFormatsBean.getStringFormat(), messageCode));
        lMessage.append("|");
        Comparable lField;
        Comparable lOldField;
        int lFldPtr;
        int lTotFieldCnt = fields.length;
        int lFldCount = (pFieldIds == null) ? lTotFieldCnt : pFieldIds.length;
        int lFreezeFieldId = getFreezeFieldId();
        boolean lIsDuplicate = true;
        boolean lOptimize = DBHelper.getInstance().isOptimizeMessageSize();
        for (int lPtr = 0; lPtr < lFldCount; lPtr++){
            lFldPtr = (pFieldIds == null) ? lPtr : pFieldIds[lPtr];
            if ((lFldPtr >= 0) && (lFldPtr < lTotFieldCnt)) {
                lField = (Comparable)(fields[lFldPtr]);
                lOldField = (Comparable) pOldGenericBean.getField(lFldPtr);
            }
            else {
                lField = null;
                lOldField = null;
            }
            String lFieldValue = null;
            
            // A field that has become null since the old copy is not sent and shows as an empty
            // column, the same as an unchanged field. Example with freeze id 0: fields K, 5, x
            // against K, 5, y give MC|K||x; with y in both the result is null.
            if ((lFldPtr <= lFreezeFieldId) || ((lField != null) && ((lOldField == null) || (lField.compareTo(lOldField) != 0)))){
                lFieldValue = getFieldForDisplay(lFldPtr, lUserFormatsBean);
                if (lFldPtr > lFreezeFieldId) lIsDuplicate = false;
            }
            if (lOptimize){
                if ((lFieldValue != null) && (lFieldValue.length() > 0)){
                    if (lTempBuffer.length() > 0) lMessage.append(lTempBuffer);
                    lMessage.append(lFieldValue);
                    lTempBuffer.setLength(0);
                }
                lTempBuffer.append("|");
            }
            else{
                if (lFieldValue != null) lMessage.append(lFieldValue);
                if (lPtr < (lFldCount-1)) lMessage.append("|");
            }
        }
        if (lIsDuplicate){
            return null;
        }
        else{
            return lMessage.toString();
        }
    }

    /**
     * Returns null for an index outside the array instead of throwing, which is what lets the
     * string builders pass negative ids through here.
     */
    public String getFieldForDisplay(int pFieldIndex, UserFormatsBean pUserFormatsBean){
        if (pUserFormatsBean == null) pUserFormatsBean = CommonConstants.DEFAULT_FORMATS_BEAN;
        if ((pFieldIndex < 0) || (pFieldIndex >= fields.length)) return null;
        return(getFieldForDisplay(fields[pFieldIndex], fieldDataTypes[pFieldIndex], pUserFormatsBean));               
    }

    /**
     * Produces SQL literal text: a null value becomes the word null, Strings go through
     * DBHelper.formatString, the three Timestamp codes through formatDate, and Long, Double and
     * BigDecimal use toString. An index at or beyond the field count gives Java null.
     */
    public String getFieldForDatabase(int pFieldIndex){
        if (pFieldIndex >= fields.length) return null;
        int lDataType = fieldDataTypes[pFieldIndex];
        Object lFieldValue = fields[pFieldIndex];
        if (lFieldValue == null) return "null";
        String lString = null;
        if (lDataType == 1) {
            lString = DBHelper.getInstance().formatString((String)lFieldValue);
        }
        else if ((lDataType == 4) || (lDataType == 5) || (lDataType == 6)){
            lString = DBHelper.getInstance().formatDate((Timestamp)lFieldValue);
        }
        else {
            lString = lFieldValue.toString();
        }
        return lString;
    }
    
    /**
     * Chooses the display format from the type code and casts the value to the matching class; an
     * unknown type code gives null.
     */
    public String getFieldForDisplay(Object pData, int pDataType, UserFormatsBean pUserFormatsBean){
        String lFieldValue = null;
        switch (pDataType){
            case 1:
                lFieldValue = FormatHelper.getDisplay(pUserFormatsBean.getStringFormat(), (String)pData);
                break;
            case 2:
                lFieldValue = FormatHelper.getDisplay(pUserFormatsBean.getLongFormat(), (Long)pData);
                break;
            case 3:
                lFieldValue = FormatHelper.getDisplay(pUserFormatsBean.getDoubleFormat(), (Double)pData);
                break;
            case 4:
                lFieldValue = FormatHelper.getDisplay(pUserFormatsBean.getDateTimeFormat(), (Timestamp)pData);
                break;
            case 5:
                lFieldValue = FormatHelper.getDisplay(pUserFormatsBean.getDateFormat(), (Timestamp)pData);
                break;
            case 6:
                lFieldValue = FormatHelper.getDisplay(pUserFormatsBean.getTimeFormat(), (Timestamp)pData);
                break;
            case 10:
                lFieldValue = FormatHelper.getDisplay(pUserFormatsBean.getDoubleFormat(), (BigDecimal)pData);
                break;
        }
        return lFieldValue;
    }

    /**
     * Null or empty ids select every column with "*"; otherwise it joins the names of ids in range
     * with commas, skipping the rest. Example: ids {2,-1,0} over ID, NAME, PRICE give PRICE,ID; if
     * no id is in range the result is an empty string, not "*".
     */
    public String getSelectColumnsClause(int[] pFieldIds){
        int lCount = pFieldIds == null ? 0 : pFieldIds.length; 
        if (lCount == 0) return "*";
        StringBuffer lSelectColumnsClause = new StringBuffer();
        int lFieldCount = fieldNames.length;
        
        for (int lPtr = 0; lPtr < lCount; lPtr++){
            if ((pFieldIds[lPtr] >= 0) && (pFieldIds[lPtr] < lFieldCount)){
                if (lSelectColumnsClause.length() > 0) lSelectColumnsClause.append(",");
                lSelectColumnsClause.append(fieldNames[pFieldIds[lPtr]]);
            }
        }
        return lSelectColumnsClause.toString();
    }
    
    /**
     * Adds one " AND column = literal" term for every non-null field, so the result begins with "
     * AND " and must follow an existing condition; it is empty when all fields are null. Example:
     * ID 5 and NAME x give " AND ID = 5 AND NAME = " plus the formatted string.
     */
    public String getSQLFilterClause(){
        StringBuffer lFilterClause = new StringBuffer();
        int lCount = fields == null ? 0 : fields.length;
        DBHelper lDBHelper = DBHelper.getInstance();
        for (int lPtr = 0; lPtr < lCount; lPtr++){
            Object lFieldValue = fields[lPtr];
            if (lFieldValue != null){
                int lDataType = fieldDataTypes[lPtr];
                String lColumnName = fieldNames[lPtr];
                lFilterClause.append(" AND ").append(lColumnName).append(" = ");
                switch(lDataType){
                    case 1:
                        lFilterClause.append(lDBHelper.formatString((String) lFieldValue));
                        break;
                    case 2:
                    case 3:
                        lFilterClause.append(lFieldValue.toString());
                        break;
                    case 4:
                    case 5:
                    case 6:
                        lFilterClause.append(lDBHelper.formatDate((Timestamp) lFieldValue));
                        break;
                    default:
                        lFilterClause.append(lFieldValue.toString());
                        break;
                }
            }
        }
        return lFilterClause.toString();
    }

    /** Check if the bean meets the filter criteria
     * 
     * @throws NullPointerException
     * @throws ClassCastException
     */
    public boolean meetsFilter(FilterConditionMessageBean pFilterCriteriaBean){
        // A null criteria bean lets every row through.
        if (pFilterCriteriaBean == null) return true;
        Boolean lFlag = false;
        Comparable lFieldValue = null;
        
        lFieldValue = (Comparable)fields[pFilterCriteriaBean.getFieldId()];
        
        Comparable lCompareValue = null;
        
        // A non-negative value field id compares against another field of this same bean;
        // otherwise the criteria's constant value is used, and with neither the compare value
        // stays null.
        if (pFilterCriteriaBean.getValueFieldId() >= 0){
            lCompareValue = (Comparable)fields[pFilterCriteriaBean.getValueFieldId()];
        }
        else if (pFilterCriteriaBean.getValue() != null){
            lCompareValue = pFilterCriteriaBean.getValue();
        }
        
        // Operators: 1 equals, 2 not equals, 3 greater, 4 greater or equal, 5 less, 6 less or
        // equal. Equality treats two nulls as equal, 2 is true when exactly one side is null, the
        // ordering operators are false if either side is null, and any other code gives false.
        switch (pFilterCriteriaBean.getOperator()){
            case 1:
                if ((lFieldValue == null) && (lCompareValue == null)){
                    lFlag = true;
                }
                else if ((lFieldValue != null) && (lCompareValue != null) && (lFieldValue.equals(lCompareValue))) {
                    lFlag = true;
                }
                else{
                    lFlag = false;
                }
                break;
            case 2:
                if ((lFieldValue == null) && (lCompareValue == null)){
                    lFlag = false;
                }
                else if ((lFieldValue != null) && (lCompareValue != null) && (lFieldValue.equals(lCompareValue))) {
                    lFlag = false;
                }
                else{
                    lFlag = true;
                }
                break;
            case 3:
                if ((lFieldValue != null) && (lCompareValue != null)){
                    lFlag = lFieldValue.compareTo(lCompareValue) > 0;
                }
                else{
                    lFlag = false;
                }
                break;
            case 4:
                if ((lFieldValue != null) && (lCompareValue != null)){
                    lFlag = lFieldValue.compareTo(lCompareValue) >= 0;
                }
                else{
                    lFlag = false;
                }
                break;
            case 5:
                if ((lFieldValue != null) && (lCompareValue != null)){
                    lFlag = lFieldValue.compareTo(lCompareValue) <  0;
                }
                else{
                    lFlag = false;
                }
                break;
            case 6:
                if ((lFieldValue != null) && (lCompareValue != null)){
                    lFlag = lFieldValue.compareTo(lCompareValue) <= 0;
                }
                else{
                    lFlag = false;
                }
                break;
            
        }
        
        return lFlag.booleanValue();
    }
    
    /**
     * Only the values are cleared; the message code and any backup copy are kept.
     */
    public void clear(){
        for (int lPtr = 0; lPtr < fields.length; lPtr++) fields[lPtr] = null;
    }
    
    /**
     * Copies only the field references into a fresh instance from getNewBean, so mutable values
     * such as Timestamps are shared between the two beans.
     */
    public GenericBean cloneBean(){
        GenericBean lClonedBean = getNewBean();
        for (int lPtr = 0; lPtr < fields.length; lPtr++) lClonedBean.setField(fields[lPtr], lPtr);
        return lClonedBean;
    }
    
    /**
     * Matches the column name exactly, case included, unlike getFieldId, and returns the first
     * matching field's value or null when none matches.
     */
    public Object getColumnValue(String pColumnName){
        int lPtr;
        for (lPtr = 0; lPtr < fieldNames.length; lPtr++){
            if (pColumnName.equals(fieldNames[lPtr])){
                return fields[lPtr]; 
            }
        }
        return null;
    }

    /**
     * Case-insensitive match returning the first index found, or -1 when the name is unknown.
     */
    public int getFieldId(String pFieldName){
        int lPtr;
        for (lPtr = 0; lPtr < fieldNames.length; lPtr++){
            if (pFieldName.equalsIgnoreCase(fieldNames[lPtr])){
                return lPtr; 
            }
        }
        return -1;
    }

    public Object getColumnValue(int pColumnIndex){
        if (pColumnIndex >= fields.length) return null;
        return fields[pColumnIndex]; 
    }
    
    /*
     * (non-Javadoc)
     * @see com.meltara.common.memdb.IMemoryTableRow#backup()
     */
    public void backup() {
        // The undo copy is created once and then overwritten on each call, holding the same object
        // references as this bean.
        if (backupBean == null){
            backupBean = getNewBean();
        }
        for (int lPtr = 0; lPtr < fields.length; lPtr++){
            backupBean.setField(fields[lPtr],lPtr);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.meltara.common.memdb.IMemoryTableRow#rollback()
     */
    public void rollback() {
        // Does nothing if backup was never called. After commit the undo copy still exists but is
        // all null, so a rollback without a new backup sets every field to null.
        if (backupBean != null){
            for (int lPtr = 0; lPtr < fields.length; lPtr++){
                fields[lPtr] = backupBean.getField(lPtr);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.meltara.common.memdb.IMemoryTableRow#commit()
     */
    public void commit() {
        if (backupBean != null) backupBean.clear();
    }

    public String toString(){
        // Uses the default formats, comma separators and all fields, so the size optimisation can
        // drop trailing empty fields from this text as well.
        return super.toString() + "," + getAsString(null, ",");
    }

    /**
     * Compares the selected fields with CommonUtilities.compare and stops at the first difference;
     * negative ids are skipped, and an empty id array counts as equal.
     */
    public boolean equals(GenericBean pGenericBean, int[] pFieldIds){
        int lFldCount = pFieldIds == null ? fields.length : pFieldIds.length;
        int lFldPtr;
        boolean lEquals = true;
        for (int lPtr = 0; lEquals && (lPtr < lFldCount); lPtr++){
            lFldPtr = pFieldIds == null ? lPtr : pFieldIds[lPtr];
            if (lFldPtr >= 0){
                lEquals = CommonUtilities.compare(fields[lFldPtr], pGenericBean.getField(lFldPtr));
            }
        }
        return lEquals;
    }
    
    /** Fields up to this id are always sent in the response irrespective of duplicate or not
     * 
     */
    public int getFreezeFieldId(){
    	// Default of 0 means only field 0 is always repeated in change messages built by
    	// getAsString(GenericBean, int[]); subclasses raise it to send more key fields.
    	return 0;
    }
    
    public int compareTo(Object pGenericBean){
    	// Beans order by primary key; when either key is null the result is 0, so such a bean
    	// compares as equal to every other bean.
    	GenericBean lGenericBean = (GenericBean)pGenericBean;
    	if (lGenericBean.getPrimaryKey() != null && getPrimaryKey() != null) {
	    	return getPrimaryKey().compareTo(lGenericBean.getPrimaryKey());
    	}
    	else {
    		return 0;
    	}
    }
    
    /**
     * Copies references for the selected fields from the other bean; every id here must be a valid
     * non-negative index, as none are skipped.
     */
    public void copyFrom(GenericBean pGenericBean, int[] pFieldIds){
        int lFldCount = pFieldIds == null ? fields.length : pFieldIds.length;
        int lFldPtr;
        for (int lPtr = 0; lPtr < lFldCount; lPtr++){
            lFldPtr = pFieldIds == null ? lPtr : pFieldIds[lPtr];
            fields[lFldPtr] = pGenericBean.getField(lFldPtr);
        }
    }
    
    /** Field ids used by default when reading or building a message; null means all fields
     * 
     */
    public int[] getDefaultFieldMask(){
    	return null;
    }
    
    /** Print the name = value pairs of fields
     * 
     */
    public void debugPrint(){
        // Prints one name=value line per field to standard output, with raw values rather than
        // formatted ones.
        for (int lPtr=0; lPtr < fields.length; lPtr++){
            System.out.println(fieldNames[lPtr] + "=" + fields[lPtr]);
        }
    }
    
    public String getDebugString(){
        StringBuffer lStringBuffer = new StringBuffer();
        for (int lPtr=0; lPtr < fields.length; lPtr++){
            // Every pair, the last one included, is followed by a ^ separator.
            lStringBuffer.append(fieldNames[lPtr] + "=" + fields[lPtr]).append("^");
        }
        return lStringBuffer.toString();
        
    }
    
    /**
     * These hooks are called from the field initializers above during construction, and their
     * arrays must have equal lengths.
     */
    public abstract String[] getFieldNames();
    public abstract int[] getFieldDataTypes();
    abstract public GenericBean getNewBean();
    abstract public String getMessageCode();
    
}
