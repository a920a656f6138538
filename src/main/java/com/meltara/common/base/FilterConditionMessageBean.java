package com.meltara.common.base;

/**
 * One filter condition for GenericBean.meetsFilter: the field compared, and either another field of
 * the same bean (valueFieldId >= 0) or a fixed value. Operators: 1 =, 2 !=, 3 &gt;, 4 &gt;=, 5 &lt;, 6 &lt;=.
 */
public class FilterConditionMessageBean {

	private final int fieldId;

	private final int valueFieldId;

	private final Comparable<?> value;

	private final int operator;

	public FilterConditionMessageBean(int pFieldId, int pOperator, int pValueFieldId, Comparable<?> pValue) {
		fieldId = pFieldId;
		operator = pOperator;
		valueFieldId = pValueFieldId;
		value = pValue;
	}

	public int getFieldId() {
		return fieldId;
	}

	public int getValueFieldId() {
		return valueFieldId;
	}

	@SuppressWarnings("rawtypes")
	public Comparable getValue() {
		return value;
	}

	public int getOperator() {
		return operator;
	}

}
