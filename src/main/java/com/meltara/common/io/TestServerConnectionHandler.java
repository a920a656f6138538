/*
 * Handles server connection events for tests. Each new socket gets a ServerConnectionThread with a
 * TestMessageListener and compression on, started under the thread name "handler". Closing a
 * connection is only logged, and a direct connection gets no thread, only null.
 */
package com.meltara.common.io;

import java.net.Socket;

import org.apache.log4j.Logger;

public class TestServerConnectionHandler implements IServerConnectionHandler {

	public static Logger logger =
		Logger.getLogger(TestServerConnectionHandler.class);

	/** Creates and starts a connection thread for a new connection. */
	public ServerConnectionThread onNewConnection(Socket pSocket) throws Exception {
		logger.debug("new connection");
		ServerConnectionThread lServerConnectionThread = new ServerConnectionThread(pSocket, this, new TestMessageListener(true));
		lServerConnectionThread.setCompress(true);
		lServerConnectionThread.newThread("handler");
		return lServerConnectionThread;
	}

	public void onCloseConnection(ServerConnectionThread pConnectionHandler) {
		logger.debug("close connection");
	}
	
	public ServerConnectionThread onNewDirectConnection(TCPCommunicator pTCPCommunicator)
		throws Exception {
		return null;
	}
}
