package com.dorvilor.analytics;

import android.support.v4.view.AccessibilityDelegateCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/**
 * The support-library form of {@link ViewAccessibilityDelegate}, installed through ViewCompat:
 * a click is tracked and announced with the "EventActuated" local broadcast.
 */
public class ViewCompatAccessibilityDelegate extends AccessibilityDelegateCompat {

    @Override
    public void sendAccessibilityEvent(View host, int eventType) {
        super.sendAccessibilityEvent(host, eventType);
        if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            ViewAccessibilityDelegate.trackClick(host);
        }
    }
}
