package com.meltara.common.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The class CommonUtilities provides a set of static helper methods used throughout the
 * application: string checks and splitting, null-safe comparison, property bundle lookup,
 * hashing, session key generation and a few date helpers. No method throws a checked exception.
 */
public class CommonUtilities
{
    public static Logger logger = Logger.getLogger(CommonUtilities.class);

    /**
     * Milliseconds in one day, used by getDayDiff.
     */
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

    /**
     * Bytes of randomness in a session key, 128 bits.
     */
    private static final int SESSION_KEY_RANDOM_BYTES = 16;

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Bundles already read from the classpath, keyed by bundle name. Missing bundles are not
     * cached, so a bundle added later is still found.
     */
    private static final ConcurrentHashMap<String, Properties> bundles = new ConcurrentHashMap<String, Properties>();

    private CommonUtilities()
    {
    }

    /**
     * Tells whether the string holds a value. Blank form values are treated as absent.
     *
     * @param pValue the string to check
     *
     * @return true when the string is non-null and not blank
     */
    public static boolean hasValue(String pValue)
    {
        return (pValue != null && pValue.trim().length() > 0);
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not, otherwise equals
     * decides.
     */
    public static boolean compare(Object pFirst, Object pSecond)
    {
        if (pFirst == pSecond)
        {
            return true;
        }
        if (pFirst == null || pSecond == null)
        {
            return false;
        }
        return pFirst.equals(pSecond);
    }

    /**
     * Splits the string on the literal separator (no regular expression, so ".", "|", "^" and "$"
     * split as themselves). Empty fields between separators are kept, because positional fills
     * depend on them: "A||C" gives {"A", "", "C"}. One trailing empty field, from a string ending
     * with the separator, is dropped: "A~B~" gives {"A", "B"} and "A~B~~" gives {"A", "B", ""}.
     * A null or empty string gives an empty array, never null, and no element is ever null. A
     * null or empty separator gives the whole string as the only element.
     *
     * @param pString the string to split
     *
     * @param pSeparator the literal separator
     *
     * @return the fields, never null
     */
    public static String[] splitString(String pString, String pSeparator)
    {
        if (pString == null || pString.length() == 0)
        {
            return new String[0];
        }
        if (pSeparator == null || pSeparator.length() == 0)
        {
            return new String[] { pString };
        }

        ArrayList<String> lFields = new ArrayList<String>();
        int lSeparatorLength = pSeparator.length();
        int lStart = 0;
        int lPos = pString.indexOf(pSeparator, lStart);
        while (lPos >= 0)
        {
            lFields.add(pString.substring(lStart, lPos));
            lStart = lPos + lSeparatorLength;
            lPos = pString.indexOf(pSeparator, lStart);
        }
        // The remainder after the last separator is kept unless it is empty, which happens only
        // when the string ends with the separator.
        if (lStart < pString.length())
        {
            lFields.add(pString.substring(lStart));
        }
        return lFields.toArray(new String[lFields.size()]);
    }

    /**
     * Splits a fixed-width record by the given widths. A record shorter than the widths gives
     * short or empty trailing fields; characters beyond the total width are ignored. A null
     * string gives an empty array, and null widths give the whole string as the only element.
     * No element is ever null.
     *
     * @param pString the record
     *
     * @param pWidths the width of each field
     *
     * @return one element per width, never null
     */
    public static String[] splitString(String pString, int[] pWidths)
    {
        if (pString == null)
        {
            return new String[0];
        }
        if (pWidths == null)
        {
            return new String[] { pString };
        }

        String[] lFields = new String[pWidths.length];
        int lLength = pString.length();
        int lStart = 0;
        int lEnd;
        for (int lPtr = 0; lPtr < pWidths.length; lPtr++)
        {
            lEnd = lStart + Math.max(pWidths[lPtr], 0);
            if (lStart >= lLength)
            {
                lFields[lPtr] = "";
            }
            else
            {
                lFields[lPtr] = pString.substring(lStart, Math.min(lEnd, lLength));
            }
            lStart = lEnd;
        }
        return lFields;
    }

    /**
     * Splits like splitString(String, String) and parses each trimmed field as an int, for
     * example "0,3,5" gives {0, 3, 5}. Blank fields are skipped. A field that is not a number
     * throws NumberFormatException.
     *
     * @return the numbers, never null
     */
    public static int[] splitStringAsInt(String pString, String pSeparator)
    {
        String[] lFields = splitString(pString, pSeparator);
        int[] lValues = new int[lFields.length];
        int lCount = 0;
        for (int lPtr = 0; lPtr < lFields.length; lPtr++)
        {
            String lField = lFields[lPtr].trim();
            if (lField.length() > 0)
            {
                lValues[lCount++] = Integer.parseInt(lField);
            }
        }
        if (lCount < lValues.length)
        {
            int[] lResult = new int[lCount];
            System.arraycopy(lValues, 0, lResult, 0, lCount);
            lValues = lResult;
        }
        return lValues;
    }

    /**
     * Replaces every occurrence of pSearch with pReplacement, literally. A null string gives null,
     * a null or empty search string leaves the string unchanged and a null replacement removes
     * the occurrences.
     */
    public static String replace(String pString, String pSearch, String pReplacement)
    {
        if (pString == null || pSearch == null || pSearch.length() == 0)
        {
            return pString;
        }
        return pString.replace(pSearch, pReplacement == null ? "" : pReplacement);
    }

    /**
     * Loads (once) the classpath resource "pBundle.properties". A bundle name with dots, such as
     * "com.x.Settings", is also looked up as "com/x/Settings.properties", as ResourceBundle
     * would. Returns null when the bundle does not exist or cannot be read.
     */
    private static Properties getBundle(String pBundle)
    {
        if (pBundle == null)
        {
            return null;
        }
        Properties lProperties = bundles.get(pBundle);
        if (lProperties == null)
        {
            lProperties = loadBundle(pBundle + ".properties");
            if (lProperties == null && pBundle.indexOf('.') >= 0)
            {
                lProperties = loadBundle(pBundle.replace('.', '/') + ".properties");
            }
            if (lProperties != null)
            {
                Properties lExisting = bundles.putIfAbsent(pBundle, lProperties);
                if (lExisting != null)
                {
                    lProperties = lExisting;
                }
            }
        }
        return lProperties;
    }

    private static Properties loadBundle(String pResourceName)
    {
        InputStream lInputStream = null;
        ClassLoader lClassLoader = Thread.currentThread().getContextClassLoader();
        if (lClassLoader != null)
        {
            lInputStream = lClassLoader.getResourceAsStream(pResourceName);
        }
        if (lInputStream == null)
        {
            lClassLoader = CommonUtilities.class.getClassLoader();
            if (lClassLoader != null)
            {
                lInputStream = lClassLoader.getResourceAsStream(pResourceName);
            }
            else
            {
                lInputStream = ClassLoader.getSystemResourceAsStream(pResourceName);
            }
        }
        if (lInputStream == null)
        {
            return null;
        }

        Properties lProperties = new Properties();
        try
        {
            lProperties.load(lInputStream);
        }
        catch (Exception lException)
        {
            logger.error("Unable to read property file " + pResourceName, lException);
            lProperties = null;
        }
        finally
        {
            try
            {
                lInputStream.close();
            }
            catch (IOException lIOException)
            {
            }
        }
        return lProperties;
    }

    /**
     * Value of pKey in the classpath bundle pBundle.properties. A missing bundle or key gives
     * null, never an exception.
     */
    public static String getProperty(String pBundle, String pKey)
    {
        if (pKey == null)
        {
            return null;
        }
        Properties lProperties = getBundle(pBundle);
        if (lProperties == null)
        {
            return null;
        }
        return lProperties.getProperty(pKey);
    }

    /**
     * Boolean value of pKey. "Y", "Yes", "true" and "1" (any case) are true; any other value is
     * false. A missing or blank value gives pDefault.
     */
    public static boolean getBooleanProperty(String pBundle, String pKey, boolean pDefault)
    {
        String lValue = getProperty(pBundle, pKey);
        if (!hasValue(lValue))
        {
            return pDefault;
        }
        lValue = lValue.trim();
        return ("Y".equalsIgnoreCase(lValue) || "Yes".equalsIgnoreCase(lValue)
                || "true".equalsIgnoreCase(lValue) || "1".equals(lValue));
    }

    /**
     * Int value of pKey, or pDefault when the value is missing or not a number.
     */
    public static int getIntProperty(String pBundle, String pKey, int pDefault)
    {
        String lValue = getProperty(pBundle, pKey);
        if (!hasValue(lValue))
        {
            return pDefault;
        }
        try
        {
            return Integer.parseInt(lValue.trim());
        }
        catch (NumberFormatException lNumberFormatException)
        {
            logger.warn("Property " + pKey + " of " + pBundle + " is not a number: " + lValue);
            return pDefault;
        }
    }

    /**
     * All keys and values of the bundle, as a copy the caller may change. A missing bundle gives
     * an empty Properties, never null.
     */
    public static Properties getProperties(String pBundle)
    {
        Properties lResult = new Properties();
        Properties lProperties = getBundle(pBundle);
        if (lProperties != null)
        {
            lResult.putAll(lProperties);
        }
        else
        {
            logger.warn("Property file " + pBundle + ".properties not found");
        }
        return lResult;
    }

    /**
     * SHA-256 digest of the UTF-8 bytes of the string, as 64 lowercase hex characters. Null gives
     * null. A client computing a salted challenge must use the same algorithm and encoding.
     */
    public static String encryptSHA(String pString)
    {
        if (pString == null)
        {
            return null;
        }
        try
        {
            MessageDigest lMessageDigest = MessageDigest.getInstance("SHA-256");
            byte[] lDigest = lMessageDigest.digest(pString.getBytes(StandardCharsets.UTF_8));
            return toHex(lDigest);
        }
        catch (NoSuchAlgorithmException lNoSuchAlgorithmException)
        {
            // Every Java platform must support SHA-256, so this cannot happen.
            throw new IllegalStateException(lNoSuchAlgorithmException);
        }
    }

    /**
     * A new login key: the user id and the current time (for uniqueness) and 128 random bits from
     * SecureRandom (so it cannot be guessed), all as lowercase hex, which is safe in a cookie.
     * For example "1f-18f0c2a9b1e-9c0e..." with 32 random hex characters at the end; at most
     * 66 characters.
     */
    public static String generateSessionKey(Long pUserId)
    {
        byte[] lRandomBytes = new byte[SESSION_KEY_RANDOM_BYTES];
        secureRandom.nextBytes(lRandomBytes);

        StringBuilder lSessionKey = new StringBuilder();
        lSessionKey.append(Long.toHexString(pUserId == null ? 0L : pUserId.longValue()));
        lSessionKey.append('-');
        lSessionKey.append(Long.toHexString(System.currentTimeMillis()));
        lSessionKey.append('-');
        lSessionKey.append(toHex(lRandomBytes));
        return lSessionKey.toString();
    }

    private static String toHex(byte[] pBytes)
    {
        char[] lChars = new char[pBytes.length * 2];
        for (int lPtr = 0; lPtr < pBytes.length; lPtr++)
        {
            lChars[lPtr * 2] = HEX_CHARS[(pBytes[lPtr] >> 4) & 0x0F];
            lChars[lPtr * 2 + 1] = HEX_CHARS[pBytes[lPtr] & 0x0F];
        }
        return new String(lChars);
    }

    /**
     * Whole days from pFrom to pTo: the millisecond difference divided by one day, rounded down.
     * A date 13 days and 23 hours back gives 13. The result is negative when pTo is before pFrom,
     * and 0 when either date is null.
     */
    public static int getDayDiff(Date pFrom, Date pTo)
    {
        if (pFrom == null || pTo == null)
        {
            return 0;
        }
        long lDiff = pTo.getTime() - pFrom.getTime();
        return (int) Math.floorDiv(lDiff, MILLIS_PER_DAY);
    }

    /**
     * Today, at midnight local time.
     */
    public static Timestamp getCurrentDate()
    {
        Calendar lCalendar = Calendar.getInstance();
        lCalendar.set(Calendar.HOUR_OF_DAY, 0);
        lCalendar.set(Calendar.MINUTE, 0);
        lCalendar.set(Calendar.SECOND, 0);
        lCalendar.set(Calendar.MILLISECOND, 0);
        return new Timestamp(lCalendar.getTimeInMillis());
    }

    /**
     * Now, to the millisecond.
     */
    public static Timestamp getCurrentDateTime()
    {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * Parses the date string with the format, as FormatHelper.getDate does. Null or invalid input
     * gives null.
     */
    public static java.sql.Date getDate(String pDate, String pFormat)
    {
        return FormatHelper.getDate(pDate, pFormat);
    }

    /**
     * The whole file as UTF-8 text, or null when it cannot be read.
     */
    public static String readFile(String pFileName)
    {
        if (pFileName == null)
        {
            return null;
        }
        try
        {
            return new String(Files.readAllBytes(Paths.get(pFileName)), StandardCharsets.UTF_8);
        }
        catch (Exception lException)
        {
            logger.error("Unable to read file " + pFileName, lException);
            return null;
        }
    }
}
