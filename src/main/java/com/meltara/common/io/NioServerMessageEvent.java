package com.meltara.common.io;

/**
 * One complete frame (header included) received on an NIO server connection, queued for a
 * NioServerWorkerThread.
 */
public class NioServerMessageEvent {
  private NioServerConnection nioServerConnection;
  private byte[] data;

  public NioServerMessageEvent(NioServerConnection pNioServerConnection, byte[] pData) {
    this.nioServerConnection = pNioServerConnection;
    this.data = pData;
  }

  public NioServerConnection getNioServerConnection() {
    return nioServerConnection;
  }

  /**
   * The whole frame, header first, so its length is the frame length given to parseMessage.
   */
  public byte[] getData() {
    return data;
  }
}
