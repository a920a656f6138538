/*
 * Stand-in for the HTTP SMS gateway that com.meltara.common.messaging.SMSSender calls
 * (SMSSettings.json smsUrl): GET <smsUrl>&<paramMobile>=<number>&<paramMessage>=<text>.
 * Listens on 127.0.0.1 (port 8089, or args[0]), records the query parameters of every call,
 * prints them and answers "OK <n>"; GET /messages lists every message received so far.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsGatewayStub implements HttpHandler
{
	private final List<Map<String, String>> messages = new CopyOnWriteArrayList<Map<String, String>>();

	private HttpServer server;

	public static SmsGatewayStub start(int pPort) throws IOException
	{
		SmsGatewayStub lStub = new SmsGatewayStub();
		lStub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
		lStub.server.createContext("/", lStub);
		lStub.server.start();
		return lStub;
	}

	public List<Map<String, String>> getMessages()
	{
		return messages;
	}

	public void stop()
	{
		server.stop(0);
	}

	public void handle(HttpExchange pExchange) throws IOException
	{
		String lReply;
		if ("/messages".equals(pExchange.getRequestURI().getPath()))
		{
			StringBuilder lText = new StringBuilder();
			for (Map<String, String> lMessage : messages)
			{
				lText.append(lMessage).append("\n");
			}
			lReply = lText.toString();
		}
		else
		{
			Map<String, String> lMessage = new LinkedHashMap<String, String>();
			String lQuery = pExchange.getRequestURI().getRawQuery();
			for (String lPair : (lQuery == null ? "" : lQuery).split("&"))
			{
				int lEquals = lPair.indexOf('=');
				if (lEquals > 0)
				{
					lMessage.put(URLDecoder.decode(lPair.substring(0, lEquals), StandardCharsets.UTF_8),
						URLDecoder.decode(lPair.substring(lEquals + 1), StandardCharsets.UTF_8));
				}
			}
			messages.add(lMessage);
			System.out.println("SMS received: " + lMessage);
			lReply = "OK " + messages.size() + "\n";
		}
		byte[] lBytes = lReply.getBytes(StandardCharsets.UTF_8);
		pExchange.sendResponseHeaders(200, lBytes.length);
		OutputStream lOutputStream = pExchange.getResponseBody();
		lOutputStream.write(lBytes);
		lOutputStream.close();
	}

	public static void main(String[] pArgs) throws IOException
	{
		int lPort = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8089;
		start(lPort);
		System.out.println("SMS gateway stand-in listening on 127.0.0.1:" + lPort);
	}
}
