/*
 * Stands in for a real mail plugin by logging each request at debug level and sending nothing. The
 * address-based send wraps the address in a SimplePreparator and goes through the
 * template-and-preparer send, so both send paths produce the same log entry.
 */
package com.galvofen.jigsaw.email;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DummyEmailPlugin implements EmailPlugin {

    private static final Log log = LogFactory.getLog(DummyEmailPlugin.class);

    public void sendEmailMessage(String bodyTemplate, Map model, EmailPreparator preparer) {
        // The message text is only built when debug is on; otherwise every call here returns
        // without doing anything.
        if (log.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("Sending email ").append(bodyTemplate);
            buf.append(" using ").append(preparer);
            buf.append('\n').append(model);
            log.debug(buf);
        }
    }

    public void sendEmailMessage(String toAddress, String template, Map model) {
        sendEmailMessage(template, model, new SimplePreparator(toAddress));
    }


    public void sendExceptionMessage(Throwable t, Map contextMap) {
        if (log.isDebugEnabled()) {
            log.debug("Context: " + contextMap);
            log.debug("Exception", t);
        }
    }

}
