/*
 * A DorvarioException subtype that carries nothing beyond the superclass; callers can catch it by
 * type, and each constructor forwards its message and/or cause unchanged.
 */
package com.caltelin.tabgame.exceptions;

import com.dorvario.esptotcore.exceptions.DorvarioException;

public class JsonClientException extends DorvarioException{

	private static final long serialVersionUID = -2321388588736067260L;
	
	public JsonClientException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public JsonClientException(String detailMessage) {
		super(detailMessage);
	}
	
	public JsonClientException(Throwable throwable) {
		super(throwable);
	}
	
}
