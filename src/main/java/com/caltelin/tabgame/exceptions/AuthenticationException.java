package com.caltelin.tabgame.exceptions;

import com.dorvario.esptotcore.exceptions.DorvarioException;

/**
 * Adds no state. Its type alone lets callers tell authentication failures apart from other
 * DorvarioExceptions.
 */
public class AuthenticationException extends DorvarioException {

    private static final long serialVersionUID = -895133793075970868L;

    public AuthenticationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AuthenticationException(String detailMessage) {
        super(detailMessage);
    }

    public AuthenticationException(Throwable throwable) {
        super(throwable);
    }
}
