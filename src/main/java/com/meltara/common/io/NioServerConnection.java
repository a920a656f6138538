/*
 * One server-side client connection over a non-blocking socket channel. Outgoing strings are
 * framed by the shared MessageParserBuilder in a scratch buffer and handed to the server's send
 * for this channel. Incoming frames are put together over repeated read calls in two stages: first
 * a header buffer sized to the builder's offset, then a data buffer sized from the decoded length.
 * Counters, a key and a tag feed status reporting.
 */
package com.meltara.common.io;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.List;

import org.apache.log4j.Logger;

public class NioServerConnection implements IClientConnection {

	public static Logger logger = Logger.getLogger(NioServerConnection.class); 
	
	/**
	 * Largest payload length a header may declare. A larger value ends the read with an exception
	 * before any buffer is allocated.
	 */
	public static final int BUFFER_LIMIT = 1000000;

	private String key;
	private Object tag;
	private SocketChannel socketChannel;
	private CommonNioTCPServer nioTCPServer;
	private MessageParserBuilder messageParserBuilder;
	private NioServerWorkerThread nioServerWorkerThread;
	private ByteBuffer headerBuffer;
	/**
	 * Null while a header is still being read, and non-null while a payload of known length is
	 * being collected.
	 */
	private ByteBuffer dataBuffer;
	private byte[] buffer;
	private int receiveCount,sendCount;
	private long receiveBytes,sendBytes;
	private long startTime;
	private int messageLevel;
	
	public NioServerConnection(CommonNioTCPServer pNioTCPServer,
			SocketChannel pSocketChannel,
			MessageParserBuilder pMessageParserBuilder
			) {
		this.socketChannel = pSocketChannel;
		this.nioTCPServer = pNioTCPServer;
		this.messageParserBuilder = pMessageParserBuilder;
		// Scratch area for buildMessage. A framed message, with its header and cipher padding, has
		// to fit in these 64000 bytes.
		this.buffer = new byte[64000];
		// Sized once, here, so the builder's broadcast mode must not change after construction.
		this.headerBuffer = ByteBuffer.allocate( messageParserBuilder.getOffset() );
		this.dataBuffer = null;
		resetStats();
	}
	
	/* (non-Javadoc)
	 * @see com.meltara.common.io.IClientConnection#getKey()
	 */
	@Override
	public String getKey() {
		return key;
	}
	/* (non-Javadoc)
	 * @see com.meltara.common.io.IClientConnection#setKey(java.lang.String)
	 */
	@Override
	public void setKey(String pKey) {
		this.key = pKey;
	}
	public SocketChannel getSocketChannel() {
		return socketChannel;
	}
	
	public void setSocketChannel(SocketChannel pSocketChannel) {
		this.socketChannel = pSocketChannel;
	}
	/* (non-Javadoc)
	 * @see com.meltara.common.io.IClientConnection#getMessageLevel()
	 */
	@Override
	public int getMessageLevel() {
		return messageLevel;
	}
	/* (non-Javadoc)
	 * @see com.meltara.common.io.IClientConnection#setMessageLevel(int)
	 */
	@Override
	public void setMessageLevel(int pMessageLevel) {
		this.messageLevel = pMessageLevel;
	}
	/* (non-Javadoc)
	 * @see com.meltara.common.io.IClientConnection#closeClientConnection()
	 */
	@Override
	public void closeClientConnection() {
		nioTCPServer.closeChannel(socketChannel);
	}
	/* (non-Javadoc)
	 * @see com.meltara.common.io.IClientConnection#addMessage(java.lang.String)
	 */
	@Override
	public void addMessage(String pMessage) {
		byte[] lMessage;
		// Locking the shared scratch array lets several threads send through it. Copying the frame
		// out means the next build cannot overwrite bytes that were already handed to the server.
		synchronized( buffer ) {
			int lLength = messageParserBuilder.buildMessage(pMessage, buffer);
			lMessage = new byte[ lLength ];
			System.arraycopy( buffer , 0, lMessage , 0 , lLength);
		}
		nioTCPServer.send(socketChannel, lMessage);
		sendCount ++;
		sendBytes += lMessage.length;
		if(logger.isDebugEnabled())
			logger.debug(new StringBuilder().append("SEND:").append(pMessage).toString());
	}
	
	/* (non-Javadoc)
	 * @see com.meltara.common.io.IClientConnection#addMessage(java.lang.String[])
	 */
	@Override
	public void addMessage(String[] pMessages) {
		for(int lPtr = 0 ; lPtr < pMessages.length ;lPtr++) {
			addMessage(pMessages[lPtr]);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.meltara.common.io.IClientConnection#getMessageParserBuilder()
	 */
	@Override
	public MessageParserBuilder getMessageParserBuilder() {
		return messageParserBuilder;
	}
	
	public void setMessageParserBuilder( MessageParserBuilder pMessageParserBuilder) {
		this.messageParserBuilder = pMessageParserBuilder;
	}
	public NioServerWorkerThread getNioServerWorkerThread() {
		return nioServerWorkerThread;
	}
	public void setNioServerWorkerThread(
			NioServerWorkerThread pNioServerWorkerThread) {
		this.nioServerWorkerThread = pNioServerWorkerThread;
	}

	
	
	/**
	 * Call this when the channel is readable. It returns null until a whole frame has arrived,
	 * then the complete frame with its header, in the form parseMessage expects. Throws
	 * IOException at end of stream or when the declared length is above BUFFER_LIMIT.
	 */
	public byte[] read( ) throws IOException {
		byte[] lData = null;
		if( dataBuffer == null ) {
			int lRead = socketChannel.read(headerBuffer);
			if(lRead == -1)
				throw new IOException("Disconnected.");
			// A partial header is kept, and dataBuffer stays null, so the next call goes on
			// filling the header.
			if(headerBuffer.hasRemaining()) {
				logger.warn("Header was not read completely");
				return null;
			}
			byte[] lHeader = headerBuffer.array();
			byte lByte0 =  lHeader[0];
			// Masks the flag bits so that only the length is decoded. Example in broadcast mode:
			// 0x81 0x2C becomes 0x01 0x2C, a length of 300, and the data buffer gets 302 bytes.
			lHeader[0] &= 0x3F;	
			int lLength ;
			if(messageParserBuilder.isBroadcastMode()) {
				lLength = (int) messageParserBuilder.getShort(lHeader, 0);
			} else
				lLength = (int) messageParserBuilder.getLong(lHeader, 0);
			// Puts the flag bits back so that the returned frame still carries them for the
			// parser.
			lHeader[0] = lByte0;
			if( lLength > BUFFER_LIMIT ) 
				throw new IOException("Disconnecting : Input message exceeds buffer limit : "+ lLength);

			dataBuffer = ByteBuffer.allocate( lLength + messageParserBuilder.getOffset() );
			// Copies the header into the front of the data buffer, then clears the header buffer
			// for the next frame.
			headerBuffer.flip();
			dataBuffer.put( headerBuffer );
			headerBuffer.clear();
		} 
		// A single call can read both the header and the payload bytes that follow it.
		int lRead = socketChannel.read(dataBuffer);
		if(lRead == -1)
			throw new IOException("Disconnected .");
		if(!dataBuffer.hasRemaining()) {
			lData = dataBuffer.array();
			// Going back to null returns the reader to the header stage for the next frame.
			dataBuffer = null;
		}
		if(lData != null) {
			receiveCount ++;
			receiveBytes += lData.length;
		}
		return lData;
	}
	
	
	/* (non-Javadoc)
	 * @see com.meltara.common.io.IClientConnection#getRemoteIP()
	 */
	@Override
	public String getRemoteIP() {
		if(socketChannel.socket() != null && socketChannel.socket().getInetAddress() != null) {
			// The result is InetAddress.toString; null is returned when the socket or its address
			// is missing.
			return socketChannel.socket().getInetAddress().toString();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.meltara.common.io.IClientConnection#getSocket()
	 */
	@Override
	public Socket getSocket() {
		return socketChannel == null ? null : socketChannel.socket();
	}
	
	/* (non-Javadoc)
	 * @see com.meltara.common.io.IClientConnection#getReceiveCount()
	 */
	@Override
	public int getReceiveCount() {
		return receiveCount;
	}
	/* (non-Javadoc)
	 * @see com.meltara.common.io.IClientConnection#getSendCount()
	 */
	@Override
	public int getSendCount() {
		return sendCount;
	}
	
	public long getReceiveBytes() {
		return receiveBytes;
	}

	public long getSendBytes() {
		return sendBytes;
	}

	public long getStartTime() {
		return startTime;
	}

	/* (non-Javadoc)
	 * @see com.meltara.common.io.IClientConnection#getQueueSize()
	 */
	@Override
	public int getQueueSize() {
		// Returns 0 when the server has no write queue for this channel.
		List lQueue = nioTCPServer.getWriteQueue(socketChannel);
		return lQueue == null ? 0 : lQueue.size();
	}
	
	/**
	 * Clears the key and tag as well as the counters, and restarts the start time.
	 */
	public void resetStats( ) {
		key = null;
		tag = null;
		receiveCount = 0;
		receiveBytes = 0;
		sendCount = 0;
		sendBytes = 0;
		startTime = System.currentTimeMillis();
	}
	
	public String dumpStatus( ) {
		// One comma-separated line: tag, remote IP, receive count and bytes, send count and bytes,
		// and pending writes.
		return tag + "," + getRemoteIP() +"," + receiveCount + "," + receiveBytes + "," + sendCount + "," + sendBytes + "," + getQueueSize();
	}
	
	/* (non-Javadoc)
	 * @see com.meltara.common.io.IClientConnection#getTag()
	 */
	@Override
	public Object getTag() {
		return this.tag;
	}
	/* (non-Javadoc)
	 * @see com.meltara.common.io.IClientConnection#setTag(java.lang.Object)
	 */
	@Override
	public void setTag(Object pTag) {
		this.tag = pTag;
	}
	
}
