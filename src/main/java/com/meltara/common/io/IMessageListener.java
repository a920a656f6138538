/*
 * Callback for each received text message, given its connection, which is also a sender.
 */
package com.meltara.common.io;

public interface IMessageListener {
  void initialize();

  void onMessageReceived(String pMessage, IClientConnection pClientConnection);
}
