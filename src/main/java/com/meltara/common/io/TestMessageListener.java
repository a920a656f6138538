/*
 * Counts received text messages to measure throughput: each message is printed and debug-logged,
 * and the first one sets a time mark.
 */
package com.meltara.common.io;

import org.apache.log4j.Logger;

public class TestMessageListener implements IMessageListener {
	
	public static Logger logger = Logger.getLogger(TestMessageListener.class);
	
	private boolean echo;

	private int counter = 0;
	
	private long time = 0;
	/** Initialize. */
	public void initialize() {
		echo = false;
	}
	
	public TestMessageListener() {
		echo = true;
	}
	
	public TestMessageListener(boolean pEcho) {
		echo = pEcho;
	}

	public void onMessageReceived(String message, IClientConnection connection) {
		System.out.println("recv < " + message);

		logger.debug("RECV < " + message);

		// The first message (counter 0) sets the mark. When the 101st arrives, counter is 100, so
		// the line shows 100 and the milliseconds since the mark, and the mark moves.
		if (counter == 0) {
			time = System.currentTimeMillis();
		} else if (counter % 100 == 0) {
			System.out.println("" + counter + ":" + (System.currentTimeMillis() - time));
			time = System.currentTimeMillis();
		}
		counter++;
	}


}
