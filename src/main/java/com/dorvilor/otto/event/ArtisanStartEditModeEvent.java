package com.dorvilor.otto.event;

/**
 * Posted when the device enters edit mode after a successful login.
 */
public class ArtisanStartEditModeEvent {
}
