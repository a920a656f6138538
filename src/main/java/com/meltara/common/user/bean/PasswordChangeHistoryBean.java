/*
 * Holds one row of a user's password history in the inherited fields array, where slot numbers
 * (idx_), column names (f_ and FIELD_NAMES) and type codes (FIELD_DATATYPES) are matched by
 * position. The typed accessors read and write fixed slots 0 to 8, and the overrides hand the
 * column layout and a fresh instance to the inherited base class. Both password columns, Password
 * and Password2, are plain String slots, and this class does no hashing or checking of its own.
 */
package com.meltara.common.user.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;

/**
 * Stores old passwords of a user.
 */
public class PasswordChangeHistoryBean extends GenericBean
{
	/**
	 * Not final, so it can be reassigned at runtime, and getEntityName reflects the current value.
	 */
	public static String ENTITY_NAME = "PasswordChangeHistory";
	public static final String MESSAGE_CODE = "PasswordChangeHistory";
	public static final int idx_Id = 0;
	public static final int idx_AUId = 1;
	public static final int idx_Password = 2;
	public static final int idx_Password2 = 3;
	public static final int idx_RecordCreator = 4;
	public static final int idx_RecordCreateTime = 5;
	public static final int idx_RecordUpdator = 6;
	public static final int idx_RecordUpdateTime = 7;
	public static final int idx_RecordVersion = 8;
	public static final String f_Id = "PCHId";
	public static final String f_AUId = "PCHAUId";
	public static final String f_Password = "PCHPassword";
	public static final String f_Password2 = "PCHPassword2";
	public static final String f_RecordCreator = "PCHRecordCreator";
	public static final String f_RecordCreateTime = "PCHRecordCreateTime";
	public static final String f_RecordUpdator = "PCHRecordUpdator";
	public static final String f_RecordUpdateTime = "PCHRecordUpdateTime";
	public static final String f_RecordVersion = "PCHRecordVersion";
	/**
	 * Nine names whose order must match the idx_ constants, for example FIELD_NAMES[idx_Password2]
	 * is "PCHPassword2"; the trailing comma adds no element.
	 */
	public static final String[] FIELD_NAMES = {"PCHId","PCHAUId","PCHPassword","PCHPassword2","PCHRecordCreator","PCHRecordCreateTime","PCHRecordUpdator","PCHRecordUpdateTime","PCHRecordVersion",};
	/**
	 * Type codes in FIELD_NAMES order; both password columns share the code at index 2 and index
	 * 3.
	 */
	public static final int[] FIELD_DATATYPES = {2,2,1,1,2,4,2,4,2,};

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
		return new PasswordChangeHistoryBean();
	}

	public Long getId()
	{
		// Getters cast their slot directly, so a wrongly typed value in the slot fails with
		// ClassCastException when it is read.
		return (Long)fields[0];
	}
	
	public Long getAUId()
	{
		return (Long)fields[1];
	}
	
	public String getPassword()
	{
		return (String)fields[2];
	}
	
	public String getPassword2()
	{
		return (String)fields[3];
	}
	
	public Long getRecordCreator()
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
	
	public void setPassword(String pPassword)
	{
		fields[2] = pPassword;
	}
	
	public void setPassword2(String pPassword2)
	{
		fields[3] = pPassword2;
	}
	
	public void setRecordCreator(Long pRecordCreator)
	{
		fields[4] = pRecordCreator;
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
		// With no id yet this gives null, otherwise the id as text, for example 7 gives "7".
		if(fields[0] == null)
			return null;
		else
			return fields[0].toString();
	}
	
	/**
	 * An overload, not an override of Object.equals, so it is chosen only when the static argument
	 * type is this class. It compares AUId and both password columns, and ignores Id and all
	 * record columns, so two history rows for the same user holding the same passwords compare
	 * equal.
	 */
	public boolean equals(PasswordChangeHistoryBean pPasswordChangeHistoryBean)
	{
		// A null argument returns false without touching any field.
		if(pPasswordChangeHistoryBean == null)
			return false;
		if(!CommonUtilities.compare(getAUId(), pPasswordChangeHistoryBean.getAUId()))
			return false;
		if(!CommonUtilities.compare(getPassword(), pPasswordChangeHistoryBean.getPassword()))
			return false;
		if(!CommonUtilities.compare(getPassword2(), pPasswordChangeHistoryBean.getPassword2()))
			return false;
		return true;
	}
}
