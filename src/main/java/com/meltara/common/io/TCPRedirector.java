/*
 * Runs a TCP port forwarder. run listens on receivePort and gives each accepted client its own
 * TCPRedirectorThread on a new thread, which connects to sendIP and sendPort and relays bytes both
 * ways. main turns the command line into these settings and starts run on a background thread. The
 * timeouts, buffer length and log file are only stored here and passed unchanged to every relay.
 */
package com.meltara.common.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The tcp redirector listens to port and
 * opens the same connection to the target IP and port.
 */
public class TCPRedirector implements Runnable {

	// Incoming port.
	private int receivePort;
	
	// The IP to connect.
	private String sendIP;
	
	// The port to connect.
	private int sendPort;
	
	// Receive timeout.
	private int receiveTimeout;

	// Send timeout.
	private int sendTimeout;
	
	// The buffer length used in the communication.
	private int bufferLength;
	
	// Log file.
	private String logFile;
	
	/**
	 * Constructor.
	 * @param pReceivePort
	 * @param pSendIP
	 * @param pSendPort
	 * @param pReceiveTimeout
	 * @param pSendTimeout
	 * @param pBufferLength
	 * @param pLogFile
	 */
	public TCPRedirector(final int pReceivePort, 
						final String pSendIP, 
						final int pSendPort, 
						final int pReceiveTimeout, 
						final int pSendTimeout, 
						final int pBufferLength,
						final String pLogFile) {
		receivePort = pReceivePort;
		sendIP = pSendIP;
		sendPort = pSendPort;
		receiveTimeout = pReceiveTimeout;
		sendTimeout = pSendTimeout;
		bufferLength = pBufferLength;
		logFile = pLogFile;
	}
	
	public void run() { 
    	System.out.println("receivePort : " + receivePort);
    	System.out.println("sendIP : " + sendIP);
    	System.out.println("sendPort : " + sendPort);
        ServerSocket serverSocket = null; 
        Socket socket = null;
        TCPRedirectorThread tcpRedirectorThread;
      
        try { 
            // Binding fails with an IOException, for example when the port is already in use, and
            // that ends run through the outer catch.
            serverSocket = new ServerSocket(receivePort); 
            // Set the timeout so that we do not wait forever.
            serverSocket.setSoTimeout(1000); 

            // The loop ends only when accept throws an IOException that is neither a timeout nor a
            // SocketException; that exception reaches the outer catch, and the finally block
            // closes the listening socket.
            while(true) {
                try {
                    // accept gives up after one second with a SocketTimeoutException, an
                    // InterruptedIOException that the empty catch ignores, so the loop just waits
                    // again.
                    socket = serverSocket.accept();
                    
                    tcpRedirectorThread = new TCPRedirectorThread(
                    		socket, 
                    		sendIP,
                    		sendPort,
                    		receiveTimeout,
                    		sendTimeout,
                    		bufferLength,
                    		logFile);
                    // The relay thread is not kept here; it runs until its own connections end.
                    new Thread(tcpRedirectorThread).start();
                } catch (InterruptedIOException interruptedIOException) {
                } catch (SocketException socketException) {
                    socketException.printStackTrace();
                 }
            }
        } catch (UnknownHostException unknownHostException) {
            unknownHostException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } finally {
            try {
                if (serverSocket != null) {
                	serverSocket.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Arguments are the listen port, target host and target port, then optional receive timeout,
     * send timeout, buffer length and log file; for example "9000 somehost 8000" gives 100 ms
     * timeouts, a 10000-byte buffer and no log.
     */
    public static void main ( String [] args ) { 
		// Fewer than three arguments throw ArrayIndexOutOfBoundsException, and a non-numeric port
		// throws NumberFormatException, before anything starts.
		int receivePort = Integer.parseInt(args[0]);
		String sendIP = args[1];
		int sendPort = Integer.parseInt(args[2]);
		int receiveTimeout = (args.length > 3) ? Integer.parseInt(args[3]) : 100;
		int sendTimeout = (args.length > 4) ? Integer.parseInt(args[4]) : 100;
		int bufferLength = (args.length > 5) ? Integer.parseInt(args[5]) : 10000;
		String logFile = null;
		if (args.length > 6) {
			logFile = args[6];
		}
    	
    	TCPRedirector lTCPRedirector = new TCPRedirector(
    			receivePort, 
    			sendIP, 
    			sendPort, 
    			receiveTimeout, 
    			sendTimeout,
    			bufferLength,
    			logFile);
    	new Thread(lTCPRedirector).start();
    }	
}
