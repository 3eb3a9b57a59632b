package com.dorvilor.network;

import static com.dorvilor.example.ExampleHostApp.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.dorvilor.R;
import com.dorvilor.example.ExampleHostApp;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanStartEditModeEvent;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.state.ArtisanState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/** The editor's socket: ArtisanMessageManager, the commands it runs and the canvas it sends. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /** Counts the edit-mode starts posted on the bus. */
    public static class EditModeStarts {
        /**
         * Bumped once for every ArtisanStartEditModeEvent posted while the instance is registered
         * on the bus.
         */
        final AtomicInteger count = new AtomicInteger();

        @Subscribe
        public void onStart(ArtisanStartEditModeEvent event) {
            count.incrementAndGet();
        }
    }

    @Test
    public void connectOpensMessageHostSocketAndSavesServersDeviceId() throws Exception {
        ExampleHostApp.Run run = ExampleHostApp.start();
        try {
            ExampleHostApp.logIn(run); // AuthCredentials connects the message manager
            ArtisanState state = run.service.getState();
            // The first opening carries the app's identity and the state's user id but no
            // deviceId; the server's reply supplies one, which is kept in state and written to
            // DeviceInfo.json.
            Uri opening = Uri.parse(run.server.socketOpenings().get(0));
            assertEquals("/ms", opening.getPath());
            assertEquals(state.getUserId(), opening.getQueryParameter("userId"));
            assertEquals("example-app", opening.getQueryParameter("appId"));
            assertEquals("1.0", opening.getQueryParameter("version"));
            assertEquals("2.2.3", opening.getQueryParameter("deviceSdkVersion"));
            assertEquals("APP-Android", opening.getQueryParameter("type"));
            assertNotNull(opening.getQueryParameter("ns"));
            assertNull(opening.getQueryParameter("deviceId"));
            // Logging in posts a notification whose text offers logout.
            assertEquals("Click to Logout", shadowOf(shadowOf(run.service.getSystemService(
                    NotificationManager.class)).getAllNotifications().get(0)).getContentText());
            String saved = run.service.getFileManager().readFile(
                    run.service.getFileManager().getStorageDirectory() + "/DeviceInfo.json");
            assertNotNull(state.getDeviceId());
            assertEquals(state.getDeviceId(), new JSONObject(saved).getString("deviceId"));
        } finally {
            run.stop();
        }
    }

    @Test
    public void droppedSocketReconnectsAfterFiveSecondsWithSavedDeviceId() throws Exception {
        ExampleHostApp.Run run = ExampleHostApp.start();
        EditModeStarts starts = new EditModeStarts();
        EventBus.register(starts);
        try {
            ExampleHostApp.logIn(run);
            ArtisanMessageManager manager = run.service.getMessageManager();
            String deviceId = run.service.getState().getDeviceId();
            // Clearing the state's id makes the reconnect depend on the saved DeviceInfo.json.
            run.service.getState().setDeviceId(null); // as on a new run: read from DeviceInfo.json
            long droppedAt = System.nanoTime();
            run.server.dropSockets();
            waitFor(() -> !manager.isConnected());
            // A message sent while closed is dropped, not queued: it never appears on the new
            // socket.
            manager.sendMessage("{\"command\":\"sent-while-closed\"}");
            // waitFor tries for ten seconds, enough for a reconnect that must come no sooner than
            // five seconds after the drop.
            waitFor(() -> run.server.socketOpenings().size() == 2);
            // Time is measured from just before the drop, so the five-second floor includes the
            // time taken to notice the close.
            assertTrue(System.nanoTime() - droppedAt >= 5_000_000_000L);
            assertEquals(deviceId, Uri.parse(run.server.socketOpenings().get(1)).getQueryParameter("deviceId"));
            waitFor(manager::isConnected);
            assertFalse(run.server.socketMessages().toString().contains("sent-while-closed"));
            // The server's login on the new socket only refreshed the flags.
            assertEquals(1, starts.count.get());
            // A stop after the next drop and before the 5 s are up: no socket opens again.
            run.server.dropSockets();
            waitFor(() -> !manager.isConnected());
            // Stopping inside the five-second delay must prevent the pending reconnect; the
            // six-second wait covers the delay with a margin, and openings stay at two.
            manager.stopWebSocket();
            long stoppedAt = System.nanoTime();
            waitFor(() -> System.nanoTime() - stoppedAt > 6_000_000_000L);
            assertEquals(2, run.server.socketOpenings().size());
        } finally {
            EventBus.unregister(starts);
            run.stop();
        }
    }

    @Test
    public void loginCommandEntersEditMode() throws Exception {
        ExampleHostApp.Run run = ExampleHostApp.start();
        EditModeStarts starts = new EditModeStarts();
        EventBus.register(starts);
        try {
            // Kept to compare against the playlist that edit mode loads in its place.
            ArtisanPlaylist downloaded = run.service.getChangeManager().getPlaylist();
            ExampleHostApp.logIn(run); // the server answers the socket with {"command":"login",..}
            assertTrue(run.service.getState().isConnected());
            assertFalse(run.service.getState().isConnecting());
            assertEquals(1, starts.count.get());
            // The canvas manager's receiver got the state change; the draft playlist is pushed.
            waitFor(() -> messages(run, "canvas").size() == 1);
            ArtisanPlaylist draft = run.service.getChangeManager().getPlaylist();
            // Edit mode replaces the downloaded playlist with a new draft object carrying no
            // variation ids, after a request for the everybody playlist.
            assertNotSame(downloaded, draft);
            assertTrue(draft.getVariationIds().isEmpty());
            assertTrue(run.server.requests().stream().anyMatch(r -> r.startsWith("/playlist/everybody?")));
        } finally {
            EventBus.unregister(starts);
            run.stop();
        }
    }

    @Test
    public void unknownCommandIsLoggedAndDropped() throws Exception {
        ExampleHostApp.Run run = ExampleHostApp.start();
        try {
            ExampleHostApp.logIn(run);
            run.server.sendToAll("{\"command\":\"nonsense\"}");
            // The unknown command only produces a log line ending in its name; edit mode and the
            // socket stay as they were.
            waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith("Command:nonsense")));
            assertTrue(run.service.getState().isInEditMode());
            assertTrue(run.service.getMessageManager().isConnected());
        } finally {
            run.stop();
        }
    }

    @Test
    public void screenAppearingInEditModeSendsSnapshotAndClickSendsEvent() throws Exception {
        ExampleHostApp.Run run = ExampleHostApp.start();
        ActivityController<ExampleHostApp.ExampleActivity> screen = null;
        try {
            ExampleHostApp.logIn(run);
            // The login's own canvas comes first, so the new screen's snapshot is the second
            // canvas message.
            waitFor(() -> messages(run, "canvas").size() == 1);
            screen = Robolectric.buildActivity(ExampleHostApp.ExampleActivity.class).setup();
            waitFor(() -> messages(run, "canvas").size() == 2);
            JsonObject canvas = messages(run, "canvas").get(1);
            assertEquals(run.service.getState().getDeviceId(), canvas.get("deviceId").getAsString());
            assertTrue(canvas.get("data").toString().contains("\"value\":\"Welcome back!\""));

            // The content view's first child is an overlay group whose first child is the screen's
            // welcome TextView.
            ViewGroup overlay = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
            View welcome = overlay.getChildAt(0);
            welcome.performClick(); // tagged when the screen appeared
            waitFor(() -> messages(run, "event_actuated").size() == 1);
            JsonObject event = messages(run, "event_actuated").get(0);
            // The message names the clicked view: its identifier and its label.
            assertEquals("example-app::" + welcome.getTag(R.id.artisan_view_id), event.get("eventName").getAsString());
            assertEquals("Welcome back!", event.get("eventValue").getAsString());
            JsonObject click = event.getAsJsonArray("properties").get(0).getAsJsonObject();
            assertEquals("click", click.get("action").getAsString());
            assertEquals(ExampleHostApp.ExampleActivity.class.getCanonicalName(), click.get("location").getAsString());
        } finally {
            if (screen != null) {
                // Run.stop pauses only the run's own activity, so this second screen is paused
                // here.
                screen.pause();
            }
            run.stop();
        }
    }

    /**
     * Parses every recorded socket message as a JSON object and keeps those whose command matches;
     * each message must carry a string command.
     */
    private static List<JsonObject> messages(ExampleHostApp.Run run, String command) {
        return run.server.socketMessages().stream().map(m -> JsonParser.parseString(m).getAsJsonObject())
                .filter(m -> command.equals(m.get("command").getAsString())).collect(Collectors.toList());
    }
}
