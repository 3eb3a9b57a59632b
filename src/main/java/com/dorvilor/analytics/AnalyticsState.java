package com.dorvilor.analytics;

/**
 * App states recorded by {@link ArtisanAnalyticsManager#trackAppState(AnalyticsState, com.dorvilor.trackevent.Session)}.
 */
public enum AnalyticsState {
    AR_ANALYTICS_MANAGER_STATE_FOREGROUND,
    AR_ANALYTICS_MANAGER_STATE_BACKGROUND
}
