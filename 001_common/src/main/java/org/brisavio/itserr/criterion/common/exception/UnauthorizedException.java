package org.brisavio.itserr.criterion.common.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class UnauthorizedException extends RuntimeException {

    /**
     * A denied web request answers 401 with this message.
     */
    public UnauthorizedException(String messageError) {
        super(messageError);
    }
}
