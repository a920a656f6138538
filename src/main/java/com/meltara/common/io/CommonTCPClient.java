/*
 * Opens a TCP client connection to one address from a comma-separated list and runs the read and
 * write loop over it. Each pass of serviceThread first connects if needed. It prefers a
 * CommonTCPServer in this process registered for a loopback address and port, and otherwise opens
 * a real socket. It then reads and, unless a separate writer thread is configured, sends queued
 * messages. The connected flag carries state between passes, and a read or write failure closes
 * the connection so a later pass reconnects; switchIp only takes effect while disconnected.
 */
package com.meltara.common.io;

import com.meltara.common.utilities.CommonUtilities;

import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Class for creating a client TCP connection which connects to an IP and Port, and uses a Server Message Listener for receiving messages.
 */
public class CommonTCPClient extends TCPCommunicator {
  public static Logger logger = Logger.getLogger(CommonTCPClient.class);

  /**
   * Every address parsed from the constructor's comma-separated string; switchIp accepts only
   * entries of this list, while setIp does not check it.
   */
  private String[] ipList;
  private String ip;
  private int port;

  private IClientConnectionHandler clientConnectionHandler;

  public CommonTCPClient() {
  }

  public CommonTCPClient(String pIp, int pPort, IMessageListener pMessageListener) {
    super(pMessageListener);
    ipList = CommonUtilities.splitString(pIp, ",");
    ip = ipList[0];
    port = pPort;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String pIp) {
    ip = pIp;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int pPort) {
    port = pPort;
  }

  /**
   * Returns false and keeps the current address when connected, when pNewIp equals it, or when it
   * is not in ipList; the scan stops at the first match.
   */
  public boolean switchIp(String pNewIp) {
    logger.info("Switching to new ip : " + pNewIp);
    if (connected) {
      logger.error("Cannot switch since already connected to current ip : " + ip);
      return false;
    }
    if (pNewIp.equals(ip)) {
      logger.error("Already connected to the ip : " + pNewIp);
      return false;
    }
    boolean lNotFound = true;
    for (int lPtr = 0; lNotFound && lPtr < ipList.length; lPtr++) {
      if (ipList[lPtr].equals(pNewIp)) {
        lNotFound = false;
      }
    }
    if (lNotFound) {
      logger.error("New ip not in the list of ips.");
      return false;
    }
    ip = pNewIp;
    return true;
  }

  public IClientConnectionHandler getClientConnectionHandler() {
    return clientConnectionHandler;
  }

  public void setClientConnectionHandler(IClientConnectionHandler pClientConnectionHandler) {
    clientConnectionHandler = pClientConnectionHandler;
  }

  public boolean initThread() {
    // Starting disconnected makes the first serviceThread pass open the connection.
    connected = false;
    return true;
  }

  public void serviceThread() {
    if (!connected) {
      try {
        // A non-null result means a server in this process listens on this loopback port, so the
        // link is built directly without a socket.
        CommonTCPServer lLocalTCPServer = CommonTCPServer.getLocalTCPServer(ip, port);
        if (lLocalTCPServer != null) {
          tcpCommunicator = lLocalTCPServer.createDirectConnection(this);
        } else {
          socket = new Socket(ip, port);
          initializeCommunicator(socket);
          // The connect callback fires only on the real socket path, not for the in-process link.
          if (clientConnectionHandler != null) clientConnectionHandler.onClientConnect(this);
        }
        connected = true;
        logger.info("Connected to Server:" + (lLocalTCPServer != null ? "in-process " + ip + ":" + port : socket.getLocalPort()));
      } catch (Exception lException) {
        // Closes a half-opened socket so the next pass starts fresh; the exception itself is not
        // logged.
        if (!connected && socket != null) closeConnection();
      }
    }
    if (!connected) {
      try {
        // Waits one second before the next connect attempt instead of retrying in a tight loop.
        Thread.sleep(1000);
      } catch (InterruptedException lInterruptedException) {
      }
      return;
    }

    try {
      receiveMessages();
    } catch (Exception lException) {
      logger.error("Exception while reading message", lException);
      closeConnection();
      return;
    }

    if (!separateWriterThread) {
      try {
        sendMessages();
      } catch (Exception lException) {
        logger.error("Exception while sending message", lException);
        closeConnection();
        return;
      }
    }
  }

  /**
   * Sample run that connects to port 10001 on loopback with compression and queues one
   * pipe-delimited message.
   */
  public static void main(String args[]) throws Exception {
    CommonTCPClient lCommonTCPClient = new CommonTCPClient("127.0.0.1", 10001, new TestMessageListener(false));
    lCommonTCPClient.setCompress(true);
    lCommonTCPClient.newThread("client");

    int lPtr = 0;
    String lMessage = "OrderAndTrades|2321076|1|1|1|49619|2840||RANBAXY|EQ|||||2951069|2951067|1|1|2040|1|1|1|0|0|0|0|30015|30015|0|0|3||21|CLI1|11|DLR1|06386|28964|111111111111111|06386|1||2009062300000185|60964731522773|930247978|930247978|1245761181234|0|||538976288|538976288|538976288||1|||||11|23-06-2009 18:16:21|||1";
    lCommonTCPClient.addMessage(lMessage);
    lPtr++;
    try {
      Thread.sleep(1);
    } catch (InterruptedException lE) {
    }

  }
}
