/*
 * Carries a command failure as an error code plus message, with an optional wrapped exception.
 * Codes index ERROR_MESSAGES, where slot 0 is blank; constructors that take only a code fill the
 * message from that table. getMessage is overridden to return the stored message rather than one
 * passed to Exception.
 */
package com.meltara.common.base;

import com.meltara.common.utilities.CommonUtilities;

public class CommandException extends Exception
{
    public static final int INVALID_COMMAND= 1;

    public static final int LOGIN_REQUIRED = 2;

    public static final int MANDATORY_PARAM_MISSING = 3;

    public static final int ACCESS_DENIED = 4;

    /**
     * Indexed by error code; a $ marks where a value is placed by the String[] constructor.
     */
    public static final String[] ERROR_MESSAGES =
            {"",
             "Invalid Command",
             "Not Logged in",
             "Mandatory parameter $ missing",
             "Access Denied"};

    private static final String BLANK = "";


    private int errorCode;

    private  String errorMessage;

    private Exception exception;

    public CommandException(int pErrorCode)
    {
        errorCode = pErrorCode;
        // Codes at or past the end of the table get a blank message instead of an index error.
        if (errorCode >= ERROR_MESSAGES.length)
        {
            errorMessage = BLANK;
        }
        else
        {
            errorMessage = ERROR_MESSAGES[errorCode];
        }
        exception = null;
    }

    public CommandException(int pErrorCode,String pErrorMessage)
    {
        errorCode = pErrorCode;
        errorMessage = pErrorMessage;
        exception = null;
    }

    public CommandException(String pErrorMessage)
    {
        // Code -1 marks a message that has no table entry.
        errorCode = -1;
        errorMessage = pErrorMessage;
        exception = null;
    }

    /**
     * Each piece of the template is followed by the value at the same index; pieces after the last
     * value are appended as they are. The wrapped exception stays null.
     */
    public CommandException(int pErrorCode,String[] pValues)
    {
        errorCode = pErrorCode;
        if (errorCode >= ERROR_MESSAGES.length)
        {
            errorMessage = BLANK;
        }
        else
        {
            // Example: code 3 with values {"userId"}; if the split gives "Mandatory parameter "
            // and " missing", the first loop appends the first piece and userId, the second
            // appends " missing", giving "Mandatory parameter userId missing".
            String[] lMessageSplits = CommonUtilities.splitString(ERROR_MESSAGES[errorCode],"$");
            StringBuffer lBuffer = new StringBuffer();
            for(int lPtr=0;lPtr < lMessageSplits.length && lPtr < pValues.length;lPtr++)
            {
                lBuffer.append(lMessageSplits[lPtr]).append(pValues[lPtr]);
            }
            for(int lPtr=pValues.length;lPtr < lMessageSplits.length;lPtr++)
            {
                lBuffer.append(lMessageSplits[lPtr]);
            }
            errorMessage = lBuffer.toString();
        }
    }

    public CommandException(Exception pException)
    {
        // Code 0 here, with the message copied from the wrapped exception.
        errorCode = 0;
        errorMessage = pException.getMessage();
        exception = pException;
    }

    public CommandException(int pErrorCode,String pErrorMessage,Exception pException)
    {
        errorCode = pErrorCode;
        errorMessage = pErrorMessage;
        exception = pException;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public Exception getException()
    {
        return exception;
    }

    public String getMessage()
    {
        return getErrorMessage();
    }
}
