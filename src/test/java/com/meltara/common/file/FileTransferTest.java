/*
 * Exercises file transfer against FTP and SFTP servers started in this JVM on free ports. It
 * covers pushing outbox files, moving processed files aside, fetching remote files, and the
 * SFTPClient that watches a folder. Setup adds push and get configurations as extra registry
 * values through BatchRegistryRows, all keyed by TAG, and removes them after every test has run.
 * Each server serves a folder under the JUnit temp directory, so the tests check uploads by
 * reading bytes straight from disk.
 */
package com.meltara.common.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.meltara.BackEnd;
import com.meltara.batch.BatchRegistryRows;
import com.meltara.common.file.sftp.SFTPClient;
import com.meltara.common.registry.RegistryHelper;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.FtpServerStub;
import stubs.SftpServerStub;

class FileTransferTest {

	@TempDir
	static Path dir;

	static BackEnd.Client client;

	static FtpServerStub ftp;

	static SftpServerStub sftp;

	/**
	 * nanoTime makes file patterns, file keys and file names unique to this run.
	 */
	static final String TAG = "transfer" + System.nanoTime();

	/** The local folder of the seeded srckey server.remotefile.outbox. */
	static Path outbox;

	@BeforeAll
	static void start() throws Exception {
		client = BackEnd.client();
		ftp = new FtpServerStub(0, dir.resolve("ftp").toString(), "user", "secret");
		// The private half becomes the authkey of the SFTP get config. The public half is written
		// as the SFTP server's authorized key.
		KeyPair lKey = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
		lKey.writePrivateKey(dir.resolve("id").toString());
		lKey.writePublicKey(dir.resolve("authorized_keys").toString(), TAG);
		sftp = new SftpServerStub(0, dir.resolve("sftp").toString(), "user", "secret", dir.resolve("authorized_keys").toString());
		for (String lFolder : new String[] { "ftp/in", "ftp/out", "sftp/in", "sftp/out" })
			Files.createDirectories(dir.resolve(lFolder));
		// Registry values are '^'-separated key=value pairs, and each config appends the port its
		// server actually bound.
		String lServer = "^host=127.0.0.1^username=user^port=";
		// Both push entries share one file-name pattern and differ only by filekey, which the send
		// command uses to pick one.
		BatchRegistryRows.add("server.remotefile.pushfileconfig", null, "pattern=" + TAG + ".*\\.dat^filekey=" + TAG + "ftp^mode=ftp" + lServer + ftp.getPort() + "^password=secret^path=/in^filetype=binary");
		BatchRegistryRows.add("server.remotefile.pushfileconfig", null, "pattern=" + TAG + ".*\\.dat^filekey=" + TAG + "sftp^mode=SFTP" + lServer + sftp.getPort() + "^password=secret^path=/in");
		BatchRegistryRows.add("server.remotefile.getfileconfig", TAG + "FTP", "mode=ftp" + lServer + ftp.getPort() + "^password=secret^path=/out^filetype=binary");
		BatchRegistryRows.add("server.remotefile.getfileconfig", TAG + "SFTP", "mode=sftp" + lServer + sftp.getPort() + "^authkey=" + dir.resolve("id") + "^path=/out");
		// The folder named by the seeded registry key is created if absent, and tests then drop
		// files into it by name.
		outbox = Files.createDirectories(Path.of(RegistryHelper.getInstance().getString("server.remotefile.outbox")));
	}

	@AfterAll
	static void stop() throws Exception {
		BatchRegistryRows.removeAll();
		ftp.stop();
		sftp.stop();
	}

	static byte[] bytes(int pSize) {
		byte[] lBytes = new byte[pSize];
		// Random content means a byte-for-byte match proves the data was carried across, not just
		// that a file was created.
		new Random().nextBytes(lBytes);
		return lBytes;
	}

	@Test
	void sendFileToServerSendsOverFtpAndSftp() throws Exception {
		byte[] lSmall = bytes(1000);
		Files.write(outbox.resolve(TAG + "a.dat"), lSmall);
		// Without delsrc the source file stays in the outbox after the FTP upload.
		assertEquals("0||0~", client.cmd("SendFileToServer", "file", TAG + "a.dat", "srckey", "server.remotefile.outbox", "filekey", TAG + "ftp"));
		assertArrayEquals(lSmall, Files.readAllBytes(dir.resolve("ftp/in/" + TAG + "a.dat")));
		assertTrue(Files.exists(outbox.resolve(TAG + "a.dat")));

		// A 300 KiB file goes over SFTP with delsrc Y, which moves the source into the outbox's
		// processed folder.
		byte[] lBig = bytes(300 * 1024);
		Files.write(outbox.resolve(TAG + "b.dat"), lBig);
		assertEquals("0||0~", client.cmd("SendFileToServer", "file", TAG + "b.dat", "srckey", "server.remotefile.outbox", "filekey", TAG + "sftp", "delsrc", "Y"));
		assertArrayEquals(lBig, Files.readAllBytes(dir.resolve("sftp/in/" + TAG + "b.dat")));
		assertFalse(Files.exists(outbox.resolve(TAG + "b.dat")));
		assertArrayEquals(lBig, Files.readAllBytes(outbox.resolve("processed/" + TAG + "b.dat")));

		// Failure cases: an unknown filekey, a source file that does not exist, and a name that
		// climbs out of the source folder with "../".
		assertEquals("1|File transfer settings not found.", client.cmd("SendFileToServer", "file", TAG + "a.dat", "srckey", "server.remotefile.outbox", "filekey", TAG + "none"));
		assertEquals("1|File send failed.", client.cmd("SendFileToServer", "file", TAG + "gone.dat", "srckey", "server.remotefile.outbox", "filekey", TAG + "sftp"));
		assertEquals("1|Invalid file", client.cmd("SendFileToServer", "file", "../" + TAG + "a.dat", "srckey", "server.remotefile.outbox"));
	}

	@Test
	void markProcessedMovesTheFileAside() throws Exception {
		Files.write(outbox.resolve(TAG + "m.dat"), bytes(10));
		Files.write(outbox.resolve(TAG + "n.dat"), bytes(10));
		// A destpath beneath a regular file cannot be made, so the move fails and m.dat stays. The
		// next call has no destpath and moves it into processed.
		assertEquals("1|File move failed.", client.cmd("MarkProcessed", "file", TAG + "m.dat", "srckey", "server.remotefile.outbox", "destpath", outbox.resolve(TAG + "m.dat/x").toString()));
		assertEquals("0||0~", client.cmd("MarkProcessed", "file", TAG + "m.dat", "srckey", "server.remotefile.outbox"));
		assertTrue(Files.exists(outbox.resolve("processed/" + TAG + "m.dat")));
		// A destpath outside the outbox is refused and nothing is written there. A nested path
		// inside the outbox is accepted, and its new folder is created.
		assertEquals("1|Invalid destpath", client.cmd("MarkProcessed", "file", TAG + "n.dat", "srckey", "server.remotefile.outbox", "destpath", dir.resolve("done/n.dat").toString()));
		assertFalse(Files.exists(dir.resolve("done/n.dat")));
		assertEquals("0||0~", client.cmd("MarkProcessed", "file", TAG + "n.dat", "srckey", "server.remotefile.outbox", "destpath", outbox.resolve(TAG + "done/n.dat").toString()));
		assertTrue(Files.exists(outbox.resolve(TAG + "done/n.dat")));
		assertFalse(Files.exists(outbox.resolve(TAG + "n.dat")));
		Files.write(outbox.resolve(TAG + "o.dat"), bytes(10));
		// Using the outbox itself as destpath leaves the file where it was.
		assertEquals("0||0~", client.cmd("MarkProcessed", "file", TAG + "o.dat", "srckey", "server.remotefile.outbox", "destpath", outbox.toString()));
		assertTrue(Files.exists(outbox.resolve(TAG + "o.dat")));
		// m.xyz does not fit the registered TAG.*\.dat pattern, and no settings are found for it.
		assertEquals("1|File transfer settings not found.", client.cmd("MarkProcessed", "file", TAG + "m.xyz", "srckey", "server.remotefile.outbox"));
	}

	@Test
	void remoteFilesAreFetchedOverFtpAndOverSftpWithAKey() throws Exception {
		byte[] lFtp = bytes(200 * 1024);
		byte[] lSftp = bytes(200 * 1024);
		// The files are stored as In.DAT but asked for as in.dat, so the fetch has to match names
		// regardless of case.
		Files.write(dir.resolve("ftp/out/In.DAT"), lFtp);
		Files.write(dir.resolve("sftp/out/In.DAT"), lSftp);
		assertArrayEquals(lFtp, RemoteFileHelper.getFileFromRemoteServer(TAG + "FTP", "in.dat").getContents());
		assertArrayEquals(lSftp, RemoteFileHelper.getFileFromRemoteServer(TAG + "SFTP", "in.dat").getContents());
		assertEquals("File (no.dat) not found on server.",
				assertThrows(Exception.class, () -> RemoteFileHelper.getFileFromRemoteServer(TAG + "SFTP", "no.dat")).getMessage());
	}

	@Test
	void sftpClientSendsNewFilesToEachHostAndMovesThemToSuccess() throws Exception {
		// The source tree has a subfolder, which the client is expected to recreate under both the
		// remote destPath and the success folder.
		Path lOut = Files.createDirectories(dir.resolve("scout/sub"));
		Files.createDirectories(dir.resolve("sftp/sc"));
		byte[] lBig = bytes(150 * 1024);
		Files.write(lOut.resolve("b.csv"), lBig);
		Files.write(dir.resolve("scout/skip.tmp"), bytes(10));
		// Config: polling frequency 1, whitelist of .csv only, and one host with password login
		// uploading into /sc under the SFTP server root.
		Files.writeString(dir.resolve("sftpclient.json"), "{\"frequency\": 1, \"config\": [{\"srcPath\": \"" + dir.resolve("scout")
				+ "\", \"success\": \"" + dir.resolve("scok") + "\", \"type\": \"white\", \"extensions\": \".csv\", \"hosts\": [{\"ip\": \"127.0.0.1\", \"port\": "
				+ sftp.getPort() + ", \"user\": \"user\", \"password\": \"secret\", \"destPath\": \"/sc\"}]}]}");
		ClassLoader lLoader = Thread.currentThread().getContextClassLoader();
		// The context loader is swapped only around getInstance. The replacement sees just the
		// temp directory and has a null parent, so the sftpclient.json lookup finds the file
		// written above.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toUri().toURL() }, null));
		try {
			SFTPClient.getInstance();
		} finally {
			Thread.currentThread().setContextClassLoader(lLoader);
		}
		try {
			// Polls up to 100 times at 200 ms, about 20 s, until the file reaches the success
			// folder. dropInstance runs even if the wait is cut short.
			for (int i = 0; i < 100 && !Files.exists(dir.resolve("scok/sub/b.csv")); i++)
				Thread.sleep(200);
		} finally {
			SFTPClient.dropInstance();
		}
		assertArrayEquals(lBig, Files.readAllBytes(dir.resolve("sftp/sc/sub/b.csv")));
		assertArrayEquals(lBig, Files.readAllBytes(dir.resolve("scok/sub/b.csv")));
		assertFalse(Files.exists(lOut.resolve("b.csv")));
		// skip.tmp is not a .csv, so it is neither uploaded nor moved.
		assertTrue(Files.exists(dir.resolve("scout/skip.tmp")));
		assertFalse(Files.exists(dir.resolve("sftp/sc/skip.tmp")));
	}
}
