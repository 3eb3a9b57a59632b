package com.dorvilor.otto.event;

import android.app.Activity;

/**
 * Posted when a client activity connects to the Artisan service.
 */
public class ArtisanClientConnectionEvent {

    /** The activity that connected. */
    public final Activity activity;

    /**
     * @param activity the activity that connected.
     */
    public ArtisanClientConnectionEvent(Activity activity) {
        this.activity = activity;
    }
}
