/*
 * Re-checks a user's credentials, sent as request headers, before a command runs. The constructor
 * reads messages and limits from the registry once and uses built-in defaults for any that are
 * missing. reAuthenticate then decrypts the login id, looks up the user through
 * AuthenticationHandler and checks the user's status. It takes any salt held in the session's
 * login context, then verifies the password. Failed attempts are counted and saved through
 * updateUserBeanForFailedLogin, which writes both the database and the in-memory AppUser table;
 * reaching the limit suspends the user. A correct password is still refused when a change is
 * forced or the password has passed its expiry period.
 */
package com.meltara.common.user;

import com.meltara.common.base.CommandConfig;
import com.meltara.common.base.CommandContext;
import com.meltara.common.base.CommandException;
import com.meltara.common.base.CommonDAO;
import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.user.bean.LoginContextBean;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;
import com.meltara.common.utilities.EncryptionUtilsRSA;

import java.sql.Connection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class ReAuthHandler {

	public static final Logger logger = Logger.getLogger(ReAuthHandler.class);

	public static final String HEADER_LOGINID = "LoginId";

	public static final String HEADER_PASSWORD = "Password";

	protected String invalidLoginIdMessage;

	protected String invalidPasswordMessage;

	protected String maxPassAttemptsMessage;

	protected String userDisabledMessage;

	/**
	 * Failed-password count at which the user is suspended; the default is 3, so the third wrong
	 * password in a row disables the account.
	 */
	protected int maxFailedLoginAttempts;

	/**
	 * Days a password stays valid, counted from its last update or, failing that, from when the
	 * record was created; the default is 14.
	 */
	protected int passwordExpiryPeriod;

	/**
	 * Each registry lookup that returns null is replaced by a fixed default, so all six fields are
	 * set once construction finishes.
	 */
	public ReAuthHandler() {
		super();
		this.invalidLoginIdMessage = RegistryHelper.getInstance().getString("server.login.logininvalid");

		if (this.invalidLoginIdMessage == null) {
			this.invalidLoginIdMessage = "Invalid Login Id/Password";
		}

		this.invalidPasswordMessage = RegistryHelper.getInstance().getString("server.login.passwordinvalid");

		if (this.invalidPasswordMessage == null) {
			this.invalidPasswordMessage = "Invalid Login Id/Password";
		}

		this.maxPassAttemptsMessage = RegistryHelper.getInstance().getString("server.login.maxfailedattemptsmessage");

		if (this.maxPassAttemptsMessage == null) {
			this.maxPassAttemptsMessage = "User has been disabled due to incorrect password attempts";
		}

		this.userDisabledMessage = RegistryHelper.getInstance().getString("server.login.userdisabled");

		if (this.userDisabledMessage == null) {
			this.userDisabledMessage = "User has been disabled.";
		}

		Long lLong = null;

		lLong = RegistryHelper.getInstance().getLong("server.login.maxfailedattempts");
		this.maxFailedLoginAttempts = lLong == null ? 3 : lLong.intValue();

		lLong = RegistryHelper.getInstance().getLong("server.login.passwordexpiryperiod");
		this.passwordExpiryPeriod = lLong == null ? 14 : lLong.intValue();
	}

	/**
	 * Returns the user bean whose credentials match the LoginId and Password headers; on any
	 * failure it throws CommandException carrying the configured message.
	 */
	public IUserBean reAuthenticate(CommandContext pCommandContext, CommandConfig pCommandConfig, IUserBean pLoggedInUserBean) throws Exception {
		IUserBean lUserBean = null;
		HttpServletRequest lRequest = pCommandContext.getServletRequest();
		String lLoginId = lRequest.getHeader(HEADER_LOGINID);
		logger.info("lLoginId = " + lLoginId);
		String lPassword = lRequest.getHeader(HEADER_PASSWORD);

		// The login id header is RSA-decrypted from Base64 before the lookup; the password header
		// is passed to checkPassword exactly as received.
		lLoginId = EncryptionUtilsRSA.getInstance().decryptB64Coded(lLoginId);

		lUserBean = AuthenticationHandler.getInstance().getUserBean(pCommandContext, lLoginId);

		if (lUserBean == null) {
			throw new CommandException(this.invalidLoginIdMessage);
		}

		// Any status other than active is refused before the password is checked, so a disabled
		// user's failed count does not grow; the stored reason is appended when present.
		if (lUserBean.getStatus().intValue() != IUserBean.STATUS_ACTIVE) {
			throw new CommandException(
					this.userDisabledMessage + " " + (lUserBean.getReason() == null ? "" : lUserBean.getReason()));
		}

		String lSalt = null;
		HttpSession lHttpSession = lRequest.getSession();
		// The salt comes from the session attribute loginContext. The context is removed and the
		// session invalidated, so a later request in that session cannot reuse the salt. Without a
		// context the salt stays null.
		LoginContextBean lLoginContextBean = (LoginContextBean) lHttpSession.getAttribute("loginContext");

		if (lLoginContextBean != null) {
			lSalt = lLoginContextBean.getSalt();
			lHttpSession.removeAttribute("loginContext");
			lHttpSession.invalidate();
		}

		// A null stored count is treated as zero.
		int lFailedCount = lUserBean.getFailedLoginCount() == null ? 0 : lUserBean.getFailedLoginCount().intValue();

		if (!AuthenticationHandler.getInstance().checkPassword(lUserBean, lPassword, 1, lSalt)) {
			String lErrorMessage = this.invalidPasswordMessage;

			lFailedCount++;
			lUserBean.setFailedLoginCount(new Long((long) lFailedCount));

			// With the default limit of 3, a user whose stored count is 2 fails once more: the
			// count becomes 3, status is set to 2 (the value of STATUS_SUSPENDED) and the reason
			// records the max-attempts message.
			if (lFailedCount >= this.maxFailedLoginAttempts) {
				lErrorMessage = this.maxPassAttemptsMessage;
				lUserBean.setStatus(new Long(2L));
				lUserBean.setReason(lErrorMessage);
			}

			// The new count and any status change are saved before throwing, so the failure is
			// recorded even though the call ends in an exception.
			updateUserBeanForFailedLogin(lUserBean);

			throw new CommandException(lErrorMessage);
		}

		if (lFailedCount > 0) {
			// Password was matching, but failure count was there earlier
			lUserBean.setFailedLoginCount(null);
			// Setting null resets the counter; a user with no earlier failures causes no write at
			// all.
			updateUserBeanForFailedLogin(lUserBean);
		}

		// The record's creation time is used when the password has never been updated.
		Date lPasswordChangeDate = lUserBean.getPasswordUpdatedAt1();

		if (lPasswordChangeDate == null) {
			lPasswordChangeDate = lUserBean.getRecordCreateTime();
		}

		// With the default period of 14, if getDayDiff returns 13 the user passes, and if it
		// returns 14 the check fails.
		int lDaysSincePasswordChange = CommonUtilities.getDayDiff(lPasswordChangeDate,
				new Date(System.currentTimeMillis()));

		// A forced password change or an expired password both fail re-authentication
		if (!lUserBean.isForcePasswordChange() && lDaysSincePasswordChange < this.passwordExpiryPeriod) {
			return lUserBean;
		}

		// A forced change and an expired password both report this same message.
		throw new CommandException("Password has expired");
	}

	/**
	 * Writes the bean to the database and to the in-memory AppUser table, committing the database
	 * first. On any error both are rolled back and the exception is rethrown to the caller.
	 */
	private void updateUserBeanForFailedLogin(IUserBean pUserBean) throws Exception {
		Connection lConnection = null;
		MemoryDBConnection lMemoryDBConnection = null;

		try {
			lConnection = DBHelper.getInstance().getConnection();
			// Auto-commit is turned off on both connections, so the two writes are committed or
			// rolled back as one step.
			lConnection.setAutoCommit(false);
			lMemoryDBConnection = MemoryDBManager.getInstance().getConnection();
			lMemoryDBConnection.setAutoCommit(false);

			CommonDAO lAppUserDAO = AuthenticationHandler.getInstance().getAppUserDAO();

			lAppUserDAO.update(lConnection, pUserBean);
			// The same bean goes to the in-memory AppUser table, so its row matches what was just
			// written to the database.
			lMemoryDBConnection.selectSingleRowForUpdate("AppUser", pUserBean);

			lConnection.commit();
			lMemoryDBConnection.commitTransaction();
		} catch (Exception lException) {
			if (lConnection != null) {
				lConnection.rollback();
			}

			if (lMemoryDBConnection != null) {
				lMemoryDBConnection.rollbackTransaction();
			}

			throw lException;
		} finally {
			if (lConnection != null) {
				lConnection.close();
			}
		}
	}
}
