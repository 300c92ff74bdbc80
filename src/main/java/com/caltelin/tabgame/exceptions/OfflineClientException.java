/*
 * A DorvarioException subtype with no extra state; all three constructors hand the message, the
 * cause or both directly to DorvarioException, so only its type sets it apart.
 */
package com.caltelin.tabgame.exceptions;

import com.dorvario.esptotcore.exceptions.DorvarioException;

public class OfflineClientException extends DorvarioException{

	private static final long serialVersionUID = 6363038553671891947L;

	public OfflineClientException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public OfflineClientException(String detailMessage) {
		super(detailMessage);
	}

	public OfflineClientException(Throwable throwable) {
		super(throwable);
	}
}
