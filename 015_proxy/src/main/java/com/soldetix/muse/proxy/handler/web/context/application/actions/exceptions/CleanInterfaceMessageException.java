package com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions;

/**
 * The class is an exception class that will carry a clean interface message.
 */
public class CleanInterfaceMessageException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	private final String messageKey;
	/**
	 * This stays 500 unless the three-argument constructor supplies another status, e.g. 412 from
	 * the login action.
	 */
	private int httpStatusCode = 500;

    /**
     * Public constructor for the CleanInterfaceMessageException.
     * @param message the clean interface message.
     * @param messageKey the message key for the clean interface message.
     */
    public CleanInterfaceMessageException(final String message, final String messageKey) {
        super(message);
        this.messageKey = messageKey;
    }

    /**
     * Public constructor for the CleanInterfaceMessageException.
     * @param message the clean interface message.
     * @param messageKey the message key for the clean interface message.
     * @param httpStatusCode the http status code to be returned in the response.
     */
    public CleanInterfaceMessageException(final String message, final String messageKey, final int httpStatusCode) {
        super(message);
        this.messageKey = messageKey;
        this.httpStatusCode = httpStatusCode;
    }
    
    /**
     * @return the clean interface message key.
     */
    public String getMessageKey() {
    	return messageKey;
	}
    
    /**
     * The status code for the reply that carries this message.
     */
    public int getHttpStatusCode() {
    	return httpStatusCode;
	}

}
