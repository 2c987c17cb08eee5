/*
 * Unchecked error for a missing user.
 */
package org.brisavio.itserr.criterion.common.exception;

public class UserNotFoundException extends RuntimeException {

    public static final String USER_NOT_FOUND = "User: '%s' not found";

    /**
     * Accepts any value, so passing 42 gives the message User: '42' not found.
     */
    public <T> UserNotFoundException(T anyThing) {
        super(USER_NOT_FOUND.formatted(anyThing));
    }

}
