/*
 * Listens on a TCP port, keeps every accepted connection in a shared list, and broadcasts strings
 * to all of them through sendMessage; main feeds it lines from standard input. Connections arrive
 * through onNewConnection or onNewDirectConnection and leave through onCloseConnection. Every
 * access to the list is synchronized on the list itself, so these callbacks and sendMessage never
 * touch it at the same time. Messages coming back from clients are only logged.
 */
package com.meltara.common.messaging;

import com.meltara.common.io.CommonTCPServer;
import com.meltara.common.io.IClientConnection;
import com.meltara.common.io.IMessageListener;
import com.meltara.common.io.IServerConnectionHandler;
import com.meltara.common.io.ServerConnectionThread;
import com.meltara.common.io.TCPCommunicator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ProxyServer implements IServerConnectionHandler,IMessageListener{
	public static Logger logger=Logger.getLogger(ProxyServer.class);

	private int port;
	private CommonTCPServer server;
	private ArrayList connectionList;
	
	public ProxyServer(int pPort) {
		port = pPort;
		connectionList = new ArrayList();
		server = new CommonTCPServer(port, this);
		server.newThread("ProxyServer");
	}
	
	@Override
	public void initialize() {
		
	}

	@Override
	public void onCloseConnection(ServerConnectionThread pConnectionHandler) {
		synchronized (connectionList) {
			connectionList.remove(pConnectionHandler);
		}
	}

	/**
	 * Socket connections and direct connections get the same read and send limits, timeout and no
	 * compression, and differ only in their thread name. Each connection's thread is started
	 * before the connection joins the list.
	 */
	@Override
	public ServerConnectionThread onNewConnection(Socket pSocket)throws Exception {
		ServerConnectionThread lServerConnectionThread = new ServerConnectionThread(pSocket, this, this);
		lServerConnectionThread.setReadLimit(100);
		lServerConnectionThread.setSendLimit(100);
		lServerConnectionThread.setTimeout(20);
		lServerConnectionThread.setCompress(false);
		lServerConnectionThread.newThread("DownstreamConn");
		synchronized (connectionList) {
			connectionList.add(lServerConnectionThread);
		}
		return lServerConnectionThread;
	}

	@Override
	public ServerConnectionThread onNewDirectConnection(TCPCommunicator pTCPCommunicator) throws Exception {
		ServerConnectionThread lServerConnectionThread = new ServerConnectionThread(pTCPCommunicator, this, this);
		lServerConnectionThread.setReadLimit(100);
		lServerConnectionThread.setSendLimit(100);
		lServerConnectionThread.setTimeout(20);
		lServerConnectionThread.setCompress(false);
		lServerConnectionThread.newThread("DownstreamConnDirect");
		synchronized (connectionList) {
			connectionList.add(lServerConnectionThread);
		}
		return lServerConnectionThread;
	}

	public void onMessageReceived(String pMessage,IClientConnection pClientConnection) {
		logger.info(pMessage);
	}
	
	public void sendMessage(String pMessage){
		// The list is copied under the lock and messages are queued outside it, so a slow
		// addMessage does not hold up connections opening or closing. A connection that closes
		// after the copy can still be handed the message.
		Object[] lConnections;
		synchronized (connectionList) {
			lConnections = connectionList.toArray();
		}
		int lCount = lConnections.length;
		ServerConnectionThread lServerConnectionThread = null;
		for(int lPtr=0;lPtr<lCount;lPtr++){
			lServerConnectionThread = (ServerConnectionThread)lConnections[lPtr];
			lServerConnectionThread.addMessage(pMessage);
		}
	}

	/**
	 * Arguments: port. Each line read from the standard input is handed to every connected
	 * ProxyClient.
	 */
	public static void main(String[] pArgs) throws Exception {
		ProxyServer lProxyServer = new ProxyServer(Integer.parseInt(pArgs[0]));
		BufferedReader lReader = new BufferedReader(new InputStreamReader(System.in));
		String lLine;
		while ((lLine = lReader.readLine()) != null) {
			lProxyServer.sendMessage(lLine);
		}
	}
}
