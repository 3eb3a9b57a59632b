package com.dorvilor.analytics;

/**
 * Records the analytics of push campaigns. The service registers it on the EventBus, where it
 * receives the push events.
 */
public interface CampaignAnalytics {
}
