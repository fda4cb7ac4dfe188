package com.soldetix.muse.proxy.handler.web.context.application.actions.exceptions;

/**
 * The class is an exception class that will carry exception data used to construct the not found template.
 */
public class NotFoundReplyException extends Exception {
	
	private static final long serialVersionUID = 1L;
	private final String errorMessage;
	private final String displayMessage;
	private final String errorMessageKey;
	/**
	 * In the actions this holds the path as returned by normalizeNotFoundPath.
	 */
	private final String resource;
	
    /**
     * Public constructor for the NotFoundReplyException.
     * @param errorMessage the error message.
     * @param displayMessage the error message to be displayed for the user.
     * @param errorMessageKey the error message key.
     * @param resource the not found resource.
     */
    public NotFoundReplyException(final String errorMessage, 
    		final String displayMessage, final String errorMessageKey, final String resource) {
        // The exception message and errorMessage are the same text. In the actions, displayMessage
        // is built with an empty detail, so it leaves out the underlying exception text.
        super(errorMessage);
        this.errorMessage = errorMessage;
        this.displayMessage = displayMessage;
        this.errorMessageKey = errorMessageKey;
        this.resource = resource;
    }
    /**
     * @return the error message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
    /**
     * @return the message to be displayed.
     */
    public String getDisplayMessage() {
        return displayMessage;
    }
    /**
     * @return the error message key.
     */
    public String getErrorMessageKey() {
		return errorMessageKey;
	}
    
    /**
     * @return the not found resource.
     */
    public String getResource() {
        return resource;
    }

}
