/*
 * Tests the Facebook OAuth parts: FacebookTokenResponse parsing of token replies, FacebookHelper
 * turning a profile map into a user and a login session, and the OAuth servlet's redirect for each
 * provider. tokenResponse runs a real Oltu token request against a short-lived local HTTP server,
 * so parsing goes through the same client path as a live exchange. The session test reads
 * LoginHistory rows from the in-memory database and checks each key through SaveUserInfo on the
 * running back end, where a reply starting 0~ means accepted and 1| means refused.
 */
package com.meltara.common.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.BackEnd;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.oauth.response.FacebookTokenResponse;
import com.meltara.common.user.bean.IUserBean;
import com.meltara.common.user.bean.LoginHistoryBean;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.junit.jupiter.api.Test;

class OAuthHelperTest {

	/** FacebookHelper's token request, sent to a local endpoint that answers pBody as pContentType. */
	static FacebookTokenResponse tokenResponse(String pBody, String pContentType) throws Exception {
		// Port 0 lets the system choose a free loopback port, which is read back to build the
		// token URL.
		HttpServer lServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		lServer.createContext("/oauth/access_token", pExchange -> {
			byte[] lBytes = pBody.getBytes(StandardCharsets.UTF_8);
			pExchange.getResponseHeaders().add("Content-Type", pContentType);
			pExchange.sendResponseHeaders(200, lBytes.length);
			pExchange.getResponseBody().write(lBytes);
			pExchange.close();
		});
		lServer.start();
		try {
			OAuthClientRequest lRequest = OAuthClientRequest.tokenLocation("http://127.0.0.1:" + lServer.getAddress().getPort() + "/oauth/access_token")
					.setGrantType(GrantType.AUTHORIZATION_CODE).setClientId("id").setClientSecret("key").setRedirectURI("http://127.0.0.1/app/OAuth")
					.setCode("code").buildBodyMessage();
			return new OAuthClient(new URLConnectionClient()).accessToken(lRequest, FacebookTokenResponse.class);
		} finally {
			// Stopped in finally, so a parsing exception does not leave the server running.
			lServer.stop(0);
		}
	}

	@Test
	void facebookTokenResponseReadsJsonAndFormBodiesAndRejectsErrors() throws Exception {
		FacebookTokenResponse lJson = tokenResponse("{\"access_token\":\"EAAB1\",\"token_type\":\"bearer\",\"expires_in\":5183944}", "application/json");
		assertEquals("EAAB1", lJson.getAccessToken());
		assertEquals(5183944L, lJson.getExpiresIn());
		// The form reply names its lifetime expires instead of expires_in, and getExpiresIn must
		// still return it.
		FacebookTokenResponse lForm = tokenResponse("access_token=EAAB2&expires=5183000", "text/plain");
		assertEquals("EAAB2", lForm.getAccessToken());
		assertEquals(5183000L, lForm.getExpiresIn());
		// An error object inside a 200 reply must raise OAuthProblemException.
		assertThrows(OAuthProblemException.class, () -> tokenResponse(
				"{\"error\":{\"message\":\"Invalid verification code format.\",\"type\":\"OAuthException\",\"code\":100}}", "application/json"));
	}

	@Test
	void aFacebookProfileCreatesTheUserOnceAndEachLoginGivesANewSession() throws Exception {
		BackEnd.Client lClient = BackEnd.client();
		// A random address makes each run create a new user instead of finding one left by an
		// earlier run.
		String lEmail = "fb-" + UUID.randomUUID() + "@example.com";
		FacebookHelper lHelper = new FacebookHelper(new DefaultOAuthHandler());

		lHelper.processResponse(profile(lEmail), null, null, null);
		IUserBean lUser = (IUserBean) MemoryDBManager.getInstance().getTable("AppUser").selectSingleRow("AULoginId", new String[] { lEmail });
		assertEquals("Fiona", lUser.getFirstName());
		assertEquals(2L, lUser.getType());
		String lFirstKey = sessionKey(lUser.getId());
		assertTrue(lClient.cmd("SaveUserInfo", "LoginKey", lFirstKey, "UIContacts", "fb").startsWith("0~"));

		lHelper.processResponse(profile(lEmail), null, null, null);
		IUserBean lAgain = (IUserBean) MemoryDBManager.getInstance().getTable("AppUser").selectSingleRow("AULoginId", new String[] { lEmail });
		// The same id on the second call shows the existing user was found by AULoginId and not
		// created again.
		assertEquals(lUser.getId(), lAgain.getId());
		String lSecondKey = sessionKey(lUser.getId());
		assertNotEquals(lFirstKey, lSecondKey);
		// The first key is now refused and the second accepted, so a new login replaces the
		// earlier session.
		assertTrue(lClient.cmd("SaveUserInfo", "LoginKey", lFirstKey, "UIContacts", "fb").startsWith("1|"));
		assertTrue(lClient.cmd("SaveUserInfo", "LoginKey", lSecondKey, "UIContacts", "fb").startsWith("0~"));
	}

	static Map<String, Object> profile(String pEmail) {
		Map<String, Object> lProfile = new HashMap<String, Object>();
		lProfile.put("id", "10221");
		lProfile.put("email", pEmail);
		lProfile.put("first_name", "Fiona");
		lProfile.put("last_name", "Bell");
		lProfile.put("name", "Fiona Bell");
		return lProfile;
	}

	static String sessionKey(Long pUserId) throws Exception {
		Vector<?> lRows = MemoryDBManager.getInstance().getTable(LoginHistoryBean.ENTITY_NAME).selectRow("LHAUId", new Object[] { pUserId });
		// Exactly one LoginHistory row per user is expected, even after a second login, so the key
		// read back is the current one.
		assertEquals(1, lRows.size());
		return ((LoginHistoryBean) lRows.get(0)).getSessionKey();
	}

	@Test
	void oAuthServletSendsTheBrowserToTheChosenProvider() throws Exception {
		HttpClient lHttp = HttpClient.newHttpClient();
		for (String[] lProvider : new String[][] { { "FB", "https://graph.facebook.com/oauth/authorize" },
				{ "G", "https://accounts.google.com/o/oauth2/auth" }, { "LIVE", "https://login.live.com/oauth20_authorize.srf" } }) {
			// The default HttpClient does not follow redirects, so the 302 and its Location header
			// are seen directly.
			HttpResponse<String> lResponse = lHttp.send(HttpRequest.newBuilder(URI.create(BackEnd.start() + "/OAuth?xlx-loginfor=" + lProvider[0])).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(302, lResponse.statusCode());
			String lLocation = lResponse.headers().firstValue("Location").get();
			assertTrue(lLocation.startsWith(lProvider[1] + "?"), lLocation);
			assertTrue(lLocation.contains("redirect_uri=" + URLEncoder.encode(BackEnd.start() + "/OAuth", StandardCharsets.UTF_8)), lLocation);
			// state must begin with the provider code followed by an encoded semicolon, %3B.
			assertTrue(lLocation.contains("state=" + lProvider[0] + "%3B"), lLocation);
		}
	}
}
