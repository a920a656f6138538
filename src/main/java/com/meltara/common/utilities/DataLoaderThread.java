package com.meltara.common.utilities;

import com.meltara.common.io.ManagedThread;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * One worker of MultiThreadDataLoader. Statements are queued by addStatement and written by this
 * thread, in the order they were added, through one connection from DBHelper that the thread
 * keeps open while it runs.
 *
 * Each addStatement call is a group of (statement type, object) pairs. For every pair, each SQL
 * string of statementSetter.getStatement(type) is prepared, bound with setStatementValues and
 * executed. Every pair is then reported through setResponse: RESPONSE_UPDATED for
 * STATEMENTTYPE_UPDATE, RESPONSE_ADDED for any other type, and RESPONSE_FAILED when it was not
 * written.
 *
 * With autoCommit, each SQL statement commits on its own; if one fails, the pairs before it in the
 * group stay written and that pair and the rest of the group are reported failed. Without
 * autoCommit, a group is one transaction, committed when all of it succeeded and otherwise rolled
 * back, with every pair of the group reported failed.
 *
 * After stopThread, the thread writes everything still queued before it reports
 * STATUS_STOPPED.
 */
public class DataLoaderThread extends ManagedThread
{
    public static Logger logger = Logger.getLogger(DataLoaderThread.class);

    /**
     * How long serviceThread waits for a statement before returning, so that a stop request is
     * seen.
     */
    private static final long WAIT_TIME = 500;

    private IStatementSetter statementSetter;
    private boolean autoCommit;

    /**
     * Queued groups, each an Object[] {Long[] statementTypes, Object[] objects}.
     */
    private final LinkedList<Object[]> queue = new LinkedList<Object[]>();

    /**
     * Used only by the loader thread.
     */
    private Connection connection;
    private HashMap<String, PreparedStatement> preparedStatements = new HashMap<String, PreparedStatement>();

    /**
     * Set by stopThread. It also stops a thread whose stop arrived while it was still starting.
     */
    private volatile boolean stopRequested = false;

    public DataLoaderThread(IStatementSetter pStatementSetter, boolean pAutoCommit)
    {
        super();
        statementSetter = pStatementSetter;
        autoCommit = pAutoCommit;
    }

    /**
     * Queues a group of statements: pStatementTypes[i] is written with pObjects[i]. A missing
     * object is passed as null.
     */
    public void addStatement(Long[] pStatementTypes, Object[] pObjects)
    {
        if (pStatementTypes == null || pStatementTypes.length == 0)
        {
            return;
        }
        synchronized (queue)
        {
            queue.addLast(new Object[] { pStatementTypes, pObjects });
            queue.notifyAll();
        }
    }

    @Override
    public Thread newThread(String pName)
    {
        if (getStatus() == STATUS_STOPPED)
        {
            stopRequested = false;
        }
        return super.newThread(pName);
    }

    @Override
    public void stopThread()
    {
        stopRequested = true;
        super.stopThread();
        wakeUp();
    }

    @Override
    public void stopThread(boolean pWait)
    {
        stopRequested = true;
        wakeUp();
        super.stopThread(pWait);
    }

    private void wakeUp()
    {
        synchronized (queue)
        {
            queue.notifyAll();
        }
    }

    @Override
    public boolean initThread()
    {
        if (statementSetter == null)
        {
            logger.error("No statement setter given, loader " + getThreadName() + " not started");
            return false;
        }
        logger.info("Data loader " + getThreadName() + " started, autoCommit " + autoCommit);
        return true;
    }

    /**
     * Writes the next queued group, waiting up to WAIT_TIME for one.
     */
    @Override
    public void serviceThread()
    {
        if (stopRequested)
        {
            if (status == STATUS_STARTED)
            {
                status = STATUS_STOPPING;
            }
            return;
        }

        Object[] lEntry = null;
        synchronized (queue)
        {
            if (queue.isEmpty() && !stopRequested)
            {
                try
                {
                    queue.wait(WAIT_TIME);
                }
                catch (InterruptedException lInterruptedException)
                {
                }
            }
            if (!queue.isEmpty())
            {
                lEntry = queue.removeFirst();
            }
        }

        if (lEntry != null)
        {
            process((Long[]) lEntry[0], (Object[]) lEntry[1]);
        }
    }

    /**
     * Writes whatever is still queued, then releases the connection.
     */
    @Override
    public void destroyThread()
    {
        Object[] lEntry = pollEntry();
        while (lEntry != null)
        {
            process((Long[]) lEntry[0], (Object[]) lEntry[1]);
            lEntry = pollEntry();
        }
        releaseConnection();
        logger.info("Data loader " + getThreadName() + " stopped");
    }

    private Object[] pollEntry()
    {
        synchronized (queue)
        {
            return queue.isEmpty() ? null : queue.removeFirst();
        }
    }

    /**
     * Writes one group and reports one response per pair.
     */
    private void process(Long[] pStatementTypes, Object[] pObjects)
    {
        int lCount = pStatementTypes.length;
        int[] lResponses = new int[lCount];
        for (int lPtr = 0; lPtr < lCount; lPtr++)
        {
            lResponses[lPtr] = MultiThreadDataLoader.RESPONSE_FAILED;
        }

        Connection lConnection = getConnection();
        if (lConnection != null)
        {
            int lPtr = 0;
            try
            {
                for (; lPtr < lCount; lPtr++)
                {
                    Long lStatementType = pStatementTypes[lPtr];
                    Object lObject = (pObjects != null && lPtr < pObjects.length) ? pObjects[lPtr] : null;
                    execute(lConnection, lStatementType, lObject);
                    lResponses[lPtr] = MultiThreadDataLoader.STATEMENTTYPE_UPDATE.equals(lStatementType)
                            ? MultiThreadDataLoader.RESPONSE_UPDATED
                            : MultiThreadDataLoader.RESPONSE_ADDED;
                }
                if (!autoCommit)
                {
                    lConnection.commit();
                }
            }
            catch (Exception lException)
            {
                logger.error("Data loader " + getThreadName() + " failed on statement type "
                        + (lPtr < lCount ? pStatementTypes[lPtr] : null), lException);
                if (!autoCommit)
                {
                    // The whole group is rolled back, so none of it was written.
                    for (int lRPtr = 0; lRPtr < lCount; lRPtr++)
                    {
                        lResponses[lRPtr] = MultiThreadDataLoader.RESPONSE_FAILED;
                    }
                    try
                    {
                        lConnection.rollback();
                    }
                    catch (Exception lRollbackException)
                    {
                        logger.error("Rollback failed", lRollbackException);
                    }
                }
                checkConnection();
            }
        }

        for (int lPtr = 0; lPtr < lCount; lPtr++)
        {
            reportResponse(lResponses[lPtr]);
        }
    }

    /**
     * Runs every SQL string of the statement type with the object's values.
     */
    private void execute(Connection pConnection, Long pStatementType, Object pObject) throws SQLException
    {
        String[] lStatements = statementSetter.getStatement(pStatementType);
        if (lStatements == null || lStatements.length == 0)
        {
            throw new SQLException("No statement for statement type " + pStatementType);
        }
        for (int lPtr = 0; lPtr < lStatements.length; lPtr++)
        {
            PreparedStatement lPreparedStatement = getPreparedStatement(pConnection, lStatements[lPtr]);
            lPreparedStatement.clearParameters();
            statementSetter.setStatementValues(lPreparedStatement, pStatementType, pObject);
            lPreparedStatement.executeUpdate();
        }
    }

    private void reportResponse(int pResponse)
    {
        try
        {
            // Workers share one statement setter, so its responses are reported one at a time.
            synchronized (statementSetter)
            {
                statementSetter.setResponse(pResponse);
            }
        }
        catch (Exception lException)
        {
            logger.error("setResponse failed", lException);
        }
    }

    /**
     * The thread's connection, opened on first use. Returns null when none can be had.
     */
    private Connection getConnection()
    {
        if (connection == null)
        {
            try
            {
                DBHelper lDBHelper = DBHelper.getInstance();
                if (lDBHelper == null)
                {
                    logger.error("Data loader " + getThreadName() + ": database helper not available");
                    return null;
                }
                Connection lConnection = lDBHelper.getConnection();
                lConnection.setAutoCommit(autoCommit);
                connection = lConnection;
            }
            catch (Exception lException)
            {
                logger.error("Data loader " + getThreadName() + ": no database connection", lException);
                releaseConnection();
                return null;
            }
        }
        return connection;
    }

    private PreparedStatement getPreparedStatement(Connection pConnection, String pSql) throws SQLException
    {
        PreparedStatement lPreparedStatement = preparedStatements.get(pSql);
        if (lPreparedStatement == null)
        {
            lPreparedStatement = pConnection.prepareStatement(pSql);
            preparedStatements.put(pSql, lPreparedStatement);
        }
        return lPreparedStatement;
    }

    /**
     * After a failure, drops the connection if it is no longer usable, so the next group opens a
     * new one.
     */
    private void checkConnection()
    {
        boolean lUsable = false;
        try
        {
            lUsable = (connection != null && !connection.isClosed() && connection.isValid(5));
        }
        catch (Throwable lThrowable)
        {
            lUsable = false;
        }
        if (!lUsable)
        {
            releaseConnection();
        }
    }

    private void releaseConnection()
    {
        Iterator<PreparedStatement> lIterator = preparedStatements.values().iterator();
        while (lIterator.hasNext())
        {
            try
            {
                lIterator.next().close();
            }
            catch (Exception lException)
            {
            }
        }
        preparedStatements.clear();

        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (Exception lException)
            {
            }
            connection = null;
        }
    }
}
