/*
 * Runs SMTPEmailPlugin against an in-process GreenMail SMTP server and inspects the messages it
 * receives. The rule gives each test its own server. wire() builds a fresh plugin pointed at that
 * server's port, with Velocity loading templates from the classpath only, so template names
 * resolve from test resources. Tests cover template rendering, preparer attachments, the recipient
 * override, RoutableMimeMessageHelper freezing its recipients, a missing template and exception
 * reports.
 */
package com.galvofen.jigsaw.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.springframework.mail.javamail.JavaMailSenderImpl;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

public class SMTPEmailPluginTest {

    @Rule
    public final GreenMailRule greenMail =
            new GreenMailRule(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

    private SMTPEmailPlugin plugin;

    @Before
    public void wire() {
        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost("127.0.0.1");
        // JUnit rules wrap @Before methods, so the server is already started and its port is known
        // here.
        sender.setPort(greenMail.getSmtp().getPort());
        VelocityEngine velocity = new VelocityEngine();
        velocity.setProperty("resource.loader", "class");
        velocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocity.init();
        plugin = new SMTPEmailPlugin();
        plugin.setSender(sender);
        plugin.setVelocity(velocity);
        plugin.setDevAddress("dev@test");
        plugin.setDeploymentUrl("http://app.test/");
    }

    private static Map model(String name) {
        Map model = new HashMap();
        model.put("name", name);
        return model;
    }

    /**
     * Fails unless exactly one message arrived, which catches both a send that did nothing and a
     * duplicate send.
     */
    private MimeMessage onlyMessage() {
        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        return received[0];
    }

    private static String to(MimeMessage msg) throws Exception {
        // Arrays.toString yields strings such as "[real@test, ops@test]", which the assertions
        // compare directly.
        return Arrays.toString(msg.getAllRecipients());
    }

    @Test
    public void sendsRenderedTemplateToOneAddress() throws Exception {
        plugin.sendEmailMessage("ann@test", "greeting", model("Ann"));

        MimeMessage msg = onlyMessage();
        assertEquals("[ann@test]", to(msg));
        assertEquals("Hello Ann", msg.getSubject());
        String body = GreenMailUtil.getBody(msg);
        assertTrue(body, body.contains("text/html"));
        // The rendered body combines the model name with the deployment URL set in wire().
        assertTrue(body, body.contains("<p>Hello Ann, see http://app.test/</p>"));
    }

    @Test
    public void preparerAddsAttachmentAsItsOwnPart() throws Exception {
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setText("attached data");
        attachment.setFileName("notes.txt");

        plugin.sendEmailMessage("greeting", model("Bob"),
                new SimplePreparator("bob@test", new MimeBodyPart[] {attachment}));

        MimeMessage msg = onlyMessage();
        assertEquals("[bob@test]", to(msg));
        // SimplePreparator adds to the helper's main (related) multipart, beside the HTML body
        MimeMultipart mixed = (MimeMultipart) msg.getContent();
        // In the inner multipart, index 0 is the HTML body and index 1 is the attachment the
        // preparer added.
        MimeMultipart parts = (MimeMultipart) mixed.getBodyPart(0).getContent();
        assertEquals(2, parts.getCount());
        assertEquals("notes.txt", parts.getBodyPart(1).getFileName());
        assertEquals("attached data", parts.getBodyPart(1).getContent());
    }

    @Test
    public void overrideRoutesMailUnlessEmptyOrUnresolved() throws Exception {
        plugin.setToAddress("ops@test");
        plugin.sendEmailMessage("ann@test", "greeting", model("Ann"));
        assertEquals("[ops@test]", to(onlyMessage()));

        // An unresolved placeholder and an empty string must both clear an override that was set
        // just before them.
        for (String unset : new String[] {"${mail.override}", ""}) {
            // Purging first lets onlyMessage count only this iteration's send.
            greenMail.purgeEmailFromAllMailboxes();
            plugin.setToAddress("ops@test");
            plugin.setToAddress(unset);
            plugin.sendEmailMessage("ann@test", "greeting", model("Ann"));
            assertEquals(unset, "[ann@test]", to(onlyMessage()));
        }
    }

    @Test
    public void helperIgnoresRecipientChangesAfterOverride() throws Exception {
        RoutableMimeMessageHelper helper =
                new RoutableMimeMessageHelper(new MimeMessage(Session.getInstance(new Properties())));
        helper.addTo("real@test");
        // After the override, TO holds the earlier address plus the override. The assertions below
        // show that every later add or set on TO, CC or BCC leaves the message unchanged.
        helper.addOverride("ops@test");

        helper.addTo("a@test");
        helper.addTo("b@test", "B");
        helper.addCc("c@test");
        helper.addBcc(new InternetAddress("d@test"));
        helper.setTo(new String[] {"e@test"});
        helper.setCc(new InternetAddress("f@test"));
        helper.setBcc("g@test");

        MimeMessage msg = helper.getMimeMessage();
        assertEquals("[real@test, ops@test]", Arrays.toString(msg.getRecipients(Message.RecipientType.TO)));
        assertEquals(null, msg.getRecipients(Message.RecipientType.CC));
        assertEquals(null, msg.getRecipients(Message.RecipientType.BCC));
    }

    @Test
    public void missingTemplateStopsTheSend() {
        try {
            plugin.sendEmailMessage("ann@test", "nosuch", model("Ann"));
            fail("sent with a missing template");
        } catch (RuntimeException e) {
            // The expected text shows the plugin looks up the template name with ".vm" appended.
            assertTrue(e.getMessage(), e.getMessage().contains("Error rendering email: nosuch.vm"));
        }
        // Rendering fails before anything is handed to the sender, so no message reaches the
        // server.
        assertEquals(0, greenMail.getReceivedMessages().length);
    }

    @Test
    public void exceptionMailGoesToDevAddress() throws Exception {
        Map context = new HashMap();
        context.put("order", "42");

        plugin.sendExceptionMessage(new IllegalStateException("disk full"), context);

        MimeMessage msg = onlyMessage();
        assertEquals("[dev@test]", to(msg));
        // The subject carries the exception's simple class name and its message.
        assertTrue(msg.getSubject(), msg.getSubject().contains("IllegalStateException: disk full"));
        String body = GreenMailUtil.getBody(msg);
        // Each context entry is written into the body as "key = value", next to the local hostname
        // and the stack trace, which names this test method as a frame.
        assertTrue(body, body.contains("order = 42"));
        assertTrue(body, body.contains("hostname = " + InetAddress.getLocalHost().getHostName()));
        assertTrue(body, body.contains("at com.galvofen.jigsaw.email.SMTPEmailPluginTest.exceptionMailGoesToDevAddress"));
    }
}
