/*
 * A DorvarioException subtype that adds no fields; its constructors accept a message, a cause or
 * both and forward them untouched, so the class exists to be caught by type.
 */
package com.caltelin.tabgame.exceptions;

import com.dorvario.esptotcore.exceptions.DorvarioException;

public class ResponseException extends DorvarioException{

	private static final long serialVersionUID = -2321388588736067260L;
	
	public ResponseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public ResponseException(String detailMessage) {
		super(detailMessage);
	}
	
	public ResponseException(Throwable throwable) {
		super(throwable);
	}
	
}
