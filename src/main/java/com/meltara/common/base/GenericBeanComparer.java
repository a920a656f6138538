package com.meltara.common.base;

import java.util.Comparator;

/**
 * Orders GenericBeans by the values of the given fields, in the order of the field ids. Null values
 * come first in ascending order.
 */
public class GenericBeanComparer implements Comparator<GenericBean> {

	private final int[] fieldIds;

	private final boolean ascending;

	public GenericBeanComparer(int[] pFieldIds, boolean pAscending) {
		fieldIds = pFieldIds;
		ascending = pAscending;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(GenericBean pO1, GenericBean pO2) {
		int lResult = 0;
		for (int i = 0; (i < fieldIds.length) && (lResult == 0); i++) {
			Comparable lValue1 = (Comparable) pO1.getField(fieldIds[i]);
			Comparable lValue2 = (Comparable) pO2.getField(fieldIds[i]);
			if (lValue1 == null) {
				lResult = (lValue2 == null) ? 0 : -1;
			}
			else if (lValue2 == null) {
				lResult = 1;
			}
			else {
				lResult = lValue1.compareTo(lValue2);
			}
		}
		return ascending ? lResult : -lResult;
	}

}
