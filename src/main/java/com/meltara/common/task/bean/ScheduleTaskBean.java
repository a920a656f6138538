/*
 * Describes the ScheduleTask record as positional metadata for GenericBean: each idx_ constant is
 * a slot number in the inherited fields array, and the same position in FIELD_NAMES gives that
 * slot's column name while the same position in FIELD_DATATYPES gives its type code. The
 * overridden metadata methods hand these static arrays and names to GenericBean code. The typed
 * getters and setters read and write the slots by index. getPrimaryKey and the equals overload
 * derive identity and content equality from those same slots.
 */
package com.meltara.common.task.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;

public class ScheduleTaskBean extends GenericBean
{
    //Meta data for Bean and entity, it's a static variable as hard-coded definition
    public static String ENTITY_NAME       = "ScheduleTask";
    /**
     * Returned by getMessageCode; it holds the same text as ENTITY_NAME but is final.
     */
    public static final String MESSAGE_CODE = "ScheduleTask";

    //The indexes for the fields, do not change the order; the index should be from 0 to n in sequential order.
    public static int idx_Id                = 0;
    /**
     * Each index selects the matching position in FIELD_NAMES and FIELD_DATATYPES, so idx_Name 1
     * pairs with "STName" and type code 1 (String), which agrees with the String cast in getName.
     */
    public static int idx_Name              = 1;
    public static int idx_ClassName         = 2;
    public static int idx_General1          = 3;
    public static int idx_General2          = 4;
    public static int idx_General3          = 5;
    public static int idx_General4          = 6;
    public static int idx_RecordCreator     = 7;
    public static int idx_RecordCreateTime  = 8;
    public static int idx_RecordUpdator     = 9;
    public static int idx_RecordUpdateTime  = 10;
    public static int idx_RecordVersion     = 11;

    //The names of the fields, the db column name with its prefix (Two capital characters) at front
    public static String f_Id              = "STId";
    public static String f_Name            = "STName";
    public static String f_ClassName       = "STClassName";
    public static String f_General1        = "STGeneral1";
    public static String f_General2        = "STGeneral2";
    public static String f_General3        = "STGeneral3";
    public static String f_General4        = "STGeneral4";
    public static String f_RecordCreator    = "STRecordCreator";
    public static String f_RecordCreateTime = "STRecordCreateTime";
    public static String f_RecordUpdator    = "STRecordUpdator";
    public static String f_RecordUpdateTime = "STRecordUpdateTime";
    public static String f_RecordVersion   = "STRecordVersion";

    /**
     * The order here must follow the idx_ values exactly; for example idx_RecordCreateTime 8 picks
     * "STRecordCreateTime", and FIELD_DATATYPES[8] is 4 (Timestamp), matching
     * getRecordCreateTime's cast. Adding a column means placing its name and type code at the same
     * new index.
     */
    public static final String    FIELD_NAMES[] = {
    	ScheduleTaskBean.f_Id,
    	ScheduleTaskBean.f_Name,
    	ScheduleTaskBean.f_ClassName,
    	ScheduleTaskBean.f_General1,
    	ScheduleTaskBean.f_General2,
    	ScheduleTaskBean.f_General3,
    	ScheduleTaskBean.f_General4,
        ScheduleTaskBean.f_RecordCreator,
        ScheduleTaskBean.f_RecordCreateTime,
        ScheduleTaskBean.f_RecordUpdator,
        ScheduleTaskBean.f_RecordUpdateTime,
        ScheduleTaskBean.f_RecordVersion
    };

    /**
 	1 = String; 2 = Long; 4 = Timestamp
 	*/
    public static final int FIELD_DATATYPES[] = {
    	2,
    	1,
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

    public ScheduleTaskBean() {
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
        return new ScheduleTaskBean();
    }


    /**
     * Each getter casts the raw slot, so a slot filled with a value of another type throws
     * ClassCastException here; a slot that was never set returns null.
     */
    public Long		getId() {return (Long) fields[idx_Id];}
    public String     getName() {return (String) fields[idx_Name];}
    public String     getClassName() {return (String) fields[idx_ClassName];}
    public String     getGeneral1() {return (String) fields[idx_General1];}
    public String     getGeneral2() {return (String) fields[idx_General2];}
    public String     getGeneral3() {return (String) fields[idx_General3];}
    public String     getGeneral4() {return (String) fields[idx_General4];}
    public Long		getRecordCreator() {return (Long) fields[idx_RecordCreator];}
    public Timestamp      getRecordCreateTime() {return (Timestamp) fields[idx_RecordCreateTime];}
    public Long		getRecordUpdator() {return (Long) fields[idx_RecordUpdator];}
    public Timestamp      getRecordUpdateTime() {return (Timestamp) fields[idx_RecordUpdateTime];}
    public Long		getRecordVersion() {return (Long) fields[idx_RecordVersion];}

    /**
     * Setters store the given reference straight into its slot with no validation, and null is
     * accepted.
     */
    public void setId(Long pId) {fields[idx_Id]=pId;}
    public void setName(String pName) {fields[idx_Name]=pName;}
    public void setClassName(String pClassName) {fields[idx_ClassName]=pClassName;}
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
        // With no Id the bean has no key; otherwise the Long's text is the key, so an Id of 42
        // gives "42".
        if (fields[idx_Id]==null) return null;
        return fields[idx_Id].toString();
    }
    
    /**
     * Overloads rather than overrides equals, so calls through an Object reference, as collections
     * make, use the inherited equals(Object) instead. Only Name, ClassName and General1 to
     * General4 are compared; Id and the Record audit fields are ignored, so two rows with
     * different ids but the same content count as equal.
     */
    public boolean equals(ScheduleTaskBean pScheduleTaskBean) {
    	if (pScheduleTaskBean==null) return false;
    	
    	// Each pair goes through CommonUtilities.compare, and the first differing field ends the
    	// check with false.
    	if (!CommonUtilities.compare(getName(), pScheduleTaskBean.getName())) return false;
        if (!CommonUtilities.compare(getClassName(), pScheduleTaskBean.getClassName())) return false;
        if (!CommonUtilities.compare(getGeneral1(), pScheduleTaskBean.getGeneral1())) return false;
        if (!CommonUtilities.compare(getGeneral2(), pScheduleTaskBean.getGeneral2())) return false;
        if (!CommonUtilities.compare(getGeneral3(), pScheduleTaskBean.getGeneral3())) return false;
        if (!CommonUtilities.compare(getGeneral4(), pScheduleTaskBean.getGeneral4())) return false;
    	
    	return true;
    }

}
