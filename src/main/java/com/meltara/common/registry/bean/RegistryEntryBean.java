package com.meltara.common.registry.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * This class is a bean object to correspond to the record in database table
 * REGISTRYENTRIES. Whenever a record has to be fetched from the database, we
 * will get that record in the form of this bean object.
 * 
 * @see GenericBean
 */
public class RegistryEntryBean extends GenericBean {
	/**
	 * Returned by getEntityName; it is a non-final static, so an assignment anywhere changes it
	 * for all instances.
	 */
	public static String ENTITY_NAME = "RegistryEntry";

	/**
	 * The message code for displaying related common messages.
	 */
	public static final String MESSAGE_CODE = "RegistryEntries";

	/**
	 * Codes stored in the REDataType column and named by getDatatTypeDescription. Each primitive
	 * and its Long twin are separate non-final statics, so reassigning one does not update the
	 * other.
	 */
	public static long DATATTYPE_STRUCTURE = 0;

	/**
	 * new Long always makes a distinct object. Compare these boxed values with equals: == against
	 * a Long read from the DataType slot is false unless this exact object was stored there.
	 */
	public static Long DATATTYPE_STRUCTURE_LONG = new Long(DATATTYPE_STRUCTURE);

	public static long DATATTYPE_STRING = 1;

	public static Long DATATTYPE_STRING_LONG = new Long(DATATTYPE_STRING);

	public static long DATATTYPE_LONG = 2;

	public static Long DATATTYPE_LONG_LONG = new Long(DATATTYPE_LONG);

	public static long DATATTYPE_DOUBLE = 3;

	public static Long DATATTYPE_DOUBLE_LONG = new Long(DATATTYPE_DOUBLE);

	public static long DATATTYPE_DATETIME = 4;

	public static Long DATATTYPE_DATETIME_LONG = new Long(DATATTYPE_DATETIME);

	public static long DATATTYPE_DATE = 5;

	public static Long DATATTYPE_DATE_LONG = new Long(DATATTYPE_DATE);

	public static long DATATTYPE_TIME = 6;

	public static Long DATATTYPE_TIME_LONG = new Long(DATATTYPE_TIME);

	public static long DATATTYPE_BOOLEAN = 7;

	public static Long DATATTYPE_BOOLEAN_LONG = new Long(DATATTYPE_BOOLEAN);

	/**
	 * No constant exists for codes 8 to 12; getDatatTypeDescription returns null for them.
	 */
	public static long DATATTYPE_BIGDECIMAL = 13;

	public static Long DATATTYPE_BIGDECIMAL_LONG = new Long(DATATTYPE_BIGDECIMAL);

	public static long DATATTYPE_ACTUALDATETIME = 14;

	public static Long DATATTYPE_ACTUALDATETIME_LONG = new Long(
			DATATTYPE_ACTUALDATETIME);

	public static long DATATTYPE_ACTUALDATE = 15;

	public static Long DATATTYPE_ACTUALDATE_LONG = new Long(DATATTYPE_ACTUALDATE);

	public static long DATATTYPE_ACTUALTIME = 16;

	public static Long DATATTYPE_ACTUALTIME_LONG = new Long(DATATTYPE_ACTUALTIME);

	/**
	 * The following constants denote the order of columns in a record of
	 * datatbase table.
	 */
	public static final int idx_Id = 0;

	public static final int idx_Name = 1;

	public static final int idx_RnId = 2;

	/**
	 * Slot 3 is read and written both by getDatatType/setDatatType and by getDataType/setDataType.
	 */
	public static final int idx_DatatType = 3;

	public static final int idx_StructureRnId = 4;

	public static final int idx_Flags = 5;

	public static final int idx_Value = 6;

	public static final int idx_Description = 7;

	public static final int idx_RecordCreator = 8;

	public static final int idx_RecordCreateTime = 9;

	public static final int idx_RecordUpdator = 10;

	public static final int idx_RecordUpdateTime = 11;

	/**
	 * Slot 12 is the last one, so FIELD_NAMES and FIELD_DATATYPES must both hold thirteen entries
	 * in this order.
	 */
	public static final int idx_RecordVersion = 12;

	/**
	 * The following constants denote the column names of the corresponding
	 * table in database.
	 */
	public static final String f_Id = "REId";

	public static final String f_Name = "REName";

	public static final String f_RnId = "RERNId";

	public static final String f_DatatType = "REDataType";

	public static final String f_StructureRnId = "REStructureRNId";

	public static final String f_Flags = "REFlags";

	public static final String f_Value = "REValue";

	public static final String f_Description = "REDescription";

	public static final String f_RecordCreator = "RERecordCreator";

	public static final String f_RecordCreateTime = "RERecordCreateTime";

	public static final String f_RecordUpdator = "RERecordUpdator";

	public static final String f_RecordUpdateTime = "RERecordUpdateTime";

	public static final String f_RecordVersion = "RERecordVersion";

	/**
	 * The following variables denote the names of fields.
	 */
	public static final String[] FIELD_NAMES = { f_Id, f_Name, f_RnId,
			f_DatatType, f_StructureRnId, f_Flags, f_Value, f_Description,
			f_RecordCreator, f_RecordCreateTime, f_RecordUpdator,
			f_RecordUpdateTime, f_RecordVersion };

	/**
	 * The following array contains the datatypes of the fields in the record
	 * corresponding to this PO.
	 */
	public static final int[] FIELD_DATATYPES = { 2, 1, 2, 2, 2, 2, 1, 1, 2,
			4, 2, 4, 2 };

	/**
	 * The following variable stores the parsed values of field "REValue" of
	 * this record in an array.
	 */
	private Object[] parsedValues;

	/**
	 * The following variable stores the parsed values of field "REValue" of
	 * this record in the form of a HashMap.
	 */
	private HashMap keyedValues;

	@Override
	public String getMessageCode() {
		return MESSAGE_CODE;
	}

	@Override
	public String getEntityName() {
		return ENTITY_NAME;
	}

	@Override
	public String[] getFieldNames() {
		// Returns the shared static array itself, so writes by a caller affect every
		// RegistryEntryBean.
		return (FIELD_NAMES);
	}

	@Override
	public int[] getFieldDataTypes() {
		// Codes line up with the getter casts: 1 for String slots, 2 for Long slots and 4 for
		// Timestamp slots.
		return (FIELD_DATATYPES);
	}

	@Override
	public GenericBean getNewBean() {
		// The new bean starts with empty fields and null parsedValues and keyedValues; nothing is
		// copied from this one.
		return new RegistryEntryBean();
	}

	/**
	 * The method gets the Id of this record.
	 * <p>
	 * This field is mapped to the column REId of database table
	 * REGISTRYENTRIES.
	 * 
	 * @return    Long   - Id
	 *  
	 */
	public Long getId() {
		return (Long) fields[idx_Id];
	}

	/**
	 * The method gets the Name of this record.
	 * <p>
	 * This field is mapped to the column REName of database table
	 * REGISTRYENTRIES.
	 * 
	 * @return    String   - Name
	 *  
	 */
	public String getName() {
		return (String) fields[idx_Name];
	}

	/**
	 * The method gets the RnId of this record.
	 * <p>
	 * This field is mapped to the column RERNId of database table
	 * REGISTRYENTRIES.
	 * 
	 * @return    Long   - RnId
	 *  
	 */
	public Long getRnId() {
		return (Long) fields[idx_RnId];
	}

	/**
	 * The method gets the DatatType of this record.
	 * <p>
	 * This field is mapped to the column REDataType of database table
	 * REGISTRYENTRIES.
	 * 
	 * @return    Long   - DatatType
	 *  
	 */
	public Long getDatatType() {
		return (Long) fields[idx_DatatType];
	}

	/**
	 * The method gets the StructureRnId of this record.
	 * <p>
	 * This field is mapped to the column REStructureRNId of database table
	 * REGISTRYENTRIES.
	 * 
	 * @return    Long   - StructureRnId
	 *  
	 */
	public Long getStructureRnId() {
		return (Long) fields[idx_StructureRnId];
	}

	/**
	 * The method gets the Flags of this record.
	 * <p>
	 * This field is mapped to the column REFlags of database table
	 * REGISTRYENTRIES.
	 * 
	 * @return    Long   - Flags
	 *  
	 */
	public Long getFlags() {
		return (Long) fields[idx_Flags];
	}

	/**
	 * The method gets the Value of this record.
	 * <p>
	 * This field is mapped to the column REValue of database table
	 * REGISTRYENTRIES.
	 * 
	 * @return    String   - Value
	 *  
	 */
	public String getValue() {
		return (String) fields[idx_Value];
	}

	/**
	 * The method gets the Description of this record.
	 * <p>
	 * This field is mapped to the column REDescription of database table
	 * REGISTRYENTRIES.
	 * 
	 * @return    String   - Description
	 *  
	 */
	public String getDescription() {
		return (String) fields[idx_Description];
	}

	/**
	 * The method gets the RecordCreator of this record.
	 * <p>
	 * This field is mapped to the column RERecordCreator of database table
	 * REGISTRYENTRIES.
	 * 
	 * @return    Long   - RecordCreator
	 *  
	 */
	public Long getRecordCreator() {
		return (Long) fields[idx_RecordCreator];
	}

	/**
	 * The method gets the RecordCreateTime of this record.
	 * <p>
	 * This field is mapped to the column RERecordCreateTime of database table
	 * REGISTRYENTRIES.
	 * 
	 * @return    Timestamp   - RecordCreateTime
	 *  
	 */
	public Timestamp getRecordCreateTime() {
		return (Timestamp) fields[idx_RecordCreateTime];
	}

	/**
	 * The method gets the RecordUpdator of this record.
	 * <p>
	 * This field is mapped to the column RERecordUpdator of database table
	 * REGISTRYENTRIES.
	 * 
	 * @return    Long   - RecordUpdator
	 *  
	 */
	public Long getRecordUpdator() {
		return (Long) fields[idx_RecordUpdator];
	}

	/**
	 * The method gets the RecordUpdateTime of this record.
	 * <p>
	 * This field is mapped to the column RERecordUpdateTime of database table
	 * REGISTRYENTRIES.
	 * 
	 * @return    Timestamp   - RecordUpdateTime
	 *  
	 */
	public Timestamp getRecordUpdateTime() {
		return (Timestamp) fields[idx_RecordUpdateTime];
	}

	/**
	 * The method gets the RecordVersion of this record.
	 * <p>
	 * This field is mapped to the column RERecordVersion of database table
	 * REGISTRYENTRIES.
	 * 
	 * @return    Long   - RecordVersion
	 *  
	 */
	public Long getRecordVersion() {
		return (Long) fields[idx_RecordVersion];
	}

	/**
	 * The method sets the Id of this record.
	 * <p>
	 * This field is mapped to the column REId of database table
	 * REGISTRYENTRIES.
	 * 
	 * @param     pId   - Id to set
	 *  
	 */
	public void setId(Long pId) {
		fields[idx_Id] = pId;
	}

	/**
	 * The method sets the Name of this record.
	 * <p>
	 * This field is mapped to the column REName of database table
	 * REGISTRYENTRIES.
	 * 
	 * @param     pName   - Name to set
	 *  
	 */
	public void setName(String pName) {
		fields[idx_Name] = pName;
	}

	/**
	 * The method sets the RnId of this record.
	 * <p>
	 * This field is mapped to the column RERNId of database table
	 * REGISTRYENTRIES.
	 * 
	 * @param     pRnId   - RnId to set
	 *  
	 */
	public void setRnId(Long pRnId) {
		fields[idx_RnId] = pRnId;
	}

	/**
	 * The method sets the DatatType of this record.
	 * <p>
	 * This field is mapped to the column REDataType of database table
	 * REGISTRYENTRIES.
	 * 
	 * @param     pDatatType   - DatatType to set
	 *  
	 */
	public void setDatatType(Long pDatatType) {
		fields[idx_DatatType] = pDatatType;
	}

	/**
	 * The method sets the StructureRnId of this record.
	 * <p>
	 * This field is mapped to the column REStructureRNId of database table
	 * REGISTRYENTRIES.
	 * 
	 * @param     pStructureRnId   - StructureRnId to set
	 *  
	 */
	public void setStructureRnId(Long pStructureRnId) {
		fields[idx_StructureRnId] = pStructureRnId;
	}

	/**
	 * The method sets the Flags of this record.
	 * <p>
	 * This field is mapped to the column REFlags of database table
	 * REGISTRYENTRIES.
	 * 
	 * @param     pFlags   - Flags to set
	 *  
	 */
	public void setFlags(Long pFlags) {
		fields[idx_Flags] = pFlags;
	}

	/**
	 * The method sets the Value of this record.
	 * <p>
	 * This field is mapped to the column REValue of database table
	 * REGISTRYENTRIES.
	 * 
	 * @param     pValue   - Value to set
	 *  
	 */
	public void setValue(String pValue) {
		// Only the raw slot changes. parsedValues and keyedValues keep whatever was set earlier
		// until their own setters replace them.
		fields[idx_Value] = pValue;
	}

	/**
	 * The method sets the Description of this record.
	 * <p>
	 * This field is mapped to the column REDescription of database table
	 * REGISTRYENTRIES.
	 * 
	 * @param     pDescription   - Description to set
	 *  
	 */
	public void setDescription(String pDescription) {
		fields[idx_Description] = pDescription;
	}

	/**
	 * The method sets the RecordCreator of this record.
	 * <p>
	 * This field is mapped to the column RERecordCreator of database table
	 * REGISTRYENTRIES.
	 * 
	 * @param     pRecordCreator   - RecordCreator to set
	 *  
	 */
	public void setRecordCreator(Long pRecordCreator) {
		fields[idx_RecordCreator] = pRecordCreator;
	}

	/**
	 * The method sets the RecordCreateTime of this record.
	 * <p>
	 * This field is mapped to the column RERecordCreateTime of database table
	 * REGISTRYENTRIES.
	 * 
	 * @param     pRecordCreateTime   - RecordCreateTime to set
	 *  
	 */
	public void setRecordCreateTime(Timestamp pRecordCreateTime) {
		fields[idx_RecordCreateTime] = pRecordCreateTime;
	}

	/**
	 * The method sets the RecordUpdator of this record.
	 * <p>
	 * This field is mapped to the column RERecordUpdator of database table
	 * REGISTRYENTRIES.
	 * 
	 * @param     pRecordUpdator   - RecordUpdator to set
	 *  
	 */
	public void setRecordUpdator(Long pRecordUpdator) {
		fields[idx_RecordUpdator] = pRecordUpdator;
	}

	/**
	 * The method sets the RecordUpdateTime of this record.
	 * <p>
	 * This field is mapped to the column RERecordUpdateTime of database table
	 * REGISTRYENTRIES.
	 * 
	 * @param     pRecordUpdateTime   - RecordUpdateTime to set
	 *  
	 */
	public void setRecordUpdateTime(Timestamp pRecordUpdateTime) {
		fields[idx_RecordUpdateTime] = pRecordUpdateTime;
	}

	/**
	 * The method sets the RecordVersion of this record.
	 * <p>
	 * This field is mapped to the column RERecordVersion of database table
	 * REGISTRYENTRIES.
	 * 
	 * @param     pRecordVersion   - RecordVersion to set
	 *  
	 */
	public void setRecordVersion(Long pRecordVersion) {
		fields[idx_RecordVersion] = pRecordVersion;
	}

	/**
	 * The method gets the parsed values of the field "REValue" of this record,
	 * stored in an array.
	 * 
	 * @return    Object[]   - parsed values of this record
	 * 
	 */
	public Object[] getParsedValues() {
		return parsedValues;
	}

	/**
	 * The method sets the parsed values of the field "REValue" of this record,
	 * stored in an array.
	 * 
	 * @param     pParsedValues   - parsed values of this record
	 * 
	 */
	public void setParsedValues(Object[] pParsedValues) {
		// Stores the array itself, not a copy. It lives outside fields, so it has no column,
		// equals does not compare it and getNewBean leaves it null.
		this.parsedValues = pParsedValues;
	}

	/**
	 * The method gets the parsed values of the field "REValue" of this record,
	 * stored in the form of a HashMap.
	 * 
	 * @return    HashMap   - parsed values of this record
	 * 
	 */
	public HashMap getKeyedValues() {
		return keyedValues;
	}

	/**
	 * The method sets the parsed values of the field "REValue" of this record,
	 * stored in the form of a HashMap.
	 * 
	 * @param     pKeyedValues   - parsed values of this record
	 * 
	 */
	public void setKeyedValues(HashMap pKeyedValues) {
		// Stores the given map itself, not a copy. Like parsedValues, it lives outside fields and
		// is not compared by equals.
		this.keyedValues = pKeyedValues;
	}

	/**
	 * The method returns the primarykey value of the bean.
	 * 
	 * @return    String   - primarykey
	 * @see       GenericBean#getPrimaryKey()
	 * 
	 */
	@Override
	public String getPrimaryKey() {
		// Gives null while no Id is set; otherwise the Id as text, so an Id of 15 gives "15".
		return (fields[idx_Id] == null ? null : fields[idx_Id].toString());
	}

	/**
	 * The method gets the DataType of this record.
	 * <p>
	 * This field is mapped to the column REDataType of database table
	 * REGISTRYENTRIES.
	 * 
	 * @return    Long   - DataType
	 *  
	 */
	public Long getDataType() {
		// Same slot as getDatatType; both names read the REDataType column.
		return (Long) fields[idx_DatatType];
	}

	/**
	 * The method sets the DataType of this record.
	 * <p>
	 * This field is mapped to the column REDataType of database table
	 * REGISTRYENTRIES.
	 * 
	 * @param     pDataType   - DataType to set
	 *  
	 */
	public void setDataType(Long pDataType) {
		fields[idx_DatatType] = pDataType;
	}

	/**
	 * The method compares two RegistryEntryBean objects. It returns true, if
	 * the Name, RnId, DatatType, StructureRnId, Flags, Value and Description
	 * of the two beans are equal. Otherwise, it returns false.
	 * 
	 * @param     pRegistryEntryBean   - RegistryEntryBean object to be compared
	 * @return    boolean   - true, if the compared properties are equal. Otherwise, false.
	 * 
	 */
	public boolean equals(RegistryEntryBean pRegistryEntryBean) {
		// This overloads rather than overrides Object.equals(Object). Id, the audit columns,
		// parsedValues and keyedValues are not compared, so two entries with different Ids can be
		// equal here.
		if (pRegistryEntryBean == null) {
			return false;
		}

		if (!CommonUtilities.compare(getName(), pRegistryEntryBean.getName())) {
			return false;
		}

		if (!CommonUtilities.compare(getRnId(), pRegistryEntryBean.getRnId())) {
			return false;
		}

		if (!CommonUtilities.compare(getDatatType(),
				pRegistryEntryBean.getDatatType())) {
			return false;
		}

		if (!CommonUtilities.compare(getStructureRnId(),
				pRegistryEntryBean.getStructureRnId())) {
			return false;
		}

		if (!CommonUtilities.compare(getFlags(), pRegistryEntryBean.getFlags())) {
			return false;
		}

		if (!CommonUtilities.compare(getValue(), pRegistryEntryBean.getValue())) {
			return false;
		}

		if (!CommonUtilities.compare(getDescription(),
				pRegistryEntryBean.getDescription())) {
			return false;
		}

		return true;
	}

	/**
	 * The method gets the description of the datatype of this registry entry.
	 * If no datatype description is found, it returns null, which is the
	 * default.
	 * 
	 * @return    String   - description of the datatype of this registry entry
	 *  
	 */
	public String getDatatTypeDescription() {
		// A missing type gives null, the same result as an unknown code, so the result alone
		// cannot tell the two cases apart.
		if (getDatatType() == null) {
			return null;
		}

		// Unboxing is done only after the null check above, so it cannot throw
		// NullPointerException here.
		long lDatatType = getDatatType().longValue();

		// Matches against the current values of the non-final constants; a type of 13 gives
		// "BigDecimal" and 9 gives null.
		if (DATATTYPE_STRUCTURE == lDatatType) {
			return "Structure";
		} else if (DATATTYPE_STRING == lDatatType) {
			return "String";
		} else if (DATATTYPE_LONG == lDatatType) {
			return "Long";
		} else if (DATATTYPE_DOUBLE == lDatatType) {
			return "Double";
		} else if (DATATTYPE_DATETIME == lDatatType) {
			return "DateTime";
		} else if (DATATTYPE_DATE == lDatatType) {
			return "Date";
		} else if (DATATTYPE_TIME == lDatatType) {
			return "Time";
		} else if (DATATTYPE_BOOLEAN == lDatatType) {
			return "Boolean";
		} else if (DATATTYPE_BIGDECIMAL == lDatatType) {
			return "BigDecimal";
		} else if (DATATTYPE_ACTUALDATETIME == lDatatType) {
			return "ActualDateTime";
		} else if (DATATTYPE_ACTUALDATE == lDatatType) {
			return "ActualDate";
		} else if (DATATTYPE_ACTUALTIME == lDatatType) {
			return "ActualTime";
		}

		// Reached for any code without a constant, such as 8 to 12, a negative value or anything
		// above 16.
		return null;
	}

}
