/*
 * Stands in for the outside FTP server that FTPFileClient talks to (SendFileToServer and
 * RemoteFileHelper.getFileFromRemoteServer with a mode other than "sftp"): Apache FtpServer on
 * 127.0.0.1 with one user whose home folder is a local directory (active mode, as the client uses).
 */
package stubs;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class FtpServerStub {

	private final FtpServer server;

	private final int port;

	/** Starts the server; pPort 0 takes a free port (see getPort()). */
	public FtpServerStub(int pPort, String pHome, String pUser, String pPassword) throws Exception {
		new File(pHome).mkdirs();
		FtpServerFactory lServerFactory = new FtpServerFactory();
		ListenerFactory lListenerFactory = new ListenerFactory();
		lListenerFactory.setServerAddress("127.0.0.1");
		lListenerFactory.setPort(pPort);
		lServerFactory.addListener("default", lListenerFactory.createListener());
		BaseUser lUser = new BaseUser();
		lUser.setName(pUser);
		lUser.setPassword(pPassword);
		lUser.setHomeDirectory(new File(pHome).getAbsolutePath());
		lUser.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		lServerFactory.getUserManager().save(lUser);
		server = lServerFactory.createServer();
		server.start();
		port = ((DefaultFtpServer) server).getListener("default").getPort();
	}

	public int getPort() {
		return port;
	}

	public void stop() {
		server.stop();
	}

	/** Arguments: [port (2121)] [home folder (/tmp/meltara/ftp)] [user (meltara)] [password (meltara)] */
	public static void main(String[] pArgs) throws Exception {
		FtpServerStub lStub = new FtpServerStub(pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 2121,
				pArgs.length > 1 ? pArgs[1] : "/tmp/meltara/ftp", pArgs.length > 2 ? pArgs[2] : "meltara",
				pArgs.length > 3 ? pArgs[3] : "meltara");
		System.out.println("FTP stand-in on 127.0.0.1:" + lStub.getPort());
		Thread.sleep(Long.MAX_VALUE);
	}
}
