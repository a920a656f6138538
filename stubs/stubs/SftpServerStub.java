/*
 * Stands in for the outside SFTP (SSH) servers that SFTPFileClient (mode "sftp" of SendFileToServer
 * and RemoteFileHelper.getFileFromRemoteServer) and the SFTPClient polling service send to: Apache
 * MINA SSHD on 127.0.0.1 with the SFTP subsystem, one user signing in by password or by a key listed
 * in an authorized_keys file, and a local directory as the file system root.
 */
package stubs;

import java.io.File;
import java.nio.file.Paths;
import java.util.Collections;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class SftpServerStub {

	private final SshServer server;

	/** Starts the server; pPort 0 takes a free port (see getPort()). pAuthorizedKeys may be null. */
	public SftpServerStub(int pPort, String pRoot, String pUser, String pPassword, String pAuthorizedKeys) throws Exception {
		new File(pRoot).mkdirs();
		server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(pPort);
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((pName, pGiven, pSession) -> pUser.equals(pName) && pPassword.equals(pGiven));
		if (pAuthorizedKeys != null) {
			AuthorizedKeysAuthenticator lKeys = new AuthorizedKeysAuthenticator(Paths.get(pAuthorizedKeys));
			server.setPublickeyAuthenticator((pName, pKey, pSession) -> pUser.equals(pName) && lKeys.authenticate(pName, pKey, pSession));
		}
		server.setFileSystemFactory(new VirtualFileSystemFactory(Paths.get(pRoot).toAbsolutePath()));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.start();
	}

	public int getPort() {
		return server.getPort();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** Arguments: [port (2222)] [root folder (/tmp/meltara/sftp)] [user (meltara)] [password (meltara)] [authorized_keys file] */
	public static void main(String[] pArgs) throws Exception {
		SftpServerStub lStub = new SftpServerStub(pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 2222,
				pArgs.length > 1 ? pArgs[1] : "/tmp/meltara/sftp", pArgs.length > 2 ? pArgs[2] : "meltara",
				pArgs.length > 3 ? pArgs[3] : "meltara", pArgs.length > 4 ? pArgs[4] : null);
		System.out.println("SFTP stand-in on 127.0.0.1:" + lStub.getPort());
		Thread.sleep(Long.MAX_VALUE);
	}
}
