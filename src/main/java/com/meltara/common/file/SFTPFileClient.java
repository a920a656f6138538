/*
 * Connects to an SFTP server described by a ServerConfigBean to read, upload or list remote files.
 * Each public transfer method follows the same sequence: build a fresh session with getSSHSession,
 * connect it, open and connect an sftp channel, optionally cd into the configured path, do the
 * work, then disconnect the channel and the session in a finally block. Uploads pass an
 * SftpProgressMonitor whose end() sets the shared fileTransferCompleted field; the field is
 * cleared before each put and read afterwards to decide success. Listing returns paths with '^' in
 * place of '/', the same mapping used by encodeFilePath and decodeFilePath, and keeps non-TREDS
 * callers inside their entity folder.
 */
package com.meltara.common.file;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;
import com.meltara.common.file.bean.BaseFileFolderBean;
import com.meltara.common.file.bean.ServerConfigBean;
import com.meltara.common.file.sftp.SSHUserInfo;
import com.meltara.common.utilities.CommonUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

@SuppressWarnings({ "unchecked", "unused", "rawtypes" })


public class SFTPFileClient
{
  public static Logger logger = Logger.getLogger(SFTPFileClient.class);

  private String host;  

  private String proxyHost;

  private int port;

  private int proxyPort;

  private String userName;

  private String proxyUser;

  private String passWord;

  private String proxyPassword;

  // Remote directory used by cd before reading or uploading; list reads it only for the
  // DEFAULTFOLDER request.
  private String filePath;

  private String fileType;

  private String fileKey;

  // When not null, passed to JSch.addIdentity as a private key file, alongside the password if one
  // is also set.
  private String authKey;

  private String mode;

  // Set true only by the end() callback of the upload monitors; each upload resets it right before
  // put, so it describes only the latest transfer made by this instance.
  private boolean fileTransferCompleted = false;

  // Copies every connection setting from the bean once, so later changes to the bean do not reach
  // this client.
  public SFTPFileClient(ServerConfigBean pServerConfigBean)
  {
    host = pServerConfigBean.getHost();
    port = pServerConfigBean.getPort();
    userName = pServerConfigBean.getUserName();
    passWord = pServerConfigBean.getPassword();
    proxyHost = pServerConfigBean.getProxyHost();
    proxyPort = pServerConfigBean.getProxyPort();
    proxyUser = pServerConfigBean.getProxyUserName();
    proxyPassword = pServerConfigBean.getProxyPassword();
    filePath = pServerConfigBean.getPath();
    fileType = pServerConfigBean.getFileType();
    fileKey = pServerConfigBean.getFileKey();
    authKey = pServerConfigBean.getAuthKey();
    mode = pServerConfigBean.getMode();
  }

  // Returns the full contents of the first remote entry whose name equals pFile ignoring case, or
  // null when nothing matches. Errors are printed and rethrown only after the channel and session
  // are closed.
  public byte[] readFileFromServer(String pFile) throws Exception
  {
    byte[] lFileContents = null;
    Session lSession = null;
    ChannelSftp lSftpChannel = null;

    logger.info("host : " + host + " port : " + port + " userName : " + userName);

    try
    {
      lSession = getSSHSession();
      lSession.connect();

      Channel lChannel = lSession.openChannel("sftp");

      lChannel.connect();
      logger.info("SFTP Channel Connected");

      lSftpChannel = (ChannelSftp) lChannel;
      
      if (lSftpChannel.isConnected())
      {
        if (CommonUtilities.hasValue(filePath))
        {
          // The later ls of "." and get by bare name both resolve against this directory, so the
          // lookup and the download use the same folder.
          lSftpChannel.cd(filePath);
        }

        Vector lSFTPFiles = lSftpChannel.ls(".");
        
        for (int lPtr = 0; lPtr < lSFTPFiles.size(); lPtr++)
        {
          LsEntry lSftpFile = (LsEntry) lSFTPFiles.get(lPtr);

          try
          {
            // Case is ignored, so a request for "report.csv" matches "REPORT.CSV"; the break means
            // the first match in listing order wins.
            if (pFile.toUpperCase().equals(lSftpFile.getFilename().toUpperCase()))
            {
              logger.info("Found file on server :: file name - " + pFile + " : sftp file name - : " + lSftpFile.getFilename());

              InputStream lInputStream = lSftpChannel.get(lSftpFile.getFilename());

              ByteArrayOutputStream lByteArrayOutputStream = new ByteArrayOutputStream();
              // The 1 MiB buffer only sets the read chunk size; the whole file still accumulates
              // in memory before it is returned.
              byte[] bytes = new byte[1024 * 1024];
              int read;
              try
              {
                while ((read = lInputStream.read(bytes)) != -1)
                {
            	    lByteArrayOutputStream.write(bytes, 0, read);
                }
              }
              finally
              {
                lInputStream.close();
              }

              lFileContents = lByteArrayOutputStream.toByteArray();
              break;
            }
          }

          catch (Exception pException)
          {
            logger.info("Error while reading file from remote server.");
            pException.printStackTrace();
            // Rethrown to the outer catch, which prints the trace again and rethrows to the
            // caller.
            throw pException;
          }
        }
      }
    }

    catch (Exception pException)
    {
      pException.printStackTrace();
      throw pException;
    }
    finally
    {
      // Each guard skips objects that were never assigned; for example, if session connect throws,
      // only the session is disconnected.
      if (lSftpChannel != null)
      {
        lSftpChannel.disconnect();
      }
      if (lSession != null)
      {
        lSession.disconnect();
      }
      logger.info("SFTP Channel Disconnected");
    }
    return (lFileContents);
  }

  /**
   * This method is used to send file to sftp server
   */
  public boolean sendFileStreamThroughSFTP(String pFileName, String pFileData) throws Exception
  {
    // Failures in this method are logged and not thrown, so the caller sees a failure only as a
    // false return. True requires the monitor to have reported end().
    boolean lSuccess = false;
    Session lSession = null;
    ChannelSftp lSftpChannel = null;

    logger.info("host : " + host + " port : " + port + " userName : " + userName);

    try
    {
      lSession = getSSHSession();
      lSession.connect();

      Channel lChannel = lSession.openChannel("sftp");
      lChannel.connect();
      logger.info("SFTP Channel Connected");

      lSftpChannel = (ChannelSftp) lChannel;
      if (lSftpChannel.isConnected())
      {

        try
        {
          // getBytes() uses the JVM default charset, so the bytes sent for non-ASCII text depend
          // on that setting.
          ByteArrayInputStream lInputStream = new ByteArrayInputStream(pFileData.getBytes());
          
          if (CommonUtilities.hasValue(filePath))
          {
            lSftpChannel.cd(filePath);
          }

          SftpProgressMonitor lMonitor = new SftpProgressMonitor()
          {
            public void init(int op, String src, String dest, long max)
            {
              logger.info("File transfer begin..");
            }

            public boolean count(long count)
            {
              return true;
            }

            public void end()
            {
              logger.info("File transfer completed..");
              fileTransferCompleted = true;
            }
          };
          
          // Reset just before put so that a true left over from an earlier upload on this instance
          // cannot mark this one as successful.
          fileTransferCompleted = false;
          
          // OVERWRITE replaces any remote file of the same name in the current remote directory.
          lSftpChannel.put(lInputStream, pFileName, lMonitor, ChannelSftp.OVERWRITE);
          lInputStream.close();

          if (fileTransferCompleted)
          {
        	  lSuccess = true;
        	  logger.info("sendFileStreamThroughSFTP : SFTP File send success.");
          }
          
        }

        catch (Exception pException)
        {
          logger.info("sendFileStreamThroughSFTP : Error while sftp file to remote server : " + pFileName);
          pException.printStackTrace();
        }
      }
    }

    catch (Exception pException)
    {
      pException.printStackTrace();
    }
    finally
    {
      if (lSftpChannel != null)
      {
        lSftpChannel.disconnect();
      }
      if (lSession != null)
      {
        lSession.disconnect();
      }
      logger.info("SFTP Channel Disconnected");
    }
    return (lSuccess);
  }

  /**
   * Sends a file, or every file of a directory, to the sftp server and
   * optionally moves the sent source files to the destination path.
   */
  public boolean sendFileThroughSFTP(String pFile, String pDestPath, boolean pDeleteSource) throws Exception
  {
    // Becomes true only when every listed file has been put without an exception. With three files
    // where the second fails, lSentCount ends at 2 and the result stays false. An empty directory
    // also returns false because the loop never runs.
    boolean lSuccess = false;
    Session lSession = null;
    ChannelSftp lSftpChannel = null;
    logger.info("host : " + host + " port : " + port + " userName : " + userName);

    try
    {
      lSession = getSSHSession();
      lSession.connect();

      Channel lChannel = lSession.openChannel("sftp");
      lChannel.connect();
      logger.info("SFTP Channel Connected");

      lSftpChannel = (ChannelSftp) lChannel;
      
      File[] lListOfFiles = null;
      File lFile = new File(pFile);
      // A directory contributes only its direct regular files, with no recursion. Any other path,
      // even a missing one, is treated as a single file and fails at FileInputStream within that
      // file's own catch.
      if (lFile.isDirectory())
      {
        lListOfFiles = lFile.listFiles(File::isFile);
      }
      else
      {
        lListOfFiles = new File[1];
        lListOfFiles[0] = lFile;
      }

      if (lSftpChannel.isConnected())
      {
        int lSentCount = 0;
        for (int lPtr = 0; lPtr < lListOfFiles.length; lPtr++)
        {
          try
          {
            File lTmpFile = lListOfFiles[lPtr];

            File lDestination = null;
            // With pDestPath, parent folders are created first. If pDestPath is an existing
            // directory, the file keeps its name inside it; otherwise pDestPath is the full target
            // name.
            if (CommonUtilities.hasValue(pDestPath))
            {
              lDestination = new File(pDestPath);
              if (lDestination.getParentFile() != null)
                lDestination.getParentFile().mkdirs(); //if path not exist
              if (lDestination.isDirectory())
              {
                lDestination = new File(pDestPath + File.separator + lTmpFile.getName());
              }
            }
            else
            {
              // Without pDestPath, files go to a "processed" folder beside them, so
              // /data/out/a.txt moves to /data/out/processed/a.txt.
              String lDestPath = lTmpFile.getAbsolutePath().substring(0, lTmpFile.getAbsolutePath().lastIndexOf(File.separator));

              lDestPath += (File.separator + "processed");

              lDestination = new File(lDestPath);
              new File(lDestPath).mkdirs();
              if (lDestination.isDirectory())
              {
                lDestination = new File(lDestPath + File.separator + lTmpFile.getName());
              }
            }
            
            FileInputStream lFileInputStream = null;
            
            // Each file is uploaded into the configured remote directory under its local name.
            if (CommonUtilities.hasValue(filePath))
            {
              lSftpChannel.cd(filePath);
            }
            
            SftpProgressMonitor lMonitor = new SftpProgressMonitor()
            {
              public void init(int op, String src, String dest, long max)
              {
                logger.info("File transfer begin..");
              }

              public boolean count(long count)
              {
                return true;
              }

              public void end()
              {
                logger.info("File transfer completed..");
                fileTransferCompleted = true;
              }
            };
            
            // Cleared for each file so that one file's completion cannot count for the next.
            fileTransferCompleted = false;
            lFileInputStream = new FileInputStream(lTmpFile);
            try
            {
              lSftpChannel.put(lFileInputStream, lTmpFile.getName(), lMonitor, ChannelSftp.OVERWRITE);
            }
            finally
            {
              lFileInputStream.close();
            }

            if (fileTransferCompleted)
            {
              // The local move happens only when the transfer finished and pDeleteSource is true.
              // renameTo is tried first, and a byte copy is the fallback when rename returns
              // false.
              if (pDeleteSource)
              {

                //move file from source to destination
                boolean lMoved = true;
                if (lDestination != null)
                {
                  boolean lFlag = lTmpFile.renameTo(lDestination);
                  if (!lFlag)
                  {
                    lFlag = copyfile(lTmpFile, lDestination);
                  }
                  lMoved = lFlag;
                }

                //delete source file
                if (lMoved && lTmpFile.exists())
                {
                  lTmpFile.delete();
                }
              }
            }
            lSentCount++;
            lSuccess = (lSentCount == lListOfFiles.length);
          }

          catch (Exception pException)
          {
            logger.info("Error while sftp file to remote server  " + lListOfFiles[lPtr].getAbsolutePath());
            pException.printStackTrace();
          }

        }
      }
    }

    catch (Exception pException)
    {
      pException.printStackTrace();
    }
    finally
    {
      if (lSftpChannel != null)
      {
        lSftpChannel.disconnect();
      }
      if (lSession != null)
      {
        lSession.disconnect();
      }
      logger.info("SFTP Channel Disconnected");
    }
    return (lSuccess);
  }

  // Returns an unconnected session, so callers must call connect() before opening channels. The
  // key and the password are each added only when non-null, so either one or both can take part in
  // authentication.
  private Session getSSHSession() throws JSchException
  {
    JSch lSSHClient = new JSch();
    if (this.authKey != null)
      lSSHClient.addIdentity(this.authKey);    
    Session lSession = lSSHClient.getSession(userName, host, port);
    UserInfo lUserInfo = new SSHUserInfo();
    lSession.setUserInfo(lUserInfo);
    if (this.passWord != null)
      lSession.setPassword(this.passWord);
    Properties lConfig = new Properties();
    lConfig.put("StrictHostKeyChecking", "no");
    lSession.setConfig(lConfig);  
    return (lSession);
  }

  // Copies the bytes, overwriting pDestination, and returns false if opening, reading, writing or
  // any close throws. The streams are closed on the normal path and again in finally.
  private boolean copyfile(File pSource, File pDestination)
  {
    boolean lSuccess = true;
    InputStream in = null;
    OutputStream out = null;
    try
    {
      in = new FileInputStream(pSource);
      out = new FileOutputStream(pDestination);

      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0)
      {
        out.write(buf, 0, len);
      }
      in.close();
      out.close();
      logger.info("File copied.");
    }
    catch (Exception ex)
    {
      lSuccess = false;
    }
    finally
    {
      try
      {
        if (in != null)
          in.close();
      }
      catch (Exception ex)
      {
        lSuccess = false;
      }
      try
      {
        if (out != null)
          out.close();
      }
      catch (Exception ex)
      {
        lSuccess = false;
      }
    }
    return (lSuccess);
  }
  
  // Lists one remote directory as beans, starting with a "Back" entry unless the directory is the
  // caller's root. Any failure is only logged, so the result may be empty or partial.
  public List<BaseFileFolderBean> list(String pFilePath, String pEntityCode)
  {
    List<BaseFileFolderBean> lList = new ArrayList<BaseFileFolderBean>();
    Session lSession = null;
    ChannelSftp lSftpChannel = null;
    String lFilePath = null;

    logger.info("host : " + host + " port : " + port + " userName : " + userName);

    try
    {
      lSession = getSSHSession();
      lSession.connect();

      Channel lChannel = lSession.openChannel("sftp");
      lChannel.connect();
      logger.info("SFTP Channel Connected");

      lSftpChannel = (ChannelSftp) lChannel;
      if (lSftpChannel.isConnected())
      {
    	  
    	  // DEFAULTFOLDER selects the configured root; for a non-TREDS caller, the entity code is
    	  // appended directly to that root.
    	  if("DEFAULTFOLDER".equals(pFilePath)){ 
    		  pFilePath = "";
    		  lFilePath = this.filePath;
    		  if(!"TREDS".equals(pEntityCode)){
    			  lFilePath = lFilePath + pEntityCode;
    		  }
    	  }else{
    		  // Incoming paths use '^' for '/', so "^ABC^in" becomes "/ABC/in". A non-TREDS caller
    		  // whose path falls outside its entity root gets an empty list.
    		  lFilePath = pFilePath.replace("^", "/");
    		  if(!"TREDS".equals(pEntityCode) && !isEntityPath(lFilePath, pEntityCode)){
    			  return lList;
    		  }
    	  }
          
	    if (CommonUtilities.hasValue(lFilePath))
	    {
	    	lSftpChannel.cd(lFilePath);
	    }

		 Vector lSFTPFiles = lSftpChannel.ls(lFilePath);
		 BaseFileFolderBean lBean = null;
		 String lBaseFilePath = lFilePath;
		 
		 // "Back" is omitted at the caller's root, which is "/ABC" for entity ABC and "/" for
		 // TREDS.
		 if( (!"TREDS".equals(pEntityCode) && !("/"+pEntityCode).equals(lFilePath))  || ("TREDS".equals(pEntityCode) && !"/".equals(lFilePath))){
			 lBean = new BaseFileFolderBean();
			 lBean.setDisplayName("Back");
			 lBean.setName(lFilePath + "/..");
			 lBean.setType(Boolean.TRUE);
			 
			 // Builds the parent path in '^' form: "/ABC/in" has its last slash at 4, giving
			 // "^ABC"; "/ABC" has its only slash at 0, so substring(0,1) gives "/", which becomes
			 // "^".
			 int index = lFilePath.lastIndexOf("/", lFilePath.length());
			 if(index > 0 ){
				 lBean.setPath(lFilePath.substring(0, index).replace("/", "^"));
			 }else{
				 lBean.setPath(lFilePath.substring(0, index + 1).replace("/", "^"));
			 }
			 
			 lList.add(lBean);
		 }
		
		for (int lPtr = 0; lPtr < lSFTPFiles.size(); lPtr++)
		{
		  LsEntry lSftpFile = (LsEntry) lSFTPFiles.get(lPtr);
		  // Reset for each entry, because the slash appended below would otherwise pile up across
		  // iterations.
		  lFilePath = lBaseFilePath;
		
		  try
		  {
			  // Entries are added only for TREDS or when the directory lies under the entity root;
			  // "." and ".." are skipped.
			  if(isEntityPath(lFilePath, pEntityCode) || "TREDS".equals(pEntityCode))
			{
			  if(!".".equals(lSftpFile.getFilename()) && !"..".equals(lSftpFile.getFilename())){
				  // Prevents a double slash at the root: "/" plus "x" gives "/x", while "/ABC"
				  // plus "x" gives "/ABC/x".
				  if(!"/".equals(lFilePath)){
					  lFilePath = lFilePath + "/";
				  }
				  lBean = new BaseFileFolderBean();
				  lBean.setName(lSftpFile.getFilename());
				  lBean.setDisplayName(lSftpFile.getFilename());
				  if(lSftpFile.getAttrs().isDir()){
					  lBean.setType(Boolean.TRUE);
					  lBean.setPath((lFilePath + lSftpFile.getFilename()).replace("/", "^"));
				  }else{
					  lBean.setType(Boolean.FALSE);
					  lBean.setPath((lFilePath + lSftpFile.getFilename()).replace("/", "^"));
				  }
				  if(lBean != null){
					  lList.add(lBean);
				  }
			  }
		  	}
		  }
		
		  catch (Exception pException)
		  {
		    logger.info("Error while reading file from remote server.");
		    pException.printStackTrace();
		  }
		}
      }
    }

    catch (Exception pException)
    {
      pException.printStackTrace();
    }
    finally
    {
      if (lSftpChannel != null)
      {
        lSftpChannel.disconnect();
      }
      if (lSession != null)
      {
        lSession.disconnect();
      }
      logger.info("SFTP Channel Disconnected");
    }
    return (lList);
  }
  
  // True when pPath is "/" plus the code, or lies below it, and has no ".." segment. For ABC,
  // "/ABC/in" passes, while "/ABCD" and "/ABC/../XYZ" fail. Appending "/" lets a trailing ".."
  // such as "/ABC/.." be caught as well.
  private boolean isEntityPath(String pPath, String pEntityCode)
  {
    String lRoot = "/" + pEntityCode;
    return (pPath.equals(lRoot) || pPath.startsWith(lRoot + "/")) && !(pPath + "/").contains("/../");
  }

  // Round-trips with decodeFilePath only for paths without '^', since a literal '^' would decode
  // to '/'.
  public String encodeFilePath(String pFilePath){
	  String lFilePath = pFilePath.replace("/", "^");
	  return lFilePath;
  }
  public String decodeFilePath(String pFilePath){
	  String lFilePath = pFilePath.replace("^", "/");
	  return lFilePath;
  }
  // Sample run that uploads one local file, then moves it into a local folder because
  // pDeleteSource is true.
  public static void main(String[] pArgs) throws Exception
  {
    String lFileData = "123456";
    String lFileName = "Test.txt";
    ServerConfigBean lServerConfigBean = new ServerConfigBean();
    lServerConfigBean.setHost("test.rebex.net");
    lServerConfigBean.setPort(22);
    lServerConfigBean.setUserName("demo");
    lServerConfigBean.setPassword("password");
    
    SFTPFileClient lSFTPFileClient = new SFTPFileClient(lServerConfigBean);
    lSFTPFileClient.sendFileThroughSFTP("D:\\tmp\\tredsdapter\\XP0000018\\out\\GlobalProtect64.msi", "D:\\tmp\\tredsdapter\\XP0000018\\in",true);
  }
}
