/*
 * Relays one accepted client connection to a target host and port. run first connects to the
 * target, retrying every second. It then loops on a single thread, reading in turn from the client
 * and from the target with short socket timeouts and writing each chunk to the other side,
 * optionally appending it to a log file. The loop ends when either side reaches end of stream or
 * an I/O error escapes; then the streams, both sockets and the log are closed and the byte totals
 * are printed.
 */
package com.meltara.common.io;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * The class listens the client and connects to
 * the server.
 */
public class TCPRedirectorThread implements Runnable {

	// The incoming socket.
	private Socket socket;
	
	// The IP to send.
	private String sendIP;
	
	// The port to send.
	private int sendPort;
	
	// Receive timeout.
	private int receiveTimeout;

	// Send timeout.
	private int sendTimeout;

	// The buffer length used in the communication.
	private int bufferLength;
	
	// Outgoing socket.
	private Socket sendSocket = null;
	
	// Log file.
	private String logFile;
	
	/**
	 * Constructor.
	 * @param pSocket
	 * @param pSendIP
	 * @param pSendPort
	 * @param pReceiveTimeout
	 * @param pSendTimeout
	 * @param pBufferLength
	 * @param pLogFile
	 */
	public TCPRedirectorThread(final Socket pSocket,
						final String pSendIP, 
						final int pSendPort, 
						final int pReceiveTimeout, 
						final int pSendTimeout, 
						final int pBufferLength,
						final String pLogFile) {
		socket = pSocket;
		sendIP = pSendIP;
		sendPort = pSendPort;
		receiveTimeout = pReceiveTimeout;
		sendTimeout = pSendTimeout;
		bufferLength = pBufferLength;
		logFile = pLogFile;
	}
	
    public void run() {
        InputStream lInputStream1 = null;
        InputStream lInputStream2 = null;
        BufferedOutputStream bufferedOutputStream1 = null;
        BufferedOutputStream bufferedOutputStream2 = null;
        FileOutputStream fileOutputStream = null;
        boolean connected = true;
        byte lBuffer[];
        
        int bytesRead1 = 0;
        int bytesRead2 = 0;
        // bytesReceived1 counts client bytes forwarded to the target and bytesReceived2 counts
        // target bytes forwarded to the client; the closing message prints them as RECV and SENT.
        long bytesReceived1 = 0;
        long bytesReceived2 = 0;
        
        System.out.println("STARTING client connection "
        		+ socket.getInetAddress() + " "
        		+ socket.getPort());
        
        try {
            sendSocket = null;

            if (logFile != null) {
            	// The log file is opened for appending, since every connection opens the same path.
            	fileOutputStream = new FileOutputStream(logFile, true);
            }
            		
            // This keeps retrying until the target accepts. A failed attempt waits one second
            // before retrying.
            while (sendSocket == null) {
            	try {
	                // Lookup failures and refused connections are both caught below, so an
	                // unreachable target keeps this thread retrying until it is interrupted.
	                sendSocket = new Socket(
	                		InetAddress.getByName(sendIP), 
	                		sendPort);
            	} catch(Exception e) {
            		try {
            			Thread.sleep(1000);
            		} catch (InterruptedException interruptedException) {
            			// The interrupt flag is restored so the interruption stays visible, and
            			// the return still runs the finally block, which closes the client socket.
            			Thread.currentThread().interrupt();
            			return;
            		}
            	}
            }

             // Short timeouts so that reads do not block for long.
            socket.setSoTimeout(receiveTimeout);
            // Each read waits at most its timeout, so with the defaults of 100 and 100 a chunk
            // from the target can wait about 100 ms for the client read to time out. A timeout of
            // 0 means reads never time out, so one quiet side would block the other direction.
            sendSocket.setSoTimeout(sendTimeout);
            
            lInputStream1 = socket.getInputStream();
            lInputStream2 = sendSocket.getInputStream();
            bufferedOutputStream1 = new BufferedOutputStream(sendSocket.getOutputStream());
            bufferedOutputStream2 = new BufferedOutputStream(socket.getOutputStream());
            // One buffer serves both directions, because each chunk is written and logged before
            // the next read overwrites it.
            lBuffer = new byte[bufferLength];

            while (connected) {
                // The counts are reset each cycle because a timed-out read throws before
                // assigning, which would leave the previous value in place.
                bytesRead1 = 0;
                bytesRead2 = 0;
                // Receive
                try {
	                // read returns whatever has arrived, up to bufferLength bytes, so one message
	                // can span several cycles; -1 means the client closed its side.
	                bytesRead1 = lInputStream1.read(lBuffer, 0, bufferLength);

	                if (bytesRead1 > 0) {
	                	bytesReceived1 += bytesRead1;
		                bufferedOutputStream1.write(lBuffer, 0, bytesRead1);
		                bufferedOutputStream1.flush();
		                
		                if (fileOutputStream != null) {
		                	// In the log each raw chunk follows a RECV or SENT marker line.
		                	fileOutputStream.write("\nRECV\n".getBytes());
		                	fileOutputStream.write(lBuffer, 0, bytesRead1);
			                fileOutputStream.flush();
		                }
	                }
	            } catch (InterruptedIOException interruptedIOException) {
	            } 		                

                // Send
                try {
	                bytesRead2 = lInputStream2.read(lBuffer, 0, bufferLength);
	
	                if (bytesRead2 > 0) {
	                	bytesReceived2 += bytesRead2;
						bufferedOutputStream2.write(lBuffer, 0, bytesRead2);
		                bufferedOutputStream2.flush();
		                
		                if (fileOutputStream != null) {
		                	fileOutputStream.write("\nSENT\n".getBytes());
		                	fileOutputStream.write(lBuffer, 0, bytesRead2);
			                fileOutputStream.flush();
		                }
	                }
                } catch (InterruptedIOException interruptedIOException) {
	            } 		                
	            
                // When either side closes, the relay ends for both, and any bytes still unread
                // from the other side are not forwarded.
                if (bytesRead1 < 0 || bytesRead2 < 0) {
                	connected = false;
                }
            }
        } catch (SocketException socketException) {
            socketException.printStackTrace();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        } finally {
            try {
                if (lInputStream1 != null) {
                	lInputStream1.close();
                }
                if (bufferedOutputStream1 != null) {
                	bufferedOutputStream1.close();
                }
                if (lInputStream2 != null) {
                	lInputStream2.close();
                }
                if (bufferedOutputStream2 != null) {
                	bufferedOutputStream2.close();
                }
                if (socket != null) {
                	socket.close();
                }
                if (sendSocket != null) {
                	sendSocket.close();
                }
                if (fileOutputStream != null) {
                	fileOutputStream.close();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            // This message is also printed when the connect loop was interrupted, with both totals
            // at zero.
            System.out.println("STOPPING client connection "
            		+ socket.getInetAddress() + " "
            		+ socket.getPort() + " RECV : "
            		+ bytesReceived1 + " SENT : "
            		+ bytesReceived2);
        }
    } 
}
