package com.meltara.common.registry.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;

/**
 * a bean for RegistryEntryValues
 */
public class RegistryEntryValueBean extends GenericBean implements Comparable {
    /**
     * Object name for Message Bundle
     */
    public static String ENTITY_NAME = "RegistryEntryValue";
    public static final String MESSAGE_CODE = "RegistryEntryValues";
    public static final int idx_Id = 0;
    public static final int idx_ReId = 1;
    public static final int idx_SeqNo = 2;
    public static final int idx_Key = 3;
    public static final int idx_Value = 4;

    public static final int idx_RecordCreator = 5;
    public static final int idx_RecordCreateTime = 6;
    public static final int idx_RecordUpdator = 7;
    public static final int idx_RecordUpdateTime = 8;
    public static final int idx_RecordVersion = 9;

    public static final String f_Id = "REVId";
    public static final String f_ReId = "REVREId";
    public static final String f_SeqNo = "REVSeqNo";
    public static final String f_Key = "REVKey";
    public static final String f_Value = "REVValue";

    public static final String f_RecordCreator = "REVRecordCreator";
    public static final String f_RecordCreateTime = "REVRecordCreateTime";
    public static final String f_RecordUpdator = "REVRecordUpdator";
    public static final String f_RecordUpdateTime = "REVRecordUpdateTime";
    public static final String f_RecordVersion = "REVRecordVersion";

    public final static String[] FIELD_NAMES = {
            f_Id,
            f_ReId,
            f_SeqNo,
            f_Key,
            f_Value,

            f_RecordCreator,
            f_RecordCreateTime,
            f_RecordUpdator,
            f_RecordUpdateTime,
            f_RecordVersion
    };
    public final static int[] FIELD_DATATYPES = {
            2,
            2,
            2,
            1,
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
        return new RegistryEntryValueBean();
    }

    /**
     * Get REVId from fields
     *
     * @return Long - REVId
     */
    public Long getId() {
        return (Long) fields[idx_Id];
    }

    /**
     * Get REVREId from fields
     *
     * @return Long - REVREId
     */
    public Long getReId() {
        return (Long) fields[idx_ReId];
    }

    /**
     * Get REVSeqNo from fields
     *
     * @return Long - REVSeqNo
     */
    public Long getSeqNo() {
        return (Long) fields[idx_SeqNo];
    }

    /**
     * Get REVKey from fields
     *
     * @return String - REVKey
     */
    public String getKey() {
        return (String) fields[idx_Key];
    }

    /**
     * Get REVValue from fields
     *
     * @return String - REVValue
     */
    public String getValue() {
        return (String) fields[idx_Value];
    }

    /**
     * Get RegistryEntryValuesRecordCreator from fields
     *
     * @return Long - RegistryEntryValuesRecordCreator
     */
    public Long getRecordCreator() {
        return (Long) fields[idx_RecordCreator];
    }

    /**
     * Get RegistryEntryValuesRecordCreateTime from fields
     *
     * @return Date - RegistryEntryValuesRecordCreateTime
     */
    public Timestamp getRecordCreateTime() {
        return (Timestamp) fields[idx_RecordCreateTime];
    }

    /**
     * Get RegistryEntryValuesRecordUpdator from fields
     *
     * @return Long - RegistryEntryValuesRecordUpdator
     */
    public Long getRecordUpdator() {
        return (Long) fields[idx_RecordUpdator];
    }

    /**
     * Get RegistryEntryValuesRecordUpdateTime from fields
     *
     * @return Date - RegistryEntryValuesRecordUpdateTime
     */
    public Timestamp getRecordUpdateTime() {
        return (Timestamp) fields[idx_RecordUpdateTime];
    }

    /**
     * Get RegistryEntryValuesRecordVersion from fields
     *
     * @return Long - RegistryEntryValuesRecordVersion
     */
    public Long getRecordVersion() {
        return (Long) fields[idx_RecordVersion];
    }

    /**
     * Set the value of REVId
     *
     * @param pId
     */
    public void setId(Long pId) {
        this.fields[idx_Id] = pId;
    }

    /**
     * Set the value of REVREId
     *
     * @param pReId
     */
    public void setReId(Long pReId) {
        this.fields[idx_ReId] = pReId;
    }

    /**
     * Set the value of REVSeqNo
     *
     * @param pSeqNo
     */
    public void setSeqNo(Long pSeqNo) {
        this.fields[idx_SeqNo] = pSeqNo;
    }

    /**
     * Set the value of REVKey
     *
     * @param pKey
     */
    public void setKey(String pKey) {
        this.fields[idx_Key] = pKey;
    }

    /**
     * Set the value of REVValue
     *
     * @param pValue
     */
    public void setValue(String pValue) {
        this.fields[idx_Value] = pValue;
    }

    /**
     * Set the value of RegistryEntryValuesRecordCreator
     *
     * @param pRecordCreator
     */
    public void setRecordCreator(Long pRecordCreator) {
        this.fields[idx_RecordCreator] = pRecordCreator;
    }

    /**
     * Set the value of RegistryEntryValuesRecordCreateTime
     *
     * @param pRecordCreateTime
     */
    public void setRecordCreateTime(Timestamp pRecordCreateTime) {
        this.fields[idx_RecordCreateTime] = pRecordCreateTime;
    }

    /**
     * Set the value of RegistryEntryValuesRecordUpdator
     *
     * @param pRecordUpdator
     */
    public void setRecordUpdator(Long pRecordUpdator) {
        this.fields[idx_RecordUpdator] = pRecordUpdator;
    }

    /**
     * Set the value of RegistryEntryValuesRecordUpdateTime
     *
     * @param pRecordUpdateTime
     */
    public void setRecordUpdateTime(Timestamp pRecordUpdateTime) {
        this.fields[idx_RecordUpdateTime] = pRecordUpdateTime;
    }

    /**
     * Set the value of RegistryEntryValuesRecordVersion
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
     * check if the pRegistryEntryValueBean equals with this bean
     *
     * @return boolean
     */
    public boolean equals(RegistryEntryValueBean pRegistryEntryValueBean) {
        if (pRegistryEntryValueBean == null)
            return false;

        if (!CommonUtilities.compare(this.getReId(), pRegistryEntryValueBean.getReId()))
            return false;
        if (!CommonUtilities.compare(this.getSeqNo(), pRegistryEntryValueBean.getSeqNo()))
            return false;
        if (!CommonUtilities.compare(this.getKey(), pRegistryEntryValueBean.getKey()))
            return false;
        if (!CommonUtilities.compare(this.getValue(), pRegistryEntryValueBean.getValue()))
            return false;
        return true;
    }

    public int compareTo(Object pRegistryEntryValueBean) {
        RegistryEntryValueBean lRegistryEntryValueBean = (RegistryEntryValueBean) pRegistryEntryValueBean;
        if (lRegistryEntryValueBean.getKey() != null && getKey() != null)
            return this.getKey().compareTo(lRegistryEntryValueBean.getKey());
        if (lRegistryEntryValueBean.getKey() != null || getKey() != null)
            return getKey() == null ? 1 : -1;
        Long lSeqNo = this.getSeqNo();
        Long lOtherSeqNo = lRegistryEntryValueBean.getSeqNo();
        if (lSeqNo == null || lOtherSeqNo == null)
            return lSeqNo == lOtherSeqNo ? 0 : (lSeqNo == null ? 1 : -1);
        return lSeqNo.compareTo(lOtherSeqNo);
    }
}
