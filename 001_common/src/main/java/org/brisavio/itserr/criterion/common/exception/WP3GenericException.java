/*
 * Unchecked exception that carries only a message given by the caller.
 */
package org.brisavio.itserr.criterion.common.exception;

public class WP3GenericException extends RuntimeException {

    public WP3GenericException(String messageError) {
        super(messageError);
    }
}
