package com.meltara.common.collection;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpirableList<E>
{
    private final static Logger logger = LoggerFactory.getLogger(ExpirableList.class);

    /**
     * Start of the current window; reset whenever the list is flushed.
     */
    private long creationTime = System.currentTimeMillis();
    private final long maxSize;
    private final long maxTime;
    private final List<E> list;
    private final ExpiryListener<E> listener;

    public ExpirableList(long pMaxSize, long pExpiryTime, ExpiryListener<E> pListener)
    {
        this.maxSize = pMaxSize;
        this.maxTime = pExpiryTime;
        this.list = new ArrayList<>();
        this.listener = pListener;

        // With neither limit positive the list is never flushed.
        if(maxSize <= 0 && maxTime <= 0)
        {
            logger.warn("Possible memory leak, Queue will not purge");
        }
    }

    public int size()
    {
        synchronized (list)
        {
            return list.size();
        }
    }

    public void add(E pObject)
    {
        // Checked before adding, so with maxSize 3 the fourth add flushes three items and the new
        // one starts the next batch. Time expiry is only noticed on add or check.
        check();
        synchronized (list)
        {
            list.add(pObject);
        }
    }

    public void check()
    {
        // The time limit is tested first; a limit at or below zero is off.
        if(maxTime > 0 && (System.currentTimeMillis() - creationTime) >= maxTime)
        {
            clear();
            return;
        }

        if(maxSize > 0 && list.size() >= maxSize)
        {
            clear();
            return;
        }
    }

    private void clear()
    {
        List<E> lList = null;
        synchronized (list)
        {
            // The copy is taken under the lock and the listener runs outside it, so the listener
            // gets its own list.
            lList = new ArrayList<E>(list);
            list.clear();
            creationTime = System.currentTimeMillis();
        }

        if(lList != null && listener != null)
        {
            listener.onExpiry(lList);
        }
    }
}
