/*
 * Checks two socket messengers against plain JDK sockets. DatagramCommunicator sends each string
 * of a queued batch as its own UDP datagram. TwoWayCommunicator connects out to configured peers
 * and accepts inbound clients, whose messages go to an IMessageListener. Every frame is a 4-byte
 * big-endian length followed by UTF-8 bytes, and readFrame decodes one.
 */
package com.meltara.common.io;

import com.meltara.JavaPeer;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CommunicatorLibTest {

	static String readFrame(DataInputStream pIn) throws Exception {
		// The prefix counts bytes, and readFully blocks until all of them arrive.
		byte[] lPayload = new byte[pIn.readInt()];
		pIn.readFully(lPayload);
		return new String(lPayload, StandardCharsets.UTF_8);
	}

	@Test
	void datagramCommunicatorSendsEachQueuedMessageAsOneFramedDatagram() throws Exception {
		try (DatagramSocket lReceiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			lReceiver.setSoTimeout(5000);
			DatagramCommunicator lSender = new DatagramCommunicator("127.0.0.1", lReceiver.getLocalPort(), null);
			lSender.newThread("udp-test");
			lSender.addMessage(new String[] { "udp-hello", "b" });
			try {
				for (String lExpected : new String[] { "udp-hello", "b" }) {
					DatagramPacket lPacket = new DatagramPacket(new byte[100], 100);
					lReceiver.receive(lPacket);
					ByteBuffer lFrame = ByteBuffer.wrap(lPacket.getData(), 0, lPacket.getLength());
					// The text is ASCII, so the string length equals the byte count in the prefix.
					assertEquals(lExpected.length(), lFrame.getInt());
					assertEquals(lExpected, StandardCharsets.UTF_8.decode(lFrame).toString());
				}
			} finally {
				lSender.stopThread();
			}
		}
	}

	@Test
	void twoWayCommunicatorSendsToItsPeersAndHearsAndAnswersInboundClients() throws Exception {
		LinkedBlockingQueue<String> lReceived = new LinkedBlockingQueue<String>();
		TwoWayCommunicator lCommunicator = new TwoWayCommunicator(new IMessageListener() {
			public void initialize() {
			}

			public void onMessageReceived(String pMessage, IClientConnection pConnection) {
				lReceived.add(pMessage);
				// Replying through the connection the message came on sends the ack back over the
				// same client socket.
				pConnection.addMessage("ack " + pMessage);
			}
		});
		// The inbound port must be known before startInbound so the test can connect to it
		// afterwards.
		int lInPort = JavaPeer.freePort();
		// The peer is plain sockets: a second TwoWayCommunicator in this JVM would take the
		// in-process connection path of CommonTCPClient instead of TCP.
		try (ServerSocket lPeer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			lPeer.setSoTimeout(10000);
			lCommunicator.startInbound("A", lInPort);
			// Peer names, hosts and ports are parallel lists, and the single peer is the
			// ServerSocket above.
			lCommunicator.startOutbound(new ArrayList<String>(List.of("toB")), new ArrayList<String>(List.of("127.0.0.1")),
					new ArrayList<Long>(List.of((long) lPeer.getLocalPort())));
			lCommunicator.sendMessage("from-A");
			try (Socket lFromA = lPeer.accept()) {
				assertEquals("from-A", readFrame(new DataInputStream(lFromA.getInputStream())));
			}

			Socket lToA = null;
			// The inbound listener may not be accepting yet, so connecting retries every 200 ms
			// and rethrows after about 50 failures.
			for (int i = 0; lToA == null; i++) {
				try {
					lToA = new Socket("127.0.0.1", lInPort);
				} catch (Exception lException) {
					if (i > 50) throw lException;
					Thread.sleep(200);
				}
			}
			try (Socket lClient = lToA) {
				lClient.setSoTimeout(10000);
				DataOutputStream lOut = new DataOutputStream(lClient.getOutputStream());
				// A hand-built frame: length 6 for "from-B", then its bytes.
				lOut.writeInt(6);
				lOut.write("from-B".getBytes(StandardCharsets.UTF_8));
				lOut.flush();
				assertEquals("from-B", lReceived.poll(10, TimeUnit.SECONDS));
				assertEquals("ack from-B", readFrame(new DataInputStream(lClient.getInputStream())));
			}
		} finally {
			lCommunicator.stop();
		}
	}
}
