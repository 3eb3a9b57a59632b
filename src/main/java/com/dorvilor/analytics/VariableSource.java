package com.dorvilor.analytics;

/**
 * Who defined an {@link AnalyticsVariable}.
 */
public enum VariableSource {
    /** Defined by the SDK itself. */
    ARTISAN
}
