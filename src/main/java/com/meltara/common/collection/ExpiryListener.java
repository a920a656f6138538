/*
 * Callback that receives each batch an ExpirableList flushes, as a separate list.
 */
package com.meltara.common.collection;

import java.util.List;

@FunctionalInterface
public interface ExpiryListener <E>
{
    void onExpiry(List<E> pList);
}
