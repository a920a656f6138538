/*
 * Signs users in through the Microsoft Live OAuth 2.0 provider. getLocationURI builds the
 * authorization redirect and stores a state token in the session. processAuthorization checks that
 * token, trades the returned code for an access token and fetches the profile from the Live "me"
 * endpoint. It then hands the JSON map to the inherited processResponse, which calls back into
 * remapData and fillBasicDetails here. The static maps translate the handler's requested keys into
 * Live scopes and Live JSON field names.
 */
package com.meltara.common.oauth;

import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.utilities.CommonUtilities;

import groovy.json.JsonSlurper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthBearerClientRequest;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.client.response.OAuthAuthzResponse;
import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;
import org.apache.oltu.oauth2.common.OAuthProviderType;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;

public class LiveHelper extends OAuthHelper {

	public static Logger logger = Logger.getLogger(LiveHelper.class);

	/**
	 * Maps each requested profile key to the Live scope that grants it. Several keys share
	 * "wl.basic", so getScope removes duplicates. Both maps are static, so they are already filled
	 * when the superclass constructor calls getScope.
	 */
	protected static final HashMap<String, String> scopeMap = new HashMap<>();
	/**
	 * Maps each requested profile key to the field name in the Live profile JSON, for use by
	 * remapData.
	 */
	protected static final HashMap<String, String> dataKeyMap;

	static {
		scopeMap.put(IOAuthHandler.KEY_ID, String.valueOf("wl.basic"));
		scopeMap.put(IOAuthHandler.KEY_FIRST_NAME, String.valueOf("wl.basic"));
		scopeMap.put(IOAuthHandler.KEY_LAST_NAME, String.valueOf("wl.basic"));
		scopeMap.put(IOAuthHandler.KEY_NAME, String.valueOf("wl.basic"));
		scopeMap.put(IOAuthHandler.KEY_GENDER, String.valueOf("wl.basic"));

		scopeMap.put(IOAuthHandler.KEY_EMAIL, String.valueOf("wl.emails"));

		dataKeyMap = new HashMap<>();
		dataKeyMap.put(IOAuthHandler.KEY_ID, String.valueOf("id"));
		dataKeyMap.put(IOAuthHandler.KEY_FIRST_NAME, String.valueOf("first_name"));
		dataKeyMap.put(IOAuthHandler.KEY_LAST_NAME, String.valueOf("last_name"));
		dataKeyMap.put(IOAuthHandler.KEY_NAME, String.valueOf("name"));
		dataKeyMap.put(IOAuthHandler.KEY_GENDER, String.valueOf("gender"));
		dataKeyMap.put(IOAuthHandler.KEY_EMAIL, String.valueOf("emails"));
	}

	public LiveHelper(IOAuthHandler pAuthHandler) {
		super(pAuthHandler);
	}

	public LiveHelper(IOAuthHandler pAuthHandler, String pCallback) {
		super(pAuthHandler, pCallback);
	}

	@Override
	public String getLocationURI(HttpServletRequest pRequest)
			throws OAuthSystemException {

		// The token is prefixed with getPrefix(), for example "LIVE;" followed by random base-32
		// text.
		String lStateToken = generateStateToken();
		
		String lCallBackUrl = pRequest.getRequestURL().toString();
		int lPos = lCallBackUrl.lastIndexOf("/");
		lCallBackUrl = lCallBackUrl.substring(0, lPos + 1) + callback;

		OAuthClientRequest request = OAuthClientRequest
				.authorizationProvider(OAuthProviderType.MICROSOFT)
				.setResponseType("code").setClientId(clientId)
				.setRedirectURI(lCallBackUrl).setState(lStateToken)
				.setScope(scope).buildQueryMessage();

		// Kept in the session so the callback can check that it belongs to the session that
		// started the login.
		pRequest.getSession().setAttribute("state", lStateToken);

		logger.info(request.getLocationUri());
		return request.getLocationUri();
	}

	@Override
	public void processAuthorization(HttpServletRequest pHttpServletRequest,
			HttpServletResponse pHttpServletResponse, Map pEchoData)
			throws Exception {

		// Rejects the callback unless it carries a code, and a state equal to the one stored by
		// getLocationURI. A missing session attribute also fails the equals check.
		if (pHttpServletRequest.getParameter("code") == null
				|| pHttpServletRequest.getParameter("state") == null
				|| (!pHttpServletRequest.getParameter("state")
						.equals(pHttpServletRequest.getSession().getAttribute(
								"state")))) {
			throw new Exception("Login data missing.");
		}

		// Removed straight after the check, so each state token works for only one callback.
		pHttpServletRequest.getSession().removeAttribute("state");

		OAuthAuthzResponse oar = OAuthAuthzResponse
				.oauthCodeAuthzResponse(pHttpServletRequest);
		
		String lCallBackUrl = pHttpServletRequest.getRequestURL().toString();
		int lPos = lCallBackUrl.lastIndexOf("/");
		lCallBackUrl = lCallBackUrl.substring(0, lPos + 1) + callback;

		OAuthClientRequest clientReq = OAuthClientRequest
				.tokenProvider(OAuthProviderType.MICROSOFT)
				.setClientId(clientId).setClientSecret(clientSecretKey)
				.setRedirectURI(lCallBackUrl).setCode(oar.getCode())
				.setGrantType(GrantType.AUTHORIZATION_CODE).setScope(scope)
				.buildBodyMessage();

		// The same client sends the token request and the later profile request.
		OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
		OAuthAccessTokenResponse oAuthResponse = oAuthClient.accessToken(
				clientReq, OAuthJSONAccessTokenResponse.class);

		logger.debug("Access Token received, Expires in: "
				+ oAuthResponse.getExpiresIn());

		String lUrl = "https://apis.live.net/v5.0/me";
		OAuthClientRequest bearerClientRequest = new OAuthBearerClientRequest(
				lUrl).setAccessToken(oAuthResponse.getAccessToken())
				.buildQueryMessage();

		OAuthResourceResponse resourceResponse = oAuthClient.resource(
				bearerClientRequest, "GET",
				OAuthResourceResponse.class);

		if (resourceResponse.getResponseCode() == 200) {
			JsonSlurper lJsonSlurper = new JsonSlurper();
			Map<String, Object> lResponseMap = (Map<String, Object>) lJsonSlurper
					.parseText(resourceResponse.getBody());

			logger.info(resourceResponse.getBody());
			// A 200 response can still contain an "error" entry in its body, so that case is
			// treated as a failure too.
			if (lResponseMap.containsKey("error")) {
				throw new Exception("Error while getting data.");
			}

			processResponse(lResponseMap, pHttpServletRequest,
					pHttpServletResponse, pEchoData);
		} else {
			logger.debug("ERR :: " + resourceResponse.getResponseCode() + " "
					+ resourceResponse.getBody());
			throw new Exception("Error while login.");
		}
	}

	@Override
	protected String getPrefix() {
		return LIVE;
	}

	@Override
	protected String getScope() {

		String[] lReqScopes = ioAuthHandler.getScopes();
		// "wl.signin" is always requested. Each distinct Live scope for the handler's keys is
		// appended once, in first-seen order. For example, KEY_ID, KEY_EMAIL and KEY_NAME give
		// "wl.signin wl.basic wl.emails". Keys with no entry in scopeMap are skipped.
		StringBuilder lReturn = new StringBuilder("wl.signin ");

		if (lReqScopes != null) {
			ArrayList<String> lScopeList = new ArrayList<>();
			for (String lScope : lReqScopes) {
				String lAvailScope = scopeMap.get(lScope);
				if (lAvailScope != null && !lScopeList.contains(lAvailScope)) {
					lScopeList.add(lAvailScope);
				}
			}
			for (String lScope : lScopeList) {
				lReturn.append(lScope).append(" ");
			}

			// The builder always begins with "wl.signin ", so this always cuts the one trailing
			// space.
			if (lReturn.length() > 0) {
				lReturn.setLength(lReturn.length() - 1);
			}
		}
		return lReturn.toString();
	}

	@Override
	protected void remapData(Map<String, Object> pJsonObject) {

		// Only keys the handler asked for are copied. For example, if KEY_FIRST_NAME was requested
		// and the JSON has "first_name", that value is also stored under KEY_FIRST_NAME. The Live
		// field names stay in the map.
		String[] lScopes = ioAuthHandler.getScopes();

		if (lScopes != null) {
			for (String lScope : lScopes) {
				String lMapKey = dataKeyMap.get(lScope);
				if (lMapKey != null) {
					if (pJsonObject.containsKey(lMapKey)) {
						Object lObj = pJsonObject.get(lMapKey);
						pJsonObject.put(lScope, lObj);
					}
				}
			}
		}
	}

	@Override
	protected void fillBasicDetails(Map<String, Object> pJsonObject,
			IUserBean pUserBean) {

		// After remapData, KEY_EMAIL holds the Live "emails" object, not a string. The "preferred"
		// address is used, and "account" is the fallback. If the object is absent, the login ID
		// and email are set to null.
		Map<String, Object> lEmails = (Map<String, Object>) pJsonObject
				.get(IOAuthHandler.KEY_EMAIL);

		String lEmail = null;
		if (lEmails != null) {
			lEmail = (String) lEmails.get("preferred");
			if (!CommonUtilities.hasValue(lEmail)) {
				lEmail = (String) lEmails.get("account");
			}
		}

		if (CommonUtilities.hasValue(lEmail)) {
			lEmail = lEmail.replace("\\u0040", "@");
		}
		pUserBean.setLoginId(lEmail);
		pUserBean.setEmail(lEmail);
		pUserBean.setFirstName((String) pJsonObject
				.get(IOAuthHandler.KEY_FIRST_NAME));
		pUserBean.setLastName((String) pJsonObject
				.get(IOAuthHandler.KEY_LAST_NAME));

		// Falls back to the full display name when the profile has no first name. The last name is
		// left as received.
		if (!CommonUtilities.hasValue(pUserBean.getFirstName())) {
			pUserBean.setFirstName((String) pJsonObject
					.get(IOAuthHandler.KEY_NAME));
		}
	}
}
