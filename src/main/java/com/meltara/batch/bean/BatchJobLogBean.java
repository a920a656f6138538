/*
 * Holds one batch job log record in the inherited positional fields array: a job code, start and
 * end times, a status, an AUId, ten free-text argument slots, remarks and a record version. The
 * idx_ positions, the f_ column names and FIELD_DATATYPES run in the same order and are exposed
 * through the overridden getters, while typed accessors cast or store single slots.
 * getStatusDescription maps the stored status code to its label through the STATUS_*_DESCRIPTION
 * constants. equals compares the stored values one field at a time.
 */
package com.meltara.batch.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import java.sql.Timestamp;

public class BatchJobLogBean extends GenericBean {
	public static String ENTITY_NAME = "BatchJobLog";
	public static final String MESSAGE_CODE = "BJL";
	
	/**
	 * Uses the same codes 1 to 4 as BatchFileBean, but here code 4 is labelled "Failed" rather
	 * than "Error".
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
	public static String STATUS_ERROR_DESCRIPTION = "Failed";

	/**
	 * Pairs each boxed status code with its label, in code order 1 to 4, built once at class
	 * initialisation.
	 */
	public static Object[][] STATUS_ARRAY = { { STATUS_PENDING_LONG, STATUS_PENDING_DESCRIPTION },
			{ STATUS_PROCESSING_LONG, STATUS_PROCESSING_DESCRIPTION },
			{ STATUS_SUCCESS_LONG, STATUS_SUCCESS_DESCRIPTION }, { STATUS_ERROR_LONG, STATUS_ERROR_DESCRIPTION }, };

	/**
	 * Slot positions 0 to 17. Each must equal the index of the matching entry in FIELD_NAMES and
	 * FIELD_DATATYPES.
	 */
	public static final int idx_Id = 0;
	public static final int idx_JobCode = 1;
	public static final int idx_StartTime = 2;
	public static final int idx_EndTime = 3;
	public static final int idx_Status = 4;
	public static final int idx_AUId = 5;
	public static final int idx_Argument1 = 6;
	public static final int idx_Argument2 = 7;
	public static final int idx_Argument3 = 8;
	public static final int idx_Argument4 = 9;
	public static final int idx_Argument5 = 10;
	public static final int idx_Argument6 = 11;
	public static final int idx_Argument7 = 12;
	public static final int idx_Argument8 = 13;
	public static final int idx_Argument9 = 14;
	public static final int idx_Argument10 = 15;
	public static final int idx_Remarks = 16;
	public static final int idx_RecordVersion = 17;

	/**
	 * Column names, placed in FIELD_NAMES at the index given by the matching idx_ constant.
	 */
	public static final String f_Id = "BJLId";
	public static final String f_JobCode = "BJLJobCode";
	public static final String f_StartTime = "BJLStartTime";
	public static final String f_EndTime = "BJLEndTime";
	public static final String f_Status = "BJLStatus";
	public static final String f_AUId = "BJLAUId";
	public static final String f_Argument1 = "BJLArgument1";
	public static final String f_Argument2 = "BJLArgument2";
	public static final String f_Argument3 = "BJLArgument3";
	public static final String f_Argument4 = "BJLArgument4";
	public static final String f_Argument5 = "BJLArgument5";
	public static final String f_Argument6 = "BJLArgument6";
	public static final String f_Argument7 = "BJLArgument7";
	public static final String f_Argument8 = "BJLArgument8";
	public static final String f_Argument9 = "BJLArgument9";
	public static final String f_Argument10 = "BJLArgument10";
	public static final String f_Remarks = "BJLRemarks";
	public static final String f_RecordVersion = "BJLRecordVersion";

	/**
	 * Holds 18 entries, where entry i is the name of the slot whose idx_ constant equals i.
	 */
	public static final String[] FIELD_NAMES = { f_Id, f_JobCode, f_StartTime, f_EndTime, f_Status, f_AUId,
			f_Argument1, f_Argument2, f_Argument3, f_Argument4, f_Argument5, f_Argument6, f_Argument7,
			f_Argument8, f_Argument9, f_Argument10, f_Remarks, f_RecordVersion, };

	/**
	 * Holds one type code per slot, 18 entries in the same order as FIELD_NAMES.
	 */
	public static final int[] FIELD_DATATYPES = { 2, 1, 4, 4, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, };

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
	 * Gives a caller that holds only a GenericBean a way to obtain a new, empty BatchJobLogBean.
	 */
	@Override
	public GenericBean getNewBean() {
		return new BatchJobLogBean();
	}

	/**
	 * Each getter casts its slot directly. An unset slot yields null, and a slot of another type
	 * throws ClassCastException.
	 */
	public Long getId() {
		return (Long) fields[idx_Id];
	}

	public String getJobCode() {
		return (String) fields[idx_JobCode];
	}

	public Timestamp getStartTime() {
		return (Timestamp) fields[idx_StartTime];
	}

	public Timestamp getEndTime() {
		return (Timestamp) fields[idx_EndTime];
	}

	public Long getStatus() {
		return (Long) fields[idx_Status];
	}

	public Long getAUId() {
		return (Long) fields[idx_AUId];
	}

	/**
	 * Argument1 to Argument10 are plain String slots, read and written as stored with no parsing
	 * or trimming.
	 */
	public String getArgument1() {
		return (String) fields[idx_Argument1];
	}

	public String getArgument2() {
		return (String) fields[idx_Argument2];
	}

	public String getArgument3() {
		return (String) fields[idx_Argument3];
	}

	public String getArgument4() {
		return (String) fields[idx_Argument4];
	}

	public String getArgument5() {
		return (String) fields[idx_Argument5];
	}

	public String getArgument6() {
		return (String) fields[idx_Argument6];
	}

	public String getArgument7() {
		return (String) fields[idx_Argument7];
	}

	public String getArgument8() {
		return (String) fields[idx_Argument8];
	}

	public String getArgument9() {
		return (String) fields[idx_Argument9];
	}

	public String getArgument10() {
		return (String) fields[idx_Argument10];
	}

	public String getRemarks() {
		return (String) fields[idx_Remarks];
	}

	public Long getRecordVersion() {
		return (Long) fields[idx_RecordVersion];
	}

	/**
	 * Each setter stores its argument as given, null included, with no check against the status
	 * codes.
	 */
	public void setId(Long pId) {
		fields[idx_Id] = pId;
	}

	public void setJobCode(String pJobCode) {
		fields[idx_JobCode] = pJobCode;
	}

	public void setStartTime(Timestamp pStartTime) {
		fields[idx_StartTime] = pStartTime;
	}

	public void setEndTime(Timestamp pEndTime) {
		fields[idx_EndTime] = pEndTime;
	}

	public void setStatus(Long pStatus) {
		fields[idx_Status] = pStatus;
	}

	public void setAUId(Long pAUId) {
		fields[idx_AUId] = pAUId;
	}

	public void setArgument1(String pArgument1) {
		fields[idx_Argument1] = pArgument1;
	}

	public void setArgument2(String pArgument2) {
		fields[idx_Argument2] = pArgument2;
	}

	public void setArgument3(String pArgument3) {
		fields[idx_Argument3] = pArgument3;
	}

	public void setArgument4(String pArgument4) {
		fields[idx_Argument4] = pArgument4;
	}

	public void setArgument5(String pArgument5) {
		fields[idx_Argument5] = pArgument5;
	}

	public void setArgument6(String pArgument6) {
		fields[idx_Argument6] = pArgument6;
	}

	public void setArgument7(String pArgument7) {
		fields[idx_Argument7] = pArgument7;
	}

	public void setArgument8(String pArgument8) {
		fields[idx_Argument8] = pArgument8;
	}

	public void setArgument9(String pArgument9) {
		fields[idx_Argument9] = pArgument9;
	}

	public void setArgument10(String pArgument10) {
		fields[idx_Argument10] = pArgument10;
	}

	public void setRemarks(String pRemarks) {
		fields[idx_Remarks] = pRemarks;
	}

	public void setRecordVersion(Long pRecordVersion) {
		fields[idx_RecordVersion] = pRecordVersion;
	}
	/**
	 * Renders the Id with toString, so Id 7 gives "7". An unset Id gives null.
	 */
	@Override
	public String getPrimaryKey() {
		if (fields[idx_Id] == null) {
			return null;
		}
		return fields[idx_Id].toString();
	}

	/**
	 * Overloads Object.equals, so Java uses it only when the argument's static type is
	 * BatchJobLogBean. It compares 16 fields in turn (job code, times, status, AUId, the ten
	 * arguments and remarks) with CommonUtilities.compare and stops at the first mismatch. Id and
	 * RecordVersion are ignored.
	 */
	public boolean equals(BatchJobLogBean pBatchJobLogBean) {
		if (pBatchJobLogBean == null) {
			return false;
		}
		if (!CommonUtilities.compare(getJobCode(), pBatchJobLogBean.getJobCode())) {
			return false;
		}
		if (!CommonUtilities.compare(getStartTime(), pBatchJobLogBean.getStartTime())) {
			return false;
		}
		if (!CommonUtilities.compare(getEndTime(), pBatchJobLogBean.getEndTime())) {
			return false;
		}
		if (!CommonUtilities.compare(getStatus(), pBatchJobLogBean.getStatus())) {
			return false;
		}
		if (!CommonUtilities.compare(getAUId(), pBatchJobLogBean.getAUId())) {
			return false;
		}
		if (!CommonUtilities.compare(getArgument1(), pBatchJobLogBean.getArgument1())) {
			return false;
		}
		if (!CommonUtilities.compare(getArgument2(), pBatchJobLogBean.getArgument2())) {
			return false;
		}
		if (!CommonUtilities.compare(getArgument3(), pBatchJobLogBean.getArgument3())) {
			return false;
		}
		if (!CommonUtilities.compare(getArgument4(), pBatchJobLogBean.getArgument4())) {
			return false;
		}
		if (!CommonUtilities.compare(getArgument5(), pBatchJobLogBean.getArgument5())) {
			return false;
		}
		if (!CommonUtilities.compare(getArgument6(), pBatchJobLogBean.getArgument6())) {
			return false;
		}
		if (!CommonUtilities.compare(getArgument7(), pBatchJobLogBean.getArgument7())) {
			return false;
		}
		if (!CommonUtilities.compare(getArgument8(), pBatchJobLogBean.getArgument8())) {
			return false;
		}
		if (!CommonUtilities.compare(getArgument9(), pBatchJobLogBean.getArgument9())) {
			return false;
		}
		if (!CommonUtilities.compare(getArgument10(), pBatchJobLogBean.getArgument10())) {
			return false;
		}
		if (!CommonUtilities.compare(getRemarks(), pBatchJobLogBean.getRemarks())) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the description constants rather than literals, so reassigning a
	 * STATUS_*_DESCRIPTION changes the result. A status of 4 gives "Failed", and a null status or
	 * a code outside 1 to 4 gives null.
	 */
	public String getStatusDescription() {
		if (this.getStatus() == null) {
			return null;
		}
		// Unboxes once after the null check, avoiding a NullPointerException and a repeated cast.
		final long lStatus = this.getStatus();
		if (STATUS_PENDING == lStatus) {
			return STATUS_PENDING_DESCRIPTION;
		} else if (STATUS_PROCESSING == lStatus) {
			return STATUS_PROCESSING_DESCRIPTION;
		} else if (STATUS_SUCCESS == lStatus) {
			return STATUS_SUCCESS_DESCRIPTION;
		} else if (STATUS_ERROR == lStatus) {
			return STATUS_ERROR_DESCRIPTION;
		}
		return null;
	}

}
