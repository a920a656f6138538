/*
 * Accepts outgoing text messages one or many at a time, plus a message level.
 */
package com.meltara.common.io;

public interface IMessageSender {
  void addMessage(String pMessage);

  void addMessage(String pMessages[]);

  int getMessageLevel();

  void setMessageLevel(int pMessageLevel);
}
