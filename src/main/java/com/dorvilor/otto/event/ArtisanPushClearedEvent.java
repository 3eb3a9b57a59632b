package com.dorvilor.otto.event;

import com.dorvilor.push.ArtisanPushMessage;

/**
 * Posted when the user dismissed a push notification.
 */
public class ArtisanPushClearedEvent {

    private final ArtisanPushMessage message;

    /**
     * @param message the push message whose notification was dismissed.
     */
    public ArtisanPushClearedEvent(ArtisanPushMessage message) {
        this.message = message;
    }

    /**
     * @return the push message whose notification was dismissed.
     */
    public ArtisanPushMessage getMessage() {
        return message;
    }
}
