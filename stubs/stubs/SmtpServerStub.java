/*
 * Stand-in for the SMTP server that com.meltara.common.messaging.EmailSender sends through
 * (EmailSettings.json smtpSettings). Starts a GreenMail SMTP server on 127.0.0.1 (port 3025, or
 * args[0]) and prints every mail it receives.
 */
package stubs;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Arrays;

import javax.mail.internet.MimeMessage;

public class SmtpServerStub
{
	public static void main(String[] pArgs) throws Exception
	{
		int lPort = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 3025;
		GreenMail lGreenMail = new GreenMail(new ServerSetup(lPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		lGreenMail.start();
		System.out.println("SMTP stand-in listening on 127.0.0.1:" + lPort);
		int lCount = 0;
		while (true)
		{
			lGreenMail.waitForIncomingEmail(60000, lCount + 1);
			MimeMessage[] lMessages = lGreenMail.getReceivedMessages();
			for (; lCount < lMessages.length; lCount++)
			{
				MimeMessage lMessage = lMessages[lCount];
				System.out.println("Mail from " + Arrays.toString(lMessage.getFrom()) + " to "
					+ Arrays.toString(lMessage.getAllRecipients()) + "\nSubject: " + lMessage.getSubject()
					+ "\n" + GreenMailUtil.getBody(lMessage) + "\n");
			}
		}
	}
}
