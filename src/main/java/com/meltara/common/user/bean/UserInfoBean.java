/*
 * Holds one user's extra details as a positional row in the inherited fields array. At present it
 * carries only a Contacts string besides the id and record columns. Slot numbers (idx_), column
 * names (f_ and FIELD_NAMES) and type codes (FIELD_DATATYPES) are matched by position across six
 * slots. The typed accessors cast to and store into those fixed slots, and the overrides give the
 * inherited base class the column layout and new instances.
 */
package com.meltara.common.user.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;

/**
 * This is used for storing other user details like contacts.
 */
public class UserInfoBean extends GenericBean
{
	/**
	 * Not final, so it can be reassigned and getEntityName reflects the change.
	 */
	public static String ENTITY_NAME = "UserInfo";
	public static final String MESSAGE_CODE = "UserInfo";
	public static final int idx_Id = 0;
	public static final int idx_Contacts = 1;
	public static final int idx_RecordCreateTime = 2;
	public static final int idx_RecordUpdator = 3;
	public static final int idx_RecordUpdateTime = 4;
	public static final int idx_RecordVersion = 5;
	public static final String f_Id = "UIId";
	public static final String f_Contacts = "UIContacts";
	public static final String f_RecordCreateTime = "UIRecordCreateTime";
	public static final String f_RecordUpdator = "UIRecordUpdator";
	public static final String f_RecordUpdateTime = "UIRecordUpdateTime";
	public static final String f_RecordVersion = "UIRecordVersion";
	/**
	 * Six names in idx_ order, for example FIELD_NAMES[idx_Contacts] is "UIContacts"; the trailing
	 * comma adds no element.
	 */
	public static final String[] FIELD_NAMES = {"UIId","UIContacts","UIRecordCreateTime","UIRecordUpdator","UIRecordUpdateTime","UIRecordVersion",};
	/**
	 * Type codes in FIELD_NAMES order; this must keep six entries to stay aligned.
	 */
	public static final int[] FIELD_DATATYPES = {2,1,4,2,4,2,};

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
		return new UserInfoBean();
	}

	public Long getId()
	{
		return (Long)fields[0];
	}
	
	public String getContacts()
	{
		// Contacts is stored as a single string; this class does not parse it.
		return (String)fields[1];
	}
	
	public Timestamp getRecordCreateTime()
	{
		return (Timestamp)fields[2];
	}
	
	public Long getRecordUpdator()
	{
		return (Long)fields[3];
	}
	
	public Timestamp getRecordUpdateTime()
	{
		return (Timestamp)fields[4];
	}
	
	public Long getRecordVersion()
	{
		return (Long)fields[5];
	}
	
	public void setId(Long pId)
	{
		fields[0] = pId;
	}
	
	public void setContacts(String pContacts)
	{
		fields[1] = pContacts;
	}
	
	public void setRecordCreateTime(Timestamp pRecordCreateTime)
	{
		fields[2] = pRecordCreateTime;
	}
	
	public void setRecordUpdator(Long pRecordUpdator)
	{
		fields[3] = pRecordUpdator;
	}
	
	public void setRecordUpdateTime(Timestamp pRecordUpdateTime)
	{
		fields[4] = pRecordUpdateTime;
	}
	
	public void setRecordVersion(Long pRecordVersion)
	{
		fields[5] = pRecordVersion;
	}
	
	@Override
	public String getPrimaryKey()
	{
		// An unsaved record with no id gives null; an id of 15 gives "15".
		if(fields[0] == null)
			return null;
		else
			return fields[0].toString();
	}
	
	/**
	 * An overload chosen only for a static argument type of UserInfoBean. It compares Contacts
	 * alone, so rows with different ids or record columns but the same contacts are equal, and a
	 * null argument returns false.
	 */
	public boolean equals(UserInfoBean pUserInfoBean)
	{
		if(pUserInfoBean == null)
			return false;
		if(!CommonUtilities.compare(getContacts(), pUserInfoBean.getContacts()))
			return false;
		return true;
	}
}
