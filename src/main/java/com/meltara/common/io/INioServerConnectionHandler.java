/*
 * Notified when a non-blocking server connection opens and when it closes.
 */
package com.meltara.common.io;

public interface INioServerConnectionHandler {
  void onNewConnection(NioServerConnection pConnection);
  void onCloseConnection(NioServerConnection pConnection);
}
