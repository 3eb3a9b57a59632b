package com.dorvilor.otto.event;

import android.app.Activity;

/**
 * Posted when a client activity disconnects from the Artisan service.
 */
public class ArtisanClientDisconnectionEvent {

    /** The activity that disconnected. */
    public final Activity activity;

    /**
     * @param activity the activity that disconnected.
     */
    public ArtisanClientDisconnectionEvent(Activity activity) {
        this.activity = activity;
    }
}
