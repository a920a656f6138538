/*
 * Sends queued text messages as UDP datagrams to one unicast, broadcast or multicast address, and
 * does not receive. initThread picks the socket type by checking whether the address is multicast,
 * and prepares one packet aimed at the destination. Producers call addMessage; each serviceThread
 * pass sends up to sendLimit messages from the head of the queue, then sleeps. Each message is
 * encoded into a shared buffer by MessageParserBuilder, which also holds the compression, encoding
 * and broadcast settings. Message and byte counters are logged at most once a minute.
 */
package com.meltara.common.io;

import com.meltara.common.utilities.CommonUtilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Class For communicating data using UDP.
 */
public class DatagramCommunicator extends ManagedThread implements IMessageSender {
  public static Logger logger = Logger.getLogger(DatagramCommunicator.class);

  /**
   * Size of the shared buffer that each message is built into; each datagram carries only the
   * built length.
   */
  public final static int BUFLENGTH = 10240;

  private String ip;
  private int port;
  private String interfaceIP;
  private boolean isMulticast;

  private byte[] buffer = new byte[BUFLENGTH];

  private MulticastSocket sendMulticastSocket = null;
  private DatagramSocket sendDatagramSocket = null;
  private DatagramPacket sendDatagramPacket = null;

  private MessageParserBuilder messageParserBuilder;
  private Vector queue;

  private int sendLimit;
  /**
   * With the default sendLimit of 200 and this 50 ms pause, a pass sends at most 200 messages, so
   * the rate stays under 200 × 1000 / 50 = 4000 messages a second.
   */
  private int sleepTime = 50;
  private int sendCount;
  private long sendBytes;

  private int messageLevel;

  // pIp can be multicast address or broadcast address or unicast address
  // pInterfaceIP is relevant only for multicast and is the IP of the interface through which multicast messages are sent
  public DatagramCommunicator(String pIp, int pPort, String pInterfaceIP) {
    ip = pIp;
    port = pPort;
    interfaceIP = pInterfaceIP;

    queue = new Vector();
    sendLimit = 200;
    messageParserBuilder = new MessageParserBuilder(false, false, false);
    sendCount = 0;
    sendBytes = 0;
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

  public String getInterfaceIP() {
    return interfaceIP;
  }

  public void setInterfaceIP(String pInterfaceIP) {
    interfaceIP = pInterfaceIP;
  }

  public boolean isMulticast() {
    return isMulticast;
  }

  /**
   * initThread overwrites this from the address, so a value set before start does not choose the
   * socket type.
   */
  public void setMulticast(boolean pIsMulticast) {
    isMulticast = pIsMulticast;
  }

  public boolean isBroadcastMode() {
    return messageParserBuilder.isBroadcastMode();
  }

  public void setBroadcastMode(boolean pBroadcastMode) {
    messageParserBuilder.setBroadcastMode(pBroadcastMode);
  }

  public boolean isCompress() {
    return messageParserBuilder.isCompress();
  }

  public void setCompress(boolean pCompress) {
    messageParserBuilder.setCompress(pCompress);
  }

  public boolean isEncode() {
    return messageParserBuilder.isEncode();
  }

  public void setEncode(boolean pEncode) {
    messageParserBuilder.setEncode(pEncode);
  }

  public int getSendLimit() {
    return sendLimit;
  }

  public void setSendLimit(int pSendLimit) {
    sendLimit = pSendLimit;
  }

  public int getMessageLevel() {
    return messageLevel;
  }

  public void setMessageLevel(int pMessageLevel) {
    messageLevel = pMessageLevel;
  }

  public boolean initThread() {
    try {
      logger.info("Starting datagram communicator");

      isMulticast = InetAddress.getByName(ip).isMulticastAddress();
      logger.info("isMulticast : " + isMulticast);
      logger.info("ip : " + ip);
      logger.info("port : " + port);
      logger.info("interfaceIP : " + interfaceIP);
      if (isMulticast) {
        sendMulticastSocket = new MulticastSocket();
        sendMulticastSocket.setReuseAddress(true);
        if (CommonUtilities.hasValue(interfaceIP)) {
          sendMulticastSocket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(
            interfaceIP)));
        }
        // Multicast packets may cross up to 20 router hops.
        sendMulticastSocket.setTimeToLive(20);
        sendDatagramSocket = sendMulticastSocket;
      }
      else {
        // Unicast and broadcast both use this plain socket; enabling broadcast lets a broadcast
        // address be the target.
        sendDatagramSocket = new DatagramSocket();
        sendDatagramSocket.setReuseAddress(true);
        sendDatagramSocket.setBroadcast(true);
      }
      logger.info("sendDatagramSocket.getPort() : " + sendDatagramSocket.getLocalPort());
      // The packet keeps this destination; serviceThread only swaps in each message's data and
      // length.
      sendDatagramPacket = new DatagramPacket(buffer, BUFLENGTH, InetAddress.getByName(ip), port);

      return true;

    } catch (Exception lException) {
      logger.error("Error while initiating DatagramCommunicator.", lException);
      // Closes a multicast socket opened before the failure when it has not yet been stored as the
      // send socket.
      if (sendMulticastSocket != null && sendMulticastSocket != sendDatagramSocket) {
        sendMulticastSocket.close();
        sendMulticastSocket = null;
      }
      return false;
    }
  }

  /**
   * Time after which the next statistics line is logged; 0 makes the first send log at once.
   */
  long nextTime = 0;

  public void serviceThread() {
    // Only messages present at the start of the pass are counted, so ones added meanwhile wait for
    // the next pass.
    int lNoOfMsgs = queue.size();
    String lMessage = null;

    if (lNoOfMsgs > sendLimit) lNoOfMsgs = sendLimit;
    for (int lPtr = 0; lPtr < lNoOfMsgs; lPtr++) {
      // The head stays in the queue until its send attempt ends.
      lMessage = (String) queue.get(0);

      if (logger.isDebugEnabled()) logger.debug("SEND:" + lMessage);

      int lMessageLength = messageParserBuilder.buildMessage(lMessage, buffer);
      sendDatagramPacket.setData(buffer, 0, lMessageLength);
      try {
        sendDatagramSocket.send(sendDatagramPacket);
      } catch (Exception lException) {
        // A failed send is logged and the message is still removed below, so it is dropped rather
        // than retried.
        logger.error("Error while sending datagram packet in DatagramCommunicator.", lException);
      }
      synchronized (queue) {
        queue.remove(0);
      }
      sendCount++;
      // Bytes count the built length, including messages whose send failed.
      sendBytes += lMessageLength;

      long lCurTime = System.currentTimeMillis();
      if (lCurTime > nextTime) {
        logger.info("LOG:" + lCurTime + ":" + sendCount + ":" + sendBytes);
        // The next statistics line comes no sooner than 60 seconds later.
        nextTime = lCurTime + 60000;
      }
    }

    try {
      Thread.sleep(sleepTime);
    } catch (Exception lException) {
    }
  }

  public void destroyThread() {
    if (sendDatagramPacket != null) sendDatagramPacket = null;
    if (sendDatagramSocket != null) {
      // For multicast this is the same object as sendMulticastSocket, so one close covers both.
      sendDatagramSocket.close();
      sendDatagramSocket = null;
    }
  }

  public void addMessage(String pMessage) {
    synchronized (queue) {
      queue.add(pMessage);
    }
  }

  public void addMessage(String pMessages[]) {
    if (pMessages != null) {
      // One lock for the whole array keeps the batch together in the queue; a null array is
      // ignored.
      synchronized (queue) {
        for (int lPtr = 0; lPtr < pMessages.length; lPtr++) {
          queue.add(pMessages[lPtr]);
        }
      }
    }
  }

  public int getSendCount() {
    return sendCount;
  }

  public int getQueueSize() {
    return queue == null ? 0 : queue.size();
  }
}
