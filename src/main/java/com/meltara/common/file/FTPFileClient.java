/*
 * Moves files between this machine and one FTP server whose host, credentials, optional HTTP
 * proxy, remote directory and transfer mode are copied from a ServerConfigBean at construction.
 * Each public transfer method builds its own client the same way: an FTPHTTPClient with proxy
 * credentials, an FTPHTTPClient without them, or a plain FTPClient. It then connects, logs in,
 * optionally changes to the configured remote directory, does its work and disconnects in a
 * finally block. No connection is kept between calls, so the public methods need no particular
 * call order. Uploads come from a string or from local files, which may afterwards be moved aside;
 * downloads return the bytes of one remote file.
 */
package com.meltara.common.file;

import com.meltara.common.file.bean.ServerConfigBean;
import com.meltara.common.utilities.CommonUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.log4j.Logger;

public class FTPFileClient {
	public static Logger logger = Logger.getLogger(FTPFileClient.class);
    private String host;
    private String proxyHost;
    private int port, proxyPort;
    private String userName, proxyUser;
    private String passWord, proxyPassword;
    /**
     * Remote directory to change into before storing or listing; when it has no value the server's
     * login directory is used.
     */
    private String filePath;
    /**
     * Compared case-insensitively with "ascii" and "binary" by the file-based methods; any other
     * value leaves the client's current transfer mode unchanged.
     */
    private String fileType;

    /**
     * Copies every setting once, and there are no setters, so each instance always talks to the
     * same server with the same settings.
     */
    public FTPFileClient(ServerConfigBean pServerConfigBean) {
        this.host = pServerConfigBean.getHost();
        this.port = pServerConfigBean.getPort();
        this.userName = pServerConfigBean.getUserName();
        this.passWord = pServerConfigBean.getPassword();
        this.proxyHost = pServerConfigBean.getProxyHost();
        this.proxyPort = pServerConfigBean.getProxyPort();
        this.proxyUser = pServerConfigBean.getProxyUserName();
        this.proxyPassword = pServerConfigBean.getProxyPassword();
        this.filePath = pServerConfigBean.getPath();
        this.fileType = pServerConfigBean.getFileType();
    }

    /**
     * Uploads the given text as a remote file named pFileName and returns true only if storeFile
     * reports success. Connect and login exceptions propagate to the caller, while errors during
     * the upload itself are logged and turn into a false result.
     */
    public boolean sendFileStreamThroughFTP(String pFileName, String pFileData) throws Exception {
        boolean lSuccess = false;
        FTPClient lFTPClient = null;
        logger.info("host : " + this.host + " port : " + this.port);

        FTPClient lClient = null;
        // A proxy host alone is enough to tunnel through the HTTP proxy; the proxy user only
        // decides whether proxy credentials are sent as well.
        if (CommonUtilities.hasValue(this.proxyHost) && CommonUtilities.hasValue(this.proxyUser)) {
            logger.info("PXHost : " + this.proxyHost + " PxPort : " + this.proxyPort + " PXUser : " + this.proxyUser);
            lClient = new FTPHTTPClient(this.proxyHost, this.proxyPort, this.proxyUser, this.proxyPassword);
        }
        else if (CommonUtilities.hasValue(this.proxyHost)) {
            logger.info("PXHost : " + this.proxyHost + " PxPort : " + this.proxyPort);
            lClient = new FTPHTTPClient(this.proxyHost, this.proxyPort);
        }
        else {
            lClient = new FTPClient();
        }

        boolean isLoggedIn = false;

        try {
        lClient.connect(this.host, this.port);
        logger.info("FTP Connected");
        isLoggedIn = lClient.login(this.userName, this.passWord);

        logger.info("FTP Login " + (isLoggedIn ? "Successful" : "Unsuccessful"));

        logger.info("Binary Mode");
        // This method always transfers in binary mode and does not consult fileType, so the bytes
        // arrive exactly as encoded below.
        lClient.setFileType(FTP.BINARY_FILE_TYPE);
        if (isLoggedIn) {
            try {
                // getBytes with no argument encodes the text with the platform default charset, so
                // non-ASCII text depends on the JVM's settings.
                InputStream lInputStream = new ByteArrayInputStream(pFileData.getBytes());
                if (CommonUtilities.hasValue(this.filePath)) {
                    lClient.changeWorkingDirectory(filePath);
                }
                // The stream is stored under pFileName relative to the current remote directory,
                // which is the configured path when one is set.
                boolean isStoreSuccess = lClient.storeFile(pFileName, lInputStream);
                lInputStream.close();
                if (isStoreSuccess) {
                    lSuccess = true;
                    logger.info("sendFileStreamThroughFTP : FTP File send success.");
                }
            } catch (Exception pException) {
                logger.info("sendFileStreamThroughFTP : Error while ftp file to remote server : " + pFileName);
                pException.printStackTrace();
            }
        }
        } finally {
            // Runs whether the upload succeeded, failed or threw, so no connection stays open
            // after the call.
            if (lClient.isConnected()) {
                lClient.disconnect();
                logger.info("FTP Disconnected");
            }
        }
        return lSuccess;
    }

    /**
     * pFile may be one file or a directory. A directory contributes only the files directly in it.
     */
    public boolean sendFileThroughFTP(String pFile, String pDestPath, boolean pDeleteSource) throws Exception {
        // Works through the local file list and returns true only when every file in it was
        // stored; one failed file makes the whole call return false even though the others were
        // uploaded.
        boolean lSuccess = false;
        FTPClient lFTPClient = null;
        logger.info("host : " + this.host + " port : " + this.port);

        FTPClient lClient = null;
        if (CommonUtilities.hasValue(this.proxyHost) && CommonUtilities.hasValue(this.proxyUser)) {
            logger.info("PXHost : " + this.proxyHost + " PxPort : " + this.proxyPort + " PXUser : " + this.proxyUser);
            lClient = new FTPHTTPClient(this.proxyHost, this.proxyPort, this.proxyUser, this.proxyPassword);
        }
        else if (CommonUtilities.hasValue(this.proxyHost)) {
            logger.info("PXHost : " + this.proxyHost + " PxPort : " + this.proxyPort);
            lClient = new FTPHTTPClient(this.proxyHost, this.proxyPort);
        }
        else {
            lClient = new FTPClient();
        }

        try {
            File[] lListOfFiles = null;
            File lFile = new File(pFile);

            // For a directory only regular files are kept by the File::isFile filter, so
            // subdirectories and their contents are skipped.
            if (lFile.isDirectory()) {
                lListOfFiles = lFile.listFiles(File::isFile);
            }
            else {
                lListOfFiles = new File[] { lFile };
            }

            boolean isLoggedIn = false;
            // An empty directory yields no connection at all, and the method returns false without
            // contacting the server.
            if (lListOfFiles.length > 0) {
                lClient.connect(this.host, this.port);
                logger.info("FTP Connected");
                isLoggedIn = lClient.login(this.userName, this.passWord);
                logger.info("FTP Login " + (isLoggedIn ? "Successful" : "Unsuccessful"));
            }
            if (isLoggedIn) {
                int lSentCount = 0;
                for (int lPtr = 0; lPtr < lListOfFiles.length; lPtr++) {
                    try {
                        File lTmpFile = lListOfFiles[lPtr];
                        File lDestination = null;
                        // With a destination path, its parent directories are created first. If
                        // the path is an existing directory, each file is moved into it under its
                        // own name; otherwise the path itself is the target file.
                        if (CommonUtilities.hasValue(pDestPath)) {
                            lDestination = new File(pDestPath);
                            File lParent = lDestination.getParentFile();
                            if (lParent != null) {
                                lParent.mkdirs();
                            }
                            if (lDestination.isDirectory()) { // works for both a full file path and a directory
                                lDestination = new File(pDestPath + File.separator + lTmpFile.getName());
                            }
                        }
                        else {
                            // Without a destination path, each file goes to a "processed" folder
                            // beside it, for example /data/out/a.txt becomes
                            // /data/out/processed/a.txt. mkdirs ensures the folder exists, so the
                            // isDirectory check below normally adds the file name.
                            String lDestPath = lTmpFile.getAbsolutePath()
                                    .substring(0, lTmpFile.getAbsolutePath().lastIndexOf(File.separator));
                            lDestPath = lDestPath + File.separator + "processed";
                            lDestination = new File(lDestPath);
                            new File(lDestPath).mkdirs();
                            if (lDestination.isDirectory()) {
                                lDestination = new File(lDestPath + File.separator + lTmpFile.getName());
                            }
                        }

                        // The transfer mode is set again for each file before its upload.
                        if (CommonUtilities.hasValue(this.fileType)) {
                            if ("ascii".equalsIgnoreCase(this.fileType)) {
                                logger.info("ASCII Mode");
                                lClient.setFileType(FTP.ASCII_FILE_TYPE);
                            }
                            else if ("binary".equalsIgnoreCase(this.fileType)) {
                                logger.info("Binary Mode");
                                lClient.setFileType(FTP.BINARY_FILE_TYPE);
                            }
                        }

                        FileInputStream lFileInputStream = new FileInputStream(lTmpFile);
                        boolean isStoreSuccess;
                        try {
                            if (CommonUtilities.hasValue(this.filePath)) {
                                lClient.changeWorkingDirectory(filePath);
                            }
                            // Each file keeps its local name on the server, placed in the
                            // configured remote directory when one is set.
                            isStoreSuccess = lClient.storeFile(lTmpFile.getName(), lFileInputStream);
                        } finally {
                            lFileInputStream.close();
                        }
                        // Local files are moved only after a successful upload and only when the
                        // caller asked for it; failed uploads stay in place to be sent again.
                        if (isStoreSuccess && pDeleteSource) {
                            boolean lFlag = true;
                            if (lDestination != null) {
                                // renameTo can fail, for example across file systems, so a byte
                                // copy is tried as a fallback before the source is deleted.
                                lFlag = lTmpFile.renameTo(lDestination);
                                if (!lFlag) {
                                    lFlag = copyfile(lTmpFile, lDestination);
                                }
                            }
                            // After a rename the source no longer exists. After a successful copy
                            // it is removed here.
                            if (lFlag && lTmpFile.exists()) {
                                lTmpFile.delete();
                            }
                        }
                        // True only when every file of the list was stored.
                        if (isStoreSuccess) {
                            lSentCount++;
                        }
                        // Recomputed after each file, so the final value reflects the whole list.
                        // For example, with three files of which two were stored, 2 != 3 gives
                        // false.
                        lSuccess = (lSentCount == lListOfFiles.length);
                    } catch (Exception pException) {
                        logger.info("Error while ftp file to remote server  " + lListOfFiles[lPtr].getAbsolutePath());
                        pException.printStackTrace();
                    }
                }
            } // if is logged in ends.
        } catch (IOException pIOException) {
            pIOException.printStackTrace();
        } catch (Exception pException) {
            pException.printStackTrace();
        } finally {
            if (lClient.isConnected()) {
                lClient.disconnect();
                logger.info("FTP Disconnected");
            }
        }
        return lSuccess;
    }

    /**
     * Returns the contents of the first remote file whose name matches pFile ignoring case, or
     * null when none matches. Login failure and read errors are thrown to the caller.
     */
    public byte[] readFileFromServer(String pFile) throws Exception {
        boolean lSuccess = false;
        byte[] lFileContents = null;
        FTPClient lFTPClient = null;
        logger.info("host : " + this.host + " port : " + this.port);

        FTPClient lClient = null;
        if (CommonUtilities.hasValue(this.proxyHost) && CommonUtilities.hasValue(this.proxyUser)) {
            logger.info("PXHost : " + this.proxyHost + " PxPort : " + this.proxyPort + " PXUser : " + this.proxyUser);
            lClient = new FTPHTTPClient(this.proxyHost, this.proxyPort, this.proxyUser, this.proxyPassword);
        }
        else if (CommonUtilities.hasValue(this.proxyHost)) {
            logger.info("PXHost : " + this.proxyHost + " PxPort : " + this.proxyPort);
            lClient = new FTPHTTPClient(this.proxyHost, this.proxyPort);
        }
        else {
            lClient = new FTPClient();
        }

        boolean isLoggedIn = false;
        try {
        lClient.connect(this.host, this.port);
        logger.info("FTP Connected");
        isLoggedIn = lClient.login(this.userName, this.passWord);
        logger.info("FTP Login " + (isLoggedIn ? "Successful" : "Unsuccessful"));
        // A failed login is turned into an exception here, so the code below only ever runs on a
        // logged-in session.
        if (!isLoggedIn) {
            throw new Exception("FTP Login failed.");
        }
        if (CommonUtilities.hasValue(this.fileType)) {
            if ("ascii".equalsIgnoreCase(this.fileType)) {
                logger.info("ASCII Mode");
                lClient.setFileType(FTP.ASCII_FILE_TYPE);
            }
            else if ("binary".equalsIgnoreCase(this.fileType)) {
                logger.info("Binary Mode");
                lClient.setFileType(FTP.BINARY_FILE_TYPE);
            }
        }

        if (isLoggedIn) {
            if (CommonUtilities.hasValue(this.filePath)) {
                lClient.changeWorkingDirectory(filePath);
            }
        }

        // Only the current remote directory is listed, so pFile must be a plain name and not a
        // path.
        FTPFile[] lFTPFiles = lClient.listFiles();
        for (FTPFile lftpFile : lFTPFiles) {
            try {
                // Both names are upper-cased before comparing, so "report.CSV" matches a server
                // file named "Report.csv", and the server's own spelling is used to fetch it.
                if (pFile.toUpperCase().equals(lftpFile.getName().toUpperCase())) {
                    logger.info("Found file on server :: file name - " + pFile + " : ftp file name - : "
                            + lftpFile.getName());
                    // The data stream is read in one-megabyte chunks into memory until read
                    // returns -1, so the whole file is held in the returned array.
                    InputStream lInputStream = lClient.retrieveFileStream(lftpFile.getName());
                    ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream();
                    int nRead;
                    byte[] data = new byte[1024 * 1024];
                    while ((nRead = lInputStream.read(data)) != -1) {
                        lByteArrayOutputStream.write(data, 0, nRead);
                    }
                    lFileContents = lByteArrayOutputStream.toByteArray();
                    lInputStream.close();
                    // completePendingCommand must follow closing the stream to read the server's
                    // transfer-complete reply, finishing the transfer before the connection is
                    // closed.
                    lClient.completePendingCommand();
                    break;
                }
            } catch (Exception pException) {
                logger.info("Error while reading file from remote server.");
                pException.printStackTrace();
                // The error is logged and then thrown again, so the caller sees it and the finally
                // block still disconnects.
                throw pException;
            }
        }
        } finally {
            if (lClient.isConnected()) {
                lClient.disconnect();
                logger.info("FTP Disconnected");
            }
        }
        return lFileContents;
    }

    /**
     * Copies srFile byte by byte into dtFile, creating or overwriting it, and returns false
     * instead of throwing if anything fails. Both streams are closed in nested finally blocks,
     * even when the copy fails.
     */
    private boolean copyfile(File srFile, File dtFile) {
        boolean lSuccess = true;
        try {

            InputStream in = new FileInputStream(srFile);
            try {
                OutputStream out = new FileOutputStream(dtFile);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    // A read result of zero or -1 ends the loop; FileInputStream returns -1 only
                    // at end of file.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            System.out.println("File copied.");
        } catch (Exception ex) {
            lSuccess = false;
        }
        return lSuccess;
    }

    /**
     * Prints the names in the given client's current remote directory to standard output; the
     * client must already be connected and logged in, and errors are printed, not thrown.
     */
    public static void listFiles(FTPClient pClient) {
        FTPFile[] lFTPFiles;
        try {
            lFTPFiles = pClient.listFiles();
            for (FTPFile lFtpFile : lFTPFiles) {
                System.out.println("lFtpFile.getName : " + lFtpFile.getName());
            }
        } catch (Exception pEx) {
            pEx.printStackTrace();
        }
    }

    /**
     * Checks the configured credentials by connecting, logging in, logging the result and
     * disconnecting. Nothing is returned and every exception is printed instead of thrown.
     */
    public void login() {
        try {
            FTPClient lFTPClient = null;

            FTPClient lClient = null;
            if (CommonUtilities.hasValue(this.proxyHost) && CommonUtilities.hasValue(this.proxyUser)) {
                lClient = new FTPHTTPClient(this.proxyHost, this.proxyPort, this.proxyUser, this.proxyPassword);
            }
            else if (CommonUtilities.hasValue(this.proxyHost)) {
                lClient = new FTPHTTPClient(this.proxyHost, this.proxyPort);
            }
            else {
                lClient = new FTPClient();
            }
            try {
                lClient.connect(this.host, this.port);
                logger.info("FTP Connected");

                boolean isLoggedIn = lClient.login(this.userName, this.passWord);

                logger.info("FTP Login " + (isLoggedIn ? "Successful" : "Unsuccessful"));
            } finally {
                if (lClient.isConnected()) {
                    lClient.disconnect();
                    logger.info("FTP Disconnected");
                }
            }
        } catch (Exception lException) {
            lException.printStackTrace();
        }
    }

    /**
     * Builds a client from a null configuration bean and calls login once.
     */
    public static void main(String[] args) throws Exception {
        FTPFileClient lFTPFileClient = new FTPFileClient(null);
        lFTPFileClient.login();
    }
}
