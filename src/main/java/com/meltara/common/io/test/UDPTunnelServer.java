/*
 * Relays UDP datagrams to connected TCP clients. initThread starts a CommonTCPServer on the listen
 * port, which reports each accepted socket to onNewConnection, and opens a UDP socket on the given
 * port; that socket joins a multicast group when the UDP address is a multicast one. Each
 * serviceThread call waits for one datagram, copies it and passes the copy to every registered
 * ServerConnectionThread through addMessage. The connections list is shared by the receive path,
 * onNewConnection and onCloseConnection, and each of them synchronizes on it. Bytes arriving from
 * TCP clients are only logged.
 */
package com.meltara.common.io.test;

import com.meltara.common.io.CommonTCPServer;
import com.meltara.common.io.IBinaryMessageListener;
import com.meltara.common.io.IClientConnection;
import com.meltara.common.io.IServerConnectionHandler;
import com.meltara.common.io.ManagedThread;
import com.meltara.common.io.ServerConnectionThread;
import com.meltara.common.io.TCPCommunicator;
import com.meltara.common.utilities.CommonUtilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class UDPTunnelServer
	extends ManagedThread
	implements IServerConnectionHandler, IBinaryMessageListener {

    public static Logger logger = Logger.getLogger(UDPTunnelServer.class);
	
	private String udpIp;
	private String interfaceIp;
	private int listenPort;
	private int udpPort;
	private CommonTCPServer tcpServer;
	private DatagramSocket dataGramSocket;
	/**
	 * Reused for every receive, so its data array is overwritten by each new datagram.
	 */
	private DatagramPacket dataGramPacket;
	/**
	 * Registered client connections; every read or change of this list is done while holding its
	 * own lock.
	 */
	private ArrayList <ServerConnectionThread> connections;
	/**
	 * Receive buffer of 10240 bytes; a larger datagram does not fit and DatagramSocket drops the
	 * bytes past that size.
	 */
	private byte [] buffer;
	
	/**
	 * Only stores the settings; no socket is opened until initThread runs.
	 */
	public UDPTunnelServer(int pListenPort, String pUdpIp, int pUdpPort, String pInterface) {
		udpIp = pUdpIp;
		udpPort = pUdpPort;
		listenPort = pListenPort;
		interfaceIp = pInterface;
		connections = new ArrayList <ServerConnectionThread> ();
	}
	
	@Override
	public void destroyThread() {
	}

	@Override
	public boolean initThread() {
		try {
			// The TCP server is started before the UDP socket is opened, so the catch block must
			// stop it again if a later step fails.
			tcpServer = new CommonTCPServer (listenPort, this);
			tcpServer.newThread("Server");
			// Resolves the UDP address to choose between multicast group reception and plain
			// unicast reception on the port.
			boolean lIsMulticast = InetAddress.getByName(udpIp).isMulticastAddress();
			dataGramSocket = null;
			dataGramPacket = null;
			buffer = new byte[10240];
			if ( lIsMulticast ){
				MulticastSocket lMulticastSocket = new MulticastSocket(udpPort);
				dataGramSocket = lMulticastSocket;
				lMulticastSocket.setReuseAddress(true);
				// The interface is set only when hasValue accepts interfaceIp; otherwise the
				// system default interface is used for the group.
				if ( CommonUtilities.hasValue(interfaceIp)==true ){
					lMulticastSocket.setInterface(InetAddress.getByName(interfaceIp));
				}
				lMulticastSocket.joinGroup(InetAddress . getByName(udpIp));
				dataGramSocket = lMulticastSocket;
				dataGramPacket = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(udpIp), udpPort);
			} else {
				dataGramSocket = new DatagramSocket ( udpPort );
				dataGramPacket = new DatagramPacket(buffer, buffer.length);
			}
			// Limits each receive to one second; the resulting timeout exception is swallowed in
			// serviceThread, so each service call returns within about a second when no datagram
			// arrives.
			dataGramSocket.setSoTimeout(1000);
			return true;
		} catch ( Exception lException ){
			logger.error("Error while initializing", lException);
			if ( dataGramSocket != null ) dataGramSocket.close();
			if ( tcpServer != null ) tcpServer.stopThread();
		}
		// Returning false reports that initialization failed after the partial resources were
		// released.
		return false;
	}

	@Override
	public void serviceThread() {
		try {
			dataGramSocket.receive(dataGramPacket);
			byte [] lData = dataGramPacket.getData();
			// getLength is the size of this datagram only; bytes past it in the buffer may be left
			// from an earlier, longer datagram.
			int lLength = dataGramPacket.getLength();
			logger.info("SENT:"+lLength);
			// The copy is needed because the next receive overwrites the shared buffer while the
			// queued message may still be pending; a 300-byte datagram yields a new 300-byte
			// array.
			byte [] lTempData = new byte [lLength];
			System . arraycopy(lData, 0, lTempData, 0, lLength);
			// Holding the lock during the loop keeps a concurrent add or remove from changing the
			// list mid-iteration.
			synchronized ( connections ){
				for ( ServerConnectionThread lServerConnectionThread : connections ){
					lServerConnectionThread . addMessage(lTempData);
				}
			}
		} catch ( Exception lException ){
			// receive timeouts and other errors are ignored; the next service call retries
		}
	}

	@Override
	public void onCloseConnection ( ServerConnectionThread pConnectionHandler ){
		synchronized ( connections ){
			connections.remove(pConnectionHandler);
		}
	}

	@Override
	public ServerConnectionThread onNewConnection ( Socket pSocket )
		throws Exception {
		// Passes this object both as the connection handler and as the listener, so close events
		// and client messages come back to this class.
		ServerConnectionThread lServerConnectionThread = new ServerConnectionThread ( pSocket, this, this );
		lServerConnectionThread . setReadLimit ( 500 );
		lServerConnectionThread . setSendLimit ( 1000 );
		lServerConnectionThread . setTimeout ( 20 );
		lServerConnectionThread . setCompress ( false );
		// The connection's thread is started before it is added to the list, so it can start
		// running before any datagram is queued to it.
		lServerConnectionThread . newThread("DownstreamConn");
		synchronized ( connections ){
			connections . add ( lServerConnectionThread );
		}
		return lServerConnectionThread;
	}

	@Override
	public ServerConnectionThread onNewDirectConnection(
		TCPCommunicator pTCPCommunicator )
		throws Exception {
		return null;
	}

	@Override
	public void onMessageReceived ( byte[] pMessage, int pOffset, int pLength, IClientConnection pClientConnection ){
		// Only the length of the client's message is logged; nothing is forwarded to UDP.
		logger.info("Received:"+pLength);
	}

	@Override
	public void initialize() {
	}

	@Override
	public void onMessageReceived(String pMessage, IClientConnection pClientConnection) {
	}
	
	/**
	 * Expects four arguments in order: TCP listen port, UDP address, UDP port and interface
	 * address; fewer arguments throw ArrayIndexOutOfBoundsException, and non-numeric ports throw
	 * NumberFormatException.
	 */
	public static void main (
		String [] pArgs ){

		int lListenPort = Integer . valueOf ( pArgs[0] );
		String lUDPIp = pArgs[1];
		int lUDPPort = Integer . valueOf ( pArgs[2] );
		String lInterface = pArgs[3];
		
		UDPTunnelServer lUDPTunnelServer = new UDPTunnelServer ( lListenPort, lUDPIp, lUDPPort, lInterface );
		lUDPTunnelServer . newThread ("Server");
	}
}
