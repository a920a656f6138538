/*
 * A consumer thread that turns raw frames from connections into strings for one IMessageListener.
 * Producers call addMessage, which appends an event to a FIFO queue and wakes the thread. Each
 * serviceThread pass waits for one event, parses it with that connection's builder and delivers
 * it. The queue is created in initThread, so addMessage needs initThread to have run first. Any
 * failure during parsing or delivery closes that connection's channel.
 */
package com.meltara.common.io;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class NioServerWorkerThread extends ManagedThread {
	
	public static Logger logger = Logger.getLogger(NioServerWorkerThread.class); 
	
	private List queue;

	private CommonNioTCPServer nioTCPServer;
	private IMessageListener messageListener;
	
	
	public NioServerWorkerThread( CommonNioTCPServer pNioTCPServer ,IMessageListener pMessageListerner) {
		this.messageListener = pMessageListerner;
		this.nioTCPServer = pNioTCPServer;
	}
	
	
	@Override
	public boolean initThread() {
		queue = new LinkedList();
		return true;
	}

	@Override
	public void serviceThread() {
		NioServerMessageEvent lEvent;
		synchronized(queue) {
			// The loop tests again after every wakeup, so the thread only goes on when an event is
			// really queued.
			while(queue.isEmpty()) {
				try {
					queue.wait();
				} catch (InterruptedException e) {
					stopThread();
					return;
				}
			}
			// The event is taken while the lock is held, but parsing happens outside it, so
			// producers are not blocked while a message is handled.
			lEvent = (NioServerMessageEvent) queue.remove(0);
		}
		try {
			NioServerConnection lConnection = lEvent.getNioServerConnection();
			MessageParserBuilder lMessageParserBuilder = lConnection.getMessageParserBuilder();
			String lMessage = lMessageParserBuilder.parseMessage(lEvent.getData(),lEvent.getData().length);
			if(logger.isDebugEnabled())
				logger.debug(new StringBuilder().append("RECV:").append(lMessage).toString());
			messageListener.onMessageReceived(lMessage, lEvent.getNioServerConnection());
		} catch (Exception lException) {
			logger.error("Error while handling message in worker thread." , lException);
			// Drops the client whose message could not be handled, so other connections keep being
			// served.
			nioTCPServer.closeChannel(lEvent.getNioServerConnection().getSocketChannel());
		}
	}

	@Override
	public void destroyThread() {
	}

	public void addMessage( NioServerConnection pConnection ,byte[] pData  ) {
		synchronized(queue) {
			queue.add( new NioServerMessageEvent( pConnection , pData ) );
			// Wakes the waiting worker.
			queue.notify();
		}
	}
	

}
