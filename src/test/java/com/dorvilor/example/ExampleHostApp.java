package com.dorvilor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.dorvilor.auth.AuthCredentials;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The example host app: starts the stand-in backend, starts the SDK against it the way an app
 * does, opens an activity that uses a power hook and an in-code experiment, and prints what the
 * SDK did. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    public static final String CONFIGURATION = "{\"active\":true,\"permanently_disabled\":false,"
            + "\"enable_gesture\":true,\"analytics_always_on\":true,\"two_factor_enabled\":false}";
    static final String PLAYLIST = "{\"power_hooks\":{\"single_values\":{\"welcome_text\":{"
            + "\"hook_id\":\"welcome_text\",\"friendly_name\":\"Welcome text\",\"default_value\":\"Hello\","
            + "\"value\":\"Welcome back!\"}},\"code_blocks\":{}},"
            + "\"in_code\":{\"Checkout Button\":{\"value\":\"green\",\"published_value\":\"green\","
            + "\"variation_id\":\"v-42\",\"start_date\":\"2020-01-01 00:00:00 UTC\","
            + "\"end_date\":\"2099-01-01 00:00:00 UTC\"}}}";

    /** The host app's screen: shows the power hook and picks the experiment's button colour. */
    public static class ExampleActivity extends ArtisanBoundActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView welcome = new TextView(this);
            welcome.setText(PowerHookManager.getVariableValue("welcome_text"));
            setContentView(welcome);
        }
    }

    /** What the example leaves running, for the caller to look at and then stop. */
    public static final class Run {
        public StandInServer server;
        public ArtisanService service;
        public ServiceController<ArtisanService> serviceController;
        public ActivityController<ExampleActivity> activity;

        /** Stops what a start left running, also after a start or a test that failed part-way. */
        public void stop() throws InterruptedException {
            try {
                if (activity != null) {
                    // The relay delivers resume and pause on its own thread: wait for both, as one
                    // delivered after the destroy would be held for the next service in this JVM.
                    waitFor(() -> service.getLastConnectedClient().isSuccess());
                    // The service leaves the editor's socket to logout: stop it, so it does not reconnect.
                    service.getMessageManager().stopWebSocket();
                    activity.pause();
                    waitFor(() -> !service.getLastConnectedClient().isSuccess());
                    // A reply cut off by the server's stop would reach the next service in this JVM.
                    waitForRequests(service);
                }
            } finally {
                try {
                    if (serviceController != null) {
                        serviceController.destroy();
                    }
                } finally {
                    server.stop();
                }
            }
        }
    }

    /** The host app's start-up, against a stand-in server holding the configuration and playlist. */
    public static Run start() throws Exception {
        return start(new ArtisanConfigOption());
    }

    /** The same start-up with further host options (push, for example) set on {@code options}. */
    public static Run start(ArtisanConfigOption options) throws Exception {
        Run run = start(options, CONFIGURATION, PLAYLIST);
        waitFor(() -> "Welcome back!".equals(PowerHookManager.getVariableValue("welcome_text")));
        waitFor(() -> !run.server.receivedAnalytics().isEmpty());
        return run;
    }

    /**
     * The same start-up against a server holding this configuration and this playlist at
     * "/playlist" (none when null). Returns once the activity is open, without waiting for the
     * playlist.
     */
    public static Run start(String configuration, String playlist) throws Exception {
        return start(new ArtisanConfigOption(), configuration, playlist);
    }

    private static Run start(ArtisanConfigOption options, String configuration, String playlist) throws Exception {
        Run run = new Run();
        run.server = new StandInServer();
        run.server.setConfiguration(configuration);
        if (playlist != null) {
            run.server.putPlaylist("/playlist", playlist);
        }
        run.server.start();
        boolean started = false;
        try {
            // The host registers its hooks and experiments before starting the SDK.
            PowerHookManager.registerVariable("welcome_text", "Welcome text", "Hello");
            ArtisanExperimentManager.registerExperiment("Checkout Button");
            ArtisanExperimentManager.addVariantForExperiment("blue", "Checkout Button", true);
            ArtisanExperimentManager.addVariantForExperiment("green", "Checkout Button");

            Application app = RuntimeEnvironment.getApplication();
            options.setAppVersion("1.0");
            options.setApiHost(run.server.apiHost());
            options.setMessageHost(run.server.messageHost());
            ArtisanManager.startArtisan(app, "example-app", options);

            // Android creates the service that startArtisan asked for. The first run has no saved
            // configuration: it downloads one, saves it and shuts down; the next start applies it.
            ServiceController<ArtisanService> first =
                    Robolectric.buildService(ArtisanService.class, shadowOf(app).getNextStartedService());
            try {
                first.create();
                waitFor(() -> first.get().getState().isConfigurationRead());
            } finally {
                first.destroy();
            }
            run.serviceController = createService();
            run.service = run.serviceController.get();

            // The device has been up for a while when the user opens the app.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            run.activity = Robolectric.buildActivity(ExampleActivity.class).setup();
            started = true;
            return run;
        } finally {
            if (!started) {
                run.stop();
            }
        }
    }

    /** Creates an ArtisanService as Android does; one whose creation fails is destroyed again. */
    public static ServiceController<ArtisanService> createService() {
        ServiceController<ArtisanService> controller = Robolectric.buildService(ArtisanService.class);
        boolean created = false;
        try {
            controller.create();
            created = true;
            return controller;
        } finally {
            if (!created) {
                controller.destroy();
            }
        }
    }

    /**
     * Runs the main looper until every request of the service has been answered, for at most ten
     * seconds; a disabled service has no request queue.
     */
    public static void waitForRequests(ArtisanService service) throws InterruptedException {
        RequestQueue queue = service.getRequestQueue();
        if (queue == null) {
            return;
        }
        waitFor(() -> {
            int[] unfinished = {0};
            // cancelAll visits each request that has not finished; this filter cancels none.
            queue.cancelAll(request -> {
                unfinished[0]++;
                return false;
            });
            return unfinished[0] == 0;
        });
    }

    /** Logs the editor in as LoginDialog does and waits for edit mode ({@link #waitForEditMode}). */
    public static void logIn(Run run) throws InterruptedException {
        run.server.addUser("editor", "secret");
        AuthCredentials.login(run.service, run.service, "editor", "secret");
        waitForEditMode(run, 1);
    }

    /**
     * Waits until the server's login command put the device into edit mode and the n-th entry
     * asked for the everybody playlist, so no reply of it is left to reach a destroyed service.
     */
    public static void waitForEditMode(Run run, int n) throws InterruptedException {
        waitFor(() -> run.service.getState().isInEditMode() && run.service.getMessageManager().isConnected()
                && run.server.requests().stream().filter(r -> r.startsWith("/playlist/everybody-draft")).count() >= n);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Playlist dates of an experiment running now, in the single quotes of {@link #json}. */
    public static final String RUNNING =
            "'start_date':'2020-01-01 00:00:00 UTC','end_date':'2099-01-01 00:00:00 UTC'";

    /** @return test JSON written with single quotes, with double quotes instead */
    public static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    @Test
    public void run() throws Exception {
        Run run = start();
        try {
            System.out.println("Configuration applied: ARTISAN_ACTIVE=" + ArtisanManager.ARTISAN_ACTIVE);
            run.server.requests().stream().filter(request -> request.startsWith("/playlist")).distinct()
                    .forEach(request -> System.out.println("Playlist downloaded: " + request));
            System.out.println("Power hook welcome_text: default \"Hello\", now \""
                    + PowerHookManager.getVariableValue("welcome_text") + "\"");
            System.out.println("In-code experiment \"Checkout Button\" runs variant green: "
                    + ArtisanExperimentManager.isCurrentVariantForExperiment("green", "Checkout Button")
                    + " (variation ids " + ArtisanExperimentManager.getCurrentVariationIds() + ")");
            System.out.println("Analytics events the server received:");
            for (String event : run.server.receivedAnalytics()) {
                System.out.println("  " + event);
            }
        } finally {
            run.stop();
        }
    }
}
