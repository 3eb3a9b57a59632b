package com.dorvilor.utils;

import com.dorvilor.services.IArtisanService;
import com.dorvilor.trackevent.Session;

/**
 * The work done when the app comes to the foreground: a new analytics session, and this
 * device's playlist url handed to the playlist manager.
 */
public final class ForegroundStarter {

    private final IArtisanService service;

    /**
     * @param service the running service
     */
    public ForegroundStarter(IArtisanService service) {
        this.service = service;
    }

    /**
     * Starts a new session through the session tracker and sets it on the service, then gives the
     * playlist manager this device's playlist url.
     */
    public void start() {
        Session session = service.getAnalyticsManager().getSessionTracker().startSession();
        service.setSession(session);
        ArtisanDebug.d("ArtisanForeground", "Started session " + session.getSessionId());

        String playlistUrl = service.getArtisanAPI().getPlaylistUrl();
        service.getPlaylistManager().updateUrl(playlistUrl);
    }
}
