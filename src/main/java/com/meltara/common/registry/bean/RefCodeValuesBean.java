package com.meltara.common.registry.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;

/**
 * This class is a bean object to correspond to the record in database table
 * REFCODEVALUES. Whenever a record has to be fetched from the database, we will
 * get that record in the form of this bean object.
 * 
 * @see GenericBean
 */
public class RefCodeValuesBean extends GenericBean {
	/**
	 * Returned by getEntityName; it is a non-final static, so assigning it anywhere changes the
	 * entity name for every instance at once.
	 */
	public static String ENTITY_NAME = "RefCodeValues";

	/**
	 * The message code for displaying related common messages.
	 */
	public static final String MESSAGE_CODE = "RCV";

	/**
	 * The following constants denote the order of columns in a record of
	 * datatbase table.
	 */
	public static final int idx_Id = 0;

	/**
	 * Each idx_ value is a slot in the inherited fields array. It must equal the position of the
	 * matching name in FIELD_NAMES and of the matching code in FIELD_DATATYPES. If one list is
	 * reordered without the others, the getters cast the wrong slot.
	 */
	public static final int idx_RECId = 1;

	public static final int idx_SeqNo = 2;

	public static final int idx_Value = 3;

	public static final int idx_Desc = 4;

	public static final int idx_RecordCreator = 5;

	public static final int idx_RecordCreateTime = 6;

	public static final int idx_RecordUpdator = 7;

	public static final int idx_RecordUpdateTime = 8;

	public static final int idx_RecordVersion = 9;

	/**
	 * Slot 10 is the last one, so FIELD_NAMES and FIELD_DATATYPES each need eleven entries. This
	 * slot holds a String, while slot 1 holds a Long.
	 */
	public static final int idx_RECIdCode = 10;

	/**
	 * The following constants denote the column names of the corresponding
	 * table in database.
	 */
	public static final String f_Id = "RCVId";

	public static final String f_RECId = "RCVRECId";

	public static final String f_SeqNo = "RCVSeqNo";

	public static final String f_Value = "RCVValue";

	public static final String f_Desc = "RCVDesc";

	public static final String f_RecordCreator = "RCVRecordCreator";

	public static final String f_RecordCreateTime = "RCVRecordCreateTime";

	public static final String f_RecordUpdator = "RCVRecordUpdator";

	public static final String f_RecordUpdateTime = "RCVRecordUpdateTime";

	public static final String f_RecordVersion = "RCVRecordVersion";

	/**
	 * This is the same column name as f_RECId, so FIELD_NAMES lists "RCVRECId" twice: at position
	 * 1 with type 2 and at position 10 with type 1.
	 */
	public static final String f_RECIdCode = "RCVRECId";

	/**
	 * The following variables denote the names of fields.
	 */
	public static final String[] FIELD_NAMES = { f_Id, f_RECId, f_SeqNo,
			f_Value, f_Desc, f_RecordCreator, f_RecordCreateTime,
			f_RecordUpdator, f_RecordUpdateTime, f_RecordVersion, f_RECIdCode };

	/**
	 * The following array contains the datatypes of the fields in the record
	 * corresponding to this PO.
	 */
	public static final int[] FIELD_DATATYPES = { 2, 2, 2, 1, 1, 2, 4, 2, 4,
			2, 1 };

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
		// Returns the shared static array itself rather than a copy, so a caller writing into it
		// changes the field names seen by every RefCodeValuesBean.
		return (FIELD_NAMES);
	}

	@Override
	public int[] getFieldDataTypes() {
		// Codes line up with the getter casts: 1 for String slots, 2 for Long slots and 4 for
		// Timestamp slots. The array is shared the same way as FIELD_NAMES.
		return (FIELD_DATATYPES);
	}

	@Override
	public GenericBean getNewBean() {
		// Returns a new, empty bean; no field values are copied from this one.
		return new RefCodeValuesBean();
	}

	/**
	 * The method gets the Id of this record.
	 * <p>
	 * This field is mapped to the column RCVId of database table REFCODEVALUES.
	 * 
	 * @return    Long   - Id
	 *  
	 */
	public Long getId() {
		// The cast passes null through but throws ClassCastException if the slot holds anything
		// other than a Long. Every other getter behaves the same way for its own type.
		return (Long) fields[idx_Id];
	}

	/**
	 * The method gets the RECId of this record.
	 * <p>
	 * This field is mapped to the column RCVRECId of database table
	 * REFCODEVALUES.
	 * 
	 * @return    Long   - RECId
	 *  
	 */
	public Long getRECId() {
		return (Long) fields[idx_RECId];
	}

	/**
	 * The method gets the SeqNo of this record.
	 * <p>
	 * This field is mapped to the column RCVSeqNo of database table
	 * REFCODEVALUES.
	 * 
	 * @return    Long   - SeqNo
	 *  
	 */
	public Long getSeqNo() {
		return (Long) fields[idx_SeqNo];
	}

	/**
	 * The method gets the Value of this record.
	 * <p>
	 * This field is mapped to the column RCVValue of database table
	 * REFCODEVALUES.
	 * 
	 * @return    String   - Value
	 *  
	 */
	public String getValue() {
		return (String) fields[idx_Value];
	}

	/**
	 * The method gets the Desc of this record.
	 * <p>
	 * This field is mapped to the column RCVDesc of database table
	 * REFCODEVALUES.
	 * 
	 * @return    String   - Desc
	 *  
	 */
	public String getDesc() {
		return (String) fields[idx_Desc];
	}

	/**
	 * The method gets the RecordCreator of this record.
	 * <p>
	 * This field is mapped to the column RCVRecordCreator of database table
	 * REFCODEVALUES.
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
	 * This field is mapped to the column RCVRecordCreateTime of database table
	 * REFCODEVALUES.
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
	 * This field is mapped to the column RCVRecordUpdator of database table
	 * REFCODEVALUES.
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
	 * This field is mapped to the column RCVRecordUpdateTime of database table
	 * REFCODEVALUES.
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
	 * This field is mapped to the column RCVRecordVersion of database table
	 * REFCODEVALUES.
	 * 
	 * @return    Long   - RecordVersion
	 *  
	 */
	public Long getRecordVersion() {
		return (Long) fields[idx_RecordVersion];
	}

	/**
	 * The method gets the RECIdCode of this record.
	 * <p>
	 * This field is mapped to the column RCVRECId of database table
	 * REFCODEVALUES.
	 * 
	 * @return    String   - RECIdCode
	 *  
	 */
	public String getRECIdCode() {
		// Reads slot 10, not slot 1, although both slots carry the column name RCVRECId.
		return (String) fields[idx_RECIdCode];
	}

	/**
	 * The method sets the Id of this record.
	 * <p>
	 * This field is mapped to the column RCVId of database table REFCODEVALUES.
	 * 
	 * @param     pId   - Id to set
	 *  
	 */
	public void setId(Long pId) {
		fields[idx_Id] = pId;
	}

	/**
	 * The method sets the RECId of this record.
	 * <p>
	 * This field is mapped to the column RCVRECId of database table
	 * REFCODEVALUES.
	 * 
	 * @param     pRECId   - RECId to set
	 *  
	 */
	public void setRECId(Long pRECId) {
		fields[idx_RECId] = pRECId;
	}

	/**
	 * The method sets the SeqNo of this record.
	 * <p>
	 * This field is mapped to the column RCVSeqNo of database table
	 * REFCODEVALUES.
	 * 
	 * @param     pSeqNo   - SeqNo to set
	 *  
	 */
	public void setSeqNo(Long pSeqNo) {
		fields[idx_SeqNo] = pSeqNo;
	}

	/**
	 * The method sets the Value of this record.
	 * <p>
	 * This field is mapped to the column RCVValue of database table
	 * REFCODEVALUES.
	 * 
	 * @param     pValue   - Value to set
	 *  
	 */
	public void setValue(String pValue) {
		fields[idx_Value] = pValue;
	}

	/**
	 * The method sets the Desc of this record.
	 * <p>
	 * This field is mapped to the column RCVDesc of database table
	 * REFCODEVALUES.
	 * 
	 * @param     pDesc   - Desc to set
	 *  
	 */
	public void setDesc(String pDesc) {
		fields[idx_Desc] = pDesc;
	}

	/**
	 * The method sets the RecordCreator of this record.
	 * <p>
	 * This field is mapped to the column RCVRecordCreator of database table
	 * REFCODEVALUES.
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
	 * This field is mapped to the column RCVRecordCreateTime of database table
	 * REFCODEVALUES.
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
	 * This field is mapped to the column RCVRecordUpdator of database table
	 * REFCODEVALUES.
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
	 * This field is mapped to the column RCVRecordUpdateTime of database table
	 * REFCODEVALUES.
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
	 * This field is mapped to the column RCVRecordVersion of database table
	 * REFCODEVALUES.
	 * 
	 * @param     pRecordVersion   - RecordVersion to set
	 *  
	 */
	public void setRecordVersion(Long pRecordVersion) {
		fields[idx_RecordVersion] = pRecordVersion;
	}

	/**
	 * The method sets the RECIdCode of this record.
	 * <p>
	 * This field is mapped to the column RCVRECId of database table
	 * REFCODEVALUES.
	 * 
	 * @param     pRECIdCode   - RECIdCode to set
	 *  
	 */
	public void setRECIdCode(String pRECIdCode) {
		fields[idx_RECIdCode] = pRECIdCode;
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
		// Gives null while no Id is set; otherwise the Id as text, so an Id of 42 gives "42".
		return (fields[idx_Id] == null ? null : fields[idx_Id].toString());
	}

	/**
	 * The method compares two RefCodeValuesBean objects. It returns true, if
	 * the RECId, SeqNo, Value and Desc of the two beans are equal. Otherwise,
	 * it returns false.
	 * 
	 * @param     pRefCodeValuesBean   - RefCodeValuesBean object to be compared
	 * @return    boolean   - true, if the compared properties are equal. Otherwise, false.
	 * 
	 */
	public boolean equals(RefCodeValuesBean pRefCodeValuesBean) {
		// This overloads rather than overrides Object.equals(Object). A call through an Object
		// reference, or from a hash-based collection, uses the inherited equality instead. Id and
		// the audit columns are not compared, so two rows with different Ids can be equal here.
		if (pRefCodeValuesBean == null) {
			return false;
		}

		if (!CommonUtilities.compare(getRECId(), pRefCodeValuesBean.getRECId())) {
			return false;
		}

		if (!CommonUtilities.compare(getSeqNo(), pRefCodeValuesBean.getSeqNo())) {
			return false;
		}

		if (!CommonUtilities.compare(getValue(), pRefCodeValuesBean.getValue())) {
			return false;
		}

		if (!CommonUtilities.compare(getDesc(), pRefCodeValuesBean.getDesc())) {
			return false;
		}

		return true;
	}
}
