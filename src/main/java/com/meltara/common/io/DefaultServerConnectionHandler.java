/*
 * Builds a ServerConnectionThread for each new connection, whether an accepted socket or an
 * in-process communicator. Each one gets a fresh message listener created reflectively from the
 * configured class. Each thread gets the shared compression flag and read and send limits and is
 * started under threadName before being returned. The timeout is applied only to direct
 * connections and only when positive.
 */
package com.meltara.common.io;

import java.net.Socket;

import org.apache.log4j.Logger;

public class DefaultServerConnectionHandler implements IServerConnectionHandler {
  public static Logger logger = Logger.getLogger(DefaultServerConnectionHandler.class);

  private Class messageListenerClass;
  private boolean compress;
  private String threadName;
  /**
   * Zero leaves direct connections with the thread's own timeout.
   */
  private int timeout;
  private int readLimit = 100;
  private int sendLimit = 100;

  public DefaultServerConnectionHandler(Class pMessageListenerClass, boolean pCompress, String pThreadName) {
    threadName = pThreadName;
    messageListenerClass = pMessageListenerClass;
    compress = pCompress;
  }

  public ServerConnectionThread onNewConnection(Socket pSocket) throws Exception {
    logger.debug("new connection");
    // The class needs a no-argument constructor and must implement IMessageListener, or this
    // throws and CommonTCPServer closes the socket.
    IMessageListener lMessageListener = (IMessageListener) messageListenerClass.newInstance();
    ServerConnectionThread lServerConnectionThread = new ServerConnectionThread(pSocket, this,
        lMessageListener);
    lServerConnectionThread.setCompress(compress);
    // readLimit and sendLimit default to the communicator's own 100.
    lServerConnectionThread.setReadLimit(readLimit);
    lServerConnectionThread.setSendLimit(sendLimit);
    lServerConnectionThread.newThread(threadName);
    return lServerConnectionThread;
  }
  
  public ServerConnectionThread onNewDirectConnection(TCPCommunicator pTCPCommunicator) throws Exception {
    logger.debug("new connection");
    IMessageListener lMessageListener = (IMessageListener) messageListenerClass.newInstance();
    ServerConnectionThread lServerConnectionThread = new ServerConnectionThread(pTCPCommunicator, this,
        lMessageListener);
    if (timeout > 0) lServerConnectionThread.setTimeout(timeout);
    lServerConnectionThread.setCompress(compress);
    lServerConnectionThread.setReadLimit(readLimit);
    lServerConnectionThread.setSendLimit(sendLimit);
    lServerConnectionThread.newThread(threadName);
    return lServerConnectionThread;
  }

  /**
   * Only logs; nothing is released here.
   */
  public void onCloseConnection(ServerConnectionThread pConnectionHandler) {
    logger.debug("close connection");
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int pTimeout) {
    timeout = pTimeout;
  }

  public int getReadLimit() {
    return readLimit;
  }

  public void setReadLimit(int pReadLimit) {
    readLimit = pReadLimit;
  }

  public int getSendLimit() {
    return sendLimit;
  }

  public void setSendLimit(int pSendLimit) {
    sendLimit = pSendLimit;
  }
}
