/*
 * Contract for sending templated email: to a plain address, through a custom EmailPreparator, or
 * as an exception report built from a throwable and a context map.
 */
package com.galvofen.jigsaw.email;

import java.util.Map;

public interface EmailPlugin {

    public abstract void sendExceptionMessage(Throwable throwable,
                                              Map context);

    public abstract void sendEmailMessage(String template, Map model,
                                          EmailPreparator preparer);

    public abstract void sendEmailMessage(String toAddress, String template,
                                          Map model);

}
