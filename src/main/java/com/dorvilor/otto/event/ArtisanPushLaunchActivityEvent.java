package com.dorvilor.otto.event;

import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.services.IArtisanService;

/**
 * Posted when the user tapped a push notification whose action launches the app.
 */
public class ArtisanPushLaunchActivityEvent {

    private final ArtisanPushMessage message;
    private final IArtisanService service;

    /**
     * @param message the tapped push message.
     * @param service the service that received the tap.
     */
    public ArtisanPushLaunchActivityEvent(ArtisanPushMessage message, IArtisanService service) {
        this.message = message;
        this.service = service;
    }

    /**
     * @return the tapped push message.
     */
    public ArtisanPushMessage getMessage() {
        return message;
    }

    /**
     * @return the service that received the tap.
     */
    public IArtisanService getService() {
        return service;
    }
}
