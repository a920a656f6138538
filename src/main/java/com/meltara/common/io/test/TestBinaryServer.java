/*
 * Test server on port 8000 that answers every binary message on the same connection. Each accepted
 * socket gets a connection thread with this object as both its handler and its listener. A
 * received bean is decoded, changed (IndexName upper-cased, RecordUpdateTime set to now, Id set to
 * 100), encoded again and queued back to the sender; string messages are ignored.
 */
package com.meltara.common.io.test;

import com.meltara.common.io.CommonTCPServer;
import com.meltara.common.io.IBinaryMessageListener;
import com.meltara.common.io.IClientConnection;
import com.meltara.common.io.IServerConnectionHandler;
import com.meltara.common.io.ServerConnectionThread;
import com.meltara.common.io.TCPCommunicator;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.sql.Timestamp;

public class TestBinaryServer implements IServerConnectionHandler, IBinaryMessageListener {
	private CommonTCPServer commonTCPServer;
	
	public static void main(String[] pArgs) {
		TestBinaryServer lTestBinaryServer = new TestBinaryServer();
		lTestBinaryServer.startServer();
	}

	public TestBinaryServer() { }

	public void startServer() {
		commonTCPServer = new CommonTCPServer(8000, this);
		commonTCPServer.newThread("Server");
	}
	
	@Override
	public void onCloseConnection(ServerConnectionThread pConnectionHandler) {}

	@Override
	public ServerConnectionThread onNewConnection(Socket pSocket) throws Exception {
		// Passing this twice makes the server both the close/open handler and the receiver of
		// decoded messages.
		ServerConnectionThread lServerConnectionThread= new ServerConnectionThread(pSocket, this, this);
		// These limits are larger than the ones TwoWayCommunicator uses for its inbound threads
		// (500 read, 1000 send).
		lServerConnectionThread.setReadLimit(500);
		lServerConnectionThread.setSendLimit(1000);
		lServerConnectionThread.setTimeout(20);
		lServerConnectionThread.setCompress(false);
		lServerConnectionThread.newThread("DownstreamConn");
		return lServerConnectionThread;
	}

	@Override
	public ServerConnectionThread onNewDirectConnection(TCPCommunicator pTCPCommunicator) throws Exception {
		return null;
	}
	
	
	@Override
	public void initialize() {
		;
	}

	@Override
	public void onMessageReceived(String pMessage, IClientConnection pClientConnection) {
		;
	}

	@Override
	public void onMessageReceived(byte[] pMessage, int pOffset, int pLength, IClientConnection pClientConnection) {
		TestBean lTestBean = new TestBean();
		ByteBuffer lByteBuffer = ByteBuffer.wrap(pMessage, pOffset, pLength);
		lTestBean.readFromByteArray(lByteBuffer, pOffset);
		System.out.println("<<<:" + lTestBean.toString());
		
		// For example, "IndexName" comes back as "INDEXNAME".
		lTestBean.setIndexName(lTestBean.getIndexName().toUpperCase());
		lTestBean.setRecordUpdateTime(new Timestamp(System.currentTimeMillis()));
		lTestBean.setId(new Long(100));

		// The buffer is allocated on each call, so replies on different connection threads never
		// share one.
		byte[] writeBytes = new byte[10000];
		ByteBuffer writeBuffer = ByteBuffer.wrap(writeBytes);
		int lLength = lTestBean.copyToByteArray(writeBuffer, 0);
		byte[] lData = new byte[lLength];
		// The reply is trimmed to its encoded length and queued on the connection that delivered
		// the request, cast to TCPCommunicator to reach addMessage.
		System.arraycopy(writeBytes, 0, lData, 0, lLength);
		((TCPCommunicator)pClientConnection).addMessage(lData);
	}
}
