/*
 * Starts ProxyServer in a separate JVM on a free port, opens TestCmdGUI on the event thread
 * against it, and types a command and a message. Clicking Execute twice must produce two server
 * log lines whose counter goes from 1 to 2. Two reply lines are then written into the server's
 * standard input, and the test waits until the GUI's text area shows both of them, in order.
 */
package com.meltara.common.test;

import static com.meltara.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.*;

import com.meltara.JavaPeer;

import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** TestCmdGUI under Xvfb against a ProxyServer in another JVM. */
public class GuiTestCmdGUITest {

	@Test
	public void sendsCommandAndShowsWhatTheServerSends() throws Exception {
		requireDisplay();
		int lPort = JavaPeer.freePort();
		try (JavaPeer lServer = new JavaPeer(Files.createTempDirectory("cmdserver").toFile(), "com.meltara.common.messaging.ProxyServer", String.valueOf(lPort))) {
			// Waiting for the listening line before opening the GUI keeps its connect from racing
			// the server's start.
			lServer.await("Listening for connections on port : " + lPort);
			edt(() -> TestCmdGUI.main(new String[] { "127.0.0.1", String.valueOf(lPort) }));
			TestCmdGUI lGui = find(TestCmdGUI.class, g -> true);
			// The status label naming host and port shows that the GUI connected before any
			// command is sent.
			find(lGui, JLabel.class, l -> ("Connected 127.0.0.1:" + lPort).equals(l.getText()));

			// The two text fields are told apart only by their vertical position: the one at y 10
			// takes the command, the one at y 40 takes the message.
			JTextField lCommand = find(lGui, JTextField.class, t -> t.getY() == 10);
			JTextField lMessage = find(lGui, JTextField.class, t -> t.getY() == 40);
			// Both fields are set on the event thread, where Swing components are to be changed.
			edt(() -> {
				lCommand.setText("ping");
				lMessage.setText("hello");
			});
			click(button(JButton.class, "Execute"));
			click(button(JButton.class, "Execute"));
			// The number between the command and the message grows with each Execute, so the two
			// clicks are expected as 1 and then 2.
			lServer.await("ProxyServer - ping|1~hello");
			lServer.await("ProxyServer - ping|2~hello");

			// Autoflush makes each println reach the server process at once, without waiting for
			// the stream to fill.
			PrintStream lServerIn = new PrintStream(lServer.process.getOutputStream(), true);
			lServerIn.println("pong|1~world");
			lServerIn.println("pong|2~again");
			// The text area must hold both replies, each followed by a newline, in the order they
			// were written.
			find(lGui, JTextArea.class, a -> a.getText().equals("pong|1~world\npong|2~again\n"));
		}
	}
}
