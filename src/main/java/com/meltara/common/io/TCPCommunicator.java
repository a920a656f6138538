package com.meltara.common.io;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import org.apache.log4j.Logger;

/**
 * TCPCommunicator implemented as a thread which helps to
 * manage multiple TCPCommunicators.
 */
public abstract class TCPCommunicator extends ManagedThread
	implements IClientConnection {

	public static Logger logger =
		Logger.getLogger(TCPCommunicator.class);
	
	/** If this thread is paired with another TCPCommunicator in another thread, this contains it. */
	protected TCPCommunicator tcpCommunicator;
	/** Socket of this client. */
	protected Socket socket;
	/** Queue of outgoing messages. */
	protected ConcurrentLinkedQueue<String> queue;
	/** Queue of outgoing binary messages. */
	protected ConcurrentLinkedQueue<byte []> binaryQueue;
	/** The input stream. The data from the server comes through this stream. */
	protected InputStream inputStream;
	/** The output stream. We send data to the server in this stream. */
	protected BufferedOutputStream bufferedOutputStream;
	/** The max no. of messages to handle in one service call. */
	protected int sendLimit; 
	/** The max no. of messages to read in one service call. */
	protected int readLimit; 
	/** Timeout inside reading the data */ 
	protected int timeout; 
	/** The buffer size for the socket. */
	protected int bufferSize;
	/** The size of message buffer. */
	protected int messageBufferSize;
	/** Buffer message that is received. */
	protected byte [] buffer;
	/** Buffer used while sending the messages. */
	protected byte [] writeBuffer;
	/** Header is either 2 or 4 byte depending on the mode. */
	protected byte [] header;
	/** Indicates whether this server connection has been established or not */
	protected boolean connected;
	/** The message listener. */
	protected IMessageListener messageListener;
	/** Binary message listener if it is used. */
	protected IBinaryMessageListener binaryMessageListener;
	/** Key used to identify the connection. */
	protected String key;
	/** Tag to identify it uniquely. */
	protected Object tag;
	/** The message parser builder. */
	protected MessageParserBuilder messageParserBuilder;
	/** To receive we want to have our own thread. We will have two threads: One for receive one for write.*/
	protected TCPWriterThread tcpWriterThread;
	/** No. of messages read. */
	protected int receiveCount;
	/** No. of messages sent. */
	protected int sendCount;
	/** The message level. 0 by default. */
	private int messageLevel;
	
	/** Whether to notify the listener when there are no messages to be received. */
	protected boolean notifyNoMessage = false;

	/** In and out are in separate threads. */
	protected boolean separateWriterThread = true;
	
	/** 
	 * Creator of Tcp communicator.
	 */
	public TCPCommunicator() {
		super();
		queue = new ConcurrentLinkedQueue<String>();
		binaryQueue = new ConcurrentLinkedQueue<byte []>();
		// This should always be the size of the max message size in main part of the
		// message up to two bytes.
		buffer = new byte [200304];
		writeBuffer = new byte [200304];
		header = new byte [4];
		connected = false;

		messageParserBuilder = new MessageParserBuilder(false,false,false);
		setSendLimit(100);
		setReadLimit(100);
		setTimeout(20);
		setBufferSize(512000);
		receiveCount=0;
		sendCount=0;
	}
	
	/**
	 * With a listener that will be called when a message is received.
	 * @param pMessageListener The listener which will be called when a message is received.
	 */
	public TCPCommunicator(IMessageListener pMessageListener) {
		this();
		messageListener = pMessageListener;
		// If there is a message listener.
		if (messageListener != null) {
			// Initialize the listener.
			messageListener.initialize();
			
			// If the listener is a binary one then set it.
			if (messageListener instanceof IBinaryMessageListener) {
				binaryMessageListener = (IBinaryMessageListener) messageListener;
			} else {
				binaryMessageListener = null;
			}
		}
	}
	
	@Override
	public int getMessageLevel() {
		return messageLevel;
	}

	@Override
	public void setMessageLevel(int pMessageLevel) {
		messageLevel=pMessageLevel;
	}
	
	public boolean isSeparateWriterThread() {
		return separateWriterThread;
	}

	/**
	 * This is to set reader writers in different threads which
	 * is default. 
	 * @param pSeparateWriterThread 
	 */
	public void setSeparateWriterThread(boolean pSeparateWriterThread) {
		separateWriterThread = pSeparateWriterThread;
	}

	/** Configures the socket, opens the streams and starts the writer thread if needed. */
	public void initializeCommunicator(Socket pSocket) throws Exception {	
		// Reads on this socket time out after this many milliseconds (20 by default), so readBytes
		// can return 0 when no header arrives instead of blocking the receive cycle.
		pSocket.setSoTimeout(timeout);
		pSocket.setKeepAlive(true);
		// A zero or negative buffer size leaves the operating system's socket buffer sizes
		// unchanged.
		if(bufferSize>0) {
			pSocket.setReceiveBufferSize(bufferSize);
			pSocket.setSendBufferSize(bufferSize);
		}
		// Replaces the default 200304-byte buffers, so it must be set before this call. It must
		// hold the largest expected message plus its header, or receiveMessages throws.
		if (messageBufferSize > 0) {
			buffer = new byte [messageBufferSize];
			writeBuffer = new byte [messageBufferSize];
		}
		// TODO bunu optional yapabilir miyiz ?
		pSocket.setTcpNoDelay(true);
		
		// Get the streams.
		inputStream = pSocket.getInputStream();
		bufferedOutputStream = new BufferedOutputStream(pSocket.getOutputStream());
		
		// In case of the writes are in separate thread.
		if (separateWriterThread) {
			// The writer thread takes this thread's name plus "_W" and drains the queues through
			// sendMessages.
			tcpWriterThread = new TCPWriterThread(this);
			tcpWriterThread.newThread(getThreadName() + "_W");
		}
	}
	
	/**
	 * Set whether to notify the message listener or not if
	 * no message is received at a cycle.
	 * @param pNotifyNoMessage
	 */
	public void setNotifyNoMessage(boolean pNotifyNoMessage) {
		notifyNoMessage = pNotifyNoMessage;
	}
	
	/** Since we will use this in two threads.*/
	public void sendMessages() throws Exception { 

		// With no socket nothing is sent, and the writer does not park either.
		if (socket == null) {
			return;
		}
		
		int sendPtr, messageLength; 
		String currentMessage;
		byte [] currentBinaryMessage;
		
		// A binary listener selects the queue. Text mode drains only queue and binary mode drains
		// only binaryQueue, so messages added to the other queue stay there.
		if (binaryMessageListener == null) {
			// Send messages to the client. There is a limit on sending messages.
			for (sendPtr = 0; sendPtr < sendLimit; sendPtr++) {
				// queue has messages to be sent.
				currentMessage = (String) queue.poll();
				// No more messages quit the loop.
				if (currentMessage == null) {
					break;
				}
						
				if (logger.isDebugEnabled()) {
					logger.debug("SEND:" + currentMessage);
				}
	
				// Build the message in the write buffer. This includes data and header.
				messageLength = messageParserBuilder.buildMessage(currentMessage, writeBuffer);
				// Write to the output stream.
				bufferedOutputStream.write(writeBuffer, 0, messageLength);
				// Flushing after each message sends it at once instead of waiting for the buffer
				// to fill.
				bufferedOutputStream.flush();
				// Increment sendCount so that we can have statistics counting the messages.
				sendCount++;
				
			}

			// sendPtr only reaches sendLimit when the batch ended on the limit rather than on an
			// empty queue. The warning fires if more than 500 messages are still waiting after
			// that.
			if (sendPtr >= sendLimit && queue.size() > 500) {
				logger.info("TCP Communicator starving. Thdnam: " + getThreadName() + ", Key: " + key + ",Tag: " + tag + ",Size: " + queue.size());
			}
		} else {
			// Send messages to the client. There is a limit on sending messages.
			for (sendPtr = 0; sendPtr < sendLimit; sendPtr++) {
				// queue has messages to be sent.
				currentBinaryMessage = (byte []) binaryQueue.poll();
				// No more messages quit the loop.
				if (currentBinaryMessage == null) {
					break;
				}
				
				// Build the message in the write buffer. This includes data and header.
				messageLength = messageParserBuilder.buildMessageBinary(currentBinaryMessage, 0, currentBinaryMessage.length, writeBuffer);
				// Write to the output stream.
				bufferedOutputStream.write(writeBuffer, 0, messageLength);
				bufferedOutputStream.flush();
				// Increment sendCount so that we can have statistics counting the messages.
				sendCount++;
			}
		}
		
		// If there is different writer thread, then we use locks.
		if (tcpWriterThread != null) {
			// The writer waits here until addMessage or closeConnection unparks it. An unpark
			// issued during the batch leaves a permit, so park then returns at once.
			LockSupport.park();
		}
		
	}
	
	/** Since we will use this in two threads.*/
	public void receiveMessages() throws Exception {
		
		// Read messages.
		if (socket == null) {
			// Without a socket, messages are pulled from the paired communicator. popMessage in
			// this class returns null, so the listener receives null unless a subclass overrides
			// it.
			String message = tcpCommunicator.popMessage();
			messageListener.onMessageReceived(message, this);
			return;
		}
		
		int readPtr=0;
		long messageLength;
		// The header is copied into the 4-byte header array, so the offset must not exceed 4.
		int headerSize=messageParserBuilder.getOffset();

		// There is a limit on reading the messages. So the loop is limited by number of
		// messages that we can read at a cycle.
		for(readPtr = 0; readPtr < readLimit; readPtr++) {
			// Wait with a timeout so that in case of no message we quit the loop.
			int bytesRead = readBytes(inputStream, 0, headerSize, buffer, true);
			// There is a complete message.
			if (bytesRead > 0) {
				// Read the header
				System.arraycopy(buffer, 0, header, 0, headerSize);
				// set the first two bit to 0
				header[0] = (byte)(header[0] & 0x3f);
				// Get the length of the message.
				if (messageParserBuilder.isBroadcastMode()) {
					messageLength = messageParserBuilder.getShort(header, 0);
				} else {
					messageLength = messageParserBuilder.getLong(header, 0);
				}
				// There is some data. This is not a synchronization package.
				if (messageLength > 0) {
					// The message has to fit into the receive buffer after the header.
					if (messageLength > buffer.length - headerSize) {
						throw new Exception("Message length " + messageLength + " exceeds buffer size " + (buffer.length - headerSize));
					}
					// Read the main data.
					bytesRead = readBytes(inputStream, headerSize, (int) messageLength, buffer, false);

					if (binaryMessageListener == null) {
						// Convert it to string with the options.
						String currentMessage = messageParserBuilder.parseMessage(buffer, (int) (messageLength + headerSize));
						
						if (logger.isDebugEnabled()) {
							logger.debug("RECV:" + currentMessage);
						}
						
						// Notify the message listener.
						messageListener.onMessageReceived(currentMessage, this);
					} else {
						byte [] currentMessageBytes = messageParserBuilder.parseMessageBinary(buffer, (int) (messageLength + headerSize));
						// Notify the message listener.
						binaryMessageListener.onMessageReceived(currentMessageBytes, 0, currentMessageBytes.length, this);
					}
					
					// Increment the read count.
					receiveCount++;
				}
			} else {
				// Notify the messageListener that there is no message to read so that the listener can do some processing.
				if (notifyNoMessage) {
					if (binaryMessageListener == null) {
						messageListener.onMessageReceived(null, this);
					} else {
						binaryMessageListener.onMessageReceived(null, 0, 0, this);
					}
				}
				// No data within the timeout ends this cycle even if readLimit has not been
				// reached.
				break;
			}
		}
	}
	
	/**
	 * Try to close all connections, streams, sockets etc.
	 */
	protected void closeConnection() {
		// TODO This is called from the main thread so it may move to the control thread.

		connected = false;
		
		// Each close has its own try so one failure does not skip the rest. A field is set to null
		// only when its close succeeded.
		try {
			if (inputStream != null) {
				inputStream.close();
			}
			inputStream = null;
		} catch(IOException e) {
				logger.error("Error while closing input stream", e);
		}		

		try {
			if (bufferedOutputStream != null) {
				bufferedOutputStream.close();
			}
			bufferedOutputStream = null;
		} catch(IOException e) {
				logger.error("Error while closing output stream", e);
		}		

		try {
			if (socket != null) {
				socket.close();
			}
			socket=null;
		} catch(IOException e) {
			logger.error("Error while closing socket", e);
		}		
		
		// The stop is requested before the unpark, so a writer parked in sendMessages wakes and
		// sees it.
		if (tcpWriterThread != null) {
			// Inform the thread to stop at the next cycle.
			tcpWriterThread.stopThread();
			// If it was waiting for something then it should proceed. 
			LockSupport.unpark(tcpWriterThread.getThread());
		}

		logger.info("Client connection closed");
	}
	
	/**
	 * Closes the client connection.
	 */
	public void closeClientConnection() {
		// This only requests a stop. The streams and socket are closed by closeConnection, which
		// destroyThread calls.
		this.stopThread();
	}

	/**
	 * Thread interface. Just call close connection.
	 */
	public void destroyThread() {
		closeConnection();
	}
	
	/**
	 * Add a message to the queue.
	 * @param message
	 */
	public void addMessage(byte [] message) {
		binaryQueue.add(message);
		// getThread is null until the writer has been started, so an early message just waits in
		// the queue.
		if (tcpWriterThread != null && tcpWriterThread.getThread() != null) {
			LockSupport.unpark(tcpWriterThread.getThread());
		}
	}
	
	/**
	 * Add a message to the queue.
	 * @param message
	 */
	public void addMessage(String message) {
		queue.add(message);
		if (tcpWriterThread != null && tcpWriterThread.getThread() != null) {
			LockSupport.unpark(tcpWriterThread.getThread());
		}
	}
	
	/**
	 * Read a message from the queue.
	 * @return always null
	 */
	public String popMessage() {
		// This always returns null here; subclasses that pair communicators can override it.
		String message = null;
		return message;
	}

	/**
	 * Add selected messages to the queue.
	 * @param messages The messages to be added.
	 */
	public void addMessage(String [] messages) {
		// A null array is ignored. Like the single-message overloads, this unparks the
		// writer. A null element makes the queue throw NullPointerException, leaving earlier
		// elements queued.
		if (messages != null) {
			for(int i = 0; i < messages.length; i++) {
				queue.add(messages[i]);
			}
			if (tcpWriterThread != null && tcpWriterThread.getThread() != null) {
				LockSupport.unpark(tcpWriterThread.getThread());
			}
		}
	}
	
	/**
	 * Reads the specified number of bytes from the input stream.
	 * @param	inputStream	the input stream to be read
	 * @param	offset	the starting offset to be read into
	 * @param	length  the number of bytes to be read
	 * @param	dataArray   the array to be filled
	 * @param	interrupt boolean value specifying if the method should be interrupted immediately when no data is available
	 * 				over socket.
	 * @return  the number of bytes actually read and copied into the buffer
	 * @exception   Exception  if the connection is lost or an I/O error occurs
	 */
	protected int readBytes(InputStream inputStream, int offset, int length, byte dataArray[], boolean interrupt)
		throws Exception {
		int countRead = 0;
		int localRead;
		
		// Start reading. We should read length bytes.
		while(countRead != length) {
			try {				
				// Read into the buffer length bytes starting from 
				// offset position.
				localRead = inputStream.read(dataArray, offset + countRead, length - countRead);
				// This method returns -1 for connection lost.
				if (localRead < 0) {
					// A read of -1 means end of stream, and the caller must treat it as a closed
					// connection.
					throw new Exception("Connection lost");
				} 
				countRead += localRead;
			}
			catch(InterruptedIOException e) {
				// Interrupted.
				// This exception can only be caused by the read() above.
				if (interrupt && (countRead == 0)) {
					break;
				}
			}
			catch(Exception e) {
				// Normally it is not supposed to throw exception.
				throw e;
			}
		}
		return countRead;
	}

	/**
	 * Compress/broadcast/fast mode.
	 * @return
	 */
	public boolean isBroadcastMode() {
		return messageParserBuilder.isBroadcastMode();
	}

	/**
	 * Compress/broadcast/fast mode.
	 * @param broadcastMode
	 */
	public void setBroadcastMode(boolean broadcastMode) {
		messageParserBuilder.setBroadcastMode(broadcastMode);
	}
	
	/**
	 * Checks the state of compression.
	 *
	 * @return	whether compression is used
	 */
	public boolean isCompress() {
		return messageParserBuilder.isCompress();
	}
	
	/**
	 * Sets the compression flag.
	 *
	 * @param	pCompress  boolean value to set the compression flag
	 */
	public void setCompress(boolean pCompress) {
		messageParserBuilder.setCompress(pCompress);
	}
	
	/**
	 * Encode getter.
	 * @return
	 */
	public boolean isEncode() {
		return messageParserBuilder.isEncode();
	}

	/**
	 *  Encode setter.
	 * @param	encode  boolean value to set the encoded flag
	 */
	public void setEncode(boolean encode) {
		messageParserBuilder.setEncode(encode);
	}
	
	/**
	 *  Encrypt getter. If the messages are encrypted.
	 * @return True or false.
	 */
	public boolean isEncrypt() {
		return messageParserBuilder.isEncrypt();
	}
	
	/**
	 *  Encrypt setter.
	 * @param pEncrypt
	 */
	public void setEncrypt(boolean pEncrypt) {
		messageParserBuilder.setEncrypt(pEncrypt);
	}
	
	/**
	 * @return the sendLimit
	 */
	public int getSendLimit() {
		return sendLimit;
	}

	/**
	 * @param sendLimit the sendLimit to set
	 */
	public void setSendLimit(int sendLimit) {
		this.sendLimit = sendLimit;
	}

	/**
	 * @return the readLimit
	 */
	public int getReadLimit() {
		return readLimit;
	}

	/**
	 * @param readLimit the readLimit to set
	 */
	public void setReadLimit(int readLimit) {
		this.readLimit = readLimit;
	}

	/** 
	 * @return the timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Set the socket read timeout.
	 * @param timeout the timeout to set
	 */
	public void setTimeout(int timeout) {
		// Milliseconds. The value is applied only by initializeCommunicator, so changing it later
		// does not affect an open socket.
		this.timeout = timeout;
	}
	
	/**
	 * Get connection state.
	 * @return
	 */
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * Getter of connection key.
	 * @return
	 */
	public String getKey() {
		return key;
	}
	
	/**
	 * Setter of connection key.
	 * @param key
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Getter of tag.
	 * @return
	 */
	public Object getTag() {
		return tag;
	}
	
	/**
	 * Setter of tag, also set thread name according to tagname.
	 * @param tag
	 */
	public void setTag(Object tag) {
		this.tag = tag;
		
		// Convert the tag to string and set thread name.
		String tagString = null;
		if (tag != null) {
			tagString = tag.toString();
		}

		// A null tag leaves the thread names unchanged.
		if (tagString != null) {
			if (tagString.length() > 10) {
				// Only the last 10 characters are kept. For example, "connection-12345" becomes
				// "tion-12345" and the thread is named "Cli_tion-12345".
				tagString = tagString.substring(tagString.length() - 10);
			}
			setThreadName(tagString == null ? "CliConn" : ("Cli_" + tagString));
			// Set name of the writer thread as well.
			if (tcpWriterThread != null) {
				tcpWriterThread.setThreadName(getThreadName() + "_W");
			}
		}
	}
	
	/** 
	 * @return the messageParserBuilder
	 */
	public MessageParserBuilder getMessageParserBuilder() {
		return messageParserBuilder;
	}

	/** 
	 * Status description function for monitoring.
	 * @return
	 */
	public String getStatusDescription() {
		String statusDescription = "";
		int status = getStatus(); 

		// For status 2 only the connection state is reported; other statuses use the base
		// description.
		if (status != 2) {
			statusDescription = super.getStatusDescription();
		} else {
			statusDescription += connected?"Connected":"Not Connected";  
		}

		return statusDescription;
	}

	/**
	 * @return the bufferSize
	 */
	public int getBufferSize() {
		return bufferSize;
	}

	/**
	 * @param bufferSize the bufferSize to set
	 */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/** 
	 * @return the messageBufferSize
	 */
	public int getMessageBufferSize() {
		return messageBufferSize;
	}

	/**
	 * @param messageBufferSize the messageBufferSize to set
	 */
	public void setMessageBufferSize(int messageBufferSize) {
		// This takes effect at the next initializeCommunicator call.
		this.messageBufferSize = messageBufferSize;
	}

	/** 
	 * @return the remote address.
	 */
	public String getRemoteIP() {
		String remoteIP = null;
		if (socket != null) {
			// Returns null when there is no socket.
			remoteIP = socket.getInetAddress().toString();
		}
		return remoteIP;
	}

	/** 
	 * @return the socket
	 */
	public Socket getSocket() {
		return socket;
	}
	
	/** 
	 * @return number of messages received from the client.
	 */
	public int getReceiveCount() {
		return receiveCount;
	}

	/** 
	 * @return number of messages sent to client.
	 */
	public int getSendCount() {
		return sendCount;
	}

	/** 
	 * @return Message pending in the queue to be sent.
	 */
	public int getQueueSize() {
		// Counts only the text queue, not binaryQueue.
		return (queue != null ? queue.size() : 0);
	}

}
