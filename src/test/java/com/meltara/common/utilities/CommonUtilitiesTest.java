/*
 * Checks CommonUtilities.splitString, both by separator and by field widths, and
 * FormatHelper.getDate on the 12 AM hour and on dates with a part missing.
 */
package com.meltara.common.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class CommonUtilitiesTest {

	@Test
	void splitStringKeepsInnerEmptyFieldsAndDropsOneTrailingSeparator() {
		// An empty field between two separators is kept.
		assertArrayEquals(new String[] { "A", "", "C" }, CommonUtilities.splitString("A||C", "|"));
		// The separator "." is taken literally: the result is two fields, not a split on every
		// character.
		assertArrayEquals(new String[] { "a", "b" }, CommonUtilities.splitString("a.b", "."));
		// One trailing separator adds no field, but of two trailing separators only one is
		// dropped, which leaves one empty field.
		assertArrayEquals(new String[] { "A", "B" }, CommonUtilities.splitString("A~B~", "~"));
		assertArrayEquals(new String[] { "A", "B", "" }, CommonUtilities.splitString("A~B~~", "~"));
		// A null string gives an empty array, not null.
		assertArrayEquals(new String[0], CommonUtilities.splitString(null, "|"));
	}

	@Test
	void splitStringByWidthsGivesNonNullFields() {
		// Widths 2, 3 and 4 over "ABCDE" give "AB" and "CDE"; the third field starts past the end
		// and comes out as "", not null.
		assertArrayEquals(new String[] { "AB", "CDE", "" }, CommonUtilities.splitString("ABCDE", new int[] { 2, 3, 4 }));
	}

	@Test
	void getDateTakesTwelveAmAsMidnightAndAnEmptyPartAsNoDate() {
		// "12:30 AM" is read as 00:30 on the 24-hour clock.
		assertEquals("00:30", new SimpleDateFormat("HH:mm").format(FormatHelper.getDate("12:30 AM", "hh:mm a")));
		// A day-month-year pattern with a missing part, whether month or year, yields null.
		assertNull(FormatHelper.getDate("05--2010", "dd-MM-yyyy"));
		assertNull(FormatHelper.getDate("05-03", "dd-MM-yyyy"));
	}
}
