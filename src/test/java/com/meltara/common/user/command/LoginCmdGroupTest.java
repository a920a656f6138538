/*
 * Drives LoginCmdGroup commands over HTTP through BackEnd.Client against the running back end.
 * Each test creates its own AppUser row with newUser and reloads the AppUser memory table so the
 * back end sees it. Replies are checked as text, "0~" followed by data on success and "1|"
 * followed by a message on refusal. Tests that switch a setting fetch the live LoginCmdGroup by
 * reflection and put the old value back in a finally block. Other helpers read single database
 * values and HTTP session attributes, and StandIns captures the OTP mail and SMS on local servers.
 */
package com.meltara.common.user.command;

import com.meltara.JavaPeer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.meltara.BackEnd;
import com.meltara.common.base.CommandCache;
import com.meltara.common.base.SessionMonitorThread;
import com.meltara.common.io.ManagedThread;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.messaging.EmailSender;
import com.meltara.common.messaging.SMSSender;
import com.meltara.common.user.bean.AppUserBean;
import com.meltara.common.user.bean.SecuritySettingBean;
import com.meltara.common.user.dao.AppUserDAO;
import com.meltara.common.user.dao.SecuritySettingDAO;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;
import com.meltara.common.utilities.EncryptionUtilsRSA;

import groovy.json.JsonSlurper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import stubs.SmsGatewayStub;

import org.junit.jupiter.api.Test;

/** The jobs of LoginCmdGroup over HTTP on the running back end, with users of its own. */
class LoginCmdGroupTest {

	/**
	 * newUser stores the SHA hash of this text as password1, and tests log in with either the
	 * plain text or a salted form of that hash.
	 */
	static final String PASSWORD = "Start@123";

	@Test
	void saltedAndPlainLoginLogoutAndSuspensionAfterFailedPasswords() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		AppUserBean lUser = newUser(1L);
		// substring(2) drops the two-character reply prefix and keeps the salt.
		String lSalt = lClient.cmd("GetSKey").substring(2);
		// After GetSKey, the plain password is refused, while the salted form below is accepted.
		assertEquals("1|Invalid Login Id/Password", lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD));
		// The salted form is the SHA of the stored hash followed by the salt just received.
		String lKey = key(lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1",
				CommonUtilities.encryptSHA(lUser.getPassword1() + lSalt)));
		assertEquals("0~", lClient.cmd("Logout", "LoginKey", lKey));
		// Once logged out, the old key no longer opens a session.
		assertEquals("1|Not Logged in", lClient.cmd("SaveUserInfo", "LoginKey", lKey, "UIContacts", "x"));
		// After logout the plain password is accepted again in the same client.
		key(lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD));

		// the stored hash is no password
		assertEquals("1|Invalid Login Id/Password", lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", lUser.getPassword1()));
		// Counter reads 1 here. Two more wrong passwords follow, and the second of them disables
		// the user.
		assertEquals("1", value("SELECT AUFailedLoginCount FROM appuser WHERE AUId = ?", lUser.getId()));
		lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", "wrong");
		assertEquals("1|User has been disabled due to incorrect password attempts",
				lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", "wrong"));
		// Once disabled, even the right password is refused, and AUStatus reads 2.
		assertTrue(lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD).startsWith("1|User has been disabled."));
		assertEquals("2", value("SELECT AUStatus FROM appuser WHERE AUId = ?", lUser.getId()));
	}

	@Test
	void captchaIsNeededOnceTheFailuresWithoutCaptchaArePassed() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		AppUserBean lUser = newUser(1L);
		LoginCmdGroup lGroup = group();
		// The old count is kept for the finally block. Setting it to 1 lets a single failed login
		// make a captcha necessary.
		int lNoCaptchaCount = lGroup.noCaptchaCount;
		lGroup.enableCaptcha = true;
		lGroup.noCaptchaCount = 1;
		try {
			lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", "wrong");
			HttpResponse<String> lCaptcha = lClient.send("GetCaptcha");
			assertEquals("image/png", lCaptcha.headers().firstValue("Content-Type").get());
			// The body is read as text, and characters 1 to 3 must spell "PNG", as in the
			// signature at the start of every PNG file.
			assertTrue(lCaptcha.body().startsWith("PNG", 1));
			// Without an answer the login fails with a generic error, and with a wrong answer it
			// fails with "Invaid key", so the right password alone is not enough.
			assertEquals("1|Application Error.", lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD));
			assertEquals("1|Invaid key", lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD, "answer", "-"));
			// The session attribute's text starts with "[Answer: ...]". The regex keeps what lies
			// between "Answer: " and the next "]".
			String lAnswer = sessionAttribute(lClient, "simpleCaptcha").replaceAll("^\\[Answer: ([^\\]]*)\\].*", "$1");
			key(lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD, "answer", lAnswer));
		} finally {
			lGroup.enableCaptcha = false;
			lGroup.noCaptchaCount = lNoCaptchaCount;
		}
	}

	@Test
	void changePasswordFollowsThePolicyAndTheHistory() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		AppUserBean lUser = newUser(1L);
		LoginCmdGroup lGroup = group();
		// The mismatch between the new and reentered passwords is reported before the length rule;
		// "N@1" then fails because it has only 3 characters.
		assertEquals("1|New Password and reentered password do not match.", changePassword(lClient, lUser, PASSWORD, "Next@123", "Next@124"));
		assertEquals("1|Password should be minimum 6 characters", changePassword(lClient, lUser, PASSWORD, "N@1", "N@1"));
		// passwordCharSet lists sets from which a password needs at least one character; with only
		// the digits, "Next@abc" is refused. The finally block sets null rather than a saved
		// value.
		lGroup.passwordCharSet = new String[] { "0123456789" };
		try {
			assertEquals("1|Password should contain atleast one character from 0123456789",
					changePassword(lClient, lUser, PASSWORD, "Next@abc", "Next@abc"));
		} finally {
			lGroup.passwordCharSet = null;
		}
		// After Next@123 and then Last@123, going back to Next@123 is refused by the password
		// history.
		assertEquals("0|Password changed successfully", changePassword(lClient, lUser, PASSWORD, "Next@123", "Next@123"));
		assertEquals("0|Password changed successfully", changePassword(lClient, lUser, "Next@123", "Last@123", "Last@123"));
		assertEquals("1|Cannot use last 6 Login passwords", changePassword(lClient, lUser, "Last@123", "Next@123", "Next@123"));
		key(lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", "Last@123"));

		// A wrong old password counts as a failed attempt: the third one disables the user.
		assertEquals("1|Incorrect old password.", changePassword(lClient, lUser, "wrong", "Some@123", "Some@123"));
		changePassword(lClient, lUser, "wrong", "Some@123", "Some@123");
		assertEquals("1|User has been disabled due to incorrect password attempts", changePassword(lClient, lUser, "wrong", "Some@123", "Some@123"));
		assertEquals("2", value("SELECT AUStatus FROM appuser WHERE AUId = ?", lUser.getId()));
	}

	/**
	 * Each call uses a new client and so a new session, yet the third failure still disables the
	 * user, so the count is kept per user, not per session.
	 */
	@Test
	void wrongOldPasswordsFromNewSessionsDisableTheUser() throws Exception {
		AppUserBean lUser = newUser(1L);
		changePassword(BackEnd.client(), lUser, "wrong", "Some@123", "Some@123");
		changePassword(BackEnd.client(), lUser, "wrong", "Some@123", "Some@123");
		assertEquals("1|User has been disabled due to incorrect password attempts", changePassword(BackEnd.client(), lUser, "wrong", "Some@123", "Some@123"));
		assertEquals("2", value("SELECT AUStatus FROM appuser WHERE AUId = ?", lUser.getId()));
	}

	@Test
	void loginForAForcedPasswordChangeOpensNoSession() throws Exception {
		AppUserBean lUser = newUser(1L);
		// The flag only takes effect for the back end after the database update and the reload of
		// the AppUser memory table.
		lUser.setFlags(AppUserBean.FLAG_FORCE_PASSWORD_CHANGE);
		try (Connection lConnection = DBHelper.getInstance().getConnection()) {
			new AppUserDAO().update(lConnection, lUser);
		}
		MemoryDBManager.getInstance().reloadTable("AppUser");
		// Field 7 is where key() finds the session key. Here it is empty, so no session is opened
		// while a password change is forced.
		assertEquals("", BackEnd.client().cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD).split("\\|")[7]);
	}

	@Test
	void changePasswordSecureTakesRsaEncryptedPasswords() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		AppUserBean lUser = newUser(1L);
		EncryptionUtilsRSA lRsa = EncryptionUtilsRSA.getInstance();
		// Plain text cannot be parsed as an encrypted password, so this call is refused.
		assertEquals("1|Error while parsing password.Contact administrator", lClient.cmd("ChangePasswordSecure", "AULoginId", lUser.getLoginId(),
				"AUPassword1Old", PASSWORD, "AUPassword1New", "Next@123", "AUPassword1Reenter", "Next@123"));
		// Each of the three passwords is RSA-encrypted and Base64-coded on its own.
		assertEquals("0|Password changed successfully", lClient.cmd("ChangePasswordSecure", "AULoginId", lUser.getLoginId(),
				"AUPassword1Old", lRsa.encryptB64Coded(PASSWORD), "AUPassword1New", lRsa.encryptB64Coded("Next@123"),
				"AUPassword1Reenter", lRsa.encryptB64Coded("Next@123")));
		key(lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", "Next@123"));
	}

	@Test
	void userInfoIsSavedAndReadBackAfterReAuthentication() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		AppUserBean lUser = newUser(1L);
		String lKey = key(lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD));
		assertEquals("0~", lClient.cmd("SaveUserInfo", "LoginKey", lKey, "UIContacts", "mail@example.com"));
		String lLoginId = EncryptionUtilsRSA.getInstance().encryptB64Coded(lUser.getLoginId());
		// GetUserInfo with only the session key is refused; it also needs the LoginId and Password
		// headers that getUserInfo adds.
		assertTrue(lClient.cmd("GetUserInfo", "LoginKey", lKey).startsWith("1|"));
		assertTrue(getUserInfo(lClient, lKey, lLoginId, PASSWORD).startsWith("0~" + lUser.getId() + "|mail@example.com|"));
		String lSalt = lClient.cmd("GetSKey").substring(2);
		// The re-authentication takes either the plain password or the SHA of the stored hash plus
		// a fresh salt, just as Login does.
		assertTrue(getUserInfo(lClient, lKey, lLoginId, CommonUtilities.encryptSHA(lUser.getPassword1() + lSalt)).startsWith("0~" + lUser.getId()));
		assertEquals("1|Invalid Login Id/Password", getUserInfo(lClient, lKey, lLoginId, "wrong"));
		// A wrong password here counts toward the same failed-login counter as Login.
		assertEquals("1", value("SELECT AUFailedLoginCount FROM appuser WHERE AUId = ?", lUser.getId()));
	}

	@Test
	void idleSessionsAreLoggedOutWithSessionExpiry() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		AppUserBean lUser = newUser(1L);
		SessionMonitorThread lOldMonitor = SessionMonitorThread.getInstance();
		// The property must be set and the singleton cleared before getInstance, so that the new
		// monitor reads an expiry of 1.
		System.setProperty("SessionExpiry", "1");
		SessionMonitorThread.theInstance = null;
		SessionMonitorThread lMonitor = SessionMonitorThread.getInstance();
		try {
			// Waits up to 5 seconds for the new monitor to report that it has started.
			for (int i = 0; i < 50 && lMonitor.getStatus() != ManagedThread.STATUS_STARTED; i++) Thread.sleep(100);
			String lKey = key(lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD));
			long lExpiry = Long.parseLong(lClient.send("SaveUserInfo", "LoginKey", lKey, "UIContacts", "x").headers().firstValue("sessionexpiry").get());
			// The sessionexpiry header is expected about 60000 ms ahead, within a 10 second
			// margin.
			assertTrue(Math.abs(lExpiry - System.currentTimeMillis() - 60000) < 10000);

			// the session has been idle for two minutes: one pass of the monitor logs it out
			Field lField = SessionMonitorThread.class.getDeclaredField("lastActivityTimeHash");
			lField.setAccessible(true);
			((Map<String, Long>) lField.get(lMonitor)).put(lKey, System.currentTimeMillis() - 120000);
			Thread lPass = new Thread(lMonitor::serviceThread);
			// As a daemon thread, the pass cannot keep the JVM alive if it never returns.
			lPass.setDaemon(true);
			lPass.start();
			// Polls for up to 10 seconds until the logout time of this session appears in
			// loginhistory.
			for (int i = 0; i < 100 && value("SELECT LHLogoutTime FROM loginhistory WHERE LHSessionKey = ?", lKey) == null; i++) Thread.sleep(100);
			assertEquals("Session Expired", value("SELECT LHReason FROM loginhistory WHERE LHSessionKey = ?", lKey));
			assertEquals("1|Not Logged in", lClient.cmd("SaveUserInfo", "LoginKey", lKey, "UIContacts", "x"));
		} finally {
			// The new monitor is stopped, the old one is put back and the property is cleared, so
			// later tests run with the default expiry.
			lMonitor.stopThread();
			SessionMonitorThread.theInstance = lOldMonitor;
			System.clearProperty("SessionExpiry");
		}
	}

	@Test
	void twoFactorLoginAsksTheSavedQuestions() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		AppUserBean lUser = newUser(1L);
		LoginCmdGroup lGroup = group();
		lGroup.enable2FA = true;
		try {
			String lKey = key(lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD));
			assertTrue(lClient.cmd("Get2FASecurityMaster", "LoginKey", lKey).contains("\"questionCode\":\"Q1\""));
			assertEquals("1|Invalid Question", lClient.cmd("Save2FaProfile", "LoginKey", lKey, "questions", "NOSUCH", "answers", "x"));
			// Questions and answers are '^'-separated and paired by position: Q1 takes red and Q2
			// takes paris.
			assertEquals("0~", lClient.cmd("Save2FaProfile", "LoginKey", lKey, "questions", "Q1^Q2", "answers", "red^paris", "secretText", "my text"));
			lClient.cmd("Logout", "LoginKey", lKey);

			// Before the password, Get2FAForLogin gives out the secret text and the user type.
			assertEquals("0~{\"secretText\":\"my text\",\"userType\":2}~", lClient.cmd("Get2FAForLogin", "AULoginId", lUser.getLoginId()));
			String lReply = lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD);
			// With a saved profile, Login first returns a JSON list of questions after the "0~"
			// prefix instead of a session. Only one of the two saved questions is asked, so the
			// answer is chosen by its code.
			List<Map<String, String>> lQuestions = (List<Map<String, String>>) ((Map<?, ?>) new JsonSlurper().parseText(lReply.substring(2))).get("questions");
			assertEquals(1, lQuestions.size());
			String lAnswer = "Q1".equals(lQuestions.get(0).get("questionCode")) ? "red" : "paris";
			assertEquals("1|Mismatch in answer.", lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD, "securityAnswers", "blue"));
			key(lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD, "securityAnswers", lAnswer));

			// answers to the questions given out for one account do not log in another
			AppUserBean lOther = newUser(1L);
			lKey = key(lClient.cmd("Login", "AULoginId", lOther.getLoginId(), "AUPassword1", PASSWORD));
			assertEquals("0~", lClient.cmd("Save2FaProfile", "LoginKey", lKey, "questions", "Q1^Q2", "answers", "green^rome"));
			lClient.cmd("Logout", "LoginKey", lKey);
			lReply = lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD);
			lAnswer = lReply.contains("\"Q1\"") ? "red" : "paris";
			assertTrue(lClient.cmd("Login", "AULoginId", lOther.getLoginId(), "AUPassword1", PASSWORD, "securityAnswers", lAnswer).startsWith("0~{\"questions\""));
		} finally {
			lGroup.enable2FA = false;
		}
	}

	@Test
	void twoFactorLoginSendsAnOtpByMailAndSms() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		AppUserBean lUser = newUser(1L);
		LoginCmdGroup lGroup = group();
		int lSleepMinutes = lGroup.otpResendSleepMinutes;
		boolean[] lSwitches = { lGroup.enableOtp, lGroup.otpEmail, lGroup.otpSms };
		// The old switches and sleep are saved for the finally block. A resend sleep of 0 lets
		// ResendOTP send again at once.
		lGroup.enableOtp = lGroup.otpEmail = lGroup.otpSms = true;
		lGroup.otpResendSleepMinutes = 0;
		try (StandIns lStandIns = new StandIns()) {
			String lKey = key(lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD));
			// Question codes "oe" and "om" take the email address and the mobile number as
			// answers. This array is reused with "otp" added by append.
			String[] lContacts = { "questions", "oe^om", "answers", "otp@example.com^9876543210", "LoginKey", lKey };
			// Saving contacts without an OTP sends one to both and is refused, and the next line
			// reads that first mail and SMS.
			assertEquals("1|OTPMISSING", lClient.cmd("Save2FaProfile", lContacts));
			String lOtp = lStandIns.otp(1, "otp@example.com", "9876543210");
			assertEquals("1|Incorrect OTP.", lClient.cmd("Save2FaProfile", append(lContacts, "otp", "x")));
			assertEquals("0~", lClient.cmd("Save2FaProfile", append(lContacts, "otp", lOtp)));
			lClient.cmd("Logout", "LoginKey", lKey);

			assertEquals("0~{\"questions\":[{\"question\":\"Enter One Time Password (OTP)\",\"questionCode\":\"QCODEOTP\"}]}",
					lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD));
			// The login that asked for the OTP sent the second mail and SMS, and ResendOTP must
			// send a third that carries the same OTP.
			lOtp = lStandIns.otp(2, "otp@example.com", "9876543210");
			assertEquals("0|OTP resent successfully", lClient.cmd("ResendOTP", "AULoginId", lUser.getLoginId()));
			assertEquals(lOtp, lStandIns.otp(3, "otp@example.com", "9876543210"));
			assertEquals("1|Incorrect OTP.", lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD, "securityAnswers", "x"));
			key(lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", PASSWORD, "securityAnswers", lOtp));
		} finally {
			lGroup.enableOtp = lSwitches[0];
			lGroup.otpEmail = lSwitches[1];
			lGroup.otpSms = lSwitches[2];
			lGroup.otpResendSleepMinutes = lSleepMinutes;
		}
	}

	@Test
	void generatedOtpResetsPasswordAndTwoFactorProfile() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		// Status 2, unlike the other tests, which all create users with status 1.
		AppUserBean lUser = newUser(2L);
		// Without saved contacts no OTP is sent and no OneTimePasswords row is written.
		assertEquals("1|Please register your contact info. to avail OTP facility.", lClient.cmd("GenerateOTP", "AULoginId", lUser.getLoginId()));
		assertNull(value("SELECT OTPKey FROM OneTimePasswords WHERE OTPAUId = ?", lUser.getId()));
		SecuritySettingBean lSetting = new SecuritySettingBean();
		// The security setting row takes the user's id as its own id.
		lSetting.setId(lUser.getId());
		lSetting.setOtpEmail("reset@example.com");
		lSetting.setOtpMobile("9876543210");
		try (Connection lConnection = DBHelper.getInstance().getConnection()) {
			new SecuritySettingDAO().insert(lConnection, lSetting, true);
		}
		MemoryDBManager.getInstance().reloadTable(SecuritySettingBean.ENTITY_NAME);

		try (StandIns lStandIns = new StandIns()) {
			assertEquals("0~", lClient.cmd("GenerateOTP", "AULoginId", lUser.getLoginId()));
			// The SMS goes to the stored mobile number with a leading 0 added.
			String lOtp = lStandIns.otp(1, "reset@example.com", "09876543210");
			// Example of the checked shape: digit, letter, digit, letter, digit, letter.
			assertTrue(lOtp.matches("[0-9][a-z][0-9][a-z][0-9][a-z]"));
			assertEquals(lOtp, value("SELECT OTPKey FROM OneTimePasswords WHERE OTPAUId = ?", lUser.getId()));
			// A wrong OTP is refused and raises OTPRetryCount to 1.
			assertEquals("1|Invalid OTP ", lClient.cmd("ResetPassword2FA", "AULoginId", lUser.getLoginId(), "OTPKey", "0a0a0a", "Action", "1"));
			assertEquals("1", value("SELECT OTPRetryCount FROM OneTimePasswords WHERE OTPAUId = ?", lUser.getId()));
			assertEquals("0~", lClient.cmd("ResetPassword2FA", "AULoginId", lUser.getLoginId(), "OTPKey", lOtp, "Action", "1",
					"AUPassword1New", "Reset@123", "AUPassword1Reenter", "Reset@123"));
			key(lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", "Reset@123"));

			// A fresh OTP is needed for the second reset, and it arrives as the second mail and
			// SMS.
			lClient.cmd("GenerateOTP", "AULoginId", lUser.getLoginId());
			lOtp = lStandIns.otp(2, "reset@example.com", "09876543210");
			// Action 3 also sets the new password, and afterwards GenerateOTP again finds no
			// contact info, so the saved contacts are gone.
			assertEquals("0~", lClient.cmd("ResetPassword2FA", "AULoginId", lUser.getLoginId(), "OTPKey", lOtp, "Action", "3",
					"AUPassword1New", "Again@123", "AUPassword1Reenter", "Again@123"));
			key(lClient.cmd("Login", "AULoginId", lUser.getLoginId(), "AUPassword1", "Again@123"));
			assertEquals("1|Please register your contact info. to avail OTP facility.", lClient.cmd("GenerateOTP", "AULoginId", lUser.getLoginId()));
		}
	}

	/** A new user with the password PASSWORD, in the database and the AppUser memory table. */
	static AppUserBean newUser(long pStatus) throws Exception {
		AppUserBean lUser = new AppUserBean();
		// The nanoTime suffix keeps login ids distinct between tests and runs.
		lUser.setLoginId("lcg" + System.nanoTime());
		lUser.setPassword1(CommonUtilities.encryptSHA(PASSWORD));
		lUser.setStatus(pStatus);
		lUser.setType(2L);
		lUser.setFlags(0L);
		lUser.setFailedLoginCount(0L);
		lUser.setPasswordUpdatedAt1(new Timestamp(System.currentTimeMillis()));
		try (Connection lConnection = DBHelper.getInstance().getConnection()) {
			new AppUserDAO().insert(lConnection, lUser, true);
		}
		// Without the reload, the back end's in-memory AppUser table would not yet hold the new
		// user.
		MemoryDBManager.getInstance().reloadTable("AppUser");
		return lUser;
	}

	/** The session key of a successful login reply. */
	static String key(String pReply) {
		// Passing the reply as the message shows the refusal text when a login fails.
		assertTrue(pReply.startsWith("0~LoginHistory|"), pReply);
		// Example: in "0~LoginHistory|a|b|c|d|e|f|KEY|..." the split gives KEY at index 7.
		return pReply.split("\\|")[7];
	}

	static String changePassword(BackEnd.Client pClient, AppUserBean pUser, String pOld, String pNew, String pReenter) throws Exception {
		return pClient.cmd("ChangePassword", "AULoginId", pUser.getLoginId(), "AUPassword1Old", pOld, "AUPassword1New", pNew, "AUPassword1Reenter", pReenter);
	}

	/** The LoginCmdGroup the back end runs, whose settings (read from the registry at start) a test may switch. */
	static LoginCmdGroup group() throws Exception {
		// Starting the back end first makes sure the command cache already holds the group.
		BackEnd.start();
		Field lField = CommandCache.class.getDeclaredField("applicationCommandGroups");
		lField.setAccessible(true);
		// The private map is keyed by class name, and the object returned is the one that serves
		// requests, so changes to its fields take effect at once.
		return (LoginCmdGroup) ((Map<?, ?>) lField.get(CommandCache.getInstance())).get(LoginCmdGroup.class.getName());
	}

	static String value(String pSql, Object... pParameters) throws Exception {
		try (Connection lConnection = DBHelper.getInstance().getConnection(); PreparedStatement lStatement = lConnection.prepareStatement(pSql)) {
			// Parameters are bound in order, from 1.
			for (int i = 0; i < pParameters.length; i++) lStatement.setObject(i + 1, pParameters[i]);
			ResultSet lResultSet = lStatement.executeQuery();
			// Null when no row matches as well as when the column is SQL NULL; only the first row
			// is read.
			return lResultSet.next() ? lResultSet.getString(1) : null;
		}
	}

	/** An attribute of the client's HTTP session, as text, read through Tomcat's session manager MBean. */
	static String sessionAttribute(BackEnd.Client pClient, String pName) throws Exception {
		String lSessionId = null;
		// If more than one JSESSIONID cookie is stored, the last one wins; if there is none, the
		// id stays null.
		for (HttpCookie lCookie : ((CookieManager) pClient.http.cookieHandler().get()).getCookieStore().getCookies()) {
			if ("JSESSIONID".equals(lCookie.getName())) lSessionId = lCookie.getValue();
		}
		MBeanServer lServer = ManagementFactory.getPlatformMBeanServer();
		// Takes the first manager registered for the /app context.
		ObjectName lManager = lServer.queryNames(new ObjectName("*:type=Manager,context=/app,*"), null).iterator().next();
		return (String) lServer.invoke(lManager, "getSessionAttribute", new Object[] { lSessionId, pName },
				new String[] { String.class.getName(), String.class.getName() });
	}

	/** GetUserInfo for the session key, with the LoginId and Password headers of the re-authentication. */
	static String getUserInfo(BackEnd.Client pClient, String pKey, String pLoginId, String pPassword) throws Exception {
		// Sends a POST with no body; the session key travels in the URL and the credentials travel
		// in headers.
		return pClient.http.send(HttpRequest.newBuilder(URI.create(pClient.url + "/ControllerServlet?Cmd=GetUserInfo&LoginKey=" + pKey))
				.headers("LoginId", pLoginId, "Password", pPassword, "Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	static String[] append(String[] pNameValues, String... pMore) {
		// copyOf keeps the name-value pairs and pads with nulls, which arraycopy then overwrites
		// with the extra pairs.
		String[] lAll = Arrays.copyOf(pNameValues, pNameValues.length + pMore.length);
		System.arraycopy(pMore, 0, lAll, pNameValues.length, pMore.length);
		return lAll;
	}

	/**
	 * The mail and SMS stand-ins (GreenMail, stubs.SmsGatewayStub) on free ports, with the back end's
	 * EmailSender and SMSSender started again on the shipped settings pointed at them.
	 */
	static class StandIns implements AutoCloseable {
		/**
		 * The original loader, captured before the replacement, reads the shipped settings and is
		 * put back in close.
		 */
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		final GreenMail mail;
		final SmsGatewayStub sms;

		StandIns() throws Exception {
			int lSmtpPort = JavaPeer.freePort(), lSmsPort = JavaPeer.freePort();
			mail = new GreenMail(new ServerSetup(lSmtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
			mail.start();
			sms = SmsGatewayStub.start(lSmsPort);
			// Each settings file is the shipped one with every occurrence of the given text
			// replaced by the new port.
			Map<String, String> lSettings = Map.of("EmailSettings.json", settings("EmailSettings.json", "3025", lSmtpPort),
					"SMSSettings.json", settings("SMSSettings.json", "8089", lSmsPort));
			// the sender threads read their settings through the context class loader of the thread that starts them
			Thread.currentThread().setContextClassLoader(new ClassLoader(loader) {
				public InputStream getResourceAsStream(String pName) {
					return lSettings.containsKey(pName) ? new ByteArrayInputStream(lSettings.get(pName).getBytes(StandardCharsets.UTF_8))
							: super.getResourceAsStream(pName);
				}
			});
			// reloadInstance comes first, then getInstance creates the senders while the replaced
			// loader is set, so they read the rewritten settings.
			EmailSender.reloadInstance();
			SMSSender.reloadInstance();
			EmailSender.getInstance();
			SMSSender.getInstance();
		}

		String settings(String pName, String pPort, int pNewPort) throws Exception {
			// Reads through the original loader, not the replaced one, so the shipped text is
			// always the source.
			return new String(loader.getResourceAsStream(pName).readAllBytes(), StandardCharsets.UTF_8).replace(pPort, String.valueOf(pNewPort));
		}

		/** The OTP of the pCount-th mail and SMS, which must go to pEmail and pMobile and carry the same OTP. */
		String otp(int pCount, String pEmail, String pMobile) throws Exception {
			// Waits up to 20 seconds for pCount mails. Messages pile up over a test, so index
			// pCount-1 is the latest one.
			assertTrue(mail.waitForIncomingEmail(20000, pCount));
			MimeMessage lMail = mail.getReceivedMessages()[pCount - 1];
			assertEquals("[" + pEmail + "]", Arrays.toString(lMail.getAllRecipients()));
			// The OTP is the word after the last " is " and before the final period of the body.
			String lOtp = GreenMailUtil.getBody(lMail).replaceAll(".* is ([0-9a-z]+)\\.$", "$1");
			// Polls the SMS gateway for up to 20 seconds, and the same index rule as for mail
			// applies.
			for (int i = 0; i < 200 && sms.getMessages().size() < pCount; i++) Thread.sleep(100);
			assertEquals(pMobile, sms.getMessages().get(pCount - 1).get("to"));
			assertTrue(sms.getMessages().get(pCount - 1).get("text").endsWith(" is " + lOtp + "."));
			return lOtp;
		}

		public void close() {
			// The senders are reloaded before the original loader is put back, and the two servers
			// are stopped last.
			EmailSender.reloadInstance();
			SMSSender.reloadInstance();
			Thread.currentThread().setContextClassLoader(loader);
			mail.stop();
			sms.stop();
		}
	}
}
