package com.dorvilor.exceptions;

/**
 * A view or one of its properties could not be read for the editor.
 */
public class ReverseEngineeringException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public ReverseEngineeringException(String message) {
        super(message);
    }

    /**
     * @param message what failed
     * @param cause   the underlying failure
     */
    public ReverseEngineeringException(String message, Throwable cause) {
        super(message, cause);
    }
}
