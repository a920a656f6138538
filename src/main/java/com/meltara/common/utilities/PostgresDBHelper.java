package com.meltara.common.utilities;

import java.util.Date;

/**
 * In each branch, the Java display pattern and the SQL mask must list the same fields in the same
 * order.
 */
public class PostgresDBHelper extends DBHelper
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

        // If date value contains timestamp, return DATETIME in Postgres format.
        if (pDate.getClass().getName().endsWith("Timestamp"))
        {
            // The value is kept to the second, and fractional seconds are not carried.
            return new StringBuilder("TO_TIMESTAMP('")
            .append(FormatHelper.getDisplay("dd-MM-yyyy HH:mm:ss", pDate))
            .append("','DD-MM-YYYY HH24:MI:SS')").toString();
        }

        // If date value contains TIME, return TIME in Postgres format.
        else if (pDate.getClass().getName().endsWith("Time"))
        {
            return new StringBuilder("TO_TIMESTAMP('")
            .append(FormatHelper.getDisplay("HH:mm:ss", pDate))
            .append("','HH24:MI:SS')::TIME").toString();
        }

        else
        {
            // Any other Date, including java.util.Date, keeps only the day.
            return new StringBuilder("TO_DATE('")
            .append(FormatHelper.getDisplay("dd-MM-yyyy", pDate))
            .append("','DD-MM-YYYY')").toString();
        }
    }
}
