package com.dorvilor.otto.event;

import com.dorvilor.services.ArtisanService;

/**
 * Posted when the Artisan service has finished its initialization.
 */
public class ArtisanServiceInitializedEvent {

    /** The service that is now initialized. */
    public final ArtisanService service;

    /**
     * @param service the service that is now initialized.
     */
    public ArtisanServiceInitializedEvent(ArtisanService service) {
        this.service = service;
    }
}
