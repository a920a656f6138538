/*
 * Reads a token reply that may come either as JSON or as a form-encoded body.
 */
package com.meltara.common.oauth.response;

import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.utils.OAuthUtils;

/**
 * Facebook's token endpoint reply: JSON ({access_token, token_type, expires_in}) or, from the older
 * endpoint, a form body (access_token=...&amp;expires=...).
 */
public class FacebookTokenResponse extends OAuthJSONAccessTokenResponse {

	@Override
	public Long getExpiresIn() {
		String lExpires = getParam("expires_in");
		// Falls back to "expires" when "expires_in" is absent; a value that is not numeric makes
		// Long.valueOf throw NumberFormatException.
		if (lExpires == null) lExpires = getParam("expires");
		return (lExpires == null) ? null : Long.valueOf(lExpires);
	}

	@Override
	protected void setBody(String pBody) throws OAuthProblemException {
		// A non-null body that does not start with "{" once trimmed is decoded as form fields;
		// null and JSON bodies go to the superclass parser.
		if ((pBody != null) && !pBody.trim().startsWith("{")) {
			body = pBody;
			parameters = OAuthUtils.decodeForm(pBody);
		}
		else {
			super.setBody(pBody);
		}
	}

}
