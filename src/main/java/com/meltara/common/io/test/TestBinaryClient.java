/*
 * Test client that connects to port 8000 on the local host and sends a serialized TestBean once a
 * second, forever, printing each bean as it sends it. Binary replies are decoded back into a
 * TestBean and printed, and string messages are ignored.
 */
package com.meltara.common.io.test;

import com.meltara.common.io.CommonTCPClient;
import com.meltara.common.io.IBinaryMessageListener;
import com.meltara.common.io.IClientConnection;

import java.nio.ByteBuffer;
import java.sql.Timestamp;

public class TestBinaryClient implements IBinaryMessageListener {
	private CommonTCPClient commonTCPClient;
	private byte[] writeBytes;
	private ByteBuffer writeBuffer;

	public static void main(String[] pArgs) {
		TestBinaryClient lTestBinaryClient = new TestBinaryClient();
		lTestBinaryClient.startClient();
	}
	
	public TestBinaryClient() {
		// Scratch buffer of 10000 bytes, reused for every send, so an encoded bean must fit in it.
		this.writeBytes = new byte[10000];
		this.writeBuffer = ByteBuffer.wrap(writeBytes);
	}
	
	public void startClient() {
		commonTCPClient = new CommonTCPClient("127.0.0.1", 8000, this);
		commonTCPClient.newThread("Client");
		
		TestBean lTestBean = new TestBean();
		lTestBean.setId(new Long(1));
		lTestBean.setAEId(new Long(2));
		lTestBean.setExchange(new Long(3));
		lTestBean.setMarket(new Long(4));
		lTestBean.setInternalToken(new Long(5));
		lTestBean.setIndexName("IndexName");
		lTestBean.setCondition(null);
		lTestBean.setStatus(new Long(6));
		lTestBean.setLastTriggerTime(null);
		lTestBean.setRecordCreator(new Long(8));
		lTestBean.setRecordCreateTime(new Timestamp(System.currentTimeMillis()));
		lTestBean.setRecordUpdator(null);
		lTestBean.setRecordUpdateTime(null);
		lTestBean.setRecordVersion(new Long(1));

		// Only LastTriggerTime changes between sends; the loop never exits, so startClient never
		// returns.
		while(true) {
			lTestBean.setLastTriggerTime(new Timestamp(System.currentTimeMillis()));
			System.out.println(">>>:" + lTestBean.toString());

			// copyToByteArray returns the number of bytes written from offset 0; copying them into
			// an exact-size array keeps the queued message from sharing writeBytes, which the next
			// pass overwrites.
			int lLength = lTestBean.copyToByteArray(writeBuffer, 0);
			byte[] lData = new byte[lLength];
			System.arraycopy(writeBytes, 0, lData, 0, lLength);
			commonTCPClient.addMessage(lData);
			
			// An interrupted sleep is ignored and the loop keeps sending.
			try { Thread.sleep(1000); } 
			catch(Exception lException) {}
			
			
		}
		
		
	}
	
	@Override
	public void initialize() {
		;
	}

	@Override
	public void onMessageReceived(byte[] pMessage, int pOffset, int pLength, IClientConnection pClientConnection) {
		TestBean lTestBean = new TestBean();
		// The wrapped buffer is a view over the received array, not a copy.
		ByteBuffer lByteBuffer = ByteBuffer.wrap(pMessage, pOffset, pLength);
		lTestBean.readFromByteArray(lByteBuffer, pOffset);
		System.out.println("<<<:" + lTestBean.toString());
	}

	@Override
	public void onMessageReceived(String pMessage, IClientConnection pClientConnection) {
		;
	}
	

}
