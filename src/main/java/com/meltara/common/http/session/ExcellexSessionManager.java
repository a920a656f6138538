package com.meltara.common.http.session;

import com.meltara.common.utilities.CommonUtilities;

import java.util.ServiceLoader;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton Session Manager to manage the various actions of a session. Session
 * management actions include create, modification and deletion of session
 * attributes from database.
 * 
 */
public class ExcellexSessionManager
{

    private final static Logger logger = LoggerFactory.getLogger(ExcellexSessionManager.class);

    /**
     * Name of session Id.
     */
    public static final String HEADER_SESSION_ID = "XLX-SESSION-ID";

    private ISessionPersistance persistanceImpl;

    // Singleton instance
    private static volatile ExcellexSessionManager theInstance;

    /**
     * -1 means not yet read from the container. The value is in seconds, the same unit as
     * maxInactive.
     */
    private volatile long containerSessionTimeout = -1;

    private final Object containerSessionTimeoutUpdateLock = new Object();

    /**
     * Created on first use, under the class lock.
     */
    public static ExcellexSessionManager getInstance()
    {
        if (theInstance == null)
        {
            synchronized (ExcellexSessionManager.class)
            {
                if (theInstance == null)
                {
                    theInstance = new ExcellexSessionManager();
                }
            }
        }
        return theInstance;
    }

    /**
     * Constructor to ensure singleton.
     */
    protected ExcellexSessionManager()
    {
        // try to get from properties
        String lClassName = CommonUtilities.getProperty("DBConnections",
                                                        "SessionPersistanceImpl");

        // The implementation comes from the DBConnections property first, then the first
        // ServiceLoader provider, then the in-memory default.
        if (StringUtils.isNotBlank(lClassName))
        {
            try
            {
                @SuppressWarnings("unchecked")
                Class<? extends ISessionPersistance> lPersistanceImplClass = (Class<? extends ISessionPersistance>)Class.forName(lClassName);
                // Needs a public no-argument constructor. Load or instantiation failures are
                // dropped, and the service lookup below is used.
                persistanceImpl = lPersistanceImplClass.newInstance();
            }
            catch (InstantiationException | IllegalAccessException
                | ClassNotFoundException e)
            {
                // Nothing much to do.
            }
        }

        if (persistanceImpl == null)
        {
            ServiceLoader<ISessionPersistance> lServiceLoader = ServiceLoader.load(ISessionPersistance.class);
            for (ISessionPersistance lProvider : lServiceLoader)
            {
                // The first provider wins; later ones are only logged.
                if (persistanceImpl != null)
                {
                    // Log warning as two services found.
                    logger.warn(new StringBuilder("Multiple services found for \"ISessionPersistance\" Impl : ").append(lProvider.getClass()).toString());
                }
                else
                {
                    persistanceImpl = lProvider;
                }
            }

            if (persistanceImpl == null)
            {
                persistanceImpl = new MemorySessionPersistance();
                // Log warning about the default.
                logger.warn(new StringBuilder("No implementataion for service \"ISessionPersistance\" found, falling to default implementation : ").append(persistanceImpl.getClass()).toString());
            }
        }
    }

    /**
     * Gets the session for a client request.
     * 
     * @param pRequest
     * @return
     */
    public ExcellexSession getSession(HttpServletRequest pRequest)
    {
        return getSession(pRequest, true);
    }

    /**
     * Gets the session for a client request.
     * 
     * @param pRequest
     * @param pCreate
     * @return
     */

    public ExcellexSession getSession(HttpServletRequest pRequest,
                                      boolean pCreate)
    {
        // Default to the container session timeout.
        setDefaultTimeout(pRequest);
        // Uses the container timeout read just above, so the session expires like a container
        // session.
        return getSession(pRequest, pCreate, containerSessionTimeout);
    }

    /**
     * Gets the session for a client request.
     * 
     * @param pRequest
     * @param pCreate
     * @param pMaxInactivity
     * @return
     */
    public ExcellexSession getSession(HttpServletRequest pRequest,
                                      boolean pCreate,
                                      long pMaxInactivity)
    {
        return getSession(pRequest, pCreate, pMaxInactivity, false);
    }

    /**
     * Gets the session for a client request.
     * 
     * @param pRequest
     * @param pCreate
     * @param pMaxInactivity
     * @param pFixExpiry ; If true, the expiry will not change on subsequent
     *            access to the session.
     * @return
     */
    public ExcellexSession getSession(HttpServletRequest pRequest,
                                      boolean pCreate,
                                      long pMaxInactivity,
                                      boolean pFixExpiry)
    {

        // Reading the container timeout calls pRequest.getSession(), which creates a container
        // session if none exists.
        setDefaultTimeout(pRequest);

        String lSessionId = getSessionId(pRequest);

        // Session does not exist? Create if set to do so, else return null.
        ExcellexSession lSession = null;

        // The id comes from the header, then a request parameter, then the cookie.
        if (lSessionId != null)
        {
            lSession = persistanceImpl.getSession(lSessionId);
        }

        // If not found, create one if asked to.
        if (lSession == null && pCreate)
        {
            // Create a session & make it current.
            lSession = createNewSession(pMaxInactivity, pFixExpiry);
        }

        if (lSession != null)
        {
            // An invalid session is deleted. With pCreate false the caller gets null; otherwise it
            // gets a new session with a new id, which the client only learns through a new cookie.
            if (!lSession.isValid())
            {
                // Invalidate this session, remove all attributes
                invalidateSession(lSession);
                if (!pCreate)
                    return null;

                // Create a new session.
                lSession = createNewSession(pMaxInactivity, pFixExpiry);
            }

            // If the session is not a new one, extend its expiry
            // by resetting it.
            if (!lSession.isNew)
            {
                // New sessions already got their expiry in createNewSession.
                lSession.extendExpiry();
            }

            // New sessions are inserted. Existing ones are written back only when their expiry
            // moves, so fixed-expiry or no-timeout sessions cause no write on access.
            if (lSession.isNew)
            {
                // Insert new session.
                persistanceImpl.insertSession(lSession);
            }
            else if (!lSession.fixExpiry && lSession.maxInactive > 0)
            {
                // Update existing session.
                persistanceImpl.updateSession(lSession);
            }

            // Set a back reference within the session.
            lSession.setManager(this);

        }
        return lSession;
    }

    /**
     * Invalidate a session.
     * 
     * @param pSession
     * @return
     */

    public ExcellexSession invalidateSession(ExcellexSession pSession)
    {

        // The returned session is the same object; its status is not changed here.
        persistanceImpl.deleteSession(pSession);

        return pSession;

    }

    /**
     * Creates a session cookie on the client.
     * 
     * @param pRequest
     * @param pResponse
     * @param pSession
     */

    public void sendSessionCookie(HttpServletRequest pRequest,
                                  HttpServletResponse pResponse,
                                  ExcellexSession pSession)
    {

        // Create a cookie & send that to the browser.
        Cookie lCookie = new Cookie(HEADER_SESSION_ID, pSession.getId());
        // Browser-session cookie, dropped when the browser closes.
        lCookie.setMaxAge(-1);
        // Scoped to the context path, so the cookie is sent only to this application.
        lCookie.setPath(StringUtils.isEmpty(pRequest.getContextPath()) ? "/" : pRequest.getContextPath());
        pResponse.addCookie(lCookie);
    }

    /**
     * Gets a valid attribute of the session, removing it if it has expired.
     * 
     * @param pSession
     * @param pName
     * @return
     */

    protected ExcellexSessionAttribute getAttribute(ExcellexSession pSession,
                                                    String pName)
    {
        ExcellexSessionAttribute lAttribute = null;
        if (pSession != null)
        {
            lAttribute = persistanceImpl.getAttribute(pSession.getId(), pName);
            if (lAttribute != null)
            {
                // Expired attributes are deleted when read, and the caller gets null.
                if (!lAttribute.isValid())
                {
                    removeAttribute(lAttribute);
                    lAttribute = null;
                }
                else if (!lAttribute.fixExpiry && lAttribute.maxInactive > 0)
                {
                    // The expiryDate has been updated.
                    lAttribute.extendExpiry();
                    persistanceImpl.updateAttribute(lAttribute);
                }
            }
        }
        return lAttribute;
    }

    /**
     * Updates an existing attribute
     * 
     * @param pAttribute
     * @return
     */

    protected ExcellexSessionAttribute updateAttribute(ExcellexSessionAttribute pAttribute)
    {
        // The expiry is extended before saving, so the stored value covers this write.
        pAttribute.extendExpiry();
        persistanceImpl.updateAttribute(pAttribute);
        return pAttribute;
    }

    /**
     * Save a new attribute.
     * 
     * @param pAttribute
     * @return
     */

    protected ExcellexSessionAttribute saveAttribute(ExcellexSessionAttribute pAttribute)
    {
        pAttribute.extendExpiry();
        persistanceImpl.insertAttribute(pAttribute);
        return pAttribute;
    }

    /**
     * Remove an existing attribute
     * 
     * @param pAttribute
     * @return
     */

    protected ExcellexSessionAttribute removeAttribute(ExcellexSessionAttribute pAttribute)
    {
        persistanceImpl.deleteAttribute(pAttribute);
        return pAttribute;
    }

    /**
     * Gets the session ID from the client's request.
     * 
     * @param pRequest
     * @return
     */
    protected String getSessionId(HttpServletRequest pRequest)
    {
        String lSessionId = pRequest.getHeader(HEADER_SESSION_ID);
        if (StringUtils.isBlank(lSessionId))
            lSessionId = pRequest.getParameter(HEADER_SESSION_ID);

        if (StringUtils.isBlank(lSessionId))
        {
            Cookie[] lCookies = pRequest.getCookies();
            // getCookies returns null when the request has no cookies.
            int lCookieCnt = lCookies == null ? 0 : lCookies.length;
            Cookie lCurCookie;
            for (int lPtr = 0; lPtr < lCookieCnt; lPtr++)
            {
                lCurCookie = lCookies[lPtr];
                // The first cookie with the name wins.
                if (lCurCookie.getName().equals(HEADER_SESSION_ID))
                {
                    lSessionId = lCurCookie.getValue();
                    break;
                }
            }
        }
        // Blank ids become null, so callers need only check for null.
        return StringUtils.isNotBlank(lSessionId) ? lSessionId : null;
    }

    /**
     * Generates a new session ID. This can be overridden in a custom session
     * manager to generate an ID as per your own algorithm.
     * 
     * @return
     */

    protected String generateSessionId()
    {
        // A random UUID in its 36-character string form.
        UUID lUUID = UUID.randomUUID();
        return lUUID.toString();
    }

    /**
     * Initialises the default timeout from the container session.
     * 
     * @param pRequest
     */
    private void setDefaultTimeout(HttpServletRequest pRequest)
    {
        // Default to same as the Container session timeout.
        if (containerSessionTimeout < 0)
        {
            // If the container reports a negative interval, the field stays negative and is read
            // again on every call, and sessions get no timeout.
            synchronized (containerSessionTimeoutUpdateLock)
            {
                HttpSession session = pRequest.getSession();
                containerSessionTimeout = session.getMaxInactiveInterval();
            }
        }
    }

    /**
     * Creates a new session with a unique key.
     * 
     * @param pMaxInactivity
     * @param pFixExpiry
     * @return
     */
    protected ExcellexSession createNewSession(long pMaxInactivity,
                                               boolean pFixExpiry)
    {
        ExcellexSession lSession = new ExcellexSession();
        lSession.setMaxInactive(pMaxInactivity);
        lSession.setFixExpiry(pFixExpiry);
        lSession.setId(generateSessionId());
        lSession.setManager(this);
        lSession.setStatus(ExcellexSession.STATUS_ACTIVE);
        lSession.isNew = true;
        // Initialize the expiry.
        if (pMaxInactivity > 0)
            lSession.extendExpiry();
        else
            lSession.setExpiry(pMaxInactivity);
        return lSession;
    }
}
