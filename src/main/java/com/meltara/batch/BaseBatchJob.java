package com.meltara.batch;

import com.meltara.batch.bean.BatchJobLogBean;
import com.meltara.batch.dao.BatchJobLogDAO;
import com.meltara.common.io.ManagedThread;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * This class is used as the base class for all batch jobs running in the system. This has the necessary functionality
 * to log the status/completion information of the job and to run/track a thread if necessary. The job code of this
 * batch job should match with the job code in the batch job log.
 * 
 * @see BatchJobLogBean
 **/
public abstract class BaseBatchJob extends ManagedThread {

    public static Logger logger = Logger.getLogger(BaseBatchJob.class);

    protected BatchJobLogDAO batchJobLogDAO;

    /**
     * Job information is populated before the job runs.
     **/
    protected BatchJobLogBean batchJobLogBean;
    protected Connection      connection;
    private String            logFileName;

    protected static String   REGISTRY_BATCHLOGPATHKEY = "server.upload.batchlogpath";

    /**
     * Sets the default parameters before starting job. Updates job start time and creates connection object to the
     * database. Implementing class should add code to run the job by implementing execute().
     **/
    public BatchJobLogBean initJob() throws Exception {
        batchJobLogDAO = new BatchJobLogDAO();
        batchJobLogBean.setStartTime(new Timestamp(System.currentTimeMillis()));
        batchJobLogBean.setStatus(BatchJobLogBean.STATUS_PROCESSING_LONG);
        connection = DBHelper.getInstance().getConnection();
        batchJobLogDAO.save(connection, batchJobLogBean);
        // Built after save() so the name uses whatever id the bean holds once saved.
        logFileName = getLogFileName(batchJobLogBean);
        return batchJobLogBean;
    }

    /**
     * No special features of a thread are used.
     **/
    @Override
    public boolean initThread() {
        return true;
    }

    /**
     * Runs the job, records its final status and end time, and closes the connection.
     **/
    @Override
    public void serviceThread() {
        try {
            logToFile("Starting batch job : " + batchJobLogBean.getJobCode() + " Id : " + batchJobLogBean.getId());
            execute();
            logToFile("Completed batch job : " + batchJobLogBean.getJobCode() + " Id : " + batchJobLogBean.getId());
            // Only a job still marked as processing is set to success, so a final status recorded
            // by execute() is kept.
            if (batchJobLogBean.getStatus().equals(BatchJobLogBean.STATUS_PROCESSING_LONG)) {
                batchJobLogBean.setStatus(BatchJobLogBean.STATUS_SUCCESS_LONG);
            }
        } catch (Exception lException) {
            logger.error("Error while running batch job : " + batchJobLogBean.getJobCode(), lException);
            logToFile("Error while running batch job : " + batchJobLogBean.getJobCode());
            if (BatchJobLogBean.STATUS_PROCESSING_LONG.equals(batchJobLogBean.getStatus())) {
                batchJobLogBean.setStatus(BatchJobLogBean.STATUS_ERROR_LONG);
            }
            try {
                if (connection != null && !connection.getAutoCommit()) {
                    connection.rollback();
                }
            } catch (SQLException lRollbackException) {
                logger.error("Error while rolling back batch job : " + batchJobLogBean.getJobCode(), lRollbackException);
            }

            // Remarks set by execute() are kept. Otherwise the message, or toString() when there
            // is no message, is cut to 250 characters; a 300-character message keeps its first
            // 250.
            if (batchJobLogBean.getRemarks() == null) {
                String lRemarks = lException.getMessage();

                if (lRemarks == null) {
                    lRemarks = lException.toString();
                }

                if (lRemarks.length() > 250) {
                    lRemarks = lRemarks.substring(0, 250);
                }
                batchJobLogBean.setRemarks(lRemarks);
            }

        } finally {
            // The thread is stopped before the final status is stored, whether execute() succeeded
            // or threw.
            stopThread();
            try {
                if (connection != null) {
                    // The log row is updated only when it has an id. Auto-commit is switched back
                    // on first, because execute() may have turned it off, so this update commits
                    // by itself.
                    try {
                        if (batchJobLogBean.getId() != null) {
                            connection.setAutoCommit(true);
                            batchJobLogBean.setEndTime(new Timestamp(System.currentTimeMillis()));
                            batchJobLogDAO.update(connection, batchJobLogBean);
                        }
                    } finally {
                        connection.close();
                    }
                }
            } catch (SQLException lSQLException1) {
                logger.error("Error while closing connection : " + batchJobLogBean.getJobCode(), lSQLException1);
            }
        }
    }

    /** (non-Javadoc)
     * @see com.meltara.common.io.ManagedThread#destroyThread()
     */
    @Override
    public void destroyThread() {
    }

    /**
     * Implementing classes should implement this method with the functionalities that the job should execute.
     **/
    public abstract void execute() throws Exception;

    /**
     * Adds the input message to the existing log file specific to this job instance.
     **/
    public void logToFile(String pMessage) {
        logToFile(logFileName, pMessage);
    }

    /**
     * Adds stack trace of the exception to log file.
     **/
    public void logToFile(Exception pException) {
        StackTraceElement[] lTraces = pException.getStackTrace();
        int lCount = lTraces == null ? 0 : lTraces.length;

        // The output is the class name, then the message line if there is one, then one "at" line
        // per stack frame, each separated by CRLF.
        StringBuffer lBuffer = new StringBuffer(pException.getClass().getName());

        if (pException.getMessage() != null) {
            lBuffer.append("\r\nMessage : ").append(pException.getMessage());
        }

        for (int lPtr = 0; lPtr < lCount; lPtr++) {
            lBuffer.append("\r\n\tat ").append(lTraces[lPtr].toString());
        }

        logToFile(lBuffer.toString());
    }

    /**
     * Writes the message to the specified log file.
     **/
    public static void logToFile(String pFileName, String pMessage) {
        FileWriter lWriter = null;
        try {
            // Appends to the file. Write failures are only printed, so logging never stops the
            // job.
            lWriter = new FileWriter(pFileName, true);
            lWriter.write(pMessage);
            lWriter.write("\r\n");
        } catch (Exception lException) {
            lException.printStackTrace();
        } finally {
            try {
                if (lWriter != null) {
                    lWriter.flush();
                    lWriter.close();
                }
            } catch (Exception lEx1) {
            }
        }
    }

    /**
     * Reads the specified log file contents.
     **/
    public static String getLogFileContents(String pFileName) {
        return CommonUtilities.readFile(pFileName);
    }

    /**
     * Returns the full name of the log file with full path for this job. Creates a specific name with job code and job
     * instance id with .txt extension.
     **/
    public static String getLogFileName(BatchJobLogBean pBatchJobLogBean) {
        // A null job code drops the prefix. Code "ABC" with id 12 gives
        // "<batchlogpath>/ABC_12.txt", and no code gives ".../12.txt".
        return (RegistryHelper.getInstance().getString(REGISTRY_BATCHLOGPATHKEY) + File.separator
                + (pBatchJobLogBean.getJobCode() == null ? "" : pBatchJobLogBean.getJobCode() + "_")
                + pBatchJobLogBean.getId() + ".txt");
    }

    /**
     * Returns the job information for this job.
     **/
    public BatchJobLogBean getBatchJobLogBean() {
        return batchJobLogBean;
    }

    public void setBatchJobLogBean(BatchJobLogBean pBatchJobLogBean) {
        this.batchJobLogBean = pBatchJobLogBean;
    }

}
