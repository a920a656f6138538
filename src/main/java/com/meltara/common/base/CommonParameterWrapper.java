package com.meltara.common.base;

import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.FormatHelper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A parameter wrapper to fetch information of multi-part parameters
 * <p>
 * Also does the job of fetching the formatted parameters.
 */ 
public class CommonParameterWrapper 
{
    /**
     * Maps a name to all of its values. The constructor holds a ConcurrentHashMap, while put
     * creates a plain HashMap when none exists yet.
     */
    protected Map<String, String[]> parameters;
    protected Map<String, FileParameter> fileParameters;
    
    /**
     * Default constructor
     */
    public CommonParameterWrapper()
    {

    }
    
    /**
     * Constructor
     *
     * @param pParameters Map of parameters
     *                    (Name, Array of Values)
     */
    public CommonParameterWrapper(ConcurrentHashMap<String, String[]> pParameters)
    {
        this();
        // The map is held, not copied, so later changes by the caller or by put are seen on both
        // sides.
        parameters = pParameters;
    }

    /**
     * Returns the first value untrimmed. It returns null when there is no map, the name is absent,
     * the array is empty, or the first value is blank. For example, {"  ", "7"} gives null even
     * though the second value is filled.
     */
    public String getParameter(String pParameterName)
    {
        String lParameterValues[] = null;

        if (parameters == null) {
            return null;
        }
        
        //
        // Fetch parameter value
        //
        lParameterValues = parameters.get(pParameterName);

        if (lParameterValues == null || 
            lParameterValues.length == 0 ||
            lParameterValues[0].trim().length() == 0) {

            return null;
        }

        return lParameterValues[0];
    }
    
    /**
     * Return the parameter as a long
     * 
     * @param pParameterName
     * @return long
     */
    public Long getParameterAsLong(String pParameterName)
    {
        String lValue = getParameter(pParameterName);
        
        // An absent or blank value gives null instead of a parse failure. Parsing always uses the
        // shared default formats, never a user's own.
        if (!CommonUtilities.hasValue(lValue)) return null;
        
        return FormatHelper.getLong(lValue, CommonConstants.DEFAULT_FORMATS_BEAN);
    }
    
    /**
     * Return the parameter as a double
     * 
     * @param pParameterName
     * @return double
     */
    public Double getParameterAsDouble(String pParameterName)
    {
        String lValue = getParameter(pParameterName);
        
        if (!CommonUtilities.hasValue(lValue)) return null;
        
        return FormatHelper.getDouble(lValue, CommonConstants.DEFAULT_FORMATS_BEAN);
    }
    
    /**
     * Return the parameter as a BigDecimal
     * 
     * @param pParameterName
     * @return BigDecimal
     */
    public BigDecimal getParameterAsBigDecimal(String pParameterName)
    {
        String lValue = getParameter(pParameterName);
        
        if (!CommonUtilities.hasValue(lValue)) return null;
        
        return FormatHelper.getBigDecimal(lValue, CommonConstants.DEFAULT_FORMATS_BEAN);
    }
    
    /**
     * Return the parameter as a date
     * 
     * @param pParameterName
     * @return date
     */
    public Timestamp getParameterAsDate(String pParameterName)
    {
        String lValue = getParameter(pParameterName);
        
        if (!CommonUtilities.hasValue(lValue)) return null;
        
        // The three timestamp getters differ only in which pattern of the default formats they
        // pass.
        return FormatHelper.getTimestamp(lValue, CommonConstants.DEFAULT_FORMATS_BEAN.getDateFormat());        
    }
    
    /**
     * Return the parameter as a time
     * 
     * @param pParameterName
     * @return date
     */
    public Timestamp getParameterAsTime(String pParameterName)
    {
        String lValue = getParameter(pParameterName);
        
        if (!CommonUtilities.hasValue(lValue)) return null;
        
        return FormatHelper.getTimestamp(lValue, CommonConstants.DEFAULT_FORMATS_BEAN.getTimeFormat());        
    }
    
    /**
     * Return the parameter as a datetime
     * 
     * @param pParameterName
     * @return date
     */
    public Timestamp getParameterAsDateTime(String pParameterName)
    {
        String lValue = getParameter(pParameterName);
        
        if (!CommonUtilities.hasValue(lValue)) return null;
        
        return FormatHelper.getTimestamp(lValue, CommonConstants.DEFAULT_FORMATS_BEAN.getDateTimeFormat());        
    }
    
    /**
     * Return file parameters
     * 
     * @param pParameterName
     * @return FileParameter
     */
    public FileParameter getParameterAsFileParameter(String pParameterName)
    {
        //
        // Return file parameter
        //
        return fileParameters == null ? null : fileParameters.get(pParameterName);
    }

    /**
     * Returns an array of parameter values
     * <p>
     * Used for multi-part parameters like <select multiple />
     * 
     * @param pParameterName The name of the parameter
     * @return String[]
     */
    public String[] getParameterValues(String pParameterName)
    {
        //
        // First fetch parameter from parameter hash map
        //
        return parameters == null ? null : parameters.get(pParameterName);
    }

    /**
     * @return the parameters
     */
    public Map<String, String[]> getParametersHashMap()
    {
        // Returns the live map, or null if no map was given and nothing has been put.
        return parameters;
    }

    /**
     * @param pParameterName
     * @param pParameterValues
     */
    public void put(String pParameterName, String pParameterValues[])
    {
        //
        // Safety Check
        //
        if (parameters == null) {
            // Created on first put. This overload replaces any earlier values for the name as a
            // whole.
            parameters = new HashMap<String, String[]>();
        }
        //
        // Parameter is ready, add in
        //
        parameters.put(pParameterName, pParameterValues);
    }
    
    /**
     * @param pParameterName
     * @param pFileParameter
     */
    public void put(String pParameterName, FileParameter pFileParameter)
    {
        //
        // Safety Check
        //
        if (fileParameters == null) {
            fileParameters = new HashMap<String, FileParameter>();
        }
        //
        // Parameter is ready, add in
        //
        fileParameters.put(pParameterName, pFileParameter);
    }
    
    /**
     * @param pParameterName
     * @param pParameterValue
     */
    public void put(String pParameterName, String pParameterValue)
    {
        //
        // Check to see if old value exists, if yes append
        // at the end of the string array
        //
        String lOldValue[] = getParameterValues(pParameterName);
        // This adds to existing values instead of replacing them. For example, put("a","x") then
        // put("a","y") leaves {"x","y"}, and getParameter("a") still returns "x". A new array is
        // built each time, so arrays handed out earlier stay unchanged.
        if (lOldValue == null) {
            put(pParameterName, new String[] {pParameterValue});
        } else {
            String lValue[] = new String[lOldValue.length + 1];
            System.arraycopy(lOldValue, 0, lValue, 0, lOldValue.length);
            lValue[lOldValue.length] = pParameterValue;
            put(pParameterName, lValue);
        }
    }
    
}
