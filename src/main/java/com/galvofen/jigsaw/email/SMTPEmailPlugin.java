/*
 * Sends templated HTML email through a Spring JavaMailSender, rendering bodies with Velocity.
 * sendEmailMessage wraps the template name, model and an EmailPreparator in a VelocityPreparator,
 * which the sender calls back with a fresh MimeMessage. That callback renders the template, sets
 * the body and date, applies any override recipient, then lets the preparer add recipients and
 * attachments. Exception reports go to devAddress using the "exception" template. sender and
 * velocity must be set before sending; toOverride, devAddress and deploymentUrl are read when each
 * message is prepared.
 */
package com.galvofen.jigsaw.email;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessagePreparator;

public class SMTPEmailPlugin implements EmailPlugin {

    private static final Log log = LogFactory.getLog(SMTPEmailPlugin.class);

    private JavaMailSender sender = null;
    private VelocityEngine velocity = null;
    /**
     * Null means no override; it is set only through setToAddress, which filters out empty and
     * placeholder values.
     */
    private String toOverride = null;
    private String devAddress = null;
    /**
     * Optional; when non-null every template can read it as deploymentUrl.
     */
    private String deploymentUrl = null;

    /**
     * @param deploymentUrl The deploymentUrl to set.
     */
    public void setDeploymentUrl(final String deploymentUrl) {
        this.deploymentUrl = deploymentUrl;
    }

    /**
     * @param devAddress The devAddress to set.
     */
    public void setDevAddress(final String devAddress) {
        this.devAddress = devAddress;
    }


    /**
     * @param sender The sender to set.
     */
    public void setSender(final JavaMailSender sender) {
        this.sender = sender;
    }

    /**
     * @param velocity The velocity to set.
     */
    public void setVelocity(final VelocityEngine velocity) {
        this.velocity = velocity;
    }

    public void setToAddress(String to) {
        // Blank or unresolved-placeholder values clear any earlier override, e.g. "${mail.to}"
        // leaves toOverride null and mail goes to the normal recipients.
        if (isPropertySet(to)) {
            log.warn("Using override destination email address: " + to);
            this.toOverride = to;
        } else {
            this.toOverride = null;
        }
    }


    public void sendEmailMessage(String bodyTemplate,
                                 Map model,
                                 EmailPreparator preparer) {
        // These checks only run with assertions enabled; otherwise nulls pass through, and a null
        // model is replaced inside VelocityPreparator.
        assert bodyTemplate != null : "bodyTemplate is null";
        assert model != null : "model is null";
        assert preparer != null : "preparer is null";

        // The ".vm" suffix is appended here, so callers pass bare names like "exception". The
        // sender calls the preparator's prepare with the message it creates, then sends it.
        MimeMessagePreparator mmp = new VelocityPreparator(bodyTemplate + ".vm", model, preparer);
        sender.send(mmp);
    }

    public void sendEmailMessage(String toAddress, String template, Map model) {
        sendEmailMessage(
                template,
                model,
                new SimplePreparator(toAddress));
    }

    public void sendExceptionMessage(Throwable t, Map context) {
        log.trace(
                "Sending exception message with data "
                        + context, t);
        // The template sees the caller's context and the throwable under these two keys.
        Map model = new HashMap();
        model.put("context", context);
        model.put("exception", t);
        try {
            // This writes into the caller's context map, not into model; the template still sees
            // hostname because model holds the same map. A lookup failure is only logged and the
            // report is sent without a hostname.
            context.put("hostname",
                    InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            log.error(e.getMessage(), e);
        }


        // devAddress is the recipient, but a configured toOverride still wins because it is
        // applied before this preparer runs.
        sendEmailMessage(
                "exception",
                model,
                new SimplePreparator(devAddress));

    }


    /**
     * Null, "" and whole-string ${...} placeholders count as unset; any other object counts as
     * set. "${}" has length 3, fails the length test, and so counts as set.
     */
    private boolean isPropertySet(Object p) {
        if (p == null) return false;
        if (p instanceof String) {
            String ps = (String) p;
            if (ps.length() == 0) return false;
            // an unresolved ${...} placeholder counts as unset
            if (ps.length() > 3 && ps.startsWith("${") && ps.endsWith("}")) {
                return false;
            }
        }
        return true;
    }


    /**
     * Inner class so prepare reads the plugin's velocity, deploymentUrl and toOverride at send
     * time rather than when it is built.
     */
    private class VelocityPreparator implements MimeMessagePreparator {

        private String template = null;
        private Map model = null;
        private EmailPreparator preparer = null;

        public VelocityPreparator(String emailTemplate,
                                  Map m,
                                  EmailPreparator prep) {
            template = emailTemplate;
            model = m;
            preparer = prep;
        }

        /**
         * @see org.springframework.mail.javamail.MimeMessagePreparator#prepare(javax.mail.internet.MimeMessage)
         */
        public void prepare(MimeMessage mimeMessage) throws Exception {

            // Multipart mode is needed by SimplePreparator, which appends attachments to the
            // multipart body.
            RoutableMimeMessageHelper mmh = new RoutableMimeMessageHelper(mimeMessage, true, "UTF-8");

            final StringWriter writer = new StringWriter();
            if (model == null) model = new HashMap();
            // These keys go into the caller's model map, so they overwrite same-named entries and
            // remain there after sending. Templates get the helper as email and can change the
            // message through it.
            model.put("email", mmh);
            if (deploymentUrl != null) model.put("deploymentUrl", deploymentUrl);
            // Templates can print through output, which writes into the same buffer as the merged
            // template text.
            model.put("output", new PrintWriter(writer));

            try {
                VelocityContext vc = new VelocityContext(model);
                velocity.mergeTemplate(
                        template,
                        "UTF-8",
                        vc,
                        writer);
            } catch (Exception ex) {
                // Any render failure, such as a missing template, aborts this message as an
                // unchecked exception naming the template.
                throw new RuntimeException("Error rendering email: " + template, ex);
            }

            final String body = writer.toString();
            // true marks the body as HTML.
            mmh.setText(body, true);
            mmh.setSentDate(new Date());

            // The override must come before the preparer runs: once it is added, the preparer's
            // addTo calls are ignored, so the message goes only to the override plus any
            // recipients the template added earlier through email.
            if (toOverride != null) {
                mmh.addOverride(toOverride);
            }

            preparer.prepareEmail(mmh);

        }

    }


}
