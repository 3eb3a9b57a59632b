package com.dorvilor.analytics;

/**
 * Kind of an {@link AnalyticsEvent}.
 */
public enum EventType {
    /** A control on screen was used (built by EventFactory from a view). */
    EVENT,
    /** A custom event tracked in code, such as an in-code experiment target. */
    CUSTOM,
    /** A screen (activity) appeared. */
    SCREEN,
    /** The app entered the foreground or the background. */
    APP_STATE,
    /** A new analytics session started. */
    SESSION_START,
    /** An experiment was viewed, in code or through a power hook. */
    EXPERIMENT_VIEW,
    /** A push message of a campaign arrived. */
    PUSH_RECEIVED,
    /** A push message of a campaign was opened. */
    PUSH_OPENED
}
