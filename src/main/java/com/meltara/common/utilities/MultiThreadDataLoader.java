/*
 * Spreads database write work over a fixed set of DataLoaderThread workers. Each worker is built
 * once in the constructor with the same IStatementSetter and autoCommit flag. The expected order
 * is construct, startThreads, addStatement as often as needed, stopThreads, then waitForThreads.
 * Work is handed out round-robin, except that statements sharing a sticky key always go to the
 * worker that first received that key.
 */
package com.meltara.common.utilities;

import java.util.ArrayList;
import java.util.HashMap;

public class MultiThreadDataLoader
{
    /**
     * Statement types that callers pass in and that IStatementSetter uses to choose and fill SQL.
     */
    public final static Long STATEMENTTYPE_INSERT = new Long(1);
    public final static Long STATEMENTTYPE_UPDATE = new Long(2);

    public final static int RESPONSE_ADDED = 1;
    public final static int RESPONSE_UPDATED = 2;
    public final static int RESPONSE_FAILED = 4;

    private int noOfThreads;
    private IStatementSetter statementSetter;
    private ArrayList dataLoaders;
    /**
     * Maps each sticky key to its assigned worker. Entries are never removed, so a key stays bound
     * for the loader's lifetime.
     */
    private HashMap stickyKeys;
    /**
     * Index of the next worker for unkeyed or new-key work. It always stays within
     * 0..noOfThreads-1.
     */
    private int currentLoader;
    private boolean autoCommit;

    public MultiThreadDataLoader(int pNoOfThreads, IStatementSetter pStatementSetter)
    {
        this(pNoOfThreads, pStatementSetter, true);
    }

    public MultiThreadDataLoader(int pNoOfThreads, IStatementSetter pStatementSetter, boolean pAutoCommit)
    {
        noOfThreads = pNoOfThreads;
        statementSetter = pStatementSetter;
        currentLoader = 0;
        autoCommit = pAutoCommit;
        createThreads();
    }

    private void createThreads()
    {
        dataLoaders = new ArrayList();
        stickyKeys = new HashMap();

        for(int lPtr = 0; lPtr < noOfThreads; lPtr++)
        {
            DataLoaderThread lDataLoaderThread = new DataLoaderThread(statementSetter, autoCommit);
            dataLoaders.add(lDataLoaderThread);
        }
    }

    /**
     * Starts each worker under the name "Loader" plus its index, such as Loader0 or Loader1.
     */
    public void startThreads()
    {
        DataLoaderThread lDataLoaderThread;

        for(int lPtr = 0; lPtr < dataLoaders.size(); lPtr++)
        {
            lDataLoaderThread = (DataLoaderThread) dataLoaders.get(lPtr);
            lDataLoaderThread.newThread("Loader" + lPtr);
        }
    }

    public void stopThreads()
    {
        DataLoaderThread lDataLoaderThread;

        for(int lPtr = 0; lPtr < dataLoaders.size(); lPtr++)
        {
            lDataLoaderThread = (DataLoaderThread) dataLoaders.get(lPtr);
            lDataLoaderThread.stopThread();
        }
    }

    /**
     * Polls every 500 ms and returns only after every worker reports STATUS_STOPPED. An
     * interrupted sleep just moves on to the next check.
     */
    public void waitForThreads()
    {
        boolean lContinue = true;
        DataLoaderThread lDataLoaderThread;

        while(lContinue)
        {
            try
            {
                Thread.sleep(500);
            }
            catch(Exception lException)
            {}

            lContinue = false;

            // Keep waiting while any loader is not yet stopped.
            for(int lPtr = 0; !lContinue && lPtr < dataLoaders.size(); lPtr++)
            {
                lDataLoaderThread = (DataLoaderThread) dataLoaders.get(lPtr);

                if(lDataLoaderThread.getStatus() != DataLoaderThread.STATUS_STOPPED)
                {
                    lContinue = true;
                }
            }
        }
    }

    public void addStatement(Long pStatementType,
                           Object pObject,
                           Object pStickyKey)
    {
        addStatement(new Long[]{pStatementType}, new Object[]{pObject}, pStickyKey);
    }

    /**
     * With 3 workers, unkeyed calls go to 0, 1, 2, 0 and so on. A new key also takes the next slot
     * and advances the counter, but later calls with that key don't advance it. With zero workers,
     * the get below throws IndexOutOfBoundsException.
     */
    public void addStatement(Long[] pStatementType,
                           Object[] pObject,
                           Object pStickyKey)
    {
        DataLoaderThread lDataLoaderThread = null;

        if(pStickyKey != null)
        {
            lDataLoaderThread = (DataLoaderThread) stickyKeys.get(pStickyKey);
        }

        if(lDataLoaderThread == null)
        {
            lDataLoaderThread = (DataLoaderThread) dataLoaders.get(currentLoader);

            if(pStickyKey != null)
            {
                stickyKeys.put(pStickyKey, lDataLoaderThread);
            }

            currentLoader ++;
            if(currentLoader >= dataLoaders.size())
            {
                currentLoader = 0;
            }
        }

        lDataLoaderThread.addStatement(pStatementType, pObject);
    }

}
