package com.dorvilor.analytics;

import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;

import java.util.UUID;

/**
 * Holds the current analytics session. A session starts when the app comes to the foreground and
 * is reset when it goes to the background.
 */
public class SessionTracker {

    private final AnalyticsManager analyticsManager;
    private Session session;

    /**
     * @param analyticsManager where the session-start event is recorded
     */
    public SessionTracker(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    /**
     * Starts a new session with a random UUID as its id, makes it the current one and records a
     * session-start event.
     *
     * @return the new session
     */
    public Session startSession() {
        Session newSession = new Session(UUID.randomUUID().toString());
        synchronized (this) {
            session = newSession;
        }
        ArtisanDebug.d("ArtisanAnalytics", "Session started: " + newSession.getSessionId());

        AnalyticsEvent event = new AnalyticsEvent(EventType.SESSION_START);
        event.setSessionId(newSession.getSessionId());
        event.setTimestamp(newSession.getCreatedDate());
        analyticsManager.trackEvent(event);
        return newSession;
    }

    /**
     * Ends the current session (its end date becomes now) and leaves no current session.
     */
    public synchronized void reset() {
        if (session != null) {
            session.setEndDate(System.currentTimeMillis());
            ArtisanDebug.d("ArtisanAnalytics", "Session ended: " + session.getSessionId());
        }
        session = null;
    }

    /**
     * @return the current session, or null when none was started since the last reset.
     */
    public synchronized Session getSession() {
        return session;
    }
}
