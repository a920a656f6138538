package com.meltara.batch;

import com.meltara.batch.bean.BatchFileBean;
import com.meltara.batch.bean.BatchJobLogBean;
import com.meltara.batch.bean.UploadResponseBean;
import com.meltara.batch.dao.BatchFileDAO;
import com.meltara.common.base.FileParameter;
import com.meltara.common.file.RemoteFileHelper;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.utilities.CommonUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Extended from BaseBatchJob. This is a base class for file upload jobs. This class has the functionalities to fetch
 * file contents and open it as CSV file with records as String array. The file to be uploaded is received as byte array
 * FileParameter would also contain the original/full filename. Overload getFileName to return the actual name to
 * download in case file name in FileParameter itself is blank.
 * 
 * Implementing classes should implement getHeaderFieldWidths (return null for CSV file) , getDataFieldWidths (return
 * null for CSV file), getFieldSeperator (return null for fixed width file), checkHeader, loadRecord. The file contents
 * are parsed and each record is loaded into a String array. This array should be used for loading data.
 * 
 * @see BaseBatchJob, FileParameter
 **/
public abstract class FileUploadJob extends BaseBatchJob {

    public static Logger     logger                             = Logger.getLogger(FileUploadJob.class);

    public static final String  RESP_RECORD_SEPARATOR              = "\r\n";
    public static final String  RECORD_SEPARATOR                   = "\n";

    public static final String  RETURN_PREFIX                      = "RTN_";

    public static String     REGISTRY_FILEPATHS                 = "server.upload.filepaths";
    public static String     REGISTRY_UPLOADPATHKEY             = "uploadpath";
    public static String     REGISTRY_DOWNLOADPATHKEY           = "downloadpath";
    public static String     REGISTRY_SOURCESERVERKEY           = "sourceserverkey";

    protected static String  REGISTRY_DEFAULTFILEPATH           = "default";

    protected BatchFileBean  batchFileBean;
    protected FileParameter  fileParameter;
    protected StringBuffer mResponseContents;

    private boolean          saveFile;

    public BatchFileBean getBatchFileBean() {
        return batchFileBean;
    }

    @Override
    public BatchJobLogBean getBatchJobLogBean() {
        return batchJobLogBean;
    }

    public FileParameter getFileParameter() {
        return fileParameter;
    }

    public FileUploadJob() {
    }

    public void setSaveFile(boolean pSaveFile) {
        saveFile = pSaveFile;
    }

    /**
     * Assigns batch file information and file parameter and populates batchJobLogBean parameters and initiates job to
     * get job instance ID. Calls initJob(). Implmenting classes should run in similar line and add specific code to
     * handle super constructor.
     * 
     * @see BaseBatchJob, FileParameter, BatchJobLogBean, BatchFileBean
     **/
    public FileUploadJob(BatchFileBean pBatchFileBean, FileParameter pFileParameter) {
        batchFileBean = pBatchFileBean;
        fileParameter = pFileParameter;
        mResponseContents = new StringBuffer();
        saveFile = true;

        try {
            batchJobLogBean = new BatchJobLogBean();
            batchJobLogBean.setJobCode(pBatchFileBean.getFileType());
            batchJobLogBean.setAUId(batchFileBean.getAUId());
            // Errors are logged and not rethrown, so the object is still created after a failed
            // initJob().
            initJob();
        } catch (Exception lException) {
            logger.error("Error in FileUploadJob constructor", lException);
            logToFile("Error in FileUploadJob Constructor.");
        }
    }

    /**
     * Loads the file and parses it. Updates file information in database and job status until processing file. Checks
     * for the data file name and loads data file from remote server if data file name is not supplied. Writes received
     * file locally and parses it. Calls loadRecord to load individual records from the file.
     * 
     * @see FileParameter, BatchFileBean
     **/
    @Override
    public void execute() throws Exception {
        BatchFileDAO lBatchFileDAO = new BatchFileDAO();
        batchFileBean.setStatus(BatchFileBean.STATUS_PROCESSING_LONG);
        batchFileBean.setBJLId(batchJobLogBean.getId());
        batchFileBean.setStartTime(new Timestamp(System.currentTimeMillis()));
        batchFileBean.setRecordUpdator(batchFileBean.getRecordCreator());

        // This update runs while auto-commit is still on, so the processing status is stored even
        // if the load is later rolled back. All record loading after this point runs in one
        // transaction.
        lBatchFileDAO.update(connection, batchFileBean);
        this.connection.setAutoCommit(false);

        try {
            // When no file name is supplied, the file is fetched from the remote server. This
            // needs both a source server key and a file name from configuration.
            if (fileParameter == null || !CommonUtilities.hasValue(fileParameter.getFileName())) {
                if (!CommonUtilities.hasValue(getSourceServerKey())) {
                    logToFile("Mandatory server configuration not found.");
                    throw new Exception("Mandatory server configuration not found.");
                }

                if (!CommonUtilities.hasValue(getFileName())) {
                    logToFile("File name settings not found.");
                    throw new Exception("File name settings not found");
                }
                batchFileBean.setFileName(getFileName());
                fileParameter = RemoteFileHelper.getFileFromRemoteServer(getSourceServerKey(), getFileName());
            } else {
                // Only an exception from validateFileName stops the upload; its return value is
                // not used.
                if (batchFileBean != null) {
                    validateFileName(batchFileBean.getFileName());
                }
            }

            // Write file as received with unique id.
            if (saveFile) {
                // The received file is saved before getRecords() is called, because getRecords()
                // clears the contents held in fileParameter. Moving this step after parsing would
                // pass null contents to writeFile.
                String lFilePath = getUploadFilePath() + File.separator + getUploadFileName();
                writeFile(lFilePath, fileParameter.getContents());
            }

            // Loads the individual records into String arrays.
            ArrayList<String[]> lRecords = getRecords();

            // getRecords returns an empty list when every line is blank, and that case is treated
            // like a file with no data.
            if (lRecords == null || lRecords.size() == 0) {
                logToFile("No data found in the file : " + fileParameter.getFileName() + ".");
                throw new Exception("No data found in the file : " + fileParameter.getFileName() + ".");
            }

            int lTotalRecCount = lRecords.size();
            int lValidCount = 0;
            int lSuccessCount = 0;
            int lErrorCount = 0;
            int lRecordStart = 0;

            // A valid header record is skipped. For example, 10 records with a header give 9 data
            // records at indexes 1 to 9, and without a header all 10 are loaded at indexes 0 to 9.
            // The index passed to loadRecord counts non-blank records, not file lines.
            if (checkHeader(lRecords.get(0))) {
                lTotalRecCount--;
                lRecordStart = 1;
            }
            initializeBeforeLoad();

            for (int lPtr = lRecordStart; lPtr < lTotalRecCount + lRecordStart; lPtr++) {
                String[] lRecFields = lRecords.get(lPtr);
                UploadResponseBean lUploadResponseBean = loadRecord(lPtr, lRecFields);
                lValidCount++;

                // loadRecord must return a bean with a response code. "00" counts as a success and
                // any other code as an error, while a thrown exception fails the whole file.
                if (lUploadResponseBean.getResponseCode().equals("00")) {
                    lSuccessCount++;
                } else {
                    lErrorCount++;
                }
            }

            lRecords = null;
            batchFileBean.setStatus(BatchFileBean.STATUS_SUCCESS_LONG);
            // A total count already set by the subclass is kept. Otherwise the total is the number
            // of records passed to loadRecord.
            if(batchFileBean.getTotalCount()==null){
                batchFileBean.setTotalCount(new Long(lValidCount));
            }
            batchFileBean.setSuccessCount(new Long(lSuccessCount));
            batchFileBean.setErrorCount(new Long(lErrorCount));

            logToFile("Total Count   : " + batchFileBean.getTotalCount());
            logToFile("Success Count : " + batchFileBean.getSuccessCount());
            logToFile("Error Count   : " + batchFileBean.getErrorCount());
            logToFile("Status        : " + batchFileBean.getStatusDescription());
            // afterLoad runs inside the transaction before commit, and afterCommit runs after it.
            // An exception from afterCommit still marks the file as failed, although its data is
            // already committed.
            afterLoad();
            connection.commit();
            afterCommit();
        } catch (Exception lException) {
            // On any failure all loaded records are rolled back and the counts are cleared.
            // Remarks keep an existing value, otherwise take the message, otherwise toString(),
            // and are cut to 250 characters. The exception is rethrown so the job itself is marked
            // as an error.
            connection.rollback();

            batchFileBean.setStatus(BatchFileBean.STATUS_ERROR_LONG);
            if (batchFileBean.getRemarks() == null) {
                batchFileBean.setRemarks(lException.getMessage());
            }

            if (batchFileBean.getRemarks() == null) {
                batchFileBean.setRemarks(lException.toString());
            }

            if (batchFileBean.getRemarks() != null && batchFileBean.getRemarks().length() > 250) {
                batchFileBean.setRemarks(batchFileBean.getRemarks().substring(0, 250));
            }
            batchFileBean.setTotalCount(null);
            batchFileBean.setSuccessCount(null);
            batchFileBean.setErrorCount(null);

            logger.error("Error while uploading file.", lException);
            throw lException;
        } finally {
            // Auto-commit is switched back on so the final file status commits on its own. The
            // response file is written whether the load succeeded or failed.
            this.connection.setAutoCommit(true);
            batchFileBean.setEndTime(new Timestamp(System.currentTimeMillis()));
            lBatchFileDAO.update(connection, batchFileBean);
            writeDownloadFile();
        }
    }

    /**
     * Parses the file and returns the records.
     **/
    public ArrayList<String[]> getRecords() {
        ArrayList<String[]> lRecords = null;

        // Uses the platform default charset. The contents are cleared afterwards and cannot be
        // read again from fileParameter.
        String lFileContents = new String(fileParameter.getContents());

        // Setting File contents to null for GC to kick in.
        fileParameter.setContents(null);

        // Records are split on LF, and trimming removes a trailing CR, so CRLF files parse the
        // same way. Blank lines are dropped.
        String[] lTempRecords = CommonUtilities.splitString(lFileContents, RECORD_SEPARATOR);
        lFileContents = null;

        if (lTempRecords != null) {
            lRecords = new ArrayList<String[]>();
            for (int lPtr = 0; lPtr < lTempRecords.length; lPtr++) {
                String lRecord = lTempRecords[lPtr].trim();

                if (lRecord.length() != 0) {
                    String[] lRecFields = null;
                    if (getFieldSeperator() == null) {
                        // Header widths apply only when the header is the very first line of the
                        // file. A leading blank line makes the header parse with the data widths.
                        int[] lFieldWidths = (lPtr == 0 && getHeaderFieldWidths() != null ? getHeaderFieldWidths() : getDataFieldWidths());
                        lRecFields = CommonUtilities.splitString(lRecord, lFieldWidths);
                    } else {
                        lRecFields = CommonUtilities.splitString(lRecord, getFieldSeperator());
                    }

                    if (lRecFields.length != 0) {

                        for (int lRPtr = 0; lRPtr < lRecFields.length; lRPtr++) {
                            lRecFields[lRPtr] = lRecFields[lRPtr].trim();
                        }
                        lRecords.add(lRecFields);
                    }
                }
            }
        }
        return lRecords;
    }

    /**
     * Implementing class should return true if the header of the record is valid.
     **/
    public abstract boolean checkHeader(String[] pHeaderFields) throws Exception;

    /**
     * Loads the record into database. Implementing class should add code to do it.
     **/
    public abstract UploadResponseBean loadRecord(long pRecordNumber, String[] pRecordFields) throws Exception;

    /**
     * Called once before the records are loaded.
     **/
    public abstract void initializeBeforeLoad() throws Exception;

    public boolean validateFileName(String pOriginalFileName) throws Exception {
        return true;
    }

    public void afterLoad() throws Exception {
    }

    public void afterCommit() throws Exception {

    }

    /**
     * The record count argument is not used. Responses are written in call order, one per
     * CRLF-terminated line, to the download file.
     */
    protected void setRecordResponse(long pRecordCount, String pRecordResponse) {
        mResponseContents.append(pRecordResponse);
        mResponseContents.append(RESP_RECORD_SEPARATOR);
    }

    public int[] getHeaderFieldWidths() {
        return null;
    }

    public int[] getDataFieldWidths() {
        return null;
    }

    /**
     * Implementing class should return the field separator, or null for a fixed width file.
     **/
    public abstract String getFieldSeperator();

    public String getFileName() throws Exception {
        return "";
    }

    private String getJobCode() {
        String lJobCode = "";
        if (batchJobLogBean != null) {
            lJobCode = batchJobLogBean.getJobCode();
        }
        return lJobCode;
    }

    private void writeDownloadFile() throws Exception {
        FileWriter lWriter = null;

        try {
            // Overwrites any existing response file.
            lWriter = new FileWriter(getDownloadFilePath() + File.separator + getDownloadFileName());
            lWriter.write(mResponseContents.toString());
        } finally {
            if (lWriter != null) {
                lWriter.close();
            }
        }
    }

    protected String getUploadFilePath() {
        return getUploadFilePath(batchJobLogBean);
    }

    protected String getDownloadFilePath() {
        return getDownloadFilePath(batchJobLogBean);
    }

    protected String getSourceServerKey() {
        return getSourceServerKey(batchJobLogBean);
    }

    public String getUploadFileName() {
        return getUploadFileName(batchFileBean, batchJobLogBean);
    }

    public String getDownloadFileName() {
        return getDownloadFileName(batchFileBean, batchJobLogBean);
    }

    // //////////////////////////// STATIC METHODS ///////////////////////////////

    public static String getUploadFilePath(BatchJobLogBean pBatchJobLogBean) {
        // Configuration under the job code wins, otherwise the default entry is used, and with
        // neither the path is "".
        HashMap lConfig = RegistryHelper.getInstance().getStructureUsingKey(REGISTRY_FILEPATHS,
                                                                            pBatchJobLogBean.getJobCode());

        if (lConfig == null) {
            lConfig = RegistryHelper.getInstance().getStructureUsingKey(REGISTRY_FILEPATHS,
                                                                        REGISTRY_DEFAULTFILEPATH);
        }

        if (lConfig != null) {
            return (String) lConfig.get(REGISTRY_UPLOADPATHKEY);
        } else {
            return "";
        }
    }

    public static String getDownloadFilePath(BatchJobLogBean pBatchJobLogBean) {
        HashMap lConfig = RegistryHelper.getInstance().getStructureUsingKey(REGISTRY_FILEPATHS,
                                                                            pBatchJobLogBean.getJobCode());

        if (lConfig == null) {
            lConfig = RegistryHelper.getInstance().getStructureUsingKey(REGISTRY_FILEPATHS,
                                                                        REGISTRY_DEFAULTFILEPATH);
        }

        if (lConfig != null) {
            return (String) lConfig.get(REGISTRY_DOWNLOADPATHKEY);
        } else {
            return "";
        }
    }

    public static String getSourceServerKey(BatchJobLogBean pBatchJobLogBean) {
        // Unlike the path getters, there is no fallback to the default entry, so a remote fetch
        // needs configuration under the job's own code. With none, the key is "".
        HashMap lConfig = RegistryHelper.getInstance().getStructureUsingKey(REGISTRY_FILEPATHS,
                                                                            pBatchJobLogBean.getJobCode());

        if (lConfig != null) {
            return (String) lConfig.get(REGISTRY_SOURCESERVERKEY);
        } else {
            return "";
        }
    }

    public static String getUploadFileName(BatchFileBean pBatchFileBean, BatchJobLogBean pBatchJobLogBean) {
        // Directory parts are dropped whichever separator is used. File id 5, job id 12 and
        // "in\data.csv" give "5_12_data.csv", and the download name is "RTN_5_12_data.csv".
        return pBatchFileBean.getId() + "_" + pBatchJobLogBean.getId() + "_" + baseName(pBatchFileBean.getFileName());
    }

    public static String getDownloadFileName(BatchFileBean pBatchFileBean, BatchJobLogBean pBatchJobLogBean) {
        return RETURN_PREFIX + pBatchFileBean.getId() + "_" + pBatchJobLogBean.getId() + "_"
               + baseName(pBatchFileBean.getFileName());
    }

    private static String baseName(String pFileName) {
        if (pFileName == null) {
            return null;
        }
        int lIdx = Math.max(pFileName.lastIndexOf('/'), pFileName.lastIndexOf('\\'));
        return lIdx < 0 ? pFileName : pFileName.substring(lIdx + 1);
    }

    protected static void writeFile(String pPath, byte[] pContents) throws Exception {
        FileOutputStream lFileOutputStream = null;

        try {
            // Replaces any existing file at the path.
            lFileOutputStream = new FileOutputStream(pPath);
            lFileOutputStream.write(pContents);
        } finally {
            if (lFileOutputStream != null) {
                lFileOutputStream.close();
            }
        }
    }

}
