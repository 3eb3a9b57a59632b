package com.dorvilor.analytics;

import static com.dorvilor.analytics.VariableSource.ARTISAN;
import static com.dorvilor.analytics.VariableType.FLOAT;
import static com.dorvilor.analytics.VariableType.STRING;
import static com.dorvilor.example.ExampleHostApp.createService;
import static com.dorvilor.example.ExampleHostApp.waitFor;
import static org.junit.Assert.*;

import android.content.Intent;

import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.example.ExampleHostApp;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.UserProfileClearedEvent;
import com.dorvilor.otto.event.UserProfileUpdatedEvent;
import com.dorvilor.otto.event.UserProfileVariableClearedEvent;
import com.dorvilor.push.ArtisanPushService;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.standin.StandInServer;
import com.dorvilor.storage.FileStorage;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private ExampleHostApp.Run run;
    /**
     * Holds one string per bus event in arrival order, so a test can compare the whole sequence,
     * including how many times each event fired.
     */
    private final List<String> events = new ArrayList<>();
    private final Object listener = new Object() {
        @Subscribe
        public void updated(UserProfileUpdatedEvent e) {
            events.add("updated");
        }

        @Subscribe
        public void cleared(UserProfileVariableClearedEvent e) {
            events.add("cleared " + e.getName());
        }

        @Subscribe
        public void clearedAll(UserProfileClearedEvent e) {
            events.add("cleared all");
        }
    };
    /**
     * Reads and writes files under the Robolectric application; the legacy-profile test puts
     * profile.json in its directory and builds UserProfile instances over it with no service
     * running.
     */
    private final FileStorage storage = new FileStorage(new ArtisanConfiguration(), RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        // Unregistering here keeps a listener registered by one test from collecting events in the
        // next; run stays null in the test that never starts the app.
        EventBus.unregister(listener);
        if (run != null) {
            run.stop();
        }
    }

    /**
     * Returns the first uploaded analytics body that contains text, or null while none has
     * arrived, which is the condition the waitFor calls poll.
     */
    private String received(String text) {
        return run.server.receivedAnalytics().stream().filter(e -> e.contains(text)).findFirst().orElse(null);
    }

    /**
     * Lists the events still held in the analytics store; the cast requires the service's
     * analytics manager to be an ArtisanAnalyticsManager.
     */
    private List<AnalyticsEvent> pending() {
        return ((ArtisanAnalyticsManager) run.service.getAnalyticsManager()).getAnalyticsStore().getPendingEvents();
    }

    private void restartService() throws Exception {
        run.activity.pause();
        // Destroys the old service only after it reports its last connected client as
        // unsuccessful, so the pause has been handled first; the new service then sees the resume
        // as a fresh foreground.
        waitFor(() -> !run.service.getLastConnectedClient().isSuccess());
        run.serviceController.destroy();
        run.serviceController = createService();
        run.service = run.serviceController.get();
        run.activity.resume();
    }

    @Test
    public void trackedEventsReachTheServerAndLeaveTheStore() throws Exception {
        run = ExampleHostApp.start();
        ArtisanExperimentManager.setTargetReachedForExperiment("Checkout Button", "purchase");
        ArtisanExperimentManager.setExperimentViewedForExperiment("Checkout Button");
        // Waiting for both conditions ensures the INCODE upload has arrived and the store has
        // emptied before any assertion runs.
        waitFor(() -> received("INCODE") != null && pending().isEmpty());
        assertTrue(received("\"SCREEN\"").contains("ExampleHostApp.ExampleActivity"));
        assertTrue(received("Target Reached for Checkout Button").contains("\"event_value\":\"purchase\""));
        assertTrue(received("INCODE").contains("EXPERIMENT_VIEW"));
        assertTrue(pending().isEmpty());
    }

    @Test
    public void eventsOfAFailedUploadStayStoredAndGoOutOnTheNextStart() throws Exception {
        run = ExampleHostApp.start();
        // With the server stopped the upload of the offline target cannot succeed; a new server is
        // started and the startup config's API host is pointed at it, so the restarted service
        // uploads there.
        run.server.stop();
        ArtisanExperimentManager.setTargetReachedForExperiment("Checkout Button", "offline");
        run.server = new StandInServer();
        run.server.start();
        ArtisanManager.ARTISAN_STARTUP_CONFIG.setApiHost(run.server.apiHost());
        restartService();
        // The stored event reaches the new server only after the restart.
        waitFor(() -> received("offline") != null);
        assertTrue(received("offline").contains("Target Reached"));
    }

    @Test
    public void anEmptyUploadReplyKeepsTheEventsForTheNextUpload() throws Exception {
        run = ExampleHostApp.start();
        // Waiting for outstanding requests before setting the empty reply keeps that reply from
        // answering the startup uploads.
        ExampleHostApp.waitForRequests(run.service);
        run.server.setAnalyticsReply("");
        ArtisanExperimentManager.setTargetReachedForExperiment("Checkout Button", "unanswered");
        waitFor(() -> received("unanswered") != null);
        // The second wait lets the unanswered upload finish, so the next upload carries the kept
        // event together with later.
        ExampleHostApp.waitForRequests(run.service);
        ArtisanExperimentManager.setTargetReachedForExperiment("Checkout Button", "later");
        waitFor(() -> received("later") != null);
        // Two copies of unanswered arrive: one in the upload that got the empty reply and one
        // beside later, and the event is still pending afterwards.
        assertEquals(2, run.server.receivedAnalytics().stream().filter(e -> e.contains("unanswered")).count());
        assertTrue(pending().stream().anyMatch(e -> "unanswered".equals(e.getEventValue())));
    }

    @Test
    public void pushCampaignEventsAreUploaded() throws Exception {
        run = ExampleHostApp.start();
        // The extras carry campaign c-7, push p-9 and a length to report of "60" as a string,
        // which the uploaded event holds as the number 60.
        Intent push = new Intent().putExtra("alert", "Sale today").putExtra("CAMPAIGN_ID", "c-7")
                .putExtra("ARTPID", "p-9").putExtra("LENGTH_TO_REPORT", "60");
        // Creates the push service and runs handleIntent on this intent directly on the test
        // thread.
        Robolectric.buildIntentService(ArtisanPushService.class, push).create().handleIntent();
        waitFor(() -> received("c-7") != null);
        String received = received("c-7");
        assertTrue(received.contains("PUSH_RECEIVED") && received.contains("\"push_id\":\"p-9\"")
                && received.contains("\"seconds_to_report\":60") && received.contains(run.service.getSession().getSessionId()));
    }

    private static String value(UserProfile profile, String name) {
        // get() throws NoSuchElementException when no variable has that name; the returned value
        // itself may be null.
        return profile.getVariables().stream().filter(v -> v.getName().equals(name)).findFirst().get().getValue();
    }

    @Test
    public void profileIsBuiltOnFirstUseAndReloadedOnTheNextStart() throws Exception {
        run = ExampleHostApp.start();
        UserProfile profile = run.service.getUserProfileManager();
        assertEquals(27, profile.getVariables().size());
        profile.register("plan", "free", STRING, ARTISAN);
        profile.set("email", "ada@example.org", STRING, ARTISAN);
        restartService();
        profile = run.service.getUserProfileManager();
        // register added plan, giving 28; set on email did not add a variable, so email is among
        // the first 27.
        assertEquals(28, profile.getVariables().size());
        assertEquals("free", value(profile, "plan"));
        assertEquals("ada@example.org", value(profile, "email"));
    }

    @Test
    public void legacyProfileLoadsAndSetClearVariableAndClearAllFollowTheirRules() throws Exception {
        // Writes a profile.json keyed by variable name: age typed FLOAT with no value, and plan
        // holding gold.
        File file = new File(storage.getStorageDirectory(), "profile.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"age\":{\"name\":\"age\",\"type\":\"FLOAT\"},"
                + "\"plan\":{\"name\":\"plan\",\"value\":\"gold\",\"type\":\"STRING\"}}").getBytes(StandardCharsets.UTF_8));
        EventBus.register(listener);
        UserProfile profile = new UserProfile(storage);
        // A STRING value for the FLOAT age is not applied, nickname is not added because it is
        // unknown, and register keeps the stored gold; none of these announces anything.
        profile.set("age", "42", STRING, ARTISAN);
        profile.set("nickname", "Ada", STRING, ARTISAN);
        profile.register("plan", "free", STRING, ARTISAN);
        assertEquals(2, profile.getVariables().size());
        assertNull(value(profile, "age"));
        assertEquals("gold", value(profile, "plan"));
        assertTrue(events.isEmpty());

        // Two identical sets and a change to silver yield a single "updated"; setting plan to null
        // announces "cleared plan", and clearVariable with false adds no event.
        profile.set("age", "36", FLOAT, ARTISAN);
        profile.set("age", "36", FLOAT, ARTISAN);
        profile.set("plan", "silver", STRING, ARTISAN);
        profile.set("plan", null, STRING, ARTISAN);
        profile.clearVariable("age", false);
        // Updates are announced at most once every 5 s; clearing always is.
        assertEquals(List.of("updated", "cleared plan"), events);
        profile.set("plan", "bronze", STRING, ARTISAN);
        // A fresh UserProfile over the same storage reads bronze, so set saves to disk before
        // returning.
        assertEquals("bronze", value(new UserProfile(storage), "plan"));

        // clearVariable with true announces the clear, clearAll adds "cleared all", and a reload
        // finds every variable without a value.
        profile.clearVariable("plan", true);
        profile.clearAll();
        assertEquals(List.of("updated", "cleared plan", "cleared plan", "cleared all"), events);
        assertTrue(new UserProfile(storage).getVariables().stream().allMatch(v -> v.getValue() == null));
    }
}
