package com.meltara;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A main class of the project run in its own JVM (a peer on loopback, as a user would start it),
 * with the test classpath behind pDir, pDir as working directory and its output in pDir/out.log.
 */
public class JavaPeer implements AutoCloseable {

	public final Process process;
	public final File out;

	public JavaPeer(File pDir, String... pArgs) throws Exception {
		pDir.mkdirs();
		out = new File(pDir, "out.log");
		List<String> lCommand = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", pDir.getAbsolutePath() + File.pathSeparator + System.getProperty("java.class.path")));
		lCommand.addAll(Arrays.asList(pArgs));
		process = new ProcessBuilder(lCommand).directory(pDir).redirectErrorStream(true).redirectOutput(out).start();
	}

	public String output() throws Exception {
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Waits up to 30 s for pText in the output and returns the output. */
	public String await(String pText) throws Exception {
		for (int i = 0; i < 300; i++) {
			String lOutput = output();
			if (lOutput.contains(pText)) return lOutput;
			Thread.sleep(100);
		}
		throw new AssertionError("no '" + pText + "' in output:\n" + output());
	}

	@Override
	public void close() {
		process.destroyForcibly();
	}

	public static int freePort() throws Exception {
		try (ServerSocket lSocket = new ServerSocket(0)) {
			return lSocket.getLocalPort();
		}
	}
}
