/*
 * Supplies the recipient and optional attachments for a message: prepareEmail adds one To address,
 * then appends each MimeBodyPart to the helper's multipart body in array order.
 */
package com.galvofen.jigsaw.email;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

import org.springframework.mail.javamail.MimeMessageHelper;

public class SimplePreparator implements EmailPreparator {

    private String toAddress = null;
    private MimeBodyPart[] attachs = null;

    public SimplePreparator(String to) {
        this.toAddress = to;
    }

    public SimplePreparator(String to, MimeBodyPart[] attachments) {
        this.toAddress = to;
        this.attachs = attachments;
    }

    public void prepareEmail(MimeMessageHelper mmh) throws MessagingException {
        // Through a RoutableMimeMessageHelper that already has an override, this add is silently
        // dropped.
        mmh.addTo(toAddress);
        if (attachs != null) {
            for (int i = 0; i < attachs.length; i++) {
                MimeBodyPart attachment = attachs[i];
                // getMimeMultipart needs a helper created in multipart mode, so attachments only
                // work with such helpers.
                mmh.getMimeMultipart().addBodyPart(attachment);
            }
        }
    }
}
