package cht.paas.lib.message.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.Provider;
import javax.mail.Session;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.mail.smtp.SMTPTransport;

/** Sends through both classes to GreenMail on 127.0.0.1:25, the port the classes always use. */
public class MailTest
{
    /**
     * As a JUnit rule, the server starts before each test and stops after it, so received messages
     * never carry over from one test to the next.
     */
    @Rule
    public GreenMailRule greenMail = new GreenMailRule(new ServerSetup(25, "127.0.0.1", "smtp"));

    /**
     * Gives each test its own folder, deleted after the test, for attachment files.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    static final String FROM = "sender@localhost";
    static final String[] TO = { "one@localhost", "two@localhost" };
    /**
     * Subject and body are Chinese text outside ASCII, so the tests show the text survives the
     * Big5 encoding and decoding.
     */
    static final String SUBJECT = "測試主旨";
    static final String BODY = "你好，這是內文。";

    /** Checks the mail arrived once for each recipient and returns one copy. */
    MimeMessage received() throws Exception
    {
        // GreenMail stores one copy per recipient, so two addresses in TO give two messages with
        // the same headers.
        MimeMessage[] got = greenMail.getReceivedMessages();
        assertEquals(TO.length, got.length);
        MimeMessage msg = got[0];
        // The parsed array is compared in order, so the classes must add recipients in the order
        // the array gives them.
        assertArrayEquals(InternetAddress.parse("one@localhost, two@localhost"),
                          msg.getRecipients(Message.RecipientType.TO));
        assertEquals(FROM, ((InternetAddress) msg.getFrom()[0]).getAddress());
        assertEquals(SUBJECT, msg.getSubject());
        return msg;
    }

    @Test
    public void simpleMailArrivesAsBig5Text() throws Exception
    {
        SimpleMail mail = new SimpleMail("localhost", FROM, TO, SUBJECT, BODY);
        mail.send();
        // The library's error text becomes the assertion message, so a failure shows why; 0 means
        // success.
        assertEquals(mail.getErrMsg(), 0, mail.getResultCode());

        MimeMessage msg = received();
        // Lowercased because the charset parameter's case can vary.
        assertTrue(msg.getContentType().toLowerCase().contains("charset=big5"));
        // getContent decodes by the declared charset, so equality with BODY proves the Big5 round
        // trip.
        assertEquals(BODY, msg.getContent());
    }

    @Test
    public void attachmentMailArrivesWithEachFile() throws Exception
    {
        File a = dir.newFile("a.txt");
        File b = dir.newFile("b.txt");
        Files.write(a.toPath(), "first file".getBytes(StandardCharsets.US_ASCII));
        Files.write(b.toPath(), "second file".getBytes(StandardCharsets.US_ASCII));
        AttachmentMail mail = new AttachmentMail("localhost", FROM, TO, SUBJECT, BODY,
                                                 new String[] { a.getPath(), b.getPath() });
        mail.send();
        assertEquals(mail.getErrMsg(), 0, mail.getResultCode());

        MimeMultipart parts = (MimeMultipart) received().getContent();
        // One text part first, then one part per file, in the order the paths were given.
        assertEquals(3, parts.getCount());
        assertTrue(parts.getBodyPart(0).getContentType().toLowerCase().contains("charset=big5"));
        assertEquals(BODY, parts.getBodyPart(0).getContent());
        assertEquals("a.txt", parts.getBodyPart(1).getFileName());
        assertEquals("first file", parts.getBodyPart(1).getContent());
        assertEquals("b.txt", parts.getBodyPart(2).getFileName());
        assertEquals("second file", parts.getBodyPart(2).getContent());
    }

    @Test
    public void malformedAddressAddsNoRecipient() throws Exception
    {
        // The second address fails parsing; no send() is called, so the -1 must come from the
        // constructor.
        String[] to = { "one@localhost", "bad@@localhost" };
        SimpleMail simple = new SimpleMail("localhost", FROM, to, SUBJECT, BODY);
        AttachmentMail attach = new AttachmentMail("localhost", FROM, to, SUBJECT, BODY, new String[0]);

        assertEquals(-1, simple.getResultCode());
        assertEquals(-1, attach.getResultCode());
        assertTrue(simple.getErrMsg(), simple.getErrMsg()
                .startsWith("[SimpleMail] - Exception raise: javax.mail.internet.AddressException"));
        assertTrue(attach.getErrMsg(), attach.getErrMsg()
                .startsWith("[AttachmentMail] - Exception raise: javax.mail.internet.AddressException"));
        // Even the valid first address is missing, so the list is parsed as a whole before any
        // recipient is set.
        assertNull(simple.message.getRecipients(Message.RecipientType.TO));
        assertNull(attach.message.getRecipients(Message.RecipientType.TO));
    }

    @Test
    public void sendFailsWhenNothingListens()
    {
        // With the server stopped the connection is refused, and send() reports it instead of
        // throwing.
        greenMail.stop();
        SimpleMail simple = new SimpleMail("localhost", FROM, TO, SUBJECT, BODY);
        AttachmentMail attach = new AttachmentMail("localhost", FROM, TO, SUBJECT, BODY, new String[0]);
        simple.send();
        attach.send();

        assertEquals(-1, simple.getResultCode());
        assertEquals(-1, attach.getResultCode());
        assertTrue(simple.getErrMsg(), simple.getErrMsg().startsWith("[SimpleMail] - send() Exception raise: "));
        assertTrue(attach.getErrMsg(), attach.getErrMsg().startsWith("[AttachmentMail] - send() Exception raise: "));
    }

    @Test
    public void nullServerLeavesNothingToSend()
    {
        // A null server leaves the session or message null, and send() then gives a fixed message
        // rather than throwing.
        SimpleMail simple = new SimpleMail(null, FROM, TO, SUBJECT, BODY);
        AttachmentMail attach = new AttachmentMail(null, FROM, TO, SUBJECT, BODY, new String[0]);
        simple.send();
        attach.send();

        assertEquals(-1, simple.getResultCode());
        assertEquals(-1, attach.getResultCode());
        assertEquals("[SimpleMail] - mailSession or message is null", simple.getErrMsg());
        assertEquals("[AttachmentMail] - mailSession or message is null", attach.getErrMsg());
    }

    @Test
    public void missingAttachmentFailsSend()
    {
        String missing = new File(dir.getRoot(), "missing.txt").getPath();
        AttachmentMail mail = new AttachmentMail("localhost", FROM, TO, SUBJECT, BODY, new String[] { missing });
        // Construction still succeeds, because the file is only read during send().
        assertEquals(0, mail.getResultCode());
        mail.send();

        assertEquals(-1, mail.getResultCode());
        assertTrue(mail.getErrMsg(), mail.getErrMsg().startsWith("[AttachmentMail] - send() Exception raise: "));
        assertTrue(mail.getErrMsg(), mail.getErrMsg().contains("missing.txt"));
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    /** The SMTP transport, kept in a list so a test can see whether send() left it connected. */
    public static class TrackedTransport extends SMTPTransport
    {
        /**
         * Static and never cleared, so the count checked below holds only while no other test
         * installs this provider.
         */
        static final List<TrackedTransport> made = new ArrayList<>();

        /**
         * JavaMail creates the transport by reflection through a (Session, URLName) constructor,
         * so this signature must stay.
         */
        public TrackedTransport(Session session, URLName url)
        {
            super(session, url);
            made.add(this);
        }
    }

    @Test
    public void failedSendClosesConnection() throws Exception
    {
        // Registers TrackedTransport for smtp, so each session given this provider creates its
        // transport through it.
        Provider tracked = new Provider(Provider.Type.TRANSPORT, "smtp", TrackedTransport.class.getName(), "test", null);
        // With no recipients send() fails, and the test checks that every transport created was
        // left disconnected.
        SimpleMail simple = new SimpleMail("localhost", FROM, new String[0], SUBJECT, BODY);
        AttachmentMail attach = new AttachmentMail("localhost", FROM, new String[0], SUBJECT, BODY, new String[0]);
        simple.mailSession.setProvider(tracked);
        attach.mailSession.setProvider(tracked);
        simple.send();
        attach.send();

        assertEquals(-1, simple.getResultCode());
        assertEquals(-1, attach.getResultCode());
        // One transport for each of the two mails.
        assertEquals(2, TrackedTransport.made.size());
        for (TrackedTransport transport : TrackedTransport.made)
            assertFalse(transport.isConnected());
    }
}
