package com.dorvilor.otto.event;

import com.dorvilor.trackevent.Session;

/**
 * Posted when the app comes to the foreground, carrying the analytics session then in use.
 */
public class ArtisanAppForegroundEvent {

    private final Session session;

    /**
     * @param session the session in use when the app came to the foreground.
     */
    public ArtisanAppForegroundEvent(Session session) {
        this.session = session;
    }

    /**
     * @return the session in use when the app came to the foreground.
     */
    public Session getSession() {
        return session;
    }
}
