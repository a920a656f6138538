package com.meltara.common.io;

/**
 * Interface used for handling call backs when a CommonTCPClient connects or disconnects from a server
 */
public interface IClientConnectionHandler {
  /**
   * CommonTCPClient calls onClientConnect only after a socket connect, never for an in-process
   * connection.
   */
  void onClientConnect(CommonTCPClient pClient);

  void onClientDisConnect(CommonTCPClient pClient);
}
