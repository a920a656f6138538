package com.meltara.common.utilities;

import com.meltara.common.base.CommonConstants;
import com.meltara.common.user.bean.UserFormatsBean;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The class FormatHelper provides a set of static methods which can be used in different
 * places within the application for various formatting requirements.
 */
public class FormatHelper {

	/**
	 * These type codes select the conversion in getObject.
	 */
	public final static int DATATYPE_STRING = 1;
	public final static int DATATYPE_LONG = 2;
	public final static int DATATYPE_DOUBLE = 3;
	public final static int DATATYPE_DATETIME = 4;
	public final static int DATATYPE_DATE = 5;
	public final static int DATATYPE_TIME = 6;
	public final static int DATATYPE_INT_PRIM = 7;
	public final static int DATATYPE_LONG_PRIM = 8;
	public final static int DATATYPE_DOUBLE_PRIM = 9;
    public final static int DATATYPE_BIGDECIMAL = 10;

	public final static String BLANK = "";

	/**
	 * Utility method to get the decimal format for formatting the numbers.
	 *
	 * @param pFormat DecimalFormatter
	 *
	 * @return the formatter for decimal numbers
	 */
	private static final DecimalFormat getDecimalFormat(String pFormat) {
		// Fixed symbols keep the output independent of the default locale: "#,##0.00" formats
		// 1234.5 as "1,234.50".
		DecimalFormatSymbols lDecimalFormatSymbols = new DecimalFormatSymbols();
		lDecimalFormatSymbols.setGroupingSeparator(',');
		lDecimalFormatSymbols.setDecimalSeparator('.');
		return new DecimalFormat(pFormat, lDecimalFormatSymbols);
	}

	// Default Decimal Formatters which are static and can be used to format the
	// float and double values.
	private static final DecimalFormat floatFormatter =
			getDecimalFormat(CommonConstants.DEFAULT_FORMATS_BEAN.getFloatFormat());


	/**
	 * Returns the Number as a String for display.
	 *
	 * @param pPattern the pattern for formatting the String
	 *
	 * @param pValue the value to be formatted
	 *
	 * @return a string of the object or blank if the value passed is 'null'
	 *
	 */
	public static String getDisplay(String pPattern, Double pValue) {
		String lOutput;
		if (pValue != null) {
			String lPattern = (pPattern == null || pPattern.length() == 0)
					? CommonConstants.DEFAULT_FORMATS_BEAN.getDoubleFormat() : pPattern;
			// A new formatter is built on each call because the pattern comes from the caller.
			lOutput = getDecimalFormat(lPattern).format(pValue);
		} else {
			lOutput = BLANK;
		}
		return lOutput;
	}

    /**
     * Returns the Number as a String for display.
     *
     * @param pPattern the pattern for formatting the String
     *
     * @param pValue the value to be formatted
     *
     * @return a string of the object or blank if the value passed is 'null'
     *
     */
    public static String getDisplay(String pPattern, BigDecimal pValue) {
        String lOutput;
        if (pValue != null) {
            // A new formatter is built on each call because the pattern comes from the caller.
            DecimalFormat lDecimalFormat = getDecimalFormat(pPattern);
            lOutput = lDecimalFormat.format(pValue);
        } else {
            lOutput = BLANK;
        }
        return lOutput;
    }

    public static String getDisplay(String pPattern, Float pValue) {
		String lOutput;
		if (pValue != null) {
			// Float, Long and Integer values are rendered with String.valueOf, so a float can come
			// out in exponent form, for example 1.0E7.
			lOutput = String.valueOf(pValue.floatValue());
		} else {
			lOutput = BLANK;
		}
		return lOutput;
	}

	public static String getDisplay(String pPattern, Long pValue) {
		String lOutput;
		if (pValue != null) {
			lOutput = String.valueOf(pValue.longValue());
		} else {
			lOutput = BLANK;
		}
		return lOutput;
	}

	public static String getDisplay(String pPattern, Integer pValue) {
		String lOutput;
		if (pValue != null) {
			lOutput = String.valueOf(pValue.intValue());
		} else {
			lOutput = BLANK;
		}
		return lOutput;
	}

	public static String getDisplay(String pPattern, double pValue) {
		return String.valueOf(pValue);
	}

	public static String getDisplay(String pPattern, float pValue) {
		return String.valueOf(pValue);
	}

	public static String getDisplay(String pPattern, long pValue) {
		return String.valueOf(pValue);
	}

	public static String getDisplay(String pPattern, int pValue) {
		return String.valueOf(pValue);
	}

	/**
	 * Returns the Date as a String for display
	 *
	 * @param pPattern the pattern for formatting the String
	 *
	 * @param pDate the Date to be formatted
	 *
	 * @return a string of the object or blank if the value passed is 'null'
	 *
	 */
	public static String getDisplay(String pPattern, Date pDate) {
		String lOutput;
		if (pDate == null) {
			lOutput = BLANK;
		} else {
			SimpleDateFormat lFormatter = new SimpleDateFormat();
			lFormatter.applyPattern(pPattern);
			lOutput = lFormatter.format(pDate);
		}
		return lOutput;
	}

	/**
	 * Returns the String for display.
	 *
	 * @param pPattern the pattern for formatting the String
	 *
	 * @param pValue the String to be formatted
	 *
	 * @return the string passed in or blank if the value passed is 'null'
	 *
	 */
	public static String getDisplay(String pPattern, String pValue) {
		if (pValue == null) {
			return BLANK;
		} else {
			return pValue;
		}
	}

	/**
	 * Returns the primitive Long for a number.
	 *
	 * @param pNumber Number to be converted into long
	 *
	 * @param pUserFormatsBean UserFormatsBean
	 *
	 * @return the converted long value or 0 if the value passed is 'null' or
	 * 'blank'
	 *
	 */
	public static long getLongPrim(String pNumber, UserFormatsBean pUserFormatsBean) {
		// Commas are not stripped here, so "1,000" gives 0. Any other unparsable text also gives
		// 0.
		if (pNumber == null || pNumber.trim().length() == 0) {
			return 0;
		}
		long lOutput = 0;
		try {
			lOutput = Long.parseLong(pNumber);
		} catch (Exception lException) {
			lOutput = 0;
		}
		return lOutput;
	}

	/**
	 * Returns the Long Wrapper for a number.
	 *
	 * @param pNumber Number to be converted into Long
	 *
	 * @param pUserFormatsBean UserFormatsBean
	 *
	 * @return the converted long value
	 *
	 */
	public static Long getLong(String pNumber, UserFormatsBean pUserFormatsBean) {
		if (pNumber == null || pNumber.trim().length() == 0) {
			return null;
		}
		Long lOutput = null;
		try {
			// Commas are stripped whatever the user's formats are, so "1,000" gives 1000.
			// Unparsable text gives null.
			pNumber = pNumber.replace(",", "");
			lOutput = new Long(pNumber);
		} catch (Exception lException) {
			lOutput = null;
		}
		return lOutput;
	}

	/**
	 * Returns the Long Wrapper for a number.
	 *
	 * @param pNumber Number to be converted into Long
	 *
	 * @param pDecimalSeparator Decimal separator used in the number
	 *
	 * @param pThousandSeparator Thousand separator used in the number
	 *
	 * @return the converted long value
	 *
	 */
	public static Long getLong(String pNumber, String pDecimalSeparator, String pThousandSeparator) {
		if (pNumber == null) {
			return null;
		}
		Long lOutput = null;
		// Call method to parse the number properly.
		pNumber = getNumber(pNumber, pDecimalSeparator, pThousandSeparator);

		// An empty result means no digits were present and gives null. Text that is still not a
		// valid long, such as "1.5", throws NumberFormatException, since nothing here catches it.
		pNumber = pNumber.trim();
		if (pNumber.length() > 0) {
			lOutput = new Long(pNumber);
		} else {
			lOutput = null;
		}
		return lOutput;
	}

	/**
	 * Returns the primitive Integer for a number.
	 *
	 * @param pNumber Number to be converted into Integer
	 *
	 * @param pUserFormatsBean UserFormatsBean
	 *
	 * @return the converted int value or 0 if the value passed is 'null'
	 *
	 */
	public static int getIntegerPrim(String pNumber, UserFormatsBean pUserFormatsBean) {
		if (pNumber == null) {
			return 0;
		}
		int lOutput = 0;
		try {
			// Surrounding whitespace or commas make parseInt fail, and the result is then 0.
			lOutput = Integer.parseInt(pNumber);
		} catch (Exception lException) {
			lOutput = 0;
		}
		return lOutput;
	}

	/**
	 * Returns the Integer Wrapper for a number.
	 *
	 * @param pNumber Number to be converted into Integer
	 *
	 * @param pUserFormatsBean UserFormatsBean
	 *
	 * @return the converted int value
	 *
	 */
	public static Integer getInteger(String pNumber, UserFormatsBean pUserFormatsBean) {
		if (pNumber == null || pNumber.trim().length() == 0) {
			return null;
		}
		Integer lOutput = null;
		try {
			pNumber = pNumber.replace(",", "");
			lOutput = new Integer(pNumber);
		} catch (Exception lException) {
			lOutput = null;
		}
		return lOutput;
	}

	/**
	 * Returns the Integer Wrapper for a number.
	 *
	 * @param pNumber Number to be converted into Integer
	 *
	 * @param pDecimalSeparator Decimal separator used in the number
	 *
	 * @param pThousandSeparator Thousand separator used in the number
	 *
	 * @return the converted int value
	 *
	 */
	public static Integer getInteger(String pNumber, String pDecimalSeparator, String pThousandSeparator) {
		if (pNumber == null) {
			return null;
		}
		Integer lOutput = null;

		// Call method to parse the number properly.
		pNumber = getNumber(pNumber, pDecimalSeparator, pThousandSeparator);

		pNumber = pNumber.trim();
		if (pNumber.length() > 0) {
			lOutput = new Integer(pNumber);
		} else {
			lOutput = null;
		}
		return lOutput;
	}

	/**
	 * Returns the primitive double for a number.
	 *
	 * @param pNumber Number to be converted into double
	 *
	 * @param pUserFormatsBean UserFormatsBean
	 *
	 * @return the converted double value or 0.0 if the value passed is
	 * 'null'
	 *
	 */
	public static double getDoublePrim(String pNumber, UserFormatsBean pUserFormatsBean) {
		if (pNumber == null) {
			return 0.0;
		}
		double lOutput = 0.0;

		try {
			// Double.parseDouble ignores surrounding whitespace. Unparsable text gives 0.0.
			lOutput = Double.parseDouble(pNumber);
		} catch (Exception lException) {
			lOutput = 0.0;
		}

		return lOutput;
	}

	/**
	 * Returns the Double Wrapper for a number.
	 *
	 * @param pNumber Number to be converted into Double
	 *
	 * @param pUserFormatsBean UserFormatsBean
	 *
	 * @return the converted double value
	 *
	 */
	public static Double getDouble(String pNumber, UserFormatsBean pUserFormatsBean) {
		if (pNumber == null || pNumber.trim().length() == 0) {
			return null;
		}
		Double lOutput = null;
		try {
			pNumber = pNumber.replace(",", "");
			lOutput = new Double(pNumber);
		} catch (Exception lException) {
			lOutput = null;
		}
		return lOutput;
	}

    /**
     * Returns a BigDecimal for a number.
     *
     * @param pNumber String which is to be converted.
     *
     * @param pUserFormatsBean UserFormatsBean
     *
     * @return A bigdecimal for the number string
     */
    public static BigDecimal getBigDecimal(String pNumber, UserFormatsBean pUserFormatsBean) {
        if (pNumber == null || pNumber.trim().length() == 0) {
            return null;
        }
        BigDecimal lOutput = null;
        try {
            // BigDecimal keeps the written scale, so "1,000.50" becomes 1000.50 with scale 2.
            pNumber = pNumber.replace(",", "");
            lOutput = new BigDecimal(pNumber);
        } catch (Exception lException) {
            lOutput = null;
        }
        return lOutput;
    }

	/**
	 * Returns the Double Wrapper for a number.
	 *
	 * @param pNumber Number to be converted into Double
	 *
	 * @param pDecimalSeparator Decimal separator used in the number
	 *
	 * @param pThousandSeparator Thousand separator used in the number
	 *
	 * @return the converted double value
	 *
	 */
	public static Double getDouble(String pNumber, String pDecimalSeparator, String pThousandSeparator) {
		if (pNumber == null) {
			return null;
		}

		Double lOutput = null;

		// Call method to parse the number properly.
		pNumber = getNumber(pNumber, pDecimalSeparator, pThousandSeparator);

		pNumber = pNumber.trim();
		// The same rules apply as for getLong: no digits gives null, and text such as "1.2.3"
		// throws NumberFormatException.
		if (pNumber.length() > 0) {
			lOutput = new Double(pNumber);
		} else {
			lOutput = null;
		}
		return lOutput;
	}

	/**
	 * Returns the converted float object
	 *
	 * @param pNumber Number object to be converted into float
	 *
	 * @param pUserFormatsBean UserFormatsBean
	 *
	 * @return the converted float value or 0.0 if the value passed is 'null'
	 *
	 */
	public static float getFloat(String pNumber, UserFormatsBean pUserFormatsBean) {
		if (pNumber == null) {
			return 0.0f;
		}

		float lOutput = 0.0f;
		try {
			lOutput = Float.parseFloat(pNumber);
		} catch (Exception lException) {
			lOutput = 0.0f;
		}

		return lOutput;
	}

	/**
	 * Returns the Float Wrapper for a number.
	 *
	 * @param pNumber Number to be converted into Float
	 *
	 * @param pDecimalSeparator Decimal separator used in the number
	 *
	 * @param pThousandSeparator Thousand separator used in the number
	 *
	 * @return the converted float value
	 *
	 */
	public static Float getFloat(String pNumber, String pDecimalSeparator, String pThousandSeparator) {
		if (pNumber == null) {
			return null;
		}

		Float lOutput = null;

		// Call method to parse the number properly.
		pNumber = getNumber(pNumber, pDecimalSeparator, pThousandSeparator);

		pNumber = pNumber.trim();
		if (pNumber.length() > 0) {
			lOutput = new Float(pNumber);
		} else {
			lOutput = null;
		}
		return lOutput;
	}

	/**
	 * Trims the String, and if its blank returns null otherwise returns the String.
	 *
	 * @param pString The String on which this action is to be done
	 *
	 * @param pUserFormatsBean UserFormatsBean
	 *
	 * @return returns the String if it's not blank, else returns null
	 *
	 */
	public static String getString(String pString, UserFormatsBean pUserFormatsBean) {
		return getString(pString, true);
	}

	/**
	 * Trims the String, and if its blank returns null otherwise returns the String.
	 *
	 * @param pString The String on which this action is to be done
	 *
	 * @param pTrim flag indicating if trimming is required
	 *
	 * @return returns the String if it's not blank, else returns null
	 *
	 */
	public static String getString(String pString, boolean pTrim) {
		// Returns null for null and for empty text. With pTrim false, an all-blank string still
		// has length and comes back unchanged.
		if (pString == null) {
			return pString;
		}

		if (pTrim) {
			pString = pString.trim();
		}

		if (pString.length() > 0) {
			return pString;
		} else {
			return null;
		}
	}

    /**
     * Get the string array trimmed depending on the parameter
     *
     * @param pString String array parameter
     *
     * @param pTrim flag indicating if trimming is required
     *
     * @return the string array trimmed
     */
    public static String[] getStringArray(String[] pString, boolean pTrim) {
        if (pString == null) {
            return pString;
        }

        // Entries are replaced in place, so the caller's array is changed and then returned.
        for (int lIndex = 0; lIndex < pString.length; lIndex++) {
            pString[lIndex] = getString(pString[lIndex], pTrim);
        }

        return pString;
    }

	/**
	 * Return the given date string converted to date object
	 *
	 * @param pDate date string
	 *
	 * @param pFormat the format of pDate string
	 *
	 * @return date in java.sql.Date format
	 *
	 */
	public static java.sql.Date getDate(String pDate, String pFormat) {
		// Splits both the string and the format into tokens and pairs them in order, without
		// SimpleDateFormat. Components the format lacks default to 1900, January, day 1, 00:00:00.
		// Returns null for null, blank or out-of-range input, and for a day the month does not
		// have.
		String[] lDate;
		String[] lFormat;
		int lCount = 0;
		int lDateCount = 0;
		int lYear = 1900;
		int lMonth = 0;
		int lDay = 1;
		int lHour = 0;
		int lMinute = 0;
		int lSecond = 0;
		int lMilliSecond = 0;
		String lAMPM = null;

		java.sql.Date lOutDate = null;
		DateFormatSymbols lDateFormatSymbols;

		if (pDate != null) {
			lDateFormatSymbols = new DateFormatSymbols();
			lAMPM = null;
			lDateFormatSymbols.getAmPmStrings();
			lYear = 1900;
			lMonth = 0;
			lDay = 1;

			lHour = 0;
			lMinute = 0;
			lSecond = 0;
			lMilliSecond = 0;
			lOutDate = null;
			// Trimming also keeps a trailing blank away from the one-character look-ahead in
			// parseDate1.
			pDate = pDate.trim();
			if (pDate.length() > 0) {
				// Parse date string using different Delimiters

				lDate = parseDate1(pDate);
				// Parse date format using  the format string
				lFormat = parseFormat(pFormat);

				// Extract the components of the date string and put them in
				// the appropriate place for later use to set the calendar
				while (lFormat[lCount] != null) {
					// Each recognised format token consumes the next date token, while
					// unrecognised or empty tokens consume nothing. The loop ends at the first
					// null slot in the format array. With "dd/MM/yyyy", "05/03/10" gives day 5,
					// month 2 (0-based) and year 2010.
					if (lFormat[lCount].equals("yyyy") || lFormat[lCount].equals("yy")) {
						lYear = getYear(lDate[lDateCount++]);
					} else if (lFormat[lCount].equals("MM") || lFormat[lCount].equals("MMM") ||
							lFormat[lCount].equals("MMMM")) {
						lMonth = getMonth(lDate[lDateCount++]);
					} else if (lFormat[lCount].equals("dd")) {
						lDay = getDay(lDate[lDateCount++]);
					} else if (lFormat[lCount].equals("hh") || lFormat[lCount].equals("HH")) {
						lHour = getHour(lDate[lDateCount++]);
					} else if (lFormat[lCount].equals("mm")) {
						lMinute = getMinute(lDate[lDateCount++]);
					} else if (lFormat[lCount].equals("ss")) {
						lSecond = getSecond(lDate[lDateCount++]);
					} else if (lFormat[lCount].equals("SS")) {
						lMilliSecond = getMilliSecond(lDate[lDateCount++]);
					} else if (lFormat[lCount].equals("a")) {
						lAMPM = getAMPM(lDate[lDateCount++]);
					}
					lCount = lCount + 1;
				}

				// Determine the am/pm to be set
				lAMPM = getCorrectAMPM(lHour, lAMPM);
				// Invalid components were marked with -1
				if (lYear > 0 && lMonth >= 0 && lDay >= 1 && lHour >= 0 &&
					lMinute >= 0 && lSecond >= 0 && lMilliSecond >= 0) {
					// Convert the hour to 24-hour form
					if (lAMPM != null && lAMPM.equalsIgnoreCase("PM") && lHour <= 11) {
						// Only hours 1 to 11 are shifted, so 12 PM stays 12 and an hour already
						// above 12 is left as it is.
						lHour = lHour + 12;
					} else if (lAMPM != null && lAMPM.equalsIgnoreCase("AM") && lHour == 12) {
						lHour = 0;
					}
					// Check for valid Days in the Month

					if (isDayValid(lYear, lMonth, lDay)) {
						// Get instance of calendar
						Calendar lCalendar = Calendar.getInstance();

						// Clearing first zeroes the fields set() does not touch, such as
						// milliseconds, which would otherwise keep the current time's value.
						lCalendar.clear();
						// Set the calendar with the values extracted from
						// the date string
						lCalendar.set(lYear, lMonth, lDay, lHour, lMinute, lSecond);
						lCalendar.set(Calendar.MILLISECOND, lMilliSecond);
						// Return time in java.sql.Date format
						lOutDate = new java.sql.Date(lCalendar.getTime().getTime());
						return lOutDate;
					}
				}
			}
		}
		return lOutDate;
	}

	/**
	 * Turns a locale-formatted number into text the Java number parsers accept. The decimal
	 * separator becomes '.', thousand separators are dropped, and any character outside
	 * "-()0123456789" is dropped. Only the first character of each separator is read, so neither
	 * separator may be empty. With "." and ",", "(1,234.50)" becomes "-1234.50".
	 */
	private static String getNumber(String pNumber, String pDecimalSeparator, String pThousandSeparator) {
		// Parse the number for decimal and thousand
		// separators and return the correct string
		String lNumber = new String("");

		int lCount = 0;
		for (lCount = 0; lCount < pNumber.length(); lCount++) {
			// The decimal separator is tested first, so if both separators are the same character
			// it is read as a decimal point.
			if (pNumber.charAt(lCount) == pDecimalSeparator.charAt(0)) {
				lNumber = lNumber + ".";
			} else if (pNumber.charAt(lCount) == pThousandSeparator.charAt(0)) {
				lNumber = lNumber + "";
			} else {
				if (isNumeric(String.valueOf(pNumber.charAt(lCount)))) {
					// A minus is kept only as the first or last character and is always moved to
					// the front, so "12-" becomes "-12". A minus anywhere else is dropped.
					if (pNumber.charAt(lCount) == '-') {
						if (lCount == 0 || lCount == pNumber.length() - 1) {
							lNumber = "-" + lNumber;
						}
					} else if (pNumber.charAt(lCount) != '+') {
						if (pNumber.charAt(lCount) == '(') {
							// A leading '(' counts as a minus only when the string also ends with
							// ')'. The closing ')' itself is never copied.
							if (lCount == 0 && pNumber.charAt(pNumber.length() - 1) == ')') {
								lNumber = "-" + lNumber;
							}
						} else if (pNumber.charAt(lCount) != ')' || lCount != pNumber.length() - 1) {
							lNumber = lNumber + pNumber.charAt(lCount);
						}
					}
				}
			}
		}
		return lNumber;
	}

	/**
	 * Two-digit years pivot at 80: 1 to 79 map to 2001 to 2079 and 80 to 99 map to 1980 to 1999.
	 * 100 and above are kept as they are. Zero, negatives and non-numeric text give -1.
	 */
	private static int getYear(String pYear) {
		int lYear;
		if (isNumeric(pYear)) {
			lYear = new Integer(pYear).intValue();
			if (lYear > 0) {
				if (lYear >= 0 && lYear <= 79) {
					lYear = 2000 + lYear;
				} else if (lYear < 100) {
					lYear = 1900 + lYear;
				}
			} else {
				lYear = -1;
			}
		} else {
			lYear = -1;
		}
		return lYear;
	}

	/**
	 * Returns a 0-based month, or -1. Numbers are 1-based, so "3" gives 2. Names are matched
	 * case-insensitively against the default locale's full month names first, then its short
	 * names.
	 */
	private static int getMonth(String pMonth) {
		DateFormatSymbols lDateFormatSymbols = new DateFormatSymbols();
		String[] lLongMonths = lDateFormatSymbols.getMonths();
		String[] lShortMonths = lDateFormatSymbols.getShortMonths();

		int lMonth;
		if (isNumeric(pMonth)) {
			lMonth = new Integer(pMonth).intValue();
			lMonth--;

			if (lMonth < 0 || lMonth > 11) {
				lMonth = -1;
			}
		} else {
			int lCount = 0;
			// Try matching with long month string
			for (lCount = 0; lCount < 12; lCount++) {
				if (lLongMonths[lCount].equalsIgnoreCase(pMonth)) {
					break;
				}
			}

			if (lCount == 12) {
				// Now try matching with short month string
				for (lCount = 0; lCount < 12; lCount++) {
					if (lShortMonths[lCount].equalsIgnoreCase(pMonth)) {
						break;
					}
				}
			}

			// Return correct value
			if (lCount == 12) {
				lMonth = -1;
			} else {
				lMonth = lCount;
			}
		}

		return lMonth;
	}


	/**
	 * Accepts 0 to 31 here. getDate rejects 0, and isDayValid checks the real length of the month.
	 */
	private static int getDay(String pDay) {
		int lDay;
		if (isNumeric(pDay)) {
			lDay = new Integer(pDay).intValue();
			if (lDay < 0 || lDay > 31) {
				lDay = -1;
			}
		} else {
			lDay = -1;
		}
		return lDay;
	}

	/**
	 * Accepts 0 to 23, and anything else gives -1, which makes getDate return null. Null means the
	 * component is absent and gives 0.
	 */
	private static int getHour(String pHour) {
		int lHour;
		if (pHour != null) {
			if (isNumeric(pHour)) {
				lHour = new Integer(pHour).intValue();
				if (lHour < 0 || lHour > 23) {
					lHour = -1;
				}
			} else {
				lHour = -1;
			}
		} else {
			lHour = 0;
		}
		return lHour;
	}

	private static int getMinute(String pMinute) {
		int lMinute;
		if (pMinute != null) {
			if (isNumeric(pMinute)) {
				lMinute = new Integer(pMinute).intValue();
				if (lMinute < 0 || lMinute > 59) {
					lMinute = -1;
				}
			} else {
				lMinute = -1;
			}
		} else {
			lMinute = 0;
		}
		return lMinute;
	}

	private static int getSecond(String pSecond) {
		int lSecond;
		if (pSecond != null) {
			if (isNumeric(pSecond)) {
				lSecond = new Integer(pSecond).intValue();
				if (lSecond < 0 || lSecond > 59) {
					lSecond = -1;
				}
			} else {
				lSecond = -1;
			}
		} else {
			lSecond = 0;
		}
		return lSecond;
	}

	/**
	 * Accepts 0 to 999. Any other value gives -1 and makes getDate return null.
	 */
	private static int getMilliSecond(String pMilliSecond) {
		int lMilliSecond;
		if (pMilliSecond != null) {
			if (isNumeric(pMilliSecond)) {
				lMilliSecond = new Integer(pMilliSecond).intValue();
				if (lMilliSecond < 0 || lMilliSecond > 999) {
					lMilliSecond = -1;
				}
			} else {
				lMilliSecond = -1;
			}
		} else {
			lMilliSecond = 0;
		}
		return lMilliSecond;
	}

	/**
	 * Compares with the default locale's AM/PM markers and returns "AM" or "PM". No match gives
	 * null, which leaves getCorrectAMPM to decide from the hour.
	 */
	private static String getAMPM(String pAMPM) {
		if (pAMPM == null) {
			return pAMPM;
		}
		pAMPM = pAMPM.trim();

		DateFormatSymbols lDateFormatSymbols = new DateFormatSymbols();
		String[] lAMPMStrings = lDateFormatSymbols.getAmPmStrings();
		// Test for AM
		if (pAMPM.equalsIgnoreCase(lAMPMStrings[0])) {
			return "AM";
		} else if (pAMPM.equalsIgnoreCase(lAMPMStrings[1])) {
			return "PM";
		} else {
			return null;
		}
	}

	// Parse the date string for different delimiters
	private static String[] parseDate1(String pDate) {
		// Ends a token at every character outside A-Z and 0-9, and upper-cases letters, so
		// "12-mar-2010" gives "12", "MAR", "2010". Consecutive delimiters leave empty tokens. The
		// array holds 20 tokens.
		String lAllowedChars = new String("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
		String lTempChar;
		String[] lDate;
		int lStringsCount = 0;
		int lCount = 0;
		boolean lIsNumeric, lIsAlpha;


		lDate = new String[20];
		lDate[lStringsCount] = new String("");
		// Check if the first character belongs to a numeric or alphabetic
		// value and based on it set the flag to be used by the loop
		// ahead, so that a string is determined properly
		// The flags record the kind of token being built. Whenever a token ends they are reset
		// from the following character.
		lIsNumeric = isNumeric(String.valueOf(pDate.charAt(lCount)));
		lIsAlpha = isAlpha(String.valueOf(pDate.charAt(lCount)));

		// Loop over the input string
		for (lCount = 0; lCount < pDate.length(); lCount++) {
			// Get the uppercase of the character
			lTempChar = String.valueOf(pDate.charAt(lCount)).toUpperCase();
			// If the character is not a valid character for strings,
			// mark the end of the current string
			if (lAllowedChars.indexOf(lTempChar) >= 0) {
				// If alphabet and current char is alphabet or number and
				// current char is numeric, add value to current string
				if ((lIsAlpha && isAlpha(lTempChar)) ||
					lIsNumeric && isNumeric(lTempChar)) {
					lDate[lStringsCount] = lDate[lStringsCount] + lTempChar;
				} else {
					lStringsCount = lStringsCount + 1;
					lDate[lStringsCount] = lTempChar;
					lIsNumeric = isNumeric(String.valueOf(pDate.charAt(lCount)));
					lIsAlpha = isAlpha(String.valueOf(pDate.charAt(lCount)));
				}
			} else {
				lStringsCount = lStringsCount + 1;
				lDate[lStringsCount] = new String();
				if (lCount + 1 < pDate.length()) {
					lIsNumeric = isNumeric(String.valueOf(pDate.charAt(lCount + 1)));
					lIsAlpha = isAlpha(String.valueOf(pDate.charAt(lCount + 1)));
				}
			}
		}
		return lDate;
	}

	/**
	 * Splits the format into runs of the letters yMdhHmsSa, and any other character ends a token,
	 * so "MM-dd-yyyy" gives "MM", "dd", "yyyy". Letters are not split from each other, so
	 * "yyyyMMdd" becomes one token that getDate does not recognise.
	 */
	private static String[] parseFormat(String pFormat) {
		String lAllowedCharacters = new String("yMdhHmsSa");
		String lTempChar;
		String[] lFormat;
		int lStringsCount = 0;
		int lCount = 0;

		lFormat = new String[20];
		lFormat[lStringsCount] = new String("");

		// Loop over the format string
		for (lCount = 0; lCount < pFormat.length(); lCount++) {
			lTempChar = String.valueOf(pFormat.charAt(lCount));
			// If the character is not a valid format character,
			// mark the end of the current string
			if (lAllowedCharacters.indexOf(lTempChar) >= 0) {
				lFormat[lStringsCount] = lFormat[lStringsCount] + lTempChar;
			} else {
				lStringsCount = lStringsCount + 1;
				lFormat[lStringsCount] = new String();
			}
		}
		return lFormat;
	}

	// Check to see if a string is numeric or not
	public static boolean isNumeric(String pString) {
		String lAllowedCharacters = new String("-()0123456789");
		boolean lIsNumeric = true;
		int lCount = 0;

		if (pString == null || pString.length() == 0) {
			return false;
		}
		for (lCount = 0; lCount < pString.length(); lCount++) {
			if (lAllowedCharacters.indexOf(pString.charAt(lCount)) < 0) {
				lIsNumeric = false;
			}
		}
		return lIsNumeric;
	}

	// Check to see if a string is alphabetic or not
	public static boolean isAlpha(String pString) {
		String lAllowedCharacters = new String("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		boolean lIsAlpha = true;
		int lCount = 0;

		for (lCount = 0; lCount < pString.length(); lCount++) {
			if (lAllowedCharacters
				.indexOf(String.valueOf(pString.charAt(lCount))
							  .toUpperCase()) < 0) {
				lIsAlpha = false;
			}
		}
		return lIsAlpha;
	}

	// Check to see if the values of month and day are valid or not
	private static boolean isDayValid(int pYear, int pMonth, int pDay) {
		boolean lIsDayValid = false;
		int lNumberOfDays = getDaysInMonth(pYear, pMonth);

		if (pDay <= lNumberOfDays && pDay > 0) {
			lIsDayValid = true;
		} else {
			lIsDayValid = false;
		}

		return lIsDayValid;
	}

	/**
	 * Without a marker, hours 0 to 11 count as AM and 12 to 23 as PM. With a marker, any hour
	 * above 12 forces PM, so "15 AM" is read as 15:00.
	 */
	private static String getCorrectAMPM(int pHour, String pAMPM) {
		String lAMPM = pAMPM;
		if (pAMPM == null) {
			if (pHour > -1 && pHour < 12) {
				lAMPM = new String("AM");
			} else if (pHour > 11 && pHour < 24) {
				lAMPM = new String("PM");
			}
		} else {
			if (pHour > 12) {
				lAMPM = "PM";
			}
		}
		return lAMPM;
	}

	public static String getIndent(int pIndent) {
		String lOutString = new String("");

		// A zero or negative count gives an empty string.
		for (int lCount = 0; lCount < pIndent; lCount++) {
			lOutString += " ";
		}

		return lOutString;
	}

	/**
	 * utility to get the current month end/last date
	 *
	 * @return java.sql.Date returns the current month end/last date
	 *
	 */
	public static java.sql.Date getCurrentMonthLastDate() {
		java.sql.Date lCurrentDate = new java.sql.Date(System.currentTimeMillis());
		Calendar lCalendar = Calendar.getInstance();
		lCalendar.setTime(lCurrentDate);
		// Builds an "M-d-yyyy" string from the current month and its length, such as "2-29-2024",
		// and parses it back with getDate. Calendar months are 0-based, so the text adds 1, while
		// getDaysInMonth takes the 0-based value.
		return getDate((lCalendar.get(Calendar.MONTH) + 1) + "-" +
					   getDaysInMonth(lCalendar.get(Calendar.YEAR), lCalendar.get(Calendar.MONTH)) + "-" +
					   lCalendar.get(Calendar.YEAR), "MM-dd-yyyy");
	}

	/**
	 * Utility to return the no of days in the month for the year passed
	 *
	 * @param pYear the year for which no of days are being calculated
	 *
	 * @param pMonth the month (0 based) for which no of days are to be calculated.
	 *
	 * @return the numbers of days in the month
	 *
	 */
	public static int getDaysInMonth(int pYear, int pMonth) {
		// A month outside 0 to 11 gives 0 days, which makes isDayValid false for every day.
		int lNumberOfDays = 0;

		switch (pMonth) {
		case 0:
		case 2:
		case 4:
		case 6:
		case 7:
		case 9:
		case 11:
			lNumberOfDays = 31;
			break;
		case 1:
			// Gregorian leap rule: century years are leap years only when divisible by 400.
			// February therefore has 29 days in 2000 and 2024 but 28 in 1900.
			if (((pYear % 100) == 0 && (pYear % 400) == 0) || ((pYear % 100) != 0 && (pYear % 4) == 0)) {
				lNumberOfDays = 29;
			} else {
				lNumberOfDays = 28;
			}
			break;
		case 3:
		case 5:
		case 8:
		case 10:
			lNumberOfDays = 30;
			break;
		}
		return lNumberOfDays;
	}

	/**
	 * Returns the current date and time as java.sql.Date.
	 *
	 * @return The current date.
	 */
	public static java.sql.Date getToday() {
		Calendar lCalendar = Calendar.getInstance();
		lCalendar.setTime(new java.sql.Date(System.currentTimeMillis()));
		java.sql.Date lDate = new java.sql.Date(lCalendar.getTime().getTime());
		return lDate;
	}

	/**
	 * Truncates the time of day from the given date.
	 *
	 * @param pDate the date that is to be truncated
	 *
	 * @return the truncated date
	 *
	 */
	public static Timestamp getTruncDate(Timestamp pDate) {
		Calendar lCalendar = Calendar.getInstance();
		lCalendar.setTime(pDate);
		// Midnight is taken in the default time zone of Calendar.getInstance().
		lCalendar.set(Calendar.HOUR_OF_DAY, 0);
		lCalendar.set(Calendar.MINUTE, 0);
		lCalendar.set(Calendar.SECOND, 0);
		lCalendar.set(Calendar.MILLISECOND, 0);
		return new Timestamp(lCalendar.getTimeInMillis());
	}

	/**
	 * Returns java.util.Date for given String and DateFormat
	 *
	 * @param pDate the dates in string format to be converted
	 *
	 * @param pUserFormatsBean UserFormatsBean
	 *
	 * @return the converted java.util.Date
	 *
	 */
	public static Date getUtilDate(String pDate, UserFormatsBean pUserFormatsBean) {
		return getUtilDate(pDate, pUserFormatsBean.getDateFormat());
	}

	/**
	 * Return java.util.Date for the pFormat and PDate String.
	 *
	 * @param pDate the dates in string format to be converted
	 *
	 * @param pFormat the date format
	 *
	 * @return the converted java.util.Date
	 *
	 */
	public static Date getUtilDate(String pDate, String pFormat) {
		if (pDate == null) {
			return null;
		}

		java.util.Date lDate = null;
		// Also lenient. Only a ParseException turns into null.
		SimpleDateFormat lFormatter = new SimpleDateFormat();
		lFormatter.applyPattern(pFormat);
		try {
			lDate = lFormatter.parse(pDate);
		} catch (ParseException lParseException) {
			lDate = null;
		}
		return lDate;
	}

	/**
	 * Returns java.sql.Timestamp for given date String and UserFormatsBean
	 *
	 * @param pDate the dates in string format to be converted
	 *
	 * @param pUserFormatsBean UserFormatsBean
	 *
	 * @return java.sql.Timestamp object which has been initialized with the converted java.sql.Date
	 *
	 */
	public static Timestamp getDate(String pDate, UserFormatsBean pUserFormatsBean) {
		return getTimestamp(pDate, pUserFormatsBean.getDateFormat());
	}

	/**
	 * Returns java.sql.Timestamp for given time String and UserFormatsBean
	 *
	 * @param pDate the dates in string format to be converted
	 *
	 * @param pUserFormatsBean UserFormatsBean
	 *
	 * @return java.sql.Timestamp object which has been initialized with the converted java.sql.Time
	 *
	 */
	public static Timestamp getTime(String pDate, UserFormatsBean pUserFormatsBean) {
		return getTimestamp(pDate, pUserFormatsBean.getTimeFormat());
	}

	/**
	 * Returns java.sql.Timestamp for given date & time String and UserFormatsBean
	 *
	 * @param pDate the dates in string format to be converted
	 *
	 * @param pUserFormatsBean UserFormatsBean
	 *
	 * @return java.sql.Timestamp object which has been initialized with the converted java.sql.DateTime
	 *
	 */
	public static Timestamp getDateTime(String pDate, UserFormatsBean pUserFormatsBean) {
		return getTimestamp(pDate, pUserFormatsBean.getDateTimeFormat());
	}

	/**
	 * Return the given date string converted to date object
	 *
	 * @param pDate String representing the date
	 *
	 * @param pFormat Format of the date string
	 *
	 * @return java.sql.Timestamp, java.sql.Timestamp for pDate String
	 *
	 */
	public static Timestamp getTimestamp(String pDate, String pFormat) {
		if (pDate == null) {
			return null;
		}

		Timestamp lDate = null;
		SimpleDateFormat lFormatter = new SimpleDateFormat();
		// Non-lenient parsing rejects out-of-range fields, so "02/30/2020" with "MM/dd/yyyy" gives
		// null instead of rolling into March.
		lFormatter.setLenient(false);
		lFormatter.applyPattern(pFormat);
		try {

			lDate = new Timestamp(lFormatter.parse(pDate).getTime());
		} catch (ParseException lParseException) {
			lDate = null;
		}
		return lDate;
	}

	/**
	 * Return the given time string converted to time
	 *
	 * @param pDate the dates in string format to be converted
	 *
	 * @param pFormat Format of the date string
	 *
	 * @return java.sql.Time, java.sql.Time for pDate String
	 *
	 */
	public static Time getTime(String pDate, String pFormat) {
		if (pDate == null) {
			return null;
		}

		Time lDate = null;
		SimpleDateFormat lFormatter = new SimpleDateFormat();
		// This formatter stays lenient, so out-of-range fields roll over instead of failing.
		// "25:30" with "HH:mm" gives 01:30 of the following day.
		lFormatter.applyPattern(pFormat);
		try {

			lDate = new Time(lFormatter.parse(pDate).getTime());
		} catch (ParseException lParseException) {
			lDate = null;
		}
		return lDate;
	}

	/**
	 * Returns java.sql.Timestamp representing <strong>pFromDate </strong> plus
	 * <strong>pNoOfDays </strong>
	 *
	 * @param pFromDate java.sql.Timestamp
	 *
	 * @param pNoOfDays number of days to be added
	 *
	 * @return java.sql.Timestamp, representing <strong>pFromDate </strong> plus
	 *			 <strong>pNoOfDays </strong>
	 *
	 */
	public static Timestamp getDate(Timestamp pFromDate, long pNoOfDays) {
		Calendar lCalendar = Calendar.getInstance();
		lCalendar.setTime(pFromDate);
		// The day count is narrowed to int before it is added. Negative counts move backwards.
		lCalendar.add(Calendar.DAY_OF_MONTH, new Long(pNoOfDays).intValue());
		return new Timestamp(lCalendar.getTime().getTime());
	}

	/**
	 * Calculates the number of days between two dates
	 *
	 * @param pFromDate java.sql.Timestamp
	 *
	 * @param pExpiryDate java.sql.Timestamp
	 *
	 * @return  the number of days between two dates
	 *
	 */
	public static long getDays(Timestamp pFromDate, Timestamp pExpiryDate) {
		// Counts whole days by integer division of the millisecond difference, truncated toward
		// zero: 36 hours gives 1 and -36 hours gives -1. The result is negative when pExpiryDate
		// is earlier.
		long lDays = (pExpiryDate.getTime() - pFromDate.getTime()) / (24 * 60 * 60 *
				1000);

		return lDays;
	}

	public static String getUrlString(String pValue) {
		if (pValue == null) {
			return BLANK;
		}

		// Encodes with the platform default charset, and spaces become '+'.
		return URLEncoder.encode(pValue);
	}

	/**
	 * Returns the Object for the given string value and UserFormatsBean.
	 *
	 * @param pString String to be converted to java datatype object
	 *
	 * @param pUserFormatsBean UserFormatsBean
	 *
	 * @param pDataType Datatype of the object
	 *
	 * @return converted object for the string
	 *
	 */
	public static Object getObject(String pString, UserFormatsBean pUserFormatsBean, int pDataType) {
		Object lObject = null;
		// A type code without a case, including the *_PRIM codes, gives null.
		switch (pDataType) {
		case DATATYPE_STRING:
			lObject = getString(pString, pUserFormatsBean);
			break;
		case DATATYPE_LONG:
			lObject = getLong(pString, pUserFormatsBean);
			break;
		case DATATYPE_DOUBLE:
			lObject = getDouble(pString, pUserFormatsBean);
			break;
		case DATATYPE_DATETIME:
			lObject = getDateTime(pString, pUserFormatsBean);
			break;
		case DATATYPE_DATE:
			lObject = getDate(pString, pUserFormatsBean);
			break;
		case DATATYPE_TIME:
			lObject = getTime(pString, pUserFormatsBean);
			break;
         case DATATYPE_BIGDECIMAL:
	    	lObject = getBigDecimal(pString, pUserFormatsBean);
	    	break;
		}
		return lObject;
	}

	/**
	 * Groups the integer part in the Indian style: the last three digits, then pairs, with the
	 * fractional part appended unchanged. For example "1234567.89" becomes "12,34,567.89" and
	 * "12345" becomes "12,345". pAmount must not be null.
	 */
	public static String formatIndian(String pAmount) {
		StringBuilder lBuilder = new StringBuilder();
		String lAmount = pAmount;
		String lDecAmount = null;

		int lDecPos = lAmount.indexOf('.');
		if (lDecPos >= 0) {
			lAmount = pAmount.substring(0, lDecPos);
			lDecAmount = pAmount.substring(lDecPos);
		}

		// Build the grouped digits in reverse: first group of three, then groups of two
		char[] lAmountArray = lAmount.toCharArray();
		int lPtr1 = 0, lPtr2 = 0;
		// Digits are read from the right and appended in reverse. lPtr1 counts the first three
		// digits. lPtr2 then toggles through each following pair, putting a comma before the first
		// digit of each pair.
		for (int i = lAmountArray.length - 1; i >= 0; i--) {
			if (lPtr1 < 3 || lAmountArray[i] == '-') {
				lBuilder.append(lAmountArray[i]);
				lPtr1++;
			} else {
				if (lPtr2 < 2) {
					if (lPtr2 == 0) {
						lBuilder.append(",");
						lBuilder.append(lAmountArray[i]);
						lPtr2++;
					} else {
						lBuilder.append(lAmountArray[i]);
						lPtr2 = 0;
					}
				}
			}
		}
		// The digits are reversed before the fraction is appended, so the fraction keeps its own
		// order.
		lBuilder = lBuilder.reverse();
		if (lDecAmount != null) {
			lBuilder.append(lDecAmount);
		}

		return lBuilder.toString();
	}

	public static void main(String[] arg) {
	}
} // End of class FormatHelper
