/*
 * Listener variant receiving raw bytes, pLength of them from pOffset in pBuffer, with their
 * connection.
 */
package com.meltara.common.io;

public interface IBinaryMessageListener extends IMessageListener {
  void onMessageReceived(byte[] pBuffer, int pOffset, int pLength, IClientConnection pClientConnection);
}
