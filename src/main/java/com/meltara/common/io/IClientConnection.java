/*
 * One client connection: a message sender that also exposes a key, a caller-set tag, its socket,
 * peer address, parser and traffic counters.
 */
package com.meltara.common.io;

import java.net.Socket;

public interface IClientConnection extends IMessageSender {
  String getKey();

  void setKey(String pKey);

  Object getTag();

  void setTag(Object pTag);

  void closeClientConnection();

  String getRemoteIP();

  MessageParserBuilder getMessageParserBuilder();

  Socket getSocket();

  int getReceiveCount();

  int getSendCount();

  int getQueueSize();
}
