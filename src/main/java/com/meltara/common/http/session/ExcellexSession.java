package com.meltara.common.http.session;

/**
 * Custom session Bean defined to represent various properties of the session to
 * be stored in DB.
 */
public class ExcellexSession
{

    /**
     * Status of active session.
     */
    public static final String STATUS_ACTIVE = "A";
    /**
     * Status of disabled session.
     */
    public static final String STATUS_INACTIVE = "D";

    /**
     * Session Id.
     */
    protected String id;
    /**
     * If true, the expiry is not extended on access.
     */
    protected boolean fixExpiry;
    /**
     * Expiry date of session.
     */
    protected long expiry;

    /**
     * Inactive duration in session (seconds).
     */
    protected long maxInactive;

    /**
     * Status of session
     */

    protected String status;

    /**
     * New session?
     */
    protected boolean isNew = false;

    /**
     * Reference to manager to save attribute.
     */
    protected ExcellexSessionManager manager;

    public String getId()
    {
        return id;
    }

    protected void setId(String pId)
    {
        this.id = pId;
    }

    public boolean isFixExpiry()
    {
        return fixExpiry;
    }

    protected void setFixExpiry(boolean pFixExpiry)
    {
        this.fixExpiry = pFixExpiry;
    }

    public long getExpiry()
    {
        return expiry;
    }

    protected void setExpiry(long pExpiry)
    {
        this.expiry = pExpiry;
    }

    public long getMaxInactive()
    {
        return maxInactive;
    }

    protected void setMaxInactive(long pMaxInactive)
    {
        this.maxInactive = pMaxInactive;
    }

    public String getStatus()
    {
        return status;
    }

    protected void setStatus(String pStatus)
    {
        this.status = pStatus;
    }

    protected ExcellexSessionManager getManager()
    {
        return manager;
    }

    protected void setManager(ExcellexSessionManager pManager)
    {
        this.manager = pManager;
    }

    /**
     * Extend the Session Expiry Date.
     */
    protected void extendExpiry()
    {
        // Fixed expiry or a non-positive maxInactive leaves the expiry unchanged. maxInactive is
        // in seconds: 1800 gives now plus 1,800,000 ms.
        if (!fixExpiry && maxInactive > 0)
        {
            setExpiry(System.currentTimeMillis() + maxInactive * 1000);
        }
    }

    /**
     * A sample implementation of set attribute.
     * 
     * @param pName
     * @param pValue
     * @return
     */
    public Object setAttribute(String pName, Object pValue)
    {
        // A maxInactivity of 0 leaves the expiry unset, and the attribute never expires by itself.
        return setAttribute(pName, pValue, 0);
    }

    /**
     * A sample implementation of set attribute.
     * 
     * @param pName
     * @param pValue
     * @param pMaxInactivity
     * @return
     */
    public Object setAttribute(String pName, Object pValue, long pMaxInactivity)
    {
        return setAttribute(pName, pValue, pMaxInactivity, false);
    }

    /**
     * A sample implementation of set attribute.
     * 
     * @param pName
     * @param pValue
     * @param pMaxInactivity
     * @param pFixExpiry
     * @return
     */
    public Object setAttribute(String pName,
                               Object pValue,
                               long pMaxInactivity,
                               boolean pFixExpiry)
    {

        // maxInactivity and fixExpiry apply only when the attribute is created; an existing one
        // keeps its own settings and gets only the new value.
        return returnValue(setAttributeBean(pName,
                                            pValue,
                                            pMaxInactivity,
                                            pFixExpiry));
    }

    /**
     * Remove Attribute based on name.
     * 
     * @param pName
     * @return
     */
    public Object removeAttribute(String pName)
    {
        return returnValue(removeAttributeBean(pName));
    }

    /**
     * Get Attribute based on name.
     * 
     * @param pName
     * @return
     */
    public Object getAttribute(String pName)
    {
        return returnValue(getAttributeBean(pName));
    }

    /**
     * An absent attribute and one holding null both give null.
     */
    private Object returnValue(ExcellexSessionAttribute pAttribute)
    {
        if (pAttribute != null)
            return pAttribute.getValue();
        else
            return null;
    }

    /**
     * Needs the manager to be set; the manager sets it whenever it returns a session.
     */
    public ExcellexSessionAttribute setAttributeBean(String pName,
                                                     Object pValue,
                                                     long pMaxInactivity,
                                                     boolean pFixExpiry)
    {
        // The manager removes expired attributes on read, so an expired one is recreated here with
        // the given settings.
        ExcellexSessionAttribute lAttribute = getManager().getAttribute(this,
                                                                        pName);
        if (lAttribute != null)
        {
            lAttribute.setValue(pValue);
            lAttribute = getManager().updateAttribute(lAttribute);
        }
        else
        {
            lAttribute = new ExcellexSessionAttribute();
            lAttribute.setFixExpiry(pFixExpiry);
            lAttribute.setMaxInactive(pMaxInactivity);
            lAttribute.setName(pName);
            lAttribute.setSessionId(this.id);
            lAttribute.setValue(pValue);
            lAttribute = getManager().saveAttribute(lAttribute);
        }
        return lAttribute;
    }

    public ExcellexSessionAttribute removeAttributeBean(String pName)
    {
        ExcellexSessionAttribute lAttribute = getManager().getAttribute(this,
                                                                        pName);
        if (lAttribute != null)
        {
            lAttribute = getManager().removeAttribute(lAttribute);
        }
        return lAttribute;
    }

    public ExcellexSessionAttribute getAttributeBean(String pName)
    {
        // Without a manager this returns null instead of failing.
        if (getManager() != null)
        {
            return getManager().getAttribute(this, pName);
        }
        else
        {
            return null;
        }
    }

    /**
     * Invalidate a session.
     */
    public void invalidate()
    {
        if (getManager() != null)
        {
            // Does nothing when no manager is set.
            getManager().invalidateSession(this);
        }
    }

    /**
     * Returns true, if the session is active.
     * 
     * @return
     */

    protected boolean isValid()
    {
        // Only status "A" can be valid. A non-positive maxInactive means the session never times
        // out; otherwise it must still be before expiry.
        if (STATUS_ACTIVE.equals(status)
            && ( maxInactive <= 0
                || maxInactive > 0
                && System.currentTimeMillis() < expiry ))
        {
            return true;
        }
        return false;
    }
}
