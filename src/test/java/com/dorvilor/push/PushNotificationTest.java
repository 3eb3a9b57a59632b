/*
 * Follows a push from receipt to action. A GCM RECEIVE broadcast starts ArtisanPushService, which
 * parses the bundle, posts an ArtisanPushReceivedEvent on the event bus and shows a notification
 * whose id is the hash of the push id. Tapping or clearing sends the notification's PendingIntent,
 * and its started-service intent is handed to the host app's ArtisanService. That service launches
 * the launcher activity and may run a registered power hook block. Each test starts the host app,
 * subscribes to the bus, registers a greet block that records its data and makes the example
 * activity the launcher; @After undoes these and restores ARTISAN_ACTIVE.
 */
package com.dorvilor.push;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.dorvilor.example.ExampleHostApp;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanPushReceivedEvent;
import com.dorvilor.powerhooks.PowerHookManager;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.*;

/** Push receipt (GCM broadcast to notification) and the notification's actions. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Compared against the class name of each launched activity's component.
     */
    private static final String MAIN = ExampleHostApp.ExampleActivity.class.getName();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * One entry per posted event, added by onPushReceived.
     */
    private final List<ArtisanPushMessage> received = new ArrayList<>();
    /**
     * The data map of each greet run, in call order.
     */
    private final List<Map<String, String>> blockRuns = new ArrayList<>();
    private ExampleHostApp.Run run;

    @Subscribe
    public void onPushReceived(ArtisanPushReceivedEvent event) {
        received.add(event.getMessage());
    }

    @Before
    public void startHostApp() throws Exception {
        run = ExampleHostApp.start();
        // Without this registration the @Subscribe method never receives push events.
        EventBus.register(this);
        PowerHookManager.registerBlock("greet", "Greet", Collections.<String, String>emptyMap(),
                (data, extra, context) -> blockRuns.add(data));
        // The host app's launcher activity.
        ComponentName main = new ComponentName(app.getPackageName(), MAIN);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // The launcher filter lets the app's launch intent resolve to the example activity.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @After
    public void stopHostApp() throws Exception {
        // The block map is shared, so greet is removed to keep it out of later tests.
        PowerHookManager.getAllBlocks().remove("greet");
        EventBus.unregister(this);
        // receiptRules turns this flag off, so it is set back before stopping.
        ArtisanManager.ARTISAN_ACTIVE = true;
        run.stop();
    }

    /**
     * ARTPID is the push id, and its hashCode is the notification id that receive looks up.
     * payload may be null.
     */
    private static Bundle message(String pushId, String payload) {
        Bundle extras = new Bundle();
        extras.putString("alert", "Hi " + pushId);
        extras.putString("payload", payload);
        extras.putString("ARTPID", pushId);
        return extras;
    }

    /** GCM delivers a message: the RECEIVE broadcast, then the push service it starts. */
    private Notification receive(Bundle extras) throws InterruptedException {
        // An ordered broadcast carrying the app's package category and package, so the app's own
        // receiver gets it.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName()).putExtras(extras), null);
        // Idling runs the receiver, which may start the push service.
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // If no service was started, nothing more runs and the lookup below finds no notification.
        if (started != null) {
            ServiceController<?> service = Robolectric.buildService(ArtisanPushService.class, started);
            try {
                service.create().startCommand(0, 1);
                // Waiting until the wake lock is released shows that the service finished handling
                // the message.
                ExampleHostApp.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
                assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            } finally {
                service.destroy();
            }
        }
        // Returns null when no notification was posted under the hash of the push id.
        return shadowOf(notifications).getNotification(extras.getString("ARTPID", "").hashCode());
    }

    /** A tap (or clear): Android hands the notification's intent to ArtisanService. */
    private void send(PendingIntent intent) throws Exception {
        intent.send();
        // Delivers the intent that the PendingIntent started to the run's existing service
        // controller instead of building a new service.
        run.serviceController.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
    }

    private static String action(PendingIntent intent) {
        // The saved intent's action tells what a tap or a clear will do.
        return shadowOf(intent).getSavedIntent().getAction();
    }

    private String launched() {
        // Each call takes one started activity, so a following null shows there was only one
        // launch.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static boolean logged(String text) {
        // ShadowLog keeps every log line of the test, so an earlier step's message still matches.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void gcmMessageIsParsedPostedAndShown() throws Exception {
        Bundle extras = message("p-1", "{\"ANA\":{\"URL\":\"http://app.example/goodies/1\"}}");
        extras.putString("CAMPAIGN_ID", "c-7");
        // Sent as a string and read back as the int 30.
        extras.putString("LENGTH_TO_REPORT", "30");
        Notification notification = receive(extras);

        assertEquals(1, received.size());
        assertEquals("c-7", received.get(0).getCampaignId());
        assertEquals(30, received.get(0).getSecondsToReport());
        assertEquals("Hi p-1", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(17301611, notification.getSmallIcon().getResId());
        // With no D field in the payload, auto cancel stays on.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals("com.dorvilor.ACTION_LAUNCH_ACTIVITY", action(notification.contentIntent));
        assertEquals("com.dorvilor.ACTION_PUSH_CLEARED", action(notification.deleteIntent));
    }

    @Test
    public void receiptRules() throws Exception {
        // A bad payload is logged; the message still shows, its tap launching the app.
        Notification bad = receive(message("p-bad", "{not json"));
        assertTrue(logged("Error parsing push payload"));
        assertEquals("com.dorvilor.ACTION_LAUNCH_ACTIVITY", action(bad.contentIntent));

        // ANAF stands in for a missing ANA; D other than "1" turns auto cancel off.
        Notification fallback = receive(message("p-anaf", "{\"ANAF\":{\"PH\":\"greet\",\"D\":\"0\"}}"));
        assertEquals("com.dorvilor.ACTION_EXECUTE_POWERHOOK", action(fallback.contentIntent));
        assertEquals(0, fallback.flags & Notification.FLAG_AUTO_CANCEL);

        // The host's own builder keeps its small icon.
        ArtisanManager.getPushNotificationSettings().getBuilder().setCustomBuilder(
                new NotificationCompat.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info));
        Notification styled = receive(message("p-custom", null));
        // Reset before asserting, so later receives in this test use the default builder even if
        // the check fails.
        ArtisanManager.getPushNotificationSettings().getBuilder().setCustomBuilder(null);
        assertEquals(android.R.drawable.ic_dialog_info, styled.getSmallIcon().getResId());

        // Other GCM message types are not shown; nothing is received while Artisan is inactive.
        Bundle deleted = message("p-deleted", null);
        deleted.putString("message_type", "deleted_messages");
        // A deleted_messages type produces no notification.
        assertNull(receive(deleted));
        ArtisanManager.ARTISAN_ACTIVE = false;
        assertNull(receive(message("p-inactive", null)));
        // Three events arrive, for p-bad, p-anaf and p-custom. The deleted and inactive messages
        // add none.
        assertEquals(3, received.size());
    }

    @Test
    public void tapLaunchesAppAndRunsThePowerHookBlockOnce() throws Exception {
        // start() created ArtisanService twice: only the second one's handler may act.
        send(receive(message("p-hook", "{\"ANA\":{\"PH\":\"greet\",\"PHP\":{\"name\":\"Ann\"}}}")).contentIntent);

        assertEquals(MAIN, launched());
        // A second lookup finds nothing, so exactly one activity was launched.
        assertNull(launched());
        // The block ran once, even with two service instances.
        assertEquals(1, blockRuns.size());
        assertEquals(Collections.singletonMap("name", "Ann"), blockRuns.get(0));
    }

    @Test
    public void actionRules() throws Exception {
        // A deep link or a push without action launches the app and runs no block.
        send(receive(message("p-link", "{\"ANA\":{\"URL\":\"http://app.example/1\",\"PHP\":{}}}")).contentIntent);
        send(receive(message("p-plain", null)).contentIntent);
        assertEquals(MAIN, launched());
        assertEquals(MAIN, launched());

        // Each notification keeps its own message; an unknown block id is logged after the
        // app was launched.
        Notification hook = receive(message("p-hook", "{\"ANA\":{\"PH\":\"greet\",\"PHP\":{\"name\":\"Ann\"}}}"));
        Notification unknown = receive(message("p-unknown", "{\"ANA\":{\"PH\":\"nope\"}}"));
        // Both notifications were received before either tap, and each intent still carries its
        // own message.
        send(hook.contentIntent);
        send(unknown.contentIntent);
        assertEquals(MAIN, launched());
        assertEquals(MAIN, launched());
        // Only the hook's run is recorded; the unknown id runs nothing.
        assertEquals(Collections.singletonList(Collections.singletonMap("name", "Ann")), blockRuns);
        assertTrue(logged("Couldn't find block w/ blockId: nope"));

        // Clearing the notification is logged and launches nothing.
        send(receive(message("p-cleared", "{\"ANA\":{\"PH\":\"greet\"}}")).deleteIntent);
        assertTrue(logged("Received push cleared action"));
        // Clearing launches nothing, even though the message names a block.
        assertNull(launched());
        // The count stays at one, so clearing does not run greet.
        assertEquals(1, blockRuns.size());
    }
}
