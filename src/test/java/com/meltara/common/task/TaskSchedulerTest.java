/*
 * Inserts a ScheduleTask row that names SampleTask, plus two pending runs that are already due,
 * then creates the TaskScheduler singleton and polls the scheduletaskrun table until its rows
 * match the expected summary or 40 seconds pass. SampleTask acts on each run's first parameter:
 * "fail" makes validation throw, and "again" makes it return a follow-up run. The expected text
 * holds one entry per run in id order: parameter, status, message, and whether the end time is set
 * no earlier than the actual start.
 */
package com.meltara.common.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltara.common.task.bean.ScheduleTaskBean;
import com.meltara.common.task.bean.ScheduleTaskRunBean;
import com.meltara.common.task.dao.ScheduleTaskDAO;
import com.meltara.common.task.dao.ScheduleTaskRunDAO;
import com.meltara.common.utilities.DBHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class TaskSchedulerTest {

	/** Task class named by the test's ScheduleTask row (and by the README example). */
	public static class SampleTask extends BaseTask {
		/**
		 * The exception message becomes the run's recorded message, so the "fail" row is expected
		 * as status 3 with "asked to fail".
		 */
		public void validateJob() throws Exception {
			if ("fail".equals(scheduleTaskRunBean.getParam1())) {
				throw new Exception("asked to fail");
			}
		}

		/**
		 * This message is what the expected rows show, for example "ran again" for the first run
		 * and "ran rescheduled" for the follow-up.
		 */
		public void runJob() {
			scheduleTaskRunBean.setMessage("ran " + scheduleTaskRunBean.getParam1());
		}

		/**
		 * Only the "again" run yields a follow-up. Its start time is now, so it is due at once and
		 * becomes the third expected row; the test expects no follow-up row for the other
		 * parameter.
		 */
		public ScheduleTaskRunBean getRescheduledScheduleTaskRunBean() {
			if (!"again".equals(scheduleTaskRunBean.getParam1())) {
				return null;
			}
			ScheduleTaskRunBean lRunBean = new ScheduleTaskRunBean();
			lRunBean.setParam1("rescheduled");
			lRunBean.setStartTime(new Timestamp(System.currentTimeMillis()));
			return lRunBean;
		}
	}

	@Test
	void schedulerRunsDueRunsRecordsOutcomeAndReschedules() throws Exception {
		Connection lConnection = DBHelper.getInstance().getConnection();
		ScheduleTaskBean lTask = new ScheduleTaskBean();
		// The nanoTime suffix gives the task a fresh name on each run of the test.
		lTask.setName("TaskSchedulerTest" + System.nanoTime());
		lTask.setClassName(SampleTask.class.getName());
		new ScheduleTaskDAO().insert(lConnection, lTask);
		for (String lParam : new String[] {"again", "fail"}) {
			ScheduleTaskRunBean lRun = new ScheduleTaskRunBean();
			// Both runs point at the task through its id, and the final query selects rows by that
			// same id.
			lRun.setSTId(lTask.getId());
			lRun.setParam1(lParam);
			lRun.setStatus(ScheduleTaskRunBean.STATUS_PENDING);
			// A start time one second in the past makes both runs due as soon as the scheduler
			// looks at them.
			lRun.setStartTime(new Timestamp(System.currentTimeMillis() - 1000));
			new ScheduleTaskRunDAO().insert(lConnection, lRun);
		}

		// Called only to create the scheduler, which then works through the due runs on its own
		// while this thread polls.
		TaskScheduler.getInstance();
		String lExpected = "again|2|ran again|true;fail|3|asked to fail|true;rescheduled|2|ran rescheduled|true;";
		String lActual = null;
		// The fourth column is true only when an actual start time was recorded and the end time
		// is not before it, so every finished run should report true.
		PreparedStatement lStatement = lConnection.prepareStatement("SELECT STRParam1, STRStatus, STRMessage,"
			+ " STRActualStartTime IS NOT NULL AND STREndTime >= STRActualStartTime FROM scheduletaskrun WHERE STRSTId = ? ORDER BY STRId");
		lStatement.setLong(1, lTask.getId());
		// Re-reads all rows every 500 ms for up to 40 seconds. On timeout lActual keeps the last
		// snapshot, so the assertion shows how far the runs got.
		for (long lEnd = System.currentTimeMillis() + 40000; !lExpected.equals(lActual) && System.currentTimeMillis() < lEnd; Thread.sleep(500)) {
			StringBuilder lRows = new StringBuilder();
			ResultSet lResultSet = lStatement.executeQuery();
			while (lResultSet.next()) {
				lRows.append(lResultSet.getString(1)).append('|').append(lResultSet.getLong(2)).append('|')
					.append(lResultSet.getString(3)).append('|').append(lResultSet.getBoolean(4)).append(';');
			}
			lActual = lRows.toString();
		}
		lConnection.close();
		// The scheduler is stopped before the assertion, so it is stopped even when the assertion
		// fails.
		TaskScheduler.getInstance().setStop(true);
		assertEquals(lExpected, lActual);
	}
}
