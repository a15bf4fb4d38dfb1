/*
 * Wraps a Spring MimeMessageHelper so that one routed-in recipient freezes the recipient lists.
 * After addOverride runs, every To, Cc and Bcc add or set method defined here returns without
 * touching the message, so recipients supplied later are dropped. Recipients set before the
 * override stay on the message, so the override must be applied first if it is to be the sole
 * destination. Calls such as setText or setFrom are not overridden here and behave as in the
 * parent.
 */
package com.galvofen.jigsaw.email;

import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.springframework.mail.javamail.MimeMessageHelper;

public class RoutableMimeMessageHelper extends MimeMessageHelper {

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#MimeMessageHelper(javax.mail.internet.MimeMessage, boolean)
     */
    public RoutableMimeMessageHelper(MimeMessage mimeMessage, boolean multipart)
            throws MessagingException {
        // Each constructor only forwards to the matching parent constructor; overriden starts
        // false, so a new helper accepts recipients normally.
        super(mimeMessage, multipart);
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#MimeMessageHelper(javax.mail.internet.MimeMessage, boolean, java.lang.String)
     */
    public RoutableMimeMessageHelper(MimeMessage mimeMessage, boolean multipart,
                                     String encoding) throws MessagingException {
        // The SMTP plugin uses this multipart form with UTF-8, so attachments can later be
        // appended to the multipart body.
        super(mimeMessage, multipart, encoding);
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#MimeMessageHelper(javax.mail.internet.MimeMessage, java.lang.String)
     */
    public RoutableMimeMessageHelper(MimeMessage mimeMessage, String encoding) {
        super(mimeMessage, encoding);
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#MimeMessageHelper(javax.mail.internet.MimeMessage)
     */
    public RoutableMimeMessageHelper(MimeMessage mimeMessage) {
        super(mimeMessage);
    }


    /**
     * Shared by all the recipient methods below; nothing here resets it, so once true it stays
     * true for the helper's lifetime.
     */
    boolean overriden = false;

    /**
     * Adds an override address to the destination list; afterwards all
     * further recipient changes are ignored.
     */
    public void addOverride(String toAddress) throws MessagingException {
        // Goes through this class's own addTo(String), which still sees overriden as false, so the
        // address is really added; flipping the flag first would turn this add into a no-op. A
        // second call adds nothing: addOverride(a) then addOverride(b) leaves a on the message and
        // drops b.
        addTo(toAddress);
        overriden = true;
    }


    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#addBcc(javax.mail.internet.InternetAddress)
     */
    public void addBcc(InternetAddress bcc) throws MessagingException {
        // Each guarded method follows this pattern: pass through to the parent while overriden is
        // false, otherwise return silently without throwing, so callers get no sign that their
        // recipient was dropped.
        if (!overriden) {
            super.addBcc(bcc);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#addBcc(java.lang.String, java.lang.String)
     */
    public void addBcc(String bcc, String personal) throws MessagingException, UnsupportedEncodingException {
        // When skipped, no personal-name encoding happens, so the declared
        // UnsupportedEncodingException cannot come from this call.
        if (!overriden) {
            super.addBcc(bcc, personal);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#addBcc(java.lang.String)
     */
    public void addBcc(String bcc) throws MessagingException {
        if (!overriden) {
            super.addBcc(bcc);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#addCc(javax.mail.internet.InternetAddress)
     */
    public void addCc(InternetAddress cc) throws MessagingException {
        // Cc is blocked exactly like Bcc, so an override also stops any carbon copies added
        // afterwards.
        if (!overriden) {
            super.addCc(cc);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#addCc(java.lang.String, java.lang.String)
     */
    public void addCc(String cc, String personal) throws MessagingException, UnsupportedEncodingException {
        if (!overriden) {
            super.addCc(cc, personal);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#addCc(java.lang.String)
     */
    public void addCc(String cc) throws MessagingException {
        if (!overriden) {
            super.addCc(cc);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#addTo(javax.mail.internet.InternetAddress)
     */
    public void addTo(InternetAddress to) throws MessagingException {
        // addOverride relies on reaching this To path before the flag flips; after that, To
        // additions of every form are ignored.
        if (!overriden) {
            super.addTo(to);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#addTo(java.lang.String, java.lang.String)
     */
    public void addTo(String to, String personal) throws MessagingException, UnsupportedEncodingException {
        if (!overriden) {
            super.addTo(to, personal);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#addTo(java.lang.String)
     */
    public void addTo(String to) throws MessagingException {
        if (!overriden) {
            super.addTo(to);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#setBcc(javax.mail.internet.InternetAddress)
     */
    public void setBcc(InternetAddress bcc) throws MessagingException {
        // The set variants replace a whole list in the parent; once overridden they leave the
        // existing list untouched rather than clearing it.
        if (!overriden) {
            super.setBcc(bcc);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#setBcc(javax.mail.internet.InternetAddress[])
     */
    public void setBcc(InternetAddress[] bcc) throws MessagingException {
        if (!overriden) {
            super.setBcc(bcc);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#setBcc(java.lang.String)
     */
    public void setBcc(String bcc) throws MessagingException {
        if (!overriden) {
            super.setBcc(bcc);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#setBcc(java.lang.String[])
     */
    public void setBcc(String[] bcc) throws MessagingException {
        // Array forms are skipped as a unit, e.g. setBcc with three addresses after an override
        // adds none of them.
        if (!overriden) {
            super.setBcc(bcc);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#setCc(javax.mail.internet.InternetAddress)
     */
    public void setCc(InternetAddress cc) throws MessagingException {
        if (!overriden) {
            super.setCc(cc);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#setCc(javax.mail.internet.InternetAddress[])
     */
    public void setCc(InternetAddress[] cc) throws MessagingException {
        if (!overriden) {
            super.setCc(cc);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#setCc(java.lang.String)
     */
    public void setCc(String cc) throws MessagingException {
        if (!overriden) {
            super.setCc(cc);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#setCc(java.lang.String[])
     */
    public void setCc(String[] cc) throws MessagingException {
        if (!overriden) {
            super.setCc(cc);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#setTo(javax.mail.internet.InternetAddress)
     */
    public void setTo(InternetAddress to) throws MessagingException {
        // Unguarded, setTo would replace the To list and remove the override address, which is why
        // it is blocked too.
        if (!overriden) {
            super.setTo(to);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#setTo(javax.mail.internet.InternetAddress[])
     */
    public void setTo(InternetAddress[] to) throws MessagingException {
        if (!overriden) {
            super.setTo(to);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#setTo(java.lang.String)
     */
    public void setTo(String to) throws MessagingException {
        if (!overriden) {
            super.setTo(to);
        }
    }

    /**
     * @see org.springframework.mail.javamail.MimeMessageHelper#setTo(java.lang.String[])
     */
    public void setTo(String[] to) throws MessagingException {
        if (!overriden) {
            super.setTo(to);
        }
    }

}
