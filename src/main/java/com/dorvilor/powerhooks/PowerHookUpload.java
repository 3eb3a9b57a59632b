/*
 * Builds the request body that sends the app's registered power hook variables and blocks to the
 * server, held as one JSON string under the key configuration. The main constructor wraps both
 * maps in a PowerHookUploadConfiguration and serialises it with a Gson set up for this upload.
 * getPowerHookUploadConfiguration parses that string back into a new object for reading or
 * comparison.
 */
package com.dorvilor.powerhooks;

import android.util.Log;

import com.dorvilor.json.DateTypeAdapter;
import com.dorvilor.json.FieldExclusionStrategy;
import com.dorvilor.json.JsonHelper;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorvilor.network.ArtisanAPIJsonUploadBody;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PowerHookUpload extends ArtisanAPIJsonUploadBody {

    /**
     * Stored as JSON text, so the outer body carries the configuration as a string value rather
     * than a nested object.
     */
    @SerializedName("configuration")
    private String configuration;

    /**
     * Deserialization constructor
     */
    public PowerHookUpload() {
        super();
    }

    public PowerHookUpload(Map<String, ArtisanPowerHookVariable> variables, Map<String, PowerHookBlock> blocks, String appId, String authToken, String version) {
        super(appId, authToken, version);

        PowerHookUploadConfiguration uploadConfiguration = new PowerHookUploadConfiguration(variables, blocks);
        // Names the experiment-related fields, together with the block class, for
        // FieldExclusionStrategy to decide what is left out of the upload.
        FieldExclusionStrategy strategy = new FieldExclusionStrategy(new String[] {"start","end","variationId","experimentalValue", "experimentId", "experimentalValue"}, PowerHookBlock.class);
        // Fields without @SerializedName are written in lower case with underscores. Gson skips
        // transient fields by default, so the ArtisanBlock inside each PowerHookBlock is not sent.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss zzz").registerTypeAdapter(Date.class, new DateTypeAdapter()).setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .setExclusionStrategies(strategy)
        .create();
        // Serialised once here, so later changes to the passed maps do not alter the stored JSON.
        this.configuration = gson.toJson(uploadConfiguration);
    }

    /**
     * Gets the {@link PowerHookUploadConfiguration} of this upload body
     * as a {PowerHookUploadConfiguration} object. Note that this will return a new object every time
     * it is called.
     * @return The parsed configuration.
     */
    public PowerHookUploadConfiguration getPowerHookUploadConfiguration() {
        // Parsed with the shared Gson from JsonHelper, not with the upload-specific one built in
        // the constructor.
        Gson gson = JsonHelper.createGson();
        return gson.fromJson(configuration, PowerHookUploadConfiguration.class);
    }

    /**
     * Gets the configuration of this upload body as a JSON string.
     * @return The configuration JSON.
     */
    public String getConfiguration() {
        return this.configuration;
    }

    /* Represents all of a user's configuration blocks and setting variables. */
    public class PowerHookUploadConfiguration {

        /**
         * Keyed by block id and by hook id respectively. The main constructor replaces these empty
         * defaults with the caller's maps, which may be null.
         */
        @SerializedName("code_blocks")
        private Map<String, PowerHookBlock> allBlocks = new HashMap<String, PowerHookBlock>();

        @SerializedName("config_settings")
        private Map<String, ArtisanPowerHookVariable> allVariables = new HashMap<String, ArtisanPowerHookVariable>();

        /**
         * Deserialization constructor
         */
        public PowerHookUploadConfiguration() {
            super();
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Matches equals: both maps feed the hash, and a null map counts as 0.
            result = prime * result + ((allBlocks == null) ? 0 : allBlocks.hashCode());
            result = prime * result + ((allVariables == null) ? 0 : allVariables.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            // Classes are compared by name through toString, so objects of any other class,
            // subclasses included, are unequal.
            String l = this.getClass().toString();
            String r = obj.getClass().toString();

            // Check that all the fields are equal
            if (this == obj) {
                return true;
            }
            if (!l.equals(r)) {
                Log.d("unittest", "not equal!");
                return false;
            }

            PowerHookUploadConfiguration other = (PowerHookUploadConfiguration)obj;

            // Map equality compares entry by entry, so it relies on the equals of PowerHookBlock
            // and ArtisanPowerHookVariable, which include their experiment fields.
            if ((allBlocks == null) && (other.allBlocks != null)) {
                return false;
            }
            else if ((allBlocks != null) && (!allBlocks.equals(other.allBlocks))) {
                return false;
            }
            if ((allVariables == null) && (other.allVariables != null)) {
                return false;
            }
            else if ((allVariables != null) && (!allVariables.equals(other.allVariables))) {
                return false;
            }
            return true;
        }

        public PowerHookUploadConfiguration(Map<String, ArtisanPowerHookVariable> variables, Map<String, PowerHookBlock> blocks) {
            // Keeps the given maps themselves, without copying.
            this.allVariables = variables;
            this.allBlocks = blocks;
        }

        public Map<String, ArtisanPowerHookVariable> getAllVariables() {
            return this.allVariables;
        }

        public Map<String, PowerHookBlock> getAllBlocks() {
            return this.allBlocks;
        }

        private PowerHookUpload getOuterType() {
            return PowerHookUpload.this;
        }

    }

}
