/*
 * Sends email through a local GreenMail SMTP server and SMS through a local gateway, using copies
 * of the shipped settings files rewritten to point at the test ports. settings makes each copy
 * reachable through the thread's context class loader, and each test calls it before asking for
 * the sender by that file name. The email test covers a classpath template, a template stored in
 * the TEMPLATES table, database errors reported as SQLException, and a recipient list with a
 * malformed address; the SMS test covers a template and a plain message sent to two numbers.
 */
package com.meltara.common.messaging;

import com.meltara.JavaPeer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.meltara.common.utilities.DBHelper;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import stubs.SmsGatewayStub;

class MessageSenderTest {

	/**
	 * Copies a shipped settings file under pNewName with pReplace pairs applied, into a folder the
	 * sender threads started from this thread find through the context class loader.
	 */
	private static void settings(String pShipped, String pNewName, String... pReplace) throws Exception {
		String lText = new String(MessageSenderTest.class.getClassLoader().getResourceAsStream(pShipped).readAllBytes(), StandardCharsets.UTF_8);
		// pReplace is read in pairs of old and new text, for example 3025 then the GreenMail port;
		// an odd count throws ArrayIndexOutOfBoundsException on the last pair.
		for (int lPtr = 0; lPtr < pReplace.length; lPtr += 2) {
			lText = lText.replace(pReplace[lPtr], pReplace[lPtr + 1]);
		}
		Path lFolder = Files.createTempDirectory("settings");
		Files.writeString(lFolder.resolve(pNewName), lText);
		// Each call wraps the current context loader, so files written by earlier calls stay
		// visible through the parent chain.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {lFolder.toUri().toURL()},
			Thread.currentThread().getContextClassLoader()));
	}

	@Test
	void emailFromClasspathAndDatabaseTemplatesReachesSmtp() throws Exception {
		int lPort = JavaPeer.freePort();
		// GreenMail listens for SMTP on a free loopback port, which replaces 3025 in the copied
		// settings.
		GreenMail lGreenMail = new GreenMail(new ServerSetup(lPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		lGreenMail.start();
		String lKey = "MessageSenderTest" + System.nanoTime() + ".json";
		try {
			settings("EmailSettings.json", "MessageSenderTestEmail.json", "3025", "" + lPort);
			// This copy also turns "file" into "db"; it is the one used below with the template
			// stored under lKey.
			settings("EmailSettings.json", "MessageSenderTestEmailDb.json", "3025", "" + lPort, "\"file\"", "\"db\"");
			// stored twice: the first save inserts, the second updates
			TemplateHelper.saveTemplateToDB(lKey, "{\"subject\": \"old\"}");
			TemplateHelper.saveTemplateToDB(lKey, "{\"subject\": \"Db {{otp}}\", \"body\": \"From TEMPLATES\"}");
			// a template the database refuses (a key longer than TKEY) is reported
			assertThrows(SQLException.class, () -> TemplateHelper.saveTemplateToDB("x".repeat(300), "{}"));

			Map<String, Object> lData = new HashMap<String, Object>();
			lData.put("to", "user@localhost");
			lData.put("subject", "OTP");
			lData.put("otp", "123456");
			EmailSender.getInstance("MessageSenderTestEmail.json").addMessage("otpemail.json", lData);
			// waitForIncomingEmail waits for a total count (1 here, 2 later), up to 20 seconds
			// each time.
			assertTrue(lGreenMail.waitForIncomingEmail(20000, 1));
			MimeMessage lMessage = lGreenMail.getReceivedMessages()[0];
			assertEquals("OTP", lMessage.getSubject());
			assertEquals("Your Meltara one-time password is 123456.", GreenMailUtil.getBody(lMessage));
			assertEquals("[user@localhost]", Arrays.toString(lMessage.getAllRecipients()));
			// a scheduled message the database refuses (a type longer than MDType) is reported
			try (Connection lConnection = DBHelper.getInstance().getConnection()) {
				EmailSender lSender = EmailSender.getInstance("MessageSenderTestEmail.json");
				assertThrows(SQLException.class, () -> lSender.addScheduledMessage(lConnection, "EMAIL-LATER", 1L, "otpemail.json", lData, lKey));
			}

			// a malformed address in the list is dropped, the good one still gets the mail
			lData.put("to", List.of("other@localhost", "broken@@localhost"));
			EmailSender.getInstance("MessageSenderTestEmailDb.json").addMessage(lKey, lData);
			assertTrue(lGreenMail.waitForIncomingEmail(20000, 2));
			// The stored template's {{otp}} becomes 123456, giving Db 123456, which also shows
			// that the second save replaced the old subject.
			assertEquals("Db 123456", lGreenMail.getReceivedMessages()[1].getSubject());
			assertEquals("[other@localhost]", Arrays.toString(lGreenMail.getReceivedMessages()[1].getAllRecipients()));
		} finally {
			lGreenMail.stop();
			// Only the row under the test key is removed; the 300-character key was refused and
			// never stored.
			try (Connection lConnection = DBHelper.getInstance().getConnection();
					PreparedStatement lStatement = lConnection.prepareStatement("DELETE FROM TEMPLATES WHERE TKEY = ?")) {
				lStatement.setString(1, lKey);
				lStatement.executeUpdate();
			}
		}
	}

	@Test
	void smsWithAndWithoutTemplateReachesGateway() throws Exception {
		int lPort = JavaPeer.freePort();
		SmsGatewayStub lGateway = SmsGatewayStub.start(lPort);
		try {
			settings("SMSSettings.json", "MessageSenderTestSMS.json", "8089", "" + lPort);
			SMSSender lSender = SMSSender.getInstance("MessageSenderTestSMS.json");
			Map<String, Object> lData = new HashMap<String, Object>();
			lData.put("mobileNumber", "09000000001");
			lData.put("otp", "654321");
			lSender.addMessage("otpsms.json", lData);
			Map<String, Object> lPlain = new HashMap<String, Object>();
			// A list of two numbers yields two gateway messages, so three are expected in total.
			lPlain.put("mobileNumber", List.of("09000000002", "09000000003"));
			lPlain.put("message", "No template & more");
			// A null template name sends the message text as given.
			lSender.addMessage(null, lPlain);

			List<Map<String, String>> lMessages = lGateway.getMessages();
			// The same list reference is rechecked every 200 ms until it holds three entries or 20
			// seconds pass.
			for (long lEnd = System.currentTimeMillis() + 20000; lMessages.size() < 3 && System.currentTimeMillis() < lEnd; ) {
				Thread.sleep(200);
			}
			assertEquals("{from=Meltara, to=09000000001, text=Your Meltara one-time password is 654321.}", "" + lMessages.get(0));
			assertEquals(3, lMessages.size());
			assertEquals("No template & more", lMessages.get(2).get("text"));
		} finally {
			lGateway.stop();
		}
	}
}
