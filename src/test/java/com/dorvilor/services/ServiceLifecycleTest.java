/*
 * Drives the example host app's service through clients connecting and leaving under Robolectric,
 * and checks what a local test server receives from it. A listener on the EventBus collects the
 * session of each ArtisanAppForegroundEvent. leave() pauses the activity and come() resumes it;
 * each waits until the service's last connected client changes, then enters the service's monitor
 * so any bus handler still holding it has finished. The tests cover the first connect, the
 * background work after the last client leaves, reconnecting within the grace time, client events
 * arriving before a new service exists, and the device id in requests and the log file.
 */
package com.dorvilor.services;

import static com.dorvilor.example.ExampleHostApp.createService;
import static com.dorvilor.example.ExampleHostApp.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dorvilor.example.ExampleHostApp;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanAppForegroundEvent;
import com.dorvilor.playlistmanagement.ArtisanPlaylistManager;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.trackevent.Session;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ServiceLifecycleTest {

    private final List<Session> foregrounds = new CopyOnWriteArrayList<>();
    private final Object listener = new Object() {
        @Subscribe
        public void onForeground(ArtisanAppForegroundEvent e) {
            foregrounds.add(e.getSession());
        }
    };
    private ExampleHostApp.Run run;

    @After
    public void tearDown() throws Exception {
        EventBus.unregister(listener);
        run.stop();
    }

    @Test
    public void firstClientStartsForegroundAndLastClientLeavingRunsBackground() throws Exception {
        EventBus.register(listener);
        run = ExampleHostApp.start();
        // The empty block only returns once no other thread holds the service's lock, so the
        // connect handling has finished before the session is read.
        synchronized (run.service) { } // the first connect has finished
        Session session = run.service.getSession();
        // Exactly one foreground event was posted, and it carries the session the service now
        // holds.
        assertEquals(List.of(session), foregrounds);
        String id = session.getSessionId();
        // The closing quote makes the match the whole JSON string STATE_FOREGROUND rather than a
        // longer value that starts with it. Each wait is followed by an assertion of the same
        // condition, and that assertion is what fails the test.
        waitFor(() -> received("STATE_FOREGROUND\"", id));
        assertTrue(received("SESSION_START", id) && received("STATE_FOREGROUND\"", id));
        // Configuration: the first start, this service's start, and the foreground's check.
        waitFor(() -> run.server.requests().stream().filter(r -> r.startsWith("/configuration")).count() == 3);
        assertEquals(3, run.server.requests().stream().filter(r -> r.startsWith("/configuration")).count());
        List<Boolean> callbacks = new CopyOnWriteArrayList<>();
        // Registers a power-hook callback; the check after leaving shows that no callback is
        // delivered once the service has gone to the background.
        PowerHookManager.onPowerHooksChanged(Robolectric.buildActivity(Activity.class).get(), callbacks::add);
        run.service.getPlaylistManager().scheduleDownload();
        // This Timer is taken now so that, after leaving, the test can show it was cancelled:
        // java.util.Timer.schedule throws IllegalStateException on a cancelled timer.
        Timer retry = ((ArtisanPlaylistManager) run.service.getPlaylistManager()).getTimer();

        leave();
        // Two seconds is past the 1000 ms that the reconnect test shows still counts as within
        // grace, so the background work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> received("STATE_BACKGROUND"));
        assertTrue(received("STATE_BACKGROUND", id));
        assertNull(run.service.getAnalyticsManager().getSessionTracker().getSession());
        PowerHookManager.getInstance().executeOnPowerHooksChangedBlocks();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callbacks.isEmpty());
        assertThrows(IllegalStateException.class, () -> retry.schedule(new TimerTask() {
            public void run() { }
        }, 1));
        // The 40-minute shutdown timer runs; its event stops the service.
        CountdownTimer<?> shutdown = field(run.service, "shutdownTimer");
        CountdownTimer.TimerEvent expiry = field(shutdown, "event");
        assertEquals(40, expiry.duration);
        assertEquals(TimeUnit.MINUTES, expiry.timeUnit);
        // cancel() returning true shows the timer was still pending. Cancelling it keeps it from
        // firing on its own, and the test then posts its event by hand.
        assertTrue(shutdown.cancel());
        EventBus.post(expiry);
        // The shadow records that the service called stopSelf.
        assertTrue(shadowOf(run.service).isStoppedBySelf());
        come();
    }

    @Test
    public void reconnectWithinGraceSkipsForegroundWork() throws Exception {
        EventBus.register(listener);
        run = ExampleHostApp.start();
        leave();
        // Exactly 1000 ms counts as not elapsed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        come();
        assertEquals(1, foregrounds.size());
        // Both cancel() calls return false, so neither timer is left pending after a reconnect
        // inside the grace time.
        assertFalse(((CountdownTimer<?>) field(run.service, "shutdownTimer")).cancel());
        assertFalse(((CountdownTimer<?>) field(run.service, "backgroundTimer")).cancel());
    }

    @Test
    public void clientEventsAreHeldUntilTheServiceIsInitialized() throws Exception {
        // The activity resumes while no service exists. The new service later reports that same
        // activity as its last connected client, so the resume reaches it after it initialises.
        run = ExampleHostApp.start();
        leave();
        run.serviceController.destroy();
        run.activity.resume();
        run.serviceController = createService();
        run.service = run.serviceController.get();
        waitFor(() -> run.service.getLastConnectedClient().isSuccess());
        assertSame(run.activity.get(), run.service.getLastConnectedClient().getValue());
    }

    @Test
    public void deviceIdIsKeptAcrossStartsAndLoggedToTheLogFile() throws Exception {
        run = ExampleHostApp.start();
        String id = run.service.getSystemInfo().getDeviceId();
        // Every HTTP request the service makes ends with its device id as the deviceId query
        // parameter.
        assertTrue(run.server.requests().stream().allMatch(r -> r.endsWith("deviceId=" + id)));
        // The log is read from the service's files directory, where it is expected to hold the
        // device details as JSON.
        String log = new String(Files.readAllBytes(new File(run.service.getFilesDir(), "ArtisanLogFile.txt").toPath()));
        assertTrue(log.contains("Device Details = {") && log.contains("\"device_id\":\"" + id + "\""));
    }

    private void leave() throws InterruptedException {
        run.activity.pause();
        waitFor(() -> !run.service.getLastConnectedClient().isSuccess());
        synchronized (run.service) { } // the bus handlers hold the service's lock
    }

    private void come() throws InterruptedException {
        run.activity.resume();
        waitFor(() -> run.service.getLastConnectedClient().isSuccess());
        synchronized (run.service) { }
    }

    /**
     * True when a single analytics event's text contains every part given; with one part it is a
     * plain contains check.
     */
    private boolean received(String... parts) {
        return run.server.receivedAnalytics().stream().anyMatch(e -> List.of(parts).stream().allMatch(e::contains));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }
}
