package com.dorvilor.configuration;

import static com.dorvilor.example.ExampleHostApp.*;
import static com.dorvilor.powerhooks.PowerHookManager.*;
import static com.dorvilor.incodeapi.ArtisanExperimentManager.*;
import static com.dorvilor.manager.ArtisanManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvilor.analytics.ArtisanAnalyticsManager;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /**
     * The replacements below look for "active":true and "permanently_disabled":false with double
     * quotes, so they depend on json turning this single-quoted text into exactly that form.
     */
    static final String CONFIG = json("{'active':true,'permanently_disabled':false,'enable_gesture':true,"
            + "'analytics_always_on':false,'two_factor_enabled':true}");

    /**
     * Reads by reflection the refreshTimer of the ConfigurationManager held in the service's
     * private startupController; a non-null timer shows a download retry is scheduled, and a
     * renamed field fails as an AssertionError instead of returning null.
     */
    private static Object retry(ArtisanService service) {
        try {
            Field manager = ArtisanService.class.getDeclaredField("startupController");
            Field timer = ConfigurationManager.class.getDeclaredField("refreshTimer");
            manager.setAccessible(true);
            timer.setAccessible(true);
            return timer.get(manager.get(service));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstRunDownloadsItAndNextStartAppliesItFromDisk() throws Exception {
        Run run = start(CONFIG, null);
        try {
            // The first request is the configuration download, carrying app id, version and device
            // id.
            assertTrue(run.server.requests().get(0).startsWith("/configuration?appId=example-app&version=1.0&deviceId="));
            assertTrue(run.service.getState().isEnabled() && run.service.getState().isGestureEnabled());
            assertTrue(ARTISAN_ACTIVE && run.service.getConfiguration().isTwoFactorEnabled());
        } finally {
            run.stop();
        }
        // The server is gone: the next start applies the saved configuration and retries its download.
        ServiceController<ArtisanService> next = createService();
        try {
            // The server stopped with run, so this service's state and two-factor setting can only
            // come from the saved configuration.
            assertTrue(next.get().getState().isEnabled() && next.get().getConfiguration().isTwoFactorEnabled());
            waitFor(() -> retry(next.get()) != null);
            assertNotNull(retry(next.get()));
        } finally {
            next.destroy();
        }
    }

    @Test
    public void inactiveConfigurationRevertsHooksAndStopsExperiments() throws Exception {
        // Registers a hook with default value and an experiment with variants a and b before
        // start, so the playlist can override them with remote and b.
        registerVariable("cfg_hook", "Hook", "default");
        registerExperiment("Cfg Exp");
        addVariantForExperiment("a", "Cfg Exp");
        addVariantForExperiment("b", "Cfg Exp");
        Run run = start(CONFIG, json("{'power_hooks':{'single_values':{'cfg_hook':{'value':'remote'}}},"
                + "'in_code':{'Cfg Exp':{'value':'b'}}}"));
        try {
            waitFor(() -> isCurrentVariantForExperiment("b", "Cfg Exp"));
            assertEquals("remote", getVariableValue("cfg_hook"));
            // From now on the server answers with the same configuration but inactive.
            run.server.setConfiguration(CONFIG.replace("\"active\":true", "\"active\":false"));
            // The user leaves and comes back: the new foreground downloads the configuration.
            run.activity.pause();
            waitFor(() -> !run.service.getLastConnectedClient().isSuccess());
            // Runs main-looper tasks due within the next 2 s of simulated time before the resume.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            run.activity.resume();
            waitFor(() -> !ARTISAN_ACTIVE);
            assertTrue(run.service.getState().isDisabled());
            // Going inactive puts the hook back to its default and the experiment back to a.
            assertEquals("default", getVariableValue("cfg_hook"));
            assertTrue(isCurrentVariantForExperiment("a", "Cfg Exp"));
            // The shutdown ended the session the foreground started.
            assertNull(run.service.getAnalyticsManager().getSessionTracker().getSession());
        } finally {
            run.stop();
            // Drops the hook and experiment this test registered so they do not leak into other
            // tests.
            clearAll();
        }
    }

    /** One launch of the app: the service starts, its requests are answered, and it is destroyed. */
    private static ArtisanService launch() throws InterruptedException {
        // Runs one full service lifetime; the returned service is already destroyed, so only its
        // stored state is read.
        ServiceController<ArtisanService> service = createService();
        try {
            waitForRequests(service.get());
            return service.get();
        } finally {
            service.destroy();
        }
    }

    @Test
    public void inactiveAppChecksItsConfigurationEveryTenMinutesUntilSwitchedBackOn() throws Exception {
        StandInServer server = new StandInServer();
        server.setConfiguration(CONFIG.replace("\"active\":true", "\"active\":false"));
        server.start();
        try {
            ArtisanConfigOption options = new ArtisanConfigOption();
            options.setApiHost(server.apiHost());
            startArtisan(RuntimeEnvironment.getApplication(), "inactive-app", options);
            // A null analytics manager shows the saved inactive configuration kept this launch
            // from running normally.
            assertNull(launch().getAnalyticsManager());
            server.setConfiguration(CONFIG);
            // Within ten minutes of the last check the saved inactive configuration is not checked.
            assertNull(launch().getAnalyticsManager());
            // The second launch, inside ten minutes of the check, sends no request, so the count
            // stays 1.
            assertEquals(1, server.requests().size());
            // Moving the last download time back 600 s makes the check ten minutes old: the third
            // launch downloads again, giving 2 requests, yet still has no analytics manager, and
            // the fourth launch runs active.
            ConfigurationManager.lastDownloadTime -= TimeUnit.SECONDS.toNanos(600);
            assertNull(launch().getAnalyticsManager());
            assertEquals(2, server.requests().size());
            // The server switched the app back on: the next start runs normally.
            assertNotNull(launch().getAnalyticsManager());
            assertTrue(ARTISAN_ACTIVE);
        } finally {
            server.stop();
        }
    }

    @Test
    public void analyticsRecordOnlyWhenAlwaysOnOrAVariationRuns() throws Exception {
        Run run = start(CONFIG, null);
        try {
            // The foreground (session start, screen) is not recorded: not always on, no variation.
            waitFor(() -> run.service.getLastConnectedClient().isSuccess());
            synchronized (run.service) { } // the first connect has finished
            // After the first connect and the startup requests, nothing has been uploaded or
            // stored because analytics are not always on and no variation runs.
            waitForRequests(run.service);
            assertTrue(run.server.receivedAnalytics().isEmpty());
            assertTrue(((ArtisanAnalyticsManager) run.service.getAnalyticsManager()).getAnalyticsStore().getPendingEvents().isEmpty());
            run.server.putPlaylist("/playlist", json("{'in_code':{'Checkout Button':{'value':'green',"
                    + "'variation_id':'v-1'," + RUNNING + "}}}"));
            // Serves a running variation v-1 and forces a playlist download; once the playlist
            // manager has variations, the tracked target is recorded and uploaded.
            run.service.getPlaylistManager().forceUpdateUrl(run.service.getArtisanAPI().getPlaylistUrl());
            waitFor(() -> run.service.getPlaylistManager().hasVariations());
            setTargetReachedForExperiment("Checkout Button", "while-running");
            BooleanSupplier uploaded = () -> run.server.receivedAnalytics().stream().anyMatch(e -> e.contains("while-running"));
            waitFor(uploaded);
            assertTrue(uploaded.getAsBoolean());
        } finally {
            run.stop();
        }
    }

    @Test
    public void permanentlyDisabledConfigurationKeepsNextServiceFromStarting() throws Exception {
        StandInServer server = new StandInServer();
        server.setConfiguration(CONFIG.replace("\"permanently_disabled\":false", "\"permanently_disabled\":true"));
        server.start();
        ServiceController<ArtisanService> first = null;
        try {
            ArtisanConfigOption options = new ArtisanConfigOption();
            options.setApiHost(server.apiHost());
            startArtisan(RuntimeEnvironment.getApplication(), "off-app", options);
            first = createService();
            // Waits for the first service to apply the permanent disable, which sets the static
            // flag.
            waitFor(() -> ARTISAN_PERMANENTLY_DISABLED);
            assertTrue(first.get().getState().isDisabled() && !ARTISAN_ACTIVE);
            first.destroy();
            first = createService();
            // The next service gets no state at all, so it never started.
            assertNull(first.get().getState());
        } finally {
            // Resetting the static flag lets the services of later tests start.
            ARTISAN_PERMANENTLY_DISABLED = false;
            if (first != null) {
                first.destroy();
            }
            server.stop();
        }
    }
}
