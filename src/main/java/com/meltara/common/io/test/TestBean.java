/*
 * Holds a record of fourteen values in the inherited fields array, with typed getters and setters
 * over fixed slots. Three tables describe the slots and must stay in the same order: the idx_
 * positions, FIELD_NAMES, and the FIELD_DATATYPES codes. Each name is the message code "MA" plus a
 * suffix, so the Id slot is named "MAId". The accessors at the top hand these tables to the
 * inherited code, and getNewBean supplies empty instances. equals compares the content fields but
 * not Id or the record audit fields, and isIndex and isScript classify a record by which of
 * IndexName and InternalToken is set.
 */
package com.meltara.common.io.test;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;

public class TestBean extends com.meltara.common.base.GenericBean {
	public static String ENTITY_NAME = "Test";
	public static final String MESSAGE_CODE = "MA";
	
	/**
	 * Status codes stored in the Status slot; the strings at 140 are their display forms in the
	 * same order.
	 */
	public static final Long STATUS_TRIGGERED = new Long(1);
	public static final Long STATUS_PAUSED = new Long(2);
	public static final Long STATUS_UNTRIGGERED = new Long(3);
	
	public static final String STATUS_TRIGGERED_STR = "Triggered";
	public static final String STATUS_PAUSED_STR = "Paused";
	public static final String STATUS_UNTRIGGERED_STR = "UnTriggered";

	/**
	 * Slot positions in fields. Each must equal the position of the same field in FIELD_NAMES and
	 * FIELD_DATATYPES, so FIELD_NAMES[idx_Status] is "MAStatus" and FIELD_DATATYPES[idx_Status] is
	 * 2 (Long).
	 */
	public static final int idx_Id = 0;
	public static final int idx_AEId = 1;
	public static final int idx_Exchange = 2;
	public static final int idx_Market = 3;
	public static final int idx_InternalToken = 4;
	public static final int idx_IndexName = 5;
	public static final int idx_Condition = 6;
	public static final int idx_Status = 7;
	public static final int idx_LastTriggerTime = 8;
	public static final int idx_RecordCreator = 9;
	public static final int idx_RecordCreateTime = 10;
	public static final int idx_RecordUpdator = 11;
	public static final int idx_RecordUpdateTime = 12;
	public static final int idx_RecordVersion = 13;
	
	/**
	 * Each name is the message code followed by the field suffix, so changing MESSAGE_CODE renames
	 * every field.
	 */
	public static final String f_Id = MESSAGE_CODE + "Id";
	public static final String f_AEId = MESSAGE_CODE + "AEId";
	public static final String f_Exchange = MESSAGE_CODE + "Exchange";
	public static final String f_Market = MESSAGE_CODE + "Market";
	public static final String f_InternalToken = MESSAGE_CODE + "InternalToken";
	public static final String f_IndexName = MESSAGE_CODE + "IndexName";
	public static final String f_Condition = MESSAGE_CODE + "Condition";
	public static final String f_Status = MESSAGE_CODE + "Status";
	public static final String f_LastTriggerTime = MESSAGE_CODE + "LastTriggerTime";
	public static final String f_RecordCreator = MESSAGE_CODE + "RecordCreator";
	public static final String f_RecordCreateTime = MESSAGE_CODE + "RecordCreateTime";
	public static final String f_RecordUpdator = MESSAGE_CODE + "RecordUpdator";
	public static final String f_RecordUpdateTime = MESSAGE_CODE + "RecordUpdateTime";
	public static final String f_RecordVersion = MESSAGE_CODE + "RecordVersion";
	
	/**
	 * Order must match the idx_ constants; a field added here also needs a new idx_ value and a
	 * type code at the same position.
	 */
	public static final String[] FIELD_NAMES = new String[] {
		f_Id, f_AEId, f_Exchange, f_Market, f_InternalToken, f_IndexName
		, f_Condition, f_Status, f_LastTriggerTime
		, f_RecordCreator, f_RecordCreateTime, f_RecordUpdator, f_RecordUpdateTime, f_RecordVersion
		};
	
	//datatype indicators. 1 = String, 2 = Long, 4 = Timestamp
	public static final int[] FIELD_DATATYPES = new int[] {	2, 2, 2, 2, 2, 1, 1, 2, 4, 2, 4, 2, 4, 2 };
	
	/**
	 * These return the shared static tables themselves, not copies, so writing into a returned
	 * array changes it for every TestBean.
	 */
	public String getMessageCode() { return MESSAGE_CODE; }
	public String getEntityName() { return ENTITY_NAME; }
	public String[] getFieldNames() { return FIELD_NAMES; }
	public int[] getFieldDataTypes() { return FIELD_DATATYPES; }
	/**
	 * Gives a fresh bean whose slots have not been set.
	 */
	public GenericBean getNewBean() { return new TestBean(); }
	
	//Getters
	public Long getId() { return (Long)fields[idx_Id]; }
	/**
	 * Each getter casts its slot to the type its code in FIELD_DATATYPES names; a value of any
	 * other type in that slot fails with ClassCastException here.
	 */
	public Long getAEId() { return (Long)fields[idx_AEId]; }
	public Long getExchange() { return (Long)fields[idx_Exchange]; }
	public Long getMarket() { return (Long)fields[idx_Market]; }
	public Long getInternalToken() { return (Long)fields[idx_InternalToken]; }
	public String getIndexName() { return (String)fields[idx_IndexName]; }
	public String getCondition() { return (String)fields[idx_Condition]; }
	public Long getStatus() { return (Long)fields[idx_Status]; }
	public Timestamp getLastTriggerTime() { return (Timestamp)fields[idx_LastTriggerTime]; }
	public Long getRecordCreator() { return (Long)fields[idx_RecordCreator]; }
	public Timestamp getRecordCreateTime() { return (Timestamp)fields[idx_RecordCreateTime]; }
	public Long getRecordUpdator() { return (Long)fields[idx_RecordUpdator]; }
	public Timestamp getRecordUpdateTime() { return (Timestamp)fields[idx_RecordUpdateTime]; }
	public Long getRecordVersion() { return (Long)fields[idx_RecordVersion]; }
	
	//Setters
	public void setId(Long pId) { fields[idx_Id] = pId; }
	/**
	 * Setters are typed to match the getters' casts; passing null clears the slot.
	 */
	public void setAEId(Long pAEId) { fields[idx_AEId] = pAEId; }
	public void setExchange(Long pExchange) { fields[idx_Exchange] = pExchange; }
	public void setMarket(Long pMarket) { fields[idx_Market] = pMarket; }
	public void setInternalToken(Long pInternalToken) { fields[idx_InternalToken] = pInternalToken; }
	public void setIndexName(String pIndexName) { fields[idx_IndexName] = pIndexName; }
	public void setCondition(String pCondition) { fields[idx_Condition] = pCondition; }
	public void setStatus(Long pStatus) { fields[idx_Status] = pStatus; }
	public void setLastTriggerTime(Timestamp pLastTriggerTime) { fields[idx_LastTriggerTime] = pLastTriggerTime; }
	public void setRecordCreator(Long pRecordCreator) { fields[idx_RecordCreator] = pRecordCreator; }
	public void setRecordCreateTime(Timestamp pRecordCreateTime) { fields[idx_RecordCreateTime] = pRecordCreateTime; }
	public void setRecordUpdator(Long pRecordUpdator) { fields[idx_RecordUpdator] = pRecordUpdator; }
	public void setRecordUpdateTime(Timestamp pRecordUpdateTime) { fields[idx_RecordUpdateTime] = pRecordUpdateTime; }
	public void setRecordVersion(Long pRecordVersion) { fields[idx_RecordVersion] = pRecordVersion; }
	
	/**
	 * The key is the Id as text, so an Id of 42 gives "42", and a bean with no Id has a null key.
	 */
	public String getPrimaryKey() { 
		if(fields[idx_Id] == null) { return null; }
		return fields[idx_Id].toString();
	}
	
	/**
	 * This overload takes a TestBean, so code calling equals(Object), including hash-based
	 * collections, doesn't reach it. It checks eight fields through CommonUtilities.compare and
	 * returns false at the first mismatch; beans that differ only in Id or audit fields count as
	 * equal.
	 */
	public boolean equals(TestBean pTestBean){
		if(pTestBean == null) { return false; }
			
		if(CommonUtilities.compare(getAEId(), pTestBean.getAEId()) == false){ return false; }
		if(CommonUtilities.compare(getExchange(), pTestBean.getExchange()) == false){ return false; }
		if(CommonUtilities.compare(getMarket(), pTestBean.getMarket()) == false){ return false; }
		if(CommonUtilities.compare(getInternalToken(), pTestBean.getInternalToken()) == false){ return false; }
		if(CommonUtilities.compare(getIndexName(), pTestBean.getIndexName()) == false){ return false; }
		if(CommonUtilities.compare(getCondition(), pTestBean.getCondition()) == false){ return false; }
		if(CommonUtilities.compare(getStatus(), pTestBean.getStatus()) == false){ return false; }
		if(CommonUtilities.compare(getLastTriggerTime(), pTestBean.getLastTriggerTime()) == false){ return false; }
		
		return true;
	}

	/**
	 * A record is an index when IndexName has a value and InternalToken is null.
	 */
	public boolean isIndex(){
		if(CommonUtilities.hasValue(getIndexName()) == true && getInternalToken() == null){
			return true;
		}
		
		return false;
	}
	
	/**
	 * A record is a script in the opposite case. A bean with both set, like the one
	 * TestBinaryClient sends (token 5, "IndexName"), is neither, and so is one with neither set.
	 */
	public boolean isScript(){
		if(CommonUtilities.hasValue(getIndexName()) == false && getInternalToken() != null){
			return true;
		}
		
		return false;
	}

}
