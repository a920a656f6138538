package com.meltara.common.base;

import com.meltara.common.user.bean.UserFormatsBean;

/**
 * Shared constants across entities
 * 
 */
public class CommonConstants 
{
    /**
     * One shared instance that message beans and parameter wrappers fall back to when no user
     * formats are given, so any change to it reaches all of them. The response codes below hold
     * the same 0 and 1 as CommonResponseMessageBean's own codes; keep both in step.
     */
    public static final UserFormatsBean DEFAULT_FORMATS_BEAN = new UserFormatsBean();
    
    /**
     * Delimitter to separate columns (|)
     */
    public static final String COLUMN_SEPARATOR = "|";
    
    /**
     * Delimitter to separate records (~)
     */
    public static final String RECORD_SEPARATOR = "~";
    
    /**
     * Delimitter to separate keys and values (^)
     */
    public static final String KEY_SEPARATOR = "^";
    
    /**
     * Response code for success
     */
    public static int RESPONSECODE_SUCCESS = 0;
    
    /**
     * Response code for error
     */
    public static int RESPONSECODE_ERROR = 1;
    
    /**
     * Common parameter called FieldIds
     */
    public static final String PARAM_FIELDIDS = "FieldIds";
    
    /**
     * Common parameter called EntityIds
     */
    public static final String PARAM_ENTITYIDS = "EntityIds";

    /**
     * Common parameter called FORLOV
     */
    public static final String PARAM_FORLOV = "FORLOV";
    
    /**
     * Common parameter called FORID
     */
    public static final String PARAM_FORID = "FORID";
    
    /**
     * Defines the comma (,) as a character
     */
    public static final String COMMA = ",";
    
    /**
     * Mode for save operation
     */
    public static final String PARAM_MODE = "Mode";
    
    /** 
     * Mode is Add
     */
    public static final String MODE_ADD = "0";
    
    /** 
     * Mode is Edit
     */
    public static final String MODE_EDIT = "1";
    
}
