package com.meltara.common.utilities;

import java.util.Date;

public class MySqlDBHelper extends DBHelper
{

    /**
     * Method to returna data value in a DB compatible format.
     * @param pDate - date to be converted.
     * @return String - DB compatible date.
     */
    @Override
    public String formatDate(Date pDate)
    {
        if(pDate == null)
        {
            return new String("NULL");
        }
	
	// Every non-null Date, whatever its subclass, is written with date and time to the second, and
	// milliseconds are dropped.
	return new StringBuilder("STR_TO_DATE('")
            .append(FormatHelper.getDisplay("dd-MM-yyyy HH:mm:ss", pDate))
            .append("','%d-%m-%Y %H:%i:%s')").toString();

    }
}
