/*
 * Keeps one user's display formats as plain strings with defaults assigned in the constructor.
 * Several accessor pairs share a field. The Integer, Long, IntegerPrim and LongPrim accessors all
 * read and write longFormat, and the Float, Double, FloatPrim and DoublePrim accessors all read
 * and write doubleFormat, so setting any one changes what the others return. The decimal and
 * thousand separators and the currency symbol have getters only, so they keep their constructor
 * values.
 */
package com.meltara.common.user.bean;

/**
 * This will be used to store the users format settings like date, time, currency,... etc.
 */
public class UserFormatsBean
{
	private String dateFormat;
	private String dateTimeFormat;
	private String timeFormat;
	private String decimalSeparator;
	private String thousandSeparator;
	/**
	 * Not set in the constructor, so it stays null until setStringFormat is called.
	 */
	private String stringFormat;
	private String longFormat;
	private String doubleFormat;
	private String currencySymbol;
	
	/**
	 * Defaults apply to every new instance; later setters replace them per instance.
	 */
	public UserFormatsBean()
	{
		dateFormat = new String("dd-MM-yyyy");
		dateTimeFormat = new String("dd-MM-yyyy HH:mm:ss");
		timeFormat = new String("HH:mm:ss");
		decimalSeparator = new String(".");
		thousandSeparator = new String(",");
		longFormat = new String("########0");
		doubleFormat = new String("#######0.00##");
		currencySymbol = new String("Rs.");
	}
	
	public String getStringFormat()
	{
		return (String)stringFormat;
	}
	public void setStringFormat(String pStringFormat)
	{
		stringFormat = pStringFormat;
	}
	
	/**
	 * Returns longFormat, the same field as getLongFormat, so both report "########0" until either
	 * is changed.
	 */
	public String getIntegerFormat()
	{
		return (String)longFormat;
	}
	/**
	 * Writing here also changes what getLongFormat, getIntegerPrimFormat and getLongPrimFormat
	 * return.
	 */
	public void setIntegerFormat(String pIntegerFormat)
	{
		longFormat = pIntegerFormat;
	}
	
	public String getLongFormat()
	{
		return (String)longFormat;
	}
	public void setLongFormat(String pLongFormat)
	{
		longFormat = pLongFormat;
	}
	
	/**
	 * Shares doubleFormat with the Double and Prim accessors.
	 */
	public String getFloatFormat()
	{
		return (String)doubleFormat;
	}
	public void setFloatFormat(String pFloatFormat)
	{
		doubleFormat = pFloatFormat;
	}
	
	public String getDoubleFormat()
	{
		return (String)doubleFormat;
	}
	public void setDoubleFormat(String pDoubleFormat)
	{
		doubleFormat = pDoubleFormat;
	}
	
	public String getDateFormat()
	{
		return (String)dateFormat;
	}
	
	public String getDateTimeFormat()
	{
		return (String)dateTimeFormat;
	}
	
	public void setDateFormat(String pDateFormat)
	{
		dateFormat = pDateFormat;
	}
	
	public void setDateTimeFormat(String pDateTimeFormat)
	{
		dateTimeFormat = pDateTimeFormat;
	}
	
	public String getTimeFormat()
	{
		return timeFormat;
	}

	public void setTimeFormat(String pTimeFormat)
	{
		this.timeFormat = pTimeFormat;
	}

	/**
	 * The separators and currency symbol have no setters, so they are fixed at the constructor
	 * defaults: ",", "." and "Rs.".
	 */
	public String getThousandSeparator()
	{
		return thousandSeparator;
	}
	
	public String getDecimalSeparator()
	{
		return decimalSeparator;
	}
	
	public String getCurrencySymbol()
	{
		return currencySymbol;
	}

	/**
	 * The Prim variants alias the same two fields, so for example setFloatPrimFormat("0.0") makes
	 * getDoubleFormat return "0.0".
	 */
	public String getIntegerPrimFormat()
	{
		return longFormat;
	}
	
	public void setIntegerPrimFormat(String pIntegerFormat)
	{
		longFormat = pIntegerFormat;
	}
	
	public String getLongPrimFormat()
	{
		return longFormat;
	}
	
	public void setLongPrimFormat(String pLongFormat)
	{
		longFormat = pLongFormat;
	}
	
	public String getFloatPrimFormat()
	{
		return doubleFormat;
	}
	
	public void setFloatPrimFormat(String pFloatFormat)
	{
		doubleFormat = pFloatFormat;
	}

	public String getDoublePrimFormat()
	{
		return doubleFormat;
	}
	
	public void setDoublePrimFormat(String pDoubleFormat)
	{
		doubleFormat = pDoubleFormat;
	}
}
