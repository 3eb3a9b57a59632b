package com.dorvilor.analytics;

/**
 * Scope of an {@link AnalyticsVariable}.
 */
public enum VariableScope {
    /** The variable goes with the event it is tracked on. */
    EVENT
}
