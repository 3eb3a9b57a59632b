package com.dorvilor.utils;

/**
 * Equality for values that may be null.
 */
public final class NullSafeEquals {

    private NullSafeEquals() {
    }

    /**
     * Two nulls are equal; a null and a non-null value are not; otherwise first.equals(second).
     *
     * @param first  a value or null
     * @param second a value or null
     * @return whether the two values are equal
     */
    public static boolean areEqual(Object first, Object second) {
        if (first == null) {
            return second == null;
        }
        return first.equals(second);
    }
}
