package com.dorvilor.analytics;

/**
 * Records analytics events for the running service; {@link AnalyticsTracker} and the view
 * delegates reach it through {@code IArtisanService.getAnalyticsManager()}.
 */
public interface AnalyticsManager {

    /**
     * Records an event (stamped with the current session when it has none) and sends the pending
     * events.
     *
     * @param event the event to record
     */
    void trackEvent(AnalyticsEvent event);

    /**
     * @return the tracker of the current analytics session.
     */
    SessionTracker getSessionTracker();
}
