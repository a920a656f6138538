/*
 * Holds per-session login progress: the domain and login being checked, captcha state, a salt,
 * security-question answers, one-time-password details with send and expiry times, a token flag
 * and a failed count. It is a plain mutable holder with no validation. ReAuthHandler reads only
 * its salt, from the session attribute loginContext, and then discards the whole context. is2FaSet
 * reports whether any second factor has been filled in.
 */
package com.meltara.common.user.bean;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LoginContextBean {

	private String domain;
	private String login;
	private boolean captcha;
	private String captchaText;
	/**
	 * ReAuthHandler passes this to checkPassword; it is null when never set.
	 */
	private String salt;
	private List<String[]> questionAnswers;
	private String otp;
	private String otpEmail;
	private String otpMobile;
	/**
	 * The OTP times and counts are primitives, so an unset value reads as 0 rather than null.
	 */
	private long otpExpiryTimestamp;
	private long otpLastSendTimestamp;
	private int otpSendCount;
	private boolean token;
	private int failedCount;
	private boolean twoFaSettingsMissing;
	private boolean restrictedLogin;

	public LoginContextBean() {
		super();
	}

	/**
	 * All other fields keep Java defaults: null, false or zero.
	 */
	public LoginContextBean(String pDomain, String pLogin) {
		super();
		this.domain = pDomain;
		this.login = pLogin;
	}

	public String getDomain() {
		return domain;
	}

	public String getLogin() {
		return login;
	}

	public boolean isCaptcha() {
		return captcha;
	}

	public String getCaptchaText() {
		return captchaText;
	}

	public String getSalt() {
		return salt;
	}

	public List<String[]> getQuestionAnswers() {
		return questionAnswers;
	}

	public String getOtp() {
		return otp;
	}

	public String getOtpEmail() {
		return otpEmail;
	}

	public String getOtpMobile() {
		return otpMobile;
	}

	public long getOtpExpiryTimestamp() {
		return otpExpiryTimestamp;
	}

	public long getOtpLastSendTimestamp() {
		return otpLastSendTimestamp;
	}

	public int getOtpSendCount() {
		return otpSendCount;
	}

	public boolean isToken() {
		return token;
	}

	public int getFailedCount() {
		return failedCount;
	}

	public boolean isRestrictedLogin() {
		return restrictedLogin;
	}

	public boolean isTwoFaSettingsMissing() {
		return twoFaSettingsMissing;
	}

	public void setDomain(String pDomain) {
		this.domain = pDomain;
	}

	public void setLogin(String pLogin) {
		this.login = pLogin;
	}

	public void setCaptcha(boolean pCaptcha) {
		this.captcha = pCaptcha;
	}

	public void setCaptchaText(String pCaptchaText) {
		this.captchaText = pCaptchaText;
	}

	public void setSalt(String pSalt) {
		this.salt = pSalt;
	}

	public void setQuestionAnswers(List<String[]> pQuestionAnswer) {
		this.questionAnswers = pQuestionAnswer;
	}

	public void setOtp(String pOtp) {
		this.otp = pOtp;
	}

	public void setOtpEmail(String pOtpEmail) {
		this.otpEmail = pOtpEmail;
	}

	public void setOtpMobile(String pOtpMobile) {
		this.otpMobile = pOtpMobile;
	}

	public void setOtpExpiryTimestamp(long pOtpExpiryTimestamp) {
		this.otpExpiryTimestamp = pOtpExpiryTimestamp;
	}

	public void setOtpLastSendTimestamp(long pOtpLastSendTimestamp) {
		this.otpLastSendTimestamp = pOtpLastSendTimestamp;
	}

	public void setOtpSendCount(int pOtpSendCount) {
		this.otpSendCount = pOtpSendCount;
	}

	public void setToken(boolean pToken) {
		this.token = pToken;
	}

	public void setFailedCount(int pFailedCount) {
		this.failedCount = pFailedCount;
	}

	public void setRestrictedLogin(boolean pRestrictedLogin) {
		this.restrictedLogin = pRestrictedLogin;
	}

	public void setTwoFaSettingsMissing(boolean pTwoFaSettingsMissing) {
		this.twoFaSettingsMissing = pTwoFaSettingsMissing;
	}

	/**
	 * True when at least one factor is present: a non-empty question list, an OTP that is not
	 * blank, or the token flag. Because && binds tighter than ||, the null check guards only the
	 * isEmpty call. For example, an empty list, an OTP of a single space and token false give
	 * false, since StringUtils.isNotBlank treats whitespace-only text as blank.
	 */
	public boolean is2FaSet() {
		if (this.questionAnswers != null && !this.questionAnswers.isEmpty() || StringUtils.isNotBlank(this.otp)
				|| this.token) {
			return true;
		}

		return false;
	}
}
