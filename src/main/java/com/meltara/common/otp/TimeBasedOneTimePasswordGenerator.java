package com.meltara.common.otp;

import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

/**
 * The TOTP generator TotpUtilities uses, as served by the java-otp library.
 */
public class TimeBasedOneTimePasswordGenerator extends com.eatthepath.otp.TimeBasedOneTimePasswordGenerator {

	public TimeBasedOneTimePasswordGenerator(long pTimeStep, TimeUnit pTimeUnit, int pPasswordLength, String pAlgorithm)
			throws NoSuchAlgorithmException {
		super(pTimeStep, pTimeUnit, pPasswordLength, pAlgorithm);
	}

}
