package com.dorvilor.analytics;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.dorvilor.app.AppConfig;
import com.dorvilor.trackevent.EventFactory;
import com.dorvilor.trackevent.ViewControl;

/**
 * Installed by ViewTagger on every tagged view. A view sends TYPE_VIEW_CLICKED through its
 * delegate whenever it is clicked, whether accessibility is on or not: the click is then tracked
 * and announced with the "EventActuated" local broadcast (extra "data": the event), which the
 * message manager forwards to the editor.
 */
public class ViewAccessibilityDelegate extends View.AccessibilityDelegate {

    static final String ACTION_EVENT_ACTUATED = "EventActuated";

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        super.sendAccessibilityEvent(host, eventType);
        if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            trackClick(host);
        }
    }

    /**
     * Tracks a click on a view of the current screen and sends the "EventActuated" broadcast.
     *
     * @param view the clicked view
     */
    static void trackClick(View view) {
        AnalyticsEvent event = EventFactory.createEvent(view, ViewControl.CLICK, AppConfig.getInstance().getCurrentActivity());
        AnalyticsTracker.track(event);

        Intent intent = new Intent(ACTION_EVENT_ACTUATED);
        intent.putExtra("broadcast_msg_type", ACTION_EVENT_ACTUATED);
        intent.putExtra("data", event);
        LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
    }
}
