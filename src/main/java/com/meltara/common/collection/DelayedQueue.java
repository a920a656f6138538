/*
 * Wraps a DelayQueue so that added messages become readable only after a delay, either the queue's
 * default or one given per message. Consumers take them with getMessage, which waits only briefly.
 */
package com.meltara.common.collection;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayedQueue<T>
{
    public static Logger logger = LoggerFactory.getLogger(DelayedQueue.class);

    protected DelayQueue<DelayedTask<T>> queue;
    protected final long delayTime;
    private static final long minWaitTimeMillis = 100;

    public DelayedQueue(long pDelayTime)
    {
        logger.info("Delay Queue :: " + pDelayTime + " Millis");
        queue = new DelayQueue<>();
        this.delayTime = pDelayTime;
    }

    public T getMessage()
    {
        try
        {
            // Waits up to 100 ms for an item whose delay has run out and returns null if none
            // appears, so a consumer loop never blocks for long.
            DelayedTask<T> lDelayTask = queue.poll(minWaitTimeMillis, TimeUnit.MILLISECONDS);
            if(lDelayTask == null)
                return null;

            T lData = lDelayTask.getData();
            return lData;
        }
        catch (InterruptedException exception)
        {
            logger.error("err", exception);
            // Restores the interrupt flag so the calling thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public int getQueueSize()
    {
        return queue != null ? queue.size() : 0;
    }

    public void addMessage(T pMessage)
    {
        // Uses the delay given to the constructor; with 5000, the message is readable about five
        // seconds later.
        addMessage(pMessage, delayTime);
    }

    public void addMessage(T pMessage, long pDelayTimeMillis)
    {
        DelayedTask<T> lDelayedTask = new DelayedTask<T>(pMessage, pDelayTimeMillis);
        queue.add(lDelayedTask);
    }
}
