/*
 * Runs one listening server and a set of outbound clients that share a single message listener.
 * startInbound creates the server with this object as its connection handler, so each accepted
 * socket comes back through onNewConnection, which configures a connection thread and records it
 * in inboundConnections; onCloseConnection removes it again. startOutbound builds one client per
 * index of three parallel lists, and sendMessage queues a string on every outbound client. stop
 * reads the server, list and array that both start methods create, so it expects both to have run.
 */
package com.meltara.common.io;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class TwoWayCommunicator implements IServerConnectionHandler {
	public static Logger logger = Logger.getLogger(TwoWayCommunicator.class);
	
	private int inPort;
	private String name;
	/**
	 * Parallel lists: index i of outNames, outIps and outPorts describes the same peer, and
	 * switchIp relies on outNames keeping the same order as outboundConnections.
	 */
	private ArrayList<String> outNames,
		outIps;
	private ArrayList<Long> outPorts;
	private IMessageListener messageListener;
	private CommonTCPServer commonTCPServer;
	/**
	 * Written from connection callbacks and read by stop, so every access here locks on the list
	 * itself.
	 */
	private ArrayList<ServerConnectionThread> inboundConnections;
	private CommonTCPClient[] outboundConnections;
	
	public TwoWayCommunicator(IMessageListener pMessageListener) {
		messageListener = pMessageListener;
	}
	
	public void startInbound(String pName, int pInPort)throws Exception {
		this.name = pName;
		this.inPort = pInPort;

		this.inboundConnections = new ArrayList<ServerConnectionThread>();

		this.commonTCPServer = new CommonTCPServer(inPort, this);
		this.commonTCPServer.newThread(name + "Server");
	}
	
	/**
	 * outNames and outPorts must have at least as many entries as outIps, because the loop walks
	 * outIps.size() and reads the other two lists by the same index.
	 */
	public void startOutbound(ArrayList<String> pOutNames, ArrayList<String> pOutIps, ArrayList<Long> pOutPorts)throws Exception {
		outNames = pOutNames;
		outIps = pOutIps;
		outPorts = pOutPorts;

		this.outboundConnections = new CommonTCPClient[outIps.size()];
		
		CommonTCPClient lConnector;
		for(int lPtr = 0; lPtr < outIps.size(); lPtr++) {
			// Ports are held as Long and narrowed with intValue for the client constructor.
			lConnector = new CommonTCPClient(outIps.get(lPtr), outPorts.get(lPtr).intValue(), messageListener);
			lConnector.setSendLimit(500);
			lConnector.setReadLimit(500);
			lConnector.setBufferSize(1024000);
			lConnector.newThread(outNames.get(lPtr));
			
			outboundConnections[lPtr] = lConnector;
		}
	}
	
	public void stop(){
		// stop copies the inbound threads while holding the lock, then stops every thread outside
		// it, so changes made to inboundConnections during shutdown don't disturb the loop.
		ArrayList<ManagedThread> lThreads = new ArrayList<ManagedThread>();
		lThreads.add(commonTCPServer);
		synchronized(inboundConnections) {
			lThreads.addAll(inboundConnections);
		}
		lThreads.addAll(Arrays.asList(outboundConnections));

		for(int lPtr = 0; lPtr < lThreads.size(); lPtr++) {
			try {
				// An exception from one thread is swallowed so the remaining threads still get
				// their stopThread call.
				lThreads.get(lPtr).stopThread();		
			} catch (Exception lException) { }
		}
	}
	/**
	 * Removal is by object identity, using the same thread reference that onNewConnection added.
	 */
	public void onCloseConnection(ServerConnectionThread pConnectionHandler) {
		synchronized(inboundConnections) {
			inboundConnections.remove(pConnectionHandler);
		}
	}
	

	
	@Override
	public ServerConnectionThread onNewConnection(Socket pSocket)throws Exception {
		logger.debug("new connection");
		ServerConnectionThread lServerConnectionThread= new ServerConnectionThread(pSocket, this, messageListener);
		lServerConnectionThread.setReadLimit(100);
		lServerConnectionThread.setSendLimit(100);
		lServerConnectionThread.setTimeout(20);
		lServerConnectionThread.setCompress(false);
		lServerConnectionThread.newThread("<" + name + "Conn");
		synchronized(inboundConnections) {
			inboundConnections.add(lServerConnectionThread);
		}
		return lServerConnectionThread;
	}
	@Override
	public ServerConnectionThread onNewDirectConnection(TCPCommunicator pTCPCommunicator) throws Exception {
		return null;
	}
	
	public ArrayList<ServerConnectionThread> getInboundConnections() { return inboundConnections;}
	public CommonTCPClient[] getOutboundConnections() { return outboundConnections;}
	
	/**
	 * If addMessage throws, the loop ends at that client, so later peers miss this message and the
	 * failure is logged once.
	 */
	public void sendMessage (String pMessage) {
		try {
			CommonTCPClient lMessageSender;
			for (int lPtr = 0; lPtr < outboundConnections.length; lPtr++ ) {
				lMessageSender = outboundConnections[lPtr];
				if (lMessageSender != null) { lMessageSender.addMessage(pMessage); }
			}
		} catch (Exception lException) {
			logger.warn("Synchronisation error while sending message " , lException);
		}
	}

	/**
	 * Finds the peer by the name given to startOutbound and returns that client's switchIp result
	 * for the first match, or false when no name matches.
	 */
	public boolean switchIp(String pThreadName, String pNewIp){
		for(int lPtr = 0; lPtr < outNames.size(); lPtr++){
			String lThreadName = outNames.get(lPtr);
			
			if(pThreadName.equals(lThreadName)){
				return outboundConnections[lPtr].switchIp(pNewIp);
			}
		}
		
		return false;
	}
}
