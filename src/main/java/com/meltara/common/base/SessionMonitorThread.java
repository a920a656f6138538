/*
 * Tracks when each logged-in session was last active and, on a background pass, closes sessions
 * idle longer than a configured period. getInstance builds the single instance from the
 * SessionExpiry system property and starts the worker thread only when that period is positive.
 * initThread seeds the activity table from open rows of the in-memory login history table. Each
 * serviceThread pass drops entries whose rows are gone or closed, and expires idle ones in the
 * database and in the memory table. updateLastActivity refreshes a session's timestamp and returns
 * when that session would expire.
 */
package com.meltara.common.base;

import com.meltara.common.io.ManagedThread;
import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBException;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.user.bean.LoginHistoryBean;
import com.meltara.common.user.dao.LoginHistoryDAO;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class will take care of monitoring the sessions
 */
public class SessionMonitorThread extends ManagedThread
{
    public static Logger logger = Logger.getLogger(SessionMonitorThread.class);

    /**
     * Pause in milliseconds after each service pass, so idle sessions are caught within about a
     * minute of their deadline.
     */
    private static final int SLEEP_TIME = 60000; // 1 min
    private static final String SESSION_EXPIRY = "SessionExpiry";

    public static volatile SessionMonitorThread theInstance;

    /**
     * Session key to last activity time in epoch milliseconds; Hashtable synchronizes each call,
     * since updateLastActivity may put entries while serviceThread reads and removes them.
     */
    private Hashtable<String, Long> lastActivityTimeHash;
    /**
     * Idle limit in milliseconds; zero when the property is missing or empty.
     */
    private long sessionExpiryPeriod;
    private LoginHistoryDAO loginHistoryDAO;

    public static SessionMonitorThread getInstance()
    {
        if(theInstance == null)
        {
            synchronized (SessionMonitorThread.class)
            {
                if(theInstance == null)
                {
                    long lSessionExpiryPeriod = 0;
                    // The property is read in minutes; a non-numeric value makes Long.parseLong
                    // throw out of getInstance.
                    String lStrSessionExpiryPeriod = System.getProperty(SESSION_EXPIRY);
                    if(CommonUtilities.hasValue(lStrSessionExpiryPeriod))
                    {
                        lSessionExpiryPeriod = Long.parseLong(lStrSessionExpiryPeriod);
                    }

                    // Convert minutes to milliseconds
                    theInstance = new SessionMonitorThread(lSessionExpiryPeriod * 60000);

                    // With no positive period no worker is started, so nothing is ever expired.
                    if(lSessionExpiryPeriod > 0)
                    {
                        theInstance.newThread("SessMon");
                    }
                }
            }
        }

        return theInstance;
    }

    // Make sure no one else can create this
    private SessionMonitorThread(long pSessionExpiryPeriod)
    {
        sessionExpiryPeriod = pSessionExpiryPeriod;
        loginHistoryDAO = new LoginHistoryDAO();
    }

    // Init thread
    public boolean initThread()
    {
        // Built here rather than in the constructor, so updateLastActivity returns 0 until this
        // has run.
        lastActivityTimeHash = new Hashtable<>();

        // Load all current sessions to start with in case the application was restarted
        MemoryTable lMemoryTable = MemoryDBManager.getInstance().getTable(LoginHistoryBean.ENTITY_NAME);
        try
        {
            Vector lSessions = lMemoryTable.selectAllRows("LHId");
            int lCount = (lSessions == null ? 0 : lSessions.size());
            // Restored sessions all get the current time, so after a restart each has a full idle
            // period before it can expire.
            Long lCurrentTime = new Long(System.currentTimeMillis());
            for (int lPtr = 0 ; lPtr < lCount ; lPtr++)
            {
                LoginHistoryBean lLoginHistoryBean = (LoginHistoryBean) lSessions.get(lPtr);
                // Only successful logins without a logout time count as open sessions.
                if (lLoginHistoryBean.getStatus().equals(LoginHistoryBean.STATUS_SUCCESS_LONG) && lLoginHistoryBean.getLogoutTime() == null)
                {
                    lastActivityTimeHash.put(lLoginHistoryBean.getSessionKey(), lCurrentTime);
                }
            }

            return true;
        }
        catch (Exception lException)
        {
            logger.error("Error while loading sessions", lException);
        }
        // Both paths return true, so a failed load leaves an empty table and the thread still
        // runs.
        return true;
    }

    // Service thread
    public void serviceThread()
    {
        MemoryTable lMemoryTable = MemoryDBManager.getInstance().getTable(LoginHistoryBean.ENTITY_NAME);
        // Closed keys are only collected during the walk and removed afterwards, so the table is
        // not changed while its keys are being enumerated.
        Enumeration<String> lKeys = lastActivityTimeHash.keys();
        ArrayList<LoginHistoryBean> lExpiredSessions = new ArrayList<>();
        ArrayList<String> lClosedSessions = new ArrayList<>();
        long lCurrentTime = System.currentTimeMillis();
        while(lKeys.hasMoreElements())
        {
            String lKey = lKeys.nextElement();
            // Get the state of this key
            try
            {
                LoginHistoryBean lLoginHistoryBean = (LoginHistoryBean) lMemoryTable.selectSingleRow("LHSessionKey", new String[] { lKey });
                // A missing row, a non-success status or a set logout time all mean the session
                // has already ended elsewhere.
                if (lLoginHistoryBean == null || !lLoginHistoryBean.getStatus().equals(LoginHistoryBean.STATUS_SUCCESS_LONG) || lLoginHistoryBean.getLogoutTime() != null)
                {
                    // Session is closed, remove from memory
                    lClosedSessions.add(lKey);
                }
                else
                {
                    // Check for expiry
                    Long lLastTime = lastActivityTimeHash.get(lKey);
                    if(lLastTime != null)
                    {
                        long lTimeSpent = lCurrentTime - lLastTime.longValue();
                        // Strictly greater: with a 30-minute period (1,800,000 ms), an idle time
                        // of 1,860,000 ms expires and exactly 1,800,000 ms does not.
                        if(lTimeSpent > sessionExpiryPeriod)
                        {
                            // Session has expired
                            lExpiredSessions.add(lLoginHistoryBean);
                        }
                    }
                }
            }
            catch (MemoryDBException lException)
            {
                // The key stays in the table and is checked again on the next pass.
                logger.error("Error while checking memory table", lException);
            }
        }

        // Now process all closed sessions
        Iterator<String> lIterator = lClosedSessions.iterator();
        while (lIterator.hasNext())
        {
            String lKey = lIterator.next();
            lastActivityTimeHash.remove(lKey);
        }

        // Now process all expired sessions
        if(lExpiredSessions.size() > 0)
        {
            // There are sessions to expire, create DB connection
            Connection lConnection = null;
            MemoryDBConnection lMemoryDBConnection = MemoryDBManager.getInstance().getConnection();
            try
            {
                lConnection = DBHelper.getInstance().getConnection();

                Iterator<LoginHistoryBean> lExpiredIterator = lExpiredSessions.iterator();
                while(lExpiredIterator.hasNext())
                {
                    LoginHistoryBean lLoginHistoryBean = lExpiredIterator.next();
                    try
                    {
                        // Removed before the database update, so a failed update does not leave
                        // the session tracked.
                        lastActivityTimeHash.remove(lLoginHistoryBean.getSessionKey());
                        lLoginHistoryBean.setLogoutTime(new Timestamp(System.currentTimeMillis()));
                        lLoginHistoryBean.setReason("Session Expired");
                        loginHistoryDAO.update(lConnection, lLoginHistoryBean);
                    }
                    catch(SQLException lSQLException)
                    {
                        // A failed update is logged, and the row is still deleted from the memory
                        // table below.
                        logger.error("Error while updating login history", lSQLException);
                    }

                    // Remove this row from memory
                    lMemoryDBConnection.deleteRow(LoginHistoryBean.ENTITY_NAME, "LHId", lLoginHistoryBean);
                }

                // Now commit
                lMemoryDBConnection.commitTransaction();
                // The memory deletes are committed once, after every expired session has been
                // processed.
                logger.info("Closed sessions : " + lClosedSessions.size() + ". Expired sessions : " + lExpiredSessions.size());
            }
            catch (Exception lException)
            {
                // Log error upon failure
                logger.error("Error while expiring sessions", lException);
            }
            finally
            {
                // Close DB Connection
                try
                {
                    if(lConnection != null)
                    {
                        lConnection.close();
                    }
                }
                catch (Exception lException) { }
            }
        }

        // Sleep away
        try
        {
            // Runs after every pass, whether or not anything expired.
            Thread.sleep(SLEEP_TIME);
        }
        catch (InterruptedException lInterruptedException){ }
    }

    // Called for last update
    public void destroyThread()
    {
    }

    // When last activity is updated
    public long updateLastActivity(String pSessionKey)
    {
        // Null until initThread has run; the caller then gets 0 instead of an expiry time.
        if(lastActivityTimeHash != null)
        {
            long lCurrentTime = System.currentTimeMillis();
            lastActivityTimeHash.put(pSessionKey, new Long(lCurrentTime));
            // Example: with a 30-minute period, activity at time t returns t + 1,800,000 ms.
            return (lCurrentTime + sessionExpiryPeriod);
        }
        return 0;
    }
}
