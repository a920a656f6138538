/*
 * Holds one message with an absolute expiry time, so a DelayQueue can release it when due and
 * order queued items by that time.
 */
package com.meltara.common.collection;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class DelayedTask<T> implements Delayed
{
    private final long createTime;
    private final long expiryTime;
    private final T data;

    public DelayedTask(T pData, long pDelayTime)
    {
        this.data = pData;
        this.createTime = System.currentTimeMillis();
        // Fixed at construction: a 2000 ms delay created at time t expires at t + 2000.
        this.expiryTime = (this.createTime + pDelayTime);
    }

    public T getData()
    {
        return data;
    }

    @Override
    public long getDelay(TimeUnit pUnit)
    {
        // Remaining time, which turns zero or negative once expiryTime has passed; DelayQueue then
        // treats the item as ready.
        return pUnit.convert((expiryTime - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed pDelayed)
    {
        // Assumes only DelayedTask items share the queue; any other Delayed type throws
        // ClassCastException here.
        DelayedTask<T> lDelayedTask = (DelayedTask<T>) pDelayed;
        if(this.expiryTime < lDelayedTask.expiryTime)
        {
            return -1;
        }

        if(this.expiryTime > lDelayedTask.expiryTime)
        {
            return 1;
        }
        
        return 0;
    }
}
