/*
 * Checks two behaviours of the utility collections. A locked SafeMap throws IllegalStateException
 * on put, putAll, remove and clear, and keeps its entries in insertion order ("b" before "a", not
 * sorted). A SafeList holds adds and removes until processEvents applies them.
 */
package com.meltara.common.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SafeCollectionsTest {

	@Test
	void aLockedSafeMapRefusesChangesAndKeepsItsEntries() {
		SafeMap<String, Integer> lMap = new SafeMap<String, Integer>();
		lMap.put("b", 2);
		lMap.put("a", 1);
		lMap.setLocked(true);
		assertThrows(IllegalStateException.class, () -> lMap.put("c", 3));
		assertThrows(IllegalStateException.class, () -> lMap.putAll(Map.of("c", 3)));
		assertThrows(IllegalStateException.class, () -> lMap.remove("a"));
		assertThrows(IllegalStateException.class, lMap::clear);
		assertEquals(List.of("b", "a"), List.copyOf(lMap.keySet()));
		lMap.setLocked(false);
		lMap.remove("b");
		assertEquals(Map.of("a", 1), lMap);
	}

	@Test
	void safeListAppliesQueuedAddsAndRemovesOnProcessEvents() {
		SafeList<String> lList = new SafeList<String>();
		lList.add("x");
		lList.add("y");
		lList.add("x");
		// The queue is add x, add y, add x, remove x, and nothing changes until processEvents. The
		// remove then takes out the first x, which leaves y followed by x.
		lList.remove("x");
		assertEquals(0, lList.size());
		lList.processEvents();
		assertEquals(2, lList.size());
		assertEquals("y", lList.get(0));
		assertEquals("x", lList.get(1));
	}
}
