/*
 * Builds, parses and checks otpauth URIs and time-based one-time passwords. generateTotpUri makes
 * a random Base32 key with generateTotpKey and wraps it in a totp URI through getOtpAuthUri, which
 * passes the label and issuer through encodeComponent. parseUri goes the other way: it matches the
 * URI against a pattern, takes out the type, label and query, decodes the name-value pairs into a
 * map and rejects unknown, empty or missing parameters. validateOtp takes a Base32 secret, period,
 * length and algorithm, such as the values parseUri returns, and compares an entered code with
 * codes for the current time and nearby periods. All methods are static and share no state.
 */
package com.meltara.common.otp;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Key;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.lang.StringUtils;

public class TotpUtilities {
    // otp auth types and parameter names
    public static final String TYPE_TOTP = "totp";
    public static final String TYPE_HOTP = "hotp";
    public static final String PARAM_SECRET = "secret";
    public static final String PARAM_ISSUER = "issuer";
    public static final String PARAM_DIGITS = "digits";
    public static final String PARAM_COUNTER = "counter";
    public static final String PARAM_PERIOD = "period";
    public static final String PARAM_ALGORITHM = "algorithm";
    /**
     * Not a query parameter: parseUri rejects it if it appears in the query and uses it only as
     * the map key for the label taken from the URI path.
     */
    public static final String PARAM_ACCOUNTNAME = "accountName";

    // scheme pattern
    private static final String SCHEME_PATTERN = "(otpauth)";
    // otp type pattern (hotp|totp)
    private static final String OTP_TYPE_PATTERN = "(" + TYPE_HOTP + "|" + TYPE_TOTP + ")";
    // account pattern, contains percent encoded issuer (possibly) and account name
    private static final String ACCOUNT_PATTERN = "([^?#]*)";
    // query string, name-value parameters pairs, separated by &
    private static final String QUERY_PATTERN = "([^#]*)";
    // the final pattern
    private static final Pattern OTP_AUTH_URI_PATTERN = Pattern
	    .compile(SCHEME_PATTERN + "://" + OTP_TYPE_PATTERN + "/" + ACCOUNT_PATTERN + "\\?" + QUERY_PATTERN);

    /**
     * Parses the otp auth URI passed in parameters, validates it (according to the protocol) and returns all the
     * parameters as a Map.
     * 
     * @param pUri the otp auth URI
     * @return a map of all the otp auth parameters
     * @throws IllegalArgumentException if the otp auth URI is not an OTP Auth URI according to the protocol
     */
    public static Map<String, String> parseUri(String pUri) {
	// first of all, check against the regular expression
	Matcher lMatcher = OTP_AUTH_URI_PATTERN.matcher(pUri);
	// matches() needs the whole string to fit: the lowercase otpauth scheme, a hotp or totp type,
	// a label without ? or #, a literal ? and a query with no #, so a URI with a fragment or
	// without a query is rejected here.
	if (!lMatcher.matches()) {
	    throw new IllegalArgumentException("[" + pUri + "] is not a valid OTP Auth URI");
	}

	String lAccount = null;
	String lOtpType = null;
	String lQuery = null;

	// final validation (that URI could not check) appends here
	String lSecret = null;
	String lIssuer = null;
	Integer lDigits = null;
	Long lCounter = null;
	Long lPeriod = null;

	try {
	    // java.net.URI splits the same string again: the host is the type, getPath returns the
	    // label already percent-decoded (so "%20" becomes a space) and substring(1) drops the
	    // leading slash, while the query stays raw so each pair can be decoded after splitting on
	    // &.
	    URI lUri = new URI(pUri);
	    lOtpType = lUri.getHost();
	    lAccount = lUri.getPath().substring(1);
	    lQuery = lUri.getRawQuery();
	} catch (URISyntaxException e) {
	    throw new IllegalArgumentException(e);
	}

	if (StringUtils.isBlank(lAccount)) {
	    throw new IllegalArgumentException(
		    "[" + pUri + "] is not a valid otp auth URI: 'account' component is missing!");
	}

	// otp parameters parsing
	Map<String, String> lFinalMap = new HashMap<>();

	// split by &
	String[] lParams = lQuery.split("&");

	for (String lKeyValue : lParams) {
	    // Only the first '=' splits a pair, so "a=b=c" gives the name "a" and the value "b=c"; a
	    // pair without '=' is rejected.
	    int lIdx = lKeyValue.indexOf("=");
	    if (lIdx < 0) {
		throw new IllegalArgumentException(
			"[" + pUri + "] is not a valid otp auth URI: '" + lKeyValue + "' is not a name-value parameter!");
	    }
	    try {
		// Name and value are decoded separately, and a name repeated in the query keeps only its
		// last value because put overwrites.
		lFinalMap.put(URLDecoder.decode(lKeyValue.substring(0, lIdx), "UTF-8"),
			URLDecoder.decode(lKeyValue.substring(lIdx + 1), "UTF-8"));
	    } catch (UnsupportedEncodingException e) {
		// UTF-8 is always supported
	    }
	}

	// final validation (that URI could not check)
	for (Map.Entry<String, String> lQueryParam : lFinalMap.entrySet()) {
	    if (PARAM_SECRET.equals(lQueryParam.getKey())) {
		lSecret = lQueryParam.getValue();
		if (StringUtils.isBlank(lSecret)) {
		    throw new IllegalArgumentException(
			    "[" + pUri + "] is not a valid otp auth URI: 'secret' parameter value is missing!");
		}
	    } else if (PARAM_ISSUER.equals(lQueryParam.getKey())) {
		if (StringUtils.isBlank(lQueryParam.getValue())) {
		    throw new IllegalArgumentException(
			    "[" + pUri + "] is not a valid otp auth URI: 'issuer' parameter value is missing!");
		}
		lIssuer = lQueryParam.getValue();
	    } else if (PARAM_DIGITS.equals(lQueryParam.getKey())) {
		if (StringUtils.isBlank(lQueryParam.getValue())) {
		    throw new IllegalArgumentException(
			    "[" + pUri + "] is not a valid otp auth URI: 'digits' parameter value is missing!");
		}
		lDigits = Integer.valueOf(lQueryParam.getValue());
	    } else if (PARAM_COUNTER.equals(lQueryParam.getKey())) {
		// counter is accepted only in hotp URIs and period only in totp ones; Long.valueOf and
		// Integer.valueOf throw NumberFormatException, itself an IllegalArgumentException, on
		// non-numeric values.
		if (!TYPE_HOTP.equals(lOtpType)) {
		    throw new IllegalArgumentException("[" + pUri
			    + "] is not a valid otp auth URI: 'counter' is not a valid hotp parameter!");
		}
		if (StringUtils.isBlank(lQueryParam.getValue())) {
		    throw new IllegalArgumentException(
			    "[" + pUri + "] is not a valid otp auth URI: 'counter' parameter value is missing!");
		}
		lCounter = Long.valueOf(lQueryParam.getValue());
	    } else if (PARAM_PERIOD.equals(lQueryParam.getKey())) {
		if (!TYPE_TOTP.equals(lOtpType)) {
		    throw new IllegalArgumentException("[" + pUri
			    + "] is not a valid otp auth URI: 'period' is not a valid totp parameter!");
		}
		if (StringUtils.isBlank(lQueryParam.getValue())) {
		    throw new IllegalArgumentException(
			    "[" + pUri + "] is not a valid otp auth URI: 'period' parameter value is missing!");
		}
		lPeriod = Long.valueOf(lQueryParam.getValue());
	    } else if (PARAM_ALGORITHM.equals(lQueryParam.getKey())) {
		// The algorithm value is checked for presence only and stays in the map as written.
		if (StringUtils.isBlank(lQueryParam.getValue())) {
		    throw new IllegalArgumentException(
			    "[" + pUri + "] is not a valid otp auth URI: 'algorithm' parameter value is missing!");
		}
	    } else {
		// Any other name, accountName included, ends parsing.
		throw new IllegalArgumentException(
			"[" + pUri + "] is not a valid otp auth URI: '" + lQueryParam.getKey() + "' is not a supported parameter!");
	    }
	}

	// Required after the loop: secret and digits for both types, counter for hotp, period for
	// totp; issuer and algorithm are optional.
	if (lSecret == null) {
	    throw new IllegalArgumentException(
		    "[" + pUri + "] is not a valid otp auth URI: 'secret' parameter is missing!");
	}

	if (lDigits == null) {
	    throw new IllegalArgumentException(
		    "[" + pUri + "] is not a valid otp auth URI: 'digits' parameter is missing!");
	}

	if (TYPE_HOTP.equals(lOtpType) && lCounter == null) {
	    throw new IllegalArgumentException(
		    "[" + pUri + "] is not a valid otp auth URI: 'counter' parameter is missing!");
	}

	if (TYPE_TOTP.equals(lOtpType) && lPeriod == null) {
	    throw new IllegalArgumentException(
		    "[" + pUri + "] is not a valid otp auth URI: 'period' parameter is missing!");
	}

	// The label is stored as decoded, issuer prefix included, so a label of "Issuer:user" comes
	// back in full.
	lFinalMap.put(PARAM_ACCOUNTNAME, lAccount);

	return lFinalMap;
    }

    /**
     * Writes the type and a label of issuer, an unencoded ':' and the account, then secret and
     * algorithm as given, digits, period and, when an issuer is set, issuer once more. period is
     * always written and counter never, which matches what parseUri requires for the totp type.
     */
    public static String getOtpAuthUri(String pType, String pIssuer, String pAccountName, String pSecret, String pAlgorithm, int pOtpLength, int pExpiryInSeconds) {
	StringBuilder lReturn = new StringBuilder("otpauth://");
	lReturn.append(pType).append("/");
	if (pIssuer != null) {
	    lReturn.append(encodeComponent(pIssuer)).append(":");
	}
	lReturn.append(encodeComponent(pAccountName));
	lReturn.append("?").append(PARAM_SECRET).append("=").append(pSecret);
	lReturn.append("&").append(PARAM_ALGORITHM).append("=").append(pAlgorithm);
	lReturn.append("&").append(PARAM_DIGITS).append("=").append(pOtpLength);
	lReturn.append("&").append(PARAM_PERIOD).append("=").append(pExpiryInSeconds);
	if (pIssuer != null) {
	    lReturn.append("&").append(PARAM_ISSUER).append("=").append(encodeComponent(pIssuer));
	}
	return lReturn.toString();
    }

    private static String encodeComponent(String pValue) {
	try {
	    // URLEncoder uses form encoding and turns spaces into '+'; swapping '+' for "%20" makes
	    // "my key" come out as "my%20key", which the path decoding in parseUri turns back into a
	    // space. A literal '+' in the input is already encoded as "%2B", so the swap leaves it
	    // alone.
	    return URLEncoder.encode(pValue, "UTF-8").replace("+", "%20");
	} catch (UnsupportedEncodingException e) {
	    // UTF-8 is always supported
	    throw new IllegalStateException(e);
	}
    }

    public static String generateTotpKey(String pAlgorithm) throws Exception {
	KeyGenerator lKeyGenerator = KeyGenerator.getInstance(pAlgorithm);
	// 160 bits give a 20-byte key, which Base32 encodes as exactly 32 characters without padding;
	// getInstance throws for an unknown algorithm name and the exception goes to the caller.
	lKeyGenerator.init(160);
	Key lSecretKey = lKeyGenerator.generateKey();
	Base32 lBase32 = new Base32();
	return lBase32.encodeAsString(lSecretKey.getEncoded());
    }

    public static boolean validateOtp(String pSecretKey, int pExpiryInSeconds, int pOtpLength, String pAlgorithm, int pOtpToleranceCount, String pInputOtp) {

	try {
	    // Any exception from building the generator, decoding the key or generating a code ends in
	    // the catch below, so a bad algorithm name or key just gives false.
	    TimeBasedOneTimePasswordGenerator lTotpGenerator = new TimeBasedOneTimePasswordGenerator(pExpiryInSeconds, TimeUnit.SECONDS, pOtpLength, pAlgorithm);
	    Base32 lBase32 = new Base32();
	    byte[] lBytes = lBase32.decode(pSecretKey);
	    // SecretKeySpec wraps the decoded bytes as they are; "RAW" is only the algorithm name the
	    // key reports.
	    SecretKey lSecretKey = new SecretKeySpec(lBytes, "RAW");

	    long lCurrentTime = System.currentTimeMillis();

	    // array of the instants, we can try to OTP against (nominal, and tolerance)
	    long[] lCheckTimes = new long[2 * pOtpToleranceCount + 1];
	    int lIndex = 0;
	    // nominal

	    lCheckTimes[lIndex++] = lCurrentTime;
	    // tolerance

	    for (int lPtr = 1; lPtr <= pOtpToleranceCount; lPtr++) {
		// With tolerance n the array holds 2n+1 instants in the order now, now-1 period, now+1
		// period, now-2 periods and so on; with n=1 and 30 s that is now, now-30000 ms and
		// now+30000 ms. A tolerance of 0 checks only the current instant, and a negative one makes
		// the array size negative and the method return false.
		lCheckTimes[lIndex++] = lCurrentTime - (pExpiryInSeconds * (lPtr * 1000));
		lCheckTimes[lIndex++] = lCurrentTime + (pExpiryInSeconds * (lPtr * 1000));
	    }

	    // we simply have to compare the input OTP with nominal or tolerance ones.
	    for (int lPtr = 0; lPtr < lCheckTimes.length; lPtr++) {
		long lTime = lCheckTimes[lPtr];
		Date lDateTime = new Date(lTime);
		int lOtp = lTotpGenerator.generateOneTimePassword(lSecretKey, lDateTime);
		// Left-padding restores leading zeros, so 1234 with length 6 becomes "001234" and the
		// input must include them; a null input never matches.
		String lStrOtp = StringUtils.leftPad(String.valueOf(lOtp), pOtpLength, "0");
		if (lStrOtp.equals(pInputOtp)) {
		    return true;
		}
	    }
	    return false;

	} catch (Exception e) {
	    return false;
	}
    }

    /**
     * A fresh key is made on each call and appears only inside the returned URI; the "secret"
     * entry from parseUri gets it back for validateOtp.
     */
    public static String generateTotpUri(String pLogin, String pIssuer, String pAlgorithm, int pOtpLength, int pExpiryInSeconds) throws Exception {
	String lSecret = generateTotpKey(pAlgorithm);
	return getOtpAuthUri("totp", pIssuer, pLogin, lSecret, pAlgorithm, pOtpLength, pExpiryInSeconds);
    }
}
