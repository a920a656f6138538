package com.meltara.common.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class CommonUtilitiesTest {

	@Test
	void splitStringKeepsInnerEmptyFieldsAndDropsOneTrailingSeparator() {
		assertArrayEquals(new String[] { "A", "", "C" }, CommonUtilities.splitString("A||C", "|"));
		assertArrayEquals(new String[] { "a", "b" }, CommonUtilities.splitString("a.b", "."));
		assertArrayEquals(new String[] { "A", "B" }, CommonUtilities.splitString("A~B~", "~"));
		assertArrayEquals(new String[] { "A", "B", "" }, CommonUtilities.splitString("A~B~~", "~"));
		assertArrayEquals(new String[0], CommonUtilities.splitString(null, "|"));
	}

	@Test
	void splitStringByWidthsGivesNonNullFields() {
		assertArrayEquals(new String[] { "AB", "CDE", "" }, CommonUtilities.splitString("ABCDE", new int[] { 2, 3, 4 }));
	}
}
