/*
 * Runs a listening TCP socket on one port and hands each accepted socket to an
 * IServerConnectionHandler. serviceThread binds on its first pass, pausing and retrying on
 * failure, then accepts with a timeout so each pass returns. While bound, the server is registered
 * in the static allServers table by port. This lets CommonTCPClient skip the socket and call
 * createDirectConnection for an in-process link. A failed accept or destroyThread closes the
 * socket and removes the registration, and a later pass can bind again.
 */
package com.meltara.common.io;

import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Class for starting a server TCP connection on a Port.
 */
public class CommonTCPServer extends ManagedThread {
  public static Logger logger = Logger.getLogger(CommonTCPServer.class);

  /**
   * Accept blocks at most this many milliseconds, 5000 by default, so serviceThread returns
   * regularly even when no client connects.
   */
  public static int SERVERSOCKET_TIMEOUT = 5000;

  /**
   * Listening servers in this process, keyed by port as a Long. getLocalTCPServer looks them up to
   * build in-process connections. An entry is added once the port is bound and removed when
   * accepting fails or the server is stopped.
   */
  private static Hashtable allServers = new Hashtable();

  private ServerSocket serverSocket;
  private int listeningPort;

  private boolean connected;

  private IServerConnectionHandler serverConnectionHandler;

  public CommonTCPServer() {
    this.listeningPort = 8000;
  }

  public CommonTCPServer(int pListeningPort, IServerConnectionHandler pServerConnectionHandler) {
    this.listeningPort = pListeningPort;
    this.serverConnectionHandler = pServerConnectionHandler;
  }

  public IServerConnectionHandler getServerConnectionHandler() {
    return serverConnectionHandler;
  }

  public void setServerConnectionHandler(IServerConnectionHandler pServerConnectionHandler) {
    serverConnectionHandler = pServerConnectionHandler;
  }

  public boolean initThread() {
    connected = false;
    return true;
  }

  public void serviceThread() {
    if (!connected) {
      try {
        serverSocket = new ServerSocket(listeningPort);
        logger.info("Listening for connections on port : " + listeningPort);
        connected = true;
        // Registered only after the bind succeeds; keys are Long values, so removals and lookups
        // also box the port as Long, since an Integer key would not match.
        allServers.put(new Long(listeningPort),this);
      }
      catch (Exception lException) {
        logger.error("Exception while opening a listening socket", lException);
        try {
          // Together with the sleep in the not-connected branch below, a failed bind waits about
          // two seconds before the next attempt.
          Thread.sleep(1000);
        }
        catch (InterruptedException lInterruptedException) {
        }
      }
    }

    if (connected) {
      try {
        serverSocket.setSoTimeout(SERVERSOCKET_TIMEOUT);
        Socket lSocket = serverSocket.accept();
        try {
          serverConnectionHandler.onNewConnection(lSocket);
        }
        catch (Exception lHandlerException) {
          logger.error("Exception while handling a new connection", lHandlerException);
          // The handler failed, so the accepted socket is closed here rather than left open.
          try {
            lSocket.close();
          }
          catch (Exception lCloseException) {
            logger.error("Exception while closing client socket", lCloseException);
          }
        }
      }
      catch (SocketTimeoutException lException) {
      }
      catch (InterruptedIOException lException) {
      }
      catch (Exception lException) {
        // Timeouts fall through silently above; any other accept failure drops the listening
        // socket and its registration so the next pass binds again.
        logger.error("Exception while accepting connections", lException);
        try {
          serverSocket.close();
        }
        catch (Exception lInternalException) {
          logger.error("Exception while closing server socket", lInternalException);
        }
        connected = false;
        allServers.remove(new Long(listeningPort));
      }
    }
    else {
      try {
        Thread.sleep(1000);
      }
      catch (InterruptedException lInterruptedException) {
      }
    }
  }

  /**
   * Called by CommonTCPClient when getLocalTCPServer finds this server; the handler builds the
   * server side around the client's communicator.
   */
  public TCPCommunicator createDirectConnection(TCPCommunicator pTCPCommunicator) throws Exception {
    return serverConnectionHandler.onNewDirectConnection(pTCPCommunicator);
  }

  public void destroyThread() {
    logger.info("Stopping Server...");
    // Unregisters before closing so clients stop finding this server for direct connections.
    allServers.remove(new Long(listeningPort));
    try {
      if (serverSocket != null) serverSocket.close();
      connected = false;
    }
    catch (Exception lInternalException) {
      logger.error("Exception while closing server socket", lInternalException);
    }
  }

  public static CommonTCPServer getLocalTCPServer(String pIp, int pPort) {
    try {
      if (!InetAddress.getByName(pIp).isLoopbackAddress()) return null;
      return (CommonTCPServer) allServers.get(new Long(pPort));
    }
    catch (Exception lException) {
      return null;
    }
  }

  public boolean isConnected() {
    return connected;
  }

  /**
   * Arguments are the port, the listener class name, an optional "Y" to compress and an optional
   * thread name for connection threads; the listener class needs a no-argument constructor that
   * can be called reflectively.
   */
  public static void main(String pArgs[]) throws Exception {
    boolean lCompress = false;
    String lThreadName = "Listener";
    if (pArgs.length < 2) {
      System.out.println("Incorrect usage");
      System.exit(1);
    }
    int lPort = Integer.parseInt(pArgs[0]);
    String lClassName = pArgs[1];
    if (pArgs.length > 2) {
      lCompress = pArgs[2].trim().equalsIgnoreCase("Y");
    }
    if (pArgs.length > 3) lThreadName = pArgs[3];
    Class lClass = Class.forName(lClassName);

    DefaultServerConnectionHandler lServerConnectionHandler =
      new DefaultServerConnectionHandler(lClass, lCompress, lThreadName);
    CommonTCPServer lCommonTCPServer = new CommonTCPServer(lPort, lServerConnectionHandler);
    lCommonTCPServer.newThread("ServerThread");
  }
}
