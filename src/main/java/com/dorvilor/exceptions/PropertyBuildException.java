package com.dorvilor.exceptions;

/**
 * Unchecked failure to build or store a value, such as a file write or a property value.
 */
public class PropertyBuildException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     */
    public PropertyBuildException(String message) {
        super(message);
    }

    /**
     * @param message what failed
     * @param cause   the underlying failure
     */
    public PropertyBuildException(String message, Throwable cause) {
        super(message, cause);
    }
}
