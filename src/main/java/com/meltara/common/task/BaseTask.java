package com.meltara.common.task;

import com.meltara.common.task.bean.ScheduleTaskRunBean;
import com.meltara.common.task.dao.ScheduleTaskRunDAO;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * Purpose			: Base task for all scheduled tasks. This class will form the foundation
 *					  of other tasks.
 **/
public abstract class BaseTask implements Runnable
{
	public static Logger logger = Logger.getLogger(BaseTask.class);


	public static final int DATATYPESTRING = 1;
	public static final int DATATYPELONG = 2;
	public static final int DATATYPEDOUBLE = 3;
	public static final int DATATYPEDATETIME = 4;
	public static final int DATATYPEDATE = 5;
	public static final int DATATYPETIME = 6;
	public static final int DATATYPEBOOLEAN = 7;

	public static final String DATEFORMAT = "dd-MM-yyyy HH:mm:ss";
	public static final String TIMEFORMAT = "HH:mm:ss";

	protected ScheduleTaskRunBean scheduleTaskRunBean;

	private ScheduleTaskRunDAO scheduleTaskRunDAO;
	private Connection connection;
	private TaskScheduler taskScheduler;

	/**
	 * Creates a new instance of Task
	 */
	public BaseTask() {
	}

	public ScheduleTaskRunBean getScheduleTaskRunBean() {
		return scheduleTaskRunBean;
	}

	public void setScheduleTaskRunBean(ScheduleTaskRunBean pScheduleTaskRunBean) {
		scheduleTaskRunBean = pScheduleTaskRunBean;
	}

	/**
	 * Return connection object
	 */
	public Connection getConnection() {
		return connection;
	}

	/**
	 * Set connection object
	 */
	public void setConnection(Connection pConnection) {
		connection = pConnection;
	}

	/**
	 * Runs on a new thread with no scheduler attached, so the job is never rescheduled afterwards.
	 */
	public void runJobImmediate(Long pTaskTypeId, String[] pParams) throws Exception {

		runJobImmediate(pTaskTypeId, pParams, true, null);
	}

	public void runJobImmediate(Long pTaskTypeId, String[] pParams, boolean pSeparateThread, Long pUserId) throws Exception {

		// Only the first five entries of pParams are kept; extra entries are ignored and missing
		// ones become null.
		scheduleTaskRunBean = new ScheduleTaskRunBean();
		scheduleTaskRunBean.setSTId(pTaskTypeId);
		if (pParams != null) {
			scheduleTaskRunBean.setParam1(pParams.length > 0 ? pParams[0] : null);
			scheduleTaskRunBean.setParam2(pParams.length > 1 ? pParams[1] : null);
			scheduleTaskRunBean.setParam3(pParams.length > 2 ? pParams[2] : null);
			scheduleTaskRunBean.setParam4(pParams.length > 3 ? pParams[3] : null);
			scheduleTaskRunBean.setParam5(pParams.length > 4 ? pParams[4] : null);

			// The start time is set only when pParams is non-null.
			scheduleTaskRunBean.setStartTime(new Timestamp(System.currentTimeMillis()));
		}
		// A null user id is recorded as 0.
		if (pUserId == null) {
			pUserId = new Long(0);
		}
		scheduleTaskRunBean.setRecordCreator(pUserId);

		if (pSeparateThread) {
			runInSeparateThread(null);
		}
		else {
			run();
		}
	}

	public void runInSeparateThread(TaskScheduler pTaskScheduler) {

		// Kept so run() can hand a rescheduled run back to the scheduler; with null, no
		// rescheduling happens.
		taskScheduler = pTaskScheduler;
		(new Thread(this, "Job_" + scheduleTaskRunBean.getSTId() + "_" + scheduleTaskRunBean.getId())).start();
	}

	public void run() {

		logger.info("Running job in separate thread : " + scheduleTaskRunBean.getId());
		try {

			scheduleTaskRunDAO = new ScheduleTaskRunDAO();
			// A connection given through setConnection is reused if still open. It is closed at
			// the end of run() either way.
			if (connection == null || connection.isClosed()) {
				connection = DBHelper.getInstance().getConnection();
			}
			connection.setAutoCommit(false);
			// Update schedule task run to running and record actual start time
			scheduleTaskRunBean.setStatus(new Long(ScheduleTaskRunBean.STATUS_RUNNING));
			scheduleTaskRunBean.setActualStartTime(new Timestamp(System.currentTimeMillis()));
			// Saved and committed before the job starts, so the RUNNING status and actual start
			// time are stored even if the job fails.
			scheduleTaskRunDAO.save(connection, scheduleTaskRunBean);
			connection.commit();

			// Job failures are caught here so that the end time and final status below are still
			// written.
			try {
				long lProcessStartTime = System.currentTimeMillis();
				validateJob();
				runJob();
				logger.info("Job completed successfully : " + scheduleTaskRunBean.getId());
				scheduleTaskRunBean.setStatus(new Long(ScheduleTaskRunBean.STATUS_SUCCESS));
				long lProcessEndTime = System.currentTimeMillis();


				long lTimeForProcess = lProcessEndTime - lProcessStartTime;

				getTime(lTimeForProcess);


			} catch (Exception lException) {
				logger.info("Error while completing job : " + scheduleTaskRunBean.getId());
				lException.printStackTrace();
				scheduleTaskRunBean.setStatus(new Long(ScheduleTaskRunBean.STATUS_FAILED));
				String lMessage = lException.getMessage();
				// The message is cut to its first 1000 characters.
				scheduleTaskRunBean.setMessage((lMessage != null && lMessage.length() > 1000) ? lMessage.substring(0, 1000) : lMessage);
			}
			
			// Record the end time of the job and update status
			connection.setAutoCommit(false);
			scheduleTaskRunBean.setEndTime(new Timestamp(System.currentTimeMillis()));
			scheduleTaskRunDAO.update(connection, scheduleTaskRunBean);
			connection.commit();
			
			// Only scheduler-started runs reach this. A rescheduled bean with no start time is
			// ignored.
			if (taskScheduler != null) {

				ScheduleTaskRunBean lScheduleTaskRunBean = getRescheduledScheduleTaskRunBean();
				if (lScheduleTaskRunBean != null && lScheduleTaskRunBean.getStartTime() != null) {
					logger.info("Rescheduling the job " + lScheduleTaskRunBean.getStartTime());
					lScheduleTaskRunBean.setSTId(scheduleTaskRunBean.getSTId());
					lScheduleTaskRunBean.setRecordCreator(new Long(1));
					lScheduleTaskRunBean.setStatus(new Long(ScheduleTaskRunBean.STATUS_PENDING));
					// Inserted and committed first, so the scheduler receives a bean that already
					// has its stored id.
					scheduleTaskRunDAO.insert(connection, lScheduleTaskRunBean);
					connection.commit();
					taskScheduler.addUpdateScheduleTaskRun(lScheduleTaskRunBean);
				}
			}
		}
		catch (Exception lException) {
			lException.printStackTrace();
		}
		finally {
			if (connection != null) {
				try {
					connection.close();
				}
				catch (SQLException lSQLException) {
				}
			}
		}
	}

	public String[] getParamLabels() {

		return null;
	}

	public int[] getParamDataTypes() {

		return null;
	}

	/**
	 * Return the default values of the parameters for this job run
	 */
	public String[] getDefaultValues() {

		return null;
	}

	/**
	 * Every job needs to define its own services which will be implemented
	 * by the sub classes. All the validations required before the job is run
	 * should be implemented here.
	 * If the job parameters are not valid thrown an exception here and it will
	 * set the status of the background job schedule task run record as FAILED status
	 */
	public abstract void validateJob() throws Exception;

	/**
	 * Every job needs to define its own services which will be implemented
	 * by the sub classes
	 */
	public abstract void runJob() throws Exception;

	/**
	 * Method to get reschedulable run task for this task.
	 * The sub task class can chose to return a bean if it wants to reschedule this job
	 * return null value if no re-scheduling is required
	 */
	public abstract ScheduleTaskRunBean getRescheduledScheduleTaskRunBean();

	/**
	 * Splits milliseconds into {days, hours, minutes, seconds}; the fifth slot stays 0. For
	 * example, 90061000 ms is 90061 s, which gives 1 day, 1 hour, 1 minute and 1 second. Zero or
	 * negative input gives all zeros.
	 */
	public static long[] getTime(long pTime) {
		
		long[] lTimeLeft  = new long[5];
		long lLeftTimeInMilis = pTime;
		if(lLeftTimeInMilis > 0) {
			long lLeftTimeInSeconds = lLeftTimeInMilis / 1000;
			long lDays = lLeftTimeInSeconds / (60 * 60 * 24);
			long lLeftTimeInSecondsForHrs = (lLeftTimeInSeconds % (60 * 60 * 24));
			long lHours = lLeftTimeInSecondsForHrs / (60 * 60);
			long lLeftTimeInSecondsForMin = (lLeftTimeInSecondsForHrs % (60 * 60));
			long lMins = lLeftTimeInSecondsForMin / 60;
			long lSeconds = lLeftTimeInSecondsForMin % 60;
			lTimeLeft[0] = lDays;
			lTimeLeft[1] = lHours;
			lTimeLeft[2] = lMins;
			lTimeLeft[3] = lSeconds;
		}
		return lTimeLeft;
	}
}
