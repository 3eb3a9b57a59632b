package com.dorvilor.incodeapi;

import static com.dorvilor.example.ExampleHostApp.*;
import static com.dorvilor.incodeapi.ArtisanExperimentManager.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class InCodeExperimentTest {

    /**
     * Registrations live in static state shared by every test in the JVM, so each test clears them
     * when it ends.
     */
    @After
    public void forget() {
        clearAll();
    }

    /**
     * Waits up to ten seconds for one received analytics event that contains every part, then
     * asserts, so a missing event fails instead of passing once the wait gives up.
     */
    private static void assertReceived(Run run, String... parts) throws InterruptedException {
        BooleanSupplier received = () -> run.server.receivedAnalytics().stream()
                .anyMatch(e -> Arrays.stream(parts).allMatch(e::contains));
        waitFor(received);
        assertTrue(received.getAsBoolean());
    }

    @Test
    public void playlistStartsExperimentWithDetailsAndEventsAreSent() throws Exception {
        registerExperiment(" Hero.Banner ");
        for (String variant : new String[] {"A", "B", "C"}) {
            addVariantForExperiment(variant, "Hero.Banner");
        }
        // The playlist's value B is what runs, and C is what a stopped experiment serves; the
        // detail whose current_variation_id matches v-h supplies the codeless name and
        // description.
        Run run = start(CONFIGURATION, json("{'in_code':{'Hero.Banner':{'value':'B','published_value':'C',"
                + "'variation_id':'v-h'," + RUNNING + "}},'experiment_details':{'plain':{'name':'Plain'},"
                + "'hero':{'name':'Hero codeless','description':'Banner copy','current_variation_id':'v-h'}}}"));
        try {
            waitFor(() -> isCurrentVariantForExperiment("B", "Hero.Banner"));
            // Both entries of experiment_details count, plain included, though plain matches no
            // in-code experiment.
            assertEquals(2, getCurrentExperimentDetails().size());
            InCodeExperimentDetails details = getInCodeExperimentDetails().get("Hero_Banner");
            assertEquals("v-h", details.getVariationId());
            assertEquals("Hero codeless", details.getCodelessExperimentName());
            assertEquals("Banner copy", details.getDescription());
            // RUNNING's end_date in epoch milliseconds.
            assertEquals(4070908800000L, details.getEndDate().getTime());

            // The calls use the registered spelling; the events the server receives name the
            // normalised Hero_Banner.
            setTargetReachedForExperiment("Hero.Banner", "signup");
            setExperimentViewedForExperiment("Hero.Banner");
            assertReceived(run, "Target Reached for Hero_Banner", "signup", "userDefinedTarget");
            assertReceived(run, "EXPERIMENT_VIEW", "Hero_Banner", "INCODE");
            // Stopped, it serves the playlist's published value.
            stopAllExperiments();
            assertTrue(isCurrentVariantForExperiment("C", "Hero.Banner"));
        } finally {
            run.stop();
        }
    }

    @Test
    public void registrationVariantsAndDatesFollowTheRules() {
        // Both registrations normalise to Rule_Exp; the second is ignored, so the description
        // stays first.
        registerExperimentWithDescription(" Rule$Exp ", "first");
        registerExperimentWithDescription("Rule_Exp", "second");
        addVariantForExperiment("a", "Rule.Exp");
        addVariantForExperiment("b", "Rule_Exp");
        // A variant already present is not added again, and marking it default here does not
        // displace a.
        addVariantForExperiment("b", "Rule_Exp", true);
        InCodeExperimentDetails details = getInCodeExperimentDetails().get("Rule_Exp");
        assertEquals("first", details.getDescription());
        assertEquals(Arrays.asList("a", "b"), details.getVariants());
        assertEquals("a", details.getDefaultVariant());
        addVariantForExperiment("c", "Rule_Exp", true);
        // With no experiment started, c, just added as default, is current; an unregistered name
        // answers false.
        assertTrue(isCurrentVariantForExperiment("c", "Rule_Exp"));
        assertFalse(isCurrentVariantForExperiment("c", "Unknown"));

        startExperiment("Rule.Exp", "b");
        assertTrue(isCurrentVariantForExperiment("b", "Rule_Exp"));
        // Dates in the past do not restart it, and the next check stops it.
        startExperiment("Rule_Exp", "a", new Date(0), new Date(1), "v-old");
        assertFalse(isCurrentVariantForExperiment("b", "Rule_Exp"));
        assertTrue(isCurrentVariantForExperiment("c", "Rule_Exp"));
        // An empty variant name with dates spanning now still marks the experiment running.
        startExperiment("Rule_Exp", "", new Date(0), new Date(Long.MAX_VALUE), "v-now");
        assertTrue(getInCodeExperimentDetails().get("Rule_Exp").isRunning());
        stopAllExperiments();
        assertFalse(getInCodeExperimentDetails().get("Rule_Exp").isRunning());
    }
}
