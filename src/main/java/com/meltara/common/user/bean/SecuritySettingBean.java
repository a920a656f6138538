/*
 * Holds a user's security settings as JSON text in slot 1 of the inherited fields array, together
 * with a lazily parsed map cache. The typed getters and setters for questions, answers, text,
 * image and OTP contacts all go through getSettingsFromMap and setSettingsToMap. These call
 * getSecuritySettings to parse slot 1 once into settingsMap, then read the map or, after a change,
 * write the whole map back to slot 1 as JSON. setSecuritySettings replaces both the map and the
 * text at once. There is no plain setter for slot 1, so writes that keep the map and the text in
 * step go through these methods.
 */
package com.meltara.common.user.bean;

import com.meltara.common.base.GenericBean;
import com.meltara.common.utilities.CommonUtilities;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores the security settings of a user as a JSON string of key/value pairs.
 */
public class SecuritySettingBean extends GenericBean
{
	/**
	 * Not final, so getEntityName returns whatever value this holds when it is called.
	 */
	public static String ENTITY_NAME = "SecuritySetting";
	public static final String MESSAGE_CODE = "SS";
	/**
	 * These short strings are the keys inside the JSON settings text; for example,
	 * setSecretText("x") on empty settings stores {"txt":"x"} in slot 1.
	 */
	public static final String KEY_QUESTION = String.valueOf("q");
	public static final String KEY_ANSWER = String.valueOf("a");
	public static final String KEY_TEXT = String.valueOf("txt");
	public static final String KEY_IMAGE = String.valueOf("img");
	public static final String KEY_OTPEMAIL = String.valueOf("oe");
	public static final String KEY_OTPMOBILE = String.valueOf("om");
	public static final int idx_Id = 0;
	public static final int idx_Setting = 1;
	public static final int idx_General1 = 2;
	public static final int idx_RecordCreator = 3;
	public static final int idx_RecordCreateTime = 4;
	public static final int idx_RecordUpdator = 5;
	public static final int idx_RecordUpdateTime = 6;
	public static final int idx_RecordVersion = 7;
	public static final String f_Id = "SSId";
	public static final String f_Setting = "SSSetting";
	public static final String f_General1 = "SSGeneral1";
	public static final String f_RecordCreator = "SSRecordCreator";
	public static final String f_RecordCreateTime = "SSRecordCreateTime";
	public static final String f_RecordUpdator = "SSRecordUpdator";
	public static final String f_RecordUpdateTime = "SSRecordUpdateTime";
	public static final String f_RecordVersion = "SSRecordVersion";
	/**
	 * Eight names whose order must match the idx_ constants; slot idx_Setting holds the JSON text.
	 */
	public static final String[] FIELD_NAMES = {"SSId","SSSetting","SSGeneral1","SSRecordCreator","SSRecordCreateTime","SSRecordUpdator","SSRecordUpdateTime","SSRecordVersion",};
	/**
	 * Type codes in FIELD_NAMES order, eight entries.
	 */
	public static final int[] FIELD_DATATYPES = {2,1,1,2,4,2,4,2,};

	/**
	 * Parsed form of slot 1. Null means it has not been parsed yet. It is built on the first
	 * getSecuritySettings call and after that is replaced only by setSecuritySettings, so it is
	 * not rebuilt if slot 1 is changed through the inherited array.
	 */
	private Map<String, Object> settingsMap;

	@Override
	public String getMessageCode()
	{
		return MESSAGE_CODE;
	}

	@Override
	public String getEntityName()
	{
		return ENTITY_NAME;
	}

	@Override
	public String[] getFieldNames()
	{
		return FIELD_NAMES;
	}

	@Override
	public int[] getFieldDataTypes()
	{
		return FIELD_DATATYPES;
	}

	@Override
	public GenericBean getNewBean()
	{
		return new SecuritySettingBean();
	}

	public Long getId()
	{
		return (Long)fields[0];
	}
	
	public String getSetting()
	{
		// Returns the raw JSON text, which setSettingsToMap and setSecuritySettings rewrite after
		// each change.
		return (String)fields[1];
	}
	
	public String getGeneral1()
	{
		return (String)fields[2];
	}
	
	public Long getRecordCreator()
	{
		return (Long)fields[3];
	}
	
	public Timestamp getRecordCreateTime()
	{
		return (Timestamp)fields[4];
	}
	
	public Long getRecordUpdator()
	{
		return (Long)fields[5];
	}
	
	public Timestamp getRecordUpdateTime()
	{
		return (Timestamp)fields[6];
	}
	
	public Long getRecordVersion()
	{
		return (Long)fields[7];
	}
	
	public void setId(Long pId)
	{
		fields[0] = pId;
	}
	
	public void setGeneral1(String pGeneral1)
	{
		fields[2] = pGeneral1;
	}
	
	public void setRecordCreator(Long pRecordCreator)
	{
		fields[3] = pRecordCreator;
	}

	public void setRecordCreateTime(Timestamp pRecordCreateTime)
	{
		fields[4] = pRecordCreateTime;
	}
	
	public void setRecordUpdator(Long pRecordUpdator)
	{
		fields[5] = pRecordUpdator;
	}
	
	public void setRecordUpdateTime(Timestamp pRecordUpdateTime)
	{
		fields[6] = pRecordUpdateTime;
	}
	
	public void setRecordVersion(Long pRecordVersion)
	{
		fields[7] = pRecordVersion;
	}
	
	@Override
	public String getPrimaryKey()
	{
		if(fields[0] == null)
			return null;
		else
			return fields[0].toString();
	}
	
	/**
	 * Compares the raw JSON text of slot 1, not the parsed maps, plus General1; Id and the record
	 * columns are ignored. As an overload it is chosen only for a static argument type of
	 * SecuritySettingBean.
	 */
	public boolean equals(SecuritySettingBean pSecuritySettingBean)
	{
		if(pSecuritySettingBean == null)
			return false;
		if(!CommonUtilities.compare(getSetting(), pSecuritySettingBean.getSetting()))
			return false;
		if(!CommonUtilities.compare(getGeneral1(), pSecuritySettingBean.getGeneral1()))
			return false;
		return true;
	}
	
	public boolean hasSecuritySettings()
	{
		// Reading the lists parses slot 1 into the cache if that has not happened yet.
		List<String> lSecretQuestions = getSecretQuestions();
		List<String> lSecretAnswers = getSecretAnswers();
		// True when both the question and answer lists are non-empty, or when secret text or image
		// has a value. A questions list with no answers counts for nothing on its own, and the OTP
		// email and mobile are not considered.
		if((lSecretQuestions != null && lSecretQuestions.size() > 0 && lSecretAnswers != null && lSecretAnswers.size() > 0) || CommonUtilities.hasValue(getSecretText()) || CommonUtilities.hasValue(getSecretImage()))
			return true;
		else
			return false;
	}
	
	public Map<String, Object> getSecuritySettings() {
		// Lazy parse. The lock is on the class, so all instances share it. Missing or valueless
		// text gives an empty HashMap, so key lookups return null instead of failing.
		if(settingsMap == null) {
			synchronized(SecuritySettingBean.class) {
				if(CommonUtilities.hasValue((String)fields[1])) {
					JsonSlurper lJsonSlurper = new JsonSlurper();
					// The cast needs the JSON top level to be an object; text such as [1,2] parses
					// to a List and fails the cast with ClassCastException.
					settingsMap = (Map<String, Object>)lJsonSlurper.parseText((String)fields[1]);
				} else {
					settingsMap = new HashMap<String, Object>();
				}
			}
		}
		return settingsMap;
	}
	
	// Replaces the whole settings map; single values are changed through the individual setters
	public void setSecuritySettings(String pSecuritySettings) {
		// Parsing and then re-serializing means slot 1 stores the JsonBuilder output rather than
		// the caller's text, so { "q" : [] } is stored as {"q":[]}.
		synchronized(SecuritySettingBean.class) {
			if(CommonUtilities.hasValue(pSecuritySettings)) {
				JsonSlurper lJsonSlurper = new JsonSlurper();
				settingsMap = (Map<String, Object>)lJsonSlurper.parseText(pSecuritySettings);
				fields[1] = new JsonBuilder(settingsMap).toString();
			} else {
				// Clearing both means the next getSecuritySettings builds a fresh empty map.
				settingsMap = null;
				fields[1] = null;
			}
		}
	}
	
	protected void setSettingsToMap(String pKey, Object pValue) {
		// Going through getSecuritySettings makes sure the map exists before the put, so the first
		// set on an empty bean starts from an empty map.
		Map<String, Object> lMap = getSecuritySettings();
		lMap.put(pKey, pValue);
		
		// Every single-key change re-serializes the whole map into slot 1, so getSetting always
		// shows the latest value after any setter.
		fields[1] = new JsonBuilder(settingsMap).toString();
	}
	
	protected Object getSettingsFromMap(String pKey) {
		Map<String, Object> lMap = getSecuritySettings();
		// Returns null both for an absent key and for a key stored with a null value.
		return lMap.get(pKey);
	}
	
	public List<String> getSecretQuestions()
	{
		// The cast is unchecked: the element type is not verified here, so a non-string element
		// surfaces only when the caller reads it.
		return (List<String>)getSettingsFromMap(KEY_QUESTION);
	}
	
	public void setSecretQuestions(List<String> pSecretQuestions)
	{
		setSettingsToMap(KEY_QUESTION, pSecretQuestions);
	}
	
	public List<String> getSecretAnswers()
	{
		return (List<String>) getSettingsFromMap(KEY_ANSWER);
	}
	
	public void setSecretAnswers(List<String> pSecretAnswers)
	{
		setSettingsToMap(KEY_ANSWER, pSecretAnswers);
	}
	
	public String getSecretText()
	{
		return (String) getSettingsFromMap(KEY_TEXT);
	}
	
	public void setSecretText(String pSecretText)
	{
		setSettingsToMap(KEY_TEXT, pSecretText);
	}
	
	public String getSecretImage()
	{
		return (String) getSettingsFromMap(KEY_IMAGE);
	}
	
	public void setSecretImage(String pSecretImage)
	{
		setSettingsToMap(KEY_IMAGE, pSecretImage);
	}
	
	public String getOtpEmail()
	{
		return (String) getSettingsFromMap(KEY_OTPEMAIL);
	}
	
	public void setOtpEmail(String pOtpEmail)
	{
		setSettingsToMap(KEY_OTPEMAIL, pOtpEmail);
	}
	
	public String getOtpMobile()
	{
		return (String) getSettingsFromMap(KEY_OTPMOBILE);
	}
	
	public void setOtpMobile(String pOtpMobile)
	{
		setSettingsToMap(KEY_OTPMOBILE, pOtpMobile);
	}
}
