/*
 * Checks two time-driven collections. DelayedQueue holds each message back until its delay has
 * passed and then releases messages in due order. ExpirableList hands its contents to a callback
 * when it fills up, or when check() finds them older than the age limit.
 */
package com.meltara.common.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DelayedCollectionsTest {

	@Test
	void delayedQueueReleasesMessagesOnlyWhenDueAndInDueOrder() {
		// 400 ms is the default delay, so "late" falls due at about 400 ms while "soon" uses its
		// own 200 ms.
		DelayedQueue<String> lQueue = new DelayedQueue<String>(400);
		lQueue.addMessage("late");
		lQueue.addMessage("soon", 200);
		long lStart = System.currentTimeMillis();
		assertNull(lQueue.getMessage());
		String lFirst = lQueue.getMessage();
		while (lFirst == null) lFirst = lQueue.getMessage();
		assertEquals("soon", lFirst);
		assertTrue(System.currentTimeMillis() - lStart >= 200);
		String lSecond = lQueue.getMessage();
		while (lSecond == null) lSecond = lQueue.getMessage();
		assertEquals("late", lSecond);
		assertTrue(System.currentTimeMillis() - lStart >= 400);
		assertEquals(0, lQueue.getQueueSize());
	}

	@Test
	void expirableListFlushesACopyWhenFullOrWhenOld() throws Exception {
		List<List<Integer>> lFlushed = new ArrayList<List<Integer>>();
		// Capacity 3 and age 300 ms: adding the fourth item flushes [1, 2, 3] and leaves one item,
		// 4.
		ExpirableList<Integer> lList = new ExpirableList<Integer>(3, 300, lFlushed::add);
		for (int i = 1; i <= 4; i++) lList.add(i);
		assertEquals(List.of(List.of(1, 2, 3)), lFlushed);
		assertEquals(1, lList.size());
		lList.check();
		assertEquals(1, lFlushed.size());
		// The first check came too early. After 350 ms, past the 300 ms limit, check flushes [4]
		// and empties the list.
		Thread.sleep(350);
		lList.check();
		assertEquals(List.of(4), lFlushed.get(1));
		assertEquals(0, lList.size());
	}
}
