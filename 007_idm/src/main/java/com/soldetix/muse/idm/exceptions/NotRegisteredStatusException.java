/*
 * Unchecked exception that forwards only a message to RuntimeException and holds no other state.
 */
package com.soldetix.muse.idm.exceptions;

public class NotRegisteredStatusException extends RuntimeException {

    private static final long serialVersionUID = -2722665795639145217L;

    public NotRegisteredStatusException( String message ) {
        super( message );
    }

}
