/*
 * Supplies a baseline IOAuthHandler that asks the provider helpers for all six profile keys,
 * stamps fixed default values onto a user bean, and has an empty post-login hook.
 */
package com.meltara.common.oauth;

import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.user.bean.LoginHistoryBean;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DefaultOAuthHandler implements IOAuthHandler {

	public static Logger logger = Logger.getLogger(DefaultOAuthHandler.class);
	/**
	 * Keys that the helpers turn into provider scope names and response field names. getScopes
	 * returns this array itself, so a caller that changes its contents changes what later requests
	 * ask for.
	 */
	protected final String scopes[] = {KEY_ID, KEY_EMAIL, KEY_FIRST_NAME,
			KEY_LAST_NAME, KEY_NAME,KEY_GENDER};

	@Override
	public String[] getScopes() {
		return scopes;
	}

	@Override
	public void fillUser(Map<String, Object> pJsonObject,
			IUserBean pUserBean, String pSource, Map pEchoData) {

		// The JSON data, source and echo map are ignored; only fixed values are set: creator 0,
		// type 2, active status, a placeholder password and zero flags.
		pUserBean.setRecordCreator(0L);
		pUserBean.setType(2L);
		pUserBean.setStatus(IUserBean.STATUS_ACTIVE);
		pUserBean.setPassword1("-");
		pUserBean.setFlags(0L);
	}

	/**
	 * Empty hook, so after login the caller's own handling is all that happens.
	 */
	@Override
	public void processUser(IUserBean pUserBean,
			LoginHistoryBean pLoginHistoryBean, Connection pConnection,
			MemoryDBConnection pMemoryDBConnection,
			HttpServletRequest pHttpServletRequest,
			HttpServletResponse pHttpServletResponse, boolean pNewUser,
			Map pEchoData) throws Exception {
	}
}
