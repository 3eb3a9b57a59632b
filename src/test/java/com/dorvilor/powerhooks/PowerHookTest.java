/*
 * Tests power hook variables and code blocks against playlists served by the example host app's
 * server. It checks that playlist values replace defaults, that change callbacks fire, that an
 * experiment view is sent as analytics, and that reverting restores registered defaults. The
 * shared block lambda stores its last data, extra map and context in ran, which the block test
 * reads after executeBlock. Each test stops its run in finally, and @After reverts every
 * experiment so hook state does not carry into the next test.
 */
package com.dorvilor.powerhooks;

import static com.dorvilor.example.ExampleHostApp.*;
import static com.dorvilor.powerhooks.PowerHookManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvilor.services.ArtisanService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PowerHookTest {

    /**
     * Overwritten on each block run, so it holds only the latest call's arguments.
     */
    private final Map<String, Object> ran = new HashMap<>();
    private final ArtisanBlock block = (data, extra, context) -> {
        ran.put("data", data);
        ran.put("extra", extra);
        ran.put("context", context);
    };

    @After
    public void revert() {
        stopAllExperimentsAndRevertToDefaults();
    }

    /**
     * This is a plain substring match on the raw event text. It is true once any received
     * analytics event mentions EXPERIMENT_VIEW, POWERHOOK and the experiment name.
     */
    private static boolean viewed(Run run, String experiment) {
        return run.server.receivedAnalytics().stream().anyMatch(e -> e.contains("EXPERIMENT_VIEW")
                && e.contains("POWERHOOK") && e.contains(experiment));
    }

    @Test
    public void playlistChangesVariableRunsCallbacksAndRecordsView() throws Exception {
        registerVariable("ph_color", "Color", "red");
        // The run starts with no playlist, so the variable keeps its registered default until one
        // is served.
        Run run = start(CONFIGURATION, null);
        PowerHookVariable color = getPowerHookVariable("ph_color");
        // calls[0] counts the variable's own callback and calls[1] the global one. An array lets
        // the lambdas change them.
        int[] calls = new int[2];
        try {
            assertEquals("red", color.getValue());
            color.onPowerHookChanged(run.activity.get(), preview -> calls[0]++);
            onPowerHooksChanged(run.activity.get(), preview -> calls[1]++);
            String playlistUrl = run.service.getArtisanAPI().getPlaylistUrl();
            // The entry sends both a published and an experimental value. With the experiment
            // running, green rather than blue becomes current.
            run.server.putPlaylist("/playlist", json("{'power_hooks':{'single_values':{'ph_color':{'value':'blue',"
                    + "'exp_value':'green','variation_id':'v-c','experiment_name':'Color test'," + RUNNING + "}}}}"));
            run.service.getPlaylistManager().forceUpdateUrl(playlistUrl);
            // Callbacks fire asynchronously, so the test waits for both before it checks the
            // value.
            waitFor(() -> calls[0] > 0 && calls[1] > 0);
            assertEquals("green", color.getValue());
            waitFor(() -> viewed(run, "Color test"));
            assertTrue(viewed(run, "Color test"));
            assertEquals("v-c", getPowerHookVariableExperimentDetails().get("ph_color").getVariationId());

            // Without a callback the value still follows the playlist: the published value.
            color.unregisterPowerHookChanged();
            // With no experiment fields, the entry carries only the published value.
            run.server.putPlaylist("/playlist", json("{'power_hooks':{'single_values':{'ph_color':{'value':'blue'}}}}"));
            run.service.getPlaylistManager().forceUpdateUrl(playlistUrl);
            waitFor(() -> "blue".equals(color.getValue()));
            assertEquals("blue", color.getValue());

            // A callback set again hears the next change, made on another thread, even when it is
            // unregistered before the UI thread runs it.
            color.onPowerHookChanged(run.activity.get(), preview -> calls[0]++);
            int before = calls[0];
            // A separate hook object carrying only a published value, applied under the same id
            // through setValueForVariable.
            ArtisanPowerHookVariable pink = new ArtisanPowerHookVariable("ph_color", "Color", "red");
            pink.setPublishedValue("pink");
            Thread update = new Thread(() -> setValueForVariable("ph_color", pink));
            update.start();
            // join makes sure the update has finished, and posted its callback, before the
            // callback is unregistered.
            update.join();
            color.unregisterPowerHookChanged();
            // Idling the main looper runs what the update posted to the UI thread, so calls[0]
            // must rise by exactly one.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(before + 1, calls[0]);
            assertEquals("pink", color.getValue());
        } finally {
            color.unregisterPowerHookChanged();
            // Both the per-variable and the activity-wide callbacks are removed, so none outlives
            // this test's activity.
            PowerHookManager.getInstance().removeCallbacksFor(run.activity.get());
            run.stop();
        }
    }

    @Test
    public void playlistBlockRunsWithItsDataAndRevertsToDefaults() throws Exception {
        Map<String, String> hello = Collections.singletonMap("msg", "hello");
        registerBlock("ph_block", "Banner", Collections.singletonMap("msg", null), block);
        registerBlock("ph_block", "Banner", hello, null);
        assertNull(getBlock("ph_block"));
        registerBlock("ph_block", "Banner", hello, block);
        Run run = start(CONFIGURATION, json("{'power_hooks':{'code_blocks':{'ph_block':{'exp_value':{'msg':'exp'},"
                + "'variation_id':'v-b','experiment_name':'Block test'," + RUNNING + "}}}}"));
        try {
            waitFor(() -> getPowerHookBlockExperimentDetails().containsKey("ph_block"));
            assertEquals("v-b", getPowerHookBlockExperimentDetails().get("ph_block").getVariationId());
            // The extra map must reach the block unchanged, next to the playlist's data.
            executeBlock("ph_block", Collections.<String, Object>singletonMap("user", 7));
            assertEquals(Collections.singletonMap("msg", "exp"), ran.get("data"));
            assertEquals(Collections.singletonMap("user", 7), ran.get("extra"));
            // The context is the same instance as the service's APP_CONTEXT.
            assertSame(ArtisanService.APP_CONTEXT, ran.get("context"));
            waitFor(() -> viewed(run, "Block test"));
            assertTrue(viewed(run, "Block test"));

            // After the revert, the block runs with its registered default, and no block
            // experiment details remain.
            stopAllExperimentsAndRevertToDefaults();
            executeBlock("ph_block");
            assertEquals(hello, ran.get("data"));
            assertTrue(getPowerHookBlockExperimentDetails().isEmpty());
        } finally {
            run.stop();
        }
    }
}
