package com.dorvilor.analytics;

import com.dorvilor.incodeapi.ArtisanProfileManager;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import java.util.Map;
import java.util.Set;

/**
 * Static facade that records events on the running service's analytics manager. While the service
 * is not running, events are logged and dropped.
 */
public final class AnalyticsTracker {

    private AnalyticsTracker() {
    }

    /**
     * Records a custom event.
     *
     * @param name           the event name
     * @param description    the event value, may be null
     * @param variables      variables sent with the event, may be null
     * @param properties     extra properties sent with the event, may be null
     * @param experimentName the experiment the event belongs to, may be null
     */
    public static void trackEvent(String name, String description, Set<AnalyticsVariable> variables,
                                  Map<String, String> properties, String experimentName) {
        AnalyticsEvent event = new AnalyticsEvent(EventType.CUSTOM);
        event.setEventName(name);
        event.setEventValue(description);
        event.setVariables(variables);
        event.setProperties(properties);
        event.setExperimentName(experimentName);
        track(event);
    }

    /**
     * Records that an experiment was viewed.
     *
     * @param experimentName the experiment
     * @param origin         where the view came from
     */
    public static void trackExperimentView(String experimentName, AnalyticsEvent.ViewOrigin origin) {
        AnalyticsEvent event = new AnalyticsEvent(EventType.EXPERIMENT_VIEW);
        event.setEventName("Experiment Viewed");
        event.setExperimentName(experimentName);
        event.setViewOrigin(origin);
        track(event);
    }

    /**
     * Records a built event.
     *
     * @param event the event
     */
    public static void track(AnalyticsEvent event) {
        IArtisanService service = ArtisanProfileManager.getInstance().getArtisanService();
        AnalyticsManager analyticsManager = service == null ? null : service.getAnalyticsManager();
        if (analyticsManager == null) {
            ArtisanDebug.w("ArtisanAnalytics", "Artisan service is not running, event dropped: " + event);
            return;
        }
        analyticsManager.trackEvent(event);
    }
}
