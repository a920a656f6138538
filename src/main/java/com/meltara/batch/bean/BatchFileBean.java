/*
 * Holds one batch file record as values in the positional fields array inherited from GenericBean.
 * Each idx_ constant names a slot, FIELD_NAMES gives that slot's column name and FIELD_DATATYPES
 * its type code, and all three run in the same order. The overridden methods expose these tables,
 * the entity name and the message code, and getNewBean makes empty instances of the same kind.
 * Typed accessors cast a slot on read and store it on write, and the description methods turn the
 * stored direction and status codes into labels. Two atomic counters, kept apart from the stored
 * counts, can be added to from several threads.
 */
package com.meltara.batch.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicLong;

public class BatchFileBean extends GenericBean {
	/**
	 * Returned by getEntityName and getMessageCode respectively.
	 */
	public static String ENTITY_NAME = "BatchFile";
	public static final String MESSAGE_CODE = "BF";

	/**
	 * Each direction comes in three forms: the primitive code that getDirectionDescription
	 * compares against, a boxed copy used in DIRECTION_ARRAY, and a display label.
	 */
	public static long DIRECTION_INBOUND = 1;
	public static Long DIRECTION_INBOUND_LONG = new Long(DIRECTION_INBOUND);
	public static String DIRECTION_INBOUND_DESCRIPTION = "Inbound";

	public static long DIRECTION_OUTBOUND = 2;
	public static Long DIRECTION_OUTBOUND_LONG = new Long(DIRECTION_OUTBOUND);
	public static String DIRECTION_OUTBOUND_DESCRIPTION = "Outbound";
	
	/**
	 * Status codes 1 to 4 go in the Status slot, and getStatusDescription maps them back to these
	 * labels.
	 */
	public static long STATUS_PENDING = 1;
	public static Long STATUS_PENDING_LONG = new Long(STATUS_PENDING);
	public static String STATUS_PENDING_DESCRIPTION = "Pending";
	
	public static long STATUS_PROCESSING = 2;
	public static Long STATUS_PROCESSING_LONG = new Long(STATUS_PROCESSING);
	public static String STATUS_PROCESSING_DESCRIPTION = "Processing";
	
	public static long STATUS_SUCCESS = 3;
	public static Long STATUS_SUCCESS_LONG = new Long(STATUS_SUCCESS);
	public static String STATUS_SUCCESS_DESCRIPTION = "Success";
	
	public static long STATUS_ERROR = 4;
	public static Long STATUS_ERROR_LONG = new Long(STATUS_ERROR);
	public static String STATUS_ERROR_DESCRIPTION = "Error";

	/**
	 * Pairs each boxed status code with its label, in code order 1 to 4. The pairs are built once
	 * at class initialisation from the values above.
	 */
	public static Object[][] STATUS_ARRAY = { { STATUS_PENDING_LONG, STATUS_PENDING_DESCRIPTION },
			{ STATUS_PROCESSING_LONG, STATUS_PROCESSING_DESCRIPTION },
			{ STATUS_SUCCESS_LONG, STATUS_SUCCESS_DESCRIPTION }, { STATUS_ERROR_LONG, STATUS_ERROR_DESCRIPTION }, };

	/**
	 * Pairs each boxed direction code with its label, inbound first.
	 */
	public static Object[][] DIRECTION_ARRAY = { { DIRECTION_INBOUND_LONG, DIRECTION_INBOUND_DESCRIPTION },
			{ DIRECTION_OUTBOUND_LONG, DIRECTION_OUTBOUND_DESCRIPTION }, };

	/**
	 * Running totals that start at 0 and change only through the addAndGet methods below. They are
	 * separate from the SuccessCount and ErrorCount slots, and this class never copies one into
	 * the other.
	 */
	final AtomicLong successRecordCount = new AtomicLong(0);
	final AtomicLong errorRecordCount = new AtomicLong(0);

	/**
	 * Slot positions 0 to 21 in the fields array. Each value must equal the index of the matching
	 * entry in FIELD_NAMES and FIELD_DATATYPES, so adding a field means extending all three at the
	 * same position.
	 */
	public static final int idx_Id = 0;
	public static final int idx_Direction = 1;
	public static final int idx_FileType = 2;
	public static final int idx_FileName = 3;
	public static final int idx_Date = 4;
	public static final int idx_BatchNumber = 5;
	public static final int idx_Status = 6;
	public static final int idx_AEId = 7;
	public static final int idx_AUId = 8;
	public static final int idx_Remarks = 9;
	public static final int idx_BJLId = 10;
	public static final int idx_StartTime = 11;
	public static final int idx_EndTime = 12;
	public static final int idx_TotalCount = 13;
	public static final int idx_SuccessCount = 14;
	public static final int idx_ErrorCount = 15;
	public static final int idx_RecordCreator = 16;
	public static final int idx_RecordCreateTime = 17;
	public static final int idx_RecordUpdator = 18;
	public static final int idx_RecordUpdateTime = 19;
	public static final int idx_RecordVersion = 20;
	public static final int idx_AUCode = 21;

	/**
	 * Column names, placed in FIELD_NAMES at the index given by the idx_ constant of the same
	 * suffix.
	 */
	public static final String f_Id = "BFId";
	public static final String f_Direction = "BFDirection";
	public static final String f_FileType = "BFFileType";
	public static final String f_FileName = "BFFileName";
	public static final String f_Date = "BFDate";
	public static final String f_BatchNumber = "BFBatchNumber";
	public static final String f_Status = "BFStatus";
	public static final String f_AEId = "BFAEId";
	public static final String f_AUId = "BFAUId";
	public static final String f_Remarks = "BFRemarks";
	public static final String f_BJLId = "BFBJLId";
	public static final String f_StartTime = "BFStartTime";
	public static final String f_EndTime = "BFEndTime";
	public static final String f_TotalCount = "BFTotalCount";
	public static final String f_SuccessCount = "BFSuccessCount";
	public static final String f_ErrorCount = "BFErrorCount";
	public static final String f_RecordCreator = "BFRecordCreator";
	public static final String f_RecordCreateTime = "BFRecordCreateTime";
	public static final String f_RecordUpdator = "BFRecordUpdator";
	public static final String f_RecordUpdateTime = "BFRecordUpdateTime";
	public static final String f_RecordVersion = "BFRecordVersion";
	public static final String f_AUCode = "BFAUId";

	/**
	 * Holds 22 entries, where entry i is the name of the slot whose idx_ constant equals i.
	 */
	public static final String[] FIELD_NAMES = { f_Id, f_Direction, f_FileType, f_FileName, f_Date, f_BatchNumber,
			f_Status, f_AEId, f_AUId, f_Remarks, f_BJLId, f_StartTime, f_EndTime, f_TotalCount, f_SuccessCount,
			f_ErrorCount, f_RecordCreator, f_RecordCreateTime, f_RecordUpdator, f_RecordUpdateTime, f_RecordVersion,
			f_AUCode };

	/**
	 * Holds one type code per slot, 22 entries in the same order as FIELD_NAMES, and is exposed
	 * through getFieldDataTypes.
	 */
	public static final int[] FIELD_DATATYPES = { 2, 2, 1, 1, 5, 2, 2, 2, 2, 1, 2, 4, 4, 2, 2, 2, 2, 4, 2, 4, 2,
			1, };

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
	 * Gives a caller that holds only a GenericBean a way to obtain a new, empty BatchFileBean.
	 */
	@Override
	public GenericBean getNewBean() {
		return new BatchFileBean();
	}

	/**
	 * Each getter casts its slot directly. An unset slot yields null, and a slot holding some
	 * other type throws ClassCastException.
	 */
	public Long getId() {
		return (Long) fields[idx_Id];
	}

	public Long getDirection() {
		return (Long) fields[idx_Direction];
	}

	public String getFileType() {
		return (String) fields[idx_FileType];
	}

	public String getFileName() {
		return (String) fields[idx_FileName];
	}

	public Timestamp getDate() {
		return (Timestamp) fields[idx_Date];
	}

	public Long getBatchNumber() {
		return (Long) fields[idx_BatchNumber];
	}

	public Long getStatus() {
		return (Long) fields[idx_Status];
	}

	public Long getAEId() {
		return (Long) fields[idx_AEId];
	}

	public Long getAUId() {
		return (Long) fields[idx_AUId];
	}

	public String getRemarks() {
		return (String) fields[idx_Remarks];
	}

	public Long getBJLId() {
		return (Long) fields[idx_BJLId];
	}

	public Timestamp getStartTime() {
		return (Timestamp) fields[idx_StartTime];
	}

	public Timestamp getEndTime() {
		return (Timestamp) fields[idx_EndTime];
	}

	public Long getTotalCount() {
		return (Long) fields[idx_TotalCount];
	}

	public Long getSuccessCount() {
		return (Long) fields[idx_SuccessCount];
	}

	public Long getErrorCount() {
		return (Long) fields[idx_ErrorCount];
	}

	public Long getRecordCreator() {
		return (Long) fields[idx_RecordCreator];
	}

	public Timestamp getRecordCreateTime() {
		return (Timestamp) fields[idx_RecordCreateTime];
	}

	public Long getRecordUpdator() {
		return (Long) fields[idx_RecordUpdator];
	}

	public Timestamp getRecordUpdateTime() {
		return (Timestamp) fields[idx_RecordUpdateTime];
	}

	public Long getRecordVersion() {
		return (Long) fields[idx_RecordVersion];
	}

	public String getAUCode() {
		return (String) fields[idx_AUCode];
	}

	/**
	 * Each setter stores the value as given, null included, with no check against the direction or
	 * status codes.
	 */
	public void setId(Long pId) {
		fields[idx_Id] = pId;
	}

	public void setDirection(Long pDirection) {
		fields[idx_Direction] = pDirection;
	}

	public void setFileType(String pFileType) {
		fields[idx_FileType] = pFileType;
	}

	public void setFileName(String pFileName) {
		fields[idx_FileName] = pFileName;
	}

	public void setDate(Timestamp pDate) {
		fields[idx_Date] = pDate;
	}

	public void setBatchNumber(Long pBatchNumber) {
		fields[idx_BatchNumber] = pBatchNumber;
	}

	public void setStatus(Long pStatus) {
		fields[idx_Status] = pStatus;
	}

	public void setAEId(Long pAEId) {
		fields[idx_AEId] = pAEId;
	}

	public void setAUId(Long pAUId) {
		fields[idx_AUId] = pAUId;
	}

	public void setRemarks(String pRemarks) {
		fields[idx_Remarks] = pRemarks;
	}

	public void setBJLId(Long pBJLId) {
		fields[idx_BJLId] = pBJLId;
	}

	public void setStartTime(Timestamp pStartTime) {
		fields[idx_StartTime] = pStartTime;
	}

	public void setEndTime(Timestamp pEndTime) {
		fields[idx_EndTime] = pEndTime;
	}

	public void setTotalCount(Long pTotalCount) {
		fields[idx_TotalCount] = pTotalCount;
	}

	public void setSuccessCount(Long pSuccessCount) {
		fields[idx_SuccessCount] = pSuccessCount;
	}

	public void setErrorCount(Long pErrorCount) {
		fields[idx_ErrorCount] = pErrorCount;
	}

	public void setRecordCreator(Long pRecordCreator) {
		fields[idx_RecordCreator] = pRecordCreator;
	}

	public void setRecordCreateTime(Timestamp pRecordCreateTime) {
		fields[idx_RecordCreateTime] = pRecordCreateTime;
	}

	public void setRecordUpdator(Long pRecordUpdator) {
		fields[idx_RecordUpdator] = pRecordUpdator;
	}

	public void setRecordUpdateTime(Timestamp pRecordUpdateTime) {
		fields[idx_RecordUpdateTime] = pRecordUpdateTime;
	}

	public void setRecordVersion(Long pRecordVersion) {
		fields[idx_RecordVersion] = pRecordVersion;
	}

	public void setAUCode(String pAUCode) {
		fields[idx_AUCode] = pAUCode;
	}
	
	/**
	 * Renders the Id with toString, so an Id of 42 gives "42". An unset Id gives null rather than
	 * a string.
	 */
	@Override
	public String getPrimaryKey() {
		if (fields[idx_Id] == null) {
			return null;
		}
		return fields[idx_Id].toString();
	}
	/**
	 * Overloads rather than overrides Object.equals, so Java picks it only when the argument's
	 * static type is BatchFileBean. It checks 15 business fields in turn with
	 * CommonUtilities.compare and returns false at the first mismatch. Id, the record
	 * creator/update fields, RecordVersion, AUCode and the atomic counters are not compared, so
	 * two beans with different Ids can still be equal.
	 */
	public boolean equals(BatchFileBean pBatchFileBean) {
		if (pBatchFileBean == null) {
			return false;
		}
		if (!CommonUtilities.compare(getDirection(), pBatchFileBean.getDirection())) {
			return false;
		}
		if (!CommonUtilities.compare(getFileType(), pBatchFileBean.getFileType())) {
			return false;
		}
		if (!CommonUtilities.compare(getFileName(), pBatchFileBean.getFileName())) {
			return false;
		}
		if (!CommonUtilities.compare(getDate(), pBatchFileBean.getDate())) {
			return false;
		}
		if (!CommonUtilities.compare(getBatchNumber(), pBatchFileBean.getBatchNumber())) {
			return false;
		}
		if (!CommonUtilities.compare(getStatus(), pBatchFileBean.getStatus())) {
			return false;
		}
		if (!CommonUtilities.compare(getAEId(), pBatchFileBean.getAEId())) {
			return false;
		}
		if (!CommonUtilities.compare(getAUId(), pBatchFileBean.getAUId())) {
			return false;
		}
		if (!CommonUtilities.compare(getRemarks(), pBatchFileBean.getRemarks())) {
			return false;
		}
		if (!CommonUtilities.compare(getBJLId(), pBatchFileBean.getBJLId())) {
			return false;
		}
		if (!CommonUtilities.compare(getStartTime(), pBatchFileBean.getStartTime())) {
			return false;
		}
		if (!CommonUtilities.compare(getEndTime(), pBatchFileBean.getEndTime())) {
			return false;
		}
		if (!CommonUtilities.compare(getTotalCount(), pBatchFileBean.getTotalCount())) {
			return false;
		}
		if (!CommonUtilities.compare(getSuccessCount(), pBatchFileBean.getSuccessCount())) {
			return false;
		}
		if (!CommonUtilities.compare(getErrorCount(), pBatchFileBean.getErrorCount())) {
			return false;
		}
		return true;
	}

	/**
	 * The null check comes before unboxing, which would otherwise throw NullPointerException. A
	 * direction of 2 gives "Outbound", and any code other than 1 or 2 gives null.
	 */
	public String getDirectionDescription() {
		if (getDirection() == null) {
			return null;
		}
		// Unboxes once into a local so the comparisons below work on a primitive.
		final long lDirection = getDirection();
		if (DIRECTION_INBOUND == lDirection) {
			return "Inbound";
		} else if (DIRECTION_OUTBOUND == lDirection) {
			return "Outbound";
		}
		return null;
	}
	/**
	 * A status of 3 gives "Success". A null status, or a code outside 1 to 4 such as 0 or 5, gives
	 * null.
	 */
	public String getStatusDescription() {
		if (this.getStatus() == null) {
			return null;
		}
		// Unboxes once after the null check so each comparison below uses the primitive value.
		final long lStatus = this.getStatus();
		if (STATUS_PENDING == lStatus) {
			return "Pending";
		} else if (STATUS_PROCESSING == lStatus) {
			return "Processing";
		} else if (STATUS_SUCCESS == lStatus) {
			return "Success";
		} else if (STATUS_ERROR == lStatus) {
			return "Error";
		}
		return null;
	}
	
	/**
	 * Adds atomically and returns the new total, so a counter at 5 given 3 returns 8. A negative
	 * argument lowers the total, and a sum past Long.MAX_VALUE wraps to a negative value.
	 */
	public long addAndGetSucessRecordCount(final long pSucessCount) {
		return successRecordCount.addAndGet(pSucessCount);
	}
	/**
	 * Same as the success counter, but for errorRecordCount. For example, 0 plus 2 returns 2.
	 */
	public long addAndGetErrorRecordCount(final long pErrorCount) {
		return errorRecordCount.addAndGet(pErrorCount);
	}
}
