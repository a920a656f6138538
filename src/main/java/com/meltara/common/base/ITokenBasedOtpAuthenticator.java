/*
 * Contract for time-based one-time-password checks: generate returns the code for a stored token
 * key and authenticate tests a user-entered code against that key, both free to throw; the
 * constants name the registry key and the attributes that configure the scheme.
 */
package com.meltara.common.base;

public interface ITokenBasedOtpAuthenticator
{
    public static final String TYPE_TOTP = "totp"; 

    public static final String REGISTRY_2FA_TOKEN = "server.login.2fatoken";

    public static final String ATTRIBUTE_OTPEXPIRYSECONDS = "otpexpiryseconds";
    public static final String ATTRIBUTE_OTPALGORITHM = "otpalgorithm";
    public static final String ATTRIBUTE_ISSUER = "otpissuer";
    public static final String ATTRIBUTE_AUTHCLASS = "otpauthimpl";
    public static final String ATTRIBUTE_OTPLENGTH = "otplength";
    public static final String ATTRIBUTE_OTPTOLERANCECOUNT = "otptolerancecount";

    public boolean authenticate(String pTokenBasedOtpKey, String pUserValidationCode) throws Exception;
    public String generate(String pTokenBasedOtpKey) throws Exception; // return the OTP
}
