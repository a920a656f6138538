/*
 * Holds the result of validating one record: a two-digit code, a message, and the index of the
 * field at fault, or -1 when the problem concerns the whole record.
 */
package com.meltara.batch.bean;

/**
 * This bean is the response bean of validation.
 * Will contain the response code, a message and also field id in case of
 * any validation violation.
 */
public class UploadResponseBean {
	
	/**
	 * "00" means success; the other codes name the kind of failure, and the validator also uses
	 * "02" for numeric range and decimal-place violations.
	 */
	public static final String CODE_SUCCESS       = "00";
	public static final String CODE_FIELD_MISSING = "01";
	public static final String CODE_FIELD_LENGTH  = "02";
	public static final String CODE_DUPLICATE     = "03";
	public static final String CODE_FORMAT_ERROR  = "04";
	public static final String CODE_OTHER_ERROR   = "99";
	
	private String responseCode;
	private String responseMessage;
	private int  fieldId;
	
	public UploadResponseBean() {}
	
	public UploadResponseBean(String pResponseCode, int pFieldId) {
		responseCode = pResponseCode;
		responseMessage = null;
		fieldId = pFieldId;
	}
	
	public UploadResponseBean(String pResponseCode, String pResponseMessage) {
		responseCode = pResponseCode;
		responseMessage = pResponseMessage;
		fieldId = -1;
	}
	
	/**
	 * Clears the message, so a caller that wants one must set it afterwards.
	 */
	public void setValue(String pResponseCode, int pFieldId) {
		responseCode = pResponseCode;
		responseMessage = null;
		fieldId = pFieldId;
	}
	
	/**
	 * Sets fieldId to -1, marking a result that is not tied to one field.
	 */
	public void setValue(String pResponseCode, String pResponseMessage) {
		responseCode = pResponseCode;
		responseMessage = pResponseMessage;
		fieldId = -1;
	}

	public String getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(String pResponseCode) {
		responseCode = pResponseCode;
	}
	
	public String getResponseMessage() {
		return responseMessage;
	}
	public void setResponseMessage(String pResponseMessage) {
		responseMessage = pResponseMessage;
	}
	
	public int getFieldId() {
		return fieldId;
	}
	public void setFieldId(int pFieldId) {
		fieldId = pFieldId;
	}
	
}
