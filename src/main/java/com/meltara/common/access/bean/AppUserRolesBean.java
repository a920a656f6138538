package com.meltara.common.access.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;

/**
 * This class defines the Bean class for entity AppUserRoles
 */

public class AppUserRolesBean extends GenericBean {

    // Class Constants
    public static String ENTITY_NAME = "AppUserRoles";
    public static final String MESSAGE_CODE = "AppUserRoles";

    // Fields

    public final static int idx_Id = 0;
    /**
     * Each index is a slot in the inherited fields array and must match the position of the same
     * field in FIELD_NAMES and FIELD_DATATYPES. Shifting one without the others pairs getters with
     * the wrong column.
     */
    public final static int idx_AUId = 1;
    public final static int idx_RMId = 2;
    public final static int idx_RecordCreator = 3;
    public final static int idx_RecordCreateTime = 4;
    public final static int idx_RecordUpdator = 5;
    public final static int idx_RecordUpdateTime = 6;
    public final static int idx_RecordVersion = 7;

    public final static String f_Id = "AURId";
    public final static String f_AUId = "AURAUId";
    public final static String f_RMId = "AURRMId";
    public final static String f_RecordCreator = "AURRecordCreator";
    public final static String f_RecordCreateTime = "AURRecordCreateTime";
    public final static String f_RecordUpdator = "AURRecordUpdator";
    public final static String f_RecordUpdateTime = "AURRecordUpdateTime";
    public final static String f_RecordVersion = "AURRecordVersion";

    // Constants which define the columns (this is to avoid the use of literals) in DB table
    public final static String []FIELD_NAMES = { f_Id, f_AUId, f_RMId, f_RecordCreator, f_RecordCreateTime, f_RecordUpdator, f_RecordUpdateTime, f_RecordVersion };
    /**
     * One code per FIELD_NAMES entry, in the same order. The Long fields carry 2 and the two
     * Timestamp fields carry 4.
     */
    public final static int []FIELD_DATATYPES = { 2, 2, 2, 2, 4, 2, 4, 2 };

    /** Default constructor */
    public AppUserRolesBean() { }

    /**
     * Return the message-code for this class
     */
    public String getMessageCode() { return MESSAGE_CODE; }

    /**
     * Return the entity-name of this class
     */
    public String getEntityName() { return ENTITY_NAME; }

    /**
     * Return the array of field-names of this class
     */
    public String[] getFieldNames() { return FIELD_NAMES; }

    /**
     * Return the array of field-datatypes of this class
     */
    public int[] getFieldDataTypes() { return FIELD_DATATYPES; }

    /**
     * Return a new instance of AppUserRolesBean
     */
    public GenericBean getNewBean() { return new AppUserRolesBean(); }

    /**
     * Each cast assumes the slot holds the type given for it in FIELD_DATATYPES. Any other type
     * throws ClassCastException.
     */
    public Long getId() { return (Long)(fields[idx_Id]); }
    public Long getAUId() { return (Long)(fields[idx_AUId]); }
    public Long getRMId() { return (Long)(fields[idx_RMId]); }
    public Long getRecordCreator() { return (Long)(fields[idx_RecordCreator]); }
    public Timestamp getRecordCreateTime() { return (Timestamp)(fields[idx_RecordCreateTime]); }
    public Long getRecordUpdator() { return (Long)(fields[idx_RecordUpdator]); }
    public Timestamp getRecordUpdateTime() { return (Timestamp)(fields[idx_RecordUpdateTime]); }
    public Long getRecordVersion() { return (Long)(fields[idx_RecordVersion]); }

    public void setId(Long pId) { fields[idx_Id]=pId; }
    public void setAUId(Long pAUId) { fields[idx_AUId]=pAUId; }
    public void setRMId(Long pRMId) { fields[idx_RMId]=pRMId; }
    public void setRecordCreator(Long pRecordCreator) { fields[idx_RecordCreator]=pRecordCreator; }
    public void setRecordCreateTime(Timestamp pRecordCreateTime) { fields[idx_RecordCreateTime]=pRecordCreateTime; }
    public void setRecordUpdator(Long pRecordUpdator) { fields[idx_RecordUpdator]=pRecordUpdator; }
    public void setRecordUpdateTime(Timestamp pRecordUpdateTime) { fields[idx_RecordUpdateTime]=pRecordUpdateTime; }
    public void setRecordVersion(Long pRecordVersion) { fields[idx_RecordVersion]=pRecordVersion; }

    public String getPrimaryKey() {
        // Returns null when no id is set.
        if (fields[idx_Id] == null) return null;
        return (fields[idx_Id]).toString();
    }

    /**
     * Tests whether the AUId and RMId values of this and given object match
     * @param pAppUserRolesBean   The bean object to test against
     * @return True or False depending on whether those values matched
     */
    public boolean equals(AppUserRolesBean pAppUserRolesBean) {
        // This overloads equals(Object) rather than overriding it, so it runs only when the
        // argument's static type is AppUserRolesBean. Id, audit fields and version are ignored.
        // Two rows linking the same AUId to the same RMId match even if their ids differ.
        if (pAppUserRolesBean == null) return false;

        if (!CommonUtilities.compare(getAUId(), pAppUserRolesBean.getAUId())) return false;
        if (!CommonUtilities.compare(getRMId(), pAppUserRolesBean.getRMId())) return false;

        return true;
    }
    
} // End of class AppUserRolesBean
