package com.dorvilor.otto.event;

/**
 * Posted when every user profile variable has been cleared.
 */
public class UserProfileClearedEvent {
}
