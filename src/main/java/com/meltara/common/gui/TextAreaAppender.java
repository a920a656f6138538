/*
 * log4j appender that writes each formatted event, then each line of any attached stack trace, to
 * a TextAreaLogger.
 */
package com.meltara.common.gui;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class TextAreaAppender extends AppenderSkeleton {
	private TextAreaLogger textAreaLogger;
	
	public TextAreaAppender(TextAreaLogger pTextAreaLogger) {
		super();
		this.textAreaLogger = pTextAreaLogger;
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.AppenderSkeleton#append(
	 * 		org.apache.log4j.spi.LoggingEvent)
	 */
	protected synchronized void append(LoggingEvent pEvent) 
	{
		// A layout must be set before the first event arrives; requiresLayout returning true
		// declares that, and LogPanel sets a PatternLayout.
		String lMessage = this.layout.format(pEvent);
		this.textAreaLogger.print(lMessage);
		String[] lThrowableInfo = pEvent.getThrowableStrRep();
		if (lThrowableInfo != null) {
		    for(int i=0; i<lThrowableInfo.length; ++i) {
		        // Each stack-trace line gets a newline added, since the array entries are separate
		        // lines printed one after another.
		        this.textAreaLogger.print(lThrowableInfo[i] + "\n");
		    }
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.AppenderSkeleton#close()
	 */
	public void close() 
	{
	}
 
	/* (non-Javadoc)
	 * @see org.apache.log4j.Appender#requiresLayout()
	 */
	public boolean requiresLayout() {
		return true;
	}
}
