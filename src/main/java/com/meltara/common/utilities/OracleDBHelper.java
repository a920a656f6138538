package com.meltara.common.utilities;

import java.util.Date;

/**
 * In each branch, the Java display pattern and the SQL mask must name the same fields in the same
 * order.
 */
public class OracleDBHelper extends DBHelper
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
            return new String("NULL");
        }

        // If date value contains timestamp, return DATETIME in Oracle format.
        if (pDate.getClass().getName().endsWith("Timestamp"))
        {
            // Only this branch carries fractional seconds, so its pattern and mask both end with a
            // fraction field.
            return new StringBuilder("TO_TIMESTAMP('")
            .append(FormatHelper.getDisplay("dd-MM-yyyy HH:mm:ss.SSS", pDate))
            .append("','DD-MM-YYYY HH24:MI:SS.FF3')").toString();
        }

        // If date value contains TIME, return TIME in Oracle format.
        else if (pDate.getClass().getName().endsWith("Time"))
        {
            return new StringBuilder("TO_TIMESTAMP('")
            .append(FormatHelper.getDisplay("HH:mm:ss.SSS", pDate))
            .append("','HH24:MI:SS.FF3')").toString();
        }

        // Return date in Oracle format
        else
        {
            // Plain dates use TO_DATE and keep only the day.
            return new StringBuilder("TO_DATE('")
            .append(FormatHelper.getDisplay("dd-MM-yyyy", pDate))
            .append("','DD-MM-YYYY')").toString();

        }
    }
}
