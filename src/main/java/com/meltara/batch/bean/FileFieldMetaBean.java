/*
 * Describes one field of an input record: how the validator should parse it, check it and where to
 * store it. The description covers the type code, the mandatory flag, the bounds, an extra
 * validation number, the destination slot and type, the date format, the target bean key and an
 * optional regex. The shorter constructors pass down to the full one, supplying null for what they
 * omit. After construction only the date format can change.
 */
package com.meltara.batch.bean;

import java.util.regex.Pattern;

/**
 * This bean holds meta data information of records in a file.
 * Holds information like field name, data type, max value,
 * min value, etc.
 */
public class FileFieldMetaBean {
	
	/**
	 * Type codes read through getDataType and getDestinationDataType; the validator's switch has
	 * no case for DATE or TIME, so fields with those codes fall to its default and are neither
	 * checked nor stored.
	 */
	public static final int DATATYPE_STRING     = 1;
	public static final int DATATYPE_LONG       = 2;
	public static final int DATATYPE_DOUBLE     = 3;
	public static final int DATATYPE_DATE       = 4;
	public static final int DATATYPE_TIME       = 5;
	public static final int DATATYPE_DATETIME   = 6;
	public static final int DATATYPE_BIGDECIMAL = 10;
	
	/**
	 * The validator applies patterns with matcher().matches(), so the whole value must match; for
	 * example PATTERN_NUM accepts "123" but rejects "12a".
	 */
	public static final Pattern PATTERN_ALPHA         = Pattern.compile("[A-Za-z\\x20]+");
	public static final Pattern PATTERN_NUM         = Pattern.compile("[0-9]+");
	public static final Pattern PATTERN_ALPHANUM    = Pattern.compile("[A-Za-z0-9\\x20]+");
	public static final Pattern PATTERN_PAN         = Pattern.compile("[A-Z]{5}\\d{4}[A-Z]{1}");
	public static final Pattern PATTERN_EMAIL       = Pattern.compile("[a-zA-Z0-9._-]+@([a-zA-Z0-9.-]+\\.)+[a-zA-Z0-9.-]{2,4}");
	public static final Pattern PATTERN_WEBSITE     = Pattern.compile("[-a-zA-Z0-9@:%._\\+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*)");

	private String fieldName;
	private int    dataType;
	private boolean mandatory;
	/**
	 * Bounds must be the class the validator casts them to: Long for STRING fields (lengths in
	 * characters) and LONG fields, Double for DOUBLE and BIGDECIMAL fields.
	 */
	private Comparable maxValue;
	private Comparable minValue;
	
	/**
	 * Meaning depends on type: for STRING, 1 upper-cases and -1 lower-cases the trimmed value; for
	 * DOUBLE and BIGDECIMAL it is the largest allowed count of digits after the point, and also
	 * the power of ten used when storing into a long slot.
	 */
	private int    otherValidation;
	
	/**
	 * Slot in the target GenericBean that receives the parsed value; a negative index means
	 * validate only and store nothing.
	 */
	private int  destinationIndex;
	
	/**
	 * Consulted only for LONG fields: DATATYPE_DATETIME makes the validator store the number as a
	 * Timestamp of epoch milliseconds.
	 */
	private int  destinationDataType;
	
	/**
	 * Used for DATETIME fields; when null the validator falls back to its default format list.
	 */
	private String dateFormat;
	/**
	 * Selects which bean in the validator's map receives this field; when empty the validator uses
	 * its first key instead.
	 */
	private String beanMessageCode;
	private Pattern pattern;
	
	public FileFieldMetaBean(String pFieldName, int pDataType, boolean pMandatory,
			Comparable pMaxValue, Comparable pMinValue, int pOtherValidation,
			int pDestinationIndex, int pDestinationDataType) {
		
		// Leaves the message code, date format and pattern null.
		this(pFieldName, pDataType, pMandatory, pMaxValue, pMinValue, pOtherValidation, pDestinationIndex, pDestinationDataType, null, null);
	
	}
	
	public FileFieldMetaBean(String pFieldName, int pDataType, boolean pMandatory,
			Comparable pMaxValue, Comparable pMinValue, int pOtherValidation, 
			int pDestinationIndex, int pDestinationDataType, String pDateFormat) {
		
		this(pFieldName, pDataType, pMandatory, pMaxValue, pMinValue, pOtherValidation, pDestinationIndex, pDestinationDataType, null, pDateFormat);
	
	}
	
	public FileFieldMetaBean(String pFieldName, int pDataType, boolean pMandatory,
			Comparable pMaxValue, Comparable pMinValue, int pOtherValidation, 
			int pDestinationIndex, int pDestinationDataType, String pBeanMessageCode, String pDateFormat) {
	
		this(pFieldName, pDataType, pMandatory, pMaxValue, pMinValue, pOtherValidation, pDestinationIndex, pDestinationDataType, pBeanMessageCode, pDateFormat, null);
		
	}
	
	public FileFieldMetaBean(String pFieldName, int pDataType, boolean pMandatory,
			Comparable pMaxValue, Comparable pMinValue, int pOtherValidation, 
			int pDestinationIndex, int pDestinationDataType, String pBeanMessageCode, String pDateFormat, Pattern pPattern) {
	
		fieldName = pFieldName;
		dataType  = pDataType;
		mandatory = pMandatory;
		maxValue  = pMaxValue;
		minValue  = pMinValue;
		otherValidation = pOtherValidation;
		
		destinationIndex = pDestinationIndex;
		destinationDataType = pDestinationDataType;
		
		dateFormat = pDateFormat;
		beanMessageCode = pBeanMessageCode;
		
		pattern = pPattern;
		
	}

	public int getDataType() {
		return dataType;
	}

	public String getFieldName() {
		return fieldName;
	}
	
	public boolean isMandatory() {
		return mandatory;
	}

	public Comparable getMaxValue() {
		return maxValue;
	}

	public Comparable getMinValue() {
		return minValue;
	}

	public int getOtherValidation() {
		return otherValidation;
	}
	
	public int getDestinationIndex() {
		return destinationIndex;
	}

	public int getDestinationDataType() {
		return destinationDataType;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public String getBeanMessageCode() {
		return beanMessageCode;
	}

	public Pattern getPattern() {
		return pattern;
	}

	/**
	 * The only setter; all other properties are fixed once constructed.
	 */
	public void setDateFormat(String pDateFormat) {
		dateFormat = pDateFormat;
	}
	
}
