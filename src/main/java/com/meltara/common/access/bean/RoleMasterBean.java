package com.meltara.common.access.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;

/**
 * This class defines the Bean class for entity RoleMaster
 */

public class RoleMasterBean extends GenericBean {

    // Class Constants
    public static String ENTITY_NAME = "RoleMaster";
    public static final String MESSAGE_CODE = "RoleMaster";

    // Constant-values for status field
    public static long STATUS_ACTIVE = 1;
    /**
     * Boxed form of the code, used in STATUS_ARRAY and for comparison with getStatus().
     */
    public static Long STATUS_ACTIVE_LONG = new Long(STATUS_ACTIVE);
    public static String STATUS_ACTIVE_DESCRIPTION = "Active";
    public static long STATUS_DISABLED = 2;
    public static Long STATUS_DISABLED_LONG = new Long(STATUS_DISABLED);
    /**
     * STATUS_ARRAY below pairs each code with its description. getStatusDescription returns the
     * same texts, so a new status must be added in both places.
     */
    public static String STATUS_DISABLED_DESCRIPTION = "Disabled";

    // Prepare Status array
    public static Object [][] STATUS_ARRAY = {
        {STATUS_ACTIVE_LONG, STATUS_ACTIVE_DESCRIPTION},
        {STATUS_DISABLED_LONG, STATUS_DISABLED_DESCRIPTION}
    };

    // Fields

    public final static int idx_Id = 0;
    /**
     * Each index is a slot in the inherited fields array and must match the position of the same
     * field in FIELD_NAMES and FIELD_DATATYPES.
     */
    public final static int idx_Name = 1;
    public final static int idx_Category = 2;
    public final static int idx_Owner = 3;
    public final static int idx_Desc = 4;
    public final static int idx_Status = 5;
    public final static int idx_RecordCreator = 6;
    public final static int idx_RecordCreateTime = 7;
    public final static int idx_RecordUpdator = 8;
    public final static int idx_RecordUpdateTime = 9;
    public final static int idx_RecordVersion = 10;

    public final static String f_Id = "RMId";
    public final static String f_Name = "RMName";
    public final static String f_Category = "RMCategory";
    public final static String f_Owner = "RMOwner";
    public final static String f_Desc = "RMDesc";
    public final static String f_Status = "RMStatus";
    public final static String f_RecordCreator = "RMRecordCreator";
    public final static String f_RecordCreateTime = "RMRecordCreateTime";
    public final static String f_RecordUpdator = "RMRecordUpdator";
    public final static String f_RecordUpdateTime = "RMRecordUpdateTime";
    public final static String f_RecordVersion = "RMRecordVersion";

    // Constants which define the columns (this is to avoid the use of literals) in DB table
    public final static String []FIELD_NAMES = { f_Id, f_Name, f_Category, f_Owner, f_Desc, f_Status, f_RecordCreator, f_RecordCreateTime, f_RecordUpdator, f_RecordUpdateTime, f_RecordVersion };
    /**
     * Eleven codes matching FIELD_NAMES by position. The four String fields carry 1, the Long
     * fields 2 and the two Timestamp fields 4.
     */
    public final static int []FIELD_DATATYPES = { 2, 1, 1, 1, 1, 2, 2, 4, 2, 4, 2 };

    /** Default constructor */
    public RoleMasterBean() { }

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
     * Return a new instance of RoleMasterBean
     */
    public GenericBean getNewBean() { return new RoleMasterBean(); }

    /**
     * Each cast assumes the slot holds the type given for it in FIELD_DATATYPES. Any other type
     * throws ClassCastException.
     */
    public Long getId() { return (Long)(fields[idx_Id]); }
    public String getName() { return (String)(fields[idx_Name]); }
    public String getCategory() { return (String)(fields[idx_Category]); }
    public String getOwner() { return (String)(fields[idx_Owner]); }
    public String getDesc() { return (String)(fields[idx_Desc]); }
    public Long getStatus() { return (Long)(fields[idx_Status]); }
    public Long getRecordCreator() { return (Long)(fields[idx_RecordCreator]); }
    public Timestamp getRecordCreateTime() { return (Timestamp)(fields[idx_RecordCreateTime]); }
    public Long getRecordUpdator() { return (Long)(fields[idx_RecordUpdator]); }
    public Timestamp getRecordUpdateTime() { return (Timestamp)(fields[idx_RecordUpdateTime]); }
    public Long getRecordVersion() { return (Long)(fields[idx_RecordVersion]); }

    public void setId(Long pId) { fields[idx_Id]=pId; }
    public void setName(String pName) { fields[idx_Name]=pName; }
    public void setCategory(String pCategory) { fields[idx_Category]=pCategory; }
    public void setOwner(String pOwner) { fields[idx_Owner]=pOwner; }
    public void setDesc(String pDesc) { fields[idx_Desc]=pDesc; }
    public void setStatus(Long pStatus) { fields[idx_Status]=pStatus; }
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
     * Tests whether the name, category, owner, description and status values of this and given object match
     * @param pRoleMasterBean   The bean object to test against
     * @return True or False depending on whether those values matched
     */
    public boolean equals(RoleMasterBean pRoleMasterBean) {
        // This overloads equals(Object) rather than overriding it, so it runs only when the
        // argument's static type is RoleMasterBean. Only the five descriptive fields are compared.
        // Id, audit fields and version are ignored, so two roles with different ids but identical
        // values match.
        if (pRoleMasterBean == null) return false;

        if (!CommonUtilities.compare(getName(), pRoleMasterBean.getName())) return false;
        if (!CommonUtilities.compare(getCategory(), pRoleMasterBean.getCategory())) return false;
        if (!CommonUtilities.compare(getOwner(), pRoleMasterBean.getOwner())) return false;
        if (!CommonUtilities.compare(getDesc(), pRoleMasterBean.getDesc())) return false;
        if (!CommonUtilities.compare(getStatus(), pRoleMasterBean.getStatus())) return false;

        return true;
    }
    
    /**
     * Returns the description string for the status field.
     * @return Description String for the status code
     */
    public String getStatusDescription() {
        // A null status and any code other than 1 or 2, such as 3, both yield null, so callers
        // must handle a null description.
        if (getStatus() == null) return null;
        long lStatus = getStatus().longValue();
        if (STATUS_ACTIVE == lStatus) return STATUS_ACTIVE_DESCRIPTION;
        if (STATUS_DISABLED == lStatus) return STATUS_DISABLED_DESCRIPTION;
        return null;
    }
    
} // End of class RoleMasterBean
