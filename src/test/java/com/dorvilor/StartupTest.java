package com.dorvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvilor.example.ExampleHostApp;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.powerhooks.PowerHookManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startAppliesConfigurationAndPlaylistAndUploadsAnalytics() throws Exception {
        ExampleHostApp.Run run = ExampleHostApp.start();
        try {
            assertTrue(ArtisanManager.ARTISAN_ACTIVE);
            assertEquals("Welcome back!", PowerHookManager.getVariableValue("welcome_text"));
            assertTrue(ArtisanExperimentManager.isCurrentVariantForExperiment("green", "Checkout Button"));
            assertTrue(ArtisanExperimentManager.getCurrentVariationIds().contains("v-42"));
            assertTrue(run.server.receivedAnalytics().stream().anyMatch(e -> e.contains("SESSION_START")));
        } finally {
            // Stopping in finally shuts the run down even when an assertion fails, so the next
            // test starts from a clean state.
            run.stop();
        }
    }
}
