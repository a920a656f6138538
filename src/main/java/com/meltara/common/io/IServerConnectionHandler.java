/*
 * Server-side callbacks returning the started thread for an accepted socket or an in-process
 * communicator, plus a close notice.
 */
package com.meltara.common.io;

import java.net.Socket;

public interface IServerConnectionHandler {
  ServerConnectionThread onNewConnection(Socket pSocket) throws Exception;
  ServerConnectionThread onNewDirectConnection(TCPCommunicator pTCPCommunicator) throws Exception;
  void onCloseConnection(ServerConnectionThread pConnectionHandler);
}
