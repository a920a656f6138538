package com.meltara.common.http;

import com.meltara.common.utilities.SafeMap;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * HTTP Servlet Request wrapper to add a parameter to the Request.
 */
public class DefaultHttpRequestWrapper
    extends HttpServletRequestWrapper
{
    /**
     * Property to hold the Parameter Map.
     */
    protected SafeMap<String, String[]> paramMap = null;

    /**
     * Constructor to initialize the wrapper.
     * @param pRequest The Original HTTP Request to be wrapped.
     */
    public DefaultHttpRequestWrapper(HttpServletRequest pRequest)
    {
        super(pRequest);
        // Later additions go into this map, so all getters below see them along with the request's
        // own parameters.
        paramMap = new SafeMap<String, String[]>(pRequest.getParameterMap());
    }

    /**
     * Function to add a Parameter to the Request.
     * @param pKey The Parameter Name.
     * @param pValue The Parameter Value.
     */
    public void addParameter(String pKey, String pValue)
    {
        // Replaces any existing values for the name rather than adding to them.
        paramMap.put(pKey, new String[] {pValue});
    }

    /**
     * Function to add a Parameter to the Request.
     * @param pKey The Parameter Name.
     * @param pValues The Array of Parameter Value.
     */
    public void addParameter(String pKey, String[] pValues)
    {
        paramMap.put(pKey, pValues);
    }

    /**
     * Function to get a Parameter from the Request.
     * @param pName The Parameter Name.
     * @return The Parameter Value.
     */
    @Override
    public String getParameter(String pName)
    {
        String[] lValues = paramMap.get(pName);
        if(lValues != null)
        {
            // A name with an empty array counts as present and yields "", never null.
            if(lValues.length == 0)
            {
                return "";
            }
            return lValues[0];
        }
        else
        {
            return null;
        }
    }

    /**
     * Function to get the values of a Parameter from the Request.
     * @param pName The Parameter Name.
     * @return The Parameter Values.
     */
    @Override
    public String[] getParameterValues(String pName)
    {
        return paramMap.get(pName);
    }

    /**
     * Function to get the Parameter names of the Request.
     * @return The Parameter name Enumeration.
     */
    @Override
    public Enumeration getParameterNames()
    {
        // Names come from paramMap, so added parameters are listed as well.
        return Collections.enumeration(paramMap.keySet());
    }

    /**
     * Function to get the Parameter Map.
     * @return The Parameter Map.
     */
    @Override
    public Map getParameterMap()
    {
        // The map is locked the first time it is handed out and is never unlocked here.
        if(!paramMap.isLocked())
        {
            paramMap.setLocked(true);
        }
        return paramMap;
    }
}
