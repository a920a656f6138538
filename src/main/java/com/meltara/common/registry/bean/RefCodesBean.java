package com.meltara.common.registry.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This class is a bean object to correspond to the record in database table
 * REFCODES. Whenever a record has to be fetched from the database, we will get
 * that record in the form of this bean object.
 * 
 * @see GenericBean
 */
public class RefCodesBean extends GenericBean {
	/**
	 * Returned by getEntityName; it is a non-final static, so an assignment anywhere changes it
	 * for all instances.
	 */
	public static String ENTITY_NAME = "RefCodes";

	/**
	 * The message code for displaying related common messages.
	 */
	public static final String MESSAGE_CODE = "REC";

	/**
	 * Bit masks for the Flags column: 2^1 = 2 and 2^2 = 4, so a Flags value of 6 has both set, and
	 * the bit of value 1 is not used here. Math.pow returns a double, and the cast to long is
	 * exact for these small powers.
	 */
	public static final long FLAGS_ALLOW_ADD = (long) Math.pow(2, 1);

	public static final long FLAGS_ALLOW_DELETE = (long) Math.pow(2, 2);

	/**
	 * The following constants denote the order of columns in a record of
	 * datatbase table.
	 */
	public static final int idx_Id = 0;

	public static final int idx_Code = 1;

	public static final int idx_CodeDesc = 2;

	public static final int idx_DataType = 3;

	/**
	 * The Config slot keeps the raw configuration text. setConfig does not touch configMap and
	 * setConfigMap does not touch this slot, so the two can differ.
	 */
	public static final int idx_Config = 4;

	public static final int idx_Flags = 5;

	public static final int idx_RecordCreator = 6;

	public static final int idx_RecordCreateTime = 7;

	public static final int idx_RecordUpdator = 8;

	public static final int idx_RecordUpdateTime = 9;

	/**
	 * Slot 10 is the last one, so FIELD_NAMES and FIELD_DATATYPES must both hold eleven entries in
	 * this order.
	 */
	public static final int idx_RecordVersion = 10;

	/**
	 * The following constants denote the column names of the corresponding
	 * table in database.
	 */
	public static final String f_Id = "RECId";

	public static final String f_Code = "RECCode";

	public static final String f_CodeDesc = "RECCodeDesc";

	public static final String f_DataType = "RECDataType";

	public static final String f_Config = "RECConfig";

	public static final String f_Flags = "RECFlags";

	public static final String f_RecordCreator = "RECRecordCreator";

	public static final String f_RecordCreateTime = "RECRecordCreateTime";

	public static final String f_RecordUpdator = "RECRecordUpdator";

	public static final String f_RecordUpdateTime = "RECRecordUpdateTime";

	public static final String f_RecordVersion = "RECRecordVersion";

	/**
	 * The following variable denotes a hashmap which maps the configuration
	 * keys of the reference to their values. That is, this hashmap is
	 * basically a configuration map.
	 */
	private HashMap<String, String> configMap = null;

	/**
	 * The following variables denote the names of fields.
	 */
	public static final String[] FIELD_NAMES = { f_Id, f_Code, f_CodeDesc,
			f_DataType, f_Config, f_Flags, f_RecordCreator, f_RecordCreateTime,
			f_RecordUpdator, f_RecordUpdateTime, f_RecordVersion };

	/**
	 * The following array contains the datatypes of the fields in the record
	 * corresponding to this PO.
	 */
	public static final int[] FIELD_DATATYPES = { 2, 1, 1, 2, 1, 2, 2, 4, 2,
			4, 2 };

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
		// Returns the shared static array itself, so writes by a caller affect every RefCodesBean.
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
		// The new bean starts with empty fields and a null configMap; nothing is copied from this
		// one.
		return new RefCodesBean();
	}

	/**
	 * The method gets the Id of this record.
	 * <p>
	 * This field is mapped to the column RECId of database table REFCODES.
	 * 
	 * @return    Long   - Id
	 *  
	 */
	public Long getId() {
		return (Long) fields[idx_Id];
	}

	/**
	 * The method gets the Code of this record.
	 * <p>
	 * This field is mapped to the column RECCode of database table REFCODES.
	 * 
	 * @return    String   - Code
	 *  
	 */
	public String getCode() {
		return (String) fields[idx_Code];
	}

	/**
	 * The method gets the CodeDesc of this record.
	 * <p>
	 * This field is mapped to the column RECCodeDesc of database table REFCODES.
	 * 
	 * @return    String   - CodeDesc
	 *  
	 */
	public String getCodeDesc() {
		return (String) fields[idx_CodeDesc];
	}

	/**
	 * The method gets the DataType of this record.
	 * <p>
	 * This field is mapped to the column RECDataType of database table REFCODES.
	 * 
	 * @return    Long   - DataType
	 *  
	 */
	public Long getDataType() {
		return (Long) fields[idx_DataType];
	}

	/**
	 * The method gets the Config of this record.
	 * <p>
	 * This field is mapped to the column RECConfig of database table REFCODES.
	 * 
	 * @return    String   - Config
	 *  
	 */
	public String getConfig() {
		return (String) fields[idx_Config];
	}

	/**
	 * The method gets the Flags of this record.
	 * <p>
	 * This field is mapped to the column RECFlags of database table REFCODES.
	 * 
	 * @return    Long   - Flags
	 *  
	 */
	public Long getFlags() {
		// May return null; unboxing that result for a bit test with FLAGS_ALLOW_ADD or
		// FLAGS_ALLOW_DELETE throws NullPointerException.
		return (Long) fields[idx_Flags];
	}

	/**
	 * The method gets the RecordCreator of this record.
	 * <p>
	 * This field is mapped to the column RECRecordCreator of database table
	 * REFCODES.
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
	 * This field is mapped to the column RECRecordCreateTime of database table
	 * REFCODES.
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
	 * This field is mapped to the column RECRecordUpdator of database table
	 * REFCODES.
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
	 * This field is mapped to the column RECRecordUpdateTime of database table
	 * REFCODES.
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
	 * This field is mapped to the column RECRecordVersion of database table
	 * REFCODES.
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
	 * This field is mapped to the column RECId of database table REFCODES.
	 * 
	 * @param     pId   - Id to set
	 *  
	 */
	public void setId(Long pId) {
		fields[idx_Id] = pId;
	}

	/**
	 * The method sets the Code of this record.
	 * <p>
	 * This field is mapped to the column RECCode of database table REFCODES.
	 * 
	 * @param     pCode   - Code to set
	 *  
	 */
	public void setCode(String pCode) {
		fields[idx_Code] = pCode;
	}

	/**
	 * The method sets the CodeDesc of this record.
	 * <p>
	 * This field is mapped to the column RECCodeDesc of database table REFCODES.
	 * 
	 * @param     pCodeDesc   - CodeDesc to set
	 *  
	 */
	public void setCodeDesc(String pCodeDesc) {
		fields[idx_CodeDesc] = pCodeDesc;
	}

	/**
	 * The method sets the DataType of this record.
	 * <p>
	 * This field is mapped to the column RECDataType of database table
	 * REFCODES.
	 * 
	 * @param     pDataType   - DataType to set
	 *  
	 */
	public void setDataType(Long pDataType) {
		fields[idx_DataType] = pDataType;
	}

	/**
	 * The method sets the Config of this record.
	 * <p>
	 * This field is mapped to the column RECConfig of database table REFCODES.
	 * 
	 * @param     pConfig   - Config to set
	 *  
	 */
	public void setConfig(String pConfig) {
		fields[idx_Config] = pConfig;
	}

	/**
	 * The method sets the Flags of this record.
	 * <p>
	 * This field is mapped to the column RECFlags of database table REFCODES.
	 * 
	 * @param     pFlags   - Flags to set
	 *  
	 */
	public void setFlags(Long pFlags) {
		fields[idx_Flags] = pFlags;
	}

	/**
	 * The method sets the RecordCreator of this record.
	 * <p>
	 * This field is mapped to the column RECRecordCreator of database table
	 * REFCODES.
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
	 * This field is mapped to the column RECRecordCreateTime of database table
	 * REFCODES.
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
	 * This field is mapped to the column RECRecordUpdator of database table
	 * REFCODES.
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
	 * This field is mapped to the column RECRecordUpdateTime of database table
	 * REFCODES.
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
	 * This field is mapped to the column RECRecordVersion of database table
	 * REFCODES.
	 * 
	 * @param     pRecordVersion   - RecordVersion to set
	 *  
	 */
	public void setRecordVersion(Long pRecordVersion) {
		fields[idx_RecordVersion] = pRecordVersion;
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
		// Gives null while no Id is set; otherwise the Id as text, so an Id of 7 gives "7".
		return (fields[idx_Id] == null ? null : fields[idx_Id].toString());
	}

	/**
	 * The method sets the config map of the reference. That is, it sets the
	 * configuration corresponding to the reference.
	 * 
	 * @param     configMap   - configuration map to be set
	 * 
	 */
	public void setConfigMap(HashMap<String, String> configMap) {
		// Stores the given map itself, not a copy, so later changes to it show up here and in
		// getConfigForJavaScript. The map is outside fields: it has no column, getNewBean leaves
		// it null and equals ignores it.
		this.configMap = configMap;
	}

	/**
	 * The method returns the configuration map of the reference.
	 * 
	 * @return    HashMap<String, String>   - configuration map
	 * 
	 */
	public HashMap<String, String> getConfigMap() {
		return configMap;
	}

	/**
	 * The method gets a JavaScript object literal specifying the key-value
	 * pairs of the configuration map of this reference. Entries without a
	 * value are left out.
	 * 
	 * @return    String   - JavaScript object literal specifying key-value pairs
	 * of the configuration map of this reference
	 * 
	 */
	public String getConfigForJavaScript() {
		StringBuilder lJsonString = new StringBuilder();

		// With no map set, nothing is appended and the result is "{}".
		if (configMap != null) {
			Set<String> lKeys = configMap.keySet();

			Iterator<String> lIterator = lKeys.iterator();
			String lKey, lValue;

			// HashMap iteration order is unspecified, so the order of entries in the output can
			// differ between maps holding the same pairs.
			while (lIterator.hasNext()) {
				lKey = lIterator.next();
				lValue = (String) configMap.get(lKey);

				if (CommonUtilities.hasValue(lValue)) {
					// Keys are written bare and values in double quotes. A map of mode=edit and
					// size=10 gives {mode:"edit",size:"10"}, in either order. A bare key forms a
					// valid object literal only if it is a JavaScript identifier or number.
					lJsonString.append(lKey).append(":\"").append(lValue)
							.append("\",");
				}
			}
		}

		// drop the trailing comma
		if (lJsonString.length() > 0) {
			// Runs only when at least one entry was appended, and each entry ends in a comma, so
			// exactly one comma is removed.
			lJsonString.setLength(lJsonString.length() - 1);
		}

		return (new StringBuilder("{").append(lJsonString.toString())
				.append("}").toString());
	}

	/**
	 * The method compares two RefCodesBean objects. It returns true, if the
	 * Code, CodeDesc, DataType, Config and Flags of the two beans are equal.
	 * Otherwise, it returns false.
	 * 
	 * @param     pRefCodesBean   - RefCodesBean object to be compared
	 * @return    boolean   - true, if the compared properties are equal. Otherwise, false.
	 * 
	 */
	public boolean equals(RefCodesBean pRefCodesBean) {
		// This overloads rather than overrides Object.equals(Object). Id, the audit columns and
		// configMap are not compared.
		if (pRefCodesBean == null) {
			return false;
		}

		if (!CommonUtilities.compare(getCode(), pRefCodesBean.getCode())) {
			return false;
		}

		if (!CommonUtilities
				.compare(getCodeDesc(), pRefCodesBean.getCodeDesc())) {
			return false;
		}

		if (!CommonUtilities.compare(getDataType(), pRefCodesBean.getDataType())) {
			return false;
		}

		if (!CommonUtilities.compare(getConfig(), pRefCodesBean.getConfig())) {
			return false;
		}

		if (!CommonUtilities.compare(getFlags(), pRefCodesBean.getFlags())) {
			return false;
		}

		return true;
	}
}
