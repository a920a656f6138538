/*
 * Holds the OAuth login logic shared by providers. Subclasses supply the prefix, scope string,
 * redirect and code exchange. The constructor reads the client ID and secret from the "OAuth"
 * properties under keys built from the provider prefix. It then takes the scope from the subclass
 * once. After a subclass has fetched the profile JSON, processResponse remaps it, builds the user
 * bean and lets the handler fill it. It then finds or creates the user, records a new login and
 * closes the user's earlier login records. Finally it hands control to the handler and commits the
 * JDBC and in-memory transactions together.
 */
package com.meltara.common.oauth;

import com.meltara.common.base.CommonDAO;
import com.meltara.common.base.SessionMonitorThread;
import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.user.AuthenticationHandler;
import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.user.bean.LoginHistoryBean;
import com.meltara.common.user.dao.LoginHistoryDAO;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;

public abstract class OAuthHelper
{

	public static Logger logger = Logger.getLogger(OAuthHelper.class);

	/**
	 * Provider prefixes. They begin the property keys and state tokens, and are passed to the
	 * handler.
	 */
	public static final String FACEBOOK = String.valueOf("FB");
	public static final String GOOGLE = String.valueOf("G");
	public static final String LIVE = String.valueOf("LIVE");

	public static final String PROPFILE = String.valueOf("OAuth");
	public static final String KEY_CLIENT_ID = String.valueOf("ClientId");
	public static final String KEY_CLIENT_SECRET = String.valueOf("ClientKey");
	public static final String KEY_SCOPE = String.valueOf("Scope");
	public static final String CALLBACK = String.valueOf("Callback");

	protected final String clientId;
	protected final String clientSecretKey;
	protected final String scope;
	protected final String callback;

	/**
	 * One generator per helper, used only for state tokens.
	 */
	protected final SecureRandom secureRandom;
	protected final IOAuthHandler ioAuthHandler;

	public OAuthHelper(IOAuthHandler pAuthHandler, String pCallback)
	{
		// Property keys join the prefix and suffix with no separator. For example, LIVE gives
		// "LIVEClientId" and "LIVEClientKey".
		clientId = CommonUtilities.getProperty(PROPFILE, getPrefix()
				+ KEY_CLIENT_ID);
		clientSecretKey = CommonUtilities.getProperty(PROPFILE, getPrefix()
				+ KEY_CLIENT_SECRET);

		// An empty or missing callback argument falls back to the shared "Callback" property.
		callback = CommonUtilities.hasValue(pCallback) ? pCallback : CommonUtilities
				.getProperty(PROPFILE, CALLBACK);

		secureRandom = new SecureRandom();

		// Assigned before getScope runs, because subclass getScope implementations read
		// ioAuthHandler. getPrefix and getScope run here, before subclass fields are set, so they
		// may rely only on static data and this field.
		ioAuthHandler = pAuthHandler;

		scope = getScope();
	}

	public OAuthHelper(IOAuthHandler pAuthHandler)
	{
		this(pAuthHandler, null);
	}

	protected String generateStateToken()
	{
		// 130 random bits in base 32 give at most 26 characters after the prefix and ";".
		return getPrefix() + ";"
				+ new BigInteger(130, secureRandom).toString(32);
	}

	protected void processResponse(Map<String, Object> pJsonObject,
			HttpServletRequest pHttpServletRequest,
			HttpServletResponse pHttpServletResponse, Map pEchoData)
			throws Exception
	{

		// Remapping must happen first, so fillBasicDetails and the handler see the handler's own
		// key names.
		remapData(pJsonObject);

		IUserBean lAppUserBean = (IUserBean) Class
				.forName(AuthenticationHandler.getInstance().appUserBeanClassName)
				.newInstance();

		// The default details are set before fillUser, so the handler can overwrite them.
		fillBasicDetails(pJsonObject, lAppUserBean);

		Connection lConnection = null;
		MemoryDBConnection lMemoryDBConnection = null;

		try
		{
			lMemoryDBConnection = MemoryDBManager.getInstance().getConnection();
			lConnection = DBHelper.getInstance().getConnection();
			lConnection.setAutoCommit(false);

			ioAuthHandler.fillUser(pJsonObject, lAppUserBean, getPrefix(),
					pEchoData);

			MemoryTable lUserTable = MemoryDBManager.getInstance().getTable(
					"AppUser");
			// Existing users are found by login ID in the in-memory AppUser table. Only when no
			// row matches is the user saved to the database and added to that table. The lNewUser
			// flag tells the handler which case happened.
			IUserBean lIUserBean = (IUserBean) lUserTable.selectSingleRow(
					"AULoginId", new String[]
					{ lAppUserBean.getLoginId() });

			boolean lNewUser = false;

			if (lIUserBean == null)
			{
				CommonDAO lUserDAO = (CommonDAO) Class
						.forName(AuthenticationHandler.getInstance().appUserDAOClassName)
						.newInstance();
				lUserDAO.save(lConnection, lAppUserBean);
				lMemoryDBConnection.addRow("AppUser", lAppUserBean);
				lIUserBean = lAppUserBean;
				lNewUser = true;
			}

			LoginHistoryBean lLoginHistoryBean = new LoginHistoryBean();
			lLoginHistoryBean.setAUId(lIUserBean.getId());
			lLoginHistoryBean.setIPAddress(null);
			lLoginHistoryBean.setMode(0L);
			lLoginHistoryBean.setRecordCreator(lIUserBean.getId());
			lLoginHistoryBean.setStatus(LoginHistoryBean.STATUS_SUCCESS_LONG);
			lLoginHistoryBean.setSessionKey(CommonUtilities
					.generateSessionKey(lIUserBean.getId()));

			LoginHistoryDAO lLoginHistoryDAO = new LoginHistoryDAO();
			lLoginHistoryDAO.insert(lConnection, lLoginHistoryBean);

			// Every cached login record for this user gets a logout time and is updated in the
			// database. A failed update is only logged, so one bad record does not stop the login.
			Vector lOldRows = lMemoryDBConnection.selectRowForUpdate(
					LoginHistoryBean.ENTITY_NAME, "LHAUId", lLoginHistoryBean);
			Timestamp lCurrentTime = new Timestamp(System.currentTimeMillis());

			LoginHistoryBean lOldLoginHistoryBean = null;

			for (int lPtr = 0; lOldRows != null && lPtr < lOldRows.size(); lPtr++)
			{
				lOldLoginHistoryBean = (LoginHistoryBean) lOldRows.get(lPtr);

				lOldLoginHistoryBean.setLogoutTime(lCurrentTime);
				lOldLoginHistoryBean.setRecordUpdator(lIUserBean.getId());

				try
				{
					lLoginHistoryDAO.update(lConnection,
							lOldLoginHistoryBean);
				}
				catch (Exception lException)
				{
					logger.error("Error while closing old sessions", lException);
				}
			}
			// All cached rows for this user are then replaced by the new one, leaving one
			// in-memory login record per user.
			lMemoryDBConnection.deleteRow(LoginHistoryBean.ENTITY_NAME,
					"LHAUId", lLoginHistoryBean);
			lMemoryDBConnection.addRow(LoginHistoryBean.ENTITY_NAME,
					lLoginHistoryBean);
			SessionMonitorThread.getInstance().updateLastActivity(
					lLoginHistoryBean.getSessionKey());

			ioAuthHandler.processUser(lIUserBean, lLoginHistoryBean,
					lConnection, lMemoryDBConnection, pHttpServletRequest,
					pHttpServletResponse, lNewUser, pEchoData);

			// The database commits first, then the memory store. Any earlier exception rolls back
			// both and is rethrown to the caller.
			lConnection.commit();
			lMemoryDBConnection.commitTransaction();
		}
		catch (Exception pException)
		{
			logger.error("ERR", pException);
			if (lConnection != null)
			{
				lConnection.rollback();
			}
			if (lMemoryDBConnection != null)
			{
				lMemoryDBConnection.rollbackTransaction();
			}
			throw pException;
		}
		finally
		{
			if (lConnection != null)
			{
				lConnection.close();
			}
		}
	}

	protected void fillBasicDetails(Map<String, Object> pJsonObject,
			IUserBean pUserBean)
	{
		String lEmail = (String) pJsonObject.get(IOAuthHandler.KEY_EMAIL);
		if (CommonUtilities.hasValue(lEmail))
		{
			lEmail = lEmail.replace("\\u0040", "@");
		}
		pUserBean.setLoginId(lEmail);
		pUserBean.setEmail(lEmail);
		pUserBean.setFirstName((String) pJsonObject
				.get(IOAuthHandler.KEY_FIRST_NAME));
		pUserBean.setLastName((String) pJsonObject
				.get(IOAuthHandler.KEY_LAST_NAME));

		if (!CommonUtilities.hasValue(pUserBean.getFirstName()))
		{
			pUserBean.setFirstName((String) pJsonObject
					.get(IOAuthHandler.KEY_NAME));
		}
	}

	/**
	 * Provider code used in property keys, state tokens and fillUser. It is called from the
	 * constructor.
	 */
	protected abstract String getPrefix();

	public abstract String getLocationURI(HttpServletRequest pHttpServletRequest)
			throws OAuthSystemException;

	public abstract void processAuthorization(
			HttpServletRequest pHttpServletRequest,
			HttpServletResponse pHttpServletResponse, Map pEchoData)
			throws Exception;

	/**
	 * Called once from the constructor. The result is stored in the scope field.
	 */
	protected abstract String getScope();

	/**
	 * Copies provider-specific JSON fields under the handler's key names. The map is changed in
	 * place.
	 */
	protected abstract void remapData(Map<String, Object> pJsonObject);
}
