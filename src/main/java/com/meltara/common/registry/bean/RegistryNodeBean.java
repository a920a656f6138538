package com.meltara.common.registry.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;

/**
 * a bean for RegistryNodes
 */
public class RegistryNodeBean extends GenericBean {
    public static String ENTITY_NAME = "RegistryNode";
    public static final String MESSAGE_CODE = "RegistryNodes";
    public static int idx_Id = 0;
    public static int idx_Name = 1;
    public static int idx_ParentId = 2;
    public static int idx_Description = 3;

    public static int idx_RecordCreator = 4;
    public static int idx_RecordCreateTime = 5;
    public static int idx_RecordUpdator = 6;
    public static int idx_RecordUpdateTime = 7;
    public static int idx_RecordVersion = 8;


    public static String f_Id = "RNId";
    public static String f_Name = "RNName";
    public static String f_ParentId = "RNParentId";
    public static String f_Description = "RNDescription";

    public static String f_RecordCreator = "RNRecordCreator";
    public static String f_RecordCreateTime = "RNRecordCreateTime";
    public static String f_RecordUpdator = "RNRecordUpdator";
    public static String f_RecordUpdateTime = "RNRecordUpdateTime";
    public static String f_RecordVersion = "RNRecordVersion";

    public final static String[] FIELD_NAMES = {
            f_Id,
            f_Name,
            f_ParentId,
            f_Description,

            f_RecordCreator,
            f_RecordCreateTime,
            f_RecordUpdator,
            f_RecordUpdateTime,
            f_RecordVersion
    };
    public final static int[] FIELD_DATATYPES = {
            2,
            1,
            2,
            1,

            2,
            4,
            2,
            4,
            2
    };

    /**
     * Get the corresponding message code
     *
     * @return String
     */
    public String getMessageCode() {
        return MESSAGE_CODE;
    }

    /**
     * Get the object name
     *
     * @return String
     */
    public String getEntityName() {
        return ENTITY_NAME;
    }

    public String[] getFieldNames() {
        return FIELD_NAMES;
    }

    public int[] getFieldDataTypes() {
        return FIELD_DATATYPES;
    }

    public GenericBean getNewBean() {
        return new RegistryNodeBean();
    }

    /**
     * Get RNId from fields
     *
     * @return Long - RNId
     */
    public Long getId() {
        return (Long) fields[idx_Id];
    }

    /**
     * Get RNName from fields
     *
     * @return String - RNName
     */
    public String getName() {
        return (String) fields[idx_Name];
    }

    /**
     * Get RNParentId from fields
     *
     * @return Long - RNParentId
     */
    public Long getParentId() {
        return (Long) fields[idx_ParentId];
    }

    /**
     * Get RNDescription from fields
     *
     * @return String - RNDescription
     */
    public String getDescription() {
        return (String) fields[idx_Description];
    }

    /**
     * Get RegistryNodesRecordCreator from fields
     *
     * @return Long - RegistryNodesRecordCreator
     */
    public Long getRecordCreator() {
        return (Long) fields[idx_RecordCreator];
    }

    /**
     * Get RegistryNodesRecordCreateTime from fields
     *
     * @return Date - RegistryNodesRecordCreateTime
     */
    public Timestamp getRecordCreateTime() {
        return (Timestamp) fields[idx_RecordCreateTime];
    }

    /**
     * Get RegistryNodesRecordUpdator from fields
     *
     * @return Long - RegistryNodesRecordUpdator
     */
    public Long getRecordUpdator() {
        return (Long) fields[idx_RecordUpdator];
    }

    /**
     * Get RegistryNodesRecordUpdateTime from fields
     *
     * @return Date - RegistryNodesRecordUpdateTime
     */
    public Timestamp getRecordUpdateTime() {
        return (Timestamp) fields[idx_RecordUpdateTime];
    }

    /**
     * Get RegistryNodesRecordVersion from fields
     *
     * @return Long - RegistryNodesRecordVersion
     */
    public Long getRecordVersion() {
        return (Long) fields[idx_RecordVersion];
    }

    /**
     * Set the value of RNId
     *
     * @param pId
     */
    public void setId(Long pId) {
        this.fields[idx_Id] = pId;
    }

    /**
     * Set the value of RNName
     *
     * @param pName
     */
    public void setName(String pName) {
        this.fields[idx_Name] = pName;
    }

    /**
     * Set the value of RNParentId
     *
     * @param pParentId
     */
    public void setParentId(Long pParentId) {
        this.fields[idx_ParentId] = pParentId;
    }

    /**
     * Set the value of RNDescription
     *
     * @param pDescription
     */
    public void setDescription(String pDescription) {
        this.fields[idx_Description] = pDescription;
    }

    /**
     * Set the value of RegistryNodesRecordCreator
     *
     * @param pRecordCreator
     */
    public void setRecordCreator(Long pRecordCreator) {
        this.fields[idx_RecordCreator] = pRecordCreator;
    }

    /**
     * Set the value of RegistryNodesRecordCreateTime
     *
     * @param pRecordCreateTime
     */
    public void setRecordCreateTime(Timestamp pRecordCreateTime) {
        this.fields[idx_RecordCreateTime] = pRecordCreateTime;
    }

    /**
     * Set the value of RegistryNodesRecordUpdator
     *
     * @param pRecordUpdator
     */
    public void setRecordUpdator(Long pRecordUpdator) {
        this.fields[idx_RecordUpdator] = pRecordUpdator;
    }

    /**
     * Set the value of RegistryNodesRecordUpdateTime
     *
     * @param pRecordUpdateTime
     */
    public void setRecordUpdateTime(Timestamp pRecordUpdateTime) {
        this.fields[idx_RecordUpdateTime] = pRecordUpdateTime;
    }

    /**
     * Set the value of RegistryNodesRecordVersion
     *
     * @param pRecordVersion
     */
    public void setRecordVersion(Long pRecordVersion) {
        this.fields[idx_RecordVersion] = pRecordVersion;
    }


    /**
     * get primary key
     *
     * @return String
     */
    public String getPrimaryKey() {
        if (fields[idx_Id] == null)
            return null;
        else
            return fields[idx_Id].toString();
    }

    /**
     * check if the pRegistryNodeBean equals with this bean
     *
     * @return boolean
     */
    public boolean equals(RegistryNodeBean pRegistryNodeBean) {
        if (pRegistryNodeBean == null)
            return false;

        if (!CommonUtilities.compare(this.getName(), pRegistryNodeBean.getName()))
            return false;
        if (!CommonUtilities.compare(this.getParentId(), pRegistryNodeBean.getParentId()))
            return false;
        if (!CommonUtilities.compare(this.getDescription(), pRegistryNodeBean.getDescription()))
            return false;
        return true;
    }
}
