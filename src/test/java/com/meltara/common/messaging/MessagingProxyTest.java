/*
 * Runs ProxyServer and ProxyClient in separate JVMs and feeds URLs to the server's standard input;
 * the client is expected to request each URL from a local HTTP endpoint, which records the path
 * and query it receives.
 */
package com.meltara.common.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltara.JavaPeer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class MessagingProxyTest {

	@TempDir
	File dir;

	@Test
	@Timeout(90)
	void proxyClientFetchesTheUrlsAProxyServerHandsIt() throws Exception {
		BlockingQueue<String> lRequests = new LinkedBlockingQueue<>();
		HttpServer lGateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Records the URI, then answers 200 with length -1, which means no response body.
		lGateway.createContext("/", pExchange -> {
			lRequests.add(pExchange.getRequestURI().toString());
			pExchange.sendResponseHeaders(200, -1);
			pExchange.close();
		});
		lGateway.start();
		int lPort = JavaPeer.freePort();
		String lUrl = "http://127.0.0.1:" + lGateway.getAddress().getPort() + "/send?to=123&msg=hi";
		try (JavaPeer lServer = new JavaPeer(new File(dir, "s"), ProxyServer.class.getName(), "" + lPort);
				JavaPeer lClient = new JavaPeer(new File(dir, "c"), ProxyClient.class.getName(), "127.0.0.1", "" + lPort)) {
			// Writing to the server process's standard input is how a URL reaches it.
			Writer lInput = lServer.process.outputWriter();
			String lRequest = null;
			// A URL is handed only to the clients connected at that moment, so repeat it until one is fetched.
			for (int i = 0; lRequest == null && i < 60; i++) {
				lInput.write(lUrl + "\n");
				lInput.flush();
				lRequest = lRequests.poll(500, TimeUnit.MILLISECONDS);
			}
			assertEquals("/send?to=123&msg=hi", lRequest);
		} finally {
			lGateway.stop(0);
		}
	}
}
