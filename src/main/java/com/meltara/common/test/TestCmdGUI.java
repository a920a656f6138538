/*
 * A Swing test window that connects to a TCP server through CommonTCPClient, sends typed command
 * and message pairs, and appends each received message to a log area. The constructor stores the
 * address and builds the form, and the form setup also starts the client thread, so connect and
 * disconnect callbacks update the status label. Pressing Execute formats both text fields into one
 * line with a rising call id and queues it without waiting. Closing the window stops the client
 * thread and ends the process.
 */
package com.meltara.common.test;

import com.meltara.common.io.CommonTCPClient;
import com.meltara.common.io.IClientConnection;
import com.meltara.common.io.IClientConnectionHandler;
import com.meltara.common.io.IMessageListener;

import java.awt.AWTEvent;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class TestCmdGUI extends JFrame implements ActionListener, IMessageListener,
		IClientConnectionHandler {

	private String ip;
	private int port;
	private JTextField txtCmd;
	private JTextField txtMsg;
	private JTextArea logTextArea;
	private JPanel rootPanel;
	private JButton btnExec;
	private JLabel lblMsg;
	private CommonTCPClient clientI;

	/**
	 * Maps a call id (as Long) to its response text; waitFor polls this map until the entry for
	 * its id holds a non-null value.
	 */
	private HashMap calls;
	private int callId = 0;

	/**
	 * Constructor.
	 * 
	 * @param pIp
	 * @param pPort
	 */
	public TestCmdGUI(String pIp, int pPort) {

		ip = pIp;
		port = pPort;

		// Needed so processWindowEvent receives WINDOW_CLOSING and can stop the client.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);

		calls = new HashMap();

		constructForm();

	}

	/**
	 * Constructs form components and initialize properties.
	 */
	private void constructForm() {

		rootPanel = (JPanel) getContentPane();
		// With no layout manager, each component sits exactly at its setBounds rectangle.
		rootPanel.setLayout(null);

		JLabel lLabel = new JLabel("Command");
		lLabel.setBounds(new Rectangle(10, 10, 80, 20));
		rootPanel.add(lLabel);
		txtCmd = new JTextField();
		txtCmd.setBounds(new Rectangle(100, 10, 80, 20));
		rootPanel.add(txtCmd);
		lblMsg = new JLabel("-");
		lblMsg.setBounds(new Rectangle(200, 10, 150, 20));
		rootPanel.add(lblMsg);

		lLabel = new JLabel("Message");
		lLabel.setBounds(new Rectangle(10, 40, 140, 20));
		rootPanel.add(lLabel);
		txtMsg = new JTextField();
		txtMsg.setBounds(new Rectangle(100, 40, 300, 20));
		rootPanel.add(txtMsg);

		btnExec = new JButton("Execute");
		btnExec.addActionListener(this);
		btnExec.setBounds(new Rectangle(10, 65, 80, 20));
		rootPanel.add(btnExec);

		logTextArea = new JTextArea();
		logTextArea.setEditable(false);
		logTextArea.setColumns(60);
		JScrollPane lScrollPane = new JScrollPane(logTextArea);
		lScrollPane.setBounds(new Rectangle(10, 90, 500, 300));
		rootPanel.add(lScrollPane);

		// This window is both message listener and connection handler, so client events call back
		// into onMessageReceived, onClientConnect and onClientDisConnect.
		clientI = new CommonTCPClient(ip, port, this);
		clientI.setClientConnectionHandler(this);
		clientI.newThread("Int");

		this.setVisible(true);

		setSize(500, 400);
	}

	private String execCommand(String pCommand, String pMessage, boolean pWait) {

		// Incremented before use, so the first call sends id 1.
		callId++;

		if (pWait) {
			// A null placeholder is registered only for waiting calls.
			calls.put(new Long(callId), null);
		}

		// For command "ping", message "hello" and id 3 the queued line is "ping|3~hello".
		clientI.addMessage(pCommand + "|" + callId + "~" + pMessage);

		String lResponse = null;

		if (pWait) {
			lResponse = waitFor(callId);
		}

		return lResponse;
	}

	private String waitFor(int pCallId) {

		String lResponse = null;

		Long lCallId = new Long(pCallId);

		// Polls every 100 ms with no timeout, blocking the calling thread until a response
		// appears; interruptions are ignored.
		while ((lResponse = (String) calls.get(lCallId)) == null) {

			try {
				Thread.sleep(100);
			} catch (Exception e) {
				// blank
			}

		}

		// Clear the response for the received call
		lResponse = (String) calls.remove(lCallId);

		return lResponse;

	}

	/**
	 * Action event interface to handle the action listeners.
	 */
	public void actionPerformed(ActionEvent pActionEvent) {

		if (pActionEvent.getSource() == btnExec) {
			// Passes false so the event thread never blocks in waitFor.
			execCommand(txtCmd.getText(), txtMsg.getText(), false);
		}
	}

	/**
	 * Blank impl of the method specified by IMessageListener.
	 * 
	 */
	public void initialize() {

	}

	/**
	 * Impl of the method specified by IMessageListener. This message is called
	 * up by Client listener
	 */
	public void onMessageReceived(String pMessage, IClientConnection pClientConnection) {

		logTextArea.append(pMessage);
		logTextArea.append("\n");
		// Moving the caret to the end keeps the scroll pane showing the newest line.
		logTextArea.setCaretPosition(logTextArea.getDocument().getLength());

	}

	/**
	 * @param pEvent
	 */
	protected void processWindowEvent(WindowEvent pEvent) {

		super.processWindowEvent(pEvent);

		if (pEvent.getID() == WindowEvent.WINDOW_CLOSING) {

			try {
				if (clientI != null) {
					clientI.stopThread();
				}

			} catch (Exception lException) {
				lException.printStackTrace();
			}
			// Runs even when stopping the client threw, so the window always exits on close.
			System.exit(0);
		}

	}

	/**
	 * @param pArgs
	 */
	public static void main(String[] pArgs) {

		String lIp = (pArgs.length > 0 ? pArgs[0] : "127.0.0.1");
		int lPort = (pArgs.length > 1 ? Integer.parseInt(pArgs[1]) : 7000);
		new TestCmdGUI(lIp, lPort);

	}

	/**
	 * Impl of the method specified by IClientConnectionHandler. This message is
	 * called up by Client listener
	 */
	public void onClientConnect(CommonTCPClient pTCPClient) {
		lblMsg.setText("Connected " + ip + ":" + port);
	}

	/**
	 * Impl of the method specified by IClientConnectionHandler. This message is
	 * called up by Client listener
	 */
	public void onClientDisConnect(CommonTCPClient pTCPClient) {
		lblMsg.setText("Disconnected");
	}

}
