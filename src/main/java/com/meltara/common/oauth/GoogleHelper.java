/*
 * Runs the Google authorization-code login through OAuthHelper. getLocationURI builds the consent
 * URL and keeps a state token in the session. When Google redirects back, processAuthorization
 * checks that token, exchanges the code for an access token, fetches the userinfo profile and
 * gives the parsed map to the inherited processResponse. Two static maps translate the handler's
 * generic keys into Google scope names, used by getScope, and into userinfo field names, used by
 * remapData. The state check only passes when both steps share one session and getLocationURI came
 * first.
 */
package com.meltara.common.oauth;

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

public class GoogleHelper extends OAuthHelper {

	public static Logger logger = Logger.getLogger(GoogleHelper.class);
	/**
	 * Maps each generic key to the Google scope that grants it: openid for the id, email for the
	 * email, and profile for the four name and gender keys.
	 */
	protected final static HashMap<String, String> scopeMap = new HashMap<String, String>();
	/**
	 * Maps each generic key to its userinfo field. First and last names arrive as given_name and
	 * family_name.
	 */
	protected final static HashMap<String, String> dataKeyMap;

	// Initializer
	static {
		scopeMap.put(IOAuthHandler.KEY_ID, String.valueOf("openid"));
		scopeMap.put(IOAuthHandler.KEY_FIRST_NAME, String.valueOf("profile"));
		scopeMap.put(IOAuthHandler.KEY_LAST_NAME, String.valueOf("profile"));
		scopeMap.put(IOAuthHandler.KEY_NAME, String.valueOf("profile"));
		scopeMap.put(IOAuthHandler.KEY_GENDER, String.valueOf("profile"));
		scopeMap.put(IOAuthHandler.KEY_EMAIL, String.valueOf("email"));

		dataKeyMap = new HashMap<String, String>();
		dataKeyMap.put(IOAuthHandler.KEY_ID, String.valueOf("id"));
		dataKeyMap.put(IOAuthHandler.KEY_FIRST_NAME, String.valueOf("given_name"));
		dataKeyMap.put(IOAuthHandler.KEY_LAST_NAME, String.valueOf("family_name"));
		dataKeyMap.put(IOAuthHandler.KEY_NAME, String.valueOf("name"));
		dataKeyMap.put(IOAuthHandler.KEY_GENDER, String.valueOf("gender"));
		dataKeyMap.put(IOAuthHandler.KEY_EMAIL, String.valueOf("email"));
	}

	public GoogleHelper(IOAuthHandler pAuthHandler) {
		super(pAuthHandler);
	}

	public GoogleHelper(IOAuthHandler pAuthHandler, String pCallback) {
		super(pAuthHandler, pCallback);
	}


	@Override
	public String getLocationURI(HttpServletRequest pRequest) throws OAuthSystemException {
		String lStateToken = generateStateToken();
		String lCallBackUrl = pRequest.getRequestURL().toString();
		int lPos = lCallBackUrl.lastIndexOf("/");
		lCallBackUrl = new StringBuilder().append(lCallBackUrl.substring(0, lPos + 1)).append(callback).toString();

		OAuthClientRequest request = OAuthClientRequest
				.authorizationProvider(OAuthProviderType.GOOGLE)
				.setResponseType("code")
				.setClientId(clientId)
				.setRedirectURI(lCallBackUrl)
				.setState(lStateToken)
				.setScope(scope)
				.buildQueryMessage();
		
		// Read back and compared by processAuthorization when Google returns the user.
		pRequest.getSession().setAttribute("state", lStateToken);
		return request.getLocationUri();
	}

	@Override
	public void processAuthorization(HttpServletRequest pHttpServletRequest,
			HttpServletResponse pHttpServletResponse, Map pEchoData) throws Exception {

		// Did google send back the authorization code and the expected state?
		if (pHttpServletRequest.getParameter("code")==null || pHttpServletRequest.getParameter("state")==null 
                || !pHttpServletRequest.getParameter("state").equals(pHttpServletRequest.getSession().getAttribute("state"))) {
			// Thrown when the code or state is absent, or when the returned state does not equal
			// the session copy; a session with no state always fails.
			throw new Exception("Login data missing.");
		}

		// Cleared after a successful match, so a replayed redirect with the same state is
		// rejected.
		pHttpServletRequest.getSession().removeAttribute("state");

		// Oltu parses the redirect as an authorization response and supplies the code sent in the
		// token request below.
		OAuthAuthzResponse oar = OAuthAuthzResponse.oauthCodeAuthzResponse(pHttpServletRequest);
		String lCallBackUrl = pHttpServletRequest.getRequestURL().toString();
		int lPos = lCallBackUrl.lastIndexOf("/");
		lCallBackUrl = new StringBuilder().append(lCallBackUrl.substring(0, lPos + 1)).append(callback).toString();

		// Unlike the Facebook version, this token request also carries the scope string.
		OAuthClientRequest clientReq = OAuthClientRequest
				.tokenProvider(OAuthProviderType.GOOGLE)
				.setClientId(clientId).setClientSecret(clientSecretKey)
				.setRedirectURI(lCallBackUrl)
				.setCode(oar.getCode())
				.setGrantType(GrantType.AUTHORIZATION_CODE)
				.setScope(scope)
				.buildBodyMessage();

		OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());
		// Parsed with Oltu's JSON token response class; the expiry is only logged.
		OAuthAccessTokenResponse oAuthResponse = oAuthClient.accessToken(clientReq, OAuthJSONAccessTokenResponse.class);
		logger.debug(new StringBuilder().append("Access Token received, Expires in: ").append(oAuthResponse.getExpiresIn()).toString());

		// ask google api for email, verified, etc...
		String lUrl = "https://www.googleapis.com/oauth2/v2/userinfo";
		// The bearer token is attached as a query parameter because buildQueryMessage is used.
		OAuthClientRequest bearerClientRequest = new OAuthBearerClientRequest(lUrl).setAccessToken(oAuthResponse.getAccessToken()).buildQueryMessage();
		OAuthResourceResponse resourceResponse = oAuthClient.resource(bearerClientRequest, "GET", OAuthResourceResponse.class);
		
		// A non-200 status is logged with its body and raised as a generic error. A 200 reply
		// whose JSON holds an error key is also rejected.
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
		return GOOGLE;
	}

	@Override
	protected String getScope() {
		// Turns the requested keys into Google scope names, skipping unknown keys and keeping each
		// name once in first-seen order, separated by single spaces. With DefaultOAuthHandler's
		// keys this gives "openid email profile": KEY_ID adds openid, KEY_EMAIL adds email, and
		// KEY_FIRST_NAME adds profile, which the later keys repeat. No keys, or a null array, give
		// an empty string.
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
				lReturn.append(lScope).append(" ");
			
			// Drops the single trailing space the loop leaves behind.
			if (lReturn.length()>0)
				lReturn.setLength(lReturn.length()-1);
		}
		return lReturn.toString();
	}


	@Override
	protected void remapData(Map<String, Object> pJsonObject) {
		// Adds each requested userinfo field to the map again under its generic key; for example,
		// the family_name value also goes under KEY_LAST_NAME. The original keys are kept, and
		// fields the response lacks are not added.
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
