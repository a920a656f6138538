/*
 * Handles login sessions, password checks, one-time passwords (OTPs) and login tokens for
 * application users. One shared instance is built by createInstance, either of this class or of a
 * subclass named in parameters or the registry. initialize then fixes the user DAO and bean class
 * names, and probes the bean class for two-login and 2FA support. Session lookups run from a login
 * key (cookie or request parameter) through the in-memory login history table to the in-memory
 * AppUser row. Update methods write the bean through the database DAO first and then copy the
 * changed fields onto the matching memory row. OTPs are saved to the database, sent by SMS and/or
 * email, and later checked against the user's newest record under an expiry time and a retry limit
 * taken from the registry.
 */
package com.meltara.common.user;

import com.meltara.common.base.CommandContext;
import com.meltara.common.base.CommandException;
import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.CommonParameterWrapper;
import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.messaging.EmailSender;
import com.meltara.common.messaging.SMSSender;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.user.bean.I2FAAllowed;
import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.user.bean.IUserBeanAdv;
import com.meltara.common.user.bean.LoginHistoryBean;
import com.meltara.common.user.bean.OneTimePasswordBean;
import com.meltara.common.user.bean.SecuritySettingBean;
import com.meltara.common.user.dao.OneTimePasswordDAO;
import com.meltara.common.user.dao.SecuritySettingDAO;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.EncryptionUtilsRSA;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AuthenticationHandler {
	public static Logger logger = Logger.getLogger(AuthenticationHandler.class);

	/**
	 * Parameter or registry key naming an AuthenticationHandler subclass; when no value is found,
	 * createInstance builds this class itself.
	 */
	public static final String REGISTRY_AUTHENTICATIONHANDLER = "server.login.authenticationhandler";
	public static final String REGISTRY_APPUSERDAO = "server.login.appuserdao";
	public static final String REGISTRY_APPUSERBEAN = "server.login.appuserbean";
	/**
	 * Registry structure read by generateOTP and isValidOTP for the two attributes below; each
	 * value is cast to Long and narrowed to int.
	 */
	public static final String REGISTRY_OPTSETTINGS = "server.login.optsettings";
	public static final String ATTRIBUTE_VALIDITYTIME = "validitytime";
	public static final String ATTRIBUTE_MAXRETRYCOUNT = "maxretrycount";
	
	/**
	 * Volatile so the double-checked locking in createInstance publishes a fully initialized
	 * handler; stays null until a creation succeeds.
	 */
	private static volatile AuthenticationHandler theInstance;

	/**
	 * Both class names are loaded reflectively, and getAppUserDAO creates a fresh DAO from this
	 * name on every call.
	 */
	public String appUserDAOClassName;
	public String appUserBeanClassName;
	/**
	 * True only when the configured bean class implements IUserBeanAdv; getUserBean then retries a
	 * failed lookup on the AULoginId2 column.
	 */
	private boolean isTwoLoginSupported;
	private boolean is2FAAllowedBean;

	/**
	 * generateOTP and generateToken index these with nextInt(26) and nextInt(10), so the array
	 * lengths must stay 26 and 10.
	 */
	private static String[] otpChars = new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
	private static String[] otpNums = new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

	/**
	 * Only the first successful call uses its parameters, and later calls return the same instance
	 * and ignore theirs. If loading, casting or instantiating fails, the error is logged, null is
	 * returned and theInstance stays null, so a later call tries again.
	 */
	public static AuthenticationHandler createInstance(CommonParameterWrapper pParameterWrapper) {
		if (theInstance == null) {
			synchronized (AuthenticationHandler.class) {
				if (theInstance == null) {
					try {
						AuthenticationHandler lAuthenticationHandler = null;
						String lClassName = getParameterAsString(REGISTRY_AUTHENTICATIONHANDLER, pParameterWrapper, null);
						if (lClassName == null) {
							lAuthenticationHandler = new AuthenticationHandler();
						} else {
							Class lClass = Class.forName(lClassName);
							// Needs an accessible no-argument constructor, and the class must
							// extend AuthenticationHandler or the cast throws.
							lAuthenticationHandler = (AuthenticationHandler) lClass.newInstance();
						}
						// initialize runs before the volatile assignment, so no other thread can
						// see a handler whose class names are still unset.
						lAuthenticationHandler.initialize(pParameterWrapper);
						theInstance = lAuthenticationHandler;
					} catch (Exception lException) {
						logger.error("Error while instantiating AuthenticationHandler", lException);
					}
				}
			}
		}
		return theInstance;
	}

	/**
	 * Returns null until createInstance has succeeded once.
	 */
	public static AuthenticationHandler getInstance() {
		return theInstance;
	}

	protected AuthenticationHandler() {
	}

	/**
	 * The bean class is instantiated only to test its interfaces. If it cannot be loaded, both
	 * flags fall back to false and the error is logged rather than thrown.
	 */
	protected void initialize(CommonParameterWrapper pCommonParameterWrapper) {
		appUserDAOClassName = getParameterAsString(REGISTRY_APPUSERDAO, pCommonParameterWrapper, "com.meltara.common.user.dao.AppUserDAO");
		appUserBeanClassName = getParameterAsString(REGISTRY_APPUSERBEAN, pCommonParameterWrapper, "com.meltara.common.user.bean.AppUserBean");
		try {
			Object lObject = Class.forName(appUserBeanClassName).newInstance();
			isTwoLoginSupported = lObject instanceof IUserBeanAdv;
			is2FAAllowedBean = lObject instanceof I2FAAllowed;
		} catch (Exception lException) {
			logger.error("Error in AuthenticationHandler.initialize", lException);
			isTwoLoginSupported = false;
			is2FAAllowedBean = false;
		}
	}

	/**
	 * Lookup order is the wrapper, then the registry, then the default. A value that
	 * CommonUtilities.hasValue rejects counts as absent, so an empty wrapper entry still falls
	 * through to the registry.
	 */
	private static String getParameterAsString(String pParameterName, CommonParameterWrapper pCommonParameterWrapper, String pDefault) {
		String lString = null;
		if (pCommonParameterWrapper != null) {
			lString = pCommonParameterWrapper.getParameter(pParameterName);
		}
		if (!CommonUtilities.hasValue(lString)) {
			lString = RegistryHelper.getInstance().getString(pParameterName);
		}
		if (!CommonUtilities.hasValue(lString)) {
			lString = pDefault;
		}
		return lString;
	}

	/**
	 * Both overloads only find a session key and delegate to the String version.
	 */
	public IUserBean getLoggedInUserBean(HttpServletRequest pRequest) throws Exception {
		return  getLoggedInUserBean(getLoginKey(pRequest));
	}

	public IUserBean getLoggedInUserBean(CommandContext pCommandContext) throws Exception {
		return getLoggedInUserBean(pCommandContext.getSessionKey());
	}

	/**
	 * Returns null when the key is null, when no history row has that LHSessionKey, when the row's
	 * status is not STATUS_SUCCESS_LONG, when a logout time is set, or when no AppUser row matches
	 * the row's AUId. The tables are read directly, without a command's memory connection.
	 */
	public IUserBean getLoggedInUserBean(String pSessionKey) throws Exception {
		if (pSessionKey == null) {
			return null;
		}
		MemoryTable lLoginHistoryTable = MemoryDBManager.getInstance().getTable(LoginHistoryBean.ENTITY_NAME);
		LoginHistoryBean lLoginHistoryBean = (LoginHistoryBean) lLoginHistoryTable.selectSingleRow("LHSessionKey", new String[]{pSessionKey});
		if (lLoginHistoryBean == null || !lLoginHistoryBean.getStatus().equals(LoginHistoryBean.STATUS_SUCCESS_LONG) || lLoginHistoryBean.getLogoutTime() != null) {
			return null;
		}
		MemoryTable lMemoryTable = MemoryDBManager.getInstance().getTable("AppUser");
		IUserBean lUserBeanIdWise = (IUserBean) lMemoryTable.selectSingleRow("AUId", new Long [] {lLoginHistoryBean.getAUId()});
		if (lUserBeanIdWise == null) {
			return null;
		}
		return lUserBeanIdWise;
	}

	/**
	 * Locks and fetches every history row with the same LHAUId as the new bean, deletes them, then
	 * adds the new row. Afterwards the user has exactly one history row, and the removed rows are
	 * returned to the caller.
	 */
	public Vector login(CommandContext pCommandContext, IUserBean pUserBean, LoginHistoryBean pLoginHistoryBean) throws Exception {
		MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();
		Vector lOldRows = lMemoryDBConnection.selectRowForUpdate(LoginHistoryBean.ENTITY_NAME, "LHAUId", pLoginHistoryBean);
		lMemoryDBConnection.deleteRow(LoginHistoryBean.ENTITY_NAME, "LHAUId", pLoginHistoryBean);
		lMemoryDBConnection.addRow(LoginHistoryBean.ENTITY_NAME, pLoginHistoryBean);
		return lOldRows;
	}

	/**
	 * Logout removes the history row matched by LHId instead of stamping a logout time, so
	 * getLoggedInUserBean then finds no row for that session key.
	 */
	public void logout(CommandContext pCommandContext, IUserBean pUserBean, LoginHistoryBean pLoginHistoryBean) throws Exception {
		MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();
		lMemoryDBConnection.deleteRow(LoginHistoryBean.ENTITY_NAME, "LHId", pLoginHistoryBean);
	}

	/**
	 * With a salt, the stored hash plus the salt is hashed again and compared with pPassword,
	 * which must already be that salted hash. For example, stored "h" with salt "s" matches only
	 * SHA("hs"). Without a salt, the plain pPassword is hashed and compared with the stored value.
	 * Two nulls always match, and any pPasswordIndex other than 1 selects password 2.
	 */
	public boolean checkPassword(IUserBean pUserBean, String pPassword, int pPasswordIndex, String pSaltKey) {
		String lDBPassword = pPasswordIndex == 1 ? pUserBean.getPassword1() : pUserBean.getPassword2();
		if (CommonUtilities.hasValue(pSaltKey)) {
			String lEncDBPassword = lDBPassword == null ? null : CommonUtilities.encryptSHA(lDBPassword + pSaltKey);
			return pPassword == null ? lEncDBPassword == null : pPassword.equals(lEncDBPassword);
		}
		String lEncInPassword = pPassword == null ? null : CommonUtilities.encryptSHA(pPassword);
		return lDBPassword == null ? lEncInPassword == null : lDBPassword.equals(lEncInPassword);
	}

	/**
	 * Stores the SHA hash only on the bean; nothing is persisted until updateUserBeanForPassword
	 * or a DAO update runs.
	 */
	public void setPassword(IUserBean pUserBean, String pPassword, int pPasswordIndex) {
		String lEncPassword = pPassword == null ? null : CommonUtilities.encryptSHA(pPassword);
		if (pPasswordIndex == 1) {
			pUserBean.setPassword1(lEncPassword);
		} else {
			pUserBean.setPassword2(lEncPassword);
		}
	}

	/**
	 * Returns null when neither login column matches. A found bean is looked up again by AUId, and
	 * both lookups must return the very same object (identity, not equals); otherwise the memory
	 * indexes disagree and a CommandException is thrown.
	 */
	public IUserBean getUserBean(CommandContext pCommandContext, String pLoginId) throws Exception {
		MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();
		String[] lFilter = new String[] {pLoginId};
		IUserBean lUserBean = (IUserBean) lMemoryDBConnection.selectSingleRow("AppUser", "AULoginId", lFilter);
		if (lUserBean == null && isTwoLoginSupported) {
			lUserBean = (IUserBean) lMemoryDBConnection.selectSingleRow("AppUser", "AULoginId2", lFilter);
		}
		if (lUserBean != null) {
			IUserBean lUserBeanIdWise = (IUserBean) lMemoryDBConnection.selectSingleRow("AppUser", "AUId", new Long [] {lUserBean.getId()});
			if (lUserBeanIdWise == null || lUserBeanIdWise != lUserBean) {
				logger.fatal("Memory DB Corrupt : Mismatch found");
				logger.fatal("Bean login wise : " + lUserBean);
				logger.fatal("Bean id wise : " + lUserBeanIdWise);
				throw new CommandException("Internal application error.Please contact administrator.");
			}
		}
		return lUserBean;
	}
	
	public CommonDAO getAppUserDAO() throws Exception {
		return (CommonDAO) Class.forName(appUserDAOClassName).newInstance();
	}
	
	/**
	 * Records the user as their own updater, writes the bean to the database, then selects the
	 * memory row for update. Unlike the other update methods, no fields are copied onto the
	 * selected row.
	 */
	public void updateUserBeanForFailedLogin(CommandContext pCommandContext, IUserBean pUserBean) throws Exception {
		CommonDAO lIUserDAO = getAppUserDAO();
		pUserBean.setRecordUpdator(pUserBean.getId());
		Connection lConnection = pCommandContext.getConnection(null);
		lIUserDAO.update(lConnection, pUserBean);
		MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();
		lMemoryDBConnection.selectSingleRowForUpdate("AppUser", pUserBean);
	}

	public void updateUserBeanForPassword(CommandContext pCommandContext, IUserBean pUserBean) throws Exception {
		updateUserBeanForPassword(pCommandContext, pUserBean, false);
	}

	/**
	 * Both password timestamps get the same instant. The database update runs before the memory
	 * copy, so the record version copied last is the one the DAO left on pUserBean. The user must
	 * already have a memory row under AUId, because the returned row is used without a null check.
	 */
	public void updateUserBeanForPassword(CommandContext pCommandContext, IUserBean pUserBean, boolean pChangeStatus) throws Exception {
		CommonDAO lIUserDAO = getAppUserDAO();
		pUserBean.setPasswordUpdatedAt1(new Timestamp(System.currentTimeMillis()));
		pUserBean.setPasswordUpdatedAt2(pUserBean.getPasswordUpdatedAt1());
		Connection lConnection = pCommandContext.getConnection(null);
		if (pChangeStatus) {
			pUserBean.setStatus(IUserBean.STATUS_ACTIVE);
		}
		lIUserDAO.update(lConnection, pUserBean);
		MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();
		IUserBean lMemoryUserBean = (IUserBean) lMemoryDBConnection.selectSingleRowForUpdate("AppUser", "AUId", pUserBean);
		lMemoryUserBean.setPassword1(pUserBean.getPassword1());
		lMemoryUserBean.setPassword2(pUserBean.getPassword2());
		if (pChangeStatus) {
			lMemoryUserBean.setStatus(IUserBean.STATUS_ACTIVE);
		}
		lMemoryUserBean.setRecordVersion(pUserBean.getRecordVersion());
	}
	
	/**
	 * Same database-then-memory order as the password update, copying only email, mobile and
	 * record version onto the memory row.
	 */
	public void updateUserBeanForEmailMobile(CommandContext pCommandContext, IUserBean pUserBean, String pEmail, String pMobile) throws Exception {
		CommonDAO lIUserDAO = getAppUserDAO();
		pUserBean.setEmail(pEmail);
		pUserBean.setMobileNumber(pMobile);
		Connection lConnection = pCommandContext.getConnection(null);
		lIUserDAO.update(lConnection, pUserBean);
		MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();
		IUserBean lMemoryUserBean = (IUserBean) lMemoryDBConnection.selectSingleRowForUpdate("AppUser", "AUId", pUserBean);
		lMemoryUserBean.setEmail(pEmail);
		lMemoryUserBean.setMobileNumber(pMobile);
		lMemoryUserBean.setRecordVersion(pUserBean.getRecordVersion());
	}

	/**
	 * The first cookie named "LoginKey" wins. The request parameter is consulted only when that
	 * cookie is missing or has no value, and null is returned when neither exists.
	 */
	public String getLoginKey(HttpServletRequest pRequest) {
		String lLoginKey = null;
		Cookie[] lCookies = pRequest.getCookies();
		int lCookieCnt = lCookies == null ? 0 : lCookies.length;
		for (int lPtr = 0; lPtr < lCookieCnt; lPtr++) {
			if (lCookies[lPtr].getName().equals("LoginKey")) {
				lLoginKey = lCookies[lPtr].getValue();
				break;
			}
		}
		if (!CommonUtilities.hasValue(lLoginKey)) {
			lLoginKey = pRequest.getParameter("LoginKey");
		}
		return lLoginKey;
	}

	/**
	 * The security setting row is keyed by SSId equal to the user id. Its secret and OTP contact
	 * fields are cleared on the locked memory row first and then written to the database. Nothing
	 * happens when the user has no row.
	 */
	public void reset2FA(CommandContext pCommandContext, IUserBean pUserBean) throws Exception {
		SecuritySettingDAO lSecuritySettingDAO = new SecuritySettingDAO();
		Connection lConnection = pCommandContext.getConnection(null);
		MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();
		SecuritySettingBean lSecuritySettingBean = (SecuritySettingBean)lMemoryDBConnection.selectSingleRowForUpdate(SecuritySettingBean.ENTITY_NAME, "SSId", new Long[] {pUserBean.getId()});
		if (lSecuritySettingBean != null) {
			lSecuritySettingBean.setSecretText(null);
			lSecuritySettingBean.setSecretImage(null);
			lSecuritySettingBean.setSecretQuestions(null);
			lSecuritySettingBean.setSecretAnswers(null);
			lSecuritySettingBean.setOtpEmail(null);
			lSecuritySettingBean.setOtpMobile(null);
			lSecuritySettingDAO.update(lConnection, lSecuritySettingBean);
		}
	}

	public boolean is2FAAllowedBean() {
		return is2FAAllowedBean;
	}

	/**
	 * The OTP alternates digit and letter over six characters, for example "3k7a0z", giving 10^3 ×
	 * 26^3 = 17,576,000 values.
	 */
	public String generateOTP(Connection pConnection, Long pUserId) throws SQLException, CommandException {
		Random lRandomChar = new SecureRandom();
		String lOTP = otpNums[lRandomChar.nextInt(10)] + otpChars[lRandomChar.nextInt(26)] + otpNums[lRandomChar.nextInt(10)] + otpChars[lRandomChar.nextInt(26)] + otpNums[lRandomChar.nextInt(10)] + otpChars[lRandomChar.nextInt(26)];

		logger.info("OTP generated for user " + pUserId);
		
		OneTimePasswordBean lOneTimePasswordBean = new OneTimePasswordBean();
		
		lOneTimePasswordBean.setKey(lOTP);
		lOneTimePasswordBean.setAUId(pUserId);
		
		// get expiry time
		int lExipryTimeInMinutes = 5;
		
		// A registry validitytime of 10 gives validTill = now + 10 × 60 × 1000 = now + 600,000 ms;
		// without the setting, 5 minutes apply.
		HashMap lOTPSettings = RegistryHelper.getInstance().getStructure(REGISTRY_OPTSETTINGS);
		if(lOTPSettings != null) {
			Object lValue = lOTPSettings.get(ATTRIBUTE_VALIDITYTIME);
			if(lValue != null) {
				lExipryTimeInMinutes = ((Long) lValue).intValue();
			}
		}
		
		long lTime = System.currentTimeMillis() + (lExipryTimeInMinutes * 60 * 1000);
		Timestamp lValidTill = new Timestamp(lTime);
		lOneTimePasswordBean.setValidTill(lValidTill);
		
		// The retry count starts at zero and is raised by isValidOTP on every failed check.
		lOneTimePasswordBean.setRetryCount(new Long(0));
		
		OneTimePasswordDAO lOneTimePasswordDAO = new OneTimePasswordDAO();
		// Autocommit is switched off before the save and is not restored. When no contact exists,
		// the CommandException is thrown before commit, leaving the saved row uncommitted on the
		// caller's connection.
		pConnection.setAutoCommit(false);
		lOneTimePasswordDAO.save(pConnection, lOneTimePasswordBean);
		  
		boolean lContactPresent = sendMessages(pConnection, pUserId, lOTP);
		
		if (!lContactPresent) {
			throw new CommandException("Please register your contact info. to avail OTP facility.");
		}
		
		pConnection.commit();
		return lOTP;
	}
	
	// send the OTP by SMS and by email, whichever contacts are present
	// return false in case of no contact information available
	public boolean sendMessages(Connection pConnection, Long pUserId, String pOTP) {
		
		String lOtpEmail = null;
		String lOtpMobile = null;

		try {

			HashMap l2faOtpSettings = RegistryHelper.getInstance().getStructure("server.login.2faotp");
			Object lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get("otpuseremailmobile");
			boolean lOtpUserEmailMobile = lValue == null ? false : (Boolean) lValue; 

			if(lOtpUserEmailMobile) {
				MemoryTable lMemoryTable = MemoryDBManager.getInstance().getTable("AppUser");
				IUserBean lUserBean = (IUserBean) lMemoryTable.selectSingleRow("AUId", new Long[]{pUserId});

				if (lUserBean != null) {
					lOtpEmail = lUserBean.getEmail();
					lOtpMobile = lUserBean.getMobileNumber();
				}
			} else {
				MemoryTable lMemoryTable = MemoryDBManager.getInstance().getTable(SecuritySettingBean.ENTITY_NAME);
				SecuritySettingBean lSecuritySettingBean = (SecuritySettingBean) lMemoryTable.selectSingleRow("SSId", new Long[]{pUserId});

				if(lSecuritySettingBean != null) {
					lOtpEmail = lSecuritySettingBean.getOtpEmail();
					lOtpMobile = lSecuritySettingBean.getOtpMobile();
				}
			}

			if(StringUtils.isBlank(lOtpEmail) && StringUtils.isBlank(lOtpMobile)) {
				return false;
			}
			
			// A single map feeds both senders, so when both contacts exist the email data also
			// carries mobileNumber.
			HashMap<String, Object>  lDataValues = new HashMap();
			
			if (StringUtils.isNotBlank(lOtpMobile)) {
				// Prepend 0 to 10-digit mobile numbers.
				if(lOtpMobile.length() == 10) {
					lOtpMobile = "0" + lOtpMobile;
				}

				lDataValues.put("mobileNumber", lOtpMobile);
				lDataValues.put("otp", pOTP);
				SMSSender.getInstance().addMessage("otpsms.json", lDataValues);
			}
			
			if (StringUtils.isNotBlank(lOtpEmail)) {
				lDataValues.put("to", lOtpEmail);
				lDataValues.put("subject", "OTP");
				lDataValues.put("otp", pOTP);
				logger.info("Sending email to " + lOtpEmail);
				EmailSender.getInstance().addMessage("otpemail.json", lDataValues);
			}
		} catch (Exception lException) {
			logger.error("Error while sending OTP messages", lException);
			throw new RuntimeException("Error while sending OTP messages", lException);
		}
		return true;
	}

	// Returns true in case the OTP checks or false in case of failure.
	// In case of failure if a message is returned inside the second parameter it will contain the message to be communicated to the user
	public Object[] isValidOTP(Connection pConnection, String pOTP, Long pUserId) throws SQLException {
		boolean lValid = false;
		OneTimePasswordDAO lOneTimePasswordDAO = new OneTimePasswordDAO();

		// get max retry counter value
		int lMaxRetryCount= 3;
		HashMap lOTPSettings = RegistryHelper.getInstance().getStructure(REGISTRY_OPTSETTINGS);
		String lMessage = null;
		if(lOTPSettings != null) {
			Object lValue = lOTPSettings.get(ATTRIBUTE_MAXRETRYCOUNT);
			if(lValue != null) {
				lMaxRetryCount = ((Long) lValue).intValue();
			}
		}

		// Only the record with the highest OTPId, among those with a positive record version, is
		// checked, so older OTPs for the user can no longer pass.
		String lSql = "SELECT * FROM OneTimePasswords where OTPId IN (SELECT Max(OTPID) FROM OneTimePasswords WHERE OTPRecordVersion > 0 AND OTPAUId = " + pUserId + " )";

		logger.info("lSql " + lSql);
		OneTimePasswordBean lOneTimePasswordBean = (OneTimePasswordBean) lOneTimePasswordDAO.find(pConnection, lSql);

		logger.info("lOneTimePasswordBean > " + lOneTimePasswordBean);

		// When no record exists, the result is {false, null} and nothing is saved.
		if(lOneTimePasswordBean != null && lOneTimePasswordBean.getId() != null) {

			logger.info("lOneTimePasswordBean.getRetryCount() > " + lOneTimePasswordBean.getRetryCount());

			// An exact, case-sensitive match is required, and pOTP must not be null.
			if(pOTP.equals(lOneTimePasswordBean.getKey())) {

				boolean lExpired = false;
				boolean lCountExceeds = false;

				// Expiry is checked first, and the retry limit is examined only for an unexpired
				// OTP. For example, with a limit of 3, a correct key at retry count 3 yields "only
				// 3 attemps is allowed".
				if(lOneTimePasswordBean.getValidTill().getTime() < System.currentTimeMillis()) {
					lExpired =true;
					if (lMessage == null) {
						lMessage = "OTP Expired";
					}
				}
				
				if(!lExpired) {
					if(lOneTimePasswordBean.getRetryCount() >= lMaxRetryCount) {
						lCountExceeds = true;
						if (lMessage == null) {
							lMessage = "only " + lMaxRetryCount + " attemps is allowed"; 
						}
					}
				} 
				lValid = !lExpired && !lCountExceeds;
			}

			// Wrong keys, expired keys and over-limit keys all raise the count and save the
			// record. After the limit is reached, even the correct key keeps failing.
			if (!lValid) {
				lOneTimePasswordBean.setRetryCount(lOneTimePasswordBean.getRetryCount() + 1L);
				lOneTimePasswordDAO.save(pConnection, lOneTimePasswordBean);
			}
		}
		return new Object[] {new Boolean(lValid), lMessage};
	}
	
	
	/**
	 * The plaintext is the login key, then "^-", then six random characters drawn like an OTP, so
	 * tokens for the same key differ. The result is RSA-encrypted and Base64-coded.
	 */
	public String generateToken(String pLoginKey) { 
		String lToken = null;
		Random lRandomChar = new SecureRandom();
		String lRandomCharForToken = otpNums[lRandomChar.nextInt(10)] + otpChars[lRandomChar.nextInt(26)] + otpNums[lRandomChar.nextInt(10)] + otpChars[lRandomChar.nextInt(26)] + otpNums[lRandomChar.nextInt(10)] + otpChars[lRandomChar.nextInt(26)];
		lToken = EncryptionUtilsRSA.getInstance().encryptB64Coded(pLoginKey + "^-" + lRandomCharForToken);
		return lToken;
	}
	
	/**
	 * Decrypts the token, takes the text before the first "^-" and compares it with pLoginKey; the
	 * random suffix is ignored. For example, "abc^-3k7a0z" validates for key "abc". Returns false
	 * when decryption yields no value, and pLoginKey must be non-null.
	 */
	public  boolean decryptAndValidateToken(String pToken , String pLoginKey){
	  boolean lValid = false;
	  String lDecryptedToken = EncryptionUtilsRSA.getInstance().decryptB64Coded(pToken);
	  
	  // Logs only whether decryption produced a value, never the decrypted text.
	  if(logger.isDebugEnabled()) {
		  logger.debug("lDecryptedToken present " + CommonUtilities.hasValue(lDecryptedToken));
	  }
	  
	  if (CommonUtilities.hasValue(lDecryptedToken)) {
		  int lSeparatorIndex = lDecryptedToken.indexOf("^-");
		  // a token without the separator is malformed and not valid
		  if (lSeparatorIndex < 0) {
			  return false;
		  }
		  String lLoginKey = lDecryptedToken.substring(0, lSeparatorIndex);
		  
		  if(logger.isDebugEnabled()) {
			  logger.debug("lLoginKey extracted from token");  
		  }		  
		  if (pLoginKey.equals(lLoginKey)) {
			  lValid = true;
		  }
	  }
	  
	  return lValid;	  
	}
}
