package com.dorvilor.analytics;

import com.dorvilor.localstore.AnalyticsLocalStore;
import com.dorvilor.otto.event.ArtisanPushExecutePowerHookEvent;
import com.dorvilor.otto.event.ArtisanPushLaunchActivityEvent;
import com.dorvilor.otto.event.ArtisanPushReceivedEvent;
import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;
import com.squareup.otto.Subscribe;

/**
 * Tracks a push-received event for every push message that arrives and a push-opened event for
 * every push message the user opens, each with the campaign id, push id and reporting period of
 * the message, through the service's analytics manager like every other event.
 */
public class CampaignAnalyticsImpl implements CampaignAnalytics {

    private final IArtisanService service;

    /**
     * @param store   the analytics manager's store, which its trackEvent records the events in
     * @param service the running service, whose current session the events belong to
     */
    public CampaignAnalyticsImpl(AnalyticsLocalStore store, IArtisanService service) {
        this.service = service;
    }

    /**
     * Records that a push message arrived.
     *
     * @param event posted by the push service
     */
    @Subscribe
    public void onPushReceived(ArtisanPushReceivedEvent event) {
        record(EventType.PUSH_RECEIVED, event.getMessage());
    }

    /**
     * Records that a push message was opened to launch the app.
     *
     * @param event posted when the notification is tapped
     */
    @Subscribe
    public void onPushOpened(ArtisanPushLaunchActivityEvent event) {
        record(EventType.PUSH_OPENED, event.getMessage());
    }

    /**
     * Records that a push message was opened to run a power hook block.
     *
     * @param event posted when the notification is tapped
     */
    @Subscribe
    public void onPushBlockOpened(ArtisanPushExecutePowerHookEvent event) {
        record(EventType.PUSH_OPENED, event.getMessage());
    }

    private void record(EventType type, ArtisanPushMessage message) {
        // A notification intent whose message JSON was missing gives a null message.
        if (message == null) {
            return;
        }
        AnalyticsEvent event = new AnalyticsEvent(type);
        event.setCampaignId(message.getCampaignId());
        event.setPushId(message.getPushId());
        event.setSecondsToReport(message.getSecondsToReport());
        Session session = service.getSession();
        if (session != null) {
            event.setSessionId(session.getSessionId());
        }
        service.getAnalyticsManager().trackEvent(event);
        ArtisanDebug.d("ArtisanAnalytics", type + " campaign " + message.getCampaignId() + " push " + message.getPushId());
    }
}
