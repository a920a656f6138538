package com.meltara.common.utilities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * While locked, put, putAll, remove and clear throw IllegalStateException and leave the map
 * unchanged. Reads still work, and order follows insertion.
 */
public final class SafeMap<K,V> extends LinkedHashMap<K,V>
{
    private boolean isLocked = false;

    /**
     * Default constructor.
     */
    public SafeMap()
    {

    }

    /**
     * Optional constructor takes initial size.
     * @param pInitialCapacity
     */
    public SafeMap(int pInitialCapacity)
    {
	super(pInitialCapacity);
    }

    public SafeMap(int pInitialCapacity, float pLoadFactor)
    {
	super(pInitialCapacity, pLoadFactor);
    }

    public SafeMap(Map<K,V> pMap)
    {
	super(pMap);
    }

    public boolean isLocked()
    {
        return isLocked;
    }

    /**
     * The lock is not one-way, so passing false allows changes again.
     */
    public void setLocked(boolean pLocked)
    {
        isLocked = pLocked;
    }

    @Override
    public void clear()
    {
	if (isLocked)
	{
	    throw new IllegalStateException("Operation restricted.");
	}
	else
	{
	    super.clear();
	}
    }

    /**
     *
     * Same as java.util.Map.put except that map MUST NOT be locked.
     * @param pKey
     * @param pValue
     * @return
     */
    @Override
    public V put(K pKey, V pValue)
    {
	// Throw exception if map is locked.
	if (isLocked)
	{
	    throw new IllegalStateException("Operation restricted.");
	}
	else
	{
	    return super.put(pKey, pValue);
	}
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> pMap)
    {
	// Throw exception on locked maps.
	if (isLocked)
	{
	    throw new IllegalStateException("Operation restricted.");
	}
	else
	{
	    // The check runs before any entry is copied, so a locked map is never partly filled.
	    super.putAll(pMap);
	}
    }

    /**
     *
     * Same as java.util.Map.remove(Object) except that a value cannot be removed from a map that is locked.
     *
     * @param pKey
     * @return
     */
    @Override
    public V remove(Object pKey)
    {
	// Throw exception on locked maps.
	if (isLocked)
	{
	    throw new IllegalStateException("Operation restricted.");
	}
	else
	{
	    return super.remove(pKey);
	}
    }
}
