package com.meltara.common.io;

/**
 * This class allows a thread to be managed such that it can be started and 
 *   stopped easily.
 * 
 */
public abstract class ManagedThread implements Runnable {

	/** Stopped status */
	public static final int STATUS_STOPPED 	 = 0;
	/** Starting status */
	public static final int STATUS_STARTING = 1;
	/** Started status */
	public static final int STATUS_STARTED  = 2;
	/** Stopping status */
	public static final int STATUS_STOPPING = 3;

	/** Status description */
	public static final String[] STATUSES = 
			 { "Stopped"   ,
			   "Starting"  ,
			   "Started"   ,
		     "Stopping"  } ;

	/** Status of the thread */
	protected volatile int status = STATUS_STOPPED;

	/** no of starts since server start */
	protected int noOfStarts = 0;

	/** Time at which thread was started */
	private long startTime = 0;

	/** Time at which thread was stopped */
	private long lastStopTime = 0;

	/** Name of the thread */
	private String threadName;

	/** Actual Thread */
	private Thread thread;

	/**
	 * Constructor
	 */
	public ManagedThread(){
		super();
	}
	
	/**
	 * Starts the thread.
	 */
	@Override
	public void run(){

		// Lifecycle: STARTING, then STARTED while serviceThread is called in a loop, then STOPPED.
		// A false result from initThread skips the loop and destroyThread.
		if (status != STATUS_STOPPING) {
			status = STATUS_STARTING;
		}

		if (initThread()) {
			
			if (status == STATUS_STARTING) {
				status = STATUS_STARTED;
			}

			startTime = System.currentTimeMillis();
			// Counts only starts whose initThread succeeded.
			noOfStarts++;
			// stopThread takes effect only between calls, so serviceThread must return from time
			// to time.
			while( status == STATUS_STARTED ) {
				serviceThread();
			}

			destroyThread();
		}

		status = STATUS_STOPPED;			
		lastStopTime = System.currentTimeMillis();
	}

	/**
	 * Stops the thread
	 */
	public void stopThread() {
		// Returns at once and also stops a thread that is still STARTING.
		if (status != STATUS_STOPPED){
			status = STATUS_STOPPING;
		}
	}

	/**
	 * Stops the thread
	 * @param pWait wait till the thread is stopped
	 */
	public void stopThread(boolean pWait) {
		// Acts only when STARTED; waits by polling every 100 ms.
		if (status == STATUS_STARTED)
		{
			status = STATUS_STOPPING;

			if(pWait){
				while( status != STATUS_STOPPED ){
					try{
						Thread.sleep( 100 );
					}catch(Exception pException){}
				}
			}
		}
	}

	/**
	 * Starts a new thread.
	 * @param pName Name of the thread
	 */
	public Thread newThread(String pName) {
		Thread lThread = null;

		// A new thread is started only from STOPPED; otherwise null is returned.
		if (status == STATUS_STOPPED){
			lThread = new Thread(this, pName);
			// Set before start so a second call cannot start another thread before run begins.
			this.status = STATUS_STARTING;
			lThread.start();
			this.threadName = pName;
		}

		if (lThread != null) {
			this.thread = lThread;
		}
		return lThread;
	}

	/**
	 * Gives the current status.
	 * @return int Current status
	 */
	public int getStatus(){
		return status;
	}

	/**
	 * Gives the current status description.
	 * @return String Current status description
	 */
	public String getStatusDescription(){
		// STATUSES is indexed by the status codes 0 to 3.
		return STATUSES[status];
	}

	/**
	 * Gives the last start time
	 * @return long Last start time
	 */
	public long getStartTime(){
		return startTime;
	}

	/**
	 * Gives the last stop time
	 * @return long Last stop time
	 */
	public long getLastStopTime(){
		return lastStopTime;
	}

	/**
	 * Gives the number of starts after server began
	 * @return long Number of starts
	 */
	public long getNoOfStarts(){
		return noOfStarts;
	}


	/**
	 * Gives the name of this thread
	 * @return Thread name
	 */
	public String getThreadName() {
		return threadName;
	}


	/**
	 * Sets the name of the thread
	 * @param pThreadName Thread name
	 */
	public void setThreadName(String pThreadName){
		this.threadName = pThreadName;
		if(thread != null){
			thread.setName(this.threadName);
		}
	}


	/**
	 * Gives the thread handle for this thread
	 * @return Thread
	 */
	public Thread getThread(){
		return thread;
	}

	/**
	 * This method will be called once by the "run" method to 
	 *  do any initialization.  If it returns true, then the thread
	 *  is started and serviceThread is called else the thread is stopped.
	 * @return boolean True if thread is initialized successfully
	 */
	public abstract boolean initThread();

	/**
	 * This method will be called repeatidly and is responsible
	 *   for servicing the clients.
	 */
	public abstract void serviceThread();

	/**
	 * This method will be called once by the "run" method to 
	 *  do any clean-up work before thread exits.
	 */
	public abstract void destroyThread();

}
