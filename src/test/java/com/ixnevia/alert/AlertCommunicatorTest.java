/*
 * Runs the alert communicator end to end against an in-process SMTP server and checks what
 * arrives: receivers, subject suffix, body, attachments, and the console text printed for group
 * types that are not mailed. Every test uses the one shared communicator and then reads
 * GreenMail's received messages through helpers. Those helpers merge the per-receiver copies into
 * one mail per Message-ID. Tests that send more than once call greenMail.reset between sends, so
 * each assertion sees only the latest mails. The cached-event test relies on the communicator
 * keeping its queues between calls, so its steps must run in the order written.
 */
package com.ixnevia.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Runs the alert jobs against an in-process GreenMail on the port of the test settings.
 */
class AlertCommunicatorTest {

	@RegisterExtension
	static final GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

	/**
	 * One instance serves every test, so any queue it holds persists from one call to the next
	 * within a test.
	 */
	private final Communicator communicator = AlertCommunicator.getInstance();

	@TempDir
	Path dir;

	@Test
	void mainSendsTheSampleAlertToTheEventsEmailGroup() throws Exception {
		AlertCommunicator.main(new String[0]);

		MimeMessage mail = single();
		assertEquals("ops1@localhost, ops2@localhost", addresses(mail, RecipientType.TO));
		assertEquals("test subject from SERVER :: test", mail.getSubject());
		assertEquals("test message", body(mail));
	}

	@Test
	void sendAlertReadsUpperCasedKeysAndReachesEveryGroupType() throws Throwable {
		// A lower-case key and a padded subject still work: the mailed subject comes out trimmed,
		// and the captured console text holds the lines for the event's other group types.
		String printed = printed(() -> communicator.sendAlert("company_name_missing", "  Disk full ", "disk at 99%"));

		assertEquals("Disk full from SERVER :: test", single().getSubject());
		assertTrue(printed.contains("No. 5550001"), printed);
		assertTrue(printed.contains("No. 5550002"), printed);
		assertTrue(printed.contains("Disk full from SERVER :: test :: disk at 99%"), printed);
	}

	@Test
	void unknownEventSendsNothing() throws Throwable {
		String printed = printed(() -> communicator.sendAlert("NO_SUCH_EVENT", "subject", "message"));

		assertEquals(0, greenMail.getReceivedMessages().length);
		// An unknown event prints nothing, so the empty capture shows that no group type was
		// reached at all.
		assertEquals("", printed);
	}

	@Test
	void templatesAreFilledOnlyWhenTemplatingIsOn() throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		values.put("INPUT", "orders.csv");
		// An empty value still replaces its placeholder, which gives the empty brackets asserted
		// below.
		values.put("OUTPUT", "");

		communicator.sendAlert("COMPANY_NAME_MISSING", "Bad $INPUT$", values, "$INPUT$ gave [$OUTPUT$]", true);
		MimeMessage mail = single();
		assertEquals("Bad orders.csv from SERVER :: test", mail.getSubject());
		assertEquals("orders.csv gave []", body(mail));

		greenMail.reset();
		// With templating off, the same values are ignored and both placeholders stay literal in
		// subject and body.
		communicator.sendAlert("COMPANY_NAME_MISSING", "Bad $INPUT$", values, "$INPUT$ gave [$OUTPUT$]", false);
		mail = single();
		assertEquals("Bad $INPUT$ from SERVER :: test", mail.getSubject());
		assertEquals("$INPUT$ gave [$OUTPUT$]", body(mail));
	}

	@Test
	void eventTemplatesComeFromSettingsAndMissingOnesThrow() throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		values.put("INPUT", "orders.csv");
		values.put("OUTPUT", "invoice");

		// This overload takes the subject and body templates for the event from the settings and
		// fills them with the values.
		communicator.sendAlert("COMPANY_NAME_MISSING", values);
		MimeMessage mail = single();
		assertEquals("Missing in orders.csv from SERVER :: test", mail.getSubject());
		assertEquals("orders.csv gave invoice", body(mail));

		greenMail.reset();
		// Unlike the subject-and-message overload, a lower-case key here throws instead of being
		// upper-cased, and nothing is mailed.
		assertThrows(EmailException.class, () -> communicator.sendAlert("company_name_missing", values));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	void sendCustomizedAlertToMailsExactlyTheGivenReceivers() throws Exception {
		// Only the given receivers are used here, so no group addresses are added to TO or CC.
		communicator.sendCustomizedAlertTo("Hello", "<b>hi</b>", new String[]{"to@localhost"}, new String[]{"cc@localhost"});

		MimeMessage mail = single();
		assertEquals("to@localhost", addresses(mail, RecipientType.TO));
		assertEquals("cc@localhost", addresses(mail, RecipientType.CC));
		assertEquals("Hello", mail.getSubject());
		assertEquals("<b>hi</b>", body(mail));
	}

	@Test
	void sendCustomizedAlertMailsEachEmailGroupOfAppHandledCc() throws Exception {
		communicator.sendCustomizedAlert("Hello", "hi", new String[]{"to@localhost"});
		// One mail goes out per email group, with that group's addresses as CC while TO stays the
		// given receiver.
		assertEquals(set("ops1@localhost, ops2@localhost", "dev@localhost"), ccOfEachMail());

		greenMail.reset();
		communicator.sendCustomizedAlert("Hello", "hi", new String[]{"to@localhost"}, new String[]{"boss@localhost"});
		// Extra CC addresses are appended after each group's own, for example ops1, ops2 and then
		// boss.
		assertEquals(set("ops1@localhost, ops2@localhost, boss@localhost", "dev@localhost, boss@localhost"), ccOfEachMail());
	}

	@Test
	void attachmentsAreSentInOrderAndAMissingFileThrowsAndSendsNothing() throws Exception {
		Path first = Files.writeString(dir.resolve("first.txt"), "one");
		Path second = Files.writeString(dir.resolve("second.txt"), "two");

		communicator.sendAttachmentMail("Files", "see files", new String[]{"to@localhost"}, null, new String[]{first.toString(), second.toString()});
		MimeMultipart parts = (MimeMultipart) single().getContent();
		// There are three parts: the body at index 0, then each file in the order the paths were
		// given.
		assertEquals(3, parts.getCount());
		assertEquals("first.txt", parts.getBodyPart(1).getFileName());
		assertEquals("one", parts.getBodyPart(1).getContent());
		assertEquals("second.txt", parts.getBodyPart(2).getFileName());

		greenMail.reset();
		assertThrows(EmailException.class, () -> communicator.sendAttachmentMail("Files", "see files", new String[]{"to@localhost"}, null, new String[]{first.toString(), dir.resolve("missing.txt").toString()}));
		// The missing second file fails the whole call before sending, so even the mail with the
		// first file never goes out.
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	void aWrapliveReceiverCancelsTheWholeMail() throws Exception {
		// A single receiver at that domain stops the mail for the other receiver too, so nothing
		// arrives.
		communicator.sendCustomizedAlertTo("Hello", "hi", new String[]{"to@localhost", "someone@wraplive.example"}, null);

		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	void cachedEventIsMailedAsOneBodyToEachEmailGroupOnceItsSizeIsHeld() throws Exception {
		// BATCH holds more than one message, so this first one is only queued and nothing is sent
		// yet.
		communicator.sendAlert("BATCH", "Batch", "first");
		assertEquals(0, greenMail.getReceivedMessages().length);

		// ONCE holds one message: only its own queue goes out, not BATCH's of the same length.
		communicator.sendAlert("ONCE", "Once", "solo");
		// Each cached message ends with the literal marker shown, and the flushed body is mailed
		// separately to each email group.
		assertEquals(batch("Once", "solo<br \\>"), sent());

		greenMail.reset();
		communicator.sendAlert("BATCH", "Batch", "second");
		// The second message fills BATCH's queue, so both messages leave as one body in the order
		// they arrived.
		assertEquals(batch("Batch", "first<br \\>second<br \\>"), sent());

		// Mails outside the cache are sent at once after a cached event.
		greenMail.reset();
		communicator.sendCustomizedAlertTo("Hello", "hi", new String[]{"to@localhost"}, null);
		communicator.sendAlert("COMPANY_NAME_MISSING", "Plain", "now");
		assertEquals(2, mails().size());

		// A failed flush keeps the batch, and it goes out with the next message.
		greenMail.reset();
		communicator.sendAlert("BATCH", "Batch", "third");
		// With the server stopped, the flush that fourth triggers fails; the queue is kept rather
		// than cleared.
		greenMail.stop();
		assertThrows(EmailException.class, () -> communicator.sendAlert("BATCH", "Batch", "fourth"));
		greenMail.start();
		communicator.sendAlert("BATCH", "Batch", "fifth");
		// Third and fourth stayed queued after the failure, so fifth makes the next flush, which
		// carries all three.
		assertEquals(batch("Batch", "third<br \\>fourth<br \\>fifth<br \\>"), sent());
	}

	private static Set<String> batch(String subject, String body) {
		// Builds one expected line per email group, in the same subject > TO : body form that sent
		// produces.
		return set(subject+" from SERVER :: test > dev@localhost : "+body, subject+" from SERVER :: test > ops1@localhost, ops2@localhost : "+body);
	}

	private static Set<String> sent() throws Exception {
		Set<String> sent = new HashSet<String>();
		for(MimeMessage mail : mails()){
			sent.add(mail.getSubject()+" > "+addresses(mail, RecipientType.TO)+" : "+body(mail));
		}
		return sent;
	}

	/** GreenMail keeps a copy per receiver: the one mail sent, told apart by its Message-ID. */
	private static MimeMessage single() throws MessagingException {
		List<MimeMessage> mails = mails();
		// Exactly one distinct mail must have arrived once the receiver copies are merged.
		assertEquals(1, mails.size());
		return mails.get(0);
	}

	private static List<MimeMessage> mails() throws MessagingException {
		Map<String, MimeMessage> byId = new LinkedHashMap<String, MimeMessage>();
		for(MimeMessage msg : greenMail.getReceivedMessages()){
			// putIfAbsent keeps the first copy of each Message-ID, and LinkedHashMap keeps the
			// order of arrival.
			byId.putIfAbsent(msg.getMessageID(), msg);
		}
		return new ArrayList<MimeMessage>(byId.values());
	}

	private static Set<String> ccOfEachMail() throws MessagingException {
		Set<String> ccs = new HashSet<String>();
		for(MimeMessage mail : mails()){
			assertEquals("to@localhost", addresses(mail, RecipientType.TO));
			ccs.add(addresses(mail, RecipientType.CC));
		}
		return ccs;
	}

	private static Set<String> set(String... values) {
		return new HashSet<String>(Arrays.asList(values));
	}

	static String addresses(MimeMessage mail, RecipientType type) throws MessagingException {
		// InternetAddress.toString joins the addresses with a comma and a space, which is the form
		// the expected strings use.
		return InternetAddress.toString(mail.getRecipients(type));
	}

	static String body(MimeMessage mail) throws Exception {
		// The body is always the first multipart part, so mails with and without attachments are
		// read the same way.
		return (String) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
	}

	private static String printed(Executable job) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush on and UTF-8 to match the decoding below, so all printed text is in the buffer
		// before it is read.
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try{
			job.execute();
		}finally{
			// Restores the real stream even when the job throws, so later tests still print
			// normally.
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}
}
