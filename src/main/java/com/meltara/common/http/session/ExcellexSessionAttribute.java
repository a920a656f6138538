package com.meltara.common.http.session;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Custom session attribute defined to represent various properties of the
 * session to be stored in DB.
 */
public class ExcellexSessionAttribute
{
    /**
     * Id of the session owning this attribute.
     */
    private String sessionId;

    /**
     * Name of attribute.
     */
    private String name;

    /**
     * Value of attribute.
     */
    private Object value;

    /**
     * If true, the attribute expiry is not extended on access.
     */
    protected boolean fixExpiry;
    /**
     * Expiry date of attribute.
     */
    protected long expiry;

    /**
     * Inactive duration for this attribute (seconds).
     */
    protected long maxInactive;

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String pSessionId)
    {
        this.sessionId = pSessionId;
    }

    public String getName()
    {
        return name;
    }

    protected void setName(String pName)
    {
        this.name = pName;
    }

    public Object getValue()
    {
        return value;
    }

    protected void setValue(Object pValue)
    {
        this.value = pValue;
    }

    protected boolean isFixExpiry()
    {
        return fixExpiry;
    }

    protected void setFixExpiry(boolean pFixExpiry)
    {
        this.fixExpiry = pFixExpiry;
    }

    protected long getExpiry()
    {
        return expiry;
    }

    protected void setExpiry(long pExpiry)
    {
        this.expiry = pExpiry;
    }

    protected long getMaxInactive()
    {
        return maxInactive;
    }

    protected void setMaxInactive(long pMaxInactive)
    {
        this.maxInactive = pMaxInactive;
    }

    /**
     * Extend the Attribute Expiry Date.
     */
    protected void extendExpiry()
    {
        // Same rule as the session: fixed expiry or a non-positive maxInactive leaves the expiry
        // unchanged, and seconds become milliseconds.
        if (!fixExpiry && maxInactive > 0)
        {
            setExpiry(System.currentTimeMillis() + maxInactive * 1000);
        }
    }

    /**
     * Writes the Value of the attribute to stream.
     * 
     * @param stream
     * @throws IOException
     */
    protected void writeValueToStream(ObjectOutputStream stream)
        throws IOException
    {
        // ObjectOutputStream throws NotSerializableException if the value is not Serializable.
        stream.writeObject(value);
    }

    public boolean isValid()
    {
        // An attribute is invalid only when maxInactive is positive and the current time has
        // reached expiry; a non-positive maxInactive is always valid.
        if (maxInactive > 0
            && !( maxInactive <= 0 || System.currentTimeMillis() < expiry ))
        {
            return false;
        }
        return true;
    }

}
