/*
 * Exercises the networking classes over loopback: text and binary exchanges between
 * CommonTCPClient and CommonTCPServer or CommonNioTCPServer, a TCP relay that logs its traffic, a
 * UDP-over-TCP tunnel, bean byte encoding, and an ActiveMQ publisher and subscriber pair that
 * applies insert, update and delete entries to a MemoryTable. Peers launched through JavaPeer run
 * in their own JVM, each given a folder under the temp directory, and the tests watch their
 * printed output through await and output. Each step that crosses a process or a connection is
 * retried or polled with a bound, because connections and subscriptions come up asynchronously and
 * a message sent too early is lost.
 */
package com.meltara.common.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.JavaPeer;
import com.meltara.common.io.test.TestBean;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.memdb.TransactionLogEntry;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stubs.ActiveMQBrokerStub;

/**
 * The TCP/UDP tools on loopback. TCP peers of CommonTCPServer run in separate JVMs, since a client
 * and server of one JVM pair in-process instead of over a socket.
 */
@Timeout(90)
class IoToolsTest {

	/**
	 * JUnit creates a fresh folder for each test; the peer folders and the redirector log are
	 * placed under it.
	 */
	@TempDir
	File dir;

	/** A text listener that collects what it receives, or replies "echo:" + message when pEcho. */
	static class Collector implements IMessageListener {
		/**
		 * Filled by the listener thread and drained by the test through next, so messages pass
		 * across threads in arrival order.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		final boolean echo;

		Collector(boolean pEcho) {
			echo = pEcho;
		}

		public void initialize() {
		}

		public void onMessageReceived(String pMessage, IClientConnection pConnection) {
			// A null message is ignored: it is neither queued nor echoed.
			if (pMessage == null) return;
			received.add(pMessage);
			// The reply goes back on the connection the message came in on, so the sender's own
			// listener is the one that receives it.
			if (echo) pConnection.addMessage("echo:" + pMessage);
		}
	}

	static String next(BlockingQueue<String> pQueue) throws Exception {
		// Returns null once 30 seconds pass with nothing queued, so the following assertEquals
		// fails instead of blocking until the class timeout.
		return pQueue.poll(30, TimeUnit.SECONDS);
	}

	@Test
	void tcpServerMainPrintsWhatAClientSends() throws Exception {
		int lPort = JavaPeer.freePort();
		try (JavaPeer lServer = new JavaPeer(dir, CommonTCPServer.class.getName(), "" + lPort, TestMessageListener.class.getName())) {
			CommonTCPClient lClient = new CommonTCPClient("127.0.0.1", lPort, new Collector(false));
			// Compression is on for this client, so the plain lines the server prints also show
			// that its side decodes what was sent.
			lClient.setCompress(true);
			lClient.newThread("client");
			lClient.addMessage("first|1");
			lClient.addMessage("second|2");
			// The test waits only for the later line and then expects the earlier one already
			// printed, relying on the client sending its queue in order.
			lServer.await("recv < second|2");
			assertTrue(lServer.output().contains("recv < first|1"));
			lClient.stopThread();
		}
	}

	@Test
	void nioServerAndTcpClientExchangeMessagesBothWays() throws Exception {
		int lPort = JavaPeer.freePort();
		BlockingQueue<String> lEvents = new LinkedBlockingQueue<>();
		// The handler reports open and close into lEvents, and an echoing Collector answers each
		// message, so lReplies should see echo:one, echo:two and so on in sending order.
		CommonNioTCPServer lServer = new CommonNioTCPServer(lPort, new INioServerConnectionHandler() {
			public void onNewConnection(NioServerConnection pConnection) {
				lEvents.add("open");
			}

			public void onCloseConnection(NioServerConnection pConnection) {
				lEvents.add("close");
			}
		}, new Collector(true), 2);
		lServer.newThread("nioserver");
		Collector lReplies = new Collector(false);
		CommonTCPClient lClient = new CommonTCPClient("127.0.0.1", lPort, lReplies);
		lClient.newThread("nioclient");
		try {
			lClient.addMessage("one");
			lClient.addMessage("two");
			assertEquals("open", next(lEvents));
			assertEquals("echo:one", next(lReplies.received));
			assertEquals("echo:two", next(lReplies.received));
			// An array is queued as separate messages, and each is echoed on its own.
			lClient.addMessage(new String[] { "three", "four" });
			assertEquals("echo:three", next(lReplies.received));
			assertEquals("echo:four", next(lReplies.received));
			lClient.stopThread();
			// The close event is expected only after the client thread has been stopped.
			assertEquals("close", next(lEvents));
		} finally {
			// Called again in finally so that a failed assertion still stops both threads.
			lClient.stopThread();
			lServer.stopThread();
		}
	}

	@Test
	void redirectorRelaysBothWaysAndLogsTheTraffic() throws Exception {
		File lLog = new File(dir, "redirect.log");
		int lPort = JavaPeer.freePort();
		// The target is an ordinary ServerSocket on an ephemeral loopback port with a backlog of
		// 1; it is the far end the redirector forwards to.
		try (ServerSocket lTarget = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				JavaPeer lRedirector = new JavaPeer(dir, TCPRedirector.class.getName(), "" + lPort, "127.0.0.1",
						"" + lTarget.getLocalPort(), "100", "100", "10000", lLog.getPath())) {
			lRedirector.await("sendPort");
			Socket lClient = null;
			// The redirector may not be listening yet, so connecting is retried every 100 ms; the
			// exception is rethrown on the 102nd failure, when i reaches 101.
			for (int i = 0; lClient == null; i++) {
				try {
					lClient = new Socket("127.0.0.1", lPort);
				} catch (Exception pException) {
					if (i > 100) throw pException;
					Thread.sleep(100);
				}
			}
			// Both sockets get 30-second timeouts, so a relay that stalls fails the test instead
			// of hanging it.
			lTarget.setSoTimeout(30000);
			lClient.setSoTimeout(30000);
			lClient.getOutputStream().write("ping".getBytes());
			// Both sockets close at the end of this block, before the log is read.
			try (Socket lServerSide = lTarget.accept(); Socket lClientSide = lClient) {
				// readNBytes(4) blocks until all four bytes have been relayed, so a partial
				// delivery cannot pass.
				assertEquals("ping", new String(lServerSide.getInputStream().readNBytes(4)));
				lServerSide.getOutputStream().write("pong".getBytes());
				assertEquals("pong", new String(lClientSide.getInputStream().readNBytes(4)));
			}
			String lLogged = "";
			// The log may be written after the bytes arrive, so it is reread every 100 ms for up
			// to 50 tries, about 5 seconds, until the reply direction appears.
			for (int i = 0; i < 50 && !lLogged.contains("\nSENT\npong"); i++) {
				Thread.sleep(100);
				lLogged = new String(Files.readAllBytes(lLog.toPath()));
			}
			// The whole log is passed as the failure message, so a mismatch shows what was
			// actually written.
			assertTrue(lLogged.contains("\nRECV\nping") && lLogged.contains("\nSENT\npong"), lLogged);
		}
	}

	@Test
	void udpTunnelCarriesDatagramsOverTcp() throws Exception {
		int lTcpPort = JavaPeer.freePort();
		int lInPort;
		// A throwaway socket finds a free UDP port and closes at once, leaving the port free for
		// the tunnel server to bind.
		try (DatagramSocket lProbe = new DatagramSocket(0)) {
			lInPort = lProbe.getLocalPort();
		}
		// lOut receives what leaves the tunnel and lSender feeds lInPort; the server and client
		// peers use separate folders s and c.
		try (DatagramSocket lOut = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				DatagramSocket lSender = new DatagramSocket();
				JavaPeer lServer = new JavaPeer(new File(dir, "s"), "com.meltara.common.io.test.UDPTunnelServer", "" + lTcpPort, "127.0.0.1", "" + lInPort, "none");
				JavaPeer lClient = new JavaPeer(new File(dir, "c"), "com.meltara.common.io.test.UDPTunnelClient", "127.0.0.1", "" + lTcpPort, "127.0.0.1", "" + lOut.getLocalPort(), "none")) {
			byte[] lData = "datagram".getBytes();
			DatagramPacket lReceived = new DatagramPacket(new byte[100], 100);
			// The 300 ms receive timeout paces the resend loop below: at most 102 sends, about 30
			// seconds.
			lOut.setSoTimeout(300);
			// Datagrams sent before the tunnel client is connected are dropped, so send until one arrives.
			for (int i = 0; ; i++) {
				lSender.send(new DatagramPacket(lData, lData.length, InetAddress.getLoopbackAddress(), lInPort));
				try {
					lOut.receive(lReceived);
					break;
				} catch (java.net.SocketTimeoutException pException) {
					if (i > 100) throw pException;
				}
			}
			// Only the received length is decoded, since the 100-byte buffer is longer than the
			// 8-byte payload.
			assertEquals("datagram", new String(lReceived.getData(), 0, lReceived.getLength()));
		}
	}

	@Test
	void binaryServerEchoesTheBeanChanged() throws Exception {
		int lPort = JavaPeer.freePort();
		BlockingQueue<TestBean> lEchoes = new LinkedBlockingQueue<>();
		// The server is started with TestBinaryServer as its listener class, and its replies
		// arrive as binary frames that the anonymous listener below decodes.
		try (JavaPeer lServer = new JavaPeer(dir, CommonTCPServer.class.getName(), "" + lPort, "com.meltara.common.io.test.TestBinaryServer")) {
			CommonTCPClient lClient = new CommonTCPClient("127.0.0.1", lPort, new IBinaryMessageListener() {
				public void initialize() {
				}

				public void onMessageReceived(String pMessage, IClientConnection pConnection) {
				}

				public void onMessageReceived(byte[] pBuffer, int pOffset, int pLength, IClientConnection pConnection) {
					TestBean lBean = new TestBean();
					// The frame can sit inside a larger buffer, so only pOffset up to pOffset +
					// pLength is copied before decoding.
					lBean.setAsBytes(Arrays.copyOfRange(pBuffer, pOffset, pOffset + pLength));
					lEchoes.add(lBean);
				}
			});
			lClient.newThread("binclient");
			TestBean lBean = new TestBean();
			lBean.setId(1L);
			lBean.setIndexName("IndexName");
			// The bean is encoded into a 10000-byte scratch buffer and the result goes out as one
			// binary message.
			lClient.addMessage(lBean.getAsBytes(ByteBuffer.allocate(10000)));
			TestBean lEcho = lEchoes.poll(30, TimeUnit.SECONDS);
			lClient.stopThread();
			// The echo differs from what was sent (id 1 comes back as 100 and IndexName
			// upper-cased), which shows the server worked on the bean instead of reflecting its
			// bytes.
			assertEquals(100L, lEcho.getId());
			assertEquals("INDEXNAME", lEcho.getIndexName());
			// The server must also have printed a line containing <<<: before the peer is closed.
			lServer.await("<<<:");
		}
	}

	/** TestBean with its Condition field typed as BigDecimal (10). */
	static class DecimalBean extends TestBean {
		public int[] getFieldDataTypes() { return new int[] { 2, 2, 2, 2, 2, 1, 10, 2, 4, 2, 4, 2, 4, 2 }; }
	}

	@Test
	void beanBytesCarryADecimalField() {
		DecimalBean lBean = new DecimalBean();
		lBean.setField(new BigDecimal("12.50"), TestBean.idx_Condition);
		lBean.setStatus(2L);
		DecimalBean lRead = new DecimalBean();
		lRead.setAsBytes(lBean.getAsBytes(ByteBuffer.allocate(1000)));
		// BigDecimal.equals compares scale, so 12.50 must come back as 12.50 and not 12.5; the
		// scale has to survive the byte form.
		assertEquals(new BigDecimal("12.50"), lRead.getField(TestBean.idx_Condition));
		// Status is checked as well, so the decimal field's encoding is shown not to disturb the
		// other field.
		assertEquals(2L, lRead.getStatus());
	}

	@Test
	void messageParserBuilderMainRoundTrips() throws Exception {
		try (JavaPeer lPeer = new JavaPeer(dir, MessageParserBuilder.class.getName())) {
			// The builder's main must run to completion in its own JVM within 60 seconds, and its
			// last printed line must be true.
			assertTrue(lPeer.process.waitFor(60, TimeUnit.SECONDS));
			String[] lLines = lPeer.output().trim().split("\n");
			assertEquals("true", lLines[lLines.length - 1].trim());
		}
	}

	@Test
	void mqSubscriberAppliesWhatMQPublisherSends() throws Exception {
		BrokerService lBroker = ActiveMQBrokerStub.start(JavaPeer.freePort());
		String lUrl = lBroker.getTransportConnectors().get(0).getConnectUri().toString();
		// A nanoTime suffix keeps the table name unique inside the shared MemoryDBManager
		// singleton.
		String lTable = "TestTable" + System.nanoTime();
		MemoryTable lMemoryTable = new MemoryTable(lTable, TestBean.class);
		// A unique index MAId on field 0 serves the lookups by id 7 below.
		lMemoryTable.addIndex("MAId", true, new int[] { 0 });
		MemoryDBManager.getInstance().addTable(lMemoryTable);
		MQPublisher lPublisher = new MQPublisher(lUrl, "publisher");
		MQSubscriber lSubscriber = new MQSubscriber(lUrl, "subscriber");
		lPublisher.newThread("publisher");
		lSubscriber.newThread("subscriber");
		try {
			TestBean lBean = new TestBean();
			lBean.setId(7L);
			lBean.setIndexName("first");
			// A topic keeps nothing for a subscriber that is not connected yet: send until it arrives.
			for (int i = 0; lMemoryTable.selectSingleRow("MAId", new Object[] { 7L }) == null; i++) {
				assertTrue(i < 100, "insert never arrived");
				lPublisher.addMessage(new TransactionLogEntry(TransactionLogEntry.INSERT_ROW, lTable, lBean));
				Thread.sleep(300);
			}
			lBean.setIndexName("second");
			lPublisher.addMessage(new TransactionLogEntry(TransactionLogEntry.UPDATE_ROW, lTable, lBean));
			// Polled every 100 ms for up to 100 passes; the update carries the same bean with its
			// new IndexName.
			for (int i = 0; !"second".equals(((TestBean) lMemoryTable.selectSingleRow("MAId", new Object[] { 7L })).getIndexName()); i++) {
				assertTrue(i < 100, "update never arrived");
				Thread.sleep(100);
			}
			lPublisher.addMessage(new TransactionLogEntry(TransactionLogEntry.DELETE_ROW, lTable, lBean));
			for (int i = 0; lMemoryTable.selectSingleRow("MAId", new Object[] { 7L }) != null; i++) {
				assertTrue(i < 100, "delete never arrived");
				Thread.sleep(100);
			}
			assertNull(lMemoryTable.selectSingleRow("MAId", new Object[] { 7L }));
		} finally {
			MemoryDBManager.getInstance().dropTable(lTable);
			lSubscriber.stopThread(true);
			lPublisher.stopThread();
			// unpark releases the publisher thread if it is parked at that moment, after its stop
			// has been requested.
			LockSupport.unpark(lPublisher.getThread());
			lBroker.stop();
		}
	}
}
