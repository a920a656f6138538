/*
 * Defines a record bean for message data whose values live in the inherited fields array, each
 * addressed by an idx_ constant. The idx_ positions line up with FIELD_NAMES and FIELD_DATATYPES,
 * which the bean hands to GenericBean through its accessor overrides, so the three must stay in
 * step. Typed getters and setters cast into and out of that array. Type and status are stored as
 * one-letter codes, with helpers that turn them into display text.
 */
package com.meltara.common.messaging.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Date;
import java.sql.Timestamp;

public class MessageDataBean extends GenericBean
{
	public static String ENTITY_NAME = "MessageData";

	public static final String MESSAGE_CODE = "MD";

	public static String TYPE_EMAIL = "E";
	public static String TYPE_EMAIL_STRING = new String(TYPE_EMAIL);
	public static String TYPE_EMAIL_DESCRIPTION = "Email";
	public static String TYPE_SMS = "S";
	public static String TYPE_SMS_STRING = new String(TYPE_SMS);
	public static String TYPE_SMS_DESCRIPTION = "SMS";
	/**
	 * Each row pairs a stored type code with its display text; rows follow the order of the
	 * individual constants.
	 */
	public static Object TYPE_ARRAY[][] = {
		{TYPE_EMAIL_STRING, TYPE_EMAIL_DESCRIPTION},
		{TYPE_SMS_STRING, TYPE_SMS_DESCRIPTION}
	};

	public static String STATUS_PENDING = "P";
	public static String STATUS_PENDING_STRING = new String(STATUS_PENDING);
	public static String STATUS_PENDING_DESCRIPTION = "Pending";
	public static String STATUS_SENT = "S";
	public static String STATUS_SENT_STRING = new String(STATUS_SENT);
	public static String STATUS_SENT_DESCRIPTION = "Sent";
	/**
	 * Same row layout as TYPE_ARRAY; STATUS_SENT shares the letter "S" with TYPE_SMS, and only the
	 * field it sits in tells them apart.
	 */
	public static Object STATUS_ARRAY[][] = {
		{STATUS_PENDING_STRING, STATUS_PENDING_DESCRIPTION},
		{STATUS_SENT_STRING, STATUS_SENT_DESCRIPTION}
	};

	/**
	 * Positions into the fields array and into both FIELD_ arrays; adding a column means inserting
	 * at the same position in all three.
	 */
	public static final int idx_Id = 0;
	public static final int idx_ReferenceKey = 1;
	public static final int idx_Type = 2;
	public static final int idx_Data1 = 3;
	public static final int idx_Data2 = 4;
	public static final int idx_Data3 = 5;
	public static final int idx_Template = 6;
	public static final int idx_Status = 7;
	public static final int idx_Count = 8;
	public static final int idx_RecordCreator = 9;
	public static final int idx_RecordUpdator = 10;
	public static final int idx_RecordTime = 11;
	public static final int idx_RecordVersion = 12;

	public static final String f_Id = "MDId";
	public static final String f_ReferenceKey = "MDReferenceKey";
	public static final String f_Type = "MDType";
	public static final String f_Data1 = "MDData1";
	public static final String f_Data2 = "MDData2";
	public static final String f_Data3 = "MDData3";
	public static final String f_Template = "MDTemplate";
	public static final String f_Status = "MDStatus";
	public static final String f_Count = "MDCount";
	public static final String f_RecordCreator = "MDRecordCreator";
	public static final String f_RecordUpdator = "MDRecordUpdator";
	public static final String f_RecordTime = "MDRecordTime";
	public static final String f_RecordVersion = "MDRecordVersion";

	/**
	 * Ordered so each name sits at its idx_ position, for example f_Status at idx_Status, which is
	 * 7.
	 */
	public static final String FIELD_NAMES[] = 
	{ 
		f_Id, 
		f_ReferenceKey, 
		f_Type, 
		f_Data1, 
		f_Data2, 
		f_Data3, 
		f_Template, 
		f_Status, 
		f_Count, 
		f_RecordCreator, 
		f_RecordUpdator, 
		f_RecordTime, 
		f_RecordVersion 
	};

	/**
	 * One code per entry of FIELD_NAMES, matched by position; the list must keep the same length,
	 * 13, as FIELD_NAMES.
	 */
	public static final int FIELD_DATATYPES[] = 
	{ 
		2, 
		1, 
		1, 
		1, 
		1, 
		1, 
		1, 
		1, 
		2, 
		2, 
		2, 
		4, 
		2 
	};

	public String getMessageCode() { return MESSAGE_CODE; }
	public String getEntityName() { return ENTITY_NAME; }
	public String[] getFieldNames() { return FIELD_NAMES; }
	public int[] getFieldDataTypes() { return FIELD_DATATYPES; }
	/**
	 * Hands back a new, separate instance rather than a copy of this one.
	 */
	public GenericBean getNewBean() { return new MessageDataBean(); }

	/**
	 * Each getter casts the raw array slot, so storing a value of another class at that index
	 * would make the getter throw ClassCastException.
	 */
	public Long		 	getId() { return (Long)fields[idx_Id]; }
	public String 		getReferenceKey() { return (String)fields[idx_ReferenceKey];}
	public String 		getType() { return (String)fields[idx_Type];}
	public String 		getData1() { return (String)fields[idx_Data1];}
	public String 		getData2() { return (String)fields[idx_Data2];}
	public String 		getData3() { return (String)fields[idx_Data3];}
	public String 		getTemplate() { return (String)fields[idx_Template];}
	public String 		getStatus() { return (String)fields[idx_Status];}
	public Long		 	getCount() { return (Long)fields[idx_Count]; }
	public Long		 	getRecordCreator() { return (Long)fields[idx_RecordCreator]; }
	public Long		 	getRecordUpdator() { return (Long)fields[idx_RecordUpdator]; }
	public Timestamp 	getRecordTime() { return (Timestamp)fields[idx_RecordTime];}
	public Long		 	getRecordVersion() { return (Long)fields[idx_RecordVersion]; }
	
	/**
	 * Joins the three data parts in order, treating any null part as empty: "ab", null, "c" gives
	 * "abc", and all three null gives "".
	 */
	public String getData()
	{
		String lData1 = (getData1() == null)?"":getData1();
		String lData2 = (getData2() == null)?"":getData2();
		String lData3 = (getData3() == null)?"":getData3();
		return lData1+lData2+lData3;
	}

	public void setId(Long pId) { fields[idx_Id] = pId;}
	public void setReferenceKey(String pReferenceKey) { fields[idx_ReferenceKey] = pReferenceKey;}
	public void setType(String pType) { fields[idx_Type] = pType;}
	public void setData1(String pData1) { fields[idx_Data1] = pData1;}
	public void setData2(String pData2) { fields[idx_Data2] = pData2;}
	public void setData3(String pData3) { fields[idx_Data3] = pData3;}
	public void setTemplate(String pTemplate) { fields[idx_Template] = pTemplate;}
	public void setStatus(String pStatus) { fields[idx_Status] = pStatus;}
	public void setCount(Long pCount) { fields[idx_Count] = pCount; }
	public void setRecordCreator(Long pRecordCreator) { fields[idx_RecordCreator] = pRecordCreator; }
	public void setRecordUpdator(Long pRecordUpdator) { fields[idx_RecordUpdator] = pRecordUpdator; }
	public void setRecordTime(Timestamp pRecordTime) { fields[idx_RecordTime] = pRecordTime;}
	public void setRecordVersion(Long pRecordVersion) { fields[idx_RecordVersion] = pRecordVersion; }

	/**
	 * Uses the id's text form, so an id of 42 gives "42"; an unset id gives null rather than the
	 * string "null".
	 */
	public String getPrimaryKey() 
	{
		if (fields[idx_Id] == null) return null;
		return fields[idx_Id].toString();
	}
	
	// Compares two MessageDataBeans by value, ignoring id, creator, updator and version
	public boolean equals (MessageDataBean pMessageDataBean)
	{
		if (pMessageDataBean == null) return false;
		
		if (!CommonUtilities.compare(getReferenceKey(),pMessageDataBean.getReferenceKey())) return false;
		if (!CommonUtilities.compare(getType(),pMessageDataBean.getType())) return false;
		if (!CommonUtilities.compare(getData1(),pMessageDataBean.getData1())) return false;
		if (!CommonUtilities.compare(getData2(),pMessageDataBean.getData2())) return false;
		if (!CommonUtilities.compare(getData3(),pMessageDataBean.getData3())) return false;
		if (!CommonUtilities.compare(getTemplate(),pMessageDataBean.getTemplate())) return false;
		if (!CommonUtilities.compare(getStatus(),pMessageDataBean.getStatus())) return false;
		if (!CommonUtilities.compare(getCount(),pMessageDataBean.getCount())) return false;
		// The record time is compared, even though the other record-tracking columns are not.
		if (!CommonUtilities.compare(getRecordTime(),pMessageDataBean.getRecordTime())) return false;

		return true;
	}
	
	/**
	 * Calls equals on the constant, so a null type reaches the final return instead of throwing;
	 * an unknown code also yields null.
	 */
	public String getTypeDescription()
	{
		if (TYPE_EMAIL.equals(getType()))
			return TYPE_EMAIL_DESCRIPTION;
		if (TYPE_SMS.equals(getType()))
			return TYPE_SMS_DESCRIPTION;
		
		return null;
	}

	/**
	 * Maps "P" to "Pending" and "S" to "Sent"; a null or unrecognised status gives null.
	 */
	public String getStatusDescription()
	{
		if (STATUS_PENDING.equals(getStatus()))
			return STATUS_PENDING_DESCRIPTION;
		if (STATUS_SENT.equals(getStatus()))
			return STATUS_SENT_DESCRIPTION;
		
		return null;
	}

	/**
	 * Plain instance fields kept outside the fields array, so they have no entry in FIELD_NAMES
	 * and are not checked by equals.
	 */
	private Date fromDate = null;
	private Date toDate = null;
	
	public Date getFromDate() { return fromDate; }
	public void setFromDate(Date pFromDate) { this.fromDate = pFromDate; }
	public Date getToDate() { return toDate; }
	public void setToDate(Date pToDate) { this.toDate = pToDate; }
}
