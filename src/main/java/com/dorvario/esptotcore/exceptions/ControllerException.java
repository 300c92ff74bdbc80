package com.dorvario.esptotcore.exceptions;

/**
 * Checked exception for controller failures. UtilStorage throws it when an image file cannot be
 * written, with the IOException as cause.
 */
public class ControllerException extends DorvarioException {
	
	
	private static final long serialVersionUID = -171079012532524293L;

	/**
	 * Constructor
	 * @param detailMessage
	 * @param cause
	 */
	public ControllerException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	/**
	 * Constructor
	 * @param detailMessage
	 */
	public ControllerException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Constructor
	 * @param cause
	 */
	public ControllerException(Throwable cause) {
		super(cause);
	}

}
