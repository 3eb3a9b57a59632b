/*
 * Static access to one process-wide Otto Bus for posting events and for registering and
 * unregistering subscribers. ThreadEnforcer.ANY lets callers on any thread use it. An exception
 * from unregister, which Otto throws for an object that was never registered, is logged and
 * swallowed.
 */
package com.dorvilor.otto;

import com.dorvilor.utils.ArtisanDebug;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class EventBus {
    public static final Bus EVENT_BUS = new Bus(ThreadEnforcer.ANY, "ArtisanBus");

    public static void post(Object event) {
        EVENT_BUS.post(event);
    }

    public static void register(Object objectToEventBus) {
        EVENT_BUS.register(objectToEventBus);
    }

    public static void unregister(Object objectToExpireFromEventBus) {
        try {
            EVENT_BUS.unregister(objectToExpireFromEventBus);
        } catch (Exception e) {
            ArtisanDebug.e("Error unregistering subscriber " + objectToExpireFromEventBus, e);
        }
    }
}
