/*
 * Runs stored scheduled jobs at their start times from one background thread. The constructor
 * loads every pending run from the database into a list sorted by start time, plus a lookup of
 * task definitions keyed by task id. The loop then takes the head of the list when it is due,
 * builds that task's class by reflection and hands it the run record. The task's worker thread can
 * call back into addUpdateScheduleTaskRun to queue its next run. The pending list, guarded by its
 * own lock, and nextRunTime are shared between these threads.
 */
package com.meltara.common.task;

import com.meltara.common.base.CommonCollection;
import com.meltara.common.task.bean.ScheduleTaskBean;
import com.meltara.common.task.bean.ScheduleTaskRunBean;
import com.meltara.common.task.dao.ScheduleTaskDAO;
import com.meltara.common.task.dao.ScheduleTaskRunDAO;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Title        : TaskScheduler
 *
 * Description  : This class is responsible for scheduling all the jobs based on
 *                the schedule data stored in the schedule task run table
 **/
public class TaskScheduler implements Runnable
{
	public static Logger logger = Logger.getLogger(TaskScheduler.class);

	/**
	 * Volatile so that the double-checked creation in getInstance publishes a fully built
	 * scheduler to other threads.
	 */
	private static volatile TaskScheduler theInstance;
	
	private volatile boolean stop;
	private Vector pendingJobs;
	private CommonCollection scheduleTaskCollections;
	/**
	 * Start time in milliseconds of the head of pendingJobs, or Long.MAX_VALUE when the list is
	 * empty.
	 */
	private long nextRunTime;
	
	public static TaskScheduler getInstance() {
		
		if (theInstance == null) {
			synchronized (TaskScheduler.class) {
				if (theInstance == null) {
					// The constructor loads pending jobs before the thread starts, so the loop
					// never sees an unfilled list.
					theInstance = new TaskScheduler();
					(new Thread(theInstance)).start();
				}
			}
		}
		return theInstance;
	}
	
	private TaskScheduler() {
		
		loadPendingJobs();
	}
	
	public void run() {
		
		stop = false;
		ScheduleTaskRunBean lNextScheduleTaskRunBean = null;
		while (!stop) {
			
			long lCurrTime = System.currentTimeMillis();
			if (logger.isDebugEnabled()) {
				
				logger.debug("Current time " + lCurrTime + ", next run time " + nextRunTime);
			}
			
			// There are jobs pending run pick up the top one. The list is ordered by 
			// start time
			synchronized (pendingJobs) {
				
				// Only one due job is started per pass; if several are due, the next pass runs at
				// once without sleeping.
				if (pendingJobs.size() > 0 && nextRunTime <= lCurrTime) {
					
					try {
					
						lNextScheduleTaskRunBean = (ScheduleTaskRunBean) pendingJobs.remove(0);
						
						ScheduleTaskBean lScheduleTaskBean = 
							(ScheduleTaskBean) scheduleTaskCollections.getBean(lNextScheduleTaskRunBean.getSTId().toString());
						if (lScheduleTaskBean == null) {
							throw new Exception("Invalid batch job type " + lNextScheduleTaskRunBean.getSTId());
						}
						if (logger.isDebugEnabled()) {
							logger.debug("Running job class " + lScheduleTaskBean.getClassName());
						}
	
						// The task class needs a public no-argument constructor; failures here are
						// logged and the run is dropped from the list.
						BaseTask lBaseTask = (BaseTask) Class.forName(lScheduleTaskBean.getClassName()).newInstance();
						lBaseTask.setScheduleTaskRunBean(lNextScheduleTaskRunBean);
						lBaseTask.runInSeparateThread(this);
					}
					catch(Exception lException) {

						logger.error("Error while trying to run job id : " + lNextScheduleTaskRunBean.getId(), lException);
					}
					// Called even after a failure, because the head has already been removed and
					// nextRunTime must move on.
					setNextScheduleTaskRun();
				}
			}
			
			// A due job can start up to ten seconds late, because the loop only wakes every ten
			// seconds.
			if (nextRunTime > lCurrTime) {

				try {
					Thread.sleep(10000);
				}
				catch(Exception lException) {}
			}
		}
	}
	
	private void loadPendingJobs() {
		
		pendingJobs = new Vector();
		
		Connection lConnection = null;
		ScheduleTaskDAO lScheduleTaskDAO = new ScheduleTaskDAO();
		ScheduleTaskRunDAO lScheduleTaskRunDAO = new ScheduleTaskRunDAO();
		try {
			lConnection = DBHelper.getInstance().getConnection();
			//  All the  schedule task records.
			scheduleTaskCollections = lScheduleTaskDAO.findCollection(
				lConnection, "SELECT * FROM scheduletask WHERE STRecordVersion > 0");
			
			//  All the schedule task run records with PENDING status
			CommonCollection lScheduleTaskRunCollections = 
				lScheduleTaskRunDAO.findCollection(lConnection, 
				"SELECT * FROM scheduletaskrun WHERE STRRecordVersion>0"
				+ " AND STRStatus="+ScheduleTaskRunBean.STATUS_PENDING + " ORDER BY STRStartTime");
			// The query's ORDER BY STRStartTime sets the sorted order that the rest of the class
			// depends on.
			for (int lPtr = 0; lPtr < lScheduleTaskRunCollections.size(); ++lPtr) {
				
				pendingJobs.add(lScheduleTaskRunCollections.getBean(lPtr));
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Pending jobs count : " + pendingJobs.size());
			}
			setNextScheduleTaskRun();
		}
		catch(Exception lException) {
			
			logger.error("Error while loading pending jobs", lException);
		}
		finally {
			try {
				if (lConnection != null) {
					lConnection.close();
				}
			} 
			catch(SQLException lSQLException) {
				
				logger.error("Error while closing connection", lSQLException);
			}
		}
	}
	
	private void setNextScheduleTaskRun() {
		
		if (pendingJobs.size() > 0) {

			ScheduleTaskRunBean lNextScheduleTaskRunBean = 
				(ScheduleTaskRunBean) pendingJobs.elementAt(0);
			nextRunTime = lNextScheduleTaskRunBean.getStartTime().getTime();
			if (logger.isDebugEnabled()) {
				logger.debug("Next job to run " 
					+ lNextScheduleTaskRunBean.getId() + " at time " + nextRunTime);
			}
		}
		else {
			
			// Keeps the due check in run() false and makes the loop sleep while nothing is
			// pending.
			nextRunTime = Long.MAX_VALUE;
		}		
	}
	
	public void removeScheduleTaskRun(ScheduleTaskRunBean pScheduleTaskRunBean) {
		
		synchronized (pendingJobs) {
			
			// Walks backwards so that removing an entry does not shift the ones still to be
			// checked; every entry with the same id is removed.
			for (int lPtr = pendingJobs.size() - 1; lPtr >= 0; --lPtr) {
				
				ScheduleTaskRunBean lScheduleTaskRunBean = 
					(ScheduleTaskRunBean) pendingJobs.get(lPtr);
				if (lScheduleTaskRunBean.getId().longValue() == pScheduleTaskRunBean.getId().longValue()) {
					
					pendingJobs.remove(lPtr);
				}
			}
			setNextScheduleTaskRun();
		}
	}

	public void addUpdateScheduleTaskRun(ScheduleTaskRunBean pScheduleTaskRunBean) {
		
		if (pScheduleTaskRunBean.getId() != null) {

			// Dropping the old entry first lets an updated run take a new place in the order
			// rather than appear twice.
			removeScheduleTaskRun(pScheduleTaskRunBean);
		}
		
		synchronized (pendingJobs) {
			
			int lPtr = 0;
			while (lPtr < pendingJobs.size()) {

				ScheduleTaskRunBean lScheduleTaskRunBean = 
					(ScheduleTaskRunBean) pendingJobs.get(lPtr);
				// Strict comparison puts ties after existing runs. With start times 10, 20, 30, a
				// new run at 20 passes 10 and 20 and goes in before 30, at index 2.
				if (pScheduleTaskRunBean.getStartTime().getTime() < lScheduleTaskRunBean.getStartTime().getTime()) {
					
					pendingJobs.add(lPtr, pScheduleTaskRunBean);
					break;
				}
				++lPtr;
			}
			// True only when the loop ended without inserting, so the new run starts latest and
			// goes at the end.
			if (lPtr >= pendingJobs.size()) {
				
				pendingJobs.add(pScheduleTaskRunBean);
			}
			setNextScheduleTaskRun();
		}
	}
	
	public void setStop(boolean pStop) {
		
		stop = pStop;
	}
	
	public static void main(String[] pArgs) {
		
		// The scheduler thread is not a daemon, so the JVM keeps running after main returns.
		getInstance();
	}
}
