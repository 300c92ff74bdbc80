package com.dorvario.esptotcore.exceptions;

/**
 * Dorvario platform custom exception
 */
public abstract class DorvarioException extends Exception
{	
	/**
	 * Abstract checked base for the platform's exceptions. Only subclasses can be created, and
	 * callers must catch or declare them.
	 */
	private static final long serialVersionUID = -2321388588736067260L;

	/**
	 * Constructor
	 * @param detailMessage
	 * @param cause
	 */
	public DorvarioException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	/**
	 * Constructor
	 * @param detailMessage
	 */
	public DorvarioException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Constructor
	 * @param cause
	 */
	public DorvarioException(Throwable cause) {
		super(cause);
	}
}
