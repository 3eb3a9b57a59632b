/*
 * Checks that PowerHookUpload, built from variable and block maps plus an app id, token and
 * version, exposes a configuration equal to one built directly from those maps. For a variable in
 * a running experiment, it checks that the serialized configuration contains none of the listed
 * experiment field names. It also checks that the uploaded variable reports its default value, not
 * its experimental one.
 */
package com.dorvilor.powerhooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PowerHookUploadTest {

    @Test
    public void uploadBodyHoldsTheConfigurationWithoutExperimentFields() {
        ArtisanPowerHookVariable welcome = new ArtisanPowerHookVariable("welcome", "Welcome text", "Hello");
        welcome.setPublishedValue("Hi");
        PowerHookBlock block = new PowerHookBlock();
        block.setPublishedValue(Collections.singletonMap("k", "v"));
        Map<String, ArtisanPowerHookVariable> variables = Collections.singletonMap("welcome", welcome);
        Map<String, PowerHookBlock> blocks = Collections.singletonMap("b", block);

        PowerHookUpload upload = new PowerHookUpload(variables, blocks, "app", "token", "1.0");
        // PowerHookUploadConfiguration is an inner class, so it is built through the upload
        // instance.
        assertEquals(upload.new PowerHookUploadConfiguration(variables, blocks), upload.getPowerHookUploadConfiguration());

        // A hook in a running experiment is uploaded with its configuration only.
        ArtisanPowerHookVariable colour = new ArtisanPowerHookVariable("colour", "Colour", "blue");
        colour.setExperimentalValue("green");
        // A start at the epoch and an end far ahead keep the experiment running, so the current
        // value is green.
        colour.setStart(new Date(0));
        colour.setEnd(new Date(4102444800000L));
        colour.setVariationId("v1");
        colour.setExperimentId("e1");
        assertEquals("green", colour.getCurrentValue());
        PowerHookUpload running = new PowerHookUpload(Collections.singletonMap("colour", colour), blocks, "app", "token", "1.0");
        for (String field : new String[]{"start_date", "end_date", "variation_id", "exp_value", "experiment_name"}) {
            // The field name is the assertion message, so a failure names the field that leaked
            // into the text.
            assertFalse(field, running.getConfiguration().contains("\"" + field + "\""));
        }
        assertEquals("blue", running.getPowerHookUploadConfiguration().getAllVariables().get("colour").getCurrentValue());
    }
}
