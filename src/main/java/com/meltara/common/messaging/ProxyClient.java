/*
 * Connects to a TCP server at the given address and port and treats each message it receives as a
 * URL, opening it and logging the response text. The constructor starts the client's connection
 * thread at once, so creating a ProxyClient is enough to begin receiving messages.
 */
package com.meltara.common.messaging;

import com.meltara.common.io.CommonTCPClient;
import com.meltara.common.io.IClientConnection;
import com.meltara.common.io.IMessageListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

public class ProxyClient implements IMessageListener{
	public static Logger logger=Logger.getLogger(ProxyClient.class);

	private String ip;
	private int port;
	private CommonTCPClient tcpClient;
	
	public ProxyClient(String pIp, int pPort) {
		ip = pIp;
		port = pPort;
		tcpClient = new CommonTCPClient(ip, port, this);
		tcpClient.newThread("SMSProxyClient");
	}
	
	public static void main(String[] pArgs) {
		String lIp = pArgs[0];
		int lPort = Integer.parseInt(pArgs[1]);
		ProxyClient lProxyClient = new ProxyClient(lIp, lPort);
	}
	
	public void initialize() {
		
	}
	
	/**
	 * Response lines are rejoined with CRLF before logging. Any failure, including a malformed
	 * URL, is logged together with the message, and the reader is closed in finally with close
	 * errors ignored.
	 */
	public void onMessageReceived(String pMessage,IClientConnection pClientConnection) {
		URLConnection lURLConnection = null;
		BufferedReader lInputBuffer = null;
		StringBuffer lReturnString = null;
		String lBuffer = null;
		
		try {
			logger.info(pMessage);
			lURLConnection = new URL(pMessage).openConnection();
			lInputBuffer = new BufferedReader(new InputStreamReader(lURLConnection.getInputStream()));
			lReturnString = new StringBuffer();
			while((lBuffer = lInputBuffer.readLine()) != null){
				lReturnString.append(lBuffer + "\r\n");
			}
			logger.info(lReturnString.toString());
		}catch(Exception pException) {
			logger.error("Error while sending message :\n"+pMessage, pException);
		}finally {
			try {
				if(lInputBuffer != null) lInputBuffer.close();
			}catch(Exception lException) {}
		}
	}
}
