/*
 * A DorvarioException subtype that only forwards to the superclass; message, cause and combined
 * constructors exist so callers can wrap or raise it, and only its type distinguishes it.
 */
package com.caltelin.tabgame.exceptions;

import com.dorvario.esptotcore.exceptions.DorvarioException;

public class UseCaseControllerException extends DorvarioException{

	private static final long serialVersionUID = -171079012532524293L;

	public UseCaseControllerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public UseCaseControllerException(String detailMessage) {
		super(detailMessage);
	}

	public UseCaseControllerException(Throwable throwable) {
		super(throwable);
	}
}
