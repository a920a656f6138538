/*
 * Holds one one-time-password record as a positional row in the inherited fields array. Each idx_
 * constant is a slot number, the f_ constant and the FIELD_NAMES entry at that position give the
 * column name, and FIELD_DATATYPES gives its type code at the same position. The typed getters and
 * setters cast to and store into those fixed slots, so the three arrays and the slot numbers
 * written in the accessors must stay aligned when a column is added or moved. The overrides let
 * the inherited base class handle this record without knowing its columns.
 */
package com.meltara.common.user.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;

/**
 * Stores a one time password of a user used for security verification.
 */
public class OneTimePasswordBean extends GenericBean
{
	/**
	 * Unlike the other constants this is not final, so it can be reassigned at runtime, and
	 * getEntityName returns whatever it holds at call time.
	 */
	public static String ENTITY_NAME = "OneTimePassword";
	public static final String MESSAGE_CODE = "OneTimePasswords";
	public static final int idx_Id = 0;
	public static final int idx_AUId = 1;
	public static final int idx_Key = 2;
	public static final int idx_ValidTill = 3;
	public static final int idx_RetryCount = 4;
	public static final int idx_RecordCreateTime = 5;
	public static final int idx_RecordUpdator = 6;
	public static final int idx_RecordUpdateTime = 7;
	public static final int idx_RecordVersion = 8;
	public static final String f_Id = "OTPId";
	public static final String f_AUId = "OTPAUId";
	public static final String f_Key = "OTPKey";
	public static final String f_ValidTill = "OTPValidTill";
	public static final String f_RetryCount = "OTPRetryCount";
	public static final String f_RecordCreateTime = "OTPRecordCreateTime";
	public static final String f_RecordUpdator = "OTPRecordUpdator";
	public static final String f_RecordUpdateTime = "OTPRecordUpdateTime";
	public static final String f_RecordVersion = "OTPRecordVersion";
	/**
	 * Positions must match the idx_ constants, for example FIELD_NAMES[idx_Key] is "OTPKey"; the
	 * trailing comma adds no element, so there are nine entries.
	 */
	public static final String[] FIELD_NAMES = {"OTPId","OTPAUId","OTPKey","OTPValidTill","OTPRetryCount","OTPRecordCreateTime","OTPRecordUpdator","OTPRecordUpdateTime","OTPRecordVersion",};
	/**
	 * One type code per column in FIELD_NAMES order; it must keep nine entries in step with
	 * FIELD_NAMES.
	 */
	public static final int[] FIELD_DATATYPES = {2,2,1,4,2,4,2,4,2,};

	@Override
	public String getMessageCode()
	{
		return MESSAGE_CODE;
	}

	@Override
	public String getEntityName()
	{
		return ENTITY_NAME;
	}

	@Override
	public String[] getFieldNames()
	{
		return FIELD_NAMES;
	}

	@Override
	public int[] getFieldDataTypes()
	{
		return FIELD_DATATYPES;
	}

	@Override
	public GenericBean getNewBean()
	{
		return new OneTimePasswordBean();
	}

	public Long getId()
	{
		// Each getter casts its slot to the declared type, so a value of another type stored in
		// that slot through the inherited array would raise ClassCastException here.
		return (Long)fields[0];
	}
	
	public Long getAUId()
	{
		return (Long)fields[1];
	}
	
	public String getKey()
	{
		return (String)fields[2];
	}
	
	public Timestamp getValidTill()
	{
		return (Timestamp)fields[3];
	}
	
	public Long getRetryCount()
	{
		return (Long)fields[4];
	}
	
	public Timestamp getRecordCreateTime()
	{
		return (Timestamp)fields[5];
	}
	
	public Long getRecordUpdator()
	{
		return (Long)fields[6];
	}
	
	public Timestamp getRecordUpdateTime()
	{
		return (Timestamp)fields[7];
	}
	
	public Long getRecordVersion()
	{
		return (Long)fields[8];
	}
	
	public void setId(Long pId)
	{
		fields[0] = pId;
	}
	
	public void setAUId(Long pAUId)
	{
		fields[1] = pAUId;
	}
	
	public void setKey(String pKey)
	{
		fields[2] = pKey;
	}
	
	public void setValidTill(Timestamp pValidTill)
	{
		fields[3] = pValidTill;
	}
	
	public void setRetryCount(Long pRetryCount)
	{
		fields[4] = pRetryCount;
	}

	public void setRecordCreateTime(Timestamp pRecordCreateTime)
	{
		fields[5] = pRecordCreateTime;
	}
	
	public void setRecordUpdator(Long pRecordUpdator)
	{
		fields[6] = pRecordUpdator;
	}
	
	public void setRecordUpdateTime(Timestamp pRecordUpdateTime)
	{
		fields[7] = pRecordUpdateTime;
	}
	
	public void setRecordVersion(Long pRecordVersion)
	{
		fields[8] = pRecordVersion;
	}
	
	@Override
	public String getPrimaryKey()
	{
		// An unsaved record with no id yields null rather than the text "null"; an id of 42 yields
		// "42".
		if(fields[0] == null)
			return null;
		else
			return fields[0].toString();
	}
	
	/**
	 * This overloads rather than overrides equals, so it is chosen only when the argument's static
	 * type is OneTimePasswordBean. Only AUId, Key and RetryCount are compared, and Id, ValidTill
	 * and the record columns are ignored, so two rows with different ids but the same values in
	 * those three columns are equal.
	 */
	public boolean equals(OneTimePasswordBean pOneTimePasswordBean)
	{
		// A null argument returns false before any field is read.
		if(pOneTimePasswordBean == null)
			return false;
		if(!CommonUtilities.compare(getAUId(), pOneTimePasswordBean.getAUId()))
			return false;
		if(!CommonUtilities.compare(getKey(), pOneTimePasswordBean.getKey()))
			return false;
		if(!CommonUtilities.compare(getRetryCount(), pOneTimePasswordBean.getRetryCount()))
			return false;
		return true;
	}
}
