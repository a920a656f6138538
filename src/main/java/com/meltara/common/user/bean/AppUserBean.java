/*
 * Holds one user record as a positional bean, where each named accessor reads or writes one slot
 * of the inherited fields array. The idx_ constants, FIELD_NAMES and FIELD_DATATYPES are three
 * parallel descriptions of those slots, and generic code reaches the record through getFieldNames,
 * getFieldDataTypes and getNewBean. Typed accessors, the flag test and the primary key all go
 * through the same array, so a value set by index is what the named getter later returns.
 */
package com.meltara.common.user.bean;

import com.meltara.common.base.GenericBean;

import java.sql.Timestamp;

/**
 * The default user record (entity AppUser, table appuser). Values live in the inherited fields
 * array at the idx_ positions, parallel to FIELD_NAMES and FIELD_DATATYPES.
 */
public class AppUserBean extends GenericBean implements IUserBean {

	/**
	 * These positions run 0 to 31 without gaps and must stay in the same order as FIELD_NAMES and
	 * FIELD_DATATYPES; adding a field means appending to all three at the same position.
	 */
	public static final int idx_Id = 0;
	public static final int idx_LoginId = 1;
	public static final int idx_Password1 = 2;
	public static final int idx_Password2 = 3;
	public static final int idx_Salutation = 4;
	public static final int idx_FirstName = 5;
	public static final int idx_MiddleName = 6;
	public static final int idx_LastName = 7;
	public static final int idx_TelephoneNumber = 8;
	public static final int idx_MobileNumber = 9;
	public static final int idx_Email = 10;
	public static final int idx_Address = 11;
	public static final int idx_Status = 12;
	public static final int idx_ReasonCode = 13;
	public static final int idx_Reason = 14;
	public static final int idx_Type = 15;
	public static final int idx_Flags = 16;
	public static final int idx_PasswordUpdatedAt1 = 17;
	public static final int idx_PasswordUpdatedAt2 = 18;
	public static final int idx_FromIP = 19;
	public static final int idx_ToIP = 20;
	public static final int idx_MacAddress = 21;
	public static final int idx_General1 = 22;
	public static final int idx_General2 = 23;
	public static final int idx_General3 = 24;
	public static final int idx_General4 = 25;
	public static final int idx_RecordCreator = 26;
	public static final int idx_RecordCreateTime = 27;
	public static final int idx_RecordUpdator = 28;
	public static final int idx_RecordUpdateTime = 29;
	public static final int idx_RecordVersion = 30;
	public static final int idx_FailedLoginCount = 31;

	/**
	 * Only this field name is declared here; the other f_ names used in FIELD_NAMES are inherited.
	 */
	public static final String f_FailedLoginCount = "AUFailedLoginCount";

	/**
	 * Entry i names the value stored at fields[i], so with 32 entries, index 31 is
	 * AUFailedLoginCount. Positions 22 to 25 have no typed accessor in this class and are reached
	 * only by index.
	 */
	public static final String[] FIELD_NAMES = { f_Id, f_LoginId, f_Password1, f_Password2, f_Salutation, f_FirstName, f_MiddleName, f_LastName, f_TelephoneNumber, f_MobileNumber, f_Email, f_Address, f_Status, f_ReasonCode, f_Reason, f_Type, f_Flags, f_PasswordUpdatedAt1, f_PasswordUpdatedAt2, f_FromIP, f_ToIP, f_MacAddress, f_General1, f_General2, f_General3, f_General4, f_RecordCreator, f_RecordCreateTime, f_RecordUpdator, f_RecordUpdateTime, f_RecordVersion, f_FailedLoginCount };

	/**
	 * Each code matches the type its getter casts to: 2 where the getter returns Long (Id, Status,
	 * Flags, RecordVersion), 1 for String and 4 for Timestamp (PasswordUpdatedAt1/2,
	 * RecordCreateTime, RecordUpdateTime). The array has 32 entries, one per position.
	 */
	public static final int[] FIELD_DATATYPES = { 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 1, 2, 2, 4, 4, 1, 1, 1, 1, 1, 1, 1, 2, 4, 2, 4, 2, 2 };

	public AppUserBean() {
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

	/**
	 * Returns a fresh instance of this same class, so a bean created from it has this field layout
	 * rather than the base one.
	 */
	@Override
	public GenericBean getNewBean() {
		return new AppUserBean();
	}

	/**
	 * Every getter casts the slot to its declared type, so it returns null for an empty slot and
	 * throws ClassCastException if a value of another type was stored there by index.
	 */
	public Long getId() {
		return (Long) this.fields[idx_Id];
	}

	public String getLoginId() {
		return (String) this.fields[idx_LoginId];
	}

	public String getPassword1() {
		return (String) this.fields[idx_Password1];
	}

	public String getPassword2() {
		return (String) this.fields[idx_Password2];
	}

	public String getSalutation() {
		return (String) this.fields[idx_Salutation];
	}

	public String getFirstName() {
		return (String) this.fields[idx_FirstName];
	}

	public String getMiddleName() {
		return (String) this.fields[idx_MiddleName];
	}

	public String getLastName() {
		return (String) this.fields[idx_LastName];
	}

	public String getTelephoneNumber() {
		return (String) this.fields[idx_TelephoneNumber];
	}

	public String getMobileNumber() {
		return (String) this.fields[idx_MobileNumber];
	}

	public String getEmail() {
		return (String) this.fields[idx_Email];
	}

	public String getAddress() {
		return (String) this.fields[idx_Address];
	}

	public Long getStatus() {
		return (Long) this.fields[idx_Status];
	}

	public Long getReasonCode() {
		return (Long) this.fields[idx_ReasonCode];
	}

	public String getReason() {
		return (String) this.fields[idx_Reason];
	}

	public Long getType() {
		return (Long) this.fields[idx_Type];
	}

	public Long getFlags() {
		return (Long) this.fields[idx_Flags];
	}

	public Timestamp getPasswordUpdatedAt1() {
		return (Timestamp) this.fields[idx_PasswordUpdatedAt1];
	}

	public Timestamp getPasswordUpdatedAt2() {
		return (Timestamp) this.fields[idx_PasswordUpdatedAt2];
	}

	public String getFromIP() {
		return (String) this.fields[idx_FromIP];
	}

	public String getToIP() {
		return (String) this.fields[idx_ToIP];
	}

	public String getMacAddress() {
		return (String) this.fields[idx_MacAddress];
	}

	public Long getRecordCreator() {
		return (Long) this.fields[idx_RecordCreator];
	}

	public Timestamp getRecordCreateTime() {
		return (Timestamp) this.fields[idx_RecordCreateTime];
	}

	public Long getRecordUpdator() {
		return (Long) this.fields[idx_RecordUpdator];
	}

	public Timestamp getRecordUpdateTime() {
		return (Timestamp) this.fields[idx_RecordUpdateTime];
	}

	public Long getRecordVersion() {
		return (Long) this.fields[idx_RecordVersion];
	}

	public Long getFailedLoginCount() {
		return (Long) this.fields[idx_FailedLoginCount];
	}

	/**
	 * Setters write straight into the array with no check or conversion beyond the parameter type.
	 */
	public void setId(Long pId) {
		this.fields[idx_Id] = pId;
	}

	public void setLoginId(String pLoginId) {
		this.fields[idx_LoginId] = pLoginId;
	}

	public void setPassword1(String pPassword1) {
		this.fields[idx_Password1] = pPassword1;
	}

	public void setPassword2(String pPassword2) {
		this.fields[idx_Password2] = pPassword2;
	}

	public void setSalutation(String pSalutation) {
		this.fields[idx_Salutation] = pSalutation;
	}

	public void setFirstName(String pFirstName) {
		this.fields[idx_FirstName] = pFirstName;
	}

	public void setMiddleName(String pMiddleName) {
		this.fields[idx_MiddleName] = pMiddleName;
	}

	public void setLastName(String pLastName) {
		this.fields[idx_LastName] = pLastName;
	}

	public void setTelephoneNumber(String pTelephoneNumber) {
		this.fields[idx_TelephoneNumber] = pTelephoneNumber;
	}

	public void setMobileNumber(String pMobileNumber) {
		this.fields[idx_MobileNumber] = pMobileNumber;
	}

	public void setEmail(String pEmail) {
		this.fields[idx_Email] = pEmail;
	}

	public void setAddress(String pAddress) {
		this.fields[idx_Address] = pAddress;
	}

	public void setStatus(Long pStatus) {
		this.fields[idx_Status] = pStatus;
	}

	public void setReasonCode(Long pReasonCode) {
		this.fields[idx_ReasonCode] = pReasonCode;
	}

	public void setReason(String pReason) {
		this.fields[idx_Reason] = pReason;
	}

	public void setType(Long pType) {
		this.fields[idx_Type] = pType;
	}

	public void setFlags(Long pFlags) {
		this.fields[idx_Flags] = pFlags;
	}

	public void setPasswordUpdatedAt1(Timestamp pPasswordUpdatedAt1) {
		this.fields[idx_PasswordUpdatedAt1] = pPasswordUpdatedAt1;
	}

	public void setPasswordUpdatedAt2(Timestamp pPasswordUpdatedAt2) {
		this.fields[idx_PasswordUpdatedAt2] = pPasswordUpdatedAt2;
	}

	public void setFromIP(String pFromIP) {
		this.fields[idx_FromIP] = pFromIP;
	}

	public void setToIP(String pToIP) {
		this.fields[idx_ToIP] = pToIP;
	}

	public void setMacAddress(String pMacAddress) {
		this.fields[idx_MacAddress] = pMacAddress;
	}

	public void setRecordCreator(Long pRecordCreator) {
		this.fields[idx_RecordCreator] = pRecordCreator;
	}

	public void setRecordCreateTime(Timestamp pRecordCreateTime) {
		this.fields[idx_RecordCreateTime] = pRecordCreateTime;
	}

	public void setRecordUpdator(Long pRecordUpdator) {
		this.fields[idx_RecordUpdator] = pRecordUpdator;
	}

	public void setRecordUpdateTime(Timestamp pRecordUpdateTime) {
		this.fields[idx_RecordUpdateTime] = pRecordUpdateTime;
	}

	public void setRecordVersion(Long pRecordVersion) {
		this.fields[idx_RecordVersion] = pRecordVersion;
	}

	public void setFailedLoginCount(Long pFailedLoginCount) {
		this.fields[idx_FailedLoginCount] = pFailedLoginCount;
	}

	/**
	 * A null Flags value gives false. Otherwise only the FLAG_FORCE_PASSWORD_CHANGE bit is tested,
	 * and any other bits set in Flags do not affect the result.
	 */
	public boolean isForcePasswordChange() {
		return (getFlags() != null) && ((getFlags().longValue() & FLAG_FORCE_PASSWORD_CHANGE) != 0);
	}

	/**
	 * The key is the Id as text, and stays null until an Id is set.
	 */
	@Override
	public String getPrimaryKey() {
		// The key is the Id as text, so an Id of 42L gives "42"; a bean with no Id yet has a null
		// key.
		if (this.fields[idx_Id] == null) {
			return null;
		}

		return this.fields[idx_Id].toString();
	}
}
