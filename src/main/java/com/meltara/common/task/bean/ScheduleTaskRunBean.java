/*
 * Describes a ScheduleTaskRun record as 27 positional slots for GenericBean: each idx_ constant is
 * an index into the inherited fields array, and the same position in FIELD_NAMES and
 * FIELD_DATATYPES gives the column name and type code. The metadata overrides return these static
 * arrays. Typed getters and setters read and write slots by index. getPrimaryKey and the equals
 * overload build identity and content equality from the slots, and getStatusDescription turns the
 * Long in the Status slot into a label by matching it against the STATUS_ constants.
 */
package com.meltara.common.task.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;

public class ScheduleTaskRunBean extends GenericBean
{
    //Meta data for Bean and entity, it's a static variable as hard-coded definition
    public static String ENTITY_NAME       = "ScheduleTaskRun";
    /**
     * Returned by getMessageCode; same text as ENTITY_NAME but final.
     */
    public static final String MESSAGE_CODE = "ScheduleTaskRun";

    /**
     * Codes stored as a Long in the Status slot; only these four values get a label from
     * getStatusDescription, and any other value maps to null there.
     */
    public static long  STATUS_PENDING = 0;
    public static long  STATUS_RUNNING = 1;
    public static long  STATUS_SUCCESS = 2;
    public static long  STATUS_FAILED  = 3;  
    
    //The indexes for the fields, do not change the order; the index should be from 0 to n in sequential order.
    public static int idx_Id                = 0;
    /**
     * idx_STId 1 selects "STRSTId" in FIELD_NAMES and type code 2 (Long) in FIELD_DATATYPES, which
     * agrees with the Long cast in getSTId.
     */
    public static int idx_STId              = 1;
    public static int idx_ParentSTRId       = 2;
    /**
     * The ten Param slots occupy indexes 3 to 12, and every one of them has type code 1 (String).
     */
    public static int idx_Param1            = 3;
    public static int idx_Param2            = 4;
    public static int idx_Param3            = 5;
    public static int idx_Param4            = 6;
    public static int idx_Param5            = 7;
    public static int idx_Param6            = 8;
    public static int idx_Param7            = 9;
    public static int idx_Param8            = 10;
    public static int idx_Param9            = 11;
    public static int idx_Param10           = 12;
    /**
     * Indexes 13 to 15 all carry type code 4 (Timestamp); for example idx_EndTime 15 picks
     * "STREndTime" and FIELD_DATATYPES[15] is 4.
     */
    public static int idx_StartTime         = 13;
    public static int idx_ActualStartTime   = 14;
    public static int idx_EndTime           = 15;
    /**
     * Type code 2 (Long) at index 16, read back through getStatus and interpreted by
     * getStatusDescription.
     */
    public static int idx_Status            = 16;
    public static int idx_Message           = 17;
    public static int idx_General1          = 18;
    public static int idx_General2          = 19;
    public static int idx_General3          = 20;
    public static int idx_General4          = 21;
    /**
     * Indexes 22 to 26 alternate type codes 2, 4, 2, 4, 2, matching the Long and Timestamp getters
     * for creator, create time, updator, update time and version.
     */
    public static int idx_RecordCreator     = 22;
    public static int idx_RecordCreateTime  = 23;
    public static int idx_RecordUpdator     = 24;
    public static int idx_RecordUpdateTime  = 25;
    public static int idx_RecordVersion     = 26;

    //The names of the fields, the db column name with its prefix at front
    public static String f_Id               = "STRId";
    /**
     * Every column name carries the STR prefix; position in FIELD_NAMES, not the order of these
     * declarations, decides which slot a name belongs to.
     */
    public static String f_STId             = "STRSTId";
    public static String f_ParentSTRId      = "STRParentSTRId";
    public static String f_Param1           = "STRParam1";
    public static String f_Param2           = "STRParam2";
    public static String f_Param3           = "STRParam3";
    public static String f_Param4           = "STRParam4";
    public static String f_Param5           = "STRParam5";
    public static String f_Param6           = "STRParam6";
    public static String f_Param7           = "STRParam7";
    public static String f_Param8           = "STRParam8";
    public static String f_Param9          = "STRParam9";
    public static String f_Param10          = "STRParam10";
    public static String f_StartTime        = "STRStartTime";
    public static String f_ActualStartTime  = "STRActualStartTime";
    public static String f_EndTime          = "STREndTime";
    public static String f_Status           = "STRStatus";
    public static String f_Message          = "STRMessage";
    public static String f_General1         = "STRGeneral1";
    public static String f_General2         = "STRGeneral2";
    public static String f_General3         = "STRGeneral3";
    public static String f_General4         = "STRGeneral4";
    public static String f_RecordCreator    = "STRRecordCreator";
    public static String f_RecordCreateTime = "STRRecordCreateTime";
    public static String f_RecordUpdator    = "STRRecordUpdator";
    public static String f_RecordUpdateTime = "STRRecordUpdateTime";
    public static String f_RecordVersion    = "STRRecordVersion";

    /**
     * Order must track the idx_ values; inserting a column in the middle means shifting every
     * later idx_ value and adding its type code at the same position in FIELD_DATATYPES, otherwise
     * names, types and getter casts fall out of step.
     */
    public static final String    FIELD_NAMES[] = {
        ScheduleTaskRunBean.f_Id,
        ScheduleTaskRunBean.f_STId,
        ScheduleTaskRunBean.f_ParentSTRId,
        ScheduleTaskRunBean.f_Param1,
        ScheduleTaskRunBean.f_Param2,
        ScheduleTaskRunBean.f_Param3,
        ScheduleTaskRunBean.f_Param4,
        ScheduleTaskRunBean.f_Param5,
        ScheduleTaskRunBean.f_Param6,
        ScheduleTaskRunBean.f_Param7,
        ScheduleTaskRunBean.f_Param8,
        ScheduleTaskRunBean.f_Param9,
        ScheduleTaskRunBean.f_Param10,
        ScheduleTaskRunBean.f_StartTime,
        ScheduleTaskRunBean.f_ActualStartTime,
        ScheduleTaskRunBean.f_EndTime,
        ScheduleTaskRunBean.f_Status,
        ScheduleTaskRunBean.f_Message,
        ScheduleTaskRunBean.f_General1,
        ScheduleTaskRunBean.f_General2,
        ScheduleTaskRunBean.f_General3,
        ScheduleTaskRunBean.f_General4,
        ScheduleTaskRunBean.f_RecordCreator,
        ScheduleTaskRunBean.f_RecordCreateTime,
        ScheduleTaskRunBean.f_RecordUpdator,
        ScheduleTaskRunBean.f_RecordUpdateTime,
        ScheduleTaskRunBean.f_RecordVersion
    };

    /**
 	1 = String; 2 = Long; 4 = Timestamp
 	*/
    public static final int FIELD_DATATYPES[] = {
        2,
        2,
        2,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        1,
        4,
        4,
        4,
        2,
        1,
        1,
        1,
        1,
        1,
        2,
        4,
        2,
        4,
        2
    };

    public ScheduleTaskRunBean() {
        super();
    }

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
        return FIELD_NAMES;
    }

    @Override
    public int[] getFieldDataTypes() {
        return FIELD_DATATYPES;
    }

    @Override
    public GenericBean getNewBean() {
        // Gives an empty instance of the same entity type rather than a copy of this one's slot
        // values.
        return new ScheduleTaskRunBean();
    }


    /**
     * Each getter casts the raw slot, so a value of another type throws ClassCastException here;
     * an unset slot returns null.
     */
    public Long		getId() {return (Long) fields[idx_Id];}
    public Long     getSTId() {return (Long) fields[idx_STId];}
    public Long     getParentSTRId() {return (Long) fields[idx_ParentSTRId];}
    public String   getParam1() {return (String) fields[idx_Param1];}
    public String   getParam2() {return (String) fields[idx_Param2];}
    public String   getParam3() {return (String) fields[idx_Param3];}
    public String   getParam4() {return (String) fields[idx_Param4];}
    public String   getParam5() {return (String) fields[idx_Param5];}
    public String   getParam6() {return (String) fields[idx_Param6];}
    public String   getParam7() {return (String) fields[idx_Param7];}
    public String   getParam8() {return (String) fields[idx_Param8];}
    public String   getParam9() {return (String) fields[idx_Param9];}
    public String   getParam10() {return (String) fields[idx_Param10];}
    public Timestamp  getStartTime() {return (Timestamp) fields[idx_StartTime];}
    public Timestamp  getActualStartTime() {return (Timestamp) fields[idx_ActualStartTime];}
    public Timestamp  getEndTime() {return (Timestamp) fields[idx_EndTime];}
    public Long     getStatus() {return (Long) fields[idx_Status];}
    public String     getMessage() {return (String) fields[idx_Message];}
    public String     getGeneral1() {return (String) fields[idx_General1];}
    public String     getGeneral2() {return (String) fields[idx_General2];}
    public String     getGeneral3() {return (String) fields[idx_General3];}
    public String     getGeneral4() {return (String) fields[idx_General4];}
    public Long    getRecordCreator() {return (Long) fields[idx_RecordCreator];}
    public Timestamp  getRecordCreateTime() {return (Timestamp) fields[idx_RecordCreateTime];}
    public Long    getRecordUpdator() {return (Long) fields[idx_RecordUpdator];}
    public Timestamp  getRecordUpdateTime() {return (Timestamp) fields[idx_RecordUpdateTime];}
    public Long     getRecordVersion() {return (Long) fields[idx_RecordVersion];}

    /**
     * Setters store the given reference directly with no checks, and null is accepted.
     */
    public void setId(Long pId) {fields[idx_Id]=pId;}
    public void setSTId(Long pSTId) {fields[idx_STId]=pSTId;}
    public void setParentSTRId(Long pParentSTRId) {fields[idx_ParentSTRId]=pParentSTRId;}
    public void setParam1(String pParam1) {fields[idx_Param1]=pParam1;}
    public void setParam2(String pParam2) {fields[idx_Param2]=pParam2;}
    public void setParam3(String pParam3) {fields[idx_Param3]=pParam3;}
    public void setParam4(String pParam4) {fields[idx_Param4]=pParam4;}
    public void setParam5(String pParam5) {fields[idx_Param5]=pParam5;}
    public void setParam6(String pParam6) {fields[idx_Param6]=pParam6;}
    public void setParam7(String pParam7) {fields[idx_Param7]=pParam7;}
    public void setParam8(String pParam8) {fields[idx_Param8]=pParam8;}
    public void setParam9(String pParam9) {fields[idx_Param9]=pParam9;}
    public void setParam10(String pParam10) {fields[idx_Param10]=pParam10;}
    public void setStartTime(Timestamp pStartTime) {fields[idx_StartTime]= pStartTime;}
    public void setActualStartTime(Timestamp pActualStartTime) {fields[idx_ActualStartTime]= pActualStartTime;}
    public void setEndTime(Timestamp pEndTime) {fields[idx_EndTime]= pEndTime;}
    /**
     * Any Long is accepted, including values outside the STATUS_ constants, which
     * getStatusDescription then reports as null.
     */
    public void setStatus(Long pStatus) {fields[idx_Status]=pStatus;}
    public void setMessage(String pMessage) {fields[idx_Message]=pMessage;}
    public void setGeneral1(String pGeneral1) {fields[idx_General1]=pGeneral1;}
    public void setGeneral2(String pGeneral2) {fields[idx_General2]=pGeneral2;}
    public void setGeneral3(String pGeneral3) {fields[idx_General3]=pGeneral3;}
    public void setGeneral4(String pGeneral4) {fields[idx_General4]=pGeneral4;}
    public void setRecordCreator(Long pRecordCreator) {fields[idx_RecordCreator]=pRecordCreator;}
    public void setRecordCreateTime(Timestamp pRecordCreateTime) {fields[idx_RecordCreateTime]= pRecordCreateTime;}
    public void setRecordUpdator(Long pRecordUpdator) {fields[idx_RecordUpdator]=pRecordUpdator;}
    public void setRecordUpdateTime(Timestamp pRecordUpdateTime) {fields[idx_RecordUpdateTime]= pRecordUpdateTime;}
    public void setRecordVersion(Long pRecordVersion) {fields[idx_RecordVersion]=pRecordVersion;}

    /**
     * The key should be a string combined by its primary key(s)
     */
    @Override
    public String getPrimaryKey() {        
        // With no Id there is no key; otherwise the Long's text is the key, so an Id of 7 gives
        // "7".
        if (fields[idx_Id]==null) return null;
        return fields[idx_Id].toString();
    }
    
    /**
     * Overloads rather than overrides equals, so calls through an Object reference, as collections
     * make, use the inherited equals(Object). Every content slot from STId through General4 is
     * compared, including times, status and message, but Id and the five Record audit fields are
     * skipped, so two rows that differ only in RecordVersion still count as equal.
     */
    public boolean equals(ScheduleTaskRunBean pScheduleTaskRunBean) {
    	if (pScheduleTaskRunBean==null) return false;
    	
    	// Each pair goes through CommonUtilities.compare, and the first differing field ends the
    	// check with false.
    	if (!CommonUtilities.compare(getSTId(), pScheduleTaskRunBean.getSTId())) return false;
        if (!CommonUtilities.compare(getParentSTRId(), pScheduleTaskRunBean.getParentSTRId())) return false;
        if (!CommonUtilities.compare(getParam1(), pScheduleTaskRunBean.getParam1())) return false;
        if (!CommonUtilities.compare(getParam2(), pScheduleTaskRunBean.getParam2())) return false;
        if (!CommonUtilities.compare(getParam3(), pScheduleTaskRunBean.getParam3())) return false;
        if (!CommonUtilities.compare(getParam4(), pScheduleTaskRunBean.getParam4())) return false;
        if (!CommonUtilities.compare(getParam5(), pScheduleTaskRunBean.getParam5())) return false;
        if (!CommonUtilities.compare(getParam6(), pScheduleTaskRunBean.getParam6())) return false;
        if (!CommonUtilities.compare(getParam7(), pScheduleTaskRunBean.getParam7())) return false;
        if (!CommonUtilities.compare(getParam8(), pScheduleTaskRunBean.getParam8())) return false;
        if (!CommonUtilities.compare(getParam9(), pScheduleTaskRunBean.getParam9())) return false;
        if (!CommonUtilities.compare(getParam10(), pScheduleTaskRunBean.getParam10())) return false;
        if (!CommonUtilities.compare(getStartTime(), pScheduleTaskRunBean.getStartTime())) return false;
        if (!CommonUtilities.compare(getActualStartTime(), pScheduleTaskRunBean.getActualStartTime())) return false;
        if (!CommonUtilities.compare(getEndTime(), pScheduleTaskRunBean.getEndTime())) return false;
        if (!CommonUtilities.compare(getStatus(), pScheduleTaskRunBean.getStatus())) return false;
        if (!CommonUtilities.compare(getMessage(), pScheduleTaskRunBean.getMessage())) return false;
        if (!CommonUtilities.compare(getGeneral1(), pScheduleTaskRunBean.getGeneral1())) return false;
        if (!CommonUtilities.compare(getGeneral2(), pScheduleTaskRunBean.getGeneral2())) return false;
        if (!CommonUtilities.compare(getGeneral3(), pScheduleTaskRunBean.getGeneral3())) return false;
        if (!CommonUtilities.compare(getGeneral4(), pScheduleTaskRunBean.getGeneral4())) return false;
    	
    	return true;
    }

    /**
     * Gives a display label for the stored status code, or null when no status is set or the code
     * matches none of the four constants; a status of 3 yields "Failed".
     */
    public String getStatusDescription() {
    	// The check must come before the unboxing on the next line, which would throw
    	// NullPointerException on a null Long.
    	if (getStatus()==null) return null;
    	long lStatus = getStatus();
    	// The four constants hold distinct values, so at most one comparison can match and the
    	// order of these checks does not change the result.
    	if (ScheduleTaskRunBean.STATUS_PENDING==lStatus) return "Pending";
    	if (ScheduleTaskRunBean.STATUS_RUNNING==lStatus) return "Running";
    	if (ScheduleTaskRunBean.STATUS_SUCCESS==lStatus) return "Success";
    	if (ScheduleTaskRunBean.STATUS_FAILED==lStatus) return "Failed";
    	// Reached for codes outside 0 to 3; for example a status of 7 gives null.
    	return null;    	
    }
    
    
}
