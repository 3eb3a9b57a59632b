package com.dorvilor.otto.event;

/**
 * Posted when the user profile changed.
 */
public class UserProfileUpdatedEvent {
}
