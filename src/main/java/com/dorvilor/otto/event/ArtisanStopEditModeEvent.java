package com.dorvilor.otto.event;

/**
 * Posted when the device leaves edit mode (logout).
 */
public class ArtisanStopEditModeEvent {
}
