package com.meltara.common.oauth;

import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.user.bean.LoginHistoryBean;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *	Interface to implement so we can populate (if available)
 *	the user using the data from the oauth data.
 *	
 *	Scopes (optional)
 *		Array of keys to populate to the request so the user bean can get it.
 */
public interface IOAuthHandler {

	/**
	 * The helpers copy provider values into the JSON map under these names, and getScopes lists
	 * them to choose scopes.
	 */
	public static final String KEY_ID = String.valueOf("XLX-ID");
	public static final String KEY_EMAIL = String.valueOf("XLX-EMAIL");
	public static final String KEY_FIRST_NAME = String.valueOf("XLX-FIRST_NAME");
	public static final String KEY_LAST_NAME = String.valueOf("XLX-LAST_NAME");
	public static final String KEY_NAME = String.valueOf("XLX-NAME");
	public static final String KEY_GENDER = String.valueOf("XLX-GENDER");

	/**
	 * May return null; the helpers then request no scope and copy no fields.
	 */
	public String[] getScopes();

	public void processUser(IUserBean pUserBean, LoginHistoryBean pLoginHistoryBean, Connection pConnection, MemoryDBConnection pMemoryDBConnection,
			HttpServletRequest pHttpServletRequest, HttpServletResponse pHttpServletResponse, boolean isNewUser, Map pEchoData) throws Exception;

	public void fillUser(Map<String, Object> pJsonObject, IUserBean pUserBean, String type, Map pEchoData);
}
