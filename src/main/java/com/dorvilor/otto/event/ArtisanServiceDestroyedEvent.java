package com.dorvilor.otto.event;

/**
 * Posted when the Artisan service is destroyed.
 */
public class ArtisanServiceDestroyedEvent {
}
