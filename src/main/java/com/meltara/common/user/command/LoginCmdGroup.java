/*
 * Handles the login command group: one instance is set up by init from command-group parameters,
 * registry values and defaults, then executeCommand routes each request by name to login, logout,
 * password change and reset, captcha and salt issue, two-factor setup, OTP handling, or user-info
 * storage. Per-browser state lives in a LoginContextBean kept in the HTTP session, which carries
 * the salt, captcha answer, failed-attempt count and any pending OTP or security questions from
 * one request to the next. Login takes two passes when two-factor checks apply: the first verifies
 * the password and issues a challenge, and the second checks the answers and writes the login
 * history row. User and settings data move through AuthenticationHandler, DAOs on the JDBC
 * connection, and the in-memory database connection.
 */
package com.meltara.common.user.command;

import com.meltara.common.access.AccessControlHelper;
import com.meltara.common.base.BaseCommand;
import com.meltara.common.base.CommandCache;
import com.meltara.common.base.CommandContext;
import com.meltara.common.base.CommandException;
import com.meltara.common.base.CommandRequest;
import com.meltara.common.base.CommandResponse;
import com.meltara.common.base.CommonCollection;
import com.meltara.common.base.CommonParameterWrapper;
import com.meltara.common.base.GenericBean;
import com.meltara.common.base.SessionMonitorThread;
import com.meltara.common.memdb.IMemoryDBLoader;
import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.messaging.EmailSender;
import com.meltara.common.messaging.SMSSender;
import com.meltara.common.registry.RefMasterHelper;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.registry.bean.RefCodeValuesBean;
import com.meltara.common.user.AuthenticationHandler;
import com.meltara.common.user.bean.I2FAAllowed;
import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.user.bean.LoginContextBean;
import com.meltara.common.user.bean.LoginHistoryBean;
import com.meltara.common.user.bean.PasswordChangeHistoryBean;
import com.meltara.common.user.bean.SecuritySettingBean;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.common.user.bean.UserInfoBean;
import com.meltara.common.user.dao.LoginHistoryDAO;
import com.meltara.common.user.dao.PasswordChangeHistoryDAO;
import com.meltara.common.user.dao.SecuritySettingDAO;
import com.meltara.common.user.dao.UserInfoDAO;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;
import com.meltara.common.utilities.EncryptionUtilsRSA;

import groovy.json.JsonBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import nl.captcha.Captcha;
import nl.captcha.backgrounds.TransparentBackgroundProducer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Configuration fields are written only by init and then read by every handler, while per-user and
 * per-browser state is kept in the session's login context rather than in fields.
 */
public class LoginCmdGroup implements BaseCommand {
    public static Logger logger = Logger.getLogger(LoginCmdGroup.class);
	/**
	 * Flag values compared against configured strings; any value other than exactly Y counts as
	 * off.
	 */
	public static final String YES="Y", NO="N";
    /**
     * Reference-code group names passed to RefMasterHelper to look up question and image
     * descriptions.
     */
    public static final String REFCODE_SECURITY_QUESTION = "SECURITY_QUESTION";
    public static final String REFCODE_SECURITY_IMAGE = "SECURITY_IMAGE";
	/**
	 * Session attribute names: simpleCaptcha holds the Captcha object issued by getCaptcha, and
	 * loginContext holds the LoginContextBean.
	 */
	public static final String ATTRIB_CAPTCHA = "simpleCaptcha", ATTRIB_LOGINCONTEXT = "loginContext";
	/**
	 * Request parameter carrying the user's captcha answer on login.
	 */
	public static final String PARAM_ANSWER = "answer";
	/**
	 * Command names matched in executeCommand; an unmatched name makes executeCommand return
	 * without setting any response.
	 */
	public static final String CMD_LOGIN = "Login", CMD_LOGOUT="Logout", 
		 CMD_CHANGEPASSWORD = "ChangePassword", CMD_CHANGEPASSWORD_SECURE = "ChangePasswordSecure",
         CMD_GETSKEY = "GetSKey", CMD_GETCAPTCHA = "GetCaptcha",
         CMD_GET2FA_LOGIN = "Get2FAForLogin", CMD_GET2FA_SECURITYMASTER = "Get2FASecurityMaster", CMD_SAVE_2FAPROFILE = "Save2FaProfile",
         CMD_RESEND_OTP = "ResendOTP",  CMD_GENERATE_OTP = "GenerateOTP",
         CMD_RESET_PASSWORD_2FA = "ResetPassword2FA",
         CMD_SAVE_USERINFO = "SaveUserInfo", CMD_GET_USERINFO = "GetUserInfo"; 
         

	/**
	 * Keys resolved by init. Most are looked up first among this group's command parameters and
	 * then in the registry. The two-factor structure keys (question counts, questions, OTP) and
	 * the session binding header are read from the registry only. The ATTRIBUTE_ names are keys
	 * inside those registry structures, and OTP_QUESTION_CODE is the question code sent to the
	 * client for the OTP challenge.
	 */
	public static final String REGISTRY_MAX_FAILED_ATTEMPS = "server.login.maxfailedattempts",
		REGISTRY_PASSWORD_EXPIRY_PERIOD = "server.login.passwordexpiryperiod",
		REGISTRY_PASSWORD_EXPIRY_WARN_PERIOD = "server.login.passwordexpirywarnperiod",
		REGISTRY_PASSWORD_MIN_LENGTH = "server.login.passwordminlength",
		REGISTRY_PASSWORD_MAX_LENGTH = "server.login.passwordmaxlength",
		REGISTRY_PASSWORD_CHAR_SET = "server.login.passwordcharset",
		REGISTRY_PASSWORD_CHAR_SUPERSET = "server.login.passwordsupercharset",
		REGISTRY_PASSWORD_REMEMBER_COUNT = "server.login.rememberpasswords",
        REGISTRY_USERID_INVALID_MESSAGE = "server.login.logininvalid",
		REGISTRY_PASSWORD_INVALID_MESSAGE = "server.login.passwordinvalid",
		REGISTRY_MAXATTEMPTS_MESSAGE = "server.login.maxfailedattemptsmessage",
		REGISTRY_USER_DISABLED_MESSAGE = "server.login.userdisabled",
		REGISTRY_PASSWORDPOLICY_MESSAGE = "server.login.passwordpolicymessage",
        REGISTRY_MEMORYDBLOADER = "server.login.memoryloader",
        REGISTRY_ENABLECAPTCHA = "server.login.enablecaptcha",
        REGISTRY_NOCAPTCHA_COUNT="server.login.nocaptchacount",
        REGISTRY_SESSION_TIMEOUT = "server.login.sessiontimeoutinseconds",
        REGISTRY_USECOOKIE = "server.login.usecookie",
        REGISTRY_SECURECOOKIE = "server.login.securecookie",
        REGISTRY_HTTPCOOKIE = "server.login.httpcookie",
        PARAM_REMEMBERUSER = "remember",
        REGISTRY_GENERIC_MESSAGE = "server.login.genericmessage",
        REGISTRY_SESSION_BINDING_HEADER = "server.login.sessionbindingheader",
        REGISTRY_QUESTIONCOUNTS = "server.login.questioncounts",
        REGISTRY_2FA_QUESTIONS = "server.login.2faquestions",
        ATTRIBUTE_ENABLE = "enable",
        ATTRIBUTE_MANDATORY = "mandatory",
        ATTRIBUTE_MINCOUNT = "mincount",
        ATTRIBUTE_MAXCOUNT = "maxcount",
        ATTRIBUTE_PROMPTCOUNT = "promptcount",
        REGISTRY_2FA_OTP = "server.login.2faotp",
        ATTRIBUTE_OTPLENGTH = "otplength",
        ATTRIBUTE_OTPEXPIRYMINUTES = "otpexpiryminutes",
        ATTRIBUTE_OTPEMAIL = "otpemail",
        ATTRIBUTE_OTPSMS = "otpsms",
        ATTRIBUTE_OTPRESENDSLEEPMINUTES = "otpresendsleepminutes",
        ATTRIBUTE_OTPRESENDMAXCOUNT = "otpresendmaxcount",
        ATTRIBUTE_OTPUSEREMAILMOBILE = "otpuseremailmobile",
        ATTRIBUTE_MANDATORYSERVERVERIFICATION = "mandatoryserververification",
        OTP_QUESTION_CODE = "QCODEOTP";
    
    /**
     * Template name prefixes for sendOTP; the email and SMS template names are formed by appending
     * Email.json or SMS.json.
     */
    public static final String DEFAULT_OTP_VERIFICATION_TEMPLATE_PREFIX = "VerificationOtp",
             TWO_FA_OTP_VERIFICATION_TEMPLATE = "2FALoginOTP";
    /**
     * Values of the Action request parameter in resetPassword2FA: 1 resets the password, 2 resets
     * the two-factor settings, 3 does both.
     */
    public static String RESET_PASSWORD = "1",
        RESET_2FA = "2", RESET_PASSWORD_2FA = "3";
    
    /**
     * Reasons written into the login history bean: 2FA marks a pass that issued a challenge, and
     * QUESMISSING marks a completed login by a user who lacks the needed two-factor settings.
     */
    public static final String LOGINREASON_2FA = "2FA",
        LOGINREASON_QUESMISSING = "QUESMISSING";


	/**
	 * Password and lockout policy set by init. Defaults are lengths 6 to 12, the last 6 passwords
	 * remembered, lockout at 3 failures, and expiry after 14 days with warnings starting 3 days
	 * before.
	 */
	protected int passwordMinLength,passwordMaxLength, maxFailedLoginAttempts, 
	rememberPasswords,passwordExpiryPeriod, passwordExpiryWarnPeriod;

	/**
	 * passwordSuperSet, when set, is the allowed-character set, extended by every entry of
	 * passwordCharSet; each passwordCharSet entry must contribute at least one character to a
	 * password.
	 */
	protected String passwordSuperSet,passwordCharSet[];
	
	/**
	 * User-facing texts; the two invalid-login texts default to the same string, so a wrong login
	 * id and a wrong password read alike.
	 */
	protected String invalidLoginIdMessage, invalidPasswordMessage, maxPassAttemptsMessage,
	userDisabledMessage, passwordPolicyMessage;
	
	/**
	 * Source for the salts issued by getSalt; it is created at the end of init, so getSalt depends
	 * on init having run.
	 */
	protected SecureRandom random;
    /**
     * Captcha and cookie switches, each on only when its parameter is exactly Y.
     */
    protected boolean enableCaptcha=false, useCookie=false, secureCookie=false, httpCookie=false;
	/**
	 * Number of failed attempts in the current login context at which a captcha answer becomes
	 * required; with the default 0 and captcha enabled, the captcha is needed from the first try.
	 */
	protected int noCaptchaCount;
    /**
     * When on, password-change errors use one generic text instead of naming the check that
     * failed.
     */
    protected boolean enableGenericMessage=false;
	/**
	 * Seconds of inactivity set on the HTTP session whenever the login context or a captcha is
	 * touched; defaults to 1200.
	 */
	protected int sessionTimeout;
    
    /**
     * Security-question settings from the registry. Enable and mandatory default to off, the
     * minimum and maximum answered questions default to 0 and 999, and promptCount2FA (default 1)
     * is how many stored questions a login asks.
     */
    protected boolean enable2FA=false, force2FA = false;
    protected int minimum2FAQuestions, maximum2FAQuestions;
    protected int promptCount2FA;
    
    /**
     * OTP settings; when enableOtp is on, login and profile handling use an OTP in place of
     * security questions.
     */
    protected boolean enableOtp;
    protected boolean mandatoryOtp;
    protected boolean otpEmail;
    protected boolean otpSms;
    /**
     * OTP digit count (default 4) and lifetime in minutes (default 15).
     */
    protected int otpLength;
    protected int otpExpiryMinutes;
    protected int otpResendSleepMinutes;
    /**
     * Resend throttle: at least otpResendSleepMinutes (default 2) between sends, and at most
     * otpResendMaxCount (default 5) sends in total, counting the first.
     */
    protected int otpResendMaxCount;
    /**
     * When on, OTPs go to the email and mobile on the user record; otherwise they go to those
     * stored in the security settings.
     */
    protected boolean otpUserEmailMobile;
    /**
     * When on, a user must also have a saved secret text or secret image before the OTP challenge
     * is issued; without either, the settings count as missing.
     */
    protected boolean mandatoryServerVerification;
    /**
     * Request header whose value, when present, is recorded in the login history MAC address
     * field.
     */
    protected String sessionBindingHeader;

    /**
     * Resolves a numeric setting from the group parameter, then the registry, then pDefault. Only
     * a null result falls through, so a configured 0 is kept.
     */
    private Long getParameterAsLong(String pParameterName,
            CommonParameterWrapper pCommonParameterWrapper, Long pDefault) {
        Long lLong = null;
        if (pCommonParameterWrapper != null) {
            lLong = pCommonParameterWrapper.getParameterAsLong(pParameterName);
        }
        if (lLong == null) {
            lLong = RegistryHelper.getInstance().getLong(pParameterName);
        }
        if (lLong == null) {
            lLong = pDefault;
        }

        return lLong;
    }

    /**
     * Same lookup order for text settings, except that a value failing CommonUtilities.hasValue at
     * one level also falls through to the next.
     */
    private String getParameterAsString(String pParameterName,
            CommonParameterWrapper pCommonParameterWrapper, String pDefault) {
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
     * List variant: a null or empty array falls through to the registry and then to pDefault,
     * which may itself be null.
     */
    private String[] getParameterAsStringList(String pParameterName,
            CommonParameterWrapper pCommonParameterWrapper, String[] pDefault) {
        String[] lString = null;
        if (pCommonParameterWrapper != null) {
            lString = pCommonParameterWrapper.getParameterValues(pParameterName);
        }
        if (lString == null || lString.length == 0) {
            lString = RegistryHelper.getInstance().getStringList(pParameterName);
        }
        if (lString == null || lString.length == 0) {
            lString = pDefault;
        }
        return lString;
    }
    
	/**
	 * Must run before any command is handled. It loads every policy field, creates the
	 * AuthenticationHandler instance from the group parameters, optionally installs a memory DB
	 * loader, and creates the session monitor singleton. For example, with no group parameter and
	 * no registry entry for the session timeout, sessionTimeout becomes 1200.
	 */
	public void init(){
		RegistryHelper lRegistryHelper = RegistryHelper.getInstance();
        CommonParameterWrapper lParams = CommandCache.getInstance().getCommandGroupParams(this);
		enableCaptcha = YES.equals(getParameterAsString(REGISTRY_ENABLECAPTCHA, lParams, null));
        useCookie = YES.equals(getParameterAsString(REGISTRY_USECOOKIE, lParams, null));
        secureCookie = YES.equals(getParameterAsString(REGISTRY_SECURECOOKIE, lParams, null));
        httpCookie = YES.equals(getParameterAsString(REGISTRY_HTTPCOOKIE, lParams, null));
		noCaptchaCount = getParameterAsLong(REGISTRY_NOCAPTCHA_COUNT, lParams, 0l).intValue();
		sessionTimeout = getParameterAsLong(REGISTRY_SESSION_TIMEOUT, lParams, 1200L).intValue();
		passwordExpiryPeriod = getParameterAsLong(REGISTRY_PASSWORD_EXPIRY_PERIOD, lParams, 14L).intValue();
		passwordExpiryWarnPeriod = getParameterAsLong(REGISTRY_PASSWORD_EXPIRY_WARN_PERIOD, lParams, 3L).intValue();
		passwordMinLength = getParameterAsLong(REGISTRY_PASSWORD_MIN_LENGTH, lParams, 6L).intValue();
		passwordMaxLength = getParameterAsLong(REGISTRY_PASSWORD_MAX_LENGTH, lParams, 12L).intValue();
		rememberPasswords = getParameterAsLong(REGISTRY_PASSWORD_REMEMBER_COUNT, lParams, 6L).intValue();
		maxFailedLoginAttempts = getParameterAsLong(REGISTRY_MAX_FAILED_ATTEMPS, lParams, 3L).intValue();
		passwordSuperSet = getParameterAsString(REGISTRY_PASSWORD_CHAR_SUPERSET, lParams, null);
		passwordCharSet = getParameterAsStringList(REGISTRY_PASSWORD_CHAR_SET, lParams, null);

		invalidLoginIdMessage = getParameterAsString(REGISTRY_USERID_INVALID_MESSAGE, lParams, "Invalid Login Id/Password");
		invalidPasswordMessage = getParameterAsString(REGISTRY_PASSWORD_INVALID_MESSAGE, lParams, "Invalid Login Id/Password");
		maxPassAttemptsMessage = getParameterAsString(REGISTRY_MAXATTEMPTS_MESSAGE, lParams, "User has been disabled due to incorrect password attempts");
		userDisabledMessage = getParameterAsString(REGISTRY_USER_DISABLED_MESSAGE, lParams, "User has been disabled.");
		passwordPolicyMessage = getParameterAsString(REGISTRY_PASSWORDPOLICY_MESSAGE, lParams, null);
        enableGenericMessage = YES.equals(getParameterAsString(REGISTRY_GENERIC_MESSAGE, lParams, null));

        // The two-factor structures come from the registry only. Their numeric entries are cast to
        // Long and their flags to Boolean, so an entry stored as another type throws
        // ClassCastException here. A missing structure or entry leaves the default in place.
        HashMap lQuestionCounts = lRegistryHelper.getStructure(REGISTRY_QUESTIONCOUNTS);
        Object lValue = lQuestionCounts == null ? null : lQuestionCounts.get(ATTRIBUTE_MINCOUNT);
        minimum2FAQuestions = (lValue == null ? 0 : ((Long)lValue).intValue());
        lValue = lQuestionCounts == null ? null : lQuestionCounts.get(ATTRIBUTE_MAXCOUNT);
        maximum2FAQuestions = (lValue == null ? 999 : ((Long)lValue).intValue());
        HashMap lQuestions = lRegistryHelper.getStructure(REGISTRY_2FA_QUESTIONS);
        lValue = lQuestions == null ? null : lQuestions.get(ATTRIBUTE_ENABLE);
        enable2FA = (lValue == null ? false : ((Boolean)lValue).booleanValue());
        lValue = lQuestions == null ? null : lQuestions.get(ATTRIBUTE_MANDATORY);
        force2FA = (lValue == null ? false : ((Boolean)lValue).booleanValue());
        lValue = lQuestions == null ? null : lQuestions.get(ATTRIBUTE_PROMPTCOUNT);
        promptCount2FA = (lValue == null ? 1 : (int)((Long)lValue).longValue());

        HashMap l2faOtpSettings = lRegistryHelper.getStructure(REGISTRY_2FA_OTP);
        lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_OTPLENGTH);
        otpLength = lValue == null ? 4 : ((Long) lValue).intValue();

        lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_OTPEXPIRYMINUTES);
        otpExpiryMinutes = lValue == null ? 15 : ((Long) lValue).intValue();

        lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_OTPRESENDSLEEPMINUTES);
        otpResendSleepMinutes = lValue == null ? 2 : ((Long) lValue).intValue();

        lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_OTPRESENDMAXCOUNT);
        otpResendMaxCount = lValue == null ? 5 : ((Long) lValue).intValue();

        lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_ENABLE);
        enableOtp = lValue == null ? false : ((Boolean) lValue).booleanValue();

        lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_MANDATORY);
        mandatoryOtp = lValue == null ? false : ((Boolean) lValue).booleanValue();

        lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_OTPEMAIL);
        otpEmail = lValue == null ? false : ((Boolean) lValue).booleanValue();

        lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_OTPSMS);
        otpSms = lValue == null ? false : ((Boolean) lValue).booleanValue();

        lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_OTPUSEREMAILMOBILE); 
        otpUserEmailMobile = lValue == null ? false : ((Boolean) lValue).booleanValue();

        lValue = l2faOtpSettings == null ? null : l2faOtpSettings.get(ATTRIBUTE_MANDATORYSERVERVERIFICATION);
        mandatoryServerVerification = lValue == null ? false : ((Boolean) lValue).booleanValue();

        // Read from the registry with no group-parameter override; a null or blank value turns off
        // header capture in login.
        sessionBindingHeader = lRegistryHelper.getString(REGISTRY_SESSION_BINDING_HEADER);
		// The handler singleton is built here from the group parameters, and every later
		// AuthenticationHandler.getInstance call relies on that.
		AuthenticationHandler.createInstance(lParams);
		//Setup MemoryDB loader.
        String lLoaderClassName = getParameterAsString(REGISTRY_MEMORYDBLOADER, lParams, null);
        // The loader class is created by reflection, set on MemoryDBManager and asked to load its
        // tables, and then the access-control helper is set on the command cache. Any failure is
        // logged, and init carries on without them.
        if(CommonUtilities.hasValue(lLoaderClassName)){
            try{
                IMemoryDBLoader lMemoryDBLoader = (IMemoryDBLoader)Class.forName(lLoaderClassName).newInstance();
                MemoryDBManager.getInstance().setMemoryDBLoader(lMemoryDBLoader);
                lMemoryDBLoader.loadTable(null, true);
                CommandCache.getInstance().setAccessControlHelper(AccessControlHelper.getInstance(null));
            }catch(Exception lException){
                logger.error("Error while setting up MemoryDB Loader "+lLoaderClassName,lException);
            }
            
        }

		// Called for its side effect of creating the session monitor singleton, whose
		// updateLastActivity is used later by login.
		SessionMonitorThread.getInstance();
		
		random = new SecureRandom();		
	}
	
	/**
	 * Dispatches on the command name. An unknown name falls through every branch and leaves the
	 * response untouched. ResetPassword2FA is always handled here with pIsSecure false.
	 */
	public void executeCommand(CommandContext pCommandContext) throws Exception {
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();

		if(CMD_LOGIN.equals(lCommandRequest.getCommandName())){
			login(pCommandContext);
		}else if(CMD_LOGOUT.equals(lCommandRequest.getCommandName())){
			logout(pCommandContext);			
		}else if(CMD_CHANGEPASSWORD.equals(lCommandRequest.getCommandName())){
			changePassword(pCommandContext);			
        }else if(CMD_CHANGEPASSWORD_SECURE.equals(lCommandRequest.getCommandName())){
			changePassword(pCommandContext, true);          
        }else if(CMD_GETSKEY.equals(pCommandContext.getCommandName())){
            getSalt(pCommandContext);            
		}else if(CMD_GETCAPTCHA.equals(pCommandContext.getCommandName())){
			getCaptcha(pCommandContext);
        }else if(CMD_GET2FA_LOGIN.equals(pCommandContext.getCommandName())){
            getSecurityForLogin(pCommandContext);  
        }else if(CMD_GET2FA_SECURITYMASTER.equals(pCommandContext.getCommandName())){
            getSecurityMaster(pCommandContext);  
        }else if(CMD_SAVE_2FAPROFILE.equals(pCommandContext.getCommandName())){
            save2FAProfile(pCommandContext);  
         }else if(CMD_RESEND_OTP.equals(pCommandContext.getCommandName())){
            resendOtp(pCommandContext);  
        }else if (CMD_GENERATE_OTP.equals(pCommandContext.getCommandName())) {
            generateOTP(pCommandContext);
        }else if (CMD_RESET_PASSWORD_2FA.equals(pCommandContext.getCommandName())) {
            resetPassword2FA(pCommandContext, false);
        }else if (CMD_SAVE_USERINFO.equals(pCommandContext.getCommandName())) {
            saveUserInfo(pCommandContext);
        }else if (CMD_GET_USERINFO.equals(pCommandContext.getCommandName())) {
            getUserInfo(pCommandContext);
        }
	}
	
	/**
	 * Closes the caller's login history row. It finds the row for the logged-in user and this
	 * session key, stamps the logout time, saves the row, and lets AuthenticationHandler end the
	 * session. The reply is 0~ whether or not anyone was logged in.
	 */
	protected void logout(CommandContext pCommandContext) throws Exception {

		IUserBean lUserBean = CommandCache.getInstance()
				.getLoggedInUserBean(pCommandContext);
		if (lUserBean != null) {
			Connection lConnection = pCommandContext.getConnection(this);
			LoginHistoryBean lLoginHistoryBean;
			LoginHistoryDAO lLoginHistoryDAO = new LoginHistoryDAO();
			DBHelper lDatabaseHelper = DBHelper.getInstance();
			// The row is matched on both the user id and this request's session key, so only the
			// calling session is closed.
			String lSql = "SELECT * FROM loginhistory WHERE LHAUID="
					+ lUserBean.getId()
					+ " AND LHSESSIONKEY="
					+ lDatabaseHelper.formatString(pCommandContext
							.getSessionKey());
			lLoginHistoryBean = (LoginHistoryBean) lLoginHistoryDAO.find(
					lConnection, lSql);
			// A row without an id means no matching history was found, so nothing is updated and
			// the handler's logout is not called.
			if (lLoginHistoryBean.getId() != null) {
				lLoginHistoryBean.setLogoutTime(new Timestamp(System
						.currentTimeMillis()));
				lLoginHistoryDAO.update(lConnection, lLoginHistoryBean);
				AuthenticationHandler.getInstance().logout(pCommandContext,
						lUserBean, lLoginHistoryBean);
			}
		}
		pCommandContext.getCommandResponse().setResponseText("0~");
	}

    /**
     * Plain-text variant; passwords are used exactly as sent.
     */
    protected void changePassword(CommandContext pCommandContext) throws Exception{
        changePassword(pCommandContext, false);    
    }

	/**
	 * Changes password 1, and optionally password 2, for the user named by AULoginId, who need not
	 * be the logged-in user. Inputs come from request parameters or, when message beans are sent,
	 * from bean 0 (old) and bean 1 (new). The steps run in this order: user lookup and status,
	 * presence checks, RSA decryption in secure mode, old-password check with lockout, match
	 * check, policy check, setting and saving, and finally recording the hashes in password
	 * history.
	 */
	@SuppressWarnings("unchecked")
	protected void changePassword(CommandContext pCommandContext, boolean pIsSecure) throws Exception{
    Connection lConnection = pCommandContext.getConnection(this);
    IUserBean lUserBean = CommandCache.getInstance().getLoggedInUserBean(pCommandContext);
    CommandRequest lCommandRequest = pCommandContext.getCommandRequest();

    String lLoginId, lOldPassword, lNewPassword,lReenterPassword;
    String lOldPassword2, lNewPassword2,lReenterPassword2;

    lLoginId = lCommandRequest.getParameter("AULoginId");
    lOldPassword = lCommandRequest.getParameter("AUPassword1Old");
    lNewPassword = lCommandRequest.getParameter("AUPassword1New");
    lReenterPassword = lCommandRequest.getParameter("AUPassword1Reenter");
    lOldPassword2 = lCommandRequest.getParameter("AUPassword2Old");
    lNewPassword2 = lCommandRequest.getParameter("AUPassword2New");
    lReenterPassword2 = lCommandRequest.getParameter("AUPassword2Reenter");
    
    ArrayList<Object> lMessageBeans = (ArrayList<Object>)lCommandRequest.getMessageBeans();
    MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();
    // With message beans the reenter values are copied from the new ones, so the match check below
    // always passes for bean input.
    if(lMessageBeans!=null && lMessageBeans.size()>0){
      IUserBean lOldUserBean, lNewUserBean;
      lOldUserBean = (IUserBean)lMessageBeans.get(0);
      lLoginId = lOldUserBean.getLoginId();
      lOldPassword = lOldUserBean.getPassword1();
      lOldPassword2 = lOldUserBean.getPassword2();
      
      lNewUserBean = (IUserBean)lMessageBeans.get(1);
      lNewPassword = lNewUserBean.getPassword1();
      lNewPassword2 = lNewUserBean.getPassword2();

      lReenterPassword = lNewPassword;
      lReenterPassword2 = lNewPassword2;
      
    }
    
    // The logged-in user fetched above is replaced here; the password is changed for the login id
    // given in the input.
    lUserBean = AuthenticationHandler.getInstance().getUserBean(pCommandContext, lLoginId);
    if(lUserBean==null){
      throw new CommandException("Invalid login id");
    }
    if(lUserBean.getStatus().longValue()!=IUserBean.STATUS_ACTIVE){
      throw new CommandException("Inactive login");
    }
    
    // Error code 3 is raised with the label of the missing field. These checks run before
    // decryption, so in secure mode they test the encoded text.
    if(!CommonUtilities.hasValue(lOldPassword)){
      throw new CommandException(3,
                                 new String[]{"Old Password"});
    }
    if(!CommonUtilities.hasValue(lNewPassword)){
      throw new CommandException(3,
                                 new String[]{"New Password"});
    }
    if(!CommonUtilities.hasValue(lReenterPassword)){
      throw new CommandException(3,
                                 new String[]{"Reenter Password"});
    }
    
    // In secure mode each value is Base64 RSA text, and a null result from any decryption aborts
    // the whole change.
    if(pIsSecure){
        lOldPassword = EncryptionUtilsRSA.getInstance().decryptB64Coded(lOldPassword);
       lNewPassword = EncryptionUtilsRSA.getInstance().decryptB64Coded(lNewPassword);
       lReenterPassword = EncryptionUtilsRSA.getInstance().decryptB64Coded(lReenterPassword);
       if(lOldPassword ==null || lNewPassword==null || lReenterPassword==null){
           throw new CommandException("Error while parsing password.Contact administrator");
       }
    }

    // The old password is checked without a salt. A wrong one raises both the session context's
    // failed count and the user's stored count.
    if(!AuthenticationHandler.getInstance().checkPassword(lUserBean, lOldPassword, 1, null)){
        LoginContextBean lLoginContextBean = getLoginContextBean(pCommandContext.getServletRequest(), lLoginId, false);
        lLoginContextBean.setFailedCount(lLoginContextBean.getFailedCount() + 1);
        int lFailedCount = lUserBean.getFailedLoginCount()==null ? 0 : lUserBean.getFailedLoginCount().intValue();
        lFailedCount++;
        lUserBean.setFailedLoginCount(new Long(lFailedCount));
        // Lockout branch. For example, with maxFailedLoginAttempts 3 and two earlier failures,
        // this third one suspends the user with maxPassAttemptsMessage as the reason, closes the
        // current session's history row found in the memory DB, and logs that session out. It
        // replies 1|message instead of throwing, so the method ends normally.
        if(lFailedCount>=maxFailedLoginAttempts){
            String lErrorMessage = maxPassAttemptsMessage;
            lUserBean.setStatus(IUserBean.STATUS_SUSPENDED);
            lUserBean.setReason(lErrorMessage);
            AuthenticationHandler.getInstance().updateUserBeanForFailedLogin(pCommandContext, lUserBean);
            if(pCommandContext.getSessionKey()!=null){
                LoginHistoryBean lLoginHistoryBean;
                lLoginHistoryBean = (LoginHistoryBean)lMemoryDBConnection.selectSingleRowForUpdate(LoginHistoryBean.ENTITY_NAME,
                                                                  "LHSessionKey",
                                                                  new String[]{pCommandContext.getSessionKey()});
                if(lLoginHistoryBean!=null && lLoginHistoryBean.getId()!=null){
                    lLoginHistoryBean.setLogoutTime(new Timestamp(System.currentTimeMillis()));
                    LoginHistoryDAO lLoginHistoryDAO = new LoginHistoryDAO();
                    lLoginHistoryDAO.update(lConnection, lLoginHistoryBean);
                    AuthenticationHandler.getInstance().logout(pCommandContext, lUserBean, lLoginHistoryBean);
                }
            }

            pCommandContext.getCommandResponse().setResponseText("1|" + lErrorMessage);
            return;
        }else{
            // Below the limit, the raised count is committed on both the JDBC and memory DB
            // connections before throwing, so the failure is stored even though the command ends
            // in an error.
            AuthenticationHandler.getInstance().updateUserBeanForFailedLogin(pCommandContext, lUserBean);
            lConnection.commit();
            lMemoryDBConnection.commitTransaction();
            if(enableGenericMessage){
                throw new CommandException("Can not change password due to incorrect information entered.");
            }else{
                throw new CommandException("Incorrect old password.");
            }
        }
    }

    // Compared after decryption, so secure mode compares the plain texts.
    if (lNewPassword.equals(lReenterPassword) == false) {
        if(enableGenericMessage){
            throw new CommandException("Can not change password due to incorrect information entered.");
        }else{
            throw new CommandException("New Password and reentered password do not match.");
        }
    }

    // Applies the length, reuse and character-set rules to password 1; any breach throws before
    // anything is changed.
    validatePassword(lNewPassword,lConnection, lUserBean.getId(), 1);

    AuthenticationHandler.getInstance().setPassword(lUserBean, lNewPassword, 1);
    // When isForcePasswordChange reports true, flags is lowered by 1 along with setting the new
    // password.
    if(lUserBean.isForcePasswordChange()){
        lUserBean.setFlags(new Long(lUserBean.getFlags().longValue()-1L));
    }

    //Handling Password2
    if (CommonUtilities.hasValue(lOldPassword2)) {
      if(!CommonUtilities.hasValue(lNewPassword2)){
        throw new CommandException(3,
                                   new String[]{"New Password2"});
      }
      if(!CommonUtilities.hasValue(lReenterPassword2)){
        throw new CommandException(3,
                                   new String[]{"Reenter Password2"});
      }
      if(pIsSecure){
          lOldPassword2 = EncryptionUtilsRSA.getInstance().decryptB64Coded(lOldPassword2);
         lNewPassword2 = EncryptionUtilsRSA.getInstance().decryptB64Coded(lNewPassword2);
         lReenterPassword2 = EncryptionUtilsRSA.getInstance().decryptB64Coded(lReenterPassword2);
         if(lOldPassword2==null || lNewPassword2 ==null || lReenterPassword2 ==null){
               throw new CommandException("Error while parsing password.Contact administrator");
         }
      }
      if (AuthenticationHandler.getInstance().checkPassword(lUserBean, lOldPassword2, 2, null)==false) {
        throw new CommandException("Incorrect old password2.");
      }

      if ((lNewPassword2.equals(lReenterPassword2)) == false) {
        throw new CommandException("New Password2 and reentered password2 do not match.");
      }
      validatePassword(lNewPassword2,lConnection,lUserBean.getId(),2);
      AuthenticationHandler.getInstance().setPassword(lUserBean, lNewPassword2,2);
    }

    // Both password changes are saved through the handler before the history row is written.
    AuthenticationHandler.getInstance().updateUserBeanForPassword(pCommandContext,lUserBean);

    // History stores SHA hashes of the new passwords, and validatePassword compares candidates
    // against these hashes to block reuse.
    PasswordChangeHistoryBean lPasswordChangeHistoryBean = new
        PasswordChangeHistoryBean();
    PasswordChangeHistoryDAO lPasswordChangeHistoryDAO = new
        PasswordChangeHistoryDAO();
    lPasswordChangeHistoryBean.setAUId(lUserBean.getId());
    lPasswordChangeHistoryBean.setPassword(CommonUtilities.encryptSHA(
        lNewPassword));
    // A password 2 hash is stored whenever a new password 2 value was supplied.
    if (lNewPassword2 != null) {
      lPasswordChangeHistoryBean.setPassword2(CommonUtilities.encryptSHA(lNewPassword2));
    }
    lPasswordChangeHistoryBean.setRecordCreator(lUserBean.getId());
    lPasswordChangeHistoryDAO.save(lConnection,
                                   lPasswordChangeHistoryBean);
        
    pCommandContext.getCommandResponse().setResponseText("0|Password changed successfully");
  }
  
	/**
	 * Throws CommandException on the first rule broken. The password must be within
	 * passwordMinLength to passwordMaxLength, must not match the newest remembered history hashes
	 * of the same type, must use only allowed characters when a superset is configured, and must
	 * contain at least one character from each char-set entry. A pType of 1 checks the
	 * login-password column and 2 the transaction-password column.
	 */
	@SuppressWarnings("unchecked")
	protected void validatePassword(String pPassword,Connection pConnection, Long pUserId, int pType) throws SQLException, CommandException, InstantiationException, IllegalAccessException, ClassNotFoundException{
        if( pPassword.length()<passwordMinLength){
          throw new CommandException("Password should be minimum " +passwordMinLength+" characters");
        }
        if( pPassword.length()>passwordMaxLength){
          throw new CommandException("Password should be maximum " +passwordMaxLength+" characters");
        }

        PasswordChangeHistoryDAO lPasswordChangeHistoryDAO = new PasswordChangeHistoryDAO();
        PasswordChangeHistoryBean lPasswordChangeHistoryBean;
        CommonCollection lCollection;
        // Only this user's rows with a positive record version are considered, filtered to those
        // holding a hash of the type being checked and ordered newest first.
        String lSql = "SELECT * FROM passwordchangehistory WHERE " +
            "PCHRecordVersion > 0 AND PCHAUId = " +pUserId;

        if(pType==2){
          lSql += " AND PCHPassword2 IS NOT NULL  ";
        }else if(pType==1){
          lSql += " AND PCHPassword IS NOT NULL  ";
        }
        lSql += " ORDER BY PCHRecordCreateTime DESC ";
        // rememberPasswords is passed as the count argument, and the error text cites the same
        // number.
        lCollection = lPasswordChangeHistoryDAO.findCollection(pConnection, lSql,rememberPasswords);
        if(lCollection!=null){
           for(int lCount = 0; lCount<lCollection.size();lCount++){
              lPasswordChangeHistoryBean = (PasswordChangeHistoryBean)lCollection.getBean(lCount);
              if(pType==1){
                if(  lPasswordChangeHistoryBean.getPassword()!=null && lPasswordChangeHistoryBean.getPassword().equals(CommonUtilities.encryptSHA(pPassword))){
                  throw new CommandException("Cannot use last "+rememberPasswords+" Login passwords");
                }
              }else if(pType==2){
                if(  lPasswordChangeHistoryBean.getPassword2()!=null && lPasswordChangeHistoryBean.getPassword2().equals(CommonUtilities.encryptSHA(pPassword))){
                  throw new CommandException("Cannot use last "+rememberPasswords+" Transaction passwords");
                }
              }
           }
        }

        String[] lCharSet = passwordCharSet;
        String lCharSuperSet = passwordSuperSet;
        // Without a superset any character is allowed. With one, the allowed set is the superset
        // plus every non-null char-set entry: for example, superset abc with entries X and 9
        // allows a, b, c, X and 9, and the password ab9Z fails at Z. A set passwordPolicyMessage
        // replaces the default error texts.
        if(lCharSuperSet!=null && lCharSuperSet.trim().length()>0){
           //The superset exists, Check against the superset.
           for(int lPtr=0;lCharSet!=null && lPtr<lCharSet.length;lPtr++){
             if(lCharSet[lPtr]!=null){
               lCharSuperSet += lCharSet[lPtr];
             }
           }
           for(int lCharPtr=0;lCharPtr<pPassword.length();lCharPtr++){
             if(lCharSuperSet.indexOf(pPassword.charAt(lCharPtr))<0){
               throw new CommandException(CommonUtilities.hasValue(passwordPolicyMessage) ?
                                           passwordPolicyMessage :
                                           ("Invalid character in password : "+pPassword.charAt(lCharPtr) ));
             }
           }
        }
        // Each non-null entry needs at least one matching character, compared case-sensitively.
        // For example, with entries ABC and 0123, A1bc passes, while Abcd fails on 0123.
        boolean lFound;
        for(int lPtr=0;lCharSet!=null && lPtr<lCharSet.length;lPtr++){
           if(lCharSet[lPtr]==null){
             continue;
           }
           lFound = false;
           for(int lCharPtr=0;lCharPtr<pPassword.length() && lFound==false ;lCharPtr++){
              if(lCharSet[lPtr].indexOf(pPassword.charAt(lCharPtr))>=0){
                lFound = true;
              }
           }
           if(lFound==false){
           throw new CommandException(CommonUtilities.hasValue(passwordPolicyMessage) ?
                                               passwordPolicyMessage :
                                   ("Password should contain atleast one character from " +lCharSet[lPtr]));
           }
        }

	}


  /**
   * Authenticates a login request and, when two-factor checks apply, does so in two passes that
   * share the session's LoginContextBean. Pass one checks the password and, if an OTP or security
   * questions apply, stores a challenge and marks the context restricted; nothing is written to
   * login history, and the reply carries the challenge as JSON. Pass two, once the context reports
   * 2FA as set, checks the answers, clears the restriction, and goes on to the usual status,
   * session key, history insert and session registration.
   */
  @SuppressWarnings("unchecked")
protected void login(CommandContext pCommandContext) throws Exception {
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		String lLoginId, lPassword1, lPassword2;

		lLoginId = lCommandRequest.getParameter("AULoginId");
		lPassword1 = lCommandRequest
				.getParameter("AUPassword1");
		lPassword2 = lCommandRequest
				.getParameter("AUPassword2");
		ArrayList<Object> lMessageBeans = (ArrayList<Object>) lCommandRequest
				.getMessageBeans();
		IUserBean lInputUserBean = null;
		// Callers that send message beans supply credentials in bean 0 and get history and user
		// beans back instead of a text reply.
		if (lMessageBeans != null && lMessageBeans.size() > 0) {
			lInputUserBean = (IUserBean) lMessageBeans.get(0);

			lLoginId = lInputUserBean.getLoginId();
			lPassword1 = lInputUserBean.getPassword1();
			lPassword2 = lInputUserBean.getPassword2();
		}
		UserFormatsBean lUserFormatsBean = CommandCache.getInstance()
				.getUserFormatsBean();

		if (!CommonUtilities.hasValue(lLoginId)) {
			throw new CommandException(3,
					new String[] { "Login Id" });
		}
		if (!CommonUtilities.hasValue(lPassword1)) {
			throw new CommandException(3,
					new String[] { "Password" });
		}
        
		HttpServletRequest lHttpServletRequest = pCommandContext.getServletRequest();
		// The context is bound to this login id; switching ids in the same session gets a fresh
		// context that keeps the failed count, captcha flag and salt.
		LoginContextBean lLoginContextBean = getLoginContextBean(lHttpServletRequest, lLoginId, false);

		// Captcha gate, applied before any user lookup. For example, noCaptchaCount 2 lets the
		// first two failures through and then requires the answer parameter to equal the text of
		// the captcha issued to this session.
		if (enableCaptcha && lLoginContextBean.getFailedCount()>= this.noCaptchaCount) {
			String lKey = lCommandRequest.getParameter(PARAM_ANSWER);
			if (!CommonUtilities.hasValue(lKey)) {
				throw new CommandException("Application Error.");
			}
			if (!lKey.equals(lLoginContextBean.getCaptchaText())) {
				throw new CommandException("Invaid key");
			}
		}
		Connection lConnection;
		Vector<LoginHistoryBean> lOldRows;
		try {
			lConnection = pCommandContext.getConnection(this);
            MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();
			IUserBean lUserBean = AuthenticationHandler.getInstance()
					.getUserBean(pCommandContext, lLoginId);
			// An unknown login id throws before the history bean exists, so no history row is
			// written for it.
			if (lUserBean == null) {
				throw new CommandException(invalidLoginIdMessage);
			}
			LoginHistoryBean lLoginHistoryBean;
			lLoginHistoryBean = new LoginHistoryBean();
			lLoginHistoryBean.setAUId(lUserBean.getId());
			lLoginHistoryBean.setIPAddress(lCommandRequest.getIpAddress());
            // When a binding header is configured and sent, its value is stored in the history MAC
            // address field.
            if(StringUtils.isNotBlank(sessionBindingHeader) && lHttpServletRequest!=null) {
                String lHeaderValue = lHttpServletRequest.getHeader(sessionBindingHeader);
                if(StringUtils.isNotBlank(lHeaderValue)) {
                    lLoginHistoryBean.setMacAddress(lHeaderValue);
                }
            }
			lLoginHistoryBean.setMode(lCommandRequest.getMode());
			lLoginHistoryBean.setRecordCreator(lUserBean.getId());

			// Any exception inside this try records a failed history row, and the finally block
			// writes history unless the login is held for a pending challenge.
			try {
			// Inactive users are refused even with a correct password, and the exception is caught
			// below so the refusal is recorded in history.
			if(lUserBean.getStatus().intValue()!=IUserBean.STATUS_ACTIVE){
				throw new CommandException(userDisabledMessage+" "+(lUserBean.getReason()==null ? "": lUserBean.getReason()));
			}
            boolean lTmpBoolean;
            String lErrorMessage = null;

			// FIRST CHECK PASSWORD
			boolean lIsValidLogin = AuthenticationHandler.getInstance().checkPassword(lUserBean, lPassword1, 1, lLoginContextBean.getSalt());
			if(lIsValidLogin){
                // First pass: the context holds no challenge yet.
                if(lLoginContextBean.is2FaSet() == false){
                    //Here the actual verification is happening
                    //If QA is set, it will get verified in next pass only.
                    SecuritySettingBean lSecuritySettingBean = (SecuritySettingBean)lMemoryDBConnection.selectSingleRow(SecuritySettingBean.ENTITY_NAME, 
                                                                                                                         "SSId", new Long[]{lUserBean.getId()});
                    // OTP mode: an I2FAAllowed user bean can narrow the global enable and
                    // mandatory flags but never widen them.
                    if(enableOtp){
                        boolean lIs2FAEnabled = enableOtp;
                        boolean lIsForce2FA = mandatoryOtp;
                        //Allows the IUserBean to override the setting for 2FA.
                        if(AuthenticationHandler.getInstance().is2FAAllowedBean()){
                            lIs2FAEnabled = lIs2FAEnabled && ((I2FAAllowed)lUserBean).is2FAEnabled();
                            lIsForce2FA = lIsForce2FA && ((I2FAAllowed)lUserBean).is2FAForced();
                        }
                        if(lIs2FAEnabled){
                            String lOtpEmail = null, lOtpMobile = null;
                            String lSecretText = lSecuritySettingBean == null ? null : lSecuritySettingBean.getSecretText();
                            String lSecretImage = lSecuritySettingBean == null ? null : lSecuritySettingBean.getSecretImage();

                            if(otpUserEmailMobile){
                                lOtpEmail = lUserBean.getEmail();
                                lOtpMobile = lUserBean.getMobileNumber();
                            }else{
                                lOtpEmail = lSecuritySettingBean == null ? null : lSecuritySettingBean.getOtpEmail();
                                lOtpMobile = lSecuritySettingBean == null ? null : lSecuritySettingBean.getOtpMobile();
                            }

                            // Settings count as missing when neither email nor mobile is set, or
                            // when server verification is mandatory and neither a secret text nor
                            // a secret image is saved.
                            if(StringUtils.isBlank(lOtpEmail) && StringUtils.isBlank(lOtpMobile)){
                                lLoginContextBean.setTwoFaSettingsMissing(true);
                            }else if (mandatoryServerVerification && StringUtils.isBlank(lSecretText) && StringUtils.isBlank(lSecretImage)) {
                                lLoginContextBean.setTwoFaSettingsMissing(true);
                            }else{
                                lLoginContextBean.setTwoFaSettingsMissing(false);
                            }

                            // Missing settings restrict the login only when 2FA is forced;
                            // otherwise the login completes and is later tagged QUESMISSING.
                            if (lLoginContextBean.isTwoFaSettingsMissing()) {
                                if (lIsForce2FA) {
                                    lLoginContextBean.setRestrictedLogin(true);//Force2FA.
                                }
                            } else {
                                //Generate and send the otp.
                                String lOtp = getOtp(otpLength);
                                lLoginContextBean.setOtp(lOtp);
                                lLoginContextBean.setOtpEmail(lOtpEmail);
                                lLoginContextBean.setOtpMobile(lOtpMobile);
                                lLoginContextBean.setOtpSendCount(1);
                                long lCurrentTime = System.currentTimeMillis();
                                lLoginContextBean.setOtpLastSendTimestamp(lCurrentTime);
                                lLoginContextBean.setOtpExpiryTimestamp(lCurrentTime + otpExpiryMinutes*60000);
                                sendOTP(lLoginContextBean, TWO_FA_OTP_VERIFICATION_TEMPLATE);
                                lLoginContextBean.setRestrictedLogin(true);//Force2FA.
                            }
                        }
                    }else{
                        // Question mode: enable2FA gates everything, and an I2FAAllowed user can
                        // narrow the enable and force flags and, with a positive value, replace
                        // the prompt count.
                        int lPromptQuesCount = promptCount2FA;
                        boolean lIs2FAEnabled = enable2FA;
                        boolean lIsForce2FA = force2FA;
                        //Allows the IUserBean to override the setting for 2FA.
                        if(AuthenticationHandler.getInstance().is2FAAllowedBean() && enable2FA){
                            lIs2FAEnabled = lIs2FAEnabled && ((I2FAAllowed)lUserBean).is2FAEnabled();
                            lIsForce2FA = lIsForce2FA && ((I2FAAllowed)lUserBean).is2FAForced();
                            Long lQuePromptCnt = ((I2FAAllowed)lUserBean).getPromptCount();
                            if(lQuePromptCnt!=null && lQuePromptCnt>0){
                                lPromptQuesCount = (int)lQuePromptCnt.intValue();
                            }
                        }
                        if(lIs2FAEnabled){
                            List<String> lUserQuestions = lSecuritySettingBean == null ? null : lSecuritySettingBean.getSecretQuestions();
                            if(lUserQuestions==null || lUserQuestions.isEmpty()){
                                lLoginContextBean.setTwoFaSettingsMissing(true);
                                if(lIsForce2FA){
                                    lLoginContextBean.setRestrictedLogin(true);//Force2FA.
                                }
                            }else{
                                // A prompt count of 0 or less issues no questions and leaves the
                                // login unrestricted.
                                if(lPromptQuesCount>0){
                                    List<String> lUserAnswers = lSecuritySettingBean.getSecretAnswers();
                                    //Will consider the following pair for the user, and get N questions.
                                    List<String[]> lQueAnsList = new ArrayList<String[]>();
                                    // Questions and answers are paired by index, and when there
                                    // are more pairs than the prompt count a random subset is
                                    // taken; for example, 5 saved questions with a prompt count of
                                    // 2 asks 2 random ones.
                                    for(int lPtr=0;lUserQuestions!=null && lPtr<lUserQuestions.size();lPtr++){
                                        lQueAnsList.add(new String[]{lUserQuestions.get(lPtr), lUserAnswers.get(lPtr)});
                                    }
                                    if(lQueAnsList.size()>lPromptQuesCount){
                                        lQueAnsList=getRandomElements(lQueAnsList, lPromptQuesCount);
                                    }

                                    RefCodeValuesBean lValueBean = null;
                                    String lQuestionCode, lAnswer;
                                    String[] lQueAns;
                                    //now will try to fetch description, and saving it in login context bean. 
                                    List<String[]> lQuestionAnswers = new ArrayList<String[]>();
                                    for(int lPtr=0;lPtr<lQueAnsList.size();lPtr++){
                                        lQueAns = lQueAnsList.get(lPtr);
                                        lQuestionCode = lQueAns[0];
                                        lAnswer = lQueAns[1];
                                        
                                        lValueBean = RefMasterHelper.getInstance().getRefCodeValuesBean(lQuestionCode, REFCODE_SECURITY_QUESTION);
                                        // Pairs whose question code no longer resolves are
                                        // dropped, so the issued list can be shorter than the
                                        // subset picked. Each stored entry is code, description,
                                        // answer.
                                        if(lValueBean!=null){
                                            lQuestionAnswers.add(new String[]{lQuestionCode, lValueBean.getDesc(), lAnswer});
                                        }
                                    }
                                    lLoginContextBean.setQuestionAnswers(lQuestionAnswers);
                                    lLoginContextBean.setRestrictedLogin(true);//Force2FA.
                                }
                            }
                        }
                    }
                }else{
                    //QA is already set...Will verify it.

                    //QA remove, and restricted login off.
                    String[] lInputAnswers = CommonUtilities.splitString(lCommandRequest.getParameter("securityAnswers"), "^");
                    int lInputAnswerCount = (lInputAnswers==null ? 0 : lInputAnswers.length);    
                    
                    // The OTP check uses only the first answer, and the OTP must exist and be
                    // unexpired. An input of 0 is accepted in place of the OTP when the OTP is not
                    // mandatory.
                    if(enableOtp){
                        //verify otp
                        String lInputOtp = lInputAnswerCount>0 ? lInputAnswers[0] : null;
                        String lGeneratedOtp = lLoginContextBean.getOtp();
                        if(!StringUtils.isNotBlank(lGeneratedOtp)){
                            throw new CommandException("Generated OTP does not exist");
                        }
                        
                        if(lLoginContextBean.getOtpExpiryTimestamp() < System.currentTimeMillis()){
                            throw new CommandException("OTP has expired. Please login again.");
                        }
                        
                        if(!lGeneratedOtp.equals(lInputOtp)){
                            if(!( "0".equals(lInputOtp) && mandatoryOtp == false)){
                                lErrorMessage = "Incorrect OTP.";
                                lIsValidLogin = false;
                            }
                        }
                    } else {
                        // Here an I2FAAllowed user's flags replace the global ones outright
                        // instead of narrowing them.
                        boolean lIs2FAEnabled = enable2FA;
                        boolean lIsForce2FA = force2FA;
                        //Allows the IUserBean to override the setting for 2FA.
                        if(AuthenticationHandler.getInstance().is2FAAllowedBean()){
                            lIs2FAEnabled = ((I2FAAllowed)lUserBean).is2FAEnabled();
                            lIsForce2FA = ((I2FAAllowed)lUserBean).is2FAForced();
                        }
                        
                        if(lIs2FAEnabled){
                            List<String []> l2FAAnswer = lLoginContextBean.getQuestionAnswers();
                            int lAnswerCount = (l2FAAnswer==null ? 0 : l2FAAnswer.size());    
                            // The number of answers must equal the number of issued questions, and
                            // answers are compared exactly with the stored ones by position. A 0
                            // answer passes when 2FA is not forced; the first other mismatch fails
                            // the login.
                            if(lAnswerCount==0){
                                throw new CommandException("Generated questions not found");
                            }
                            if(lInputAnswerCount!=lAnswerCount){
                                throw new CommandException("Mismatch in count of questions and answers.");                        
                            }

                            for(int lPtr=0;lPtr<lInputAnswerCount;lPtr++){
                                if(lInputAnswers[lPtr].equals(l2FAAnswer.get(lPtr)[2])==false){
                                    //If this is force2fa, then mismatch of 0,0 should be considered a deviation.
                                    if( ! ("0".equals(lInputAnswers[lPtr]) && lIsForce2FA == false)){
                                        lErrorMessage = "Mismatch in answer.";
                                        lIsValidLogin = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    
                    // Cleared whether or not the answers matched, so a failed second pass still
                    // writes its history row in the finally block.
                    lLoginContextBean.setRestrictedLogin(false); 
                }
            }
            
			// Failure path. For example, with maxFailedLoginAttempts 3 and a stored count of 2,
			// this third failure replaces the message with maxPassAttemptsMessage and suspends the
			// user. The context's failed count also sets the captcha flag for the next try.
			if (lIsValidLogin == false) {
				lLoginContextBean.setFailedCount(lLoginContextBean.getFailedCount() + 1);
				lTmpBoolean = enableCaptcha && lLoginContextBean.getFailedCount()>=noCaptchaCount;
				lLoginContextBean.setCaptcha(lTmpBoolean);
                if(!CommonUtilities.hasValue(lErrorMessage)){
                    lErrorMessage = invalidPasswordMessage;
                }
                int lFailedCount = lUserBean.getFailedLoginCount()==null ? 0 : lUserBean.getFailedLoginCount().intValue(); 
                lFailedCount++;
                lUserBean.setFailedLoginCount(new Long(lFailedCount));
                if(lFailedCount >= maxFailedLoginAttempts){
                    lErrorMessage = maxPassAttemptsMessage;
                    lUserBean.setStatus(IUserBean.STATUS_SUSPENDED);
                    lUserBean.setReason(lErrorMessage);
                }
                AuthenticationHandler.getInstance().updateUserBeanForFailedLogin(pCommandContext, lUserBean);
                throw new CommandException(lErrorMessage);
            }
            //Password has been checked successfully. Now continue.
            
            //If login history status has been marked, then no need to check password, again.
            if(lLoginHistoryBean.getStatus()==null){
                // Counts the days since the last password-1 change, falling back to the account
                // creation time.
                Date lPasswordChangeDate = lUserBean.getPasswordUpdatedAt1();
                if(lPasswordChangeDate==null){
                    lPasswordChangeDate = lUserBean.getRecordCreateTime();
                }
                int lDaysSincePasswordChange = CommonUtilities.getDayDiff(lPasswordChangeDate, new Date(System.currentTimeMillis())); 
                // Example with expiry 14 and warning 3: a forced change, or 14 or more days, gives
                // change-password status with no session key. From 11 to 13 days the login
                // succeeds with a reason such as Password will expire in 2 days (at 12 days).
                // Fewer days is a plain success.
                if(lUserBean.isForcePasswordChange()){
                    lLoginHistoryBean.setReason("Change Password");
                    lLoginHistoryBean.setStatus(LoginHistoryBean.STATUS_CHANGE_PASSWORD_LONG);
                    lLoginHistoryBean.setSessionKey(null);
                }else if(lDaysSincePasswordChange >= passwordExpiryPeriod){
                    lLoginHistoryBean.setReason("Password expired.");
                    lLoginHistoryBean.setStatus(LoginHistoryBean.STATUS_CHANGE_PASSWORD_LONG);
                    lLoginHistoryBean.setSessionKey(null);
                }else if(lDaysSincePasswordChange >= (passwordExpiryPeriod-passwordExpiryWarnPeriod)){
                    lLoginHistoryBean.setReason("Password will expire in "+(passwordExpiryPeriod-lDaysSincePasswordChange)+" days");
                    lLoginHistoryBean.setStatus(LoginHistoryBean.STATUS_SUCCESS_LONG);
                }else{
                    lLoginHistoryBean.setStatus(LoginHistoryBean.STATUS_SUCCESS_LONG);
                }
                // Only outcomes other than change-password get a session key, and only a row with
                // a key is registered with the handler in the finally block.
                if(lLoginHistoryBean.getStatus().longValue() != LoginHistoryBean.STATUS_CHANGE_PASSWORD_LONG){
                    lLoginHistoryBean.setSessionKey(CommonUtilities.generateSessionKey(lUserBean.getId()));
                }
            
                //Now resetting login attempts.
                lUserBean.setFailedLoginCount(new Long(0));
                lUserBean.setReason(null);
                lUserBean.setReasonCode(null);
                
                if(lLoginHistoryBean.getSessionKey()!=null){
                    SessionMonitorThread.getInstance().updateLastActivity(lLoginHistoryBean.getSessionKey());
                }
                
                // Hook for subclasses, run after every credential check; an exception here fails
                // the login and is recorded.
                customLoginChecks(pCommandContext);
                
                // A pending challenge keeps the context for the next pass and tags the history
                // reason; otherwise the context is removed and the HTTP session invalidated.
                if(lLoginContextBean.isRestrictedLogin()){
                    lLoginHistoryBean.setReason(LOGINREASON_2FA);
                }else{
                    destroyLoginContextBean(lHttpServletRequest, lLoginContextBean);
                }
            }
            }catch(Exception lException){
                lLoginHistoryBean.setStatus(LoginHistoryBean.STATUS_FAILED_LONG);
                lLoginHistoryBean.setSessionKey(null);
                String lLoginMessage = lException.getMessage();
                if(lException instanceof CommandException){
                    lLoginMessage = ((CommandException)lException).getErrorMessage();
                }
                if(lLoginMessage!=null && lLoginMessage.length()>60){
                    lLoginMessage = lLoginMessage.substring(0,60);
                }
                lLoginHistoryBean.setReason(lLoginMessage);
                throw lException;
            }finally {
                // History is written for every outcome except a pending challenge. A row with a
                // key is registered through AuthenticationHandler.login, and the earlier rows it
                // returns are stamped with a logout time; a failure closing one of them is logged
                // and does not stop the rest.
                if(lLoginContextBean.isRestrictedLogin()==false){
                    LoginHistoryDAO lLoginHistoryDAO = new LoginHistoryDAO();
                    lLoginHistoryDAO.insert(lConnection, lLoginHistoryBean);
                    if(lLoginHistoryBean.getSessionKey()!=null){
                        lOldRows = AuthenticationHandler.getInstance().login(pCommandContext, lUserBean, lLoginHistoryBean);
                        Timestamp lCurrentTime = new Timestamp(System.currentTimeMillis());
                        LoginHistoryBean lOldLoginHistoryBean;
                        for(int lPtr=0;lOldRows!=null && lPtr<lOldRows.size();lPtr++){
                            lOldLoginHistoryBean = (LoginHistoryBean)lOldRows.get(lPtr);
                            lOldLoginHistoryBean.setLogoutTime(lCurrentTime);
                            lOldLoginHistoryBean.setRecordUpdator(lUserBean.getId());
                            try{
                                lLoginHistoryDAO.update(lConnection, lOldLoginHistoryBean);
                            }catch (Exception lException) {
                                logger.error("Error while closing old sessions",lException);
                            }
                            
                        }

                        // LoginKey carries the session key as a browser-session cookie (max age
                        // -1) on the context path. The AULoginId cookie is kept for
                        // Integer.MAX_VALUE seconds when remember is Y; otherwise its max age of 0
                        // asks the browser to delete it.
                        if (useCookie && pCommandContext.getServletResponse() != null) {
                            // Adding cookie here.
                            Cookie lCookie = new Cookie("LoginKey", lLoginHistoryBean.getSessionKey());
                            lCookie.setMaxAge(-1);
                            if (secureCookie) {
                                lCookie.setSecure(true);
                            }
                            if (httpCookie) {
                                lCookie.setHttpOnly(true);
                            }
                            lCookie.setPath(pCommandContext.getServletRequest().getContextPath());
                            pCommandContext.getServletResponse().addCookie(lCookie);

                            // Add remember me cookie here.
                            boolean lRemember = ("Y".equals(pCommandContext.getCommandRequest().getParameter(PARAM_REMEMBERUSER)));
                            lCookie = new Cookie("AULoginId", lUserBean.getLoginId());
                            lCookie.setMaxAge(lRemember ? Integer.MAX_VALUE : 0);
                            pCommandContext.getServletResponse().addCookie(lCookie);
                        }

                        // Set after the insert, so the tag reaches the response built below.
                        if(lLoginContextBean.isTwoFaSettingsMissing() && StringUtils.isBlank(lLoginHistoryBean.getReason())){
                            lLoginHistoryBean.setReason(LOGINREASON_QUESMISSING);
                        }
                    }
                }
			}

			CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
			// The response uses a clone with the second password, address, IP range, MAC address
			// and password-change dates cleared, so the bean used for authentication is left
			// unaltered.
			if(lUserBean instanceof GenericBean){
				lUserBean = (IUserBean)((GenericBean)lUserBean).cloneBean();
	            //Create a cloned bean.  All merges will get done on this and not on login authentication part.
				lUserBean.setPassword2(null);// no need to show this password.
				lUserBean.setAddress(null);// No need to show this.
				lUserBean.setFromIP(null);
				lUserBean.setToIP(null);
				lUserBean.setMacAddress(null);
                lUserBean.setPasswordUpdatedAt1(null);
                lUserBean.setPasswordUpdatedAt2(null);
			}
			// Text reply forms: 0~history|time~user for a completed login or one with missing
			// settings, and 0~{questions JSON} for a pending challenge, where an OTP is shown as a
			// single QCODEOTP question.
			if (lInputUserBean != null) {
				lCommandResponse.addMessageBean(lLoginHistoryBean);
				lCommandResponse.addMessageBean(lUserBean);
			} else {
				StringBuffer lResponse = new StringBuffer();
                lResponse.append(0).append("~");
                if(lLoginContextBean.isTwoFaSettingsMissing() || (lLoginContextBean.isRestrictedLogin()==false) ){
                    lResponse.append(lLoginHistoryBean.getAsString(lUserFormatsBean,"|")).append("|");
                    lResponse.append(System.currentTimeMillis()).append("~");
				lResponse.append(lUserBean.getAsString(lUserFormatsBean,"|"));
                }else{
                    HashMap<String,Object>lResponseMap = new HashMap<String,Object>();
                    ArrayList<HashMap<String, String>> lRespQuestions = new ArrayList<HashMap<String, String>>();
                    // Without a pending OTP, the issued security questions are listed by code and
                    // description, never with their answers.
                    if(!StringUtils.isNotBlank(lLoginContextBean.getOtp())){
                        for(String[] lQuesAns : lLoginContextBean.getQuestionAnswers()){
                            HashMap<String, String> lMap = new HashMap<String, String>();
                            lMap.put("questionCode", lQuesAns[0]);
                            lMap.put("question", lQuesAns[1]);
                            lRespQuestions.add(lMap);
                        }
                    }else{
                        HashMap<String, String> lMap = new HashMap<String, String>();
                        lMap.put("questionCode", OTP_QUESTION_CODE);
                        lMap.put("question", "Enter One Time Password (OTP)");
                        lRespQuestions.add(lMap);
                    }
                    lResponseMap.put("questions", lRespQuestions);
                    lResponse.append(new JsonBuilder(lResponseMap).toString());
                }
				lCommandResponse.setResponseText(lResponse.toString());
			}
            
		} catch (Exception pException) {
			throw pException;
		}
	}

    /**
     * Starts a fresh login context for the session, keeping the failed count, captcha flag and
     * salt from any earlier one, and returns the user's type, secret text and secret image. The
     * reply is 0~{JSON}~, and an unknown or missing login id gives an empty JSON object.
     */
    @SuppressWarnings("unchecked")
    protected void getSecurityForLogin(CommandContext pCommandContext) throws Exception{
        MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();
        CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
        CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
            
        String lLoginId = lCommandRequest.getParameter("AULoginId");

        HashMap<String,Object>lResponseMap = new HashMap<String,Object>();
		// pNew is true, so any pending OTP or questions from an earlier login attempt are dropped
		// here.
		getLoginContextBean(pCommandContext.getServletRequest(), null, true);
        
        if(CommonUtilities.hasValue(lLoginId)){
            IUserBean lUserBean = AuthenticationHandler.getInstance().getUserBean(pCommandContext, lLoginId);
            if(lUserBean != null){
                SecuritySettingBean lSecuritySettingBean = (SecuritySettingBean)lMemoryDBConnection.selectSingleRow(SecuritySettingBean.ENTITY_NAME, 
                                                                                                                         "SSId", new Long[]{lUserBean.getId()});
                lResponseMap.put("userType", lUserBean.getType());

                if(lSecuritySettingBean != null){
                    if(CommonUtilities.hasValue(lSecuritySettingBean.getSecretText())){
                        lResponseMap.put("secretText", lSecuritySettingBean.getSecretText());
                    }
                    if(CommonUtilities.hasValue(lSecuritySettingBean.getSecretImage())){
                        lResponseMap.put("secretImage", lSecuritySettingBean.getSecretImage());
                    }  
                }
            }
        }


        StringBuffer lResponse = new StringBuffer();
        lResponse.append(0).append("~");
        lResponse.append(new JsonBuilder(lResponseMap).toString()).append("~");
        lCommandResponse.setResponseText(lResponse.toString());
    }

    /**
     * Resends the pending login OTP held in the session context. The user is the logged-in one or,
     * failing that, the one named by AULoginId. With the defaults of 5 sends and 2 minutes, four
     * resends are possible, each at least 120000 ms after the previous send, and the expiry time
     * is not extended.
     */
    protected void resendOtp(CommandContext pCommandContext) throws Exception {
        CommandRequest lCommandRequest = pCommandContext.getCommandRequest();

        IUserBean lUserBean = CommandCache.getInstance().getLoggedInUserBean(pCommandContext);
        if (lUserBean == null) {
            String lLoginId = lCommandRequest.getParameter("AULoginId");
            if(lLoginId != null){
                lUserBean = AuthenticationHandler.getInstance().getUserBean(pCommandContext, lLoginId);
            }
        }
        if(lUserBean == null){
            throw new CommandException("User not found");
        }
		HttpServletRequest lHttpServletRequest = pCommandContext.getServletRequest();
		// The context must belong to this user's login id; a context bound to another id is
		// replaced with one that holds no OTP, which fails the next check.
		LoginContextBean lLoginContextBean = getLoginContextBean(lHttpServletRequest, lUserBean.getLoginId(), false);
        if(StringUtils.isBlank(lLoginContextBean.getOtp())){
            throw new CommandException("OTP not generated");        
        }
        long lCurrentTime = System.currentTimeMillis();

        if(lCurrentTime > lLoginContextBean.getOtpExpiryTimestamp()){
            throw new CommandException("OTP has expired. Please login again.");
        }
        if(lLoginContextBean.getOtpSendCount() >= otpResendMaxCount){
            throw new CommandException("Resend of OTP is not allowed more than "+otpResendMaxCount+" times. Kindly check your OTP settings (Email Id / Mobile Number)");
        }
        if(lCurrentTime - lLoginContextBean.getOtpLastSendTimestamp() < otpResendSleepMinutes*60000){
            throw new CommandException("Please resend OTP only in case you do not receive it within "+otpResendSleepMinutes+" minutes of last sending.");
        }
        
        pCommandContext.getMemoryDBConnection();

        lLoginContextBean.getOtpEmail();
        lLoginContextBean.getOtpMobile();
        // The count is raised before sending so that sendOTP can add resendCount, and the
        // timestamp is updated afterwards.
        lLoginContextBean.setOtpSendCount(lLoginContextBean.getOtpSendCount() + 1);
        sendOTP(lLoginContextBean, TWO_FA_OTP_VERIFICATION_TEMPLATE);
        lLoginContextBean.setOtpLastSendTimestamp(lCurrentTime);
        
        StringBuffer lResponse = new StringBuffer();
        lResponse.append(0).append("|").append("OTP resent successfully");
        pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
    }
    
    /**
     * Builds the profile form for the logged-in user, or a blank one when nobody is logged in. In
     * OTP mode it lists two entries for the OTP email and mobile with their current values. In
     * question mode it lists the user's answered questions with their answers, then random
     * unanswered questions up to maximum2FAQuestions. In every mode it adds the secret text and
     * all security images, marking the one whose description equals the saved secret image.
     */
    @SuppressWarnings("unchecked")
    protected void getSecurityMaster(CommandContext pCommandContext) throws Exception{
        pCommandContext.getCommandRequest();
        CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
        MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();

        HashMap<String,Object>lResponseMap = new HashMap<String,Object>();
        ArrayList<HashMap<String, String>> lRespQuestions = new ArrayList<HashMap<String, String>>();
        
        List<RefCodeValuesBean> lList = null;
        HashMap<String, String> lMap = null;
        RefCodeValuesBean lValueBean = null;
        IUserBean lUserBean = CommandCache.getInstance().getLoggedInUserBean(pCommandContext);
        
        SecuritySettingBean lSecuritySettingBean = null;
        
        if(lUserBean != null){
            lSecuritySettingBean = (SecuritySettingBean)lMemoryDBConnection.selectSingleRow(SecuritySettingBean.ENTITY_NAME, 
                                                                                                                         "SSId", new Long[]{lUserBean.getId()});
        }                              
        if(lSecuritySettingBean == null){
            lSecuritySettingBean = new SecuritySettingBean();
        }
        
        HashMap<String, Boolean> lUserQuestionMap = new HashMap<String, Boolean>();
        int lQueCount;
        String lUserSecretImage = null;
        String lUserSecretText = null;
        
        lList = RefMasterHelper.getInstance().getRefCodeValues(REFCODE_SECURITY_QUESTION);
        if(enableOtp){
            lMap = new HashMap<String, String>();
            lMap.put("questionCode", SecuritySettingBean.KEY_OTPEMAIL);
            lMap.put("question", "Enter email id for OTP");
            lMap.put("answer", otpUserEmailMobile ? (lUserBean == null ? null : lUserBean.getEmail()) : lSecuritySettingBean.getOtpEmail());
            lRespQuestions.add(lMap);
            lMap = new HashMap<String, String>();
            lMap.put("questionCode", SecuritySettingBean.KEY_OTPMOBILE);
            lMap.put("question", "Enter mobile number for OTP");
            lMap.put("answer", otpUserEmailMobile ? (lUserBean == null ? null : lUserBean.getMobileNumber()) : lSecuritySettingBean.getOtpMobile());
            lRespQuestions.add(lMap);
        }else if(enable2FA){
            String lQuestionCode, lAnswer;
            List<String> lUserQuestions = lSecuritySettingBean.getSecretQuestions();
            
            if(lUserQuestions!=null && !lUserQuestions.isEmpty()){
                List<String> lUserAnswers = lSecuritySettingBean.getSecretAnswers();
                //Return the questions already answered by the user along with the answers.
                for(int lPtr=0;lUserQuestions!=null && lPtr<lUserQuestions.size();lPtr++){
                    lQuestionCode = lUserQuestions.get(lPtr);
                    lAnswer = lUserAnswers.get(lPtr);
                    
                    lValueBean = RefMasterHelper.getInstance().getRefCodeValuesBean(lQuestionCode, REFCODE_SECURITY_QUESTION);
                    if(lValueBean!=null){
                        lMap = new HashMap<String, String>();
                        lMap.put("questionCode", lQuestionCode);
                        lMap.put("question", lValueBean.getDesc());
                        lMap.put("answer", lAnswer);
                        lUserQuestionMap.put(lQuestionCode, true);
                        lRespQuestions.add(lMap);
                    }
                }
            }

            //Now if the question count is lower than maxCount, the system needs to provide some more questions.
            //Those questions should not be the one the user has earlier answered.
            
            lQueCount = maximum2FAQuestions - lRespQuestions.size();
            if (lQueCount > 0) {//Fill it with some random questions back in
                List<RefCodeValuesBean> lTempList = null;
                
                // Marking each added code also removes duplicate codes from the reference list.
                if(lUserQuestionMap.isEmpty() == false){
                    lTempList = new ArrayList<RefCodeValuesBean>();
                    
                    for(int lPtr=0;lPtr<lList.size();lPtr++){
                        lValueBean = (RefCodeValuesBean)lList.get(lPtr);
                        if(lUserQuestionMap.get(lValueBean.getValue())==null){
                            lUserQuestionMap.put(lValueBean.getValue(), true);
                            lTempList.add(lValueBean);
                        }
                    }
                }else{
                    lTempList=lList;
                }
            
                if(lQueCount < lTempList.size()){
                    lTempList = getRandomElements(lTempList, lQueCount);
                }
                for(int lPtr=0;lPtr<lTempList.size();lPtr++){
                    lValueBean = (RefCodeValuesBean)lTempList.get(lPtr);
                    lMap = new HashMap<String, String>();
                    lMap.put("questionCode", lValueBean.getValue());
                    lMap.put("question", lValueBean.getDesc());
                    lRespQuestions.add(lMap);
                }
            }

        }
        lUserSecretImage = lSecuritySettingBean.getSecretImage();
        lUserSecretText = lSecuritySettingBean.getSecretText();
        lResponseMap.put("secretText", lUserSecretText);
        lResponseMap.put("questions", lRespQuestions);
        
        lList = RefMasterHelper.getInstance().getRefCodeValues(REFCODE_SECURITY_IMAGE);
        
        ArrayList<HashMap<String, String>> lRespImages = new ArrayList<HashMap<String, String>>();
        
        for(int lPtr=0;lPtr<lList.size();lPtr++){
            lValueBean = (RefCodeValuesBean)lList.get(lPtr);
            if(lValueBean!=null){
                lMap = new HashMap<String, String>();
                lMap.put("imgCode", lValueBean.getValue());
                lMap.put("img", lValueBean.getDesc());
                
                // Matched on the image description, not its code.
                if(lValueBean.getDesc().equals(lUserSecretImage)){
                   lMap.put("selected", YES);
                }
                lRespImages.add(lMap);                
            }
        }
        lResponseMap.put("images", lRespImages);   
        
        StringBuffer lResponse = new StringBuffer();
        lResponse.append(0).append("~");
        lResponse.append(new JsonBuilder(lResponseMap).toString()).append("~");
        lCommandResponse.setResponseText(lResponse.toString());
    }

    /**
     * Saves the two-factor profile. A caller who is not logged in proves identity with AUPassword1
     * and the context salt. In OTP mode, a first call with no otp sends one and ends with the
     * OTPMISSING error, and a repeat call with that OTP stores the email and mobile. In question
     * mode the answered questions are stored. Secret text and image are then saved and audited,
     * and the memory DB row is replaced. The reply is 0~.
     */
    @SuppressWarnings("unchecked")
    protected void save2FAProfile(CommandContext pCommandContext) throws Exception{
        SecuritySettingDAO lSecuritySettingDAO = new SecuritySettingDAO();
        MemoryDBConnection lMemoryDBConnection = pCommandContext.getMemoryDBConnection();
        CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
        CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
        IUserBean lUserBean = CommandCache.getInstance().getLoggedInUserBean(pCommandContext);
        Connection lConnection = pCommandContext.getConnection(this);
        
        boolean lIsValidLogin; 
        if(lUserBean == null){
            String lLoginId = lCommandRequest.getParameter("AULoginId");
            String lPassword = lCommandRequest.getParameter("AUPassword1");
            lUserBean = AuthenticationHandler.getInstance().getUserBean(pCommandContext, lLoginId);
            if(lUserBean != null){
                HttpServletRequest lHttpServletRequest = pCommandContext.getServletRequest();
                LoginContextBean lLoginContextBean = getLoginContextBean(lHttpServletRequest, lLoginId, false);
                lIsValidLogin = AuthenticationHandler.getInstance().checkPassword(lUserBean, lPassword, 
                        1, lLoginContextBean.getSalt());
                // Commits before throwing so the raised failure count and any suspension are
                // stored even though the command fails; isTransactionRequired makes this command
                // transactional.
                if(!lIsValidLogin){
                    String lErrorMessage = invalidPasswordMessage;
                    int lFailedCount = lUserBean.getFailedLoginCount()==null ? 0 : lUserBean.getFailedLoginCount().intValue(); 
                    lFailedCount++;
                    lUserBean.setFailedLoginCount(new Long(lFailedCount));
                    if(lFailedCount >= maxFailedLoginAttempts){
                        lErrorMessage = maxPassAttemptsMessage;
                        lUserBean.setStatus(IUserBean.STATUS_SUSPENDED);
                        lUserBean.setReason(lErrorMessage);
                    }
                    AuthenticationHandler.getInstance().updateUserBeanForFailedLogin(pCommandContext, lUserBean);
                    lConnection.commit();
                    pCommandContext.getMemoryDBConnection().commitTransaction();
                    throw new CommandException(lErrorMessage);
                }
            }
        }
        // Also reached when the login id does not exist, giving the same text as a wrong password.
        if (lUserBean == null) {
            throw new CommandException(invalidPasswordMessage);
        }
        
        if (!(lUserBean.getStatus().intValue() == IUserBean.STATUS_ACTIVE)) {
            throw new CommandException(userDisabledMessage + " " + (lUserBean.getReason() == null ? "" : lUserBean.getReason()));
        }
        
        boolean lIsInsert = false;
        
        SecuritySettingBean lSecuritySettingBean = (SecuritySettingBean)lMemoryDBConnection.selectSingleRow(SecuritySettingBean.ENTITY_NAME, 
                                                                                                                          "SSId", new Long[]{lUserBean.getId()});
        if(lSecuritySettingBean == null){
            lIsInsert = true;
            lSecuritySettingBean = new SecuritySettingBean();
            lSecuritySettingBean.setId(lUserBean.getId());
            lSecuritySettingBean.setRecordCreator(lUserBean.getId());
        }
        
        RefCodeValuesBean lValueBean = null;
        
        String lSecretText = lCommandRequest.getParameter("secretText");
        String lSecretImage = lCommandRequest.getParameter("img");
        lCommandRequest.getParameter("imgCode");
        String[] lQuestions = CommonUtilities.splitString(lCommandRequest.getParameter("questions"), "^");
        String[] lAnswers = CommonUtilities.splitString(lCommandRequest.getParameter("answers"), "^");
        String lOtp = lCommandRequest.getParameter("otp");

        if(enableOtp){
            String lEmail = null;
            String lMobile = null;
            // Questions and answers are parallel ^-separated lists, and the OTP email and mobile
            // are picked out by their key codes.
            for(int lPtr=0;lPtr<lQuestions.length;lPtr++){
                if(SecuritySettingBean.KEY_OTPEMAIL.equals(lQuestions[lPtr])){
                    lEmail = lAnswers[lPtr];
                }else if(SecuritySettingBean.KEY_OTPMOBILE.equals(lQuestions[lPtr])){
                    lMobile = lAnswers[lPtr];
                }
            }
            
            //Once user has been verified, only OTP verification needs to be done here.   
            if(mandatoryOtp && StringUtils.isBlank(lEmail) && StringUtils.isBlank(lMobile)){
                throw new CommandException("Email and/or Mobile number should be provided for OTP");
            }
            if(StringUtils.isNotBlank(lEmail)){
                // Email format: one or more letters, digits, dots, underscores or hyphens, then @,
                // one or more domain labels each ending in a dot, and a final part of 2 to 4
                // characters.
                Pattern lPattern = Pattern.compile("^[a-zA-Z0-9._-]+@([a-zA-Z0-9.-]+\\.)+[a-zA-Z0-9.-]{2,4}$");
                if(!lPattern.matcher(lEmail).matches()){
                    throw new CommandException("Invalid format for email id.");
                }
                
            }
            if(StringUtils.isNotBlank(lMobile)){
                // Mobile format: an optional prefix of an optional + and 1 to 4 digits followed by
                // a space or hyphen, then 8 to 10 digits with optional trailing whitespace and
                // comma; the lookahead excludes an all-zero value followed by whitespace.
                Pattern lPattern = Pattern.compile("^(\\+?\\d{1,4}[\\s-])?(?!0+\\s+,?$)\\d{8,10}\\s*,?$");
                if(!lPattern.matcher(lMobile).matches()){
                    throw new CommandException("Invalid format for mobile number.");
                }
            }
            
            // After the OTP is sent, the OTPMISSING error ends this call without saving anything,
            // and the client is expected to repeat it with the otp.
            if(StringUtils.isBlank(lOtp)){
                //No otp supplied, generate and send one.
    			LoginContextBean lLoginContextBean = getLoginContextBean(pCommandContext.getServletRequest(), lUserBean.getLoginId(), false);
                lOtp = getOtp(otpLength);
                lLoginContextBean.setOtp(lOtp);
                lLoginContextBean.setOtpEmail(lEmail);
                lLoginContextBean.setOtpMobile(lMobile);
                lLoginContextBean.setOtpSendCount(1);
                long lCurrentTime = System.currentTimeMillis();
                lLoginContextBean.setOtpLastSendTimestamp(lCurrentTime);
                lLoginContextBean.setOtpExpiryTimestamp(lCurrentTime + otpExpiryMinutes*60000);
                sendOTP(lLoginContextBean, TWO_FA_OTP_VERIFICATION_TEMPLATE);

                throw new CommandException("OTPMISSING");                
            }else{
                // Wrong OTPs are counted in the context. Reaching maxFailedLoginAttempts discards
                // the context and its OTP and invalidates the session, so a new OTP must be
                // requested.
                LoginContextBean lLoginContextBean = getLoginContextBean(pCommandContext.getServletRequest(), lUserBean.getLoginId(), false);
                if(lLoginContextBean.getOtpExpiryTimestamp() < System.currentTimeMillis()){
                    throw new CommandException("OTP has expired. Please login again.");
                }
                if(lOtp.equals(lLoginContextBean.getOtp())){
                    //everything is fine
                }else{
                    lLoginContextBean.setFailedCount(lLoginContextBean.getFailedCount() + 1);
                    if(lLoginContextBean.getFailedCount()>=maxFailedLoginAttempts){
                        destroyLoginContextBean(pCommandContext.getServletRequest(), lLoginContextBean);
                        throw new CommandException("Incorrect OTP. Your OTP has expired due to failed attempts. Please login again.");
                    }
                    throw new CommandException("Incorrect OTP.");
                }
                // A correct OTP is single-use: the context and session are discarded before the
                // contact details are saved.
                destroyLoginContextBean(pCommandContext.getServletRequest(), lLoginContextBean);
                if(otpUserEmailMobile){
                    AuthenticationHandler.getInstance().updateUserBeanForEmailMobile(pCommandContext, lUserBean, lEmail, lMobile);
                }else{
                    lSecuritySettingBean.setOtpEmail(lEmail);
                    lSecuritySettingBean.setOtpMobile(lMobile);
                }
            }
            
        }else{
            // Every question must be a known code even when its answer is blank. Blank answers are
            // dropped, and the rest must number at least minimum2FAQuestions; for example, a
            // minimum of 2 with answers to 3 of 5 shown questions stores 3 pairs.
            if(lQuestions.length!=lAnswers.length){
                throw new CommandException("Question/Answers mismatch.");
            }
            
            ArrayList<String> lValidQues = new ArrayList<String>(), lValidAnswers = new ArrayList<String>();
            int lLen = lQuestions.length;
            for(int lPtr=0;lPtr<lLen;lPtr++){
                lValueBean = RefMasterHelper.getInstance().getRefCodeValuesBean(lQuestions[lPtr], REFCODE_SECURITY_QUESTION);
                if(lValueBean==null){
                    throw new CommandException("Invalid Question");
                }
                if(CommonUtilities.hasValue(lAnswers[lPtr])){
                    lValidQues.add(lQuestions[lPtr]);
                    lValidAnswers.add(lAnswers[lPtr]);
                }
            }
            
            if(lValidQues.size() < minimum2FAQuestions){
                throw new CommandException("Answer atleast " +minimum2FAQuestions+ " questions.");
            }
            // Empty lists are stored as null.
            lSecuritySettingBean.setSecretQuestions(lValidQues.size()==0 ? null : lValidQues);
            lSecuritySettingBean.setSecretAnswers(lValidAnswers.size()==0 ? null : lValidAnswers);

        }
                 
        // A blank secret text or image clears the saved value, and this runs in both modes.
        lSecuritySettingBean.setSecretText(StringUtils.isBlank(lSecretText) ? null : lSecretText);
        lSecuritySettingBean.setSecretImage(StringUtils.isBlank(lSecretImage) ? null : lSecretImage);
        
        if(lIsInsert){
            lSecuritySettingDAO.insert(lConnection, lSecuritySettingBean);
            lSecuritySettingDAO.insertAuditLog(lConnection, lSecuritySettingBean,
                    lUserBean.getLoginId(), "I");
        }else{
            lSecuritySettingDAO.update(lConnection, lSecuritySettingBean);
            lSecuritySettingDAO.insertAuditLog(lConnection, lSecuritySettingBean,
                               lUserBean.getLoginId(), "U");
            lMemoryDBConnection.deleteRow(SecuritySettingBean.ENTITY_NAME, "SSId", lSecuritySettingBean);
        }
        
        lMemoryDBConnection.addRow(SecuritySettingBean.ENTITY_NAME, lSecuritySettingBean);

        StringBuffer lResponse = new StringBuffer();
        lResponse.append(0).append("~");
        lCommandResponse.setResponseText(lResponse.toString());
    
    }

    /**
     * Stores the contacts from the request for the logged-in user; this is the only command for
     * which isLoginRequired reports true. An existing live row has only its contacts updated;
     * otherwise the filled request bean is inserted with the user's id and record version 1.
     */
    @SuppressWarnings("unchecked")
    protected void saveUserInfo(CommandContext pCommandContext) throws Exception{
        new SecuritySettingDAO();
        pCommandContext.getMemoryDBConnection();
        CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
        CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
        IUserBean lUserBean = CommandCache.getInstance().getLoggedInUserBean(pCommandContext);
        Connection lConnection = pCommandContext.getConnection(this);
        
        UserInfoDAO lUserInfoDAO = new UserInfoDAO();
        UserInfoBean lInputUserInfoBean = new UserInfoBean();
        lInputUserInfoBean.fill(lCommandRequest,"", null);
        logger.info(" lInputUserInfoBean.getContacts() "+lInputUserInfoBean.getContacts());
        String lSql = "SELECT * FROM UserInfo WHERE UIRecordVersion > 0 and UIId = " +lUserBean.getId();
        UserInfoBean lDBUserInfoBean = (UserInfoBean)lUserInfoDAO.find(lConnection, lSql);
        if(lDBUserInfoBean!=null && lDBUserInfoBean.getId()!=null){
            lDBUserInfoBean.setContacts(lInputUserInfoBean.getContacts());
            lUserInfoDAO.update(lConnection, lDBUserInfoBean);
        }else{
            lDBUserInfoBean = lInputUserInfoBean;
            lDBUserInfoBean.setId(lUserBean.getId());
            lDBUserInfoBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
            lDBUserInfoBean.setRecordVersion(new Long(1));
            lUserInfoDAO.insert(lConnection, lDBUserInfoBean, false);
        }
        
        StringBuffer lResponse = new StringBuffer();
        lResponse.append(0).append("~");
        lCommandResponse.setResponseText(lResponse.toString());
    }
    
    /**
     * Returns 0~ followed by the user's info row as a pipe-separated string without a header, or
     * 0~ alone when no live row exists.
     */
    protected void getUserInfo(CommandContext pCommandContext) throws Exception{
        new SecuritySettingDAO();
        pCommandContext.getMemoryDBConnection();
        pCommandContext.getCommandRequest();
        CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
        IUserBean lUserBean = CommandCache.getInstance().getLoggedInUserBean(pCommandContext);
        Connection lConnection = pCommandContext.getConnection(this);
        
        if(lUserBean==null){
            throw new CommandException("User not found");
        }
        UserInfoDAO lUserInfoDAO = new UserInfoDAO();
        String lSql = "SELECT * FROM UserInfo WHERE UIRecordVersion > 0 and UIId = " +lUserBean.getId();
        UserInfoBean lDBUserInfoBean = (UserInfoBean)lUserInfoDAO.find(lConnection, lSql);
        String lData = "";
        if(lDBUserInfoBean!=null && lDBUserInfoBean.getId()!=null){
            lData = lDBUserInfoBean.getAsStringWoHeader(null, "|", null);
        }

        StringBuffer lResponse = new StringBuffer();
        lResponse.append(0).append("~");
        lResponse.append(lData);
        
        lCommandResponse.setResponseText(lResponse.toString());
    }
    
    /**
     * Has AuthenticationHandler create an OTP for the user named by AULoginId, with no session
     * context involved; the reply is 0~ and carries no OTP.
     */
    protected void generateOTP(CommandContext pCommandContext) throws Exception{
        CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
        CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
        Connection lConnection = pCommandContext.getConnection(this);
        String lLoginId = lCommandRequest.getParameter("AULoginId");

        IUserBean lUserBean = AuthenticationHandler.getInstance().getUserBean(pCommandContext, lLoginId);        
        if(lUserBean==null){
            throw new CommandException("User not found");
        }

        AuthenticationHandler.getInstance().generateOTP(lConnection, lUserBean.getId());
        StringBuffer lResponse = new StringBuffer();
        lResponse.append(0).append("~");
        lCommandResponse.setResponseText(lResponse.toString());
    }

    
    /**
     * Resets the password, the 2FA settings or both for a user who presents a valid OTPKey, with
     * no old password required. isValidOTP returns a Boolean validity flag and an optional
     * message, which is appended to the error in parentheses. Action 1 or 3 runs the policy check
     * and stores the new password, action 2 or 3 calls reset2FA, and any other action only
     * validates the OTP.
     */
    protected void resetPassword2FA(CommandContext pCommandContext, boolean pIsSecure) throws Exception{
        CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
        CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
        String lLoginId = lCommandRequest.getParameter("AULoginId");

        IUserBean lUserBean = AuthenticationHandler.getInstance().getUserBean(pCommandContext, lLoginId);        
        if(lUserBean==null){
            throw new CommandException("User not found");
        }
        Connection lConnection = pCommandContext.getConnection(this);

        String lOTP = lCommandRequest.getParameter("OTPKey");
        if(!CommonUtilities.hasValue(lOTP)){
            throw new CommandException("OTP is blank");
        }
        Object[] lValidOTPObj = AuthenticationHandler.getInstance().isValidOTP(lConnection, lOTP, lUserBean.getId());
        String lMessage = (String)lValidOTPObj[1];
        lMessage = (lMessage == null ? "" : "(" + lMessage + ")");

        if(!(Boolean)lValidOTPObj[0]) {
            throw new CommandException("Invalid OTP " + lMessage);
        }
        
        String lAction = lCommandRequest.getParameter("Action");
        String lNewPassword, lReenterPassword;

        lNewPassword = lCommandRequest.getParameter("AUPassword1New");
        lReenterPassword = lCommandRequest.getParameter("AUPassword1Reenter");

        if(RESET_PASSWORD.equals(lAction) || RESET_PASSWORD_2FA.equals(lAction)){
            if(!CommonUtilities.hasValue(lNewPassword)){
              throw new CommandException(3,
                                         new String[]{"New Password"});
            }
            if(!CommonUtilities.hasValue(lReenterPassword)){
              throw new CommandException(3,
                                         new String[]{"Reenter Password"});
            }
            
            if(pIsSecure){
               lNewPassword = EncryptionUtilsRSA.getInstance().decryptB64Coded(lNewPassword);
               lReenterPassword = EncryptionUtilsRSA.getInstance().decryptB64Coded(lReenterPassword);
               if(lNewPassword ==null || lReenterPassword ==null){
                   throw new CommandException("Error while parsing password.Contact administrator");
               }
            }

            validatePassword(lNewPassword,lConnection, lUserBean.getId(), 1);

            AuthenticationHandler.getInstance().setPassword(lUserBean, lNewPassword, 1);
            AuthenticationHandler.getInstance().updateUserBeanForPassword(pCommandContext,lUserBean, true);            
        }

        if(RESET_2FA.equals(lAction) || RESET_PASSWORD_2FA.equals(lAction)){
            AuthenticationHandler.getInstance().reset2FA(pCommandContext, lUserBean);
        }

        StringBuffer lResponse = new StringBuffer();
        lResponse.append(0).append("~");
        lCommandResponse.setResponseText(lResponse.toString());
    }    
   
    /**
     * Issues a salt of 130 random bits written in base 32, at most 26 characters. It is stored in
     * the session's login context for the next login's password check and returned as 0~salt; a
     * later switch of login id keeps it.
     */
    protected void getSalt(CommandContext pCommandContext) throws Exception {
        String lSaltKey = new BigInteger(130, random).toString(32);
        HttpServletRequest lHttpServletRequest = pCommandContext.getServletRequest();
        LoginContextBean lLoginContextBean = getLoginContextBean(lHttpServletRequest, null, false);
        
        lLoginContextBean.setSalt(lSaltKey);
        pCommandContext.getCommandResponse().setResponseText("0~" + lSaltKey);
    }
  
  /**
   * Renders a 150x45 PNG captcha with noise on a transparent background, sent with no-cache
   * headers, and keeps the Captcha in the session so getLoginContextBean can read its answer.
   * Without a servlet request nothing is produced.
   */
  protected void getCaptcha(CommandContext pCommandContext) throws Exception{
          CommandResponse lCommandResponse = pCommandContext.getCommandResponse();
          int lWidth = 150;
          int lHeight = 45;

          HttpServletRequest lHttpServletRequest = pCommandContext.getServletRequest();
          if(lHttpServletRequest!=null){
              HttpSession lSession = lHttpServletRequest.getSession();
              lSession.setMaxInactiveInterval(sessionTimeout);
              Captcha captcha = new Captcha.Builder(lWidth, lHeight)
                      .addText()
                      .addBackground(new TransparentBackgroundProducer())
                      .addNoise()
                      .build();
              
              ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream();
              lCommandResponse.addHeader("Cache-Control","private,no-cache,no-store");
              lCommandResponse.addHeader("Content-Type", "image/png");
              lCommandResponse.setMimeType("image/png");
              ImageIO.write(captcha.getImage(), "png", lByteArrayOutputStream);
              lByteArrayOutputStream.close();
              lCommandResponse.setResponseBytes(lByteArrayOutputStream.toByteArray());
              lSession.setAttribute(ATTRIB_CAPTCHA, captcha);
          }
      
  }
	
    /**
     * Standalone check against the session captcha. The attribute is removed in the finally block,
     * so each captcha serves one check, right or wrong. A missing captcha fails with Key expired
     * and a wrong answer with Invalid Key; with no servlet request nothing is checked.
     */
    public static void validateCaptcha(CommandContext pCommandContext,
			String pCaptchaString) throws Exception {
		ServletRequest lServletRequest = pCommandContext.getServletRequest();
		if (lServletRequest != null) {
			HttpSession lSession = ((HttpServletRequest) lServletRequest)
					.getSession();
			Captcha lCaptcha = (Captcha) lSession.getAttribute(ATTRIB_CAPTCHA);
			try {
				lServletRequest.setCharacterEncoding("UTF-8");
				if (lCaptcha == null) {
					throw new Exception("Key expired");
				}
				if (!lCaptcha.isCorrect(pCaptchaString)) {
					throw new Exception("Invalid Key");
				}
			} finally {
				lSession.removeAttribute(ATTRIB_CAPTCHA);
			}
		}
	}
	
	/**
	 * Returns the latest finished session for a user: the row with the highest id among those with
	 * a logout time, or null if there is none.
	 */
	@SuppressWarnings("unchecked")
	protected LoginHistoryBean getLastLogin(Long pAuId, Connection pConnection) throws Exception{
		LoginHistoryDAO lLoginHistoryDAO = new LoginHistoryDAO();
		LoginHistoryBean lLoginHistoryBean = null;
		String lSql = "SELECT * FROM loginhistory WHERE LHAUId = "+pAuId+" AND LHLogoutTime IS NOT NULL ORDER BY LHId DESC ";
		CommonCollection lCollection = lLoginHistoryDAO.findCollection(pConnection, lSql, 1);
		if(lCollection.size()>0){
			lLoginHistoryBean = (LoginHistoryBean)lCollection.getBean(0);
		}
		return lLoginHistoryBean;
	}
	
	//List of other pre-login check and actions
    protected void customLoginChecks(CommandContext pCommandContext) throws Exception {
    }
    
	/**
	 * Only SaveUserInfo requires a logged-in user; every other command here, including Logout and
	 * GetUserInfo, reports false.
	 */
	public boolean isLoginRequired(CommandContext pCommandContext){
		CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
		if(CMD_SAVE_USERINFO.equals(lCommandRequest.getCommandName())){
			return true;
		}
		return false;
	}
    
    /**
     * Change password, its secure form and Save2FaProfile run in a transaction; their failure
     * paths commit explicitly where a count must survive the error.
     */
    public boolean isTransactionRequired(CommandContext pCommandContext) {
        CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
        if(CMD_CHANGEPASSWORD.equals(lCommandRequest.getCommandName()) || 
           CMD_CHANGEPASSWORD_SECURE.equals(lCommandRequest.getCommandName()) ||
		   CMD_SAVE_2FAPROFILE.equals(lCommandRequest.getCommandName())){
			return true;
		}
		return false;

    }

    /**
     * Returns pNumber elements in random order from a shuffled copy, leaving pArray unchanged;
     * both callers pass a count no larger than the list size.
     */
    protected <T> List<T> getRandomElements(List<T> pArray, int pNumber) {
        List<T> lList = new ArrayList<T>(pArray);
        Collections.shuffle(lList );
        return lList.subList(0, pNumber);
    }
    
    /**
     * For example, length 4 gives a maximum of 10000 and an offset of 1000, so nextInt(9000)+1000
     * yields 1000 to 9999, always exactly four digits with no leading zero.
     */
    private String getOtp(int pLength){
        int lOtpMax = (int)Math.pow(10, pLength);
        int lOtpOff=lOtpMax/10;
        int lOtp = new SecureRandom().nextInt(lOtpMax-lOtpOff)+lOtpOff;
        return ""+lOtp;
    }
       
    /**
     * Queues the context's OTP to its email and to its mobile, each only when that channel is
     * enabled and the address is not blank, so both may be used. Template names join the prefix
     * with Email.json or SMS.json, for example 2FALoginOTPEmail.json, and a blank prefix falls
     * back to VerificationOtp. resendCount is the send count minus 1, so the first resend carries
     * 1. When nothing is sent, only a warning is logged.
     */
    public void sendOTP(LoginContextBean pLoginContextBean, String pTemplatePrefix) throws Exception {
        HashMap<String, Object> lDataHash = new HashMap<String, Object>();
        

        if (StringUtils.isBlank(pTemplatePrefix)){
            pTemplatePrefix = DEFAULT_OTP_VERIFICATION_TEMPLATE_PREFIX;
        }

        Map<String, Object> lDataValues = new HashMap<String, Object>(lDataHash);
        
        lDataValues.put("otp",pLoginContextBean.getOtp());
        if(pLoginContextBean.getOtpSendCount()>1){
            lDataValues.put("resendCount",pLoginContextBean.getOtpSendCount()-1);
        }

        boolean lOtpSent = false;
		if(otpEmail && StringUtils.isNotBlank(pLoginContextBean.getOtpEmail())){
            if(lDataValues.get("to")==null){
                lDataValues.put("to",pLoginContextBean.getOtpEmail());
            }
            logger.info("Sending otp Email");
            EmailSender.getInstance().addMessage(pTemplatePrefix+"Email.json", (HashMap<String, Object>) lDataValues);
            lOtpSent = true;
		}
        if(otpSms && StringUtils.isNotBlank(pLoginContextBean.getOtpMobile())){
            if(lDataValues.get("mobileNumber")==null){
                lDataValues.put("mobileNumber",pLoginContextBean.getOtpMobile());
            }
            logger.info("Sending otp sms to "+pLoginContextBean.getOtpMobile());
            SMSSender.getInstance().addMessage(pTemplatePrefix+"SMS.json", lDataValues);
            lOtpSent = true;
        }
        if (lOtpSent == false) {
            logger.warn("OTP not sent due to missing mobile and email id.");
        }
    }

    /**
     * Returns the session's login context, creating the session if needed and resetting its
     * timeout. The stored context is replaced when pNew is set, when none exists, when it belongs
     * to another login, or when it has no login and pLogin is given. The captcha text is refreshed
     * from the session captcha on every call. With no request, a throwaway context is returned and
     * nothing is stored.
     */
    private LoginContextBean getLoginContextBean(HttpServletRequest pRequest, String pLogin, boolean pNew) {
        if (pRequest == null) {
            return new LoginContextBean();
        }
        HttpSession lHttpSession = pRequest.getSession(true);
        lHttpSession.setMaxInactiveInterval(sessionTimeout);
        
        LoginContextBean lLoginContextBean = (LoginContextBean) lHttpSession.getAttribute(ATTRIB_LOGINCONTEXT);
        boolean lChanged = false;

        if (lLoginContextBean != null && StringUtils.isNotBlank(lLoginContextBean.getLogin()) && StringUtils.isNotBlank(pLogin)) {
            if (lLoginContextBean.getLogin().equals(pLogin) == false) {
                lChanged = true;
                logger.warn("Change in login context bean detected " + lLoginContextBean.getLogin() + " <> " + pLogin);
            }
        }
        // A context made before the login was known (GetSKey) is bound to the first login that uses it
        lChanged = lChanged || (lLoginContextBean != null && StringUtils.isBlank(lLoginContextBean.getLogin()) && StringUtils.isNotBlank(pLogin));

        if (pNew || lChanged || lLoginContextBean == null) {
            LoginContextBean lNewLoginContextBean = new LoginContextBean(null, pLogin);
            // Carrying over the failed count, captcha flag and salt means that changing the login
            // id does not reset the captcha requirement or discard the issued salt.
            if (lLoginContextBean != null) {
                // Newly created bean, setting failed count, captcha and the salt given out by GetSKey.
                lNewLoginContextBean.setCaptcha(lLoginContextBean.isCaptcha());
                lNewLoginContextBean.setFailedCount(lLoginContextBean.getFailedCount());
                lNewLoginContextBean.setSalt(lLoginContextBean.getSalt());
            }
            lHttpSession.setAttribute(ATTRIB_LOGINCONTEXT, lNewLoginContextBean);
            lLoginContextBean = lNewLoginContextBean;
        }

        // If captcha is set on user login. extract the text from the captcha.
        if (lLoginContextBean.isCaptcha()) {
            Captcha lCaptcha = (Captcha) lHttpSession.getAttribute(ATTRIB_CAPTCHA);
            lLoginContextBean.setCaptchaText(lCaptcha == null ? null : lCaptcha.getAnswer());
        } else {
            lLoginContextBean.setCaptchaText(null);
        }
        return lLoginContextBean;
    }

    /**
     * Removes the login context and invalidates the session.
     */
    private void destroyLoginContextBean(HttpServletRequest pRequest, LoginContextBean pLoginContextBean) {
        // getSession(false) avoids creating a session only to invalidate it, and invalidating
        // drops every session attribute, including any captcha.
        HttpSession lHttpSession = pRequest == null ? null : pRequest.getSession(false);
        if (lHttpSession != null) {
            lHttpSession.removeAttribute(ATTRIB_LOGINCONTEXT);
            lHttpSession.invalidate();
        }
    }
}
