/*
 * Describes the IssueTracker record: sixteen field names, their data type codes and matching index
 * constants, returned through the overrides. Typed getters and setters read and write the
 * inherited fields array at those indexes, casting to Long, String or Timestamp. getPrimaryKey
 * renders the Id as text, and equals compares the descriptive and user fields while leaving out
 * the Id, the create and update times and the version.
 */
package com.meltara.common.other.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;

/**
 * Holds no state of its own; every value lives in the fields array, which is not declared here and
 * so comes from GenericBean.
 */
public class IssueTrackerBean					extends		GenericBean {
	
	// **********************************************************************************************
	//     Static stuff
	// **********************************************************************************************
	public static  String 							ENTITY_NAME				= "IssueTracker";
	/**
	 * Returned by getMessageCode; it has the same text as ENTITY_NAME but is a separate constant.
	 */
	public static final String 						MESSAGE_CODE			= "IssueTracker";
	
	/**
	 * Each index is a position shared by the fields array, FIELD_NAMES and FIELD_DATATYPES, so the
	 * sixteen values must run 0 to 15 without gaps and follow the array order.
	 */
	public final static int							idx_Id				= 0;
	public final static int							idx_IssueDesc			= 1;
	public final static int							idx_Type				= 2;
	public final static int							idx_Classification1		= 3;
	public final static int							idx_Classification2		= 4;
	public final static int							idx_Priority			= 5;
	public final static int							idx_Status				= 6;
	public final static int							idx_DevRemarks			= 7;
	public final static int							idx_DevStatus			= 8;
	public final static int							idx_Developer			= 9;
	public final static int							idx_ReleaseDate			= 10;
	public final static int							idx_RecordCreator		= 11;
	public final static int							idx_RecordCreateTime	= 12;
	public final static int							idx_RecordUpdator		= 13;
	public final static int							idx_RecordUpdateTime	= 14;
	public final static int							idx_RecordVersion		= 15;
	
	/**
	 * Every name carries the IT prefix; FIELD_NAMES lists them in idx order, so f_Priority sits at
	 * index 5.
	 */
	public static final String						f_Id					= "ITId";
	public static final String						f_IssueDesc				= "ITIssueDesc";
	public static final String						f_Type					= "ITType";
	public static final String						f_Classification1		= "ITClassification1";
	public static final String						f_Classification2		= "ITClassification2";
	public static final String						f_Priority				= "ITPriority";
	public static final String						f_Status				= "ITStatus";
	public static final String						f_DevRemarks			= "ITDevRemarks";
	public static final String						f_DevStatus				= "ITDevStatus";
	public static final String						f_Developer				= "ITDeveloper";
	public static final String						f_ReleaseDate			= "ITReleaseDate";
	public static final String						f_RecordCreator			= "ITRecordCreator";
	public static final String						f_RecordCreateTime		= "ITRecordCreateTime";
	public static final String						f_RecordUpdator			= "ITRecordUpdator";
	public static final String						f_RecordUpdateTime		= "ITRecordUpdateTime";
	public static final String						f_RecordVersion			= "ITRecordVersion";
	
	/**
	 * Adding a field needs a new idx constant, a name here and a type code in FIELD_DATATYPES, all
	 * at the same position, or getters will read the wrong slot.
	 */
	public final static String						FIELD_NAMES[] = {
												f_Id,
												f_IssueDesc,
												f_Type,
												f_Classification1,
												f_Classification2,
												f_Priority,
												f_Status,
												f_DevRemarks,
												f_DevStatus,
												f_Developer,
												f_ReleaseDate,
												f_RecordCreator,
												f_RecordCreateTime,
												f_RecordUpdator,
												f_RecordUpdateTime,
												f_RecordVersion
                                            };

	// Data type codes per field, in FIELD_NAMES order
	public final static int							FIELD_DATATYPES[] = {
												2,
												1,
												2,
												2,
												2,
												2,
												2,
												1,
												2,
												1,
												5,
												1,
												4,
												1,
												4,
												2
											};
	
	// **********************************************************************************************
	//    Overrides
	// **********************************************************************************************
	public String getMessageCode(){
		return MESSAGE_CODE;
	}
	
	public String getEntityName(){
		return ENTITY_NAME;	
	}
	
	public String[] getFieldNames(){
		// Returns the static array itself, shared by every instance, so writing into the result
		// changes the names for all beans.
		return FIELD_NAMES;
	}
	
	public int[] getFieldDataTypes(){
		// Same shared array as with getFieldNames; position i gives the type code of
		// FIELD_NAMES[i], for example index 10, ReleaseDate, has code 5.
		return FIELD_DATATYPES;
	}
	
	public GenericBean getNewBean(){
		// Gives generic code a fresh, empty bean of this entity type without naming the class.
		return new IssueTrackerBean();
	}
	
	// **********************************************************************************************
	//    Accessors
	// **********************************************************************************************
	public Long getId() {
		// Each getter casts the slot at its index; a null slot returns null, while a value of
		// another type throws ClassCastException.
		return (Long)fields[idx_Id];
	}
	
	public String getIssueDesc() {
		return (String)fields[idx_IssueDesc];
	}

	public Long getType() {
		// Type, both classifications, Priority, Status and DevStatus are held as Long, and each
		// has type code 2 in FIELD_DATATYPES.
		return (Long)fields[idx_Type];
	}

	public Long getClassification1() {
		return (Long)fields[idx_Classification1];
	}
	
	public Long getClassification2() {
		return (Long)fields[idx_Classification2];
	}

	public Long getPriority() {
		return (Long)fields[idx_Priority];
	}
	
	public Long getStatus() {
		return (Long)fields[idx_Status];
	}

	public String getDevRemarks() {
		return (String)fields[idx_DevRemarks];
	}
	
	public Long getDevStatus() {
		return (Long)fields[idx_DevStatus];
	}
	
	public String getDeveloper() {
		return (String)fields[idx_Developer];
	}
	
	public Timestamp getReleaseDate() {
		// ReleaseDate is a Timestamp like the two record times, though its type code is 5 where
		// theirs is 4.
		return (Timestamp)fields[idx_ReleaseDate];
	}
	
	public String getRecordCreator() {
		return (String)fields[idx_RecordCreator];
	}
	
	public Timestamp getRecordCreateTime() {
		return (Timestamp)fields[idx_RecordCreateTime];
	}
	
	public String getRecordUpdator() {
		return (String)fields[idx_RecordUpdator];
	}
	
	public Timestamp getRecordUpdateTime() {
		return (Timestamp)fields[idx_RecordUpdateTime];
	}
	
	public Long getRecordVersion() {
		return (Long)fields[idx_RecordVersion];
	}
	
	// **********************************************************************************************
	//    Mutators
	// **********************************************************************************************
	public void setId(Long id) {
		// Setters store the given reference unchecked; null is allowed and simply clears the slot.
		this.fields[idx_Id] = id;
	}
	
	public void setIssueDesc(String issueDesc) {
		this.fields[idx_IssueDesc] = issueDesc;
	}

	public void setType(Long type) {
		this.fields[idx_Type] = type;
	}

	public void setClassification1(Long classification1) {
		this.fields[idx_Classification1] = classification1;
	}
	
	public void setClassification2(Long classification2) {
		this.fields[idx_Classification2] = classification2;
	}
	
	public void setPriority(Long priority) {
		this.fields[idx_Priority] = priority;
	}
	
	public void setStatus(Long status) {
		this.fields[idx_Status] = status;
	}
	
	public void setDevRemarks(String devRemarks) {
		this.fields[idx_DevRemarks] = devRemarks;
	}
	
	public void setDevStatus(Long devStatus) {
		this.fields[idx_DevStatus] = devStatus;
	}
	
	public void setDeveloper(String developer) {
		this.fields[idx_Developer] = developer;
	}
	
	public void setReleaseDate(Timestamp releaseDate) {
		this.fields[idx_ReleaseDate] = releaseDate;
	}
	
	public void setRecordCreator(String recordCreator) {
		this.fields[idx_RecordCreator] = recordCreator;
	}
	
	public void setRecordCreateTime(Timestamp recordCreateTime) {
		this.fields[idx_RecordCreateTime] = recordCreateTime;
	}

	public void setRecordUpdator(String recordUpdator) {
		this.fields[idx_RecordUpdator] = recordUpdator;
	}
	
	public void setRecordUpdateTime(Timestamp recordUpdateTime) {
		this.fields[idx_RecordUpdateTime] = recordUpdateTime;
	}
	
	public void setRecordVersion(Long recordVersion) {
		// Nothing in this class changes RecordVersion on its own; it holds whatever the caller
		// last set.
		this.fields[idx_RecordVersion] = recordVersion;
	}
	
	// **********************************************************************************************
	//    Other Methods
	// **********************************************************************************************
	public String getPrimaryKey(){
		// An Id of 42L gives "42"; a bean whose Id was never set gives null.
		return (this.fields[idx_Id] == null)? null : this.fields[idx_Id].toString() ;
	}
	
	/**
	 * Checks the twelve remaining fields in order and returns false at the first difference. Two
	 * beans that differ only in Id, RecordCreateTime, RecordUpdateTime or RecordVersion therefore
	 * compare equal, for example a copy with a new version number and update time still matches.
	 */
	public boolean equals(IssueTrackerBean rhs) {
		// A null argument is never equal; without this check the first getter call on rhs would
		// throw NullPointerException.
		if(rhs == null)		return false;
		
		// Compare all field values. Data type of these fields is either String or Long or Timestamp
		// Do not check key field
		if(!CommonUtilities.compare(this.getIssueDesc()				, rhs.getIssueDesc()				))		return false;
		// Null handling for each pair is whatever CommonUtilities.compare does; these checks only
		// combine its results.
		if(!CommonUtilities.compare(this.getType()					, rhs.getType()						))		return false;
		if(!CommonUtilities.compare(this.getClassification1()		, rhs.getClassification1()			))		return false;
		if(!CommonUtilities.compare(this.getClassification2()		, rhs.getClassification2()			))		return false;
		if(!CommonUtilities.compare(this.getPriority()				, rhs.getPriority()					))		return false;
		if(!CommonUtilities.compare(this.getStatus()				, rhs.getStatus()					))		return false;
		if(!CommonUtilities.compare(this.getDevRemarks()			, rhs.getDevRemarks()				))		return false;
		if(!CommonUtilities.compare(this.getDevStatus()				, rhs.getDevStatus()				))		return false;
		if(!CommonUtilities.compare(this.getDeveloper()				, rhs.getDeveloper()				))		return false;
		// ReleaseDate is compared, unlike the create and update times.
		if(!CommonUtilities.compare(this.getReleaseDate()			, rhs.getReleaseDate()				))		return false;
		if(!CommonUtilities.compare(this.getRecordCreator()			, rhs.getRecordCreator()			))		return false;
		// RecordUpdator is compared even though RecordUpdateTime is not, so a different updating
		// user breaks equality.
		if(!CommonUtilities.compare(this.getRecordUpdator()			, rhs.getRecordUpdator()			))		return false;

		// Return true since control has reached this point.
		return true;		
	}
}
