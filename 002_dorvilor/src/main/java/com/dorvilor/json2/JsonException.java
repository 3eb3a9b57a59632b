package com.dorvilor.json2;

/**
 * Adds no state of its own. It carries a message, a cause, or both to JsonBaseException.
 */
public final class JsonException extends JsonBaseException {
    private static final long serialVersionUID = 1;

    public JsonException(String message) {
        super(message);
    }

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }

    public JsonException(Throwable cause) {
        super(cause);
    }
}
