package com.dorvilor.otto.event;

import com.dorvilor.push.ArtisanPushMessage;

/**
 * Posted when a push message arrived, before its notification is shown.
 */
public class ArtisanPushReceivedEvent {

    private final ArtisanPushMessage message;

    /**
     * @param message the push message that arrived.
     */
    public ArtisanPushReceivedEvent(ArtisanPushMessage message) {
        this.message = message;
    }

    /**
     * @return the push message that arrived.
     */
    public ArtisanPushMessage getMessage() {
        return message;
    }
}
