package com.meltara.common.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Selector based TCP server on a Port. One thread accepts, reads and writes all connections;
 * each complete frame is handed to one of the NioServerWorkerThreads, which parse it and call the
 * IMessageListener. Replies go through NioServerConnection.addMessage, which calls send.
 */
public class CommonNioTCPServer extends ManagedThread {
  public static Logger logger = Logger.getLogger(CommonNioTCPServer.class);

  /**
   * Select timeout in milliseconds, so serviceThread returns at least this often and a stop
   * request takes effect.
   */
  public static int SELECT_TIMEOUT = 1000;

  private int listeningPort;
  private int noOfWorkerThreads;

  private boolean connected;

  private volatile Selector selector;
  private ServerSocketChannel serverSocketChannel;

  private INioServerConnectionHandler nioServerConnectionHandler;
  private IMessageListener messageListener;

  private NioServerWorkerThread[] nioServerWorkerThreads;
  private int nextWorkerThread;

  /** Open connections keyed by their SocketChannel. */
  private Hashtable connections = new Hashtable();
  /** Per channel list of ByteBuffers still to be written, keyed by SocketChannel. */
  private Hashtable writeQueues = new Hashtable();

  /**
   * @param pListeningPort port to listen on
   * @param pNioServerConnectionHandler told about each opened and closed connection; may be null
   * @param pMessageListener shared by all worker threads, so it must be thread safe when more than
   *          one worker is used
   * @param pNoOfWorkerThreads number of worker threads; a connection always uses the same one, so
   *          its messages stay in order
   */
  public CommonNioTCPServer(int pListeningPort, INioServerConnectionHandler pNioServerConnectionHandler,
      IMessageListener pMessageListener, int pNoOfWorkerThreads) {
    this.listeningPort = pListeningPort;
    this.nioServerConnectionHandler = pNioServerConnectionHandler;
    this.messageListener = pMessageListener;
    this.noOfWorkerThreads = pNoOfWorkerThreads < 1 ? 1 : pNoOfWorkerThreads;
  }

  public boolean initThread() {
    connected = false;
    // The worker does not initialize the listener, unlike TCPCommunicator.
    if (messageListener != null) messageListener.initialize();

    String lThreadName = Thread.currentThread().getName();
    nioServerWorkerThreads = new NioServerWorkerThread[noOfWorkerThreads];
    for (int lPtr = 0; lPtr < noOfWorkerThreads; lPtr++) {
      nioServerWorkerThreads[lPtr] = new NioServerWorkerThread(this, messageListener);
      nioServerWorkerThreads[lPtr].newThread(lThreadName + "_W" + lPtr);
    }
    // A worker creates its queue in its own initThread; no frame may be handed to it before that.
    for (int lPtr = 0; lPtr < noOfWorkerThreads; lPtr++) {
      while (nioServerWorkerThreads[lPtr].getStatus() == STATUS_STARTING) {
        try {
          Thread.sleep(10);
        }
        catch (InterruptedException lInterruptedException) {
        }
      }
    }
    nextWorkerThread = 0;
    return true;
  }

  public void serviceThread() {
    if (!connected) {
      try {
        // A bind failure is logged and retried after one second on the next call.
        selector = Selector.open();
        serverSocketChannel = ServerSocketChannel.open();
        serverSocketChannel.configureBlocking(false);
        serverSocketChannel.socket().bind(new InetSocketAddress(listeningPort));
        serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
        logger.info("Listening for connections on port : " + listeningPort);
        connected = true;
      }
      catch (Exception lException) {
        logger.error("Exception while opening a listening socket", lException);
        closeServer();
        try {
          Thread.sleep(1000);
        }
        catch (InterruptedException lInterruptedException) {
        }
      }
      return;
    }

    try {
      selector.select(SELECT_TIMEOUT);
    }
    catch (Exception lException) {
      // The selector is unusable: drop everything, the next call binds again.
      logger.error("Exception while selecting", lException);
      closeServer();
      return;
    }

    Iterator lIterator = selector.selectedKeys().iterator();
    while (lIterator.hasNext()) {
      SelectionKey lKey = (SelectionKey) lIterator.next();
      lIterator.remove();
      try {
        if (!lKey.isValid()) continue;
        if (lKey.isAcceptable()) {
          accept();
          continue;
        }
        if (lKey.isWritable()) write(lKey);
        if (lKey.isValid() && lKey.isReadable()) read(lKey);
      }
      catch (CancelledKeyException lException) {
        // Closed by another thread in the meantime.
      }
      catch (Exception lException) {
        if (lKey.channel() instanceof SocketChannel) {
          logger.info("Closing connection : " + lException.getMessage());
          closeChannel((SocketChannel) lKey.channel());
        }
        else {
          logger.error("Exception while accepting connections", lException);
        }
      }
    }
  }

  private void accept() throws IOException {
    SocketChannel lSocketChannel = serverSocketChannel.accept();
    if (lSocketChannel == null) return;
    lSocketChannel.configureBlocking(false);
    lSocketChannel.socket().setTcpNoDelay(true);
    lSocketChannel.socket().setKeepAlive(true);

    // A builder per connection: the cipher and the compression buffers are not shared safely.
    NioServerConnection lConnection = new NioServerConnection(this, lSocketChannel,
        new MessageParserBuilder(false, false, false));
    lConnection.setNioServerWorkerThread(nioServerWorkerThreads[nextWorkerThread]);
    nextWorkerThread = (nextWorkerThread + 1) % nioServerWorkerThreads.length;

    // Registered before the handler is called, so the handler can already send.
    connections.put(lSocketChannel, lConnection);
    writeQueues.put(lSocketChannel, Collections.synchronizedList(new LinkedList()));
    lSocketChannel.register(selector, SelectionKey.OP_READ, lConnection);
    logger.info("Connection accepted from " + lConnection.getRemoteIP());
    if (nioServerConnectionHandler != null) nioServerConnectionHandler.onNewConnection(lConnection);
  }

  /**
   * One frame per call; a frame still in the socket selects the key again.
   */
  private void read(SelectionKey pKey) throws IOException {
    NioServerConnection lConnection = (NioServerConnection) pKey.attachment();
    byte[] lData = lConnection.read();
    // Zero-length frames are skipped, as TCPCommunicator does.
    if (lData != null && lData.length > lConnection.getMessageParserBuilder().getOffset()) {
      lConnection.getNioServerWorkerThread().addMessage(lConnection, lData);
    }
  }

  private void write(SelectionKey pKey) throws IOException {
    SocketChannel lSocketChannel = (SocketChannel) pKey.channel();
    List lQueue = getWriteQueue(lSocketChannel);
    if (lQueue == null) return;
    synchronized (lQueue) {
      while (!lQueue.isEmpty()) {
        ByteBuffer lBuffer = (ByteBuffer) lQueue.get(0);
        lSocketChannel.write(lBuffer);
        // The socket buffer is full; wait for the next OP_WRITE.
        if (lBuffer.hasRemaining()) return;
        lQueue.remove(0);
      }
      pKey.interestOps(SelectionKey.OP_READ);
    }
  }

  /**
   * Queues one built frame for the channel; may be called from any thread. Dropped if the channel
   * is already closed.
   */
  public void send(SocketChannel pSocketChannel, byte[] pData) {
    List lQueue = getWriteQueue(pSocketChannel);
    Selector lSelector = selector;
    if (lQueue == null || lSelector == null) {
      logger.debug("Message dropped, connection is closed");
      return;
    }
    synchronized (lQueue) {
      lQueue.add(ByteBuffer.wrap(pData));
      SelectionKey lKey = pSocketChannel.keyFor(lSelector);
      if (lKey == null || !lKey.isValid()) return;
      try {
        lKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
      }
      catch (CancelledKeyException lException) {
        return;
      }
    }
    lSelector.wakeup();
  }

  /**
   * The frames still to be written on the channel, or null when the channel is not open here.
   */
  public List getWriteQueue(SocketChannel pSocketChannel) {
    if (pSocketChannel == null) return null;
    return (List) writeQueues.get(pSocketChannel);
  }

  /**
   * Closes the channel and tells the handler; may be called from any thread, more than once.
   */
  public void closeChannel(SocketChannel pSocketChannel) {
    if (pSocketChannel == null) return;
    NioServerConnection lConnection = (NioServerConnection) connections.remove(pSocketChannel);
    writeQueues.remove(pSocketChannel);
    Selector lSelector = selector;
    if (lSelector != null) {
      SelectionKey lKey = pSocketChannel.keyFor(lSelector);
      if (lKey != null) lKey.cancel();
    }
    try {
      pSocketChannel.close();
    }
    catch (Exception lException) {
      logger.error("Exception while closing channel", lException);
    }
    if (lConnection != null) {
      logger.info("Connection closed " + lConnection.getRemoteIP());
      if (nioServerConnectionHandler != null) nioServerConnectionHandler.onCloseConnection(lConnection);
    }
  }

  /**
   * Closes all connections, the listening channel and the selector.
   */
  private void closeServer() {
    List lChannels = new ArrayList(connections.keySet());
    for (int lPtr = 0; lPtr < lChannels.size(); lPtr++) {
      closeChannel((SocketChannel) lChannels.get(lPtr));
    }
    try {
      if (serverSocketChannel != null) serverSocketChannel.close();
    }
    catch (Exception lException) {
      logger.error("Exception while closing server socket", lException);
    }
    try {
      if (selector != null) selector.close();
    }
    catch (Exception lException) {
      logger.error("Exception while closing selector", lException);
    }
    serverSocketChannel = null;
    selector = null;
    connected = false;
  }

  public void destroyThread() {
    logger.info("Stopping Server...");
    closeServer();
    // An idle worker waits without a timeout, so it ends only after one more message.
    for (int lPtr = 0; lPtr < nioServerWorkerThreads.length; lPtr++) {
      nioServerWorkerThreads[lPtr].stopThread();
    }
  }

  public boolean isConnected() {
    return connected;
  }
}
