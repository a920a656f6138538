/*
 * Serves one connection on top of TCPCommunicator, built either from an accepted Socket or around
 * an existing communicator. Each service pass receives messages and then sends queued ones, unless
 * a separate writer thread does the sending. A read error stops the thread, and a send error
 * closes the connection. On destruction the thread stops the writer, closes the connection and
 * tells the handler.
 */
package com.meltara.common.io;

import java.net.Socket;
import java.util.concurrent.locks.LockSupport;

import org.apache.log4j.Logger;

public class ServerConnectionThread extends TCPCommunicator {

	public static Logger logger = Logger.getLogger(ServerConnectionThread.class); 
	private IServerConnectionHandler serverConnectionHandler;
	
	public ServerConnectionThread(Socket pSocket,IServerConnectionHandler pServerConnectionHandler,IMessageListener pMessageListener) {
		super(pMessageListener);
		socket = pSocket;
		serverConnectionHandler = pServerConnectionHandler;
	}
	
	public ServerConnectionThread(TCPCommunicator pTCPCommunicator,IServerConnectionHandler pServerConnectionHandler,IMessageListener pMessageListener) {
		super(pMessageListener);
		this.tcpCommunicator = pTCPCommunicator;
		serverConnectionHandler = pServerConnectionHandler;
	}
	@Override
	public boolean initThread() {
		// A wrapped communicator brings its own streams, so the socket setup is skipped.
		if(socket == null)
			return true;
		try {
			// Applies the inherited timeout to reads before the streams are opened.
			socket.setSoTimeout(timeout);
			initializeCommunicator(socket);
			connected = true;
		} catch (Exception lException) {
			logger.error("Error while opening input and output streams" , lException);
			closeConnection();
			return false;
		}
		logger.info("Connection handler initialized");
		return true;
	}

	@Override
	public void serviceThread() {
		try {
			receiveMessages();
		} catch (Exception lException) {
			logger.error("Exception while reading message" , lException);
			stopThread();
			return;
		}
		// Sending happens on this thread only when no separate writer thread does it.
		if(!separateWriterThread) {
			try {
				sendMessages();
			} catch (Exception lException) {
				logger.error("Exception while sending message" , lException);
				closeConnection();
				return;
			}
		}
	}

	@Override
	public void destroyThread() {
		connected = false;
		if(tcpWriterThread != null) {
			tcpWriterThread.stopThread();
			// Unparks the writer so that a parked writer wakes and sees the stop request.
			LockSupport.unpark(tcpWriterThread.getThread());
			tcpWriterThread.stopThread(true);
		}
		closeConnection();
		// The handler is told only after the connection has been closed.
		serverConnectionHandler.onCloseConnection(this);
	}
	
}
