/*
 * A DorvarioException subtype with no added behaviour; the three constructors mirror the
 * superclass's message, cause and combined forms and delegate directly, so only the type
 * distinguishes it.
 */
package com.caltelin.tabgame.exceptions;

import com.dorvario.esptotcore.exceptions.DorvarioException;

public class ResponseHandlerException extends DorvarioException{

	private static final long serialVersionUID = -2321388588736067260L;
	
	public ResponseHandlerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public ResponseHandlerException(String detailMessage) {
		super(detailMessage);
	}
	
	public ResponseHandlerException(Throwable throwable) {
		super(throwable);
	}
	
}
