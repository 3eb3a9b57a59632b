/*
 * Builds an analytics event of type EVENT for a view, filling category, target, screen, control
 * event, timestamp and an appId::tag identifier.
 */
package com.dorvilor.trackevent;

import android.view.View;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.EventType;
import com.dorvilor.app.AppConfig;
import com.dorvilor.viewtagging.ViewIdResolver;

public final class EventFactory {
    public static AnalyticsEvent createEvent(View view, ViewControl viewControl, String screenName) {
        ViewType viewTypeForView = ViewType.getViewTypeForView(view);
        AnalyticsEvent analyticsEvent = new AnalyticsEvent(EventType.EVENT);
        analyticsEvent.setCategory(viewTypeForView.getEventLabelForView(view));
        // A null or empty label from the view type falls back to the simple class name of the
        // view's context.
        if (analyticsEvent.getCategory() == null || analyticsEvent.getCategory().isEmpty()) {
            analyticsEvent.setCategory(view.getContext().getClass().getSimpleName());
        }
        analyticsEvent.setTarget(view.getClass().getSimpleName());
        analyticsEvent.setScreen(screenName);
        analyticsEvent.setControlEvent(viewControl.getControlEvent());
        analyticsEvent.setTimestamp(System.currentTimeMillis());
        String appId = AppConfig.getInstance().getAppId();
        // Without a configured app id, the context's canonical class name stands in; that name is
        // null for anonymous or local classes.
        if (appId == null) {
            appId = view.getContext().getClass().getCanonicalName();
        }
        // Gives e.g. MyApp::btn_login; a missing tag prints as "null", while a non-String tag
        // under that key throws ClassCastException.
        analyticsEvent.setIdentifier(String.format("%s::%s", appId, (String) view.getTag(ViewIdResolver.resolveViewIdKey(view.getContext()))));
        return analyticsEvent;
    }
}
