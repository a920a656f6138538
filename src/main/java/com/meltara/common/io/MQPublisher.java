package com.meltara.common.io;

import com.meltara.common.memdb.TestRow;
import com.meltara.common.memdb.TransactionLogEntry;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Broadcast published messages as JMS messages 
 */
public class MQPublisher extends ManagedThread implements ExceptionListener {

	public static Logger logger = Logger.getLogger(MQPublisher.class);

	/** All data is sent to the same topic */ 
	public static final String TOPIC_NAME = "MTTOPIC";
	
	/** Message limit which can be sent out in one batch */
	private int sendLimit = 10;

	// JMS related fields
	private String jmsUrl;
	private String processId;
	private boolean connected;

	private ActiveMQConnectionFactory connectionFactory;
	private Connection connection;
	private Session session;
	private MessageProducer producer;

	private ConcurrentLinkedQueue<TransactionLogEntry> queue;
	private StringBuffer messageBuffer;


	/**
	 * The queue is filled by callers on any thread through addMessage, and only the service thread
	 * reads from it.
	 */
	public MQPublisher(String pJmsUrl, String pProcessId){
		super();
		this.jmsUrl = pJmsUrl;
		this.processId = pProcessId;
		this.queue = new ConcurrentLinkedQueue<TransactionLogEntry>();
		messageBuffer = new StringBuffer();
	}


	@Override
	public boolean initThread() {
		connected = false;
		if(jmsUrl == null){
			return false;
		}
		return true;
	}


	@Override
	public void serviceThread() {
		// open the connection if not already open
		if(!connected){
			openConnection();
		}
		// If not connected then don't do anything
		if(!connected){
			// Retry the connection every 3 seconds until the broker is reachable.
			try{
				Thread.sleep(3000);
			}catch(InterruptedException lIE){}
			return;
		}
		// Send any waiting messages	
		try{
			sendMessages();
		}catch(Exception lException){
			logger.error("Error while sending messages", lException);
			// closeConnection clears connected, so the next pass reopens; the entry that failed is
			// still at the head of the queue and is sent again.
			closeConnection();
		}
	}


	@Override
	public void destroyThread() {
		closeConnection();
	}


	/**
	 * Create the JMS connection
	 */
	private void openConnection(){
		try {
			connectionFactory = new ActiveMQConnectionFactory(ActiveMQConnection.DEFAULT_USER,
					ActiveMQConnection.DEFAULT_PASSWORD, jmsUrl);

			//Create Connection
			connection = connectionFactory.createConnection();
			connection.start();

			//Create Session
			session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

			// Create the producer; messages never expire
			producer = session.createProducer( session.createTopic(TOPIC_NAME) );
			producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			producer.setTimeToLive(0);
			
			connection.setExceptionListener(this);
			// Set only after every step succeeded; a failure part way leaves this false, and the
			// next pass tries again.
			connected = true;
			logger.info("MQPublisher connected");
		}catch (JMSException lJMSException){
			logger.error("Publisher Error : " + lJMSException.getMessage());
			if(connection != null){
				try{
					connection.close();
				}catch(JMSException lCloseException){
					logger.error("Error while closing connection", lCloseException);
				}
			}
		}
	}


	/**
	 * Closes the connection
	 */
	private void closeConnection(){
		// Cleared first so the service loop reconnects even if closing fails below.
		connected = false;
		logger.info("MQPublisher disconnected");

		try{
			if(producer != null){
				producer.close();
			}
		}catch(JMSException lJMSException){
			logger.error("Error while closing producer", lJMSException);
		}
		try{
			if(session != null){
				session.close();
			}
		}catch(JMSException lJMSException){
			logger.error("Error while closing session", lJMSException);
		}
		try{
			if(connection != null){
				connection.close();
			}
		}catch(JMSException lJMSException){
			logger.error("Error while closing connection", lJMSException);
		}
	}


	/**
	 * This method goes thro' the queue and sends up to sendLimit entries to MQ.
	 * @throws JMSException
	 */
	private void sendMessages() throws JMSException {

		// Size is taken once, so entries added during the loop wait for the next batch. With
		// sendLimit 10 and a 100 ms wait, a backlog drains at about 10 messages per 100 ms.
		int lNoOfMsgs = queue.size();
		TransactionLogEntry lEntry = null;
		boolean lHasMore = false;

		// cap the number of messages being sent out
		if(lNoOfMsgs > sendLimit){
			lNoOfMsgs = sendLimit;
			lHasMore = true;
		}

		// Send any messages out
		for(int lPtr = 0; lPtr<lNoOfMsgs ; lPtr++)
		{
			// Peek, then poll only after a successful send, so an entry is not lost when send
			// throws.
			lEntry = queue.peek();
			messageBuffer.setLength(0);
			// Format is processId~tableName~transactionType~body; the subscriber reads fields 0 to
			// 3 and drops its own processId.
			messageBuffer.append(processId).append("~");
			messageBuffer.append(lEntry.getTableName()).append("~");
			messageBuffer.append(lEntry.getTransactionType()).append("~");
			// Reload requests carry no body
			if(lEntry.getTransactionType() != TransactionLogEntry.RELOAD_TABLE){
				// A row takes precedence over the text message; with neither, the message ends
				// with an empty body after the last "~".
				if(lEntry.getMemoryTableRow() != null){
					messageBuffer.append(lEntry.getMemoryTableRow().getAsString(null));
				}else if(StringUtils.isNotBlank(lEntry.getMessage())){
					messageBuffer.append(lEntry.getMessage());
				}
			}

			producer.send( session.createTextMessage( messageBuffer.toString() ) );
			queue.poll();
		}

		// Determine if the next publish should be done now or after a delay
		if(lHasMore){
			// 1e8 ns, i.e. at most 100 ms before the next batch.
			LockSupport.parkNanos(getThread(), minWaitTimeNanos);
		}else{
			// Sleep until addMessage unparks. An unpark that arrives before this call makes it
			// return at once, so an entry added after the size check is not left waiting.
			LockSupport.park(getThread());
		}
	}


	/** This will be called in case of any connectivity exceptions */
	public synchronized void onException(JMSException pJMSException) {
		logger.error("Error in publisher", pJMSException);
		closeConnection();
	}


	// Utility to wait at least this long before sending out a second batch 
	private static final long minWaitTimeNanos = (long)1e8;


	/**
	 * Adds a transaction log entry to the queue.  They will be sent out 
	 * in a separate thread.
	 * @param pTransactionLogEntry TransactionLogEntry to serialize
	 */
	public void addMessage(TransactionLogEntry pTransactionLogEntry){
		queue.add(pTransactionLogEntry);
		// Wakes the service thread if it is parked waiting for work.
		LockSupport.unpark(getThread());
	}

	public static void main(String[] args){
		MQPublisher lMQPublisher = new MQPublisher("tcp://127.0.0.1:61616", "test1");
		lMQPublisher.newThread("pub1");

		for(int lPtr=0; ; lPtr++){
			TestRow lTestRow = new TestRow(new Long(lPtr), "name"+lPtr, 1L, 1L);
			lMQPublisher.addMessage(
					new TransactionLogEntry(TransactionLogEntry.INSERT_ROW, lTestRow.getEntityName(), lTestRow));
			try{
				// sleep .01 sec
				Thread.sleep(10);
			}catch(InterruptedException lIE){}
		}
	}

}
