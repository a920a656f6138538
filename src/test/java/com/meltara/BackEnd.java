package com.meltara;

import com.meltara.common.web.embedded.TomcatEmbeddedRunner;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Starts the back end once per test JVM as the README does (TomcatEmbeddedRunner over
 * src/main/webapp, PostgreSQL from scripts/setup-db.sh), and talks to ControllerServlet over HTTP
 * with its own cookies, as a client would.
 */
public class BackEnd {

	private static String baseUrl;

	public static synchronized String start() throws Exception {
		if (baseUrl == null) {
			int lPort = JavaPeer.freePort();
			String lDocBase = new File("src/main/webapp").getAbsolutePath();
			Thread lThread = new Thread(() -> TomcatEmbeddedRunner.main("app", lDocBase, String.valueOf(lPort)), "backend");
			lThread.setDaemon(true);
			lThread.start();
			String lUrl = "http://127.0.0.1:" + lPort + "/app";
			Client lClient = new Client(lUrl);
			for (int i = 0; i < 120; i++) {
				try {
					if (lClient.cmd("GetSKey").startsWith("0~")) {
						baseUrl = lUrl;
						break;
					}
				} catch (Exception pException) {
					// not up yet
				}
				Thread.sleep(500);
			}
			if (baseUrl == null) throw new IllegalStateException("back end did not start");
		}
		return baseUrl;
	}

	/** A client of the back end with its own cookies (HTTP session, LoginKey). */
	public static Client client() throws Exception {
		return new Client(start());
	}

	public static class Client {
		public final String url;
		public final HttpClient http;

		public Client(String pUrl) {
			url = pUrl;
			http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		}

		public String get(String pPath) throws Exception {
			return http.send(HttpRequest.newBuilder(URI.create(url + pPath)).build(), HttpResponse.BodyHandlers.ofString()).body();
		}

		/** Posts Cmd and the name/value pairs to ControllerServlet and returns the reply text. */
		public String cmd(String pCommand, String... pNameValues) throws Exception {
			return send(pCommand, pNameValues).body();
		}

		public HttpResponse<String> send(String pCommand, String... pNameValues) throws Exception {
			StringBuilder lBody = new StringBuilder("Cmd=").append(pCommand);
			for (int i = 0; i < pNameValues.length; i += 2) {
				lBody.append('&').append(pNameValues[i]).append('=').append(URLEncoder.encode(pNameValues[i + 1], StandardCharsets.UTF_8));
			}
			return http.send(HttpRequest.newBuilder(URI.create(url + "/ControllerServlet"))
					.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(lBody.toString())).build(), HttpResponse.BodyHandlers.ofString());
		}

		/** Logs in and returns the session key (LoginKey) of the reply. */
		public String login(String pLoginId, String pPassword) throws Exception {
			String lReply = cmd("Login", "AULoginId", pLoginId, "AUPassword1", pPassword);
			if (!lReply.startsWith("0~LoginHistory|")) throw new IllegalStateException(lReply);
			return lReply.split("\\|")[7];
		}
	}
}
