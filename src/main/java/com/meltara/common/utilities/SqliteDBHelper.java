package com.meltara.common.utilities;

import java.util.Date;

/**
 * Dates are written as quoted text, year first, so values in the same format sort correctly as
 * text.
 */
public class SqliteDBHelper extends DBHelper
{
    /**
     * Method to return a data value in a DB compatible format.
     * @param pDate - date to be converted.
     * @return String - DB compatible date.
     */
    @Override
    public String formatDate(Date pDate)
    {
        // If data value is null, return NULL.
        if (pDate == null)
        {
            // NULL is left unquoted so the result can go straight into SQL text.
            return new String("NULL");
        }

        // If date value contains timestamp, return DATETIME in SQLite format.
        if (pDate.getClass().getName().endsWith("Timestamp"))
        {
            // The value is kept to the second, and fractional seconds are dropped.
            return new StringBuilder("'")
            .append(FormatHelper.getDisplay("yyyy-MM-dd HH:mm:ss", pDate))
            .append("'").toString();
        }

        // If date value contains TIME, return TIME in SQLite format.
        else if (pDate.getClass().getName().endsWith("Time"))
        {
            return new StringBuilder("'")
            .append(FormatHelper.getDisplay("HH:mm:ss", pDate))
            .append("'").toString();
        }

        // Return date in SQLite format
        else
        {
            // Any other Date, including java.util.Date, keeps only the day.
            return new StringBuilder("'")
            .append(FormatHelper.getDisplay("yyyy-MM-dd", pDate))
            .append("'").toString();
        }
    }
}
