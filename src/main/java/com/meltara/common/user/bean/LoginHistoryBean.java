/*
 * Represents one login-history record, stored in GenericBean's positional fields array. Each idx_
 * constant names a slot in that array, and FIELD_NAMES and FIELD_DATATYPES list the column names
 * and type codes in the same order, so slot, name and code must stay aligned when a field is added
 * or moved. Typed getters and setters cast and store through those slots, and getNewBean supplies
 * fresh instances of this type. equals compares the content fields, and getStatusDescription turns
 * the status codes into labels.
 */
package com.meltara.common.user.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;

public class LoginHistoryBean extends GenericBean {

	public static String ENTITY_NAME = "LoginHistory";

	public static final String MESSAGE_CODE = "LoginHistory";

	/**
	 * Status codes 0 to 3 go in the Status slot; each has a boxed Long twin for comparing with
	 * getStatus().
	 */
	public static long STATUS_SUCCESS = 0L;
	public static Long STATUS_SUCCESS_LONG = new Long(STATUS_SUCCESS);
	public static long STATUS_FAILED = 1L;
	public static Long STATUS_FAILED_LONG = new Long(STATUS_FAILED);
	public static long STATUS_CHANGE_PASSWORD = 2L;
	public static Long STATUS_CHANGE_PASSWORD_LONG = new Long(STATUS_CHANGE_PASSWORD);
	public static long STATUS_CHANGE_PASSWORD_WARNING = 3L;
	public static Long STATUS_CHANGE_PASSWORD_WARNING_LONG = new Long(STATUS_CHANGE_PASSWORD_WARNING);

	/**
	 * Slot positions 0 to 13; the order must match FIELD_NAMES and FIELD_DATATYPES.
	 */
	public static final int idx_Id = 0;
	public static final int idx_AUId = 1;
	public static final int idx_IPAddress = 2;
	public static final int idx_Mode = 3;
	public static final int idx_Status = 4;
	public static final int idx_Reason = 5;
	public static final int idx_SessionKey = 6;
	public static final int idx_LogoutTime = 7;
	public static final int idx_MacAddress = 8;
	public static final int idx_RecordCreator = 9;
	public static final int idx_RecordCreateTime = 10;
	public static final int idx_RecordUpdator = 11;
	public static final int idx_RecordUpdateTime = 12;
	public static final int idx_RecordVersion = 13;

	public static final String f_Id = "LHId";
	public static final String f_AUId = "LHAUId";
	public static final String f_IPAddress = "LHIPAddress";
	public static final String f_Mode = "LHMode";
	public static final String f_Status = "LHStatus";
	public static final String f_Reason = "LHReason";
	public static final String f_SessionKey = "LHSessionKey";
	public static final String f_LogoutTime = "LHLogoutTime";
	public static final String f_MacAddress = "LHMacAddress";
	public static final String f_RecordCreator = "LHRecordCreator";
	public static final String f_RecordCreateTime = "LHRecordCreateTime";
	public static final String f_RecordUpdator = "LHRecordUpdator";
	public static final String f_RecordUpdateTime = "LHRecordUpdateTime";
	public static final String f_RecordVersion = "LHRecordVersion";

	/**
	 * Fourteen names, each at the index of its idx_ constant; for example idx_Status is 4 and
	 * FIELD_NAMES[4] is LHStatus.
	 */
	public static final String[] FIELD_NAMES = { f_Id, f_AUId, f_IPAddress, f_Mode, f_Status, f_Reason, f_SessionKey,
			f_LogoutTime, f_MacAddress, f_RecordCreator, f_RecordCreateTime, f_RecordUpdator, f_RecordUpdateTime,
			f_RecordVersion };

	/**
	 * One type code per column, in FIELD_NAMES order, so changing a column means editing the same
	 * position in both arrays.
	 */
	public static final int[] FIELD_DATATYPES = { 2, 2, 1, 2, 2, 1, 1, 4, 1, 2, 4, 2, 4, 2 };

	public LoginHistoryBean() {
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
		// Returns the shared static array itself, which every instance sees; callers must not
		// modify it.
		return FIELD_NAMES;
	}

	@Override
	public int[] getFieldDataTypes() {
		return FIELD_DATATYPES;
	}

	@Override
	public GenericBean getNewBean() {
		return new LoginHistoryBean();
	}

	public Long getId() {
		// Each getter casts its slot to the declared type; a null slot returns null, while a value
		// of another type throws ClassCastException.
		return (Long) this.fields[idx_Id];
	}

	public Long getAUId() {
		return (Long) this.fields[idx_AUId];
	}

	public String getIPAddress() {
		return (String) this.fields[idx_IPAddress];
	}

	public Long getMode() {
		return (Long) this.fields[idx_Mode];
	}

	public Long getStatus() {
		return (Long) this.fields[idx_Status];
	}

	public String getReason() {
		return (String) this.fields[idx_Reason];
	}

	public String getSessionKey() {
		return (String) this.fields[idx_SessionKey];
	}

	public Timestamp getLogoutTime() {
		return (Timestamp) this.fields[idx_LogoutTime];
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

	public void setId(Long pId) {
		// Setters store the value as given, null included, with no conversion or check.
		this.fields[idx_Id] = pId;
	}

	public void setAUId(Long pAUId) {
		this.fields[idx_AUId] = pAUId;
	}

	public void setIPAddress(String pIPAddress) {
		this.fields[idx_IPAddress] = pIPAddress;
	}

	public void setMode(Long pMode) {
		this.fields[idx_Mode] = pMode;
	}

	public void setStatus(Long pStatus) {
		this.fields[idx_Status] = pStatus;
	}

	public void setReason(String pReason) {
		this.fields[idx_Reason] = pReason;
	}

	public void setSessionKey(String pSessionKey) {
		this.fields[idx_SessionKey] = pSessionKey;
	}

	public void setLogoutTime(Timestamp pLogoutTime) {
		this.fields[idx_LogoutTime] = pLogoutTime;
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

	@Override
	public String getPrimaryKey() {
		// A null Id gives a null key; otherwise the key is the Long's decimal text, so Id 42 gives
		// "42".
		if (this.fields[idx_Id] == null) {
			return null;
		}

		return this.fields[idx_Id].toString();
	}

	/**
	 * Compares the content columns AUId through MacAddress using CommonUtilities.compare. Id and
	 * the audit fields (creator, times, version) are ignored, so two copies of the same event with
	 * different ids compare equal. The parameter type is LoginHistoryBean, so this overload is
	 * chosen only when the argument's static type is LoginHistoryBean, not when equals(Object) is
	 * called.
	 */
	public boolean equals(LoginHistoryBean pLoginHistoryBean) {
		if (pLoginHistoryBean == null) {
			return false;
		}

		if (!CommonUtilities.compare(getAUId(), pLoginHistoryBean.getAUId())) {
			return false;
		}

		if (!CommonUtilities.compare(getIPAddress(), pLoginHistoryBean.getIPAddress())) {
			return false;
		}

		if (!CommonUtilities.compare(getMode(), pLoginHistoryBean.getMode())) {
			return false;
		}

		if (!CommonUtilities.compare(getStatus(), pLoginHistoryBean.getStatus())) {
			return false;
		}

		if (!CommonUtilities.compare(getReason(), pLoginHistoryBean.getReason())) {
			return false;
		}

		if (!CommonUtilities.compare(getSessionKey(), pLoginHistoryBean.getSessionKey())) {
			return false;
		}

		if (!CommonUtilities.compare(getLogoutTime(), pLoginHistoryBean.getLogoutTime())) {
			return false;
		}

		if (!CommonUtilities.compare(getMacAddress(), pLoginHistoryBean.getMacAddress())) {
			return false;
		}

		return true;
	}

	/**
	 * Turns status 0 to 3 into a label; a null status or any other code gives null. For example,
	 * status 3 gives Change Password Warning.
	 */
	public String getStatusDescription() {
		if (getStatus() == null) {
			return null;
		}
		// Unboxed only after the null check above, so this line cannot throw NullPointerException.
		long lStatus = getStatus();

		if (STATUS_SUCCESS == lStatus) {
			return "Success";
		}

		if (STATUS_FAILED == lStatus) {
			return "Failed";
		}

		if (STATUS_CHANGE_PASSWORD == lStatus) {
			return "Change Password";
		}

		if (STATUS_CHANGE_PASSWORD_WARNING == lStatus) {
			return "Change Password Warning";
		}
		return null;
	}
}
