package com.meltara.common.file.sftp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;
import com.meltara.common.io.ManagedThread;
import com.meltara.common.utilities.CommonUtilities;

import groovy.json.JsonSlurper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**<p>Class Name : SFTPClient.java</p>
 * <p>Description: Class to perform batch FTP operations</p>
 */
public class SFTPClient extends ManagedThread {

    public static Logger logger             = Logger.getLogger ( SFTPClient.class );

    public static final String SETTINGS_JSON = "sftpclient.json";

    public static final String KEY_FREQUENCY = "frequency";
    public static final String KEY_PROXYIP = "proxyip";
    public static final String KEY_PROXYPORT = "proxyport";
    public static final String KEY_CONFIG = "config";
    public static final String KEY_EXTENTIONS = "extensions";
    public static final String KEY_TYPE = "type";
    public static final String KEY_SRCPATH = "srcPath";
    public static final String KEY_DESTPATH = "destPath";
    public static final String KEY_SUCCESS = "success";
    public static final String KEY_HOSTS = "hosts";
    public static final String KEY_USER = "user";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_IP = "ip";
    public static final String KEY_PORT = "port";
    public static final String KEY_KEY = "key";

    private static volatile SFTPClient theInstance;

    // Holds the config details agains each src folder
    private HashMap<String, SFTPConfigBean[]> folderWiseConfigs;

    // Holds the list of the Files that have failed to be transferred
    // agains the canonical path of the file
    private Hashtable<String, ArrayList<SFTPConfigBean>> failedFilesMap;

    private int frequency; // The frequency of checking for files

    private String proxyIp;

    private int proxyPort;

    /**
     * <p>Constructor
     * <p>
     * <p>Function Name: SFTPClient
     */
    private SFTPClient () {
        this.initialize ();
    }

    public static SFTPClient getInstance () {
        if ( theInstance == null ) {
            synchronized ( SFTPClient.class ) {
                if ( theInstance == null ) {
                    theInstance = new SFTPClient ();
                    theInstance.newThread ( "sftpcli" );
                }
            }
        }
        return theInstance;
    }

    /**
     *
     * <p>Function Name: dropInstance</p>
     */
    public static void dropInstance () {
        synchronized ( SFTPClient.class ) {
            if ( theInstance != null ) {
                theInstance.stopThread ();
            }
            theInstance = null;
        }
    }

    /**
     * <p>Function Name: initialize</p>
     * <p>Function description: Loads the settings from the JSON resource</p>
     */
    private void initialize() {

        this.folderWiseConfigs = new HashMap<String, SFTPConfigBean[]> ();
        this.failedFilesMap = new Hashtable<String, ArrayList<SFTPConfigBean>> ();

        String lFolder = null;
        String lSuccess = null;

        InputStream lInputStream = Thread.currentThread ().getContextClassLoader ()
            .getResourceAsStream ( SFTPClient.SETTINGS_JSON );
        JsonSlurper lJsonSlurper = new JsonSlurper ();
        Map lMasterConfig = ( Map ) lJsonSlurper.parse ( lInputStream );

        //Set the frequency for the checks
        if ( lMasterConfig.get ( SFTPClient.KEY_FREQUENCY ) != null ) {
            this.frequency = ( Integer ) lMasterConfig.get ( SFTPClient.KEY_FREQUENCY );
        }

        if ( this.frequency <= 0 ) {
            this.frequency = 60;
        }

        if ( lMasterConfig.get ( SFTPClient.KEY_PROXYIP ) != null ) {
            this.proxyIp = ( String ) lMasterConfig.get ( SFTPClient.KEY_PROXYIP );
            this.proxyPort = ( Integer ) lMasterConfig.get ( SFTPClient.KEY_PROXYPORT );
        }

        // Get the config array
        List<Map> lSettings = ( List ) lMasterConfig.get ( SFTPClient.KEY_CONFIG );
        int lCount = lSettings.size ();
        for ( int lPtr = 0; lPtr < lCount; lPtr++ ) {
            Map<String, Object> lSettingMap = lSettings.get ( lPtr );
            lFolder = ( String ) lSettingMap.get ( SFTPClient.KEY_SRCPATH );
            lSuccess = ( String ) lSettingMap.get ( SFTPClient.KEY_SUCCESS );

            List<Map> lHosts = ( List ) lSettingMap.get ( SFTPClient.KEY_HOSTS );

            SFTPConfigBean lConfigs[] = new SFTPConfigBean[ lHosts.size () ];

            String lType = ( String ) lSettingMap.get ( SFTPClient.KEY_TYPE );
            String lExtensions = ( String ) lSettingMap.get ( SFTPClient.KEY_EXTENTIONS );

            // Set the items on SFTPConfigBean
            for ( int lPtrX = 0; lPtrX < lHosts.size (); lPtrX++ ) {
                Map<String, Object> lHostCnf = lHosts.get ( lPtrX );
                lConfigs[ lPtrX ] = new SFTPConfigBean ( lFolder, ( String ) lHostCnf.get ( SFTPClient.KEY_DESTPATH ),
                    lSuccess, lExtensions, lType, ( String ) lHostCnf.get ( SFTPClient.KEY_USER ),
                    ( String ) lHostCnf.get ( SFTPClient.KEY_PASSWORD ),
                    ( String ) lHostCnf.get ( SFTPClient.KEY_IP ),
                    ( Integer ) lHostCnf.get ( SFTPClient.KEY_PORT ),
                    ( String ) lHostCnf.get ( SFTPClient.KEY_KEY ) );
            }
            this.folderWiseConfigs.put ( lFolder, lConfigs );
        }
    }

    @Override
    public boolean initThread () {
        return true;
    }

    @Override
    public void serviceThread () {
        try {
            this.processPendingFiles ();

            Set<String> lKeys = this.folderWiseConfigs.keySet ();
            Iterator<String> lIterator = lKeys.iterator ();

            while ( lIterator.hasNext () ) {
                String lSrcFolder = lIterator.next ();
                SFTPConfigBean lConfigs[] = this.folderWiseConfigs.get ( lSrcFolder );

                if ( lConfigs == null ) {
                    continue;
                }
                File lSrcDirectory = new File ( lSrcFolder );

                // Traverse the directory tree and get all the files as an array at this point
                // This ensures that no new files added will be taken into consideration
                Collection lTmpFiles = FileUtils.listFiles ( lSrcDirectory, null, true );

                // List of valid files that should be moved to the success location in case of
                // successful transfer of the files
                List<File> lValidFiles = new ArrayList<File> ();

                //List of files and they corresponding host details if failed
                // This list is kept differently so that any exception in between that
                // makes way to the catch will not cause this map to be unusable.
                Hashtable<String, ArrayList<SFTPConfigBean>> lFailedMap = new Hashtable<String, ArrayList<SFTPConfigBean>> ();

                String lSuccessPath = null;


                for ( int lPtr = 0; lPtr < lConfigs.length; lPtr++ ) {

                    SFTPConfigBean lSFTPConfigBean = lConfigs[ lPtr ];
                    lSuccessPath = lSFTPConfigBean.getSuccessPath ();

                    Session lSession = null;
                    try {

                        // Create the Session object
                        lSession = getSSHSession ( lSFTPConfigBean );
                        if ( StringUtils.isNotEmpty ( this.proxyIp ) ) {
                            lSession.setProxy ( new ProxyHTTP ( this.proxyIp, this.proxyPort ) );
                        }
                        lSession.connect ();

                        Channel lChannel = lSession.openChannel ( "sftp" );
                        lChannel.connect ();

                        ChannelSftp lSftpChannel = ( ChannelSftp ) lChannel;

                        // Work with Sftp commands now
                        String lDestBasePath = lSFTPConfigBean.getDestPath ();

                        // Change directory on FTP server; if the path is invalid, this will throw an exception.
                        if ( CommonUtilities.hasValue ( lDestBasePath ) ) {
                            lSftpChannel.cd ( lDestBasePath );
                        }

                        Object lFileObjs[] = lTmpFiles.toArray ();

                        // Check if the files are valid and should be transferred
                        for ( int lPtrX = 0; lPtrX < lFileObjs.length; lPtrX++ ) {

                            File lSrcFile = ( File ) lFileObjs[ lPtrX ];
                            if ( this.isValidFile ( lSrcFile, lSFTPConfigBean ) == false ) {
                                logger.debug ( "Ignoring file " + lSrcFile );
                                continue;
                            }
                            if ( lValidFiles.contains ( lSrcFile ) == false ) {
                                lValidFiles.add ( lSrcFile );
                            }

                            if ( this.failedFilesMap.containsKey ( lSrcFile.getCanonicalPath () ) ) {
                                continue;
                            }

                            try {
                                this.doFileTransfer ( lSrcFile, lSftpChannel, lSFTPConfigBean );
                            }
                            catch ( Exception pException ) {
                                // There was a failure for this file for this host and so should be captured in the list for further processing.
                                ArrayList<SFTPConfigBean> lFailedHostList = lFailedMap.get ( lSrcFile.getCanonicalPath () );
                                if ( lFailedHostList == null ) {
                                    lFailedHostList = new ArrayList<SFTPConfigBean> ();
                                    lFailedMap.put ( lSrcFile.getCanonicalPath (), lFailedHostList );
                                }

                                // Add a failure entry for this host details
                                if ( lFailedHostList.contains ( lSFTPConfigBean ) == false ) {
                                    lFailedHostList.add ( lSFTPConfigBean );
                                }
                            }
                        }

                    }
                    catch ( Exception pException ) {
                        logger.debug ( lSFTPConfigBean.getHost () + " :: " + lSFTPConfigBean.getSrcPath (), pException );
                        // If there was an exception at this stage, it is most probably because the host was unavailable
                        // Mark all the files as failed
                        Object lFileObjs[] = lTmpFiles.toArray ();
                        for ( int lPtrX = 0; lPtrX < lFileObjs.length; lPtrX++ ) {
                            File lSrcFile = ( File ) lFileObjs[ lPtrX ];
                            if ( this.isValidFile ( lSrcFile, lSFTPConfigBean ) == false ) {
                                continue;
                            }
                            // put only if the file has not failed already
                            if ( this.failedFilesMap.containsKey ( lSrcFile.getCanonicalPath () ) == false ) {
                                ArrayList<SFTPConfigBean> lFailedHostList = lFailedMap.get ( lSrcFile.getCanonicalPath () );
                                if ( lFailedHostList == null ) {
                                    lFailedHostList = new ArrayList<SFTPConfigBean> ();
                                    lFailedMap.put ( lSrcFile.getCanonicalPath (), lFailedHostList );
                                }

                                if ( lFailedHostList.contains ( lSFTPConfigBean ) == false ) {
                                    lFailedHostList.add ( lSFTPConfigBean );
                                }
                            }
                        }
                    }
                    finally {
                        if ( lSession != null ) {
                            lSession.disconnect ();
                        }
                    }
                }

                // Record all the failed files
                this.failedFilesMap.putAll ( lFailedMap );

                // For the files that were successfully transferred to all the SFTP hosts
                // Move them to the success location
                for ( int lPtrX = 0; lPtrX < lValidFiles.size (); lPtrX++ ) {
                    File lSrcFile = ( File ) lValidFiles.get ( lPtrX );

                    if ( this.failedFilesMap.containsKey ( lSrcFile.getCanonicalPath () ) == false ) {
                        try {
                            String lFilePath = FilenameUtils.getFullPath ( lSrcFile.getCanonicalPath () );
                            String lRelativePath = lFilePath.replace ( lSrcFolder, "" );
                            this.movefile ( lSrcFile.getCanonicalPath (), lSuccessPath + lRelativePath );
                        }
                        catch ( Exception pException ) {
                            logger.debug ( "Err moving file :: " + lSrcFile.getCanonicalPath (), pException );
                        }
                    }
                }
            }
        }
        catch ( Exception pException ) {
            // Capture and display any error cuased during processing
            logger.debug ( "Err", pException );
        }

        // Sleep for few seconds now
        try {
            Thread.sleep ( 1000 * this.frequency );
        }
        catch ( InterruptedException pException ) {
            //Eat up the exception
        }
    }

    /**
     * <p>Function Name: isValidFile</p>
     * <p>Function description: Returns if a file is valid for processing for this particular host or not</p>
     */
    private boolean isValidFile(File pFile, SFTPConfigBean pSFTPConfigBean) {
        try {
            // Check if the file is allowed for transfer: FILTYPE
            String lExtension = FilenameUtils.getExtension ( pFile.getCanonicalPath () );
            boolean lListed = Arrays.asList ( StringUtils.defaultString ( pSFTPConfigBean.getExtensions () ).toLowerCase ().split ( "[^a-z0-9]+" ) ).contains ( lExtension.toLowerCase () );
            // check for valid extensions
            if ( StringUtils.isNotBlank ( pSFTPConfigBean.getExtensions () ) ) {

                // If the config is black and the extension is present, ignore it.
                if ( pSFTPConfigBean.isBlack ()
                    && lListed ) {
                    return false;
                }

                // If the config is black (extension not listed) or the extension is present in the list, accept it
                if ( pSFTPConfigBean.isBlack ()
                    || lListed ) {
                    return true;
                }

                // In case none of the above conditions satisfy, reject it
                return false;
            }

            //Return true, in case there were no extensions mentioned
            return true;
        }
        catch ( IOException pException ) {
            logger.debug ( "Err while getting extension", pException );
        }
        return false;
    } //-- END-isValidFile

    /**
     * <p>Function Name: processPendingFiles</p>
     * <p>Function description: This checks all files in the failed list for transfer
     * and in case of success, moves them to respective success locations</p>
     */
    private void processPendingFiles() {
        Set<String> lSet = this.failedFilesMap.keySet ();
        String[] lKeysArray = lSet.toArray ( new String[0] );
        String[] lKeyList = lKeysArray;
        int lLength = lKeysArray.length;
        for ( int lPtr = 0; lPtr < lLength; lPtr++ ) {
            String lFilePath = lKeyList[ lPtr ];

            File lSrcFile = new File ( lFilePath );
            ArrayList<com.meltara.common.file.sftp.SFTPConfigBean> lServers = this.failedFilesMap.get ( lFilePath );

            if ( lServers == null ) {
                continue;
            }

            ArrayList<com.meltara.common.file.sftp.SFTPConfigBean> lFailedList = new ArrayList<com.meltara.common.file.sftp.SFTPConfigBean> ();

            String lSuccessPath = null;
            //this will use the lastly found  success path
            for ( com.meltara.common.file.sftp.SFTPConfigBean lSFTPConfigBean : lServers ) {

                lSuccessPath = lSFTPConfigBean.getSuccessPath ();
                Session lSession = null;
                try {
                    // Create the Session object
                    lSession = getSSHSession ( lSFTPConfigBean );
                    if ( StringUtils.isNotEmpty ( this.proxyIp ) ) {
                        lSession.setProxy ( new ProxyHTTP ( this.proxyIp, this.proxyPort ) );
                    }
                    lSession.connect ();

                    Channel lChannel = lSession.openChannel ( "sftp" );
                    lChannel.connect ();

                    ChannelSftp lSftpChannel = ( ChannelSftp ) lChannel;
                    int lMode = 0;

                    // Change directory on FTP server; if the path is invalid, this will throw an exception.
                    if ( CommonUtilities.hasValue ( lSFTPConfigBean.getDestPath () ) ) {
                        lSftpChannel.cd ( lSFTPConfigBean.getDestPath () );
                    }

                    this.doFileTransfer ( lSrcFile, lSftpChannel, lSFTPConfigBean );
                }
                catch ( Exception pException ) {
                    // There was a transfer failure
                    if ( lFailedList.contains ( lSFTPConfigBean ) == false ) {
                        lFailedList.add ( lSFTPConfigBean );
                    }
                }
                finally {
                    if ( lSession != null ) {
                        lSession.disconnect ();
                    }
                }
            }

            if ( lFailedList.size () == 0 ) {
                // Move the File as all have been transferred
                try {
                    this.movefile ( lFilePath, lSuccessPath
                        + FilenameUtils.getFullPath ( lFilePath ).replace ( lServers.get ( 0 ).getSrcPath (), "" ) );
                    this.failedFilesMap.remove ( lFilePath );
                }
                catch ( Exception pException ) {
                    logger.debug ( "Err moving file :: " + lFilePath, pException );
                }
            }
            else {
                //Update the list of failed items
                this.failedFilesMap.put ( lFilePath, lFailedList );
            }
        }
    } //-- END-processPendingFiles

    /**
     * <p>Function Name: doFileTransfer</p>
     * <p>Function description: Perform the actual transfer of files with respective checks</p>
     */
    private void doFileTransfer(File pSrcFile, ChannelSftp pSftpChannel, SFTPConfigBean pSFTPConfigBean) throws Exception {
        String lBasePath = pSFTPConfigBean.getSrcPath ();
        String lDestBasePath = pSFTPConfigBean.getDestPath ();

        // Get only path&filename  excluding the lBasePath
        String lFileName = FilenameUtils.getName ( pSrcFile.getCanonicalPath () );
        String lFilePath = FilenameUtils.getFullPath ( pSrcFile.getCanonicalPath () );

        // Just retain the relative path from the base path (that is pSrcFile.getCanonicalPath() - lBasePath)
        String lRelativePath = lFilePath.replace ( lBasePath, "" );
        String lFtpRelPath = lRelativePath.replace ( File.separator, "/" );
        String lCurrWorkingDir = pSftpChannel.pwd ();
        if ( StringUtils.isNotBlank ( lFtpRelPath ) ) {
            changeAndCreateDirs ( pSftpChannel, lFtpRelPath );
            pSftpChannel.cd ( lCurrWorkingDir );
        }

        int lMode = 0;
        SftpProgressMonitor lMonitor = new SSHProgressMonitor ();
        logger.info ( "Putting file " + pSrcFile.getCanonicalPath () + " to " +
            lDestBasePath + lFtpRelPath + lFileName );
        pSftpChannel.put ( pSrcFile.getCanonicalPath (),
            lDestBasePath + lFtpRelPath + lFileName, lMonitor, lMode );
        logger.info ( "Success file " + pSrcFile.getCanonicalPath () + " to " +
            lDestBasePath + lFtpRelPath + lFileName );

    } //-- END-doFileTransfer

    @Override
    public void destroyThread () {
    }

    /**
     * <p>Function Name: changeAndCreateDirs</p>
     * <p>Function description: Used to set the FTP path accross hierachy</p>
     *
     * @param ftpClient
     * @param dirPath
     * @throws SftpException
     */
    private void changeAndCreateDirs(ChannelSftp ftpClient, String dirPath) throws SftpException {
        String[] folders = dirPath.split ( "/" );

        for ( String folder : folders ) {
            if ( folder.length () > 0 ) {
                try {
                    ftpClient.cd ( folder );
                }
                catch ( SftpException e ) {
                    ftpClient.mkdir ( folder );
                    ftpClient.cd ( folder );
                }
            }
        }
    }

    /**
     * <p>Function Name: movefile</p>
     * <p>Function description: Moves file from source to a destination folder and creates intermediary directories if required</p>
     */
    public void movefile(String pSource, String pDestination) throws Exception {
        Path source = Paths.get ( pSource );
        Path destinationDir = Paths.get ( pDestination );
        Files.createDirectories ( destinationDir );
        Path d2 = destinationDir.resolve ( source.getFileName () );

        Files.move ( source, d2, StandardCopyOption.REPLACE_EXISTING );
    } //-- END-movefile

    /**
     * <p>Function Name: getSSHSession</p>
     * <p>Function description: returns the Session object for the host</p>
     */
    public Session getSSHSession(SFTPConfigBean pSFTPConfigBean) throws JSchException {
        // Create a new JSch object
        JSch lSSHClient = new JSch ();

        if ( pSFTPConfigBean.getKey () != null ) {
            lSSHClient.addIdentity ( pSFTPConfigBean.getKey () );
        }

        Session lSession = lSSHClient.getSession ( pSFTPConfigBean.getUser (),
            pSFTPConfigBean.getHost (), pSFTPConfigBean.getPort () );

        UserInfo lUserInfo = new SSHUserInfo ();
        lSession.setUserInfo ( lUserInfo );

        if ( pSFTPConfigBean.getPassword () != null ) {
            lSession.setPassword ( pSFTPConfigBean.getPassword () );
        }

        Properties lConfig = new Properties ();
        lConfig.put ( "StrictHostKeyChecking", "no" );
        lSession.setConfig ( lConfig );

        return lSession;
    } //-- END-getSSHSession

    /**
     * 
     * <p>Function Name: main</p>
     *
     * @param args
     */
    public static void main( String args[] ) {
        SFTPClient.getInstance ();
    }

} //-- END-SFTPClient
