package com.meltara.common.utilities;

import java.util.Date;

/**
 * Writes dates as SQL text for HSQLDB. The branch is chosen by class-name suffix, so
 * java.sql.Timestamp and java.sql.Time get their own forms.
 */
public class HSqlDBHelper extends DBHelper
{
    /**
     * Method to returna data value in a DB compatible format.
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

        // If date value contains timestamp, return DATETIME in Oracle format.
        if (pDate.getClass().getName().endsWith("Timestamp"))
        {
            // Fractional seconds are not carried, so the value is kept to the second.
            return new StringBuilder("TO_TIMESTAMP('")
            .append(FormatHelper.getDisplay("dd-MM-yyyy HH:mm:ss", pDate))
            .append("','DD-MM-YYYY HH24:MI:SS')").toString();
        }

        // If date value contains TIME, return TIME in Oracle format.
        else if (pDate.getClass().getName().endsWith("Time"))
        {
            return new StringBuilder("TO_TIMESTAMP('")
            .append(FormatHelper.getDisplay("HH:mm:ss", pDate))
            .append("','HH24:MI:SS')").toString();
        }

        else
        {
            // Any other Date, including java.util.Date, keeps only the day and drops the time of
            // day.
            return new StringBuilder("TO_TIMESTAMP('")
            .append(FormatHelper.getDisplay("dd-MM-yyyy", pDate))
            .append("','DD-MM-YYYY')").toString();
        }
    }
}
