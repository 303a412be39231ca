/*
 * Sends mail through MailSender's singleton to a GreenMail SMTP server started fresh for each test
 * and inspects what arrived. Covers plain text to a comma-separated address list with display
 * names, HTML with carbon copies and a file attachment, and malformed addresses, which must make a
 * send return false with nothing delivered. GreenMail keeps one received copy per recipient, so
 * the counts asserted are recipient counts.
 */
package org.dormetra.core.util.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * MailSender against a GreenMail SMTP server on loopback, the one that the test-scoped
 * sendmail.properties names.
 */
public class MailSenderTest {

	/**
	 * Replaced before each test, so the received-message count starts at zero in every test.
	 */
	private GreenMail smtp;

	@Before
	public void startSmtp() {
		// Host and port must match the SMTP settings MailSender reads, or nothing arrives here.
		smtp = new GreenMail(new ServerSetup(13025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
	}

	@After
	public void stopSmtp() {
		smtp.stop();
	}

	@Test
	public void sendsTextToAnAddressList() throws Exception {
		// Two TO addresses give two received copies; "Name <address>" entries are parsed, so
		// display names come through as personal names.
		assertTrue(MailSender.getInstance().sendMailAsText("Admin <admin@site.test>", "Tom <tom@site.test>, ann@site.test", "Hello", "plain body"));

		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(2, received.length);
		MimeMessage m = received[0];
		assertEquals("Hello", m.getSubject());
		assertEquals("Admin", ((InternetAddress) m.getFrom()[0]).getPersonal());
		InternetAddress[] to = (InternetAddress[]) m.getRecipients(Message.RecipientType.TO);
		assertEquals("Tom", to[0].getPersonal());
		assertEquals("ann@site.test", to[1].getAddress());
		assertEquals("plain body", GreenMailUtil.getBody(m).trim());
		assertTrue(m.getContentType().startsWith("text/plain"));
	}

	@Test
	public void sendsHtmlWithCarbonCopiesAndAttachments() throws Exception {
		File file = File.createTempFile("report", ".txt");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write("attached");
		writer.close();
		Hashtable<String, File> files = new Hashtable<String, File>();
		files.put("report.txt", file);

		// One TO and one CC give two copies; the body is multipart, its first part holding the
		// HTML and its second the attachment, named by the map key rather than the temp file name.
		assertTrue(MailSender.getInstance().sendMailAsHtml("Admin", "admin@site.test", new String[] { "Tom" }, new String[] { "tom@site.test" },
				new String[] { "boss@site.test" }, "Report", "<b>see attached</b>", files));

		assertEquals(2, smtp.getReceivedMessages().length);
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("Report", m.getSubject());
		assertEquals("boss@site.test", ((InternetAddress) m.getRecipients(Message.RecipientType.CC)[0]).getAddress());
		Multipart mixed = (Multipart) m.getContent();
		String related = GreenMailUtil.getBody(mixed.getBodyPart(0));
		assertTrue(related, related.contains("text/html") && related.contains("<b>see attached</b>"));
		assertEquals("report.txt", mixed.getBodyPart(1).getFileName());
		assertEquals("attached", GreenMailUtil.getBody(mixed.getBodyPart(1)));
	}

	@Test
	public void sendsTextWithCarbonCopiesAndRejectsBadAddresses() throws Exception {
		// Null sender name and null recipient names are accepted; TO plus CC give two copies, and
		// the HTML send adds a third.
		assertTrue(MailSender.getInstance().sendMailAsText(null, "admin@site.test", null, new String[] { "tom@site.test" },
				new String[] { "boss@site.test" }, "Copy", "text"));
		assertEquals(2, smtp.getReceivedMessages().length);
		assertTrue(MailSender.getInstance().sendMailAsHtml("admin@site.test", "ann@site.test", "Html", "<i>x</i>"));
		assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[2]).contains("<i>x</i>"));

		// A malformed address makes the send return false without throwing, and the count stays at
		// three, so neither valid recipient got a copy.
		assertFalse(MailSender.getInstance().sendMailAsText("admin@site.test", "tom@site.test, <<bad", "x", "y"));
		assertFalse(MailSender.getInstance().sendMailAsHtml("admin@site.test", "tom@@", "x", "y"));
		assertEquals(3, smtp.getReceivedMessages().length);
	}
}
