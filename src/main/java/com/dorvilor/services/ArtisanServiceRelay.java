/*
 * Posts activity connect and disconnect notifications to the event bus only once the service has
 * announced it is initialized. Each notification is queued on one worker thread, which waits on a
 * latch that the initialized event opens. The destroyed event swaps in a closed latch, so later
 * notifications wait for the next service. The singleton registers itself on the bus when first
 * built, and it also logs dead events while Artisan is active.
 */
package com.dorvilor.services;

import android.app.Activity;

import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanClientConnectionEvent;
import com.dorvilor.otto.event.ArtisanClientDisconnectionEvent;
import com.dorvilor.otto.event.ArtisanServiceDestroyedEvent;
import com.dorvilor.otto.event.ArtisanServiceInitializedEvent;
import com.dorvilor.utils.ArtisanDebug;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class ArtisanServiceRelay {

    /**
     * Volatile because the bus thread replaces it while the worker thread reads it. A counted-down
     * latch cannot be closed again, so it is swapped rather than reused.
     */
    private volatile CountDownLatch serviceReadyLatch = new CountDownLatch(1);

    private ArtisanService artisanService;

    /**
     * One thread keeps connect and disconnect events in call order, and a waiting event also holds
     * back those queued behind it.
     */
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    public static ArtisanServiceRelay getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private ArtisanServiceRelay() {
        EventBus.register(this);
    }

    public final void notifyClientConnected(final Activity activity) {
        postWhenServiceReady(new ArtisanClientConnectionEvent(activity));
    }

    public final void notifyClientDisconnected(final Activity activity) {
        postWhenServiceReady(new ArtisanClientDisconnectionEvent(activity));
    }

    // Waits up to 5 seconds for the service to be initialized before posting the event.
    private void postWhenServiceReady(final Object event) {
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                try {
                    // An event is dropped, not retried, if the service is not ready within 5 s.
                    // For example, if the service initializes 6 s after a connect, that connect is
                    // lost.
                    if (serviceReadyLatch.await(5, TimeUnit.SECONDS)) {
                        EventBus.post(event);
                    } else {
                        ArtisanDebug.w("Artisan Service not ready. Aborting connection.");
                    }
                } catch (Exception e) {
                    ArtisanDebug.e("Thread interrupted while waiting for Artisan Service to be initialized", e);
                }
            }
        };
        singleThreadExecutor.execute(runnable);
    }

    public final ArtisanService getArtisanService() {
        return artisanService;
    }

    @Subscribe
    public final void onServiceInitialized(ArtisanServiceInitializedEvent event) {
        artisanService = event.service;
        serviceReadyLatch.countDown();
    }

    @Subscribe
    public final void onServiceDestroyed(ArtisanServiceDestroyedEvent event) {
        // artisanService still points at the destroyed service until the next initialized event.
        serviceReadyLatch = new CountDownLatch(1);
    }

    @Subscribe
    public final void onDeadEvent(DeadEvent deadEvent) {
        if (ArtisanManager.ARTISAN_ACTIVE)
            ArtisanDebug.w(String.format("Warning -- dead event: %s", deadEvent.event.toString()));
    }

    private static final class InstanceHolder {
        /**
         * The JVM builds INSTANCE once, on the first getInstance() call, under
         * class-initialization locking.
         */
        static final ArtisanServiceRelay INSTANCE = new ArtisanServiceRelay();
    }

}
