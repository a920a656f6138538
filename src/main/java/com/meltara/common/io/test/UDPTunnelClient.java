/*
 * Bridges TCP to UDP: connects as a TCP client to listenIp:listenPort and sends each binary
 * message it receives as one datagram to udpIp:udpPort. The constructor does all the setup,
 * choosing a multicast or plain datagram socket by the target address, and logs any failure
 * instead of throwing it. main reads the five settings from the command line.
 */
package com.meltara.common.io.test;

import com.meltara.common.io.CommonTCPClient;
import com.meltara.common.io.IBinaryMessageListener;
import com.meltara.common.io.IClientConnection;
import com.meltara.common.utilities.CommonUtilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

import org.apache.log4j.Logger;

public class UDPTunnelClient implements IBinaryMessageListener{
	public static Logger logger = Logger.getLogger(UDPTunnelClient.class);

	private String listenIp, udpIp, interfaceIp;
	private int listenPort, udpPort;
	private CommonTCPClient tcpClient;
	private DatagramSocket dataGramSocket;
	private DatagramPacket dataGramPacket;
	private byte[] buffer;

	public UDPTunnelClient(String pListenIp, int pListenPort, String pUdpIp, int pUdpPort, String pInterface){
		this.listenIp = pListenIp;
		this.udpIp = pUdpIp;
		this.udpPort = pUdpPort;
		this.listenPort = pListenPort;
		this.interfaceIp = pInterface;
		
		try{
			// A multicast target needs a MulticastSocket so that TTL and the outgoing interface
			// can be set; any other address uses a plain DatagramSocket.
			boolean lIsMulticast = InetAddress.getByName(udpIp).isMulticastAddress();
			dataGramSocket = null;
			dataGramPacket = null;
			buffer = new byte[10240];
			
			if(lIsMulticast == true){
				MulticastSocket lMulticastSocket = new MulticastSocket();
				// Multicast datagrams may cross up to 20 router hops.
				lMulticastSocket.setTimeToLive(20);
				lMulticastSocket.setReuseAddress(true);
				
				// The outgoing interface is set only when an interface address is given; otherwise
				// the system default is used.
				if(CommonUtilities.hasValue(interfaceIp) == true) {
					lMulticastSocket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(interfaceIp)));
				}
				
				dataGramSocket = lMulticastSocket;
				// One packet object is reused for every send, and its destination is fixed here.
				dataGramPacket = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(udpIp), udpPort);
			} else {
				dataGramSocket = new DatagramSocket();
				dataGramPacket = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(udpIp), udpPort);
			}
			// The TCP client starts only after the UDP socket and packet exist, so a message that
			// arrives in onMessageReceived finds them ready.
			tcpClient = new CommonTCPClient(listenIp, listenPort, this);
			tcpClient.newThread("Client");
		} catch(Exception lException){
			logger.error("Error while initializing", lException);
		}
	}
	
	@Override
	public void initialize() { }

	@Override
	public void onMessageReceived(String pMessage, IClientConnection pClientConnection) { }

	@Override
	public void onMessageReceived(byte[] pMessage, int pOffset, int pLength, IClientConnection pClientConnection) {
		logger.info("RECV:" + pLength);
		// setData points the reused packet at the received bytes without copying, so each datagram
		// carries exactly pLength bytes from pOffset.
		dataGramPacket.setData(pMessage, pOffset, pLength);
		
		try {
			// A failed send is logged and that message is dropped; later messages are still
			// forwarded.
			dataGramSocket.send(dataGramPacket);
		} catch(Exception lException) {
			logger.error("Error while sending UDP datagram", lException);
		}
	}

	public static void main(String[] pArgs) {
		// Arguments are, in order: TCP host, TCP port, UDP target address, UDP port, local
		// interface address; the ports are parsed as integers.
		String lListenIP = pArgs[0];
		int lListenPort = Integer.valueOf(pArgs[1]);
		String lUDPIp = pArgs[2];
		int lUDPPort = Integer.valueOf(pArgs[3]);
		String lInterface = pArgs[4];
		
		new UDPTunnelClient(lListenIP, lListenPort, lUDPIp, lUDPPort, lInterface);
	}

	
	

}
