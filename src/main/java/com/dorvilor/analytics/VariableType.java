package com.dorvilor.analytics;

/**
 * Type of the value of an {@link AnalyticsVariable}; the value itself is always held as text.
 */
public enum VariableType {
    STRING,
    FLOAT,
    DATETIME
}
