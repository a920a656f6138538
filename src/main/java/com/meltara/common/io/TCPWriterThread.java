/*
 * Each serviceThread call runs one sendMessages pass of the paired TCPCommunicator, which then
 * parks this thread until addMessage or closeConnection unparks it. A send failure stops this
 * thread and closes that connection.
 */
package com.meltara.common.io;

import org.apache.log4j.Logger;

public class TCPWriterThread extends ManagedThread {

	public static Logger logger =
		Logger.getLogger(TCPWriterThread.class);

	private TCPCommunicator tcpCommunicator;
	
	public TCPWriterThread(TCPCommunicator pTCPCommunicator) {
		tcpCommunicator = pTCPCommunicator;
	}
	
	public boolean initThread() {
		return true;
	}

	public void serviceThread() {

		try {
			tcpCommunicator.sendMessages();
		} catch (Exception lException) {
			logger.error("Exception while sending message", lException);
			this.stopThread();
			tcpCommunicator.closeConnection();
		}
	}
	
	public void destroyThread() {
		logger.info("Stopping writer thread");
	}

}
