/*
 * Runs the Facebook authorization-code login on top of OAuthHelper. getLocationURI builds the
 * consent URL and saves a state token in the session. On the redirect back, processAuthorization
 * checks that token, trades the code for an access token, reads the profile from the Graph API and
 * hands the parsed map to the inherited processResponse. The static maps turn the handler's
 * generic keys into Facebook permission names for getScope and into response field names for
 * remapData. getLocationURI must run in the same session before processAuthorization, or the state
 * check fails.
 */
package com.meltara.common.oauth;

import com.meltara.common.oauth.response.FacebookTokenResponse;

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
import org.apache.oltu.oauth2.client.response.OAuthResourceResponse;
import org.apache.oltu.oauth2.common.OAuthProviderType;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;

public class FacebookHelper extends OAuthHelper {

	public static Logger logger = Logger.getLogger(FacebookHelper.class);
	/**
	 * Maps each generic key to the Facebook permission that grants it. Five keys share
	 * public_profile, and getScope collapses them into one entry.
	 */
	protected final static HashMap<String, String> scopeMap = new HashMap<String, String>();
	/**
	 * Maps each generic key to the name its value has in the Graph API JSON; remapData reads it.
	 */
	protected final static HashMap<String, String> dataKeyMap;

	// Initializer
	static {
		scopeMap.put(IOAuthHandler.KEY_ID, String.valueOf("public_profile"));
		scopeMap.put(IOAuthHandler.KEY_FIRST_NAME, String.valueOf("public_profile"));
		scopeMap.put(IOAuthHandler.KEY_LAST_NAME, String.valueOf("public_profile"));
		scopeMap.put(IOAuthHandler.KEY_NAME, String.valueOf("public_profile"));
		scopeMap.put(IOAuthHandler.KEY_GENDER, String.valueOf("public_profile"));
		scopeMap.put(IOAuthHandler.KEY_EMAIL, String.valueOf("email"));

		dataKeyMap = new HashMap<String, String>();
		dataKeyMap.put(IOAuthHandler.KEY_ID, String.valueOf("id"));
		dataKeyMap.put(IOAuthHandler.KEY_FIRST_NAME, String.valueOf("first_name"));
		dataKeyMap.put(IOAuthHandler.KEY_LAST_NAME, String.valueOf("last_name"));
		dataKeyMap.put(IOAuthHandler.KEY_NAME, String.valueOf("name"));
		dataKeyMap.put(IOAuthHandler.KEY_GENDER, String.valueOf("gender"));
		dataKeyMap.put(IOAuthHandler.KEY_EMAIL, String.valueOf("email"));
	}

	public FacebookHelper(IOAuthHandler pAuthHandler) {
		super(pAuthHandler);
	}

	public FacebookHelper(IOAuthHandler pAuthHandler, String pCallback) {
		super(pAuthHandler, pCallback);
	}


	@Override
	public String getLocationURI(HttpServletRequest pRequest) throws OAuthSystemException {
		String lStateToken = generateStateToken();
		String lCallBackUrl = pRequest.getRequestURL().toString();
		int lPos = lCallBackUrl.lastIndexOf("/");
		lCallBackUrl = new StringBuilder().append(lCallBackUrl.substring(0, lPos + 1)).append(callback).toString();

		OAuthClientRequest request = OAuthClientRequest
				.authorizationProvider(OAuthProviderType.FACEBOOK)
				.setClientId(clientId).setRedirectURI(lCallBackUrl)
				.setState(lStateToken)
				.setScope(scope)
				.buildQueryMessage();
		// Saved so processAuthorization can compare it with the state Facebook sends back.
		pRequest.getSession().setAttribute("state", lStateToken);
		return request.getLocationUri();
	}

	@Override
	public void processAuthorization(HttpServletRequest pHttpServletRequest,
			HttpServletResponse pHttpServletResponse, Map pEchoData) throws Exception {

		// Did facebook send back the authorization code and the expected state?
		if (pHttpServletRequest.getParameter("code")==null || pHttpServletRequest.getParameter("state")==null
				   || !pHttpServletRequest.getParameter("state").equals(pHttpServletRequest.getSession().getAttribute("state"))) {
			// The login ends here if the code or state is missing, or if the state differs from
			// the session copy, including when the session holds none.
			throw new Exception("Login data missing.");
		}

		// Removed once it matches, so the same state value cannot pass the check a second time.
		pHttpServletRequest.getSession().removeAttribute("state");

		// Get code from fb
		String lCode = pHttpServletRequest.getParameter("code");
		String lCallBackUrl = pHttpServletRequest.getRequestURL().toString();
		int lPos = lCallBackUrl.lastIndexOf("/");
		// Rebuilt exactly as in getLocationURI, because OAuth 2.0 requires the token request to
		// repeat the redirect URI used for authorization.
		lCallBackUrl = new StringBuilder().append(lCallBackUrl.substring(0, lPos + 1)).append(callback).toString();

		OAuthClientRequest clientReq = OAuthClientRequest
				.tokenProvider(OAuthProviderType.FACEBOOK)
				.setGrantType(GrantType.AUTHORIZATION_CODE)
				.setClientId(clientId).setClientSecret(clientSecretKey)
				.setRedirectURI(lCallBackUrl)
				.setCode(lCode)
				.buildBodyMessage();
		
		OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
		// The token reply is parsed with FacebookTokenResponse; its expiry is only logged.
		FacebookTokenResponse oAuthResponse = oAuthClient.accessToken(clientReq, FacebookTokenResponse.class);
		logger.debug(new StringBuilder().append("Access Token received, Expires in: ").append(oAuthResponse.getExpiresIn()).toString());

		// ask facebook graph api for email, verified, etc...
		String lFields = "id,email,first_name,gender,last_name,link,locale,name,timezone,updated_time,verified";
		// The profile fields are named on the query string. buildQueryMessage puts the access
		// token into the query as well.
		OAuthClientRequest bearerClientRequest = new OAuthBearerClientRequest(new StringBuilder().append("https://graph.facebook.com/me?fields=").append(lFields).toString()).setAccessToken(oAuthResponse.getAccessToken()).buildQueryMessage();
		OAuthResourceResponse resourceResponse = oAuthClient.resource(bearerClientRequest, "GET", OAuthResourceResponse.class);
		
		// Any status other than 200 is logged and becomes a generic exception. A 200 body that
		// still carries an error key fails too.
		if (resourceResponse.getResponseCode()==HttpServletResponse.SC_OK) {
			JsonSlurper lJsonSlurper = new JsonSlurper();
			Map<String, Object> lResponseMap = (Map<String, Object>) lJsonSlurper.parseText(resourceResponse.getBody());

			logger.info(resourceResponse.getBody());

			// Response has error?
			if (lResponseMap.containsKey("error")) {
				throw new Exception("Error while getting data.");
			}

			// Process User
			processResponse(lResponseMap, pHttpServletRequest, pHttpServletResponse, pEchoData);
		}
		else {
			logger.debug(new StringBuilder().append("ERR :: ").append(resourceResponse.getResponseCode()).append(" ").append(resourceResponse.getBody()).toString());
			throw new Exception("Error while login.");
		}
	}

	@Override
	protected String getPrefix() {
		return FACEBOOK;
	}

	@Override
	protected String getScope() {
		// Builds the scope string from the handler's requested keys. Unknown keys are skipped,
		// duplicates are dropped in first-seen order, and the rest are joined by a comma and a
		// space. With DefaultOAuthHandler's keys, KEY_ID gives public_profile and KEY_EMAIL gives
		// email, and every later key repeats public_profile, so the result is "public_profile,
		// email". A null array, or one with no known key, yields an empty string.
		String[] lReqScopes = ioAuthHandler.getScopes();
		StringBuilder lReturn = new StringBuilder();
		if (lReqScopes!=null) {
			ArrayList<String> lScopeList = new ArrayList<String>();
			for (String lScope : lReqScopes) {
				String lAvailScope = scopeMap.get(lScope);
				if (lAvailScope!=null && !lScopeList.contains(lAvailScope))
					lScopeList.add(lAvailScope);
			}

			for (String lScope : lScopeList)
				lReturn.append(lScope).append(", ");

			// Removes the two-character separator left after the last entry.
			if (lReturn.length()>0)
				lReturn.setLength(lReturn.length()-2);
		}
		return lReturn.toString();
	}


	@Override
	protected void remapData(Map<String, Object> pJsonObject) {
		// Copies each requested Facebook field into the same map under its generic key; for
		// example, the first_name value is also put under KEY_FIRST_NAME. The original entries
		// stay, and absent fields or unmapped keys add nothing.
		String[] lScopes = ioAuthHandler.getScopes();
		if (lScopes!=null) {
			for (String lScope : lScopes) {
				String lMapKey = dataKeyMap.get(lScope);
				if (lMapKey!=null && pJsonObject.containsKey(lMapKey)) {
					Object lObj = pJsonObject.get(lMapKey);
					pJsonObject.put(lScope, lObj);
				}
			}
		}
	}
}
