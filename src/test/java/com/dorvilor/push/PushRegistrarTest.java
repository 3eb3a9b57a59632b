/*
 * Tests how ArtisanService's start registers for push. The registration id, app version and sender
 * id are stored in preferences, and the id appears in the DeviceInfo JSON the service reports. A
 * restart registers again only when the package version or sender changed, counted through 'Need
 * to register device' log lines, and push off stops both registering and reporting. The last test
 * follows the PushRegistrar preference before initialization, after it and after the service is
 * destroyed. The helpers set the version name, restart by destroying and re-creating the service
 * in the same Run, and poll until the report holds an id.
 */
package com.dorvilor.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dorvilor.example.ExampleHostApp;
import com.dorvilor.json.JsonHelper;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.utils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Push registration with the GCM stand-in, run by ArtisanService's start. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrarTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the same preferences the registrar writes.
     */
    private final PreferencesHelper preferences = new PreferencesHelper(app);

    /** The host app, version 1.0, with push on for sender "sender-1". */
    private ExampleHostApp.Run startWithPush() throws Exception {
        // Set before start, so the stored appVersion becomes 1.0.
        setVersionName("1.0");
        ArtisanConfigOption options = new ArtisanConfigOption();
        options.setPushEnabled(true);
        options.setPushSenderId("sender-1");
        ExampleHostApp.Run run = ExampleHostApp.start(options);
        waitForId(run);
        return run;
    }

    private void setVersionName(String name) {
        // Changes the version name in the package info kept by the shadow package manager for
        // com.dorvilor.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.dorvilor").versionName = name;
    }

    /** DeviceInfo as the service reports it. */
    private static String reported(ExampleHostApp.Run run) {
        // Serialized with the library's own Gson, so the checks see the JSON keys the service
        // sends.
        return JsonHelper.createGson().toJson(run.service.getSystemInfo());
    }

    private static void waitForId(ExampleHostApp.Run run) throws InterruptedException {
        // Registration finishes asynchronously, so the test polls the report for an id.
        ExampleHostApp.waitFor(() -> reported(run).contains("push_registration_id"));
    }

    /** The app's next start: the service is destroyed and created again. */
    private static void restart(ExampleHostApp.Run run) {
        run.serviceController.destroy();
        // The Run's fields are replaced, so later helpers and run.stop act on the new service.
        run.serviceController = ExampleHostApp.createService();
        run.service = run.serviceController.get();
    }

    private static long registrations() {
        // ShadowLog keeps logs for the whole test, so this count adds up across restarts.
        return ShadowLog.getLogsForTag("ArtisanPush - ").stream()
                .filter(log -> log.msg.equals("Need to register device")).count();
    }

    @Test
    public void startRegistersAndReportsTheRegistrationId() throws Exception {
        // Called before start, so the preference is held until the service initializes.
        PushRegistrar.setPushEnabled(true);
        ExampleHostApp.Run run = startWithPush();
        try {
            String id = preferences.getString("registrationId", "");
            assertFalse(id.isEmpty());
            assertEquals("1.0", preferences.getString("appVersion", ""));
            assertEquals("sender-1", preferences.getString("gcmSenderId", ""));
            // The id must directly follow push_enabled true in the serialized report.
            assertTrue(reported(run).contains("\"push_enabled\":true,\"push_registration_id\":\"" + id + "\""));
        } finally {
            run.stop();
        }
    }

    @Test
    public void registersAgainOnlyForANewVersionOrSender() throws Exception {
        ExampleHostApp.Run run = startWithPush();
        try {
            String id = preferences.getString("registrationId", "");
            restart(run);
            // Still one registration, because a restart with the same version and sender reuses
            // the stored id.
            assertEquals(1, registrations());
            assertTrue(reported(run).contains(id));

            setVersionName("2.0");
            restart(run);
            waitForId(run);
            assertEquals(2, registrations());
            assertEquals("2.0", preferences.getString("appVersion", ""));
            // A new version registers again, but the stored id is unchanged.
            assertEquals(id, preferences.getString("registrationId", ""));

            // A new sender: the old id is unregistered and a new one taken.
            ArtisanConfigOption options = ArtisanManager.ARTISAN_STARTUP_CONFIG;
            options.setPushSenderId("sender-2");
            // startArtisan gets the changed startup config, so the next service creation sees
            // sender-2.
            ArtisanManager.startArtisan(app, options.getAppId(), options);
            restart(run);
            waitForId(run);
            assertEquals(3, registrations());
            // The new sender leads to an id different from the first.
            assertNotEquals(id, preferences.getString("registrationId", ""));
            assertEquals("sender-2", preferences.getString("gcmSenderId", ""));

            // Push off: a start neither registers nor reports the stored id.
            options.setPushEnabled(false);
            ArtisanManager.startArtisan(app, options.getAppId(), options);
            restart(run);
            assertFalse(reported(run).contains("push_registration_id"));
            // The count stays at three because push is off.
            assertEquals(3, registrations());
        } finally {
            run.stop();
        }
    }

    @Test
    public void pushPreferenceIsKeptUntilInitializeAndReportedAsItsCommentsSay() throws Exception {
        // Before initialize: queued and replayed in order, so the last one wins.
        PushRegistrar.setPushEnabled(false);
        PushRegistrar.setPushEnabled(true);
        ExampleHostApp.Run run = startWithPush();
        try {
            // The queued false and then true were replayed in order, leaving true stored.
            assertTrue(preferences.getBoolean("pushEnabledPreference"));
            assertTrue(reported(run).contains("\"push_enabled\":true"));

            // After initialize: off is stored and reported at once, on is reported from the
            // next start.
            PushRegistrar.setPushEnabled(false);
            assertTrue(reported(run).contains("\"push_enabled\":false"));
            PushRegistrar.setPushEnabled(true);
            assertTrue(preferences.getBoolean("pushEnabledPreference"));
            // The stored preference is true, but the live report still says false.
            assertTrue(reported(run).contains("\"push_enabled\":false"));
            restart(run);
            assertTrue(reported(run).contains("\"push_enabled\":true"));

            // Destroy resets the registrar: a preference waits for the next start.
            run.serviceController.destroy();
            PushRegistrar.setPushEnabled(false);
            // With the service destroyed, this false is not stored yet.
            assertTrue(preferences.getBoolean("pushEnabledPreference"));
            run.serviceController = ExampleHostApp.createService();
            run.service = run.serviceController.get();
            // Creating the service replays the held false into preferences.
            assertFalse(preferences.getBoolean("pushEnabledPreference"));
            assertTrue(reported(run).contains("\"push_enabled\":false"));
        } finally {
            run.stop();
        }
    }
}
