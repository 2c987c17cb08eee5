/*
 * Declares an email contract that sends to one recipient with a subject and a named template,
 * reporting the outcome as a boolean.
 */
package org.brisavio.itserr.criterion.common.service;

public interface CommonEmailService {

    boolean sendEmail(String to, String subject, String templateName);
}
