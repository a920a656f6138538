/*
 * Queues add and remove requests under a lock on eventList and applies them to objectList only
 * when processEvents runs. Until then, get and size show the list as of the last processEvents
 * call. For example, after add(a), add(b), remove(a), size stays 0 until processEvents, and then
 * the list is [b].
 */
package com.meltara.common.utilities;

import java.util.ArrayList;

public class SafeList<E>
{
    private class Event<E>
    {
        private boolean isRemove;
        private E object;

        public Event(E pObject, boolean pRemove)
        {
            object = pObject;
            isRemove = pRemove;
        }
    }

    private ArrayList<Event<E>> eventList;
    private ArrayList<E> objectList;

    public SafeList()
    {
        eventList = new ArrayList<Event<E>>();
        objectList = new ArrayList<E>();
    }

    public void add(E pObject)
    {
        Event<E> lEvent = new Event<E>(pObject, false);
        addEvent(lEvent);
    }

    public void remove(E pObject)
    {
        Event<E> lEvent = new Event<E>(pObject, true);
        addEvent(lEvent);
    }

    public E get(int pIndex)
    {
        return objectList.get(pIndex);
    }

    public int size()
    {
        return objectList.size();
    }

    /**
     * Applies the queued events in the order they were added. A remove of an absent object does
     * nothing, and remove drops only the first equal element.
     */
    public void processEvents()
    {
        Event<E> lEvent;

        if(! eventList.isEmpty())
        {
            synchronized(eventList)
            {
                for(int lPtr = 0; lPtr < eventList.size(); lPtr++)
                {
                    lEvent = eventList.get(lPtr);

                    if(lEvent.isRemove)
                    {
                        objectList.remove(lEvent.object);
                    }
                    else
                    {
                        objectList.add(lEvent.object);
                    }
                }

                eventList.clear();
            }
        }
    }

    private void addEvent(Event<E> pEvent)
    {
        synchronized(eventList)
        {
            eventList.add(pEvent);
        }
    }
}
