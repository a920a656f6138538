/*
 * Collects items into a batch and hands the whole batch to a listener once the batch reaches a
 * size limit or its age reaches a time limit. The limit is tested when the next item is added, or
 * when check is called without adding. A flush copies the items, clears the batch and restarts its
 * clock while holding the lock, then calls the listener outside the lock.
 */
package com.meltara.common.collection;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpirableList<E>
{
    private final static Logger logger = LoggerFactory.getLogger(ExpirableList.class);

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

        // With neither limit positive, nothing is ever flushed and the list only grows.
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
        List<E> lList = null;
        synchronized (list)
        {
            // The limits are tested before adding: with a maxSize of 3, the fourth add flushes the
            // first three and starts the new batch with the fourth item.
            if((maxTime > 0 && (System.currentTimeMillis() - creationTime) >= maxTime)
                    || (maxSize > 0 && list.size() >= maxSize))
            {
                lList = new ArrayList<E>(list);
                list.clear();
                creationTime = System.currentTimeMillis();
            }
            list.add(pObject);
        }

        // Without a listener, the flushed items are dropped.
        if(lList != null && listener != null)
        {
            listener.onExpiry(lList);
        }
    }

    /**
     * Flushes on the same rules as add without adding an item, so a batch that has aged past
     * maxTime is still delivered when no further adds arrive.
     */
    public void check()
    {
        // The time limit is tested first; a limit at or below zero is off. Test and flush share
        // one lock with add, so a concurrent add cannot flush the same batch again.
        List<E> lList = null;
        synchronized (list)
        {
            if((maxTime > 0 && (System.currentTimeMillis() - creationTime) >= maxTime)
                    || (maxSize > 0 && list.size() >= maxSize))
            {
                lList = new ArrayList<E>(list);
                list.clear();
                creationTime = System.currentTimeMillis();
            }
        }

        if(lList != null && listener != null)
        {
            listener.onExpiry(lList);
        }
    }
}
