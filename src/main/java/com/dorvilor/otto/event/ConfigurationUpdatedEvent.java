package com.dorvilor.otto.event;

/**
 * Posted when all values of a configuration have been applied to the state and the
 * configuration.
 */
public class ConfigurationUpdatedEvent {
}
