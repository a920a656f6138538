/*
 * Validates one split record at a time against an ordered array of field definitions and writes
 * the converted values into fresh copies of template GenericBeans. Each parseRecord call clones
 * every template into a new map and checks the field count. It then walks the definitions in
 * order, with definition i applying to record position i. Each field is trimmed, parsed,
 * bounds-checked and stored, and the call stops at the first failure with its code, field index
 * and message kept in one shared UploadResponseBean. The getters return results of the latest call
 * only, and each call replaces them, so one instance serves one record at a time.
 */
package com.meltara.batch.bean;

import com.meltara.common.base.CommonConstants;
import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.FormatHelper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This bean performs validation.
 * Given the meta definition (FileFieldMetaBean) of fields in file and a thin-bean (GenericBean)
 * of a domain object which needs to be populated with the parsed records, this bean
 * will perform validations on the record and populate the thin bean with the values.
 */
public class FileRecordValidator {
	
	/**
	 * Element i describes pRecFields[i]; its length sets the minimum record length.
	 */
	private FileFieldMetaBean[] filefieldMetaBeans;
	
	/**
	 * One response object reused by every call; it holds only the outcome of the most recent
	 * parseRecord.
	 */
	private UploadResponseBean uploadResponseBean;
	
	/**
	 * Converted values by record position; positions beyond the definitions, or after a failing
	 * field, stay null.
	 */
	private Object[] parsedFields;
	
	/**
	 * Rebuilt on each call with clones of the templates, so beans handed out for an earlier record
	 * are not overwritten by the next one.
	 */
	private HashMap<String, GenericBean> parsedBean;
	
	/**
	 * Templates keyed by message code; they are cloned per record and not written to here.
	 */
	private HashMap<String, GenericBean> dummyBean;
	
	public FileRecordValidator(FileFieldMetaBean[] pFileFieldMetaBeans, GenericBean pBean) {
		
		filefieldMetaBeans = pFileFieldMetaBeans;
		uploadResponseBean = new UploadResponseBean();
		
		dummyBean = new HashMap<String, GenericBean>();
		
		if(pBean != null) {
			// Keyed by the bean's own message code, so definitions without a bean code still reach
			// it through the first-key fallback.
			dummyBean.put(pBean.getMessageCode(), pBean);
		}
		
	}
	
	public FileRecordValidator(FileFieldMetaBean[] pFileFieldMetaBeans, HashMap<String, GenericBean> pBean) {
		
		filefieldMetaBeans = pFileFieldMetaBeans;
		uploadResponseBean = new UploadResponseBean();
		
		// The caller's map is kept by reference, so later changes to it affect later parseRecord
		// calls.
		dummyBean = pBean;
		
	}
	
	public boolean parseRecord(String[] pRecFields) {
		
		// Allows records with extra trailing fields; only too few fields fail.
		return parseRecord(pRecFields, false);
		
	}
	
	public boolean parseRecord(String[] pRecFields, boolean pCheckFixLength) {
		
		String lSingleBeanKey = null;
		// Sized to the record, not the definitions.
		parsedFields = new Object[pRecFields.length];
		
		if(dummyBean != null) {
			
			parsedBean = new HashMap<String, GenericBean>();
			
			Set<String> lKeys = dummyBean.keySet();
			Iterator<String> lIterator = lKeys.iterator();
			
			String lKey = null;
			
			while(lIterator.hasNext()) {
				lKey = lIterator.next();
				
				GenericBean lBean = dummyBean.get(lKey);
				
				parsedBean.put(lKey, lBean.cloneBean());
				// Fallback target is the first key the iteration yields; HashMap order is not
				// insertion order, so with several templates the choice depends on hashing.
				if(!CommonUtilities.hasValue(lSingleBeanKey)) {
					lSingleBeanKey = lKey;
				}
				
			}
			
		}
		
		// Checked before any field: with 5 definitions and a 4-field record the call returns false
		// with fieldId -1.
		if(pRecFields.length < filefieldMetaBeans.length) {
			uploadResponseBean.setResponseCode(UploadResponseBean.CODE_OTHER_ERROR);
			uploadResponseBean.setResponseMessage("Invalid Record Length");
			uploadResponseBean.setFieldId(-1);
			
			return false;
		}
		else if(pCheckFixLength) {
			// Fixed-length mode demands an exact match, so a 6-field record against 5 definitions
			// also fails.
			if(pRecFields.length > filefieldMetaBeans.length) {
				uploadResponseBean.setResponseCode(UploadResponseBean.CODE_OTHER_ERROR);
				uploadResponseBean.setResponseMessage("Invalid Record Length");
				uploadResponseBean.setFieldId(-1);
				
				return false;
			}
			
			// Resets the shared response so a failure from the previous record does not linger on
			// success.
			uploadResponseBean.setResponseCode(UploadResponseBean.CODE_SUCCESS);
			uploadResponseBean.setResponseMessage("");
			uploadResponseBean.setFieldId(-1);
		}
		else {
			uploadResponseBean.setResponseCode(UploadResponseBean.CODE_SUCCESS);
			uploadResponseBean.setResponseMessage("");
			uploadResponseBean.setFieldId(-1);
		}
		
		// Declared outside the loop, so when a definition has no bean code and no fallback key
		// exists, it keeps the bean chosen for the previous field.
		GenericBean lParsedBean = null;
		
		for(int lPtr=0; lPtr<filefieldMetaBeans.length; lPtr++) {
			
			FileFieldMetaBean lMetaBean = filefieldMetaBeans[lPtr];
			
			if(CommonUtilities.hasValue(lMetaBean.getBeanMessageCode())) {
				lParsedBean = parsedBean.get(lMetaBean.getBeanMessageCode());
			}
			else if(CommonUtilities.hasValue(lSingleBeanKey)){
				lParsedBean = parsedBean.get(lSingleBeanKey);
			}
			
			switch(lMetaBean.getDataType()) {
				case FileFieldMetaBean.DATATYPE_STRING:
					
					String lString = pRecFields[lPtr];
					
					if(lString != null) {
						lString = lString.trim();
					}
					
					if(lMetaBean.isMandatory() && lString.length() == 0) {	
						// setValue clears the message, so the message has to be set after it, as
						// in every failure branch here.
						uploadResponseBean.setValue(UploadResponseBean.CODE_FIELD_MISSING, lPtr);
						uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + " is missing.");
						
						return false;
					}
					// An empty optional value skips both length checks; with a max of Long 10, an
					// 11-character value fails with CODE_FIELD_LENGTH.
					if(lString.length() > 0 && lMetaBean.getMaxValue() != null) {
						int lMaxLen = ((Long)lMetaBean.getMaxValue()).intValue();
						
						if(lString.length() > lMaxLen) {
							uploadResponseBean.setValue(UploadResponseBean.CODE_FIELD_LENGTH, lPtr);
							uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + "(" + lString + ") is greater than Max length of " + lMetaBean.getMaxValue() + ".");
							
							return false;
						}
					}
					if(lString.length() > 0 && lMetaBean.getMinValue() != null) {
						int lMinLen = ((Long)lMetaBean.getMinValue()).intValue();
						
						if(lString.length() < lMinLen) {
							uploadResponseBean.setValue(UploadResponseBean.CODE_FIELD_LENGTH, lPtr);
							uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + "(" + lString + ") is shorter than Min length of " + lMetaBean.getMinValue() + ".");
							
							return false;
						}
					}
					
					// Case conversion comes after the length checks and before the pattern test,
					// so the pattern sees the converted text.
					if(lMetaBean.getOtherValidation() == 1) {
						lString = lString.toUpperCase();
					}
					else if(lMetaBean.getOtherValidation() == -1) {
						lString = lString.toLowerCase();
					}
					
					if(lString.length() > 0 && lMetaBean.getPattern() != null) {
						
						if(!lMetaBean.getPattern().matcher(lString).matches()) {
							uploadResponseBean.setValue(UploadResponseBean.CODE_FORMAT_ERROR, lPtr);
							uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + "(" + lString + ") does not match the pattern required \"" + lMetaBean.getPattern().toString() + "\".");
							
							return false;
						}
						
					}
					
					// An empty string is stored as null rather than "".
					parsedFields[lPtr] = (lString.length() == 0 ? null : lString);
					
					if(lMetaBean.getDestinationIndex() >= 0) {
						lParsedBean.setField(parsedFields[lPtr], lMetaBean.getDestinationIndex());
					}
					
					break;
				case FileFieldMetaBean.DATATYPE_LONG:
					
					Long lLong = null;
					Timestamp lTime = null;
					
					// Trimming writes back into the caller's array, so the caller sees trimmed
					// values afterwards.
					pRecFields[lPtr] = pRecFields[lPtr].trim();
					
					if(pRecFields[lPtr].length() > 0) {
						try {
							// Input such as "12.5" or "abc" throws and is reported as
							// CODE_OTHER_ERROR with this field's index.
							lLong = new Long(pRecFields[lPtr]);
						}
						catch(Exception lException) {
							uploadResponseBean.setValue(UploadResponseBean.CODE_OTHER_ERROR, lPtr);
							uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + "(" + pRecFields[lPtr] + ") datatype should be long.");
							
							return false;
						}
					}
					
					if(lMetaBean.isMandatory() && lLong == null) {	
						uploadResponseBean.setValue(UploadResponseBean.CODE_FIELD_MISSING, lPtr);
						uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + " is missing.");
						
						return false;
					}
					// Numeric range failures also use CODE_FIELD_LENGTH.
					if(lLong != null && lMetaBean.getMaxValue() != null) {
						long lMaxValue = ((Long)lMetaBean.getMaxValue()).longValue();
						
						if(lLong.longValue() > lMaxValue) {
							uploadResponseBean.setValue(UploadResponseBean.CODE_FIELD_LENGTH, lPtr);
							uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + "(" + pRecFields[lPtr] + ") is greater than Max value of " + lMetaBean.getMaxValue() + ".");
							
							return false;
						}
					}
					if(lLong != null && lMetaBean.getMinValue() != null) {
						long lMinVal = ((Long)lMetaBean.getMinValue()).longValue();
						
						if(lLong.longValue() < lMinVal) {
							uploadResponseBean.setValue(UploadResponseBean.CODE_FIELD_LENGTH, lPtr);
							uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + "(" + pRecFields[lPtr] + ") is lesser than Min value of " + lMetaBean.getMinValue() + ".");
							
							return false;
						}
					}
					
					parsedFields[lPtr] = lLong;
					
					if(lMetaBean.getDestinationIndex() >= 0) {
						if(lMetaBean.getDestinationDataType() == FileFieldMetaBean.DATATYPE_DATETIME) {
							//Consider parsedFields[lPtr] as a epoch time.
							lTime = (lLong == null ? null : new Timestamp(lLong.longValue()));
							lParsedBean.setField(lTime, lMetaBean.getDestinationIndex());
						}
						else {
							lParsedBean.setField(parsedFields[lPtr], lMetaBean.getDestinationIndex());
						}
					}
					
					break;
				case FileFieldMetaBean.DATATYPE_DOUBLE:
					
					Double lDouble = null;
					
					pRecFields[lPtr] = pRecFields[lPtr].trim();
					
					if(pRecFields[lPtr].length() > 0) {
						try {
							lDouble = new Double(pRecFields[lPtr]);
						}
						catch(Exception lException) {
							uploadResponseBean.setValue(UploadResponseBean.CODE_OTHER_ERROR, lPtr);
							uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + "(" + pRecFields[lPtr] + ") datatype should be double.");
							
							return false;
						}
					}
					
					if(lMetaBean.isMandatory() && lDouble == null) {	
						uploadResponseBean.setValue(UploadResponseBean.CODE_FIELD_MISSING, lPtr);
						uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + " is missing.");
						
						return false;
					}
					if(lDouble != null && lMetaBean.getMaxValue() != null) {
						double lMaxVal = ((Double)lMetaBean.getMaxValue()).doubleValue();
						
						if(lDouble.doubleValue() > lMaxVal) {
							uploadResponseBean.setValue(UploadResponseBean.CODE_FIELD_LENGTH, lPtr);
							uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + "(" + pRecFields[lPtr] + ") is greater than Max value of " + lMetaBean.getMaxValue() + ".");
							
							return false;
						}
					}
					if(lDouble != null && lMetaBean.getMinValue() != null) {
						double lMinVal = ((Double)lMetaBean.getMinValue()).doubleValue();
						
						if(lDouble.doubleValue() < lMinVal) {
							uploadResponseBean.setValue(UploadResponseBean.CODE_FIELD_LENGTH, lPtr);
							uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + "(" + pRecFields[lPtr] + ") is less than Min value of " + lMetaBean.getMinValue() + ".");
							
							return false;
						}
					}
					
					// Counts digits after the first point: "12.345" has its point at index 2 and
					// length 6, so it has 3 decimals and fails when otherValidation is 2; exponent
					// forms such as "1e-5" have no point and count as 0.
					if(lDouble != null) {
						pRecFields[lPtr] = pRecFields[lPtr].trim();
						
						int lPos = pRecFields[lPtr].indexOf(".");
						
						int lDecimals = 0;
						
						if(lPos >= 0) {
							lDecimals = pRecFields[lPtr].length()-lPos-1;
						}
						
						if(lDecimals > lMetaBean.getOtherValidation()) {
							uploadResponseBean.setValue(UploadResponseBean.CODE_FIELD_LENGTH, lPtr);
							uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + "(" + pRecFields[lPtr] + ") has decimal length of " + lDecimals + " but requred is " + lMetaBean.getOtherValidation() + " .");
							
							return false;
						}
					}
					
					parsedFields[lPtr] = lDouble;
					
					// An empty value writes nothing to the bean, so the cloned slot is left as it
					// was.
					if(lMetaBean.getDestinationIndex() >= 0 && lDouble != null) {
						if(lParsedBean.getFieldDataTypes()[lMetaBean.getDestinationIndex()] == FileFieldMetaBean.DATATYPE_LONG) {
							// A long destination slot gets a scaled integer: 12.34 with
							// otherValidation 2 becomes Math.round(1234.0) = 1234.
							double lRoundVal = lDouble.doubleValue() * Math.pow(10, lMetaBean.getOtherValidation());
							lParsedBean.setField(new Long(Math.round(lRoundVal)), lMetaBean.getDestinationIndex());
						}
						else {
							lParsedBean.setField(lDouble, lMetaBean.getDestinationIndex());
						}
					}
					
					break;
				case FileFieldMetaBean.DATATYPE_BIGDECIMAL:
					
					BigDecimal lBigDecimal = null;
					
					pRecFields[lPtr] = pRecFields[lPtr].trim();
					
					if(pRecFields[lPtr].length() > 0) {
						try {
							lBigDecimal = new BigDecimal(pRecFields[lPtr]);
						}
						catch(Exception lException) {
							uploadResponseBean.setValue(UploadResponseBean.CODE_OTHER_ERROR, lPtr);
							uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + "(" + pRecFields[lPtr] + ") datatype should be bigdecimal.");
							
							return false;
						}
					}
					
					if(lMetaBean.isMandatory() && lBigDecimal == null) {	
						uploadResponseBean.setValue(UploadResponseBean.CODE_FIELD_MISSING, lPtr);
						uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + " is missing.");
						
						return false;
					}
					if(lBigDecimal != null && lMetaBean.getMaxValue() != null) {
						// BigDecimal values are compared through doubleValue against Double
						// bounds.
						double lMaxVal = ((Double)lMetaBean.getMaxValue()).doubleValue();
						
						if(lBigDecimal.doubleValue() > lMaxVal) {
							uploadResponseBean.setValue(UploadResponseBean.CODE_FIELD_LENGTH, lPtr);
							uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + "(" + pRecFields[lPtr] + ") is greater than Max value of " + lMetaBean.getMaxValue() + ".");
							
							return false;
						}
					}
					if(lBigDecimal != null && lMetaBean.getMinValue() != null) {
						double lMinVal = ((Double)lMetaBean.getMinValue()).doubleValue();
						
						if(lBigDecimal.doubleValue() < lMinVal) {
							uploadResponseBean.setValue(UploadResponseBean.CODE_FIELD_LENGTH, lPtr);
							uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + "(" + pRecFields[lPtr] + ") is less than Min value of " + lMetaBean.getMinValue() + ".");
							
							return false;
						}
					}
					
					if(lBigDecimal != null) {
						pRecFields[lPtr] = pRecFields[lPtr].trim();
						
						int lPos = pRecFields[lPtr].indexOf(".");
						
						int lDecimals = 0;
						
						if(lPos >= 0) {
							lDecimals = pRecFields[lPtr].length()-lPos-1;
						}
						
						if(lDecimals > lMetaBean.getOtherValidation()) {
							uploadResponseBean.setValue(UploadResponseBean.CODE_FIELD_LENGTH, lPtr);
							uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + "(" + pRecFields[lPtr] + ") has decimal length of " + lDecimals + " but requred is " + lMetaBean.getOtherValidation() + " .");
							
							return false;
						}
					}
					
					parsedFields[lPtr] = lBigDecimal;
					
					if(lMetaBean.getDestinationIndex() >= 0 && lBigDecimal != null) {
						if(lParsedBean.getFieldDataTypes()[lMetaBean.getDestinationIndex()] == FileFieldMetaBean.DATATYPE_LONG) {
							// Same scaling as the DOUBLE case: 5.5 with otherValidation 1 stores
							// 55.
							double lRoundVal = lBigDecimal.doubleValue() * Math.pow(10, lMetaBean.getOtherValidation());
							lParsedBean.setField(new Long(Math.round(lRoundVal)), lMetaBean.getDestinationIndex());
						}
						else {
							lParsedBean.setField(lBigDecimal, lMetaBean.getDestinationIndex());
						}
					}
					
					break;
				case FileFieldMetaBean.DATATYPE_DATETIME:
					
					Timestamp lDate = null;
					
					if(pRecFields[lPtr].length() > 0) {
						
						// An explicit date format takes priority; otherwise the value is tried
						// against the shared default format list.
						if(lMetaBean.getDateFormat() != null) {
							lDate = FormatHelper.getTimestamp(pRecFields[lPtr], lMetaBean.getDateFormat());
						}
						else {
							lDate = FormatHelper.getDate(pRecFields[lPtr], CommonConstants.DEFAULT_FORMATS_BEAN);
						}
						
						// A value that does not parse fails as a format error before the mandatory
						// check runs.
						if(CommonUtilities.hasValue(pRecFields[lPtr]) && lDate == null) {
							uploadResponseBean.setValue(UploadResponseBean.CODE_OTHER_ERROR, lPtr);
							uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + " incorrect formatting.");
							
							return false;
						}
					}
					
					if(lMetaBean.isMandatory() && lDate == null) {	
						uploadResponseBean.setValue(UploadResponseBean.CODE_FIELD_MISSING, lPtr);
						uploadResponseBean.setResponseMessage("Field : " + filefieldMetaBeans[lPtr].getFieldName() + " is missing.");
						
						return false;
					}
					
					parsedFields[lPtr] = lDate;
					
					if(lMetaBean.getDestinationIndex() >= 0) {
						lParsedBean.setField(parsedFields[lPtr], lMetaBean.getDestinationIndex());
					}
					
					break;
				// Unhandled type codes are skipped: nothing is validated or stored, and the
				// parsedFields slot stays null.
				default:
					break;
			}
			
		}
		
		// Reached only when every defined field passed; the response still holds the success
		// values set above.
		return true;
		
	}
	
	public UploadResponseBean getUploadResponseBean() {
		return uploadResponseBean;
	}
	
	public Object[] getParsedFields() {
		return parsedFields;
	}
	
	/**
	 * Returns the first bean the map iteration yields: with a single template that is its clone;
	 * before any parseRecord call, or with no templates, it returns null.
	 */
	public GenericBean getParseBean() {
		
		GenericBean lParsedBean = null;
		
		if(parsedBean != null) {
			
			Set<String> lKeys = parsedBean.keySet();
			Iterator<String> lIterator = lKeys.iterator();
			
			String lKey = null;
			
			if(lIterator.hasNext()) {
				lKey = lIterator.next();
				lParsedBean = parsedBean.get(lKey);
			}
			
		}
		
		return lParsedBean;
		
	}
	
	/**
	 * Keyed by the templates' message codes; it is replaced on each parseRecord call.
	 */
	public HashMap<String, GenericBean> getParsedBeans() {
		return parsedBean;
	}
	
}
