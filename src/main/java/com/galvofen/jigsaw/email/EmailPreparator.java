/*
 * Callback that sets recipients and other message parts through a MimeMessageHelper.
 */
package com.galvofen.jigsaw.email;

import javax.mail.MessagingException;

import org.springframework.mail.javamail.MimeMessageHelper;

public interface EmailPreparator {

    public void prepareEmail(MimeMessageHelper mmh) throws MessagingException;

}
