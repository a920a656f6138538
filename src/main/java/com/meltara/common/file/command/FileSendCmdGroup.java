package com.meltara.common.file.command;

import com.meltara.common.base.BaseCommand;
import com.meltara.common.base.CommandContext;
import com.meltara.common.base.CommandException;
import com.meltara.common.base.CommandRequest;
import com.meltara.common.file.FTPFileClient;
import com.meltara.common.file.RemoteFileHelper;
import com.meltara.common.file.SFTPFileClient;
import com.meltara.common.file.bean.ServerConfigBean;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.utilities.CommonUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

/**
 * The command class for push/pull files using FTP or SFTP. It has commands
 * 1.SendFileToServer - Pull specific file from client and send it to server. 
 * 2. MarkProcessed - Mark the file as processed.
 *
 */
public class FileSendCmdGroup implements BaseCommand {

    public static Logger logger = Logger.getLogger(FileSendCmdGroup.class);

    /**Command name details*/
    public static final String CMD_SENDFILETOSERVER = "SendFileToServer";
    /** Command name to mark a file as processed */
    public static final String CMD_MARK_PROCESSED = "MarkProcessed";

    /**
     * Initialize method
     */
    public void init() throws Exception {

    }

    /**
     * @see com.meltara.common.base.BaseCommand#executeCommand(com.meltara.common.base.CommandContext)
     */
    public void executeCommand(CommandContext pCommandContext) throws Exception {
        // Called correct command based upon command name.
        if (CMD_SENDFILETOSERVER.equals(pCommandContext.getCommandName())) {
            sendFileToServer(pCommandContext);
        } else if (CMD_MARK_PROCESSED.equals(pCommandContext.getCommandName())) {
            markProcessed(pCommandContext);
        }
    }

    /**
     * Reads the file from the path registered under the source key
     * and sends it to the server configured for it.
    * @param pCommandContext
    * @throws Exception
    */
    private void sendFileToServer(CommandContext pCommandContext) throws Exception {
        CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
        pCommandContext.getCommandResponse();
        String lFileName = lCommandRequest.getParameter("file");
        String lSrcPathKey = lCommandRequest.getParameter("srckey");
        // File key used to look up the server settings
        String lFileKey = lCommandRequest.getParameter("filekey");
        boolean lDeleteSource = "Y".equals(lCommandRequest.getParameter("delsrc"));
        logger.info("file : " + lFileName + " :: " + " srckey : " + lSrcPathKey);
        if (!CommonUtilities.hasValue(lFileName))
            throw new CommandException("Missing file");
        if (!CommonUtilities.hasValue(lSrcPathKey))
            throw new CommandException("Missing srckey");
        if (!isWithinBase(lFileName))
            throw new CommandException("Invalid file");
        // Strip File Name Without Path
        String lFileNameWithouPath = lFileName.substring(lFileName.lastIndexOf("/") + 1, lFileName.length());
        String lFileType = "";
        ServerConfigBean lServerConfigBean = RemoteFileHelper.getServerConfigBeanToPushFile(lFileNameWithouPath,
                lFileKey);
        if (!CommonUtilities.hasValue(lServerConfigBean.getHost()))
            throw new CommandException("File transfer settings not found.");
        // Retrieve the source key detail
        String lSrcFilePath = RegistryHelper.getInstance().getString(lSrcPathKey);
        String lSrcFile = lSrcFilePath + new File(lFileName);
        logger.info("SrcFile : - " + lSrcFile);
        boolean lSuccess = false; // Flag to update the file sending status
        if (ServerConfigBean.MODE_SFTP.equalsIgnoreCase(lServerConfigBean.getMode())) {
            logger.info("Sending File using SFTP");
            SFTPFileClient lSFTPFileClient = new SFTPFileClient(lServerConfigBean);
            lSuccess = lSFTPFileClient.sendFileThroughSFTP(lSrcFile, null, lDeleteSource);
        } else {
            logger.info("Sending File using FTP");
            FTPFileClient lFtpFileClient = new FTPFileClient(lServerConfigBean);
            lSuccess = lFtpFileClient.sendFileThroughFTP(lSrcFile, null, lDeleteSource);
        }
        if (!lSuccess) {
            throw new CommandException("File send failed.");
        } else {
            StringBuffer lResponse = new StringBuffer();
            // Send response as file is sent successfully
            lResponse.append(0).append("|");
            lResponse.append("|");
            lResponse.append(0).append("~");
            pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
        }
    }

    /**
     * Moves the input file to the given destination, which must lie inside the source folder, or to <dir of input file>/processed path.
    * @param pCommandContext
    * @throws Exception
    */
    private void markProcessed(CommandContext pCommandContext) throws Exception {
        CommandRequest lCommandRequest = pCommandContext.getCommandRequest();
        pCommandContext.getCommandResponse();
        String lFileName = lCommandRequest.getParameter("file");
        String lSrcPathKey = lCommandRequest.getParameter("srckey");
        String lDestinationPath = lCommandRequest.getParameter("destpath");

        logger.info("file : " + lFileName + " :: " + " srckey : " + lSrcPathKey);

        //Validate required parameters
        if (!CommonUtilities.hasValue(lFileName)) 
            throw new CommandException("Missing file");
        if (!CommonUtilities.hasValue(lSrcPathKey))
            throw new CommandException("Missing srckey");
        if (!isWithinBase(lFileName))
            throw new CommandException("Invalid file");

        // Remove file path and gets only file name.
        String lFileNameWithouPath = lFileName.substring(lFileName.lastIndexOf("/") + 1, lFileName.length());
        String lFileType = "";

        // Server settings are looked up by file name only.
        ServerConfigBean lServerConfigBean = RemoteFileHelper.getServerConfigBeanToPushFile(lFileNameWithouPath);
        if (!CommonUtilities.hasValue(lServerConfigBean.getHost()))
            throw new CommandException("File transfer settings not found.");
        // Retrieve the source key detail
        String lSrcFilePath = RegistryHelper.getInstance().getString(lSrcPathKey);
        String lSrcFile = lSrcFilePath + new File(lFileName);
        logger.info("SrcFile : - " + lSrcFile);
        boolean lSuccess = false;

        File lTmpFile = new File(lSrcFile); // Source file to move
        File lDestination = null;
        if (CommonUtilities.hasValue(lDestinationPath)) {
            lDestination = new File(lDestinationPath);
            // The destination must stay inside the source folder
            if (!lDestination.getCanonicalFile().toPath().startsWith(new File(lSrcFilePath).getCanonicalFile().toPath()))
                throw new CommandException("Invalid destpath");
            //Create all parent directories.
            File lParent = lDestination.getParentFile();
            if (lParent != null)
                lParent.mkdirs();
            if (lDestination.isDirectory()) { // if destination is dir, appending file name
                lDestination = new File(lDestinationPath + File.separator + lTmpFile.getName());
            }
        } else {
            //Create new processed folder on source and move the input in it.
            String lDestPath = lTmpFile.getAbsolutePath().substring(0, lTmpFile.getAbsolutePath().lastIndexOf(File.separator));
            lDestPath = lDestPath + File.separator + "processed";
            lDestination = new File(lDestPath);
            new File(lDestPath).mkdirs();
            if (lDestination.isDirectory()) { // if destination is dir, appending file name
                lDestination = new File(lDestPath + File.separator + lTmpFile.getName());
            }
        }
        if (null != lDestination) {
            // Try with rename else copy and delete
            boolean lFlag = lTmpFile.renameTo(lDestination);
            if (!lFlag) {
                lFlag = copyfile(lTmpFile, lDestination);
                if (!lFlag)
                    throw new CommandException("File move failed.");
            }
        }
        // A file moved onto itself (destpath is its own folder) is kept
        if (lTmpFile.exists() && !lTmpFile.getCanonicalFile().equals(lDestination.getCanonicalFile()))
            lTmpFile.delete();
        StringBuffer lResponse = new StringBuffer();
        // Send success response
        lResponse.append(0).append("|");
        lResponse.append("|");
        lResponse.append(0).append("~");
        pCommandContext.getCommandResponse().setResponseText(lResponse.toString());
    }

    // Checks that the file name, appended to its source folder, does not leave that folder
    private static boolean isWithinBase(String pFileName) {
        Path lPath = Paths.get(pFileName);
        if (lPath.getRoot() != null) {
            lPath = lPath.getRoot().relativize(lPath);
        }
        lPath = lPath.normalize();
        return !lPath.startsWith("..");
    }

    //File copy
    private boolean copyfile(File pSource, File pDestination) {
        boolean lSuccess = true;
        try {

            try (InputStream in = new FileInputStream(pSource);
                    OutputStream out = new FileOutputStream(pDestination)) {
                byte[] buf = new byte[1024];
                int len;
                //read from IS and write to OS
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            System.out.println("File copied.");
        } catch (Exception ex) {
            lSuccess = false;
        }
        return lSuccess;
    }

    /**
     * @see com.meltara.common.base.BaseCommand#isLoginRequired(com.meltara.common.base.CommandContext)
     */
    public boolean isLoginRequired(CommandContext pCommandContext) {
        return false;
    }

    /**
     * @see com.meltara.common.base.BaseCommand#isTransactionRequired(com.meltara.common.base.CommandContext)
     */
    public boolean isTransactionRequired(CommandContext pCommandContext) {
        return false;
    }

}
