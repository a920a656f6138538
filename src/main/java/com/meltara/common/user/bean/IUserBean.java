/*
 * Defines the AppUser entity: a common bean that can also be stored as a row in the in-memory
 * database and can carry messages. Constants give the entity name, the message code, the status
 * and flag values, and the column name of each field, all prefixed AU. Getters and setters mirror
 * those columns, and the interface adds a failed-login counter and a force-password-change test
 * that ReAuthHandler relies on.
 */
package com.meltara.common.user.bean;

import com.meltara.common.base.ICommonBean;
import com.meltara.common.base.IMessageBean;
import com.meltara.common.memdb.IMemoryTableRow;

import java.sql.Timestamp;

public interface IUserBean extends ICommonBean, IMemoryTableRow, IMessageBean {

	public static final String ENTITY_NAME = "AppUser";

	public static final String MESSAGE_CODE = "AU";

	// STATUS Values
	public static final long STATUS_ACTIVE = 1L;
	/**
	 * ReAuthHandler writes status 2 when failed attempts reach the limit, and it refuses any
	 * status other than STATUS_ACTIVE.
	 */
	public static final long STATUS_SUSPENDED = 2L;

	// FLAG Values
	public static final long FLAG_FORCE_PASSWORD_CHANGE = 1L;

	// Field Name Constants
	public static final String f_Id = "AUId";
	public static final String f_LoginId = "AULoginId";
	/**
	 * There are two password columns, and each has its own update-time column below.
	 */
	public static final String f_Password1 = "AUPassword1";
	public static final String f_Password2 = "AUPassword2";

	public static final String f_Salutation = "AUSalutation";
	public static final String f_FirstName = "AUFirstName";
	public static final String f_MiddleName = "AUMiddleName";
	public static final String f_LastName = "AULastName";

	public static final String f_TelephoneNumber = "AUTelephoneNumber";
	public static final String f_MobileNumber = "AUMobileNumber";
	public static final String f_Email = "AUEmail";
	public static final String f_Address = "AUAddress";

	public static final String f_Status = "AUStatus";
	public static final String f_ReasonCode = "AUReasonCode";
	public static final String f_Reason = "AUReason";
	public static final String f_Type = "AUType";
	public static final String f_Flags = "AUFlags";

	/**
	 * ReAuthHandler measures password age from PasswordUpdatedAt1 and uses RecordCreateTime when
	 * this is null.
	 */
	public static final String f_PasswordUpdatedAt1 = "AUPasswordUpdatedAt1";
	public static final String f_PasswordUpdatedAt2 = "AUPasswordUpdatedAt2";

	public static final String f_FromIP = "AUFromIP";
	public static final String f_ToIP = "AUToIP";
	public static final String f_MacAddress = "AUMacAddress";

	public static final String f_General1 = "AUGeneral1";
	public static final String f_General2 = "AUGeneral2";
	public static final String f_General3 = "AUGeneral3";
	public static final String f_General4 = "AUGeneral4";

	public static final String f_RecordCreator = "AURecordCreator";
	public static final String f_RecordCreateTime = "AURecordCreateTime";
	public static final String f_RecordUpdator = "AURecordUpdator";
	public static final String f_RecordUpdateTime = "AUrecordUpdateTime";
	public static final String f_RecordVersion = "AUrecordVersion";

	/**
	 * ENTITY_NAME holds AppUser, the same table name ReAuthHandler passes when updating the
	 * in-memory row.
	 */
	@Override
	public String getEntityName();

	// Getter Methods
	public Long getId();

	public String getLoginId();

	public String getPassword1();

	public String getPassword2();

	public String getSalutation();

	public String getFirstName();

	public String getMiddleName();

	public String getLastName();

	public String getTelephoneNumber();

	public String getMobileNumber();

	public String getEmail();

	public String getAddress();

	public Long getStatus();

	public Long getReasonCode();

	public String getReason();

	public Long getType();

	public Long getFlags();

	/**
	 * Timestamp extends java.util.Date, so ReAuthHandler can pass this value straight to its
	 * day-difference calculation.
	 */
	public Timestamp getPasswordUpdatedAt1();

	public Timestamp getPasswordUpdatedAt2();

	public String getFromIP();

	public String getToIP();

	public String getMacAddress();

	public Long getRecordCreator();

	public Timestamp getRecordCreateTime();

	public Long getRecordUpdator();

	public Timestamp getRecordUpdateTime();

	public Long getRecordVersion();

	// Setter Methods
	public void setId(Long pId);

	public void setLoginId(String pLoginId);

	public void setPassword1(String pPassword1);

	public void setPassword2(String pPassword2);

	public void setSalutation(String pSalutation);

	public void setFirstName(String pFirstName);

	public void setMiddleName(String pMiddleName);

	public void setLastName(String pLastName);

	public void setTelephoneNumber(String pTelephoneNumber);

	public void setMobileNumber(String pMobileNumber);

	public void setEmail(String pEmail);

	public void setAddress(String pAddress);

	public void setStatus(Long pStatus);

	public void setReasonCode(Long pReasonCode);

	public void setReason(String pReason);

	public void setType(Long pType);

	public void setFlags(Long pFlags);

	public void setPasswordUpdatedAt1(Timestamp pPasswordUpdatedAt1);

	public void setPasswordUpdatedAt2(Timestamp pPasswordUpdatedAt2);

	public void setFromIP(String pFromIP);

	public void setToIP(String pToIP);

	public void setMacAddress(String pMacAddress);

	public void setRecordCreator(Long pRecordCreator);

	public void setRecordCreateTime(Timestamp pRecordCreateTime);

	public void setRecordUpdator(Long pRecordUpdator);

	public void setRecordUpdateTime(Timestamp pRecordUpdateTime);

	public void setRecordVersion(Long pRecordVersion);

	/**
	 * Null clears the counter. ReAuthHandler sets null after a correct password and reads a null
	 * count as zero.
	 */
	public void setFailedLoginCount(Long pFailedLoginCount);

	public Long getFailedLoginCount();

	/**
	 * When this is true, ReAuthHandler refuses re-authentication with the expired-password
	 * message, whatever the password's age.
	 */
	public boolean isForcePasswordChange();
}
