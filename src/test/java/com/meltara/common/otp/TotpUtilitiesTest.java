/*
 * Tests TotpUtilities against an independent RFC 6238 generator: a URI from generateTotpUri is
 * parsed back, and codes computed from its Base32 secret pass validateOtp only within the given
 * step tolerance. The second test feeds parseUri URIs that each break the otpauth rules once and
 * expects IllegalArgumentException.
 */
package com.meltara.common.otp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Key;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.Test;

class TotpUtilitiesTest {

	@Test
	void aGeneratedUriParsesBackAndOnlyCodesWithinTheToleranceValidate() throws Exception {
		String lUri = TotpUtilities.generateTotpUri("alice@example.com", "Meltara", "HmacSHA1", 6, 3600);
		Map<String, String> lParams = TotpUtilities.parseUri(lUri);
		assertEquals("Meltara:alice@example.com", lParams.get(TotpUtilities.PARAM_ACCOUNTNAME));
		assertEquals("3600", lParams.get(TotpUtilities.PARAM_PERIOD));
		String lSecret = lParams.get(TotpUtilities.PARAM_SECRET);
		// 32 Base32 characters carry 32 × 5 = 160 bits, a 20-byte key.
		assertEquals(32, lSecret.length());

		// An authenticator app's codes: RFC 6238 on the Base32 secret, one hour per step here.
		Key lKey = new SecretKeySpec(new Base32().decode(lSecret), "RAW");
		// A one-hour step keeps the current and previous codes stable for the length of the test.
		TimeBasedOneTimePasswordGenerator lApp = new TimeBasedOneTimePasswordGenerator(3600, TimeUnit.SECONDS, 6, "HmacSHA1");
		long lNow = System.currentTimeMillis();
		// %06d restores leading zeros lost in the numeric code, so 42 becomes 000042.
		String lCurrent = String.format("%06d", lApp.generateOneTimePassword(lKey, new Date(lNow)));
		String lPrevious = String.format("%06d", lApp.generateOneTimePassword(lKey, new Date(lNow - 3600000)));
		// Tolerance 0 accepts only the current step and tolerance 1 also the one before, so the
		// code from 3600000 ms earlier passes with 1 and fails with 0.
		assertTrue(TotpUtilities.validateOtp(lSecret, 3600, 6, "HmacSHA1", 0, lCurrent));
		assertTrue(TotpUtilities.validateOtp(lSecret, 3600, 6, "HmacSHA1", 1, lPrevious));
		assertFalse(TotpUtilities.validateOtp(lSecret, 3600, 6, "HmacSHA1", 0, lPrevious));
		// An unknown MAC name yields false rather than an exception.
		assertFalse(TotpUtilities.validateOtp(lSecret, 3600, 6, "NoSuchMac", 1, lCurrent));

		// an issuer with a space is encoded, a missing one leaves the plain account name
		lParams = TotpUtilities.parseUri(TotpUtilities.generateTotpUri("alice@example.com", "Meltara Bank", "HmacSHA1", 6, 30));
		assertEquals("Meltara Bank:alice@example.com", lParams.get(TotpUtilities.PARAM_ACCOUNTNAME));
		assertEquals("Meltara Bank", lParams.get(TotpUtilities.PARAM_ISSUER));
		assertEquals("alice@example.com", TotpUtilities.parseUri(TotpUtilities.generateTotpUri("alice@example.com", null, "HmacSHA1", 6, 30)).get(TotpUtilities.PARAM_ACCOUNTNAME));
	}

	@Test
	void parseUriRejectsUrisAgainstTheProtocol() {
		// In order: totp without period, hotp without counter, totp with a counter, no secret, an
		// unknown parameter, an empty label.
		for (String lUri : new String[] { "otpauth://totp/a?secret=S&digits=6", "otpauth://hotp/a?secret=S&digits=6",
				"otpauth://totp/a?secret=S&digits=6&period=30&counter=1", "otpauth://totp/a?digits=6&period=30",
				"otpauth://totp/a?secret=S&digits=6&period=30&color=red", "otpauth://totp/?secret=S&digits=6&period=30" }) {
			assertThrows(IllegalArgumentException.class, () -> TotpUtilities.parseUri(lUri), lUri);
		}
		assertEquals("7", TotpUtilities.parseUri("otpauth://hotp/a?secret=S&digits=6&counter=7").get(TotpUtilities.PARAM_COUNTER));
	}
}
