/*
 * Checks the sample entry point of Email and the events list read from the settings, using an
 * in-process SMTP server. The sample mail needs its attachment file to exist, so the test writes
 * that file, runs main, and deletes the file in a finally block before inspecting the received
 * mail.
 */
package com.ixnevia.alert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.mail.Message.RecipientType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

class EmailTest {

	@RegisterExtension
	static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

	@Test
	void mainSendsTheSampleMailWithItsAttachment() throws Exception {
		// On Linux the sample's Windows path is one file of that literal name in the working folder.
		Path attachment = Paths.get("D:\\Mail Attachments\\megawrap_flow.pptx");
		// Three known bytes let the received attachment be compared exactly.
		Files.write(attachment, new byte[]{1, 2, 3});
		try{
			Email.main(new String[0]);
		}finally{
			// Deleted even if main throws, so no stray file is left in the working folder.
			Files.delete(attachment);
		}

		MimeMessage mail = greenMail.getReceivedMessages()[0];
		assertEquals("Test mail 1 without attachment", mail.getSubject());
		assertEquals("jane.doe@alerts.example", AlertCommunicatorTest.addresses(mail, RecipientType.TO));
		assertEquals("<b>Test mail 1 content without attachement</b>", AlertCommunicatorTest.body(mail));
		MimeMultipart parts = (MimeMultipart) mail.getContent();
		// One part holds the body and the other holds the single attachment.
		assertEquals(2, parts.getCount());
		assertArrayEquals(new byte[]{1, 2, 3}, parts.getBodyPart(1).getInputStream().readAllBytes());
	}

	@Test
	void getEventsListsTheEventsSetting() {
		// assertArrayEquals compares by position, so the settings must list the events in this
		// order.
		assertArrayEquals(new String[]{"COMPANY_NAME_MISSING", "BATCH"}, AlertProperties.getEvents());
	}
}
