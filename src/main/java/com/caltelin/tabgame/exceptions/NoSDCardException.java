/*
 * A DorvarioException subtype with only a message constructor, so it cannot carry a cause; only
 * its type tells it apart.
 */
package com.caltelin.tabgame.exceptions;

import com.dorvario.esptotcore.exceptions.DorvarioException;

public class NoSDCardException extends DorvarioException{
	private static final String LOG_TAG = NoSDCardException.class.getName();
	
	private static final long serialVersionUID = 4490286287212404253L;
	
	public NoSDCardException(String detailMessage) {
		super(detailMessage);
	}

}
