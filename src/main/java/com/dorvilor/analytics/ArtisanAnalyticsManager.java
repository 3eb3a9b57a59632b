package com.dorvilor.analytics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvilor.dispatch.AnalyticsDispatcher;
import com.dorvilor.localstore.AnalyticsLocalStore;
import com.dorvilor.result.ConfigReadResult;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.viewtagging.ViewTagger;

/**
 * The service's analytics manager: records events in the local store and has the dispatcher send
 * them. As a receiver of the "ActivityScreenAppeared" local broadcast it records a screen event and
 * tags the views of the activity that appeared, so their clicks are tracked.
 */
public class ArtisanAnalyticsManager extends BroadcastReceiver implements AnalyticsManager {

    private static final String TAG = "ArtisanAnalytics";
    private static final String ACTION_SCREEN_APPEARED = "ActivityScreenAppeared";

    private final IArtisanService service;
    private final AnalyticsLocalStore store;
    private final AnalyticsDispatcher dispatcher;
    private final SessionTracker sessionTracker;

    /**
     * @param service    the running service
     * @param store      where events wait until the server accepts them
     * @param dispatcher sends the stored events
     */
    public ArtisanAnalyticsManager(IArtisanService service, AnalyticsLocalStore store, AnalyticsDispatcher dispatcher) {
        this.service = service;
        this.store = store;
        this.dispatcher = dispatcher;
        this.sessionTracker = new SessionTracker(this);
    }

    /**
     * Starts the dispatcher and sends what an earlier run left pending.
     */
    public void start() {
        dispatcher.start();
        dispatcher.dispatch(store);
    }

    @Override
    public void trackEvent(AnalyticsEvent event) {
        // Recorded and sent only while the configuration says always on or the playlist runs variations.
        if (!service.getConfiguration().isAnalyticsAlwaysOn() && !service.getPlaylistManager().hasVariations()) {
            ArtisanDebug.d(TAG, "Analytics off, not tracked: " + event);
            return;
        }
        if (event.getSessionId() == null) {
            Session session = sessionTracker.getSession();
            if (session != null) {
                event.setSessionId(session.getSessionId());
            }
        }
        store.add(event);
        ArtisanDebug.d(TAG, "Tracked " + event);
        dispatcher.dispatch(store);
    }

    /**
     * Records that the app came to the foreground in the current session, and sends the pending
     * events.
     */
    public void onAppForeground() {
        trackAppState(AnalyticsState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND, sessionTracker.getSession());
    }

    /**
     * Records an app state in a session, and sends the pending events.
     *
     * @param state   the app state
     * @param session the session, or null for none
     */
    public void trackAppState(AnalyticsState state, Session session) {
        AnalyticsEvent event = new AnalyticsEvent(EventType.APP_STATE);
        event.setAppState(state);
        if (session != null) {
            event.setSessionId(session.getSessionId());
        }
        trackEvent(event);
    }

    @Override
    public SessionTracker getSessionTracker() {
        return sessionTracker;
    }

    /**
     * @return the store of the pending events.
     */
    public AnalyticsLocalStore getAnalyticsStore() {
        return store;
    }

    /**
     * On "ActivityScreenAppeared" (extra "data": the activity's canonical name) records a screen
     * event and tags the view hierarchy of the last connected activity on its UI thread.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_SCREEN_APPEARED.equals(intent.getAction())) {
            return;
        }
        AnalyticsEvent event = new AnalyticsEvent(EventType.SCREEN);
        event.setScreen(intent.getStringExtra("data"));
        trackEvent(event);

        ConfigReadResult<Activity> client = service.getLastConnectedClient();
        if (client.isSuccess()) {
            final Activity activity = client.getValue();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ViewTagger().tagHierarchy(activity.getWindow().getDecorView(), "", 0, false);
                }
            });
        }
    }
}
