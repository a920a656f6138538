/*
 * Receives tilde-delimited text messages from the shared publisher topic and applies them to the
 * in-memory database. The managed thread's serviceThread only keeps the connection alive: whenever
 * connected is false it closes any leftover resources and reopens, sleeping 3 seconds after a
 * failed attempt and 100 ms per pass once connected. Messages arrive on the JMS listener thread in
 * onMessage, which hands the text to processMessages for parsing and dispatch. The connected flag
 * is shared between these threads, and both onMessage and onException clear it to ask
 * serviceThread to reconnect.
 */
package com.meltara.common.io;

import com.meltara.common.memdb.IMemoryTableRow;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.memdb.TransactionLogEntry;
import com.meltara.common.utilities.CommonUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

/**
 * Reads JMS messages coming from the publisher 
 */
public class MQSubscriber extends ManagedThread implements MessageListener, ExceptionListener {

	public static Logger logger = Logger.getLogger(MQSubscriber.class);

	private String jmsUrl;
	private String processId;
	
	private boolean connected;
	private ActiveMQConnectionFactory connectionFactory;
	private Connection connection;
	private Session session;
	private MessageConsumer consumer;

	private MemoryDBManager memoryDBManager;

	
	public MQSubscriber(String pJmsUrl, String pProcessId){
		super();
		this.jmsUrl = pJmsUrl;
		this.processId = pProcessId;
		// The singleton manager is captured once at construction, and every reload, notify, ping
		// reply and row change goes through it.
		this.memoryDBManager = MemoryDBManager.getInstance();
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
			// Closing first releases the consumer, session or connection left over from a previous
			// failure, because onMessage only clears the flag and does not close anything itself.
			closeConnection();
			openConnection();
		}
		// If not connected then don't do anything
		if(!connected){
			try{
				Thread.sleep(3000);
			}catch(InterruptedException lIE){}
			return;
		}
		// No messages to send, there is a message listener for message received event 
		try{
			Thread.sleep(100);
		}catch(InterruptedException lIE){}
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

			// Create the consumer & add listener
			consumer = session.createConsumer(session.createTopic(MQPublisher.TOPIC_NAME));
			// Registering the listener makes incoming messages run onMessage on the provider's
			// thread, which is why serviceThread has nothing to do but sleep.
			consumer.setMessageListener(this);
			
			connection.setExceptionListener(this);
			// The flag is set only after every step succeeds; if a step throws, the objects
			// already created stay in the fields and are closed on the next pass of serviceThread.
			connected = true;
			logger.info("MQSubscriber connected");
		}catch (JMSException lJMSException){
			logger.error("Subscriber Error : " + lJMSException.getMessage());
		}
	}


	private void closeConnection(){
		connected = false;
		logger.info("MQSubscriber disconnected");

		try{
			if(consumer != null) consumer.close();
		}catch(JMSException lJMSException){
			logger.error("Error while closing consumer", lJMSException);
		}
		try{
			if(session != null) session.close();
		}catch(JMSException lJMSException){
			logger.error("Error while closing session", lJMSException);
		}
		try{
			if(connection != null){
				connection.close();
				// Nulling the connection lets a later call skip closing it again.
				connection = null;
			}
		}catch(JMSException lJMSException){
			logger.error("Error while closing connection", lJMSException);
		}
	}


	/**
	 * This method deals with incoming messages
	 * @throws JMSException
	 */
	private void processMessages(String pMessage) throws JMSException {

		IMemoryTableRow lRow = null;
		if(pMessage == null){
			logger.warn("Ignoring empty message");
			return;
		}
		// Expected layout is processId~tableName~transactionType~body, matching what MQPublisher
		// builds. For example, "p1~ORDERS~5~row" gives four fields, and fields[0] is "p1".
		String[] lFields = CommonUtilities.splitString(pMessage, "~");
		if(logger.isDebugEnabled()) logger.debug(pMessage);
		if(lFields == null || lFields.length < 3){
			logger.warn("Ignoring malformed message: " + pMessage);
			return;
		}
		// Ignore messages sent by this process
		if(processId.equals(lFields[0].trim()))
			return;
		
		int lTransactionType;
		try{
			// A non-numeric type field drops the message rather than throwing out of the listener.
			lTransactionType = Integer.parseInt(lFields[2].trim());
		}catch(NumberFormatException lNumberFormatException){
			logger.warn("Ignoring message with invalid transaction type: " + pMessage);
			return;
		}
		String lTableName = lFields[1].trim();

		// All messages except reload requests carry a body
		if(lTransactionType != TransactionLogEntry.RELOAD_TABLE && lFields.length < 4){
			logger.warn("Ignoring message without body: " + pMessage);
			return;
		}

		// handle only special cases here, rest will be handled through common routines
		if(lTransactionType == TransactionLogEntry.RELOAD_TABLE){
			
			memoryDBManager.reloadTable(lTableName);
			
		}else if(memoryDBManager.isInNotifyOnlyList(lTableName)){
			
			memoryDBManager.notifyRecord(lTableName, lTransactionType, lFields[3].trim());
			
		}else if(lTransactionType == TransactionLogEntry.PING_REQUEST){
			
			String lPingMessage = lFields[3];
			logger.info("Got Ping Request: "+ lPingMessage);
			
			StringBuilder lResponse = new StringBuilder();
			lResponse.append(lPingMessage).append("|").
						append("Response Id: ").append(processId).append("|").
						append("Response Time: ").
						append( new SimpleDateFormat("yyyyMMddHHmmss.SSS").format(new Date(System.currentTimeMillis())));

			// The reply is sent through the manager's distribution path under table name "PING".
			// It carries the request text, this process id and a millisecond timestamp, separated
			// by "|".
			memoryDBManager.distributeRow(new TransactionLogEntry(TransactionLogEntry.PING_RESPONSE, "PING", lResponse.toString()));
			logger.info("Sent Ping Response: "+ lResponse.toString());
		
		}else if(lTransactionType == TransactionLogEntry.PING_RESPONSE){
			
			logger.info("Got Ping Response: "+ lFields[3]);
		
		}else{
			// Handle standard cases
			MemoryTable lMemoryTable = memoryDBManager.getTable(lTableName);
	
			// An unknown table name makes getTable return null, and the message is then ignored
			// without a log entry.
			if(lMemoryTable != null){
				try {
					IMemoryTableRow lMemoryTableRow = ( IMemoryTableRow ) lMemoryTable.getRowClass().newInstance();
					lMemoryTableRow.fill(lFields[3].trim(), null);
	
					if(lTransactionType == TransactionLogEntry.INSERT_ROW){
						lMemoryTable.addRow(lMemoryTableRow);
					}else if(lTransactionType == TransactionLogEntry.UPDATE_ROW){
						String lPrimary = lMemoryTable.getPrimaryKeyIndex();
	
						// An update deletes the existing row that matches the primary key index
						// and then adds the new row, using the row parsed from the message for
						// both steps.
						lMemoryTable.deleteRow(lPrimary, lMemoryTableRow);
						lMemoryTable.addRow(lMemoryTableRow);
					}else{
						String lPrimary = lMemoryTable.getPrimaryKeyIndex();
	
						lMemoryTable.deleteRow(lPrimary, lMemoryTableRow);
					}
				}catch(Exception lException){
					// Failures while changing the table are only logged; unlike exceptions that
					// escape processMessages, they do not trigger a reconnect.
					logger.error("Error while updating memory table in MQSubscriber", lException);
				}
			}
		}
	}


	@Override
	public void onMessage(Message message) {

		try {
			String lString;
			if (message instanceof TextMessage) {
				lString = ((TextMessage) message).getText();
			} else {
				// Non-text messages are parsed from their toString form by the same routine.
				lString = message.toString();
			}
			logger.debug(lString);
			
			// Process the received message
			try{
				processMessages(lString);
			}catch(Exception lException){
				logger.error("Error while sending messages", lException);
				// Clearing connected makes serviceThread close and reopen the connection on its
				// next pass.
				connected = false;
			}
			
		} catch (JMSException lJMSException) {
			logger.error("Error while reading message", lJMSException);
		}
	}

	
	/** This will be called in case of any connectivity exceptions */
	public synchronized void onException(JMSException pJMSException) {
		logger.error("Error in subscriber", pJMSException);
		closeConnection();
	}

	
	/**
	 * Starts the subscriber as process "test2" against a local broker. main returns right away
	 * while the named thread keeps running.
	 */
	public static void main(String[] args){
		MQSubscriber lMQSubscriber = new MQSubscriber("tcp://127.0.0.1:61616", "test2");
		lMQSubscriber.newThread("sub1");
	}

}
