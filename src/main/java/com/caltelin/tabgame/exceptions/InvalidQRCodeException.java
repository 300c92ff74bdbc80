/*
 * A DorvarioException subtype with no state of its own; the message-only, cause-only and
 * message-plus-cause constructors all delegate unchanged to the superclass.
 */
package com.caltelin.tabgame.exceptions;

import com.dorvario.esptotcore.exceptions.DorvarioException;

public class InvalidQRCodeException extends DorvarioException{

	private static final long serialVersionUID = -2321388588736067260L;

	public InvalidQRCodeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InvalidQRCodeException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidQRCodeException(Throwable throwable) {
		super(throwable);
	}
	
}
