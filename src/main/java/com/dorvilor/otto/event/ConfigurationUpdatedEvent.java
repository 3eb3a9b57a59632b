package com.dorvilor.otto.event;

/**
 * Posted when a configuration's active and permanently-disabled flags have been applied to the
 * state.
 */
public class ConfigurationUpdatedEvent {
}
