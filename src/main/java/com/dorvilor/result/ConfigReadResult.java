package com.dorvilor.result;

/**
 * A value or nothing. {@link #of(Object)} with null gives the empty result.
 *
 * @param <T> the type of the value
 */
public final class ConfigReadResult<T> {

    private static final ConfigReadResult<Object> EMPTY = new ConfigReadResult<Object>(null);

    private final T value;

    private ConfigReadResult(T value) {
        this.value = value;
    }

    /**
     * @param value a value or null
     * @return a result holding the value, or the empty result when the value is null
     */
    public static <T> ConfigReadResult<T> of(T value) {
        if (value == null) {
            return empty();
        }
        return new ConfigReadResult<T>(value);
    }

    /**
     * @return the result that holds nothing
     */
    @SuppressWarnings("unchecked")
    public static <T> ConfigReadResult<T> empty() {
        return (ConfigReadResult<T>) EMPTY;
    }

    /**
     * @return true when a value is held
     */
    public boolean isSuccess() {
        return value != null;
    }

    /**
     * @return the value, null for the empty result
     */
    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return isSuccess() ? "ConfigReadResult[" + value + "]" : "ConfigReadResult.empty";
    }
}
