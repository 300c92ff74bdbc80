/*
 * A DorvarioException subtype that adds no state; its three constructors pass a message, a cause
 * or both straight to the superclass, so only the type distinguishes it.
 */
package com.caltelin.tabgame.exceptions;

import com.dorvario.esptotcore.exceptions.DorvarioException;

public class InvalidARException extends DorvarioException {
    public InvalidARException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public InvalidARException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidARException(Throwable throwable) {
        super(throwable);
    }
}
