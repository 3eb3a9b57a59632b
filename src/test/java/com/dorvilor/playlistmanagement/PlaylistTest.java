/*
 * Checks that a playlist downloaded at start is applied to a variable, a code block and an in-code
 * experiment. It then checks that a later null playlist keeps the applied one and arms the retry
 * timer, and that a fresh service start loads the same playlist back from disk. The managers keep
 * static state, so the @After method reverts experiments and calls clearAll after each run.
 */
package com.dorvilor.playlistmanagement;

import static com.dorvilor.example.ExampleHostApp.*;
import static com.dorvilor.powerhooks.PowerHookManager.*;
import static com.dorvilor.incodeapi.ArtisanExperimentManager.*;
import static org.junit.Assert.*;

import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.services.ArtisanService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @After
    public void revert() {
        // Manager state outlives the test, so reverting here stops later tests from seeing this
        // playlist's values.
        stopAllExperimentsAndRevertToDefaults();
        clearAll();
    }

    @Test
    public void devicePlaylistIsAppliedSavedAndLoadedOnNextStart() throws Exception {
        registerVariable("pl_text", "Text", "plain");
        // The block callback does nothing, because only the block's current data is checked.
        registerBlock("pl_block", "Block", Collections.singletonMap("k", "-"), (d, e, c) -> { });
        registerExperiment("Pl Exp");
        // Pl Exp gets variants x and y, so the playlist's 'y' names a registered variant to
        // select.
        addVariantForExperiment("x", "Pl Exp");
        addVariantForExperiment("y", "Pl Exp");
        // Each running entry carries its own variation id. Pl Old has dates but no variation id,
        // so it adds none to the current ids.
        Run run = start(CONFIGURATION, json("{'power_hooks':{"
                + "'single_values':{'pl_text':{'exp_value':'exp','variation_id':'v-var'," + RUNNING + "}},"
                + "'code_blocks':{'pl_block':{'exp_value':{'k':'exp'},'variation_id':'v-blk'," + RUNNING + "}}},"
                + "'in_code':{'Pl Exp':{'value':'y','variation_id':'v-inc'," + RUNNING + "},"
                + "'Pl Old':{'value':'x','published_value':'y',"
                + "'start_date':'2019-01-01 00:00:00 UTC','end_date':'2020-01-01 00:00:00 UTC'}}}"));
        ArtisanPlaylist downloaded;
        // These are the three variation ids of the running entries.
        Set<String> ids = new HashSet<>(Arrays.asList("v-var", "v-blk", "v-inc"));
        try {
            // Applying the playlist is asynchronous, so the test polls until the current ids equal
            // this set exactly.
            waitFor(() -> ids.equals(getCurrentVariationIds()));
            // The download used the playlist path with app id, version and the service's own
            // device id as query parameters.
            assertTrue(run.server.requests().contains("/playlist?appId=example-app&version=1.0&deviceId="
                    + run.service.getSystemInfo().getDeviceId()));
            assertEquals("exp", getVariableValue("pl_text"));
            assertEquals("exp", getBlock("pl_block").getCurrentData().get("k"));
            assertTrue(isCurrentVariantForExperiment("y", "Pl Exp"));
            assertEquals(1577836800000L, getInCodeExperimentDetails().get("Pl Exp")
                    .getStartDate().getTime());
            ArtisanPlaylistManager manager = (ArtisanPlaylistManager) run.service.getPlaylistManager();
            // No retry is pending after a successful download.
            assertNull(manager.getTimer());
            // A missing playlist (JSON null) leaves the applied one and schedules a retry.
            run.server.putPlaylist("/playlist", "null");
            // forceUpdateUrl fetches again from the same URL, which the server now answers with
            // null.
            manager.forceUpdateUrl(run.service.getArtisanAPI().getPlaylistUrl());
            waitFor(() -> manager.getTimer() != null);
            assertNotNull(manager.getTimer());
            // Captured while the run is live, so it can be compared with what the next start
            // reads.
            downloaded = run.service.getChangeManager().getPlaylist();
        } finally {
            run.stop();
        }
        // The next start applies the saved playlist; only a connecting client downloads one.
        stopAllExperimentsAndRevertToDefaults();
        // With experiments stopped and defaults restored, any exp value seen after the restart can
        // only come from the saved playlist.
        stopAllExperiments();
        // A fresh ArtisanService whose change manager reads the playlist saved by the first run.
        ServiceController<ArtisanService> next = createService();
        try {
            ArtisanPlaylist loaded = next.get().getChangeManager().getPlaylist();
            assertTrue(loaded.getFromDisk());
            // The saved copy equals the downloaded playlist, an expired in-code entry included.
            assertEquals(downloaded, loaded);
            // The hashes are compared as well, so equals and hashCode stay consistent.
            assertEquals(downloaded.hashCode(), loaded.hashCode());
            assertEquals("exp", getVariableValue("pl_text"));
            assertTrue(isCurrentVariantForExperiment("y", "Pl Exp"));
            // The restored variation ids match the three that were applied before the restart.
            assertEquals(ids, next.get().getPlaylistManager().getVariationIds());
        } finally {
            // The service is destroyed in finally, so a failed assertion does not leave it
            // running.
            next.destroy();
        }
    }
}
