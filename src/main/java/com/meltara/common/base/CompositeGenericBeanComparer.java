/*
 * Orders composites by one member bean: it takes the bean at a fixed index from each composite and
 * delegates to a GenericBeanComparer built from the given field ids and sort direction.
 */
package com.meltara.common.base;

import java.util.Comparator;

public class CompositeGenericBeanComparer implements Comparator<CompositeGenericBean> {

	private final int beanIndex;

	private GenericBeanComparer genericBeanComparer;

	public CompositeGenericBeanComparer(int pBeanIndex, int[] pFieldId, boolean pAscending) {
		beanIndex = pBeanIndex;
		genericBeanComparer = new GenericBeanComparer(pFieldId, pAscending);
	}

	public int compare(CompositeGenericBean pO1,
					   CompositeGenericBean pO2) {

		return genericBeanComparer.compare(pO1.getGenericBeans()[beanIndex], pO2.getGenericBeans()[beanIndex]);
	}

}
